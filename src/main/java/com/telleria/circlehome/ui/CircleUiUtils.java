/*
 * Static helpers shared across the app's screens: they map a profile's age category to colors,
 * icons and ripple drawables, turn minutes, times and dates into picker and summary text, compare
 * dotted version strings, normalize phone numbers and pick country flags, and turn profile photos
 * into cropped, downsampled, circular drawables. Several lookups read the CacheMediator singleton.
 * Photo processing writes back into that cache and into CacheDatabase, so the bitmap cache and the
 * shared blob buffer change as a side effect. Two pieces of static state live here: the last
 * message dialog, which showHtmlAlertDialog sets and dismissMessageDialog clears, and a
 * dp-to-pixel cache. The picker helpers work in 15-minute steps and use index 0 for the no-limit
 * or no-reward entry.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.FilterSetting;
import com.telleria.circlehome.model.NGDeviceInfo;
import com.telleria.circlehome.model.OffTimeInfo;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;
import com.telleria.circlehome.utils.Validation;

import app.support.CountryCodes;
import app.support.DeviceTypes;
import app.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every member is static, so the two static fields below are shared by every caller in the
 * process.
 */
public class CircleUiUtils {
    private static final String logTag = "com.telleria.circlehome.ui.b0";
    /**
     * Last dialog opened by showHtmlAlertDialog, kept so that a later call or dismissMessageDialog
     * can close it before another one appears.
     */
    private static AlertDialog messageDialog;
    /**
     * Maps a dp value to its pixel size and is filled lazily by getCachedDpToPx. The key is only
     * the dp value, so the display metrics of the first context used for a given dp decide the
     * cached result for every later caller.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, Float> dimensionCache = new HashMap<>();

    /**
     * Sets the status bar first, then gives the support action bar a flat ColorDrawable
     * background. When the activity has no support action bar, only the status bar changes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setActionBarColors(AppCompatActivity activity, int statusBarColor, int actionBarColor) {
        setStatusBarColor(activity, statusBarColor);
        ActionBar actionBar = activity.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
        }
    }

    /**
     * Reads the primary locale of the context's configuration. From API 24 this is the first entry
     * of the locale list; earlier versions use the single locale field. formatTimeStamp relies on
     * this, so times follow the configuration locale and not Locale.getDefault().
     */
    public static Locale getCurrentLocale(Context ctx) {
        Resources res = ctx.getResources();
        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = res.getConfiguration().getLocales().get(0);
        } else {
            currentLocale = res.getConfiguration().locale;
        }
        Logger.logDebug(logTag, "getCurrentLocale=" + currentLocale);
        return currentLocale;
    }

    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The window draws a custom status bar color only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
     * set and translucent status is cleared, so both flag changes must come before
     * setStatusBarColor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(AppCompatActivity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Themes the action and status bars from the editable profile without touching any icon views,
     * because all three view arguments are passed as null.
     */
    public static void applyFilterColorsFromEditableProfile(AppCompatActivity activity) {
        applyFilterColors(activity, CircleProfile.getEditableInstance(activity), null, null, null);
    }

    /**
     * Picks colors and pause icons by comparing the profile's age category, ignoring case, with
     * the untranslated filter names in the string resources. A null profile logs a warning and
     * returns, and a null age category changes nothing. An unknown category falls back to blue
     * bars and the generic pause icons and leaves the home icon as it was.
     */
    @SuppressLint("InlinedApi")
    public static void applyFilterColors(AppCompatActivity activity, CircleProfile activeProfile,
                                         ImageView pauseOnButton, ImageView pauseOffButton, ImageView homeIcon) {
        if (null == activeProfile) {
            Logger.logWarn(logTag, "Tried to apply filter color using null profile");
            return;
        }
        int pauseOnIcon;
        int pauseOffIcon;
        int actionBarColor;
        int statusBarColor;
        Resources res = activity.getResources();
        String ageCategory = activeProfile.getAgeCategory();

        if (ageCategory != null) {
            // homeIcon gets the same image as the matched category's pause-on button; each known
            // branch repeats this step for its own category.
            if (res.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory)) {
                actionBarColor = res.getColor(R.color.filterprek);
                statusBarColor = res.getColor(R.color.statusbarprek);
                pauseOnIcon = R.drawable.ic_pause_on_prek;
                pauseOffIcon = R.drawable.ic_pause_off_prek;

                if (homeIcon != null) {
                    homeIcon.setImageResource(R.drawable.ic_pause_on_prek);
                }
            } else if (res.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory)) {
                actionBarColor = res.getColor(R.color.filterkid);
                int color = res.getColor(R.color.statusbarkid);
                statusBarColor = color;
                pauseOnIcon = R.drawable.ic_pause_on_kid;
                pauseOffIcon = R.drawable.ic_pause_off_kid;

                if (homeIcon != null) {
                    homeIcon.setImageResource(R.drawable.ic_pause_on_kid);
                }
            } else if (res.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
                actionBarColor = res.getColor(R.color.filterteen);
                int color = res.getColor(R.color.statusbarteen);
                statusBarColor = color;
                pauseOnIcon = R.drawable.ic_pause_on_teen;
                pauseOffIcon = R.drawable.ic_pause_off_teen;

                if (homeIcon != null) {
                    homeIcon.setImageResource(R.drawable.ic_pause_on_teen);
                }
            } else if (res.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
                actionBarColor = res.getColor(R.color.filteradult);
                int color = res.getColor(R.color.statusbaradult);
                statusBarColor = color;
                pauseOnIcon = R.drawable.ic_pause_on_adult;
                pauseOffIcon = R.drawable.ic_pause_off_adult;

                if (homeIcon != null) {
                    homeIcon.setImageResource(R.drawable.ic_pause_on_adult);
                }
            } else if (res.getString(R.string.filternone_notranslate).equalsIgnoreCase(ageCategory)) {
                actionBarColor = res.getColor(R.color.filternone);
                int color = res.getColor(R.color.statusbarnone);
                statusBarColor = color;
                pauseOnIcon = R.drawable.ic_pause_on_none;
                pauseOffIcon = R.drawable.ic_pause_off_none;

                if (homeIcon != null) {
                    homeIcon.setImageResource(R.drawable.ic_pause_on_none);
                }
            } else {
                Logger.logDebug(logTag, "unrecognized age category: " + ageCategory);
                actionBarColor = res.getColor(R.color.blue);
                statusBarColor = res.getColor(R.color.blue);
                pauseOnIcon = R.drawable.ic_pause_on;
                pauseOffIcon = R.drawable.ic_pause_off;
            }

            // Both pause buttons must be given. If either one is null, neither is changed, so the
            // pair never shows icons from two different categories.
            if (pauseOnButton != null && pauseOffButton != null) {
                pauseOnButton.setImageResource(pauseOnIcon);
                pauseOffButton.setImageResource(pauseOffIcon);
            }

            // This runs for every non-null category, the unknown fallback included, so the bars
            // are recolored whenever a category is present.
            CircleUiUtils.setActionBarColors(activity, statusBarColor, actionBarColor);
        }
    }

    /**
     * Matches fixed English literals, ignoring case, instead of the resource strings that
     * applyFilterColors uses. A null or unrecognized value logs a warning and returns the
     * no-filter description.
     */
    public static String getFilterDescription(String ageCategory, Context context) {
        String filterDescription;
        if ("Pre-K".equalsIgnoreCase(ageCategory)) {
            filterDescription = context.getString(R.string.filterprek_desc);
        } else if ("Kid".equalsIgnoreCase(ageCategory)) {
            filterDescription = context.getString(R.string.filterkid_desc);
        } else if ("Teen".equalsIgnoreCase(ageCategory)) {
            filterDescription = context.getString(R.string.filterteen_desc);
        } else if ("Adult".equalsIgnoreCase(ageCategory)) {
            filterDescription = context.getString(R.string.filteradult_desc);
        } else if ("None".equalsIgnoreCase(ageCategory)) {
            filterDescription = context.getString(R.string.filternone_desc);
        } else {
            Logger.logWarn(logTag, "Unrecognized filter level " + ageCategory);
            filterDescription = context.getString(R.string.filternone_desc);
        }
        return filterDescription;
    }

    /**
     * Uses the same literal matching as getFilterDescription. For an unknown or null level the
     * fallback is a rounded background drawable, not one of the feature-filter icons.
     */
    public static int getFilterIconResId(String ageCategory) {
        int resId;
        if ("Pre-K".equalsIgnoreCase(ageCategory)) {
            resId = R.drawable.ic_feature_filter_prek;
        } else if ("Kid".equalsIgnoreCase(ageCategory)) {
            resId = R.drawable.ic_feature_filter_kid;
        } else if ("Teen".equalsIgnoreCase(ageCategory)) {
            resId = R.drawable.ic_feature_filter_teen;
        } else if ("Adult".equalsIgnoreCase(ageCategory)) {
            resId = R.drawable.ic_feature_filter_adult;
        } else if ("None".equalsIgnoreCase(ageCategory)) {
            resId = R.drawable.ic_feature_filter_none;
        } else {
            Logger.logWarn(logTag, "Unrecognized filter level " + ageCategory);
            resId = R.drawable.roundedbg_filternone;
        }
        return resId;
    }

    /**
     * Changes only the status bar; the action bar keeps its color. currentProfile must be
     * non-null. A null age category leaves the status bar untouched, and an unrecognized one
     * selects the blue status bar color. Colors are resolved through context, not through
     * activity.
     */
    public static void applyStatusBarColorForProfile(AppCompatActivity activity, CircleProfile currentProfile, Context context) {
        int statusBarColor;
        String ageCategory = currentProfile.getAgeCategory();

        Resources res = context.getResources();
        if (ageCategory != null) {
            if (res.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory)) {
                statusBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.statusbarprek);
            } else if (res.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory)) {
                statusBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.statusbarkid);
            } else if (res.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
                statusBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.statusbarteen);
            } else if (res.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
                statusBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.statusbaradult);
            } else if (res.getString(R.string.filternone_notranslate).equalsIgnoreCase(ageCategory)) {
                statusBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.statusbarnone);
            } else {
                statusBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.statusbarblue);
            }

            setStatusBarColor(activity, statusBarColor);
        }
    }

    /**
     * Returns the resource id of a white ripple tinted to the category, matched against the
     * untranslated filter names. Unknown categories get the white-on-blue ripple. A null category
     * logs a warning and returns the switch_on_unknown drawable instead of a ripple.
     */
    public static int getWhiteRippleResIdForAgeCategory(Context context, String ageCategory) {
        int whiteRippleResId;
        Resources res = context.getResources();
        if (ageCategory != null) {
            if (res.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory)) {
                whiteRippleResId = R.drawable.ripple_whiteonprek;
            } else if (res.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory)) {
                whiteRippleResId = R.drawable.ripple_whiteonkid;
            } else if (res.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
                whiteRippleResId = R.drawable.ripple_whiteonteen;
            } else if (res.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
                whiteRippleResId = R.drawable.ripple_whiteonadult;
            } else if (res.getString(R.string.filternone_notranslate).equalsIgnoreCase(ageCategory)) {
                whiteRippleResId = R.drawable.ripple_whiteonnone;
            } else {
                whiteRippleResId = R.drawable.ripple_whiteonblue;
            }
        } else {
            Logger.logWarn(logTag, "Tried to get themed switch using profile with null age category");
            whiteRippleResId = R.drawable.switch_on_unknown;
        }
        return whiteRippleResId;
    }

    /**
     * Matches the same way as getWhiteRippleResIdForAgeCategory but returns the category-colored
     * ripple. Unknown values get the blue-on-transparent ripple, and null returns
     * switch_on_unknown.
     */
    public static int getRippleResIdForAgeCategory(Context context, String ageCategory) {
        int rippleResId;
        Resources res = context.getResources();
        if (ageCategory != null) {
            if (res.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory)) {
                rippleResId = R.drawable.ripple_prek;
            } else if (res.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory)) {
                rippleResId = R.drawable.ripple_kid;
            } else if (res.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
                rippleResId = R.drawable.ripple_teen;
            } else if (res.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
                rippleResId = R.drawable.ripple_adult;
            } else if (res.getString(R.string.filternone_notranslate).equalsIgnoreCase(ageCategory)) {
                rippleResId = R.drawable.ripple_none;
            } else {
                rippleResId = R.drawable.ripple_blueontransparent;
            }
        } else {
            Logger.logWarn(logTag, "Tried to get themed switch using profile with null age category");
            rippleResId = R.drawable.switch_on_unknown;
        }
        return rippleResId;
    }

    /**
     * Finds the time limit's position in Constants.rewardMinutes and subtracts it from 48, the
     * last index of the 49-slot array that generateTimeLimitPickerValues builds. A limit found at
     * index 8 gives 40. A limit missing from the table counts as index 0 and gives 48.
     */
    public static int getMaxPossibleExtensionIndex(int timeLimitWeekdayMinutes) {
        int timeLimitIdx = indexOfConstantValue(timeLimitWeekdayMinutes);
        int idx = 48 - timeLimitIdx;
        Logger.logDebug(logTag, "getIdxForMaximumPossibleExtension retval: " + idx);
        return idx;
    }

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    /**
     * Linear search of Constants.rewardMinutes for an exact match. A missing value returns 0, the
     * same result as a match in the first slot, so callers cannot tell the two cases apart.
     */
    public static int indexOfConstantValue(int timeLimitMinutes) {
        for (int i = 0; i < Constants.rewardMinutes.length; i++) {
            if (Constants.rewardMinutes[i] == timeLimitMinutes) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Converts a bedtime duration in minutes into a count of 15-minute steps, rounding up. A
     * duration that is not a multiple of 15 gets 15 added before the integer division: 50 becomes
     * 65 and gives 4, while 45 stays 45 and gives 3.
     */
    public static int getMaxPossibleLateBedTimeIndex(int bedTimeDuration) {
        int adjustedOffset = 0;
        if (bedTimeDuration % 15 != 0) {
            adjustedOffset = 15;
            Logger.logDebug(logTag, "getIdxForMaximumPossibleLateBedTime not % 15");
        }
        int reward = bedTimeDuration + adjustedOffset;
        int idx = reward / 15;
        Logger.logDebug(logTag,
                "getIdxForMaximumPossibleLateBedTime bedTimeDuration: " + reward + ", retval: " + idx);
        return idx;
    }

    /**
     * True for values from 64 through 191 inclusive, or 256 and above. Every other value,
     * negatives included, gives false.
     */
    public static boolean isInReservedRange(int rssi) {
        return (rssi >= 64 && rssi <= 191) || rssi >= 256;
    }

    /**
     * Raises value to min first and then caps it at max, so when min is greater than max the
     * result is max. A NaN value comes back unchanged because both comparisons are false.
     */
    public static float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        }
        return !(value > max) ? value : max;
    }

    /**
     * Wraps the task in a new SyncLoadingFragment and places it over the activity's content root.
     * setCustomAnimations must come before remove and add because it applies only to operations
     * added after it in the transaction. commitAllowingStateLoss lets this run after the activity
     * has saved its state, but the change can then be lost if the activity is recreated. The
     * returned fragment is the one just added.
     */
    public static SyncLoadingFragment addFragmentWithAnimation(FragmentManager supportFragmentManager,
                                                               Fragment currentDisplayFragment,
                                                               FragmentAsyncTask newFragmentTask) {
        SyncLoadingFragment newLoadingFragment = new SyncLoadingFragment(newFragmentTask);
        FragmentTransaction t = supportFragmentManager.beginTransaction();
        t = t.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
        if (currentDisplayFragment != null) {
            t = t.remove(currentDisplayFragment);
        }
        t.add(android.R.id.content, newLoadingFragment).commitAllowingStateLoss();
        return newLoadingFragment;
    }

    public static void animateEmphasis(final View view) {
        float startScale = view.getScaleX();
        Logger.logDebug(logTag, "animateEmphasis startScale=" + startScale);
        // Keyframes run from the current scale up to 1.2 and then to 1.0, so the view ends at
        // normal size even if it started scaled. With 240 ms and a linear interpolator, each leg
        // takes about 120 ms.
        ValueAnimator anim = ValueAnimator.ofFloat(startScale, 1.2f, 1.0f);
        anim.setDuration(240L);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // An ofFloat animator reports its value as a boxed Float, which is why the cast is
                // needed.
                float scaleFactor = (Float) animation.getAnimatedValue();
                Logger.logDebug(logTag, "animateEmphasis onAnimationUpdate " + scaleFactor);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.requestLayout();
            }
        });
        anim.start();
    }

    /**
     * Spins the view a full turn about its own center every two seconds and repeats without end.
     * It is attached with setAnimation, so it stays on the view until it is cleared or replaced.
     */
    public static void startRotateAnimation(View view, boolean counterClockwise) {
        RotateAnimation rotation = new RotateAnimation(0.0f, counterClockwise ? -360.0f : 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(2000L);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        view.setAnimation(rotation);
    }

    /**
     * toggleLabels, toggleHighlights and toggleChecks are parallel arrays. The loop runs over
     * toggleLabels, so the other two must be at least as long. Each highlight's background is cast
     * to GradientDrawable without a check. Checked toggles get a 2 dp outline in mainColor; with
     * invert set they also get a mainColor fill and white text, otherwise a white fill and
     * mainColor text. Unchecked toggles get a gray outline, a gray fill and white text.
     */
    public static void applyThemeColorToToggles(Context context, TextView[] toggleLabels, TextView[] toggleHighlights, boolean[] toggleChecks, boolean invert, int mainColor) {
        if (context == null) {
            Logger.logWarn(logTag, "Tried setting theme color with null context");
            return;
        }
        // The stroke width is converted once, outside the loop, so every highlight gets the same
        // width.
        int highlightStrokeWidth = (int) CircleUiUtils.dpToPx(context, 2);
        int grayColor = context.getResources().getColor(R.color.lightgray);
        for (int i = 0; i < toggleLabels.length; i++) {
            // Labels and highlights are made visible on every pass, so hidden toggles reappear
            // whenever colors are applied.
            toggleLabels[i].setVisibility(View.VISIBLE);
            toggleHighlights[i].setVisibility(View.VISIBLE);

            if (toggleChecks[i]) {        // checked toggle
                ((GradientDrawable) toggleHighlights[i].getBackground()).setStroke(highlightStrokeWidth, mainColor);
                if (invert) {
                    toggleLabels[i].setTextColor(Color.WHITE);
                    ((GradientDrawable) toggleHighlights[i].getBackground()).setColor(mainColor);
                } else {
                    toggleLabels[i].setTextColor(mainColor);
                    ((GradientDrawable) toggleHighlights[i].getBackground()).setColor(Color.WHITE);
                }
            } else {                        // unchecked toggle
                toggleLabels[i].setTextColor(Color.WHITE);
                ((GradientDrawable) toggleHighlights[i].getBackground()).setStroke(highlightStrokeWidth, grayColor);
                ((GradientDrawable) toggleHighlights[i].getBackground()).setColor(grayColor);
            }
        }
    }

    /**
     * Text-only counterpart of applyThemeColorToToggles, visible only within the package. With
     * invert set, checked labels get the disabled color just as unchecked ones do, so only a
     * non-inverted checked label shows mainColor.
     */
    static void applyTextColorsByState(Context ctx, TextView[] toggleLabels, boolean[] toggleChecks, boolean invert, int mainColor) {
        if (ctx == null) {
            Logger.logWarn(logTag, "Tried setting theme color with null context");
            return;
        }
        int disabledColor = ctx.getResources().getColor(R.color.offtimedisabledbg);
        for (int i = 0; i < toggleLabels.length; i++) {
            toggleLabels[i].setVisibility(View.VISIBLE);
            if (toggleChecks[i]) {        // checked toggle
                if (invert) {
                    toggleLabels[i].setTextColor(disabledColor);
                } else {
                    toggleLabels[i].setTextColor(mainColor);
                }
            } else {                        // unchecked toggle
                toggleLabels[i].setTextColor(disabledColor);
            }
        }
    }

    /**
     * Looks the category id up in the CacheMediator cache by its decimal string form. Returns true
     * only when the cached entry is a FilterSetting marked visible by default; an uncached id or
     * another CategoryInfo type gives false.
     */
    public static boolean isCategoryVisibleByDefault(int category) {
        CacheMediator cacheInstance = CacheMediator.getInstance();
        CategoryInfo categoryInfo = cacheInstance.getCachedCategory(String.valueOf(category));
        return categoryInfo != null && categoryInfo instanceof FilterSetting && ((FilterSetting) categoryInfo).isVisibleByDefault();
    }

    /**
     * activeProfile must be non-null; only its age category is passed on.
     */
    public static boolean isDefaultPlatformForProfile(String platformName, CircleProfile activeProfile) {
        return isDefaultPlatformForOtherAgeLevel(platformName, activeProfile.getAgeCategory());
    }

    /**
     * True only when the platform is cached as a FilterSetting, is visible by default, and is not
     * visible for ageLevel, meaning it is a default platform of some other age level. A missing
     * cache entry fails the instanceof test and yields false.
     */
    public static boolean isDefaultPlatformForOtherAgeLevel(String platformName, String ageLevel) {
        CacheMediator cacheInstance = CacheMediator.getInstance();
        CategoryInfo categoryInfo = cacheInstance.getCachedCategory(platformName);
        boolean isDefaultPlatform = categoryInfo instanceof FilterSetting;
        boolean retVal = false;
        if (isDefaultPlatform) {
            FilterSetting filterCategoryInfo = (FilterSetting) categoryInfo;
            if (filterCategoryInfo.isVisibleByDefault()) {
                retVal = !filterCategoryInfo.isVisibleForFilterLevel(ageLevel);
            }
        }
        Logger.logDebug(logTag, "isDefaultPlatformForOtherAgeLevel retval=" + retVal);
        return retVal;
    }

    /**
     * A null or empty name returns false before any cache lookup. Otherwise the result is true
     * only for a cached FilterSetting flagged as visible on request.
     */
    public static boolean isPlatformVisibleOnRequest(String platformName) {
        if (platformName == null || platformName.equalsIgnoreCase("")) {
            Logger.logDebug(logTag, "isPlatformVisibleOnRequest error");
            return false;
        }
        CacheMediator cacheInstance = CacheMediator.getInstance();
        CategoryInfo categoryInfo = cacheInstance.getCachedCategory(platformName);
        return categoryInfo != null && categoryInfo instanceof FilterSetting && ((FilterSetting) categoryInfo).isVisibleOnRequest();
    }

    /**
     * Maps a minute to its quarter-hour slot. Values outside 0 to 59, negatives included, fall
     * through to slot 0; for example, 72 gives 0.
     */
    public static int getMinuteQuarterIndex(int minuteNum) {
        int idx = 0;
        if (minuteNum >= 45 && minuteNum <= 59) {
            // 45-59 = 4th quarter hour = idx 3
            idx = 3;
        } else if (minuteNum >= 30 && minuteNum < 45) {
            // 30-44 = 3rd quarter hour = idx 2
            idx = 2;
        } else if (minuteNum >= 15 && minuteNum < 30) {
            // 15-29 = 2nd quarter hour = idx 1
            idx = 1;
        } else {
            // anything else = 1st quarter hour = idx 0
            idx = 0;
        }
        return idx;
    }

    /**
     * Uses the context's current display density, where one dp equals one pixel at the mdpi
     * baseline. A 2 dp request on an xhdpi screen therefore gives 4.0.
     */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the cached value when there is one. Otherwise it computes the value with dpToPx and
     * stores it. The map is static and never cleared, so it grows with the number of distinct dp
     * values requested.
     */
    public static float getCachedDpToPx(Context context, int dp) {
        Float dimension = dimensionCache.get(dp);
        if (dimension != null) {
            return dimension;
        }
        float newDimen = dpToPx(context, dp);
        dimensionCache.put(dp, newDimen);
        return newDimen;
    }

    /**
     * These paddings are raw pixels, not dp. The home profile, id "0", gets the larger set
     * 55/55/55/60. Every other id, and null, gets 23/23/23/33. In both sets the last number goes
     * to the bottom edge.
     */
    public static void setHomeIconPadding(ImageView homeIcon, String profileId) {
        int horizontalPadding = 23;
        int verticalPadding = 23;
        int verticalMargin = 33;
        if (profileId != null && profileId.equals("0")) {
            horizontalPadding = 55;
            verticalPadding = 55;
            verticalMargin = 60;
        }
        homeIcon.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalMargin);
    }

    /**
     * Sorts the value into three buckets: -80 or below is weak, -60 or above is strong, and
     * anything in between is good, so -70 gives good. useSignalIcons chooses between the
     * signal-strength set and the Wi-Fi set of drawables.
     */
    public static void setSignalStrengthIcon(ImageView signalIcon, float signalStrength, boolean useSignalIcons) {
        if (signalIcon == null) {
            Logger.logWarn(logTag, "Tried setting signal icon to null view");
            return;
        }
        if (signalStrength <= -80.0f) {
            signalIcon.setImageResource(useSignalIcons ? R.drawable.signalstrength_weak : R.drawable.ic_wifi_weak);
        } else if (signalStrength >= -60.0f) {
            signalIcon.setImageResource(useSignalIcons ? R.drawable.signalstrength_strong : R.drawable.ic_wifi_strong);
        } else {
            signalIcon.setImageResource(useSignalIcons ? R.drawable.signalstrength_good : R.drawable.ic_wifi_good);
        }
    }

    /**
     * Date and time use short styles in the JVM default locale, not the one from getCurrentLocale.
     * They follow the label, separated by a colon, and are joined to each other with a comma.
     */
    public static String getLastBackupString(Context context, long timeMs) {
        Resources res = context.getResources();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        return res.getString(R.string.lastbackup) + ": " + dateFormat.format(timeMs) + ", "
                + timeFormat.format(timeMs);
    }

    /**
     * Builds the full month name followed by the day of the month, using the default locale's
     * month names and the default time zone. Calendar.MONTH is zero-based, which matches the array
     * index from getMonths directly. The day of the year is computed only for the log line.
     */
    public static String getDayHeaderFromTimeMs(long timeLimitMs) {
        String[] monthNames = (new DateFormatSymbols()).getMonths();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeLimitMs);
        int timeValueDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        String retval = monthNames[month] + " " + day;
        Logger.logDebug(logTag, "getDayHeaderFromTimeMs ms: " + timeLimitMs + " dayOfYear: " + timeValueDayOfYear + " retval: " + retval);
        return retval;
    }

    /**
     * Works like getDayHeaderFromTimeMs but uses abbreviated month names and reads an existing
     * Calendar, so the caller's time zone applies.
     */
    public static String getInsightsDayString(Calendar cal) {
        String[] monthNames = (new DateFormatSymbols()).getShortMonths();
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DATE);
        String retval = monthNames[month] + " " + dayOfMonth;
        Logger.logDebug(logTag, "getInsightsTimeValueDayStr cal: " + cal.getTime() + " month:" + month + "dayOfMonth: " + dayOfMonth + " retval: " + retval);
        return retval;
    }

    /**
     * Builds a yyyyMMdd key for the current local day. Calendar.MONTH is zero-based, so one is
     * added: the third month, index 2, is written as 03. Zero padding keeps every key the same
     * length, so the keys sort in date order as strings.
     */
    public static String getTodayDateKey() {
        String key = "";
        Calendar cal = Calendar.getInstance();
        int timeValueYear = cal.get(Calendar.YEAR);
        int timeValueOffsetMonth = cal.get(Calendar.MONTH);
        int timeValueDay = cal.get(Calendar.DAY_OF_MONTH);
        key = String.format(Locale.getDefault(), "%04d", timeValueYear) +
                String.format(Locale.getDefault(), "%02d", timeValueOffsetMonth + 1) +
                String.format(Locale.getDefault(), "%02d", timeValueDay);
        return key;
    }

    /**
     * Leaves out hours, and then minutes, when they are zero. 3,725,000 ms is 3725 s, which is 1
     * hour, 2 minutes and 5 seconds, shown as 1:02:05. 65,000 ms gives 01:05 and 5,000 ms gives
     * 05. Hours are not padded, and any remainder below one second is dropped.
     */
    public static String formatElapsedTime(long elapsedMs) {
        StringBuilder builder = new StringBuilder();
        long totalSeconds = elapsedMs / 1000L;
        long hours = totalSeconds / 3600L;
        long remainder = totalSeconds % 3600L;
        long minutes = remainder / 60L;
        long seconds = remainder % 60L;
        if (hours > 0L) {
            builder.append(hours);
            builder.append(":");
        }
        // Once hours are present, minutes are printed even when they are zero, so 3,605,000 ms
        // reads 1:00:05.
        if (hours > 0L || minutes > 0L) {
            builder.append(String.format(Locale.getDefault(), "%02d", minutes));
            builder.append(":");
        }
        return builder.append(String.format(Locale.getDefault(), "%02d", seconds)).toString();
    }

    /**
     * A switch on a String is case-sensitive and throws NullPointerException for null. ageCategory
     * must therefore be non-null and match the capitalization exactly; any other value shows the
     * no-filter help icon.
     */
    public static Drawable getHelpIconForAgeCategory(Context context, String ageCategory) {
        Resources res = context.getResources();
        Drawable drawable;
        switch (ageCategory) {
            case "Pre-K":
                drawable = res.getDrawable(R.drawable.ic_help_prek);
                break;

            case "Kid":
                drawable = res.getDrawable(R.drawable.ic_help_kid);
                break;

            case "Teen":
                drawable = res.getDrawable(R.drawable.ic_help_teen);
                break;

            case "Adult":
                drawable = res.getDrawable(R.drawable.ic_help_adult);
                break;

            case "None":
                // No filter
                drawable = res.getDrawable(R.drawable.ic_help_none);
                break;

            default:
                // Default to no filter
                drawable = res.getDrawable(R.drawable.ic_help_none);
                break;
        }
        return drawable;
    }

    /**
     * Turns a dotted version into one int, with three decimal digits for each section after the
     * first. Anything after the first '-' is dropped, each later section is reduced modulo 1000,
     * and a non-numeric section counts as 0. For "1.2.3" the running sum goes 1, 1002, 1002003.
     */
    public static int parseVersionToInt(String versionStr, int dots) {
        if (versionStr == null) {
            return 0;
        }
        if (versionStr.contains("-")) {
            versionStr = versionStr.split("-")[0];
        }
        String[] tokens = versionStr.split("\\.");
        int i = 0;
        int sumVal = 0;
        for (i = 0; i < tokens.length; i++) {
            int tokenVal = 0;
            try {
                tokenVal = Integer.parseInt(tokens[i]);

            } catch (Exception e) {
                tokenVal = 0;
            }
            // The first section is kept whole. Each later section shifts the running total left by
            // three digits, so "1.10" (1010) compares higher than "1.9" (1009).
            if (i != 0) {
                sumVal *= 1000;
                tokenVal %= 1000;
            }
            sumVal += tokenVal;
        }
        Logger.logDebug(logTag, "getVersionStringAsInt tokens len: " + tokens.length + "sections: " + dots);
        // Pad missing sections so versions with fewer parts compare on the same scale
        while (i <= dots) {
            Logger.logDebug(logTag, "getVersionStringAsInt reconciling sections");
            // With dots = 2, "1.2" leaves the loop at i = 2 with a sum of 1002. One pass here
            // gives 1002000, the same value as "1.2.0". A version that already has dots + 1
            // sections gets no padding.
            sumVal *= 1000;
            i++;
        }

        Logger.logDebug(logTag, "getVersionStringAsInt version: " + versionStr + " sections: " + dots + " retval: " + sumVal);
        return sumVal;
    }

    /**
     * Strict comparison: equal versions return false.
     */
    public static boolean isVersionGreaterThan(String versionOneStr, String versionTwoStr) {
        return isVersionGreaterMaybeEqual(versionOneStr, versionTwoStr, false);
    }

    /**
     * Counts '.' characters. A null version counts as 0 dots, and parseVersionToInt returns 0 for
     * it without padding.
     */
    public static int countDots(String ver) {
        if (ver == null) {
            return 0;
        }
        int dots = 0;
        char[] chars = ver.toCharArray();
        for (char ch : chars) {
            if (ch == '.') {
                dots += 1;
            }
        }
        return dots;
    }

    /**
     * Both strings are scaled to the larger dot count so that their sections line up. Comparing
     * "2.0" with "1.9.9" uses two dots and gives 2000000 against 1009009, so the first version is
     * greater. A null string parses to 0.
     */
    public static boolean isVersionGreaterMaybeEqual(String versionOneStr, String versionTwoStr, boolean isGreaterOrEqual) {
        int maxSections = Math.max(countDots(versionOneStr), countDots(versionTwoStr));
        int versionOneInt = parseVersionToInt(versionOneStr, maxSections);
        int versionTwoInt = parseVersionToInt(versionTwoStr, maxSections);
        boolean isGreater = true;
        if (versionOneInt < versionTwoInt) {
            // Version two is newer
            isGreater = false;

        } else if (!isGreaterOrEqual && versionOneInt == versionTwoInt) {
            // Equal versions only count when equality is allowed
            isGreater = false;
        }

        Logger.logDebug(logTag, "isVersionGreater orEqualTo: " + isGreaterOrEqual + " versionOneStr: " + versionOneStr + " versionTwoStr: " + versionTwoStr +
                " versionOneInt: " + versionOneInt + " versionTwoInt: " + versionTwoInt + " retval: " + isGreater);
        return isGreater;
    }

    /**
     * Inflates the menu into a new PopupMenu and sets the click listener before the reflection
     * step, so the returned menu still works if that step fails, only without icons. The
     * reflection reads the private mPopup field and calls setForceShowIcon(true) on the helper it
     * holds. Any exception, such as a missing field, is logged and swallowed.
     */
    public static PopupMenu createPopupMenuWithIcons(Context context, View anchor, int menuResId, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(menuResId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(listener);
        // The popup helper is not public, so icons are forced on through reflection
        try {
            Field popupField = Class.forName(PopupMenu.class.getName()).getDeclaredField("mPopup");
            popupField.setAccessible(true);
            Object popupHelper = popupField.get(popupMenu);
            Class.forName(popupHelper.getClass().getName()).getMethod("setForceShowIcon", boolean.class).invoke(popupHelper, Boolean.TRUE);
        } catch (Exception e) {
            Logger.logWarnThrowable(logTag, e.getMessage(), e);
        }
        return popupMenu;
    }

    /**
     * Any count below 5, negatives included, reads "< 5" followed directly by the minute suffix
     * with no space. Larger counts are passed to formatMinuteCountSummary.
     */
    public static String getMinuteSummary(Context ctx, int minuteCount) {
        String valueUnitsStr;
        if (minuteCount < 5) {
            valueUnitsStr = "< 5" + ctx.getString(R.string.timestamp_m);
        } else {
            valueUnitsStr = formatMinuteCountSummary(ctx, minuteCount);
        }
        return valueUnitsStr;
    }

    /**
     * Builds compact text from the timestamp_h and timestamp_m resources. A negative count gives 0
     * with the minute suffix, and a count below 5 gives "< 5" with the suffix. Otherwise minutes
     * are rounded down to a multiple of 5: 127 is 2 hours and 7 minutes, so it prints 2, the hour
     * suffix, a space, 5 and the minute suffix. A whole hour such as 60 prints only the hour part,
     * with no trailing space.
     */
    public static String formatMinuteCountSummary(Context ctx, int minuteCount) {
        Logger.logDebug(logTag, "Making insights summary text. minuteCount=" + minuteCount);
        StringBuilder strBuilder = new StringBuilder();
        final String min = ctx.getString(R.string.timestamp_m);
        final String hrStr = ctx.getString(R.string.timestamp_h);
        if (minuteCount < 0) {
            strBuilder.append("0");
            strBuilder.append(min);
        } else if (minuteCount < 5) {
            strBuilder.append("< ");
            strBuilder.append(5);
            strBuilder.append(min);
        } else {
            int hr = minuteCount / 60;
            int m = (minuteCount % 60) / 5 * 5;     // Round down to a 5 minute interval
            if (hr > 0) {
                strBuilder.append(hr);
                strBuilder.append(hrStr);
                if (m > 0) {
                    strBuilder.append(" ");
                }
            }
            if (m > 0) {
                strBuilder.append(m);
                strBuilder.append(min);
            }
        }
        return strBuilder.toString();
    }

    /**
     * Pads both parts to two digits, so 7 and 5 give 07:05.
     */
    public static String formatHourMinute(int hour, int minute) {
        String hourStr = String.format("%02d", hour);
        String minuteStr = String.format("%02d", minute);

        return hourStr + ":" + minuteStr;
    }

    /**
     * Returns the saved UX type and creates one on first use. With no saved value, it picks basic
     * when RouterUtils reports the router case and retail otherwise. It then stores that choice,
     * so later calls read the saved value and skip the router check.
     */
    public static String getUxType(Context context) {
        String type = CacheDatabase.getValue(context, "uxType");
        Logger.logDebug(logTag, "getUXType Saved uxType=" + type);

        if (type == null) {
            String defaultType;

            if (RouterUtils.isOnRouter(context)) {
                Logger.logDebug(logTag, "getUXType Using default ux for router");
                defaultType = "basic";
            } else {
                Logger.logDebug(logTag, "getUXType Using default ux for retail");
                defaultType = "retail";
            }
            CacheDatabase.storeValue(context, "uxType", defaultType);
            type = defaultType;
        } else {
            Logger.logDebug(logTag, "getUXType Using saved ux");
        }

        return type;
    }

    /**
     * Case-insensitive check on getUxType. The call can store a default UX type as a side effect.
     */
    public static boolean isBasicUx(Context context) {
        String uxType = getUxType(context);
        return "basic".equalsIgnoreCase(uxType);
    }

    /**
     * Resolves both color resources to ints and builds a ripple whose resting background is the
     * first color and whose ripple effect is the second. No mask is given, so the ripple is
     * bounded by the ColorDrawable background.
     */
    public static Drawable createRippleDrawableFromResources(Context ctx, int backgroundId, int rippleId) {
        int backgroundColor = androidx.core.content.ContextCompat.getColor(ctx, backgroundId);
        int rippleColor = androidx.core.content.ContextCompat.getColor(ctx, rippleId);
        return createRippleDrawable(backgroundColor, rippleColor);
    }

    private static Drawable createRippleDrawable(int backgroundColor, int rippleColor) {
        return new RippleDrawable(createSolidColorStateList(rippleColor), new ColorDrawable(backgroundColor), null);
    }

    /**
     * A single empty state set matches every view state, so the list returns color in all states.
     */
    public static ColorStateList createSolidColorStateList(int color) {
        return new ColorStateList(new int[][]{new int[]{}}, new int[]{color});
    }

    /**
     * Reads the firmware version from the cached overall status. Returns true only when the given
     * minimum is strictly greater, meaning the installed firmware is older; an equal version
     * returns false. The cached status must be present.
     */
    public static boolean isCircleFirmwareOlderThan(String minCircleFwVersionStr) {
        String circleFirmwareVersionStr = CacheMediator.getInstance().getCachedOverallStatus().getFWVersion();
        boolean isCircleFirmwareOlder = isVersionGreaterThan(minCircleFwVersionStr, circleFirmwareVersionStr);

        Logger.logDebug(logTag, "isCircleFirmwareOlderThan circleFirmware: " + circleFirmwareVersionStr + " minCircleFwVersionStr: " + minCircleFwVersionStr + "result:" + isCircleFirmwareOlder);
        return isCircleFirmwareOlder;
    }

    /**
     * Builds the labels for the bedtime picker. The bedtime is first floored to its quarter hour,
     * and entry i shows that time plus i quarter hours in the locale's short time style, except i
     * = 0, which shows the no-reward label. A final no-bedtime-tonight label is appended, so the
     * list holds end - start + 1 entries. With a 21:37 bedtime and start 0, entry 1 reads 21:45
     * and entry 2 reads 22:00 in a 24-hour locale.
     */
    public static ArrayList<String> generateBedTimePickerValues(int start, int end, Calendar bedTime, Context mContext) {
        ArrayList<String> valuesList = new ArrayList<>();
        Calendar tempCal = new GregorianCalendar();
        int bedTimeHourOfDay = bedTime.get(Calendar.HOUR_OF_DAY);
        int bedTimeMinute = bedTime.get(Calendar.MINUTE);
        int bedTimeQuarterHour = CircleUiUtils.getFloorMinute(bedTimeMinute);
        Logger.logDebug(logTag, "generateBedTimePickerDisplayValues hourOfDay:" + bedTimeHourOfDay + ", minute:" + bedTimeMinute + ", floorMinuteVal:" + bedTimeQuarterHour);
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i == 0) {
                valuesList.add(mContext.getString(R.string.reward_noreward));
                builder.append(mContext.getString(R.string.reward_noreward) + "\n");
            } else {
                // Each pass resets tempCal to a fixed reference day before adding minutes, so
                // offsets never pile up and only the time of day shows in the label. Adding
                // through Calendar carries correctly past midnight.
                tempCal.set(2000, 1, 1, bedTimeHourOfDay, bedTimeQuarterHour, 0);
                tempCal.set(Calendar.MILLISECOND, 0);
                tempCal.add(Calendar.MINUTE, i * 15);
                String tagStr = formatTimeStamp(tempCal, mContext);
                valuesList.add(tagStr);
                builder.append(tagStr + "\n");
            }
        }
        valuesList.add(mContext.getString(R.string.reward_nobedtimetonight));
        builder.append(mContext.getString(R.string.reward_nobedtimetonight) + "\n");
        Logger.logDebug(logTag, "generateBedTimePickerDisplayValues Strings: " + builder.toString());

        return valuesList;
    }

    /**
     * Formats only the time of day, in short style, using the configured app locale. Whether the
     * output uses 12 or 24 hours therefore depends on that locale's pattern.
     */
    public static String formatTimeStamp(Calendar cal, Context mContext) {
        String timeDisplayString;
        timeDisplayString = DateFormat.getTimeInstance(DateFormat.SHORT, getCurrentLocale(mContext)).format(cal.getTimeInMillis());
        Logger.logDebug(logTag, "makeFormattedTimeStampString=" + timeDisplayString);
        return timeDisplayString;
    }

    /**
     * Maps the category to its allowed-state ripple drawable. Only pre-K, kid, teen and adult have
     * their own. The none category, unknown values and null (which also logs a warning) all get
     * the white-on-blue ripple.
     */
    public static int getAllowedRippleResId(Context mContext, String ageCategory) {
        int allowedRippleResId;
        Resources res = mContext.getResources();
        if (ageCategory != null) {
            if (res.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory)) {
                allowedRippleResId = R.drawable.ripple_filterallowed_prek;
            } else if (res.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory)) {
                allowedRippleResId = R.drawable.ripple_filterallowed_kid;
            } else if (res.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
                allowedRippleResId = R.drawable.ripple_filterallowed_teen;
            } else if (res.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
                allowedRippleResId = R.drawable.ripple_filterallowed_adult;
            } else {
                allowedRippleResId = R.drawable.ripple_whiteonblue;
            }
        } else {
            Logger.logWarn(logTag, "Tried to get themed switch using profile with null age category");
            allowedRippleResId = R.drawable.ripple_whiteonblue;
        }
        return allowedRippleResId;
    }

    /**
     * Filtered-state counterpart of getAllowedRippleResId, with the same four categories and the
     * same white-on-blue fallback.
     */
    public static int getFilteredRippleForAgeCategory(Context mContext, String ageCategory) {
        int filteredRippleResId;
        Resources res = mContext.getResources();
        if (ageCategory != null) {
            if (res.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory)) {
                filteredRippleResId = R.drawable.ripple_filterfiltered_prek;
            } else if (res.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory)) {
                filteredRippleResId = R.drawable.ripple_filterfiltered_kid;
            } else if (res.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
                filteredRippleResId = R.drawable.ripple_filterfiltered_teen;
            } else if (res.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
                filteredRippleResId = R.drawable.ripple_filterfiltered_adult;
            } else {
                filteredRippleResId = R.drawable.ripple_whiteonblue;
            }
        } else {
            Logger.logWarn(logTag, "Tried to get themed switch using profile with null age category");
            filteredRippleResId = R.drawable.ripple_whiteonblue;
        }
        return filteredRippleResId;
    }

    /**
     * Returns a color value already resolved from the resources. Unknown categories get blue,
     * while a null category logs a warning and gets the no-filter color.
     */
    @SuppressLint("InlinedApi")
    public static int getThemeColorForAgeCategory(Context context, String ageCategory) {
        int tabIndicatorResId;
        Resources res = context.getResources();
        if (ageCategory != null) {
            if (res.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory)) {
                tabIndicatorResId = res.getColor(R.color.filterprek);
            } else if (res.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory)) {
                tabIndicatorResId = res.getColor(R.color.filterkid);
            } else if (res.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
                tabIndicatorResId = res.getColor(R.color.filterteen);
            } else if (res.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
                tabIndicatorResId = res.getColor(R.color.filteradult);
            } else if (res.getString(R.string.filternone_notranslate).equalsIgnoreCase(ageCategory)) {
                tabIndicatorResId = res.getColor(R.color.filternone);
            } else {
                tabIndicatorResId = res.getColor(R.color.blue);
            }
        } else {
            Logger.logWarn(logTag, "Tried to get themed switch using profile with null age category");
            tabIndicatorResId = res.getColor(R.color.filternone);
        }
        return tabIndicatorResId;
    }

    /**
     * Works out the extra minutes that each bedtime picker step grants, counted from now. The
     * minutes already gone in the current quarter hour are subtracted from each multiple of 15,
     * and negative results become 0. At 21:37, 7 minutes have passed, so steps 0, 1 and 2 give 0,
     * 8 and 23. end is inclusive, which gives end - start + 1 values, the same count
     * generateBedTimePickerValues returns for the same bounds.
     */
    public static Integer[] generateBedTimeRewardValues(int start, int end, Calendar currentTime) {
        ArrayList<Integer> rewardList = new ArrayList<>();
        Calendar originalTime = (Calendar) currentTime.clone();
        originalTime.set(Calendar.MILLISECOND, 0);
        Calendar truncatedTime = (Calendar) originalTime.clone();
        truncatedTime.set(Calendar.MINUTE, getFloorMinute(originalTime.get(Calendar.MINUTE)));
        truncatedTime.set(Calendar.MILLISECOND, 0);
        // Both calendars keep the same seconds and zeroed milliseconds. Dividing each epoch time
        // by 60000 and subtracting therefore leaves exactly the whole minutes between the
        // quarter-hour boundary and now.
        int remainingMinuteInInterval = (int) ((originalTime.getTimeInMillis() / 60000) - (truncatedTime.getTimeInMillis() / 60000));
        StringBuilder builder = new StringBuilder();
        for (int i = start; i <= end; i++) {
            int computedReward = (i * 15) - remainingMinuteInInterval;
            if (computedReward < 0) {
                computedReward = 0;
            }
            Logger.logDebug(logTag, "generateBedTimeRewardValues i:" + i + ", extension:" + computedReward);
            rewardList.add(computedReward);
            builder.append(computedReward + "\n");
        }
        Logger.logDebug(logTag, "generateBedTimeRewardValues: " + builder.toString());
        Integer[] rewardArray = new Integer[rewardList.size()];
        rewardList.toArray(rewardArray);
        return rewardArray;
    }

    /**
     * Rounds a minute down to 0, 15, 30 or 45. Values outside 0 to 59 fall to 0, as in
     * getMinuteQuarterIndex.
     */
    public static int getFloorMinute(int minuteNum) {
        int minuteVal = 15;
        if (minuteNum >= 45 && minuteNum <= 59) {
            // 45-59 = 4th quarter hour
            minuteVal = 45;
        } else if (minuteNum >= 30 && minuteNum < 45) {
            // 30-44 = 3rd quarter hour
            minuteVal = 30;
        } else if (minuteNum >= 15 && minuteNum < 30) {
            // 15-29 = 2nd quarter hour
            minuteVal = 15;
        } else {
            // anything else = 1st quarter hour
            minuteVal = 0;
        }
        return minuteVal;
    }

    /**
     * Fills a fixed 49-slot array. Slot i holds the label for 15·i minutes and slot 0 holds the
     * no-limit text, so slot 48 is 12 hours. Slots outside start to end - 1 stay null, and an end
     * above 49 throws ArrayIndexOutOfBoundsException. Slot 4, for example, is 60 minutes and reads
     * 1 followed by the timestamp_hour text.
     */
    public static String[] generateTimeLimitPickerValues(Context context, int start, int end) {
        String[] valuesList = new String[49];

        for (int i = start; i < end; i++) {
            String val;
            if (i == 0) {
                val = context.getString(R.string.nolimit);
                valuesList[i] = val;
                Logger.logDebug(logTag, "generateArrayListOfTimeLimitPickerValues val: " + val);
            } else {
                val = formatItemTimeString(15 * i, context);
                valuesList[i] = val;
                Logger.logDebug(logTag, "generateArrayListOfTimeLimitPickerValues val: " + val);
            }
        }
        return valuesList;
    }

    /**
     * Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0
     * to 6. If the profile's weekday string contains that digit, today counts as weekdays;
     * otherwise it counts as weekend. The limit is active when its day type matches, ignoring
     * case. A null info or profile returns false.
     */
    public static boolean isTimeLimitActiveToday(TimeLimitInfo info, CircleProfile activeProfile) {
        if (info == null || activeProfile == null) {
            return false;
        }
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        String weekdaysString = activeProfile.getWeekdayString();
        String todayString = weekdaysString.contains(String.valueOf(currentDay)) ? "weekdays" : "weekend";

        return info.getTimeLimitDaysStr().equalsIgnoreCase(todayString);
    }

    /**
     * Uppercased variant for item labels. Below 5 minutes it reads "< 5" and the minute text.
     * Otherwise it gives the hour count with the hr text, then, if minutes remain, a space, the
     * minute count and the minute text. 75 gives the hour part for 1 followed by 15 minutes; 60
     * gives only the hour part.
     */
    public static String formatItemTimeUpper(int minuteCount, Context mContext) {
        Logger.logDebug(logTag, "Making item time string. minuteCount=" + minuteCount);
        final String min = mContext.getString(R.string.timestamp_min).toUpperCase();
        StringBuilder strBuilder = new StringBuilder();
        if (minuteCount < 5) {
            strBuilder.append("< 5 " + min);
        } else {
            int hr = minuteCount / 60;
            if (hr > 0) {
                strBuilder.append(hr + " " + mContext.getString(R.string.timestamp_hr).toUpperCase());
            }
            int m = minuteCount % 60;
            if (hr <= 0 && m < 5) {
                strBuilder.append("< 5 " + min);
            } else if (m > 0) {
                strBuilder.append(" " + m + " " + min);
            }
        }
        return strBuilder.toString();
    }

    /**
     * Picks the hour unit by the hour count and by whether minutes remain: exactly one hour uses
     * timestamp_hour, one hour with minutes uses timestamp_hr, two or more whole hours use
     * timestamp_hours, and two or more with minutes use timestamp_hrs. Minutes use
     * timestamp_minutes when there is no hour part and timestamp_mins after one. So 135 gives 2
     * with timestamp_hrs, then 15 with timestamp_mins.
     */
    public static String formatItemTimeString(int minuteCount, Context mContext) {
        Logger.logDebug(logTag, "Making item time string. minuteCount=" + minuteCount);
        StringBuilder strBuilder = new StringBuilder();
        if (minuteCount < 5) {
            strBuilder.append("< 5 " + mContext.getString(R.string.timestamp_min));
        } else {
            int hr = minuteCount / 60;
            int m = minuteCount % 60;
            if (hr == 1 && m == 0) {
                strBuilder.append(hr + " " + mContext.getString(R.string.timestamp_hour));
            } else if (hr == 1 && m > 0) {
                strBuilder.append(hr + " " + mContext.getString(R.string.timestamp_hr));
            } else if (hr >= 2 && m == 0) {
                strBuilder.append(hr + " " + mContext.getString(R.string.timestamp_hours));
            } else if (hr >= 2 && m > 0) {
                strBuilder.append(hr + " " + mContext.getString(R.string.timestamp_hrs));
            }

            if (hr <= 0 && m > 0) {
                strBuilder.append(" " + m + " " + mContext.getString(R.string.timestamp_minutes));
            } else if (m > 0) {
                strBuilder.append(" " + m + " " + mContext.getString(R.string.timestamp_mins));
            }
        }
        return strBuilder.toString();
    }

    /**
     * Same layout as generateTimeLimitPickerValues, with the no-reward label in slot 0. The array
     * length comes from Constants.rewardLabelsShort, so end must not exceed that length.
     */
    public static String[] generateRewardPickerValues(Context ctx, int start, int end) {
        String[] valuesList = new String[Constants.rewardLabelsShort.length];

        for (int i = start; i < end; i++) {
            String val;
            if (i == 0) {
                val = ctx.getString(R.string.reward_noreward);
                valuesList[i] = val;
                Logger.logDebug(logTag, "generateArrayListOfTimeLimitPickerValues val: " + val);
            } else {
                val = formatItemTimeString(15 * i, ctx);
                valuesList[i] = val;
                Logger.logDebug(logTag, "generateArrayListOfTimeLimitPickerValues val: " + val);
            }
        }
        return valuesList;
    }

    /**
     * Both calendars must be non-null. The result is the bedtime, a dash with spaces around it,
     * then the wake time, each in short time style.
     */
    public static String getOffTimeRangeText(OffTimeInfo offTimeInfo, Context mContext) {
        return formatTimeStamp(offTimeInfo.getBedTimeCalendarObject(), mContext) + " - "
                + formatTimeStamp(offTimeInfo.getAwakeTimeCalendarObject(), mContext);
    }

    /**
     * Only one message dialog is tracked: any dialog still showing is dismissed first, and the new
     * one is stored for dismissMessageDialog. The message is wrapped in a black font tag and
     * parsed as HTML, so any markup inside it is rendered. Back presses and outside taps cannot
     * close the dialog, so the OK button is the way to close it. ctx must be able to host a
     * window, as an activity does.
     */
    public static void showHtmlAlertDialog(Context ctx, String message, String okLabel) {
        dismissMessageDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final String fontStyle = "<font color='#000000'>";
        Spanned styledText = Html.fromHtml(fontStyle + message + "</font>");
        builder.setMessage(styledText);
        builder.setCancelable(false);
        builder.setPositiveButton(okLabel, null);
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageDialog = builder.show();
    }

    public static void showCantConnectToast(Context context) {
        Toast.makeText(context, R.string.cantconnecttocircle, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens OBFeatureListActivity through startActivityWithFade.
     */
    public static void openFeatureListActivity(AppCompatActivity act) {
        startActivityWithFade(act, OBFeatureListActivity.class);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity. The title
     * and body resource ids are resolved to strings here, so HelpActivity receives text, not ids.
     */
    public static void openHelpActivity(Context context, int title, int body) {
        Resources resources = context.getResources();
        Intent helpIntent = new Intent();
        helpIntent.setClass(context, HelpActivity.class);
        helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        helpIntent.putExtra("com.telleria.circlehome.EXTRA_HELPHEADER", resources.getString(title));
        helpIntent.putExtra("com.telleria.circlehome.EXTRA_HELPBODY", resources.getString(body));
        context.startActivity(helpIntent);
    }

    /**
     * Same as openHelpActivity, plus a third string extra holding the resolved URL resource.
     */
    public static void openHelpActivityWithUrl(Context context, int title, int body, int url) {
        Resources resources = context.getResources();
        Intent helpIntent = new Intent();
        helpIntent.setClass(context, HelpActivity.class);
        helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        helpIntent.putExtra("com.telleria.circlehome.EXTRA_HELPHEADER", resources.getString(title));
        helpIntent.putExtra("com.telleria.circlehome.EXTRA_HELPBODY", resources.getString(body));
        helpIntent.putExtra("com.telleria.circlehome.EXTRA_HELPURL", resources.getString(url));
        context.startActivity(helpIntent);
    }

    /**
     * CLEAR_TOP finishes any activities above an existing HomeActivity in the task and brings it
     * forward. The fade-in resource id is passed as an extra for the target to use.
     * overridePendingTransition must come after startActivity for the fade to apply to this
     * switch.
     */
    public static void openHomeActivity(AppCompatActivity act) {
        Intent intent = new Intent();
        intent.setClass(act, HomeActivity.class);
        final int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.setFlags(flags);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        act.startActivity(intent);
        act.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * General form of openHomeActivity for any activity class, with the same CLEAR_TOP flag, extra
     * and fade transition.
     */
    public static void startActivityWithFade(AppCompatActivity act, Class activityClass) {
        Intent new_intent = new Intent();
        new_intent.setClass(act, activityClass);
        final int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        new_intent.setFlags(flags);
        new_intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        act.startActivity(new_intent);
        act.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Replaces every literal occurrence of the replaceId text inside the messageId text. A blank
     * message, a blank target or a null replacement returns an empty string, not the unreplaced
     * message.
     */
    public static String getStringWithReplacement(Context context, int messageId, int replaceId, String replaceValue) {
        String message = context.getString(messageId);
        if (!Validation.isNotBlank(message)) {
            return "";
        }
        String target = context.getString(replaceId);
        if (!Validation.isNotBlank(target)) {
            return "";
        }
        if (replaceValue == null) {
            return "";
        }
        return message.replace(target, replaceValue);
    }

    /**
     * The reference is cleared only while the dialog is still showing. A dialog closed with its OK
     * button stays referenced until the next showHtmlAlertDialog call replaces it.
     */
    public static void dismissMessageDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * A null expected SSID does nothing. When the broadcast SSID differs from it, an alert built
     * from the home-network text resources and the expected SSID is shown; when the two match, any
     * open alert is closed. broadcastedSSID must be non-null.
     */
    public static void onWifiStateChange(Context wifiStateChangeRecv, String specifiedSSID, String broadcastedSSID) {
        Logger.logDebug(logTag, "onWifiStateChange ssidToCheck: " + specifiedSSID + " broadcasted ssid: " + broadcastedSSID);
        if (specifiedSSID == null) {
            return;
        }
        if (!broadcastedSSID.equals(specifiedSSID)) {
            String alertMessage = wifiStateChangeRecv.getString(R.string.textreplace_HOMENETWORK);
            final String alertTarget = wifiStateChangeRecv.getString(R.string.toast_connecttohomessid);
            String message = alertTarget.replace(alertMessage, specifiedSSID);
            String okLabel = wifiStateChangeRecv.getString(R.string.ok_allcaps);
            Logger.logDebug(logTag, "onWifiStateChange message: " + message);
            showHtmlAlertDialog(wifiStateChangeRecv, message, okLabel);
        } else {
            // connected to correct wifi
            dismissMessageDialog();
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window. The flag returned by
     * the input method manager is only logged.
     */
    public static void hideSoftKeyboard(Context mContext, View englishInputField) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean b = imm.hideSoftInputFromWindow(englishInputField.getWindowToken(), 0);
        Logger.logDebug(logTag, "hideSoftIME context=" + mContext + ", view=" + englishInputField + ", b=" + b);
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly. The view should hold
     * focus so that typed input reaches it.
     */
    public static void showSoftKeyboard(Context mContext, View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * The fragment must be attached, because getActivity is dereferenced. ADJUST_RESIZE makes the
     * window shrink when the keyboard appears.
     */
    public static void setSoftInputAdjustResize(Fragment mHelpFragment) {
        mHelpFragment.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Picks a flag for the entered phone text and returns the matching CountryCode, or null when
     * no flag is chosen. If the selected country's dialing code, written as + and digits, equals
     * the first 2, 3 or 4 characters of the entry, the icon is left as it is and null is returned.
     * Otherwise the 4-, 3- and 2-character prefixes are looked up in that order, so the longest
     * matching prefix wins.
     */
    public static CountryCodes.CountryCode setPhoneCountryFlag(ImageView imgCountry, String country, CharSequence ent) {
        CountryCodes.CountryCode currCountryCode;
        String str_countryFlag2, str_countryFlag3, str_countryFlag4, str_countryFlag;

        // Dialing code of the manually selected country
        if (country != null && CountryCodes.lookup(country) != null) {
            str_countryFlag = "+" + Integer.toString(CountryCodes.lookup(country).getCallingCode());
        } else {
            // This value cannot equal any prefix that starts with +, and it is used when no known
            // country is selected.
            str_countryFlag = "-1";
        }

        // An entry shorter than a given prefix length yields an empty string for that prefix, and
        // the lookups below receive that empty string.
        str_countryFlag2 = ent.length() >= 2 ? ent.subSequence(0, 2).toString() : "";
        str_countryFlag3 = ent.length() >= 3 ? ent.subSequence(0, 3).toString() : "";
        str_countryFlag4 = ent.length() >= 4 ? ent.subSequence(0, 4).toString() : "";

        // Don't reset the icon if the manually selected country code matches the first
        // 2-4 characters of the user entered phone number.
        if (!str_countryFlag.equals(str_countryFlag2) && !str_countryFlag.equals(str_countryFlag3) && !str_countryFlag.equals(str_countryFlag4)) {
            if (CountryCodes.lookup(str_countryFlag4) != null) {
                //Change icon to 4-phone digit country code icon
                currCountryCode = CountryCodes.lookup(str_countryFlag4);
                imgCountry.setImageResource(currCountryCode.getFlagResId());
                return currCountryCode;
            }
            if (CountryCodes.lookup(str_countryFlag3) != null) {
                //Change icon to 3-phone digit country code icon
                currCountryCode = CountryCodes.lookup(str_countryFlag3);
                imgCountry.setImageResource(currCountryCode.getFlagResId());
                return currCountryCode;
            }
            if (CountryCodes.lookup(str_countryFlag2) != null) {
                // The US flag is found by the key "us", not by the prefix. A country given as the
                // literal text "null" counts as no selection.
                if (str_countryFlag2.equals("+1")) {
                    // "+1" is shared, so the US flag is only used when a country was selected
                    if (country != null && !country.equals("null")) {
                        currCountryCode = CountryCodes.lookup("us");
                        imgCountry.setImageResource(currCountryCode.getFlagResId());
                        return currCountryCode;
                    }
                    return null;
                }
                //Change icon to 2-phone digit country code icon
                currCountryCode = CountryCodes.lookup(str_countryFlag2);
                imgCountry.setImageResource(currCountryCode.getFlagResId());
                return currCountryCode;
            }
        }
        return null;
    }

    /**
     * phoneNumber must be non-null. The regex strips brackets, whitespace, commas, hyphens, dots,
     * slashes, #, *, ; and N; inside the character class ",-." is a range that covers comma,
     * hyphen and dot. Any + after the first character is removed, and a number with no leading +
     * gets countryPhoneCode prepended as given. "(555) 123-4567" with "+1" becomes "+15551234567".
     * Input that strips to nothing returns an empty string.
     */
    public static String normalizePhoneNumber(String phoneNumber, String countryPhoneCode) {
        phoneNumber = phoneNumber.trim();
        // Remove any non-dialable characters
        phoneNumber = phoneNumber.replaceAll("[()\\s,-./#*;N]", "");
        int length = phoneNumber.length();
        if (length < 1) {
            return "";
        } else if (length > 1) {
            String prefix = phoneNumber.substring(0, 1);
            String postfix = phoneNumber.substring(1);
            // Remove any non leading + characters
            postfix = postfix.replaceAll("\\+", "");
            phoneNumber = prefix + postfix;
        }
        if (phoneNumber.charAt(0) != '+') {
            // Prefix the country code when the number has no leading +
            phoneNumber = countryPhoneCode + phoneNumber;
        }
        return phoneNumber;
    }

    /**
     * When a + is present, the number comes back unchanged if newPrefix already appears anywhere
     * in it. Otherwise every occurrence of oldPrefix is replaced if there is one, and null is
     * returned if there is not. Without a +, newPrefix and a space are put in front. "+44 7700"
     * with new prefix "+33" and old prefix "+44" gives "+33 7700", and "7700" gives "+33 7700".
     */
    public static String replaceCountryPrefix(String phoneNumber, String newPrefix, String oldPrefix) {
        if (phoneNumber.contains("+")) {
            if (phoneNumber.contains(newPrefix)) {
                return phoneNumber;
            }
            if (phoneNumber.contains(oldPrefix)) {
                return phoneNumber.replace(oldPrefix, newPrefix);
            }
            return null;
        }
        return newPrefix + " " + phoneNumber;
    }

    /**
     * Encodes at JPEG quality 100 into memory and returns the bytes; a null bitmap returns null.
     * Closing a ByteArrayOutputStream has no effect, so the catch exists only for the checked
     * exception.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        if (bitmap == null) {
            Logger.logDebug(logTag, "null bitmap can't be compressed");
            return null;
        }
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
        byte[] data = ostream.toByteArray();
        try {
            ostream.close();
        } catch (IOException e) {
            Logger.logDebug(logTag, "Could not close data stream");
            e.printStackTrace();
        }
        Logger.logDebug(logTag, "Done converting bmp to data array");
        return data;
    }

    /**
     * A null context or uri is reported as FileNotFoundException. A uri that cannot be opened
     * raises the same exception from openInputStream, and it propagates to the caller.
     */
    public static Bitmap decodeUriToBitmap(Context mcontext, Uri selectedImage) throws FileNotFoundException {
        if (mcontext == null) {
            Logger.logWarn(logTag, "Tried decoding uri with null context uri=" + selectedImage);
            throw new FileNotFoundException("null context");
        }
        if (selectedImage == null) {
            Logger.logWarn(logTag, "Tried decoding uri with null uri");
            throw new FileNotFoundException("null uri");
        }
        ContentResolver contentResolver = mcontext.getContentResolver();

        // Decode dimensions
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass decodes only the bounds, filling outWidth and outHeight for the log
        // without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImage), null, o);

        int scale = 1;
        // Decode with inSampleSize
        Logger.logDebug(logTag, "decodeUri scale=" + scale + ", " + o.outWidth + ", " + o.outHeight);
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        o2.inSampleSize = scale;
        Bitmap b = BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImage), null, o2);
        try {
            // The orientation is read through ExifInterface from the uri's path. If that throws
            // IOException, the bitmap is returned unrotated.
            ExifInterface exif = new ExifInterface(selectedImage.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Logger.logDebug(logTag, "Exif orientation=" + orientation);
            Matrix matrix = new Matrix();
            boolean needsRotation = true;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    needsRotation = false;
            }
            // Rotation creates a new bitmap, so the original is recycled and replaced. Only 90,
            // 180 and 270 degrees are handled; mirrored and normal orientations pass through
            // unchanged.
            if (needsRotation) {
                Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                b.recycle();
                b = rotated;
            }
        } catch (IOException e) {
            // The orientation could not be read
            Logger.logWarnThrowable(logTag, "", e);
        }
        return b;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when that resource
     * is not found.
     */
    public static int getStatusBarHeight(Context c) {
        int result = 0;
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Each side is converted separately and cut to whole pixels by the int cast, so 1.5 px becomes
     * 1.
     */
    public static void setPaddingDp(Context mContext, ImageView photo, int leftDp, int topDp, int rightDp, int bottomDp) {
        int left = (int) CircleUiUtils.dpToPx(mContext, leftDp);
        int top = (int) CircleUiUtils.dpToPx(mContext, topDp);
        int right = (int) CircleUiUtils.dpToPx(mContext, rightDp);
        int bottom = (int) CircleUiUtils.dpToPx(mContext, bottomDp);
        photo.setPadding(left, top, right, bottom);
    }

    /**
     * Applies 10 dp on three sides and 14 dp at the bottom.
     */
    public static void setDefaultPhotoPadding(Context mContext, ImageView photo) {
        setPaddingDp(mContext, photo, 10, 10, 10, 14);
    }

    /**
     * Fills the point with the default display's size as WindowManager reports it, which can leave
     * out system decorations such as the navigation bar.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);

        Logger.logDebug(logTag, String.format("Display size={%d, %d}", size.x, size.y));
        return size;
    }

    public static Drawable makeRoundDrawable(Context mcontext, Bitmap icon) {
        return makeRoundDrawableForProfile(mcontext, icon, null);
    }

    /**
     * Center-crops the bitmap to a square, shrinks it with makePhotoThumbnail, wraps it in a
     * circular anti-aliased RoundedBitmapDrawable, and records the result on the profile and in
     * the photo bitmap cache. A null context or bitmap is logged with a stack trace and returns
     * null.
     */
    public static Drawable makeRoundDrawableForProfile(Context mcontext, Bitmap icon, CircleProfile profile) {
        Logger.logDebug(logTag, "makeRoundDrawable context,bitmap,profile=" + mcontext + "," + icon + "," + profile);
        if (mcontext == null) {
            Logger.logDebugThrowable(logTag, "makeRoundDrawable null context", new Exception());
            return null;
        }
        if (icon == null) {
            Logger.logDebugThrowable(logTag, "makeRoundDrawable null bitmap", new Exception());
            return null;
        }
        CacheMediator cacheInstance = CacheMediator.getInstance();
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        Logger.logDebug(logTag, "made square bitmap w,h=" + iconWidth + "," + iconHeight);

        int x1 = 0;
        int y1 = 0;
        int sideLength = 0;
        // A 300×200 image gives x1 = 150 - 100 = 50 and a 200-pixel side, cutting equal strips
        // from the left and right. A tall image is cropped at the top and bottom in the same way.
        if (iconWidth >= iconHeight) {
            // center the photo
            x1 = (iconWidth / 2) - (iconHeight / 2);
            sideLength = iconHeight;
        } else {
            y1 = (iconHeight / 2) - (iconWidth / 2);
            sideLength = iconWidth;
        }

        // now resize

        icon = Bitmap.createBitmap(icon, x1, y1, sideLength, sideLength);
        // When the profile already has a cached bitmap, makePhotoThumbnail returns that bitmap
        // instead of the crop, so the drawable shows the cached photo.
        icon = makePhotoThumbnail(mcontext, icon, profile);
        Logger.logDebug(logTag, "made square bitmap profile=" + profile);
        Logger.logDebug(logTag, "made square bitmap sq w,h=" + icon.getWidth() + "," + icon.getHeight());
        Logger.logDebug(logTag, "made square bitmap x,y=" + x1 + "," + y1);
        Logger.logDebug(logTag, "made square bitmap sideLength=" + sideLength);

        androidx.core.graphics.drawable.RoundedBitmapDrawable dr = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(mcontext.getResources(), icon);
        dr.setCircular(true);
        dr.setAntiAlias(true);

        // Without a profile, the bitmap is cached under a null key. A profile without a pid only
        // has its own bitmap updated.
        if (profile != null) {
            profile.setPhotoBitmap(icon);
            if (profile.getPid() != null) {
                cacheInstance.updatePhotoBitmapCache(profile.getPid(), icon);
            }
        } else {
            cacheInstance.updatePhotoBitmapCache(null, icon);
        }
        return dr;
    }

    /**
     * Shows the editable profile's photo. The home profile, pid "0", shows the white home icon
     * with fixed padding of 28/28/28/32 dp. Any other profile shows its cached bitmap as a round
     * drawable, or nothing if no bitmap is cached, with the caller's padding. In both cases the
     * background comes from the profile's age category.
     */
    public static void setProfilePhoto(Activity mActivity, ImageView photo, int leftDp, int topDp, int rightDp, int bottomDp) {
        Context mContext = mActivity.getApplicationContext();
        Resources res = mContext.getResources();
        CacheMediator cacheInstance = CacheMediator.getInstance();
        CircleProfile activeProfile = CircleProfile.getEditableInstance(mContext);
        Bitmap photoBitmap = cacheInstance.getCachedPhotoBitmap(activeProfile.getPid());
        if ("0".equals(activeProfile.getPid())) {
            photo.setImageResource(R.drawable.ic_home_white);
            photo.setPadding((int) CircleUiUtils.dpToPx(mContext, 28), (int) CircleUiUtils.dpToPx(mContext, 28),
                    (int) CircleUiUtils.dpToPx(mContext, 28), (int) CircleUiUtils.dpToPx(mContext, 32));
            photo.setBackgroundResource(activeProfile.getPhotoBgResIdForAgeCategory(mActivity.getResources(), true));
        } else {
            if (photoBitmap == null) {
                photo.setImageDrawable(null);
            } else {
                // The cached bitmap is passed without a profile, so makeRoundDrawable also stores
                // it under the null cache key.
                photo.setImageDrawable(makeRoundDrawable(mContext, cacheInstance.getCachedPhotoBitmap(activeProfile.getPid())));
            }
            CircleUiUtils.setPaddingDp(mContext, photo, leftDp, topDp, rightDp, bottomDp);
        }
        photo.setBackgroundResource(activeProfile.getPhotoBgResIdForAgeCategory(res, true));
    }

    /**
     * Inflates the empty-state layout without a parent and fills in the image, header and message.
     * Each of the two buttons is shown only when its flag is set. No click listeners are attached
     * here.
     */
    public static View getEmptyStateView(Context mContext, int imgResId, String header, String message, boolean hasPrimaryAction, boolean hasSecondaryAction) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (inflater == null) {
            Logger.logDebug(logTag, "getFeatureEmptyView inflater null");
            return null;
        }
        View view = inflater.inflate(R.layout.item_empty_state_with_button, null);
        ImageView img = (ImageView) view.findViewById(R.id.imgEmpty);
        TextView txtHeader = (TextView) view.findViewById(R.id.txtEmptyHeader);
        TextView txtMessage = (TextView) view.findViewById(R.id.txtEmptyMessage);
        Button btnStartEmpty = (Button) view.findViewById(R.id.btnEmptyStart);
        Button btnSkipEmpty = (Button) view.findViewById(R.id.btnEmptySkip);
        img.setImageResource(imgResId);
        txtHeader.setText(header);
        txtMessage.setText(message);
        btnStartEmpty.setVisibility(hasPrimaryAction ? View.VISIBLE : View.GONE);
        btnSkipEmpty.setVisibility(hasSecondaryAction ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Returns a new rotated bitmap and leaves src as it is, not recycled, unlike the rotation in
     * decodeUriToBitmap.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        Logger.logDebug(logTag, "bitmap rotated " + degrees + " degrees");
        return rotated;
    }

    /**
     * Produces a reduced bitmap for the profile. A bitmap already cached under the profile's pid
     * takes priority over srcBitmap. Otherwise the size is halved while both sides exceed 400. If
     * that shrinks the image, the JPEG is decoded at that sample size, re-encoded at quality 70,
     * and saved to CacheDatabase and the profile. Bytes pass through CacheMediator's shared
     * sBlobCache, which every call overwrites.
     */
    public static Bitmap makePhotoThumbnail(Context context, Bitmap srcBitmap, CircleProfile profile) {
        CacheMediator cacheInstance = CacheMediator.getInstance();
        Bitmap bitmap;
        int maxW = 400;
        int maxH = 400;
        // If the cache already has this profile's bitmap use it instead.
        if (profile != null) {
            bitmap = cacheInstance.getCachedPhotoBitmap(profile.getPid());
            if (bitmap != null) {
                Logger.logDebug(logTag, "bitmap cache hit: " + profile.getPid());
                return bitmap;
            }
        }
        bitmap = srcBitmap;
        int origW = bitmap.getWidth();
        int origH = bitmap.getHeight();
        Logger.logDebug(logTag, "bitmap byte[] w,h=" + origW + "," + origH);
        int scale = 1;
        // Both sides must exceed 400 for another halving. 1600×1200 goes to 800×600 (scale 2),
        // then to 400×300 (scale 4), and stops because 400 is not above 400. A 2000×300 image
        // keeps scale 1.
        while (origW > maxW && origH > maxH) {
            origW /= 2;
            origH /= 2;
            scale *= 2;
        }
        Logger.logDebug(logTag, "scaled bitmap byte[] w,h=" + origW + "," + origH + ", scale=" + scale);
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        if (scale != 1) {
            boolean res = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            cacheInstance.sBlobCache = ostream.toByteArray();
            if (profile != null) {
                profile.setPhotoData(cacheInstance.sBlobCache);
            }
            if (!res) {
                Logger.logWarn(logTag, "Failed to compress photo to JPEG");
                bitmap.recycle();
                return null;
            }
            // retrieve the thumbnail
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize makes the decoder skip pixels, so decoding with scale 4 gives about a
            // quarter of each side. srcBitmap is recycled before this decode, so callers must not
            // use it afterwards.
            opts.inSampleSize = scale;
            bitmap.recycle();
            bitmap = BitmapFactory.decodeByteArray(cacheInstance.sBlobCache, 0, cacheInstance.sBlobCache.length, opts);
            Logger.logDebug(logTag, "makePhotoThumbnail bloblen=" + cacheInstance.sBlobCache.length);
            ByteArrayOutputStream compressedOstream = new ByteArrayOutputStream();
            // The sampled bitmap is re-encoded at quality 70, and these smaller bytes replace
            // sBlobCache and are what gets stored.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, compressedOstream);
            cacheInstance.sBlobCache = compressedOstream.toByteArray();
            if (profile != null && profile.getPid() != null) {
                CacheDatabase.storePhoto(context, profile.getPid(), cacheInstance.sBlobCache);
                profile.setBitmapFromPhotoData(context, cacheInstance.sBlobCache);
            }
        } else if (profile != null && profile.getPhotoData() == null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            cacheInstance.sBlobCache = ostream.toByteArray();
            int unscaledBloblen = cacheInstance.sBlobCache.length;
            Logger.logDebug(logTag, "makePhotoThumbnail ublblen=" + unscaledBloblen);
            profile.setPhotoData(cacheInstance.sBlobCache);
        }
        // Every path that reaches this point refreshes the bitmap cache, under the pid when there
        // is one and under a null key otherwise.
        if (profile != null && profile.getPid() != null) {
            cacheInstance.updatePhotoBitmapCache(profile.getPid(), bitmap);
        } else {
            cacheInstance.updatePhotoBitmapCache(null, bitmap);
        }

        return bitmap;
    }

    /**
     * On a router with an NGDeviceInfo, the model is used first, then the type name that
     * DeviceTypes gives for its type id. Every other case, including a router device that has
     * neither, falls back to the manufacturer and then to an empty string.
     */
    public static String getDeviceDescription(DeviceInfo deviceInfo, Context context) {
        if (RouterUtils.isOnRouter(context)) {
            if (deviceInfo instanceof NGDeviceInfo) {
                NGDeviceInfo device = (NGDeviceInfo) deviceInfo;
                String model = device.getModel();
                if (Validation.isNotBlank(model)) {
                    Logger.logDebug(logTag, "gDDD model" + model);
                    return model;
                }
                String deviceType = DeviceTypes.getDeviceType(device.getTypeId());
                if (Validation.isNotBlank(deviceType)) {
                    Logger.logDebug(logTag, "gDDD type" + deviceType);
                    return deviceType;
                }
            }
        }
        final String manufacturer = deviceInfo.getManufacturer();
        if (Validation.isNotBlank(manufacturer)) {
            Logger.logDebug(logTag, "gDDD manufacturer" + manufacturer);
            return manufacturer;
        }
        Logger.logDebug(logTag, "gDDD unable to get valid description, return empty");
        return "";
    }

    /**
     * The minute spinner is found by the platform's internal id "minute". If that view is not a
     * NumberPicker, as in clock-style pickers, the minutes are left unchanged. The 24-hour mode
     * follows the system time-format setting.
     */
    public static void setUpTimePicker(TimePicker timePicker, Context context) {
        setUpMinutePicker(timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android")));

        Logger.logDebug(logTag, "setUpTimePicker DateFormat.is24HourFormat(ctx)=" + android.text.format.DateFormat.is24HourFormat(context));
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));

    }

    /**
     * Replaces the minute range with indexes into Constants.quarterHourLabels, so the picker's
     * value becomes a label index instead of a minute count. Wrapping lets the wheel cycle from
     * the last label back to the first.
     */
    public static void setUpMinutePicker(View findViewById) {
        if (findViewById != null && findViewById instanceof NumberPicker) {
            NumberPicker minuteSpinner = (NumberPicker) findViewById;
            minuteSpinner.setMinValue(0);
            minuteSpinner.setMaxValue(Constants.quarterHourLabels.length - 1);
            minuteSpinner.setDisplayedValues(Constants.quarterHourLabels);
            minuteSpinner.setWrapSelectorWheel(true);
        }
    }

}
