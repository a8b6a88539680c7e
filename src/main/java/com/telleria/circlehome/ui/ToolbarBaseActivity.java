/*
 * Base for activities with a shared toolbar layout. onCreate sets the toolbar layout, looks up the
 * back, help, title, done and edit views, and lets the subclass fill in through initContent. It
 * then inflates the subclass's own layout into the activity container. The setStyle and
 * applyProfileStyle variants all end in applyDrawableStyle, which tints the toolbar views with one
 * color. It hides the title when the label is empty and the done text when no resource is given.
 * While the done text is visible, the title becomes a single-line marquee limited to the space
 * beside it, and tapping the title toggles its scrolling.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CircleProfile;

import java.util.Locale;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import app.support.Logger;

public abstract class ToolbarBaseActivity extends FadeTransitionActivity
{

    private static final String logTag = "com.telleria.circlehome.ui.e";

    protected Toolbar toolbar;
    protected ImageView backImage, helpImage;
    protected TextView titleText, editText, doneText;
    /**
     * Zero unless a subclass sets it; getMaxTitleWidth computes a width from the screen whenever
     * this is not positive.
     */
    protected int maxTitleWidth;

    /**
     * Layout that addContentLayout inflates into R.id.activitycontainer after initContent has run.
     */
    protected abstract int getContentLayoutId();

    protected abstract void initContent();

    /**
     * Makes the title a single-line marquee that scrolls once within getMaxTitleWidth.
     * setSelected(true) starts it, since a TextView animates a marquee only while selected or
     * focused.
     */
    private void enableMarqueeTitle()
    {
        titleText.setMaxWidth(getMaxTitleWidth());
        titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleText.setSingleLine(true);
        titleText.setMarqueeRepeatLimit(1);
        titleText.setHorizontallyScrolling(true);
        titleText.setSelected(true);
    }

    /**
     * Inflated without a parent, so its size comes from the MATCH_PARENT params passed to addView.
     * R.id.activitycontainer is in the layout set by onCreate, so this must run after
     * setContentView.
     */
    protected void addContentLayout()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        final View mainView = inflater.inflate(getContentLayoutId(),
                null, false);
        ViewGroup.LayoutParams newParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final ViewGroup rootView = (ViewGroup) findViewById(R.id.activitycontainer);
        rootView.addView(mainView, newParams);
    }

    /**
     * Leaves the done text's width free on both sides: width = 2 × (screen width / 2 − done
     * width), using integer division. For example, a 1081 px screen and a 200 px done text give 2
     * × (540 − 200) = 680. A positive maxTitleWidth is returned unchanged; otherwise the width is
     * computed again on each call.
     */
    protected int getMaxTitleWidth()
    {
        if (maxTitleWidth <= 0)
        {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int screenW = metrics.widthPixels;
            int txtDoneW = doneText.getWidth();
            int maxWidth = 2 * (screenW / 2 - txtDoneW);
            Logger.logDebug(logTag, String.format(Locale.ENGLISH,
                    "getMaxTitleWidth screenW=%d " + "txtDoneW=%d maxWidth=%d",
                    screenW, txtDoneW, maxWidth));
            return maxWidth;
        } else
        {
            return maxTitleWidth;
        }
    }

    /**
     * Hides the edit text before initContent, so it stays invisible unless a subclass shows it;
     * applyDrawableStyle sets its text and color but not its visibility.
     */
    protected void initToolbar()
    {
        editText.setVisibility(View.INVISIBLE);
        initContent();
    }

    /**
     * A value of -1 for doneResId or editResId means that part gets no text. applyDrawableStyle
     * hides the done text for -1 and leaves the edit text untouched.
     */
    protected void setStyleWithText(int colorResId, int resId, int titleResId)
    {
        setStyleWithTextResAndIcons(colorResId, resId, titleResId, -1, -1);
    }

    protected void setStyleWithTextRes(int colorResId, int resId,
                                       int titleResId, int doneResId)
    {
        applyStyle(colorResId, resId, getString(titleResId),
                doneResId, -1);
    }

    protected void setStyleWithTextResAndIcons(int colorResId, int resId,
                                               int titleResId, int doneResId, int editResId)
    {
        applyStyle(colorResId, resId, getString(titleResId),
                doneResId,
                editResId);
    }

    protected void setStyleWithLabel(int colorResId, int resId,
                                     String labelStr, int doneResId)
    {
        applyStyle(colorResId, resId, labelStr, doneResId, -1);
    }

    /**
     * Loads the back drawable from resources with no theme, then styles the views as
     * applyDrawableStyle does.
     */
    protected void applyStyle(int colorResId, int resId, String labelStr,
                              int doneResId, int editResId)
    {
        Drawable backDrawable = ResourcesCompat.getDrawable(
                getResources(), resId, null);
        applyDrawableStyle(colorResId, backDrawable, labelStr, doneResId,
                editResId);
    }

    protected void setStyleWithDrawable(int colorResId, Drawable drawable,
                                        int titleResId)
    {
        setStyleWithDrawableRes(colorResId, drawable, titleResId, -1, -1);
    }

    protected void setStyleWithDrawableAndIcon(int colorResId,
                                               Drawable drawable, int titleResId, int
                                                       iconResId)
    {
        setStyleWithDrawableRes(colorResId, drawable, titleResId,
                iconResId, -1);
    }


    protected void setStyleWithDrawableRes(final int colorResId,
                                           Drawable drawable, int titleResId,
                                           int doneResId, int editResId)
    {
        applyDrawableStyle(colorResId, drawable,
                getString(titleResId),
                doneResId, editResId);
    }

    /**
     * One resolved color tints the back icon and the title, done and edit texts. The help image
     * and done text share a second drawable built from the first one's constant state, so they get
     * their own instance rather than the one set on the back image and edit text.
     */
    protected void applyDrawableStyle(final int colorResId,
                                      Drawable drawable, String labelStr,
                                      int doneResId, int editResId)
    {
        int colorResolved = ContextCompat.getColor
                (getApplicationContext(),
                        colorResId);
        Drawable darkDrawable = drawable.getConstantState().newDrawable();
        backImage.setColorFilter(colorResolved, PorterDuff.Mode.SRC_IN);
        backImage.setBackground(drawable);
        helpImage.setBackground(darkDrawable);
        titleText.setTextColor(colorResolved);
        // labelStr must be non-null; an empty one hides the title.
        if (!labelStr.isEmpty())
        {
            titleText.setTextColor(colorResolved);
            titleText.setText(labelStr);
        } else
        {
            titleText.setVisibility(View.INVISIBLE);
        }
        if (doneResId != -1)
        {
            doneText.setTextColor(colorResolved);
            doneText.setText(doneResId);
            doneText.setBackground(darkDrawable);
        } else
        {
            doneText.setVisibility(View.INVISIBLE);
        }
        if (editResId != -1)
        {
            editText.setTextColor(colorResolved);
            editText.setText(editResId);
            editText.setBackground(drawable);
        }
        // Set up only while the done text is visible. The setup is posted so it runs after the
        // current pass, giving layout a chance to measure doneText, whose width getMaxTitleWidth
        // uses.
        if (doneText.getVisibility() == View.VISIBLE)
        {
            titleText.post(new Runnable()
            {
                @Override
                public void run()
                {
                    enableMarqueeTitle();
                    titleText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // No tag means the marquee turned scrolling on, so the first tap turns
                            // horizontal scrolling off; each later tap flips the Boolean stored in
                            // the tag.
                            Object scrollingTagObj = titleText.getTag();
                            boolean scrollingTag =
                                    scrollingTagObj == null ? true :
                                            (Boolean) scrollingTagObj;
                            boolean newScrolling;
                            Logger.logDebug(logTag, "mTxtTitle " +
                                    "onClick scrolling=" + scrollingTag);
                            if (scrollingTag)
                            {
                                newScrolling = false;
                                titleText.setHorizontallyScrolling(false);
                            } else
                            {
                                newScrolling = true;
                                titleText.setHorizontallyScrolling(true);
                            }
                            Logger.logDebug(logTag, "mTxtTitle " +
                                    "onClick setTag=" + newScrolling);
                            titleText.setTag(newScrolling);
                        }
                    });
                }
            });
        }
    }

    /**
     * Resolves the color resource and fills the toolbar background with it; unlike
     * applyDrawableStyle, it leaves the texts and icons alone.
     */
    protected void setToolbarColor(final int colorResId)
    {
        int colorResolved = ContextCompat.getColor
                (getApplicationContext(),
                        colorResId);
        toolbar.setBackgroundColor(colorResolved);
    }

    protected void applyProfileStyle(final CircleProfile profile, int
            titleResId)
    {
        applyProfileStyleWithRipple(profile, titleResId, -1);
    }

    /**
     * The profile's age category picks both the tint color and the back drawable; no edit resource
     * is passed, so the edit text is left untouched.
     */
    protected void applyProfileStyleWithRipple(final CircleProfile profile,
                                               int titleResId, int
                                                       doneResId)
    {
        Resources resources = getResources();
        setStyleWithTextRes(
                profile.getColorResIdForAgeCategory(resources),
                profile.getRippleResIdForAgeCategory(resources),
                titleResId, doneResId);
    }

    /**
     * The back-press and lifecycle overrides below only call through to the superclass.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.logDebug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // setContentView must come before the findViewById calls. initToolbar, which calls the
        // subclass's initContent, runs before addContentLayout, so the views of
        // getContentLayoutId's layout are not yet in the window while initContent runs.
        setContentView(R.layout.activity_abstoolbar);

        backImage = (ImageView) findViewById(R.id.imgBack);
        helpImage = (ImageView) findViewById(R.id.imgHelp);
        titleText = (TextView) findViewById(R.id.txtTitle);
        doneText = (TextView) findViewById(R.id.txtDone);
        editText = (TextView) findViewById(R.id.txtEdit);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();

        addContentLayout();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

}
