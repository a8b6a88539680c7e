/*
 * Builds a tutorial screen in onCreate in a fixed order: inflate the layout, find the views, let
 * the subclass style the toolbar, fill the header from its HeaderConfig, then attach its adapter
 * with a vertical layout manager. Every view reference is null-checked, so a layout from
 * getLayoutId may leave any of them out. The hooks default to null, so a screen that overrides
 * none of them shows the bare layout. styleToolbar and setBackgroundColorRes are helpers for
 * subclasses to call.
 */
package com.telleria.circlehome.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * A tutorial-style screen: a toolbar, a header (icon, short and long description, action button)
 * and a list of tutorial rows. Subclasses supply the header, the action and the rows; each hook
 * may return null to leave its part out.
 */
public abstract class BaseTutorialActivity extends BaseActivity {
    /**
     * Named after the concrete subclass, since getClass returns the runtime class.
     */
    protected final String TAG = getClass().getCanonicalName();

    protected ImageView backButton;
    protected TextView titleText;
    protected TextView toolbarActionText;
    protected ImageView headerIcon;
    protected TextView shortDescText;
    protected TextView longDescText;
    protected Button connectButton;
    protected RecyclerView recyclerView;

    /**
     * A subclass may return its own layout; any id missing from it makes findViewById return null,
     * and that part is skipped.
     */
    protected int getLayoutId() {
        return R.layout.activity_basetutorial;
    }

    /**
     * Read once in onCreate; null leaves the header views as the layout defines them.
     */
    protected HeaderConfig createHeaderConfig() {
        return null;
    }

    /**
     * Asked for only when a header is applied and the layout has the button; null sets no action
     * on it.
     */
    protected View.OnClickListener getActionClickListener() {
        return null;
    }

    /**
     * Attached only when the layout also contains the list view.
     */
    protected RecyclerView.Adapter<?> createAdapter() {
        return null;
    }

    /** Styles the toolbar; called once the views are found. */
    protected void setupToolbar() {
    }

    protected void styleToolbar(int colorRes, Drawable ripple, int titleRes) {
        styleToolbar(colorRes, ripple, titleRes, -1);
    }

    /**
     * colorRes tints the back arrow and the texts, ripple backs the buttons. actionRes labels the
     * toolbar's action text; -1 leaves it hidden.
     */
    protected void styleToolbar(int colorRes, Drawable ripple, int titleRes, int actionRes) {
        int color = getResources().getColor(colorRes);
        if (backButton != null) {
            backButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The ripple drawable itself goes to the back button; the action text gets its own
            // copy below.
            backButton.setBackground(ripple);
        }
        if (titleText != null) {
            titleText.setTextColor(color);
            titleText.setText(titleRes);
        }
        if (toolbarActionText != null) {
            if (actionRes != -1) {
                toolbarActionText.setVisibility(View.VISIBLE);
                toolbarActionText.setTextColor(color);
                toolbarActionText.setText(actionRes);
                if (ripple != null && ripple.getConstantState() != null) {
                    // A new drawable is made from the constant state so the two views do not share
                    // one drawable instance; with no constant state, the action text keeps its
                    // background.
                    toolbarActionText.setBackground(ripple.getConstantState().newDrawable());
                }
            } else {
                // INVISIBLE rather than GONE keeps the space the view takes in the layout.
                toolbarActionText.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void setBackgroundColorRes(int colorRes) {
        // Falls back to the window content frame when the layout has no tutorialroot.
        View root = findViewById(R.id.tutorialroot);
        if (root == null) {
            root = getContentGroup();
        }
        root.setBackgroundColor(getResources().getColor(colorRes));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set before the lookups, so subclass code after super.onCreate sees every
        // field filled and the adapter already attached.
        setContentView(getLayoutId());

        backButton = (ImageView) findViewById(R.id.imgTutorialBack);
        titleText = (TextView) findViewById(R.id.txtTutorialTitle);
        toolbarActionText = (TextView) findViewById(R.id.txtTutorialAction);
        headerIcon = (ImageView) findViewById(R.id.imgTutorialIcon);
        shortDescText = (TextView) findViewById(R.id.txtTutorialShortDesc);
        longDescText = (TextView) findViewById(R.id.txtTutorialLongDesc);
        connectButton = (Button) findViewById(R.id.btnTutorialAction);
        recyclerView = (RecyclerView) findViewById(R.id.rvTutorial);

        // Toolbar first, then header, then list, so setupToolbar can use the view fields but runs
        // before the header is filled.
        setupToolbar();
        applyHeader(createHeaderConfig());

        RecyclerView.Adapter<?> adapter = createAdapter();
        if (adapter != null && recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    private void applyHeader(HeaderConfig config) {
        if (config == null) {
            Logger.logDebug(TAG, "applyHeader no header");
            return;
        }
        if (headerIcon != null) {
            headerIcon.setImageResource(config.iconRes);
            // iconWidth is in dp, and 0 or less keeps the layout's width; for example, 48 on a
            // screen of density 2.0 becomes 96 px.
            if (config.iconWidth > 0) {
                ViewGroup.LayoutParams params = headerIcon.getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        config.iconWidth, getResources().getDisplayMetrics());
                headerIcon.setLayoutParams(params);
            }
        }
        if (shortDescText != null) {
            shortDescText.setText(config.shortDescRes);
        }
        if (longDescText != null) {
            longDescText.setText(config.longDescRes);
        }
        if (connectButton != null) {
            connectButton.setText(config.actionLabelRes);
            connectButton.setOnClickListener(getActionClickListener());
        }
        // Set from the config whenever a config is given, even when none of the header views
        // exist.
        getWindow().setStatusBarColor(getResources().getColor(config.statusBarColorRes));
    }
}
