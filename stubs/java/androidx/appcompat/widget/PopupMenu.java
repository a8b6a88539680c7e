// Stand-in for androidx.appcompat.widget.PopupMenu: the framework PopupMenu.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

/**
 * In androidx, mPopup holds a MenuPopupHelper; here it is this PopupMenu itself.
 */
public class PopupMenu extends android.widget.PopupMenu {
    /** Same callback as the framework one, so the inherited setter takes it. */
    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }

    // CircleUiUtils reflects on "mPopup" to call setForceShowIcon, which the framework class has.
    private final Object mPopup = this;

    public PopupMenu(Context context, View anchor) { super(context, anchor); }
    public PopupMenu(Context context, View anchor, int gravity) { super(context, anchor, gravity); }
}
