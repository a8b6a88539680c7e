// Stand-in for androidx.appcompat.app.AlertDialog: the framework AlertDialog, with an own Builder
// (the framework Builder's create() returns the framework type). A single-choice list is a
// ListView set as the dialog's view.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    private ListView mListView;

    protected AlertDialog(Context context) {
        super(context);
    }

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public ListView getListView() {
        return mListView != null ? mListView : super.getListView();
    }

    /**
     * Only the setters shown exist; the androidx Builder also offers setIcon, setItems,
     * setMultiChoiceItems, setAdapter and setOnKeyListener, among others.
     */
    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private View mCustomTitle;
        private CharSequence mMessage;
        private View mView;
        private boolean mCancelable = true;
        private final CharSequence[] mButtonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
        private CharSequence[] mItems;
        private int mCheckedItem = -1;
        private DialogInterface.OnClickListener mItemListener;
        private DialogInterface.OnCancelListener mOnCancel;
        private DialogInterface.OnDismissListener mOnDismiss;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            mContext = context;
            mTheme = themeResId;
        }

        public Context getContext() { return mContext; }

        public Builder setTitle(CharSequence title) { mTitle = title; return this; }

        public Builder setTitle(int titleId) { return setTitle(mContext.getText(titleId)); }

        public Builder setCustomTitle(View customTitleView) { mCustomTitle = customTitleView; return this; }

        public Builder setMessage(CharSequence message) { mMessage = message; return this; }

        public Builder setMessage(int messageId) { return setMessage(mContext.getText(messageId)); }

        public Builder setView(View view) { mView = view; return this; }

        public Builder setCancelable(boolean cancelable) { mCancelable = cancelable; return this; }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) { mOnCancel = l; return this; }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener l) { mOnDismiss = l; return this; }

        private Builder button(int slot, CharSequence text, DialogInterface.OnClickListener l) {
            mButtonText[slot] = text;
            mButtonListener[slot] = l;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { return button(0, text, l); }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener l) { return button(0, mContext.getText(textId), l); }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { return button(1, text, l); }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener l) { return button(1, mContext.getText(textId), l); }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) { return button(2, text, l); }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener l) { return button(2, mContext.getText(textId), l); }

        /**
         * androidx also has overloads that take an array resource id, a Cursor or a ListAdapter;
         * only the CharSequence[] form exists here.
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener l) {
            mItems = items;
            mCheckedItem = checkedItem;
            mItemListener = l;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext, mTheme);
            if (mCustomTitle != null) {
                dialog.setCustomTitle(mCustomTitle);
            } else if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mItems != null) {
                ListView list = new ListView(dialog.getContext());
                // Rows use the framework's simple_list_item_single_choice layout, not the
                // AppCompat single-choice dialog row that androidx uses, so they may look
                // different.
                list.setAdapter(new ArrayAdapter<CharSequence>(dialog.getContext(),
                        android.R.layout.simple_list_item_single_choice, android.R.id.text1, mItems));
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (mCheckedItem >= 0) {
                    list.setItemChecked(mCheckedItem, true);
                    list.setSelection(mCheckedItem);
                }
                final DialogInterface.OnClickListener itemListener = mItemListener;
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (itemListener != null) {
                            itemListener.onClick(dialog, position);
                        }
                    }
                });
                dialog.mListView = list;
                dialog.setView(list);
            } else if (mView != null) {
                dialog.setView(mView);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (mButtonText[i] != null) {
                    dialog.setButton(which[i], mButtonText[i], mButtonListener[i]);
                }
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(mOnCancel);
            dialog.setOnDismissListener(mOnDismiss);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
