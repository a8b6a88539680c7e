/*
 * Drives the home screen, which holds a central home avatar, one avatar per cached profile in
 * equal angular slices, a pair of pause images, a pause timer icon and six emphasis views that
 * scale and pulse while paused. Cache-update broadcasts pass the profile list to
 * mProfileListController while the fragment is resumed. Otherwise they set mPendingUpdate, which
 * onResume turns into a rebuild. Tapping either pause image runs togglePauseMode, which either
 * sends a remote pause change through RemotePauseCallback or deletes the pause timer in a
 * background task, and both paths end in setPaused. setPaused brings icons, emphasis views,
 * backgrounds and per-avatar pause icons into line, reading the ProfileViewHolder stored on each
 * avatar view's tag.
 */
package com.telleria.circlehome.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.DeepLinkHandler;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.model.TutorialList;
import com.telleria.circlehome.model.TutorialManager;
import com.telleria.circlehome.net.CircleMediator;

import java.util.ArrayList;

public class HomeFragment extends SectionFragment {
    static final String TAG = HomeFragment.class.getCanonicalName();

    public static boolean sAnimationsEnabled = true;

    /**
     * At most one receiver is registered at a time, because registerCacheReceiver unregisters the
     * current one before replacing or clearing it.
     */
    private BroadcastReceiver mCacheReceiver = null;
    private IntentFilter mCacheFilter = null;

    /**
     * Receives profile lists from onCreateView, and from cache broadcasts while the fragment is
     * resumed.
     */
    private AnimatingProfileResultHandler mProfileListController;
    private RelativeLayout mRootView;

    /**
     * The home avatar for profile "0". Its tag holds a ProfileViewHolder, like the tag of every
     * other avatar.
     */
    private ImageView mHomeImage = null;
    private RelativeLayout mHomeAvatarContainer = null;

    /**
     * Views 0 to 4 are scaled together by animateEmphasisScale with weights 1, 1.7, 2.5, 4 and 6.
     * View 5 is driven only by the pulse animator.
     */
    private View mEmphasisView0;
    private View mEmphasisView1;
    private View mEmphasisView2;
    private View mEmphasisView3;
    private View mEmphasisView4;
    private View mEmphasisView5;

    private ImageView mPauseOnImage;
    private ImageView mPauseOffImage;

    private ImageView mTimerImage;
    private TextView mTimerText;

    /**
     * Kept so that a new fade can cancel the running one before starting from the icons' current
     * alpha.
     */
    private ValueAnimator mOnFadeAnimator;
    private ValueAnimator mOffFadeAnimator;

    /**
     * mScaleAnimator grows or shrinks the emphasis views. mPulseAnimator starts only after a grow
     * to the paused state that ran to completion.
     */
    private ValueAnimator mPulseAnimator;
    private ValueAnimator mScaleAnimator;

    // keep track of paused status when fragment not resumed, keep UI in sync via
    // onResume
    private boolean mPaused = false;

    /**
     * mPauseTask is the most recent pause task. mCallback is the command that request code 47 in
     * onActivityResult retries, so updateRemotePauseEnabled must have set it before that result
     * arrives.
     */
    private PauseProgressFragment mPauseFragment;
    private FragmentAsyncTask mPauseTask;
    private RetryableCommand mCallback;
    /**
     * Attached to the timer image only while paused, by setPaused.
     */
    private PauseTimerClickListener mPauseTimerClickListener;

    /**
     * Avatar views for the non-home profiles, in the order they were added. Each view's position
     * sets its rotation slice in rotateProfilePhotos.
     */
    private ArrayList<View> mProfileViews = new ArrayList<View>();

    /**
     * Holds every rotation animator started since the last cancelRotateAnimators, so that a new
     * rotation or onPause can stop them all.
     */
    private ArrayList<ObjectAnimator> mRotateAnimators = new ArrayList<ObjectAnimator>();

    // Changes made to profiles while fragment is inactive must
    // be saved to be applied later
    private boolean mPendingUpdate = false;

    /**
     * Register receiver for cache updates
     */
    private void registerCacheReceiver(boolean activate) {
        // Because it unregisters first, two calls with true still leave a single registration, and
        // a call with false only removes it.
        Logger.logDebug(TAG, "registerForAsyncUpdates mCacheUpdatedReceiver "+activate);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(CircleHomeApplication.context);
        if (mCacheReceiver != null) {
            Logger.logDebug(TAG, "unregister previous receiver");
            broadcastManager.unregisterReceiver(mCacheReceiver);
        }

        mCacheReceiver = null;
        mCacheFilter = null;

        if (activate) {
            mCacheReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.logDebug(TAG, "mCacheUpdatedReceiver onReceive");
                    // When the fragment is not resumed, the list is not rebuilt now; the flag
                    // makes onResume recreate the profile photos instead.
                    if(isResumed()) {
                        CacheMediator cacheMediator = CacheMediator.getInstance();
                        // Update profile photos
                        mProfileListController
                                .onResult(cacheMediator.getCachedProfiles());

                    }else{
                        // handled when resumed
                        setPendingUpdate(true);
                    }
                }

            };

            // Only local broadcasts carrying this action, sent within this process, reach the
            // receiver.
            mCacheFilter = new IntentFilter(
                    "com.telleria.circlehome.ACTION_NOTIFYCACHEUPDATED");
            broadcastManager.registerReceiver(mCacheReceiver, mCacheFilter);
        }
    }

    /**
     * Rotate the user avatars about Circle Home.
     */
    private void animateHomeAvatar(final View view, Float[] rads, final boolean useFullView, final boolean drawCapture, long duration) {
        animateAvatarRotation(view, rads, useFullView, drawCapture, duration, true);
    }

    private void animateProfileAvatar(final View view, Float[] rads, final boolean useFullView, final boolean drawCapture, long duration) {
        animateAvatarRotation(view, rads, useFullView, drawCapture, duration, false);

    }

    /**
     * Starts an ObjectAnimator that feeds the two values in rads through ProfilePhotoAnimEvaluator
     * for the view, and records it in mRotateAnimators. rotateProfilePhotos passes {0, 0} for the
     * home avatar and the slice bounds for each profile avatar. The view, its pause icon and its
     * initial label are all set fully transparent first.
     */
    private void animateAvatarRotation(final View view, Float[] rads, final boolean useFullView, final boolean drawCapture, long duration, final boolean homeAvatar) {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        final ProfilePhotoAnimEvaluator evaluator = new ProfilePhotoAnimEvaluator()
                .init(getActivity(),view, mProfileViews, useFullView, drawCapture);

        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(view, "",
                evaluator, rads);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(0);

        // The view must already carry a ProfileViewHolder tag, set by onCreateView or
        // addProfilePhoto. A null tag would throw on the next line.
        ProfileViewHolder holder=((ProfileViewHolder)view.getTag());

        holder.mPauseIcon.setAlpha(0f);
        holder.mInitialLabel.setAlpha(0f);

        mRotateAnimators.add(objectAnimator);


        view.setAlpha(0);
        objectAnimator.start();

        // Android also calls onAnimationEnd after cancel. Animators stopped by
        // cancelRotateAnimators therefore still snap to their final frame below, and the home one
        // still reaches the deep-link step.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.logDebug(TAG,"rotateProfileAvatar onAnimationEnd");
                // Evaluates the final frame at fraction 1.0 with the slice bounds, so a cancelled
                // rotation still leaves the avatar in its end position.
                evaluator.evaluate(1.0f, rads[0], rads[1]);
                // Only the home avatar's animator hands off to DeepLinkHandler, so the deep link
                // runs once per rotation, after the home avatar settles; setDeepLinkPending relies
                // on this.
                if(homeAvatar){
                    Logger.logDebug(TAG,"rotateProfileAvatar onAnimationEnd homeAvatar");
                    Activity activity=getActivity();
                    if(!(activity instanceof HomeActivity)){
                        return;
                    }
                    HomeActivity hActivity=(HomeActivity)activity;
                    DeepLinkHandler dlh=DeepLinkHandler.getInstance();
                    dlh.handleDeepLink(hActivity);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

    }

    /**
     * Crossfades each avatar's TransitionDrawable background between its two layers. A view's
     * target is paused when animate is true or when its own profile is paused. mBgPaused records
     * the last state applied, so views already in the target state skip the 640 ms transition.
     * Example: with animate false, a paused profile whose mBgPaused is already true is left
     * untouched.
     */
    private void updateBackgrounds(boolean animate) {
        ProfileViewHolder holder = ((ProfileViewHolder) mHomeImage.getTag());

        boolean backgroundPaused = animate || holder.mProfile.isPaused();
        if (holder.mBgPaused == backgroundPaused) {
            Logger.logDebug(TAG, "Skipping home bg transition, pause state up to date");
        } else {
            holder.mBgPaused = backgroundPaused;
            if (!CircleUiUtils.isPreLollipop()) {
                mHomeImage.setBackground(null);
            }
            mHomeImage.setBackgroundResource(holder.mProfile.getPhotoBgResIdForAgeCategory(getResources()));
            // The age-category resource must inflate to a TransitionDrawable; any other drawable
            // makes this cast throw.
            final TransitionDrawable homeBg = (TransitionDrawable) mHomeImage.getBackground();
            homeBg.setCrossFadeEnabled(true);
            if (backgroundPaused) {
                Logger.logDebug(TAG, "mHomeView startTransition");
                homeBg.startTransition(600 + 40);
            } else {
                Logger.logDebug(TAG, "mHomeView reverseTransition");
                // Starting and then at once reversing leaves the drawable ending on its first
                // layer, which is the unpaused look.
                homeBg.startTransition(600 + 40);
                homeBg.reverseTransition(600 + 40);
            }
        }

        for (View profileView : mProfileViews) {
            ProfileViewHolder profileHolder = ((ProfileViewHolder) profileView.getTag());

            boolean backgroundProfilePaused = animate || profileHolder.mProfile.isPaused();
            if (profileHolder.mBgPaused == backgroundProfilePaused) {
                Logger.logDebug(TAG, "Skipping bg transition, pause state up to date " + profileHolder.mProfile.getName());
                continue;
            }
            profileHolder.mBgPaused = backgroundProfilePaused;

            if (!CircleUiUtils.isPreLollipop()) {
                profileView.setBackground(null);
            }
            profileView.setBackgroundResource(profileHolder.mProfile.getPhotoBgResIdForAgeCategory(getResources()));
            final TransitionDrawable background = (TransitionDrawable) profileView.getBackground();
            background.setCrossFadeEnabled(true);

            if (!backgroundProfilePaused && !profileHolder.mProfile.isPaused()) {
                background.startTransition(600 + 40);
                background.reverseTransition(600 + 40);
            } else {
                background.startTransition(600 + 40);
            }
        }
    }

    /*
     * Show the appropriate pause icon for the main button depending on
     * pause status.  Fade out icons when transitioning.
     */
    private void crossfadePauseIcons(boolean paused) {
        // Both images share the same toggle click listener. The one brought to front is the image
        // drawn on top.
        if (paused) {
            mPauseOnImage.bringToFront();
        } else {
            mPauseOffImage.bringToFront();
        }

        // Cancelling the running fades stops two animators from writing the same alpha. The new
        // fades start from the current alpha, so a reversal mid-fade continues from where the icon
        // is instead of jumping.
        if(mOnFadeAnimator != null && mOnFadeAnimator.isRunning()) {
            mOnFadeAnimator.cancel();
        }
        if(mOffFadeAnimator != null && mOffFadeAnimator.isRunning()) {
            mOffFadeAnimator.cancel();
        }

        if(paused) {
            mOnFadeAnimator = ValueAnimator.ofFloat(mPauseOnImage.getAlpha(), (float) 1);
            mOffFadeAnimator = ValueAnimator.ofFloat(mPauseOffImage.getAlpha(), (float) 0);
        } else {
            mOnFadeAnimator = ValueAnimator.ofFloat(mPauseOnImage.getAlpha(), (float) 0);
            mOffFadeAnimator = ValueAnimator.ofFloat(mPauseOffImage.getAlpha(), (float) 1);
        }

        mOnFadeAnimator.setDuration(600 + 40);
        mOffFadeAnimator.setDuration(600 + 40);

        mOnFadeAnimator.setRepeatCount(0);
        mOffFadeAnimator.setRepeatCount(0);

        mOnFadeAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float) (animation.getAnimatedValue());
                        mPauseOnImage.setAlpha(alpha);
                    }
                });

        mOffFadeAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float) (animation.getAnimatedValue());
                        mPauseOffImage.setAlpha(alpha);
                    }
                });

        mOnFadeAnimator.start();
        mOffFadeAnimator.start();

    }

    /**
     * Scales emphasis views 0 to 4 from view 0's current scale toward 1 when paused or 0 when not,
     * over 600 ms minus the time an interrupted scale already ran. Example: if a grow is cancelled
     * after 250 ms, the shrink runs for 350 ms with a decelerating curve. With no interruption, it
     * runs the full 600 ms with an accelerate-decelerate curve.
     */
    private void animateEmphasisScale(final boolean paused) {
        long duration = 0;

        // Cancel a running scale transition, keeping its elapsed time.
        // Then scale in or out depending on pause state.
        if(mScaleAnimator != null && mScaleAnimator.isRunning()) {
            duration = mScaleAnimator.getCurrentPlayTime();
            mScaleAnimator.cancel();
        }

        // A running pulse is stopped and its view shrunk to zero, so it does not stay enlarged
        // while the other views change.
        if(mPulseAnimator != null && mPulseAnimator.isRunning()) {
            mPulseAnimator.cancel();
            mEmphasisView5.setScaleX(0f);
            mEmphasisView5.setScaleY(0f);
        }

        // Smooth interpolation for initial transition.  If transition animated in
        // previously then incoming animations should be short, and so we decelerate.
        final BaseInterpolator interp = (duration <= 0) ?
                new AccelerateDecelerateInterpolator() : new DecelerateInterpolator();

        // View 0 has weight 1, so its scale equals the last animated value and serves as the
        // shared starting point.
        float startScaleX = mEmphasisView0.getScaleX();

        if(paused) {
            mScaleAnimator = ValueAnimator.ofFloat(startScaleX, (float) 1);
        } else {
            mScaleAnimator = ValueAnimator.ofFloat(startScaleX, (float) 0);
        }

        // Clamped at 0 so that an elapsed time over 600 ms never gives a negative duration.
        mScaleAnimator.setDuration(Math.max(600 - duration, 0));
        mScaleAnimator.setInterpolator(interp);
        mScaleAnimator.setRepeatCount(0);

        // Incrementally scale according to weights
        mScaleAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    private View[] emphasisViews = new View[] {
                            mEmphasisView0, mEmphasisView1, mEmphasisView2, mEmphasisView3, mEmphasisView4 };
                    private float[] emphasisScales = new float[] {
                            1f, 1.7f, 2.5f, 4f, 6f };

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float) (animation.getAnimatedValue());

                        // Each view's scale is its weight times the animated value. At 0.5, view 3
                        // gets 4 × 0.5 = 2 and view 4 gets 3.
                        for (int i = 0; i < emphasisViews.length; i++) {
                            emphasisViews[i].setScaleX(emphasisScales[i] * alpha);
                            emphasisViews[i].setScaleY(emphasisScales[i] * alpha);
                        }
                    }
                });

        mScaleAnimator.addListener(new Animator.AnimatorListener() {
            // Set by onAnimationCancel. Because onAnimationEnd follows a cancel, this flag is what
            // keeps a cancelled grow from starting the pulse.
            private boolean canceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                canceled = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    Logger.logDebug(TAG, "Skipping pulse animation, canceled");
                } else if (!paused) {
                    Logger.logDebug(TAG, "Skipping pulse animation, unpaused");
                } else {
                    startPulse();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }
        });

        mScaleAnimator.start();

    }

    /**
     * Runs view 5 through ten 2000 ms passes, one start plus nine restarts, for 20 seconds in all.
     * Its scale follows the value from 0 to 0.85 to 1. Its alpha rises linearly to 1 at 0.85 and
     * falls back to 0 at 1. Example: at 0.425 the alpha is 0.5, and at 0.925 it is (1 − 0.925) /
     * 0.15 = 0.5.
     */
    private void startPulse() {
        final LinearInterpolator interp = new LinearInterpolator();
        mPulseAnimator = ValueAnimator.ofFloat(0f, 0.85f, 1f);
        mPulseAnimator.setDuration(2000);
        mPulseAnimator.setInterpolator(interp);
        mPulseAnimator.setRepeatCount(9);
        mPulseAnimator.setRepeatMode(ValueAnimator.RESTART);

        mPulseAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = (Float) (animation.getAnimatedValue());
                        mEmphasisView5.setScaleX(progress);
                        mEmphasisView5.setScaleY(progress);

                        float alpha = 0;
                        if (progress < 0.85f) {
                            alpha = progress / 0.85f;
                        } else {
                            alpha = (1f - progress) / (1f - 0.85f);
                        }

                        mEmphasisView5.setAlpha(alpha);

                    }
                });

        mPulseAnimator.start();
    }

    /**
     * Each animator is removed before it is cancelled. The end listeners that cancel triggers do
     * not touch this list, so the loop ends with the list empty.
     */
    private void cancelRotateAnimators() {
        Logger.logDebug(TAG,"cancelRotateAnimators mAnimators.size="+mRotateAnimators.size());
        while(mRotateAnimators.size()>0){
            ValueAnimator anim=mRotateAnimators.remove(0);
            anim.cancel();
        }
    }

    /**
     * Requires a created view and a resumed fragment, and otherwise returns without animating.
     * Profile avatar i, counting from 1, sweeps from (i − 1) × 360 / n to i × 360 / n degrees;
     * with three profiles the slices are 0–120, 120–240 and 240–360.
     */
    public void rotateProfilePhotos(){
        Logger.logDebug(TAG,"rotateProfilePhotos isVisible="+isVisible()+", isResumed="+isResumed());
        if(mRootView==null){
            Logger.logWarn(TAG, "rotateProfilePhotos blocked call - mRootView null");
            return;
        }
        if(!isResumed()){
            Logger.logWarn(TAG, "rotateProfilePhotos fragment not visible and resumed");
            return;
        }

        cancelRotateAnimators();

        // reset bg paused state
        ((ProfileViewHolder) mHomeImage.getTag()).mBgPaused = false;

        // With no profile views the divisor falls back to 1, so nothing is divided by zero and the
        // loop has nothing to lay out.
        int jLength = mProfileViews.size() == 0 ? 1 : mProfileViews.size();
        float sliceDegs = (360f / jLength);
        int i = 1;

        Float[] rads = new Float[] { 0f, 0f };
        animateHomeAvatar(mHomeImage, rads, true, false, 600 + 40);
        for (View profileView : mProfileViews) {

            float value1 = (i - 1) * sliceDegs;
            float value2 = i * sliceDegs;

            rads = new Float[] { value1, value2 };
            animateProfileAvatar(profileView, rads, true, true, 600 + 40);

            i++;
        }

    }

    /**
     * Set by the cache receiver while the fragment is not resumed. onResume clears it only after a
     * successful rebuild.
     */
    public final void setPendingUpdate(boolean bUpdate) {
        mPendingUpdate = bUpdate;
    }

    /**
     * A pending deep link is handled when the Home avatar rotation ends; if no rotation is
     * running, it is handled now.
     */
    public void setDeepLinkPending(boolean pending) {
        // A false argument, a fragment that is not resumed or a host that is not a HomeActivity
        // all leave the deep link untouched.
        if (!pending || !isResumed() || !(getActivity() instanceof HomeActivity)) {
            return;
        }
        // While any rotation runs, the home avatar's onAnimationEnd will handle the deep link, so
        // handling it here would run it too early.
        for (ObjectAnimator anim : mRotateAnimators) {
            if (anim.isRunning()) {
                return;
            }
        }
        DeepLinkHandler.getInstance().handleDeepLink((HomeActivity) getActivity());
    }

    /**
     * Called after a pause timer was saved: redraws the pause state from the cached status.
     */
    public void setPauseUpdated(boolean updated) {
        // Ignored before onCreateView has built the views, because setPaused uses them.
        if (updated && mRootView != null) {
            setPaused("Pause".equalsIgnoreCase(CacheMediator.getInstance().getCachedOverallStatus().getMode()));
        }
    }

    /**
     * Records the mode for onResume and brings every pause indicator in line with it. Each
     * avatar's pause icon shows when the overall mode is paused or its own profile is paused, so a
     * per-profile pause stays visible after the overall pause ends. onCreateView must have run
     * first.
     */
    public void setPaused(boolean paused) {
        Logger.logDebug(TAG, "setPaused "+paused);
        mPaused = paused;

        crossfadePauseIcons(paused);
        // The pause timer icon offers the timer choices while paused.
        mTimerImage.setVisibility(paused ? View.VISIBLE : View.INVISIBLE);
        mTimerImage.setOnClickListener(paused ? mPauseTimerClickListener : null);
        animateEmphasisScale(paused);
        // Passing paused as animate moves every background to its paused layer while paused. When
        // not paused, each avatar falls back to its own profile's state.
        updateBackgrounds(paused);

        ProfileViewHolder homeHolder = ((ProfileViewHolder) mHomeImage.getTag());
        // need to keep pauseicon in sync while paused
        homeHolder.animatePauseIcon(paused || homeHolder.mProfile.isPaused());
        for (View profileView : mProfileViews) {
            ProfileViewHolder profileHolder = ((ProfileViewHolder) profileView.getTag());
            // need to keep pauseicon in sync while paused
            profileHolder.animatePauseIcon(paused || profileHolder.mProfile.isPaused());
        }
    }

    /**
     * Chooses the action from the cached mode and timer. Not paused and untimed sends a pause;
     * paused and untimed sends an unpause; paused with a timer deletes the timer. Not paused with
     * a timer only logs.
     */
    protected void togglePauseMode() {
        CacheMediator cachemediator = CacheMediator.getInstance();
        OverallCircleStatus status = cachemediator.getCachedOverallStatus();

        boolean paused = "Pause".equalsIgnoreCase(status.getMode());
        boolean timed = status.hasPauseTimer();

        if (!paused && !timed) {
            updateRemotePauseEnabled(true); // peaceful to paused
        } else if (paused && !timed) {
            updateRemotePauseEnabled(false); // paused to peaceful
        } else if (paused && timed) {
            disablePauseAndDeleteTimer();
        } else {
            // should never occur
            Logger.logDebug(TAG, "error should never occur");
        }
    }

    /**
     * When peaceful is true the cached mode becomes "Pause", otherwise "Filter", and this happens
     * before the request is sent. The other value is kept as previous so RemotePauseCallback can
     * restore it on failure. Only the emphasis scale changes right away; the rest waits for
     * setPaused from the callback.
     */
    protected void updateRemotePauseEnabled(boolean peaceful) {
        Logger.logDebug(TAG, "updateRemotePauseEnabled "+peaceful);

        CacheMediator cachemediator = CacheMediator.getInstance();
        OverallCircleStatus status = cachemediator.getCachedOverallStatus();

        String previous = peaceful ? "Filter":"Pause";
        status.setMode(peaceful ? "Pause":"Filter");

        mCallback=new RemotePauseCallback(this,peaceful,status,previous);

        // start command
        mPauseTask=CircleMediator.pauseOverall(
                getActivity(), peaceful, mCallback);

        animateEmphasisScale(peaceful);
    }

    /**
     * Returns mRootView directly, so a ProfileViewHolder built during onCreateView can find the
     * tutorial views before the framework attaches the returned view.
     */
    @Override
    public View getView(){
        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled result never retries, whatever the request code.
        if(resultCode == Activity.RESULT_CANCELED){
            Logger.logDebug(TAG,"onActivityResult canceled");
            return;
        }
        switch(requestCode){
            case 47:
                // retry the pending remote command
                mCallback.retryCommand();
                break;
            default:
                Logger.logDebug(TAG,"unrecognized request code: "+requestCode);
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }

    /**
     * Builds the fixed views and seeds mPaused from the cached mode. It then sets up the home
     * avatar for profile "0", registers for cache updates and builds the profile avatars.
     * mRootView must be assigned before any ProfileViewHolder is created, because the holder looks
     * up tutorial views through getView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreateView ");

        mProfileListController=new AnimatingProfileResultHandler(this);

        // Main container Layout
        mRootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_home, container, false);
        mHomeImage = ((ImageView) mRootView.findViewById(R.id.imgHomeProfile));

        mHomeAvatarContainer = (RelativeLayout) mRootView.findViewById(R.id.homeavatarcontainer);

        mEmphasisView0 = mRootView.findViewById(R.id.pauseEmphasis0);
        mEmphasisView1 = mRootView.findViewById(R.id.pauseEmphasis1);
        mEmphasisView2 = mRootView.findViewById(R.id.pauseEmphasis2);
        mEmphasisView3 = mRootView.findViewById(R.id.pauseEmphasis3);
        mEmphasisView4 = mRootView.findViewById(R.id.pauseEmphasis4);
        mEmphasisView5 = mRootView.findViewById(R.id.pauseEmphasis5);

        // All six emphasis views start collapsed; setPaused in onResume grows them if the cached
        // mode is paused.
        mEmphasisView0.setScaleX(0);
        mEmphasisView0.setScaleY(0);
        mEmphasisView1.setScaleX(0);
        mEmphasisView1.setScaleY(0);
        mEmphasisView2.setScaleX(0);
        mEmphasisView2.setScaleY(0);
        mEmphasisView3.setScaleX(0);
        mEmphasisView3.setScaleY(0);
        mEmphasisView4.setScaleX(0);
        mEmphasisView4.setScaleY(0);
        mEmphasisView5.setScaleX(0);
        mEmphasisView5.setScaleY(0);

        mPauseOnImage = ((ImageView) mRootView.findViewById(R.id.imgPauseMainOn));
        mPauseOffImage = ((ImageView) mRootView.findViewById(R.id.imgPauseMainOff));

        // Set a listener to turn on/off Pause mode.
        mPauseOffImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePauseMode();
            }
        });

        mPauseOnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePauseMode();
            }
        });

        mTimerImage = (ImageView) mRootView.findViewById(R.id.imgPauseMainTimer);
        mTimerText = (TextView) mRootView.findViewById(R.id.txtPauseMainTimer);

        // Initial paused state from the cached overall status
        CacheMediator cacheMediator = CacheMediator.getInstance();
        mPaused = "Pause".equalsIgnoreCase(cacheMediator.getCachedOverallStatus().getMode());

        // Profile "0" is the home entry and must be in the cache, or the calls that follow throw.
        CircleProfile profile0 = cacheMediator.getCachedProfile("0");
        boolean profileDirty = profile0.isDirty();
        // keep this dirty state

        // Name profile 0 "Home", preserving its dirty flag
        profile0.setName("Home");
        // Puts back the dirty flag read before the rename, so the rename leaves that flag as it
        // was.
        profile0.setDirtyFlag(profileDirty);

        mHomeImage.setImageResource(R.drawable.ic_home_white);
        mHomeImage.setBackgroundResource(profile0.getPhotoBgResIdForAgeCategory(
                getResources()));
        mHomeImage.setOnClickListener(new View.OnClickListener() {
            // The profile is captured through setProfile on the listener itself, so a click makes
            // profile "0" editable and opens ProfileActivity.
            private CircleProfile profile;

            View.OnClickListener setProfile(CircleProfile profile) {
                this.profile = profile;
                return this;
            }

            @Override
            public void onClick(View view) {
                if(getActivity() == null){
                    Logger.logDebug(TAG, "onClick(): ignoring. null activity");
                    return;
                }
                CircleProfile.setEditableInstance(profile, getActivity());
                Intent intent = new Intent();
                intent.setClass(getActivity(), ProfileActivity.class);
                getActivity().startActivity(intent);
            }
        }.setProfile(profile0));

        final ProfileViewHolder vh = new ProfileViewHolder(this, profile0, mHomeImage);
        mHomeAvatarContainer.addView(vh.mPauseIcon);
        if(CircleUiUtils.isPreLollipop()) {
            CircleUiUtils.setHomeIconPadding(mHomeImage, "0");
        }
        // Lets layoutAvatar add the home pause icon's alignment rules on its first call.
        vh.mRuleApplied = false;
        mHomeImage.setTag(vh);
        mHomeImage.setAlpha(0);

        final Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay()
                .getSize(size);

        mPauseTimerClickListener = new PauseTimerClickListener();

        // register cache update receiver
        registerCacheReceiver(true);

        // Build profile photos
        mProfileListController.onResult(cacheMediator.getCachedProfiles());

        return mRootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The receiver stays registered across onPause, so broadcasts that arrive while paused
        // only set mPendingUpdate.
        registerCacheReceiver(false);
    }

    @Override
    public void onPause(){
        super.onPause();
        Logger.logDebug(TAG, "onPause");

        // Stopping rotations here also runs their end listeners, which snap each avatar to its
        // final frame.
        cancelRotateAnimators();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume dirty? "+mPendingUpdate);
        Logger.logDebug(TAG, "updating ui for last known mode");
        // Re-applies the last known mode, including any mode set through setPaused while the
        // fragment was not visible.
        setPaused(mPaused);
        TutorialManager.getInstance().setView(mRootView,
                TutorialList.TutorialType.HOME);
        AppEventProxy.logEvent(AppEventProxy.EventType.RESUME_FRAGMENT_HOME);

        // Apply profile changes received while inactive.
        if (mPendingUpdate) {
            // If recreation throws, for example because the host is not a HomeActivity, the flag
            // stays set and the next resume tries again.
            try {
                ((HomeActivity) getActivity()).recreateProfilePhotosFragment();
                mPendingUpdate = false;
            } catch (Exception e) {
                Logger.logDebugThrowable(TAG, "", e);
                mPendingUpdate = true;
            }
        }
    }

    /**
     * Add a profile photo view to the Circle Home screen,
     * and add it to the list of profileViews.
     */
    public void addProfilePhoto(ImageView photoView, CircleProfile profile) {
        // Adds a profile avatar sized at 128 by 128 pixels, then its initial label and pause icon
        // after it so that they are drawn above the photo. A null view is ignored. The view's id
        // comes from the profile id. updateBackgrounds, setPaused and clearProfilePhotos all read
        // the holder on its tag.
        Logger.logDebug(TAG, "addProfilePhoto photoView="+photoView);

        if (photoView == null) {
            return;
        }

        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                128, 128);
        photoView.setLayoutParams(relLayoutParams);
        photoView.setMaxHeight(128);
        photoView.setMinimumHeight(128);
        photoView.setMinimumWidth(128);
        photoView.setMaxWidth(128);
        CircleUiUtils.setDefaultPhotoPadding(
                getActivity(), photoView);

        mRootView.addView(photoView, relLayoutParams);
        ProfileViewHolder holder=new ProfileViewHolder(this, profile, photoView);
        mRootView.addView(holder.mInitialLabel);
        mRootView.addView(holder.mPauseIcon);
        photoView.setTag(holder);
        photoView.setId(profile.getPidAsInt());
        photoView.setContentDescription(profile.getName());
        mProfileViews.add(photoView);
    }

    /**
     * Removes each photo together with the label and pause icon its holder added, then empties the
     * list. Each view must still carry its holder on its tag.
     */
    public void clearProfilePhotos() {
        Logger.logDebug(TAG, "clearProfilePhotos ");

        for (View photoView : mProfileViews) {
            Logger.logDebug(TAG, "clearProfilePhoto "+photoView);
            mRootView.removeView(photoView);
            ProfileViewHolder holder=(ProfileViewHolder)photoView.getTag();
            mRootView.removeView(holder.mInitialLabel);
            mRootView.removeView(holder.mPauseIcon);
        }
        mProfileViews.clear();
    }

    /**
     * Disables pause mode and overall pause timer if enabled (also updates UI)
     */
    protected void disablePauseAndDeleteTimer() {
        // The background step calls deleteOverallPauseTimer, then polls every 300 ms until the
        // callback sets finished. The volatile flags carry the result from the callback's thread
        // to the polling thread. onPostExecute then clears the pause display on success, or
        // otherwise shows a connection toast.
        mPauseTask=new FragmentAsyncTask(){
            private volatile boolean finished = false;
            private volatile boolean success = false;
            @Override
            protected void onCancelled(Void result) {
                super.onCancelled(result);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(success){
                    setPaused(false);
                }else{
                    Toast.makeText(getContext(), getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            protected Void doInBackground(Void... arg0) {
                RetryableCommand callback=new RetryableCommand(){

                    @Override
                    public void onFailure(String error) {
                        Logger.logDebug(TAG,
                                "disablePauseAndDeleteTimer onFailure "+error);
                        finished = true;
                        success = false;
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.logDebug(TAG,
                                "disablePauseAndDeleteTimer onSuccess "+response);
                        success = true;
                        finished = true;
                    }
                };
                CircleMediator.deleteOverallPauseTimer(
                        getContext(), callback);
                // An interruption is only logged and the loop keeps waiting, so the step returns
                // only after onSuccess or onFailure has run.
                while (!finished) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Logger.logDebug(TAG, "Interrupted-waiting for update");
                    }
                }

                return null;
            }};

        final FragmentActivity activity = getActivity();
        // Without an activity, the task is built but no progress fragment is added to show it.
        if(activity==null){
            Logger.logDebug(TAG, "disablePauseAndDeleteTimer, cancel null activity");
            return;
        }
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                final PauseProgressFragment oldFragment = mPauseFragment;
                mPauseFragment = new PauseProgressFragment(mPauseTask);
                FragmentTransaction ft = activity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.frag_fadein,R.anim.frag_fadeout);
                // Removing the old progress fragment in the same transaction keeps at most one of
                // them added by this method.
                if(oldFragment != null) {
                    ft = ft.remove(oldFragment);
                }
                ft.add(R.id.container_home,
                        mPauseFragment).commitAllowingStateLoss();
            }
        });

    }

    /**
     * Show the default pause timer times dialog (or edit if set)
     */
    private class PauseTimerClickListener implements View.OnClickListener {

        /**
         * Opens TimedPauseFragment with an edit flag that is true when the cached status already
         * has a pause timer.
         */
        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "onClick pause timer");
            TimedPauseFragment dialog = new TimedPauseFragment();
            // add edit flag if timed pause enabled
            Bundle args = new Bundle();
            CacheMediator cacheMediator = CacheMediator.getInstance();
            boolean edit = cacheMediator.getCachedOverallStatus().hasPauseTimer();
            args.putBoolean("com.telleria.circlehome.ARG_PAUSETIMER_EDIT", edit);
            dialog.setArguments(args);

            dialog.show(getActivity()
                    .getSupportFragmentManager(), "pausetimerdialog");
        }
    }

    /**
     * Per-avatar state kept on the avatar view's tag: the profile, its initial label and pause
     * icon, the last background state applied, and the pause icon's alpha animator.
     */
    public static class ProfileViewHolder {
        HomeFragment mOwner;
        CircleProfile mProfile;
        View mAvatarView;

        RelativeLayout mTutorialView1;
        RelativeLayout mTutorialView2;
        RelativeLayout mTutorialView3;
        RelativeLayout mTutorialView4;
        RelativeLayout mTutorialView5;

        TextView mInitialLabel;

        int mLabelPadding;

        ImageView mPauseIcon;
        RelativeLayout.LayoutParams mIconParams;
        ValueAnimator mIconAlphaAnimator;

        final int mMaxTutorials=3;

        /**
         * The last background state applied by updateBackgrounds, compared before a transition is
         * redone.
         */
        boolean mBgPaused=false;

        /**
         * Set once layoutAvatar has added the home icon's alignment rules, so those rules are not
         * added again.
         */
        boolean mRuleApplied=false;

        /**
         * Needs owner.getView() to return the root view, because it looks up the five tutorial
         * views there. The pause icon starts transparent and the label invisible; a null profile
         * gets an empty label.
         */
        public ProfileViewHolder(HomeFragment owner, CircleProfile profile, View avatar) {
            mOwner = owner;
            mProfile = profile;
            mAvatarView = avatar;

            mTutorialView1 = (RelativeLayout) owner.getView()
                    .findViewById(R.id.tutorial1);
            mTutorialView2 = (RelativeLayout) owner.getView()
                    .findViewById(R.id.tutorial2);
            mTutorialView3 = (RelativeLayout) owner.getView()
                    .findViewById(R.id.tutorial3);
            mTutorialView4 = (RelativeLayout) owner.getView()
                    .findViewById(R.id.tutorial4);
            mTutorialView5 = (RelativeLayout) owner.getView()
                    .findViewById(R.id.tutorial5);

            Activity activity = owner.getActivity();

            mLabelPadding = (int) CircleUiUtils.dpToPx(activity, 3);

            mPauseIcon=new ImageView(activity);
            mInitialLabel=new TextView(activity);

            mPauseIcon.setImageResource(R.drawable.ic_pause_on);
            if (profile != null) {
                mInitialLabel.setText(profile.getInitial());
            }else{
                mInitialLabel.setText("");
            }
            mInitialLabel.setTextColor(activity.getResources().getColor(R.color.white));
            mInitialLabel.setTextSize(45);
            mInitialLabel.setGravity(Gravity.CENTER);
            mInitialLabel.setVisibility(View.INVISIBLE);
            mInitialLabel.setPadding(0, 0, 0, mLabelPadding);

            mPauseIcon.setAlpha(0);

            // 100 by 100 until layoutAvatar resizes it to a 45 dp square.
            mIconParams=new RelativeLayout.LayoutParams(100, 100);
            mIconAlphaAnimator=null;
        }

        private void bringTutorialsToFront(){
            mTutorialView1.bringToFront();
            mTutorialView2.bringToFront();
            mTutorialView3.bringToFront();
            mTutorialView4.bringToFront();
            mTutorialView5.bringToFront();
        }

        public void requestLayouts(){
            mInitialLabel.requestLayout();
            mPauseIcon.requestLayout();
        }

        /**
         * Gives the label the avatar's params and places the pause icon. For profile "0" the icon
         * is pinned to the parent's top right. For other profiles it is offset from the avatar's
         * margins by 1.4 and 0.05 icon sizes. Example: if 45 dp converts to 90 px, the icon sits
         * 126 px to the right of and 4 px below the avatar's left and top margins.
         */
        public void layoutAvatar(RelativeLayout.LayoutParams params) {
            mInitialLabel.setLayoutParams(params);

            int iconSizeInt = (int) CircleUiUtils.dpToPx(mOwner.getActivity(), 45);
            float iconSize = (float) iconSizeInt;
            float offsetInc = 1.4f;

            int leftMarginActual = (int) (iconSize * offsetInc);
            int topMarginActual = (int) (iconSize * 0.05f);

            mIconParams.width=iconSizeInt;
            mIconParams.height=iconSizeInt;

            if (mProfile.getPid().equals("0")) {
                if(!mRuleApplied) {
                    mIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    mIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    mRuleApplied=true;
                }
            } else {
                mIconParams.leftMargin=(params.leftMargin + leftMarginActual);
                mIconParams.topMargin=(params.topMargin + topMarginActual);
                mIconParams.rightMargin=0;
                mIconParams.bottomMargin=0;
            }
            mPauseIcon.setLayoutParams(mIconParams);

            // The label and icon are raised above the avatar; on pre-Lollipop the tutorials are
            // then raised above them all.
            mInitialLabel.bringToFront();
            mPauseIcon.bringToFront();
            if(CircleUiUtils.isPreLollipop()) {
                bringTutorialsToFront();
            }
        }

        /**
         * Fades the pause icon to 1 or 0 over 640 ms from its current alpha. Any running fade is
         * cancelled first, so only one animator sets the alpha.
         */
        public void animatePauseIcon(boolean show){
            if (mIconAlphaAnimator != null && mIconAlphaAnimator.isRunning()) {
                mIconAlphaAnimator.cancel();
            }

            if (show) {
                mIconAlphaAnimator = ValueAnimator.ofFloat(mPauseIcon.getAlpha(), 1f);
            } else {
                mIconAlphaAnimator = ValueAnimator.ofFloat(mPauseIcon.getAlpha(), 0f);
            }

            mIconAlphaAnimator.setDuration(600 + 40);
            mIconAlphaAnimator.setRepeatCount(0);

            mIconAlphaAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float alpha = (Float) (animation.getAnimatedValue());
                            mPauseIcon.setAlpha(alpha);
                        }
                    });

            mIconAlphaAnimator.start();
        }

        /**
         * Applies alpha to the pause icon only when the profile is paused or has a timer. Shows
         * the initial label only when no photo bitmap is cached, then lays out the label and icon
         * from params.
         */
        public void bindView(RelativeLayout.LayoutParams params, float alpha){
            if(mProfile.isPaused() || mProfile.hasPauseTimer()) {
                mPauseIcon.setAlpha(alpha);
            }
            Bitmap photoBmp=
                    CacheMediator.getInstance().getCachedPhotoBitmap(mProfile.getPid());
            if(photoBmp==null) {
                mInitialLabel.setVisibility(View.VISIBLE);
                mInitialLabel.setAlpha(alpha);
            }else{
                mInitialLabel.setVisibility(View.INVISIBLE);
            }
            layoutAvatar(params);
            requestLayouts();
        }
    }

}
