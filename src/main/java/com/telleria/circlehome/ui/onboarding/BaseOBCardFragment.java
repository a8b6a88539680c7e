/*
 * Abstract base for the onboarding cards shown in the pager, holding the host's callback, its
 * activity and its ViewPager for subclasses. onAttach records whether the user is on a router and
 * casts the host activity to OBPagerListener. onCreateView then casts the same activity to
 * OBPagerActivity and takes its ViewPager. Subclasses supply the back-press and page-selection
 * handling.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.support.Logger;

import com.telleria.circlehome.net.RouterUtils;

public abstract class BaseOBCardFragment extends Fragment {
    private static final String TAG = BaseOBCardFragment.class.getCanonicalName();

    /**
     * Callbacks the host activity must implement; onAttach obtains them by casting the activity,
     * so a host that does not implement this interface fails to attach.
     */
    public interface OBPagerListener {
        /**
         * called by a card when it attaches, with the card's index
         *
         * @param fragment
         * @param obCardType (e.g. OBCardRouter.values()[cardType])
         */
        void onCardAttached(BaseOBCardFragment fragment, int obCardType);

        /**
         * called when the card's continue button has been clicked
         */
        void onContinue();

        /**
         * go to a certain fragment (the one with index supplied in page param)
         */
        void goToPage(int page);

        void onFinished();

    }

    /**
     * Only ever replaced by a non-null activity, so once set it keeps its last value.
     */
    private OBPagerActivity pagerActivity;
    /**
     * whether the user is on a router setup, as reported by RouterUtils.isOnRouter
     */
    protected boolean isRouterUser;
    protected OBPagerListener pagerListener;
    protected ViewPager viewPager;

    public OBPagerActivity getOBPagerActivity() {
        return pagerActivity;
    }

    public void setOBPagerActivity(OBPagerActivity pagerActivity) {
        Logger.logDebug(TAG, "setOBPagerActivity");
        // A null argument is ignored rather than clearing the stored activity.
        if (pagerActivity != null) {
            this.pagerActivity = pagerActivity;
        }

    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public abstract boolean handleBackPress();
    public abstract void handlePageSelected(boolean wasSelected);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The hash modulo 10000 is a short per-instance tag that tells cards apart in the log.
        Logger.logDebug(TAG, "onActivityCreated " + hashCode()%10000);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(TAG, "onAttach " + hashCode() % 10000);
        super.onAttach(context);
        // Set before any subclass code that runs after super.onAttach, so subclasses can pick
        // router or physical card indices from it.
        isRouterUser = RouterUtils.isOnRouter(context);
        FragmentActivity activity = getActivity();

        try {
            if (activity == null) {
                Logger.logDebug(TAG, "onAttach activity is null");
            }
            // Casting a null activity succeeds and yields null, so the null branch below is
            // reachable; only a non-null activity of the wrong type throws.
            pagerListener = (OBPagerListener) activity;
            if (pagerListener != null) {
                Logger.logDebug(TAG, "onAttach mOBPagerCallback:" + pagerListener.toString());
            } else {
                Logger.logDebug(TAG, "onAttach mOBPagerCallback null");
            }
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity so the missing interface is obvious in
            // the crash.
            throw new ClassCastException(activity + " must implement OBPagerListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate " + hashCode()%10000);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreateView " + hashCode() % 10000);

        Bundle bundle = getArguments();
        if(bundle != null) {
            Logger.logDebug(TAG, "onCreateView bundle pos="+bundle.getInt("bundleKeyPosition"));
        }

        if (getActivity() == null) {
            Logger.logDebug(TAG, "onCreateView getActivity null");
        }

        // Requires the host to be an OBPagerActivity; the ViewPager is fetched from it each time
        // the view is created.
        setOBPagerActivity((OBPagerActivity)getActivity());
        setViewPager(getOBPagerActivity().getViewPager());

        if (getOBPagerActivity() == null) {
            Logger.logDebug(TAG, "onCreateView getOBPagerActivity() null");
        }

        if (viewPager == null) {
            Logger.logDebug(TAG, "onCreateView mViewPager null");
        }

        // No view is built here; subclasses that call super are expected to build the real view
        // themselves.
        return null;
    }



}
