/*
 * Runs the device onboarding flow as a horizontal pager of cards, in one of two sequences picked
 * once in onCreate: a router sequence indexed by Constants.OBCardRouter or a physical-device
 * sequence indexed by Constants.OBCardPhysical. The inner adapter creates each card lazily and
 * stores it in a per-card field and in the shared fragments list, and onCardAttached refills the
 * same fields when the framework reattaches cards, so both paths resolve a page to one instance.
 * Cards move the flow through the BaseOBCardFragment.OBPagerListener callbacks (goToPage,
 * onContinue, onFinished), and pendingPage carries the target page from onCreate, page selection
 * or a new intent to onResumeFragments. Background work started through executeTask is recorded so
 * onDestroy can cancel it, and Wi-Fi state broadcasts are forwarded to the current card only while
 * the activity is resumed and not in router mode.
 */
package com.telleria.circlehome.ui.onboarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CardPageTransformer;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.SyncLoadingFragment;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Acts both as the host of the card pager and as the listener each card calls to navigate; the
 * mode chosen in onCreate decides which enum maps page indexes to card types for the life of the
 * instance.
 */
public class OBPagerActivity
        extends NoLimitActivity
        implements BaseOBCardFragment.OBPagerListener {
    private static final String TAG = "com.telleria.circlehome.ui.ob.OBPagerActivity";

    /**
     * Set by cards through setDisconnectedFromHotspot and cleared on every navigation through
     * goToPage and onContinue, so a true value only lasts until the next page change.
     */
    private boolean disconnectedFromHotspot = false;

    /**
     * Bundle key for the current page; onCreate reads it only when the launching intent has no
     * page extra.
     */
    private static final String BUNDLEKEY_PAGE = "BUNDLEKEY_PAGE";

    /**
     * Fixed in onCreate before the adapter exists, because getCount, getItem, the attach callback
     * and the progress update all branch on it; when true, Wi-Fi change receiving is also turned
     * off.
     */
    private boolean routerMode = false;

    private ViewPager viewPager;
    private OBPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page to show once fragments are resumed; set in onCreate from the intent or saved state,
     * kept current by onPageSelected, and applied in onResumeFragments.
     */
    private int pendingPage;

    /**
     * Supplied by a card along with syncTask; while that task is unfinished, onBackPressed hands
     * the back press to this fragment instead of the current card.
     */
    private SyncLoadingFragment syncProgressFragment;
    private FragmentAsyncTask syncTask;

    /**
     * Every task passed to addTask; onStart replaces it with a new empty list and entries are
     * never removed, so cancelTasks also visits tasks that already finished.
     */
    private LinkedList<AsyncTask> runningTasks;

    /**
     * Each card field holds the single instance for its card type; the adapter fills it on first
     * request and onCardAttached overwrites it with a reattached instance.
     */
    private HomeProfileFragment homeProfileFragment;
    private WelcomeOBCardFragment welcomeFragment;
    private SetupAccountFragment setupAccountFragment;
    private ConfirmSubscriptionFragment confirmSubChoiceFragment;
    private PremiumOBCardFragment premiumSubFragment;
    private PhoneNumberFragment phoneFragment;
    private AccountAgreementFragment accountAgreementFragment;

    private PluginFragment pluginFragment; //physicalCircleFragments
    private WifiListFragment wifiListFragment;
    private HotspotConnectFragment connectCircleApFragment;
    private ReconnectWifiFragment reconnectWifiFragment;
    private ConfirmPairedFragment confirmPairedFragment;
    private ConfirmPasscodeFragment confirmPasscodeFragment; // routerPhysicalCircleFragments
    private ConfirmAddProfileFragment confirmAddProfileFragment; // routerPhysicalCircleFragments
    private UnmanagedDevicesOBCardFragment unmanagedInstructionsFragment; // routerPhysicalCircleFragments
    private SetupCompleteFragment setupCompleteFragment;

    /**
     * Non-null only between onResume and onPause, and only outside router mode.
     */
    private BroadcastReceiver networkChangeReceiver;
    private IntentFilter networkChangeFilter;

    /**
     * Every distinct card instance known to the activity, used to clear the selected state on all
     * cards when a page is selected.
     */
    private ArrayList<BaseOBCardFragment> fragments;

    /**
     * Always unregisters the current receiver before doing anything else, so calling with true
     * twice leaves one receiver and calling with false only removes it; outside router mode the
     * receiver lives from onResume to onPause.
     */
    private void registerForNetworkChanges(boolean register) {
        // The router sequence has none of the Wi-Fi pages this receiver serves, so nothing is
        // registered or unregistered in that mode.
        if (routerMode) return;
        Logger.logDebug(TAG, "registerForNetworkChanges mNetworkChangedReceiver " + register);
        // Prevents a second registration from leaking the first receiver when onResume runs again
        // without a matching unregister.
        if(networkChangeReceiver != null) {
            Logger.logDebug(TAG, "unregister previous receiver");
            unregisterReceiver(networkChangeReceiver);
        }
        networkChangeReceiver = null;
        networkChangeFilter = null;
        if(register) {
            networkChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    Logger.logDebug(TAG, "mNetworkChangedReceiver onReceive: Network change");
                    // The SSID is read here once and passed to whichever card is showing, so each
                    // card reacts to the network the device is on at broadcast time.
                    String ssid = NetworkUtils.getCurrentSsid(ctx);

                    // Only three physical pages react; on any other page the broadcast is dropped,
                    // and the card field used is the one cached by the adapter or by
                    // onCardAttached.
                    int page = viewPager.getCurrentItem();
                    Logger.logDebug(TAG, "page: " + page);
                    if (page == Constants.OBCardPhysical.CONNCIRCLEAP.ordinal()) {
                        connectCircleApFragment.onWifiStateChange(ssid);
                        Logger.logDebug(TAG, "Calling onWifiStateChange on mObCardConnCircleAPFrag");
                    } else if (page == Constants.OBCardPhysical.WIFILIST.ordinal()) {
                        wifiListFragment.onWifiStateChange(ssid);
                        Logger.logDebug(TAG, "Calling onWifiStateChange on mOBCardWifiListFrag");
                    } else if (page == Constants.OBCardPhysical.CONFIRMPAIRED.ordinal()) {
                        confirmPairedFragment.onWifiStateChanged(ssid);
                        Logger.logDebug(TAG, "Calling onWifiStateChange on mOBCardConfirmPairedFrag");
                    }
                }
            };
            // NETWORK_STATE_CHANGED_ACTION fires as the Wi-Fi connection changes, which is when
            // these cards need the new SSID.
            networkChangeFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(networkChangeReceiver, networkChangeFilter);
        }
    }

    /**
     * Maps a pager index to a card through the active mode's enum, creating each card at most once
     * by checking its field first and reusing the stored instance afterwards.
     */
    private class OBPagerAdapter extends FragmentPagerAdapter {
        private final String logTag = OBPagerAdapter.class.getCanonicalName();

        public OBPagerAdapter(FragmentManager fm) {
            super(fm);
            // Sets the activity's shared list to a new empty list; it runs once, from onCreate.
            fragments = new ArrayList<BaseOBCardFragment>();
        }

        /**
         * Clears the selected state on every known card; onPageSelected calls this before
         * selecting the new page, so only the card just shown is left selected.
         */
        private void disableClickForAllFragments() {
            if (fragments != null && !fragments.isEmpty()) {
                for (BaseOBCardFragment f : fragments) {
                    Logger.logDebug(logTag, "disableClickForAllFragments: " + f.getClass().getName());
                    f.handlePageSelected(false);
                }
            }
        }

        @Override
        public Fragment getItem(int i) {
            Logger.logDebug(logTag, "getItem:" + i);
            if (routerMode)
                return getRouterFragment(i);
            else
                return getPhysicalFragment(i);
        }

        /**
         * Walks the physical enum by ordinal; for example, the WIFILIST index creates a
         * WifiListFragment the first time, adds it to fragments and returns that same object on
         * every later call.
         */
        private Fragment getPhysicalFragment(int i) {
            Logger.logDebug(logTag, "getItemPhysical " + i);
            if (i == Constants.OBCardPhysical.WELCOME.ordinal()) {
                if(welcomeFragment == null) {
                    welcomeFragment = new WelcomeOBCardFragment();
                    fragments.add(welcomeFragment);
                }
                return welcomeFragment;
            } else if (i == Constants.OBCardPhysical.PLUGIN.ordinal()) {
                if(pluginFragment == null) {
                    pluginFragment = new PluginFragment();
                    fragments.add(pluginFragment);
                }
                return pluginFragment;
            } else if (i == Constants.OBCardPhysical.CONNCIRCLEAP.ordinal()) {
                if(connectCircleApFragment == null) {
                    connectCircleApFragment = new HotspotConnectFragment();
                    fragments.add(connectCircleApFragment);
                }
                return connectCircleApFragment;
            } else if (i == Constants.OBCardPhysical.WIFILIST.ordinal()) {
                if(wifiListFragment == null) {
                    wifiListFragment = new WifiListFragment();
                    fragments.add(wifiListFragment);
                }
                return wifiListFragment;
            } else if (i == Constants.OBCardPhysical.RECONNECTWIFI.ordinal()) {
                if(reconnectWifiFragment == null) {
                    reconnectWifiFragment = new ReconnectWifiFragment();
                    fragments.add(reconnectWifiFragment);
                }
                return reconnectWifiFragment;
            } else if (i == Constants.OBCardPhysical.CONFIRMPAIRED.ordinal()) {
                if(confirmPairedFragment == null) {
                    confirmPairedFragment = new ConfirmPairedFragment();
                    fragments.add(confirmPairedFragment);
                }
                return confirmPairedFragment;
            } else if (i == Constants.OBCardPhysical.SETUPACCOUNT.ordinal()) {
                if(setupAccountFragment == null) {
                    setupAccountFragment = new SetupAccountFragment();
                    fragments.add(setupAccountFragment);
                }
                return setupAccountFragment;
            } else if (i == Constants.OBCardPhysical.PHONE.ordinal()) {
                if(phoneFragment == null) {
                    phoneFragment = new PhoneNumberFragment();
                    fragments.add(phoneFragment);
                }
                return phoneFragment;
            } else if (i == Constants.OBCardPhysical.ACCOUNTAGREEMENT.ordinal()) {
                if(accountAgreementFragment == null) {
                    accountAgreementFragment = new AccountAgreementFragment();
                    fragments.add(accountAgreementFragment);
                }
                return accountAgreementFragment;
            } else if (i == Constants.OBCardPhysical.CONFIRMPASSCODE.ordinal()) {
                if(confirmPasscodeFragment == null) {
                    confirmPasscodeFragment = new ConfirmPasscodeFragment();
                    fragments.add(confirmPasscodeFragment);
                }
                return confirmPasscodeFragment;
            } else if (i == Constants.OBCardPhysical.CONFIRMADDPROFILE.ordinal()) {
                if(confirmAddProfileFragment == null) {
                    confirmAddProfileFragment = new ConfirmAddProfileFragment();
                    fragments.add(confirmAddProfileFragment);
                }
                return confirmAddProfileFragment;
            } else if (i == Constants.OBCardPhysical.UNMANAGEDINSTRUCTIONS.ordinal()) {
                if(unmanagedInstructionsFragment == null) {
                    unmanagedInstructionsFragment = new UnmanagedDevicesOBCardFragment();
                    fragments.add(unmanagedInstructionsFragment);
                }
                return unmanagedInstructionsFragment;
            } else if (i == Constants.OBCardPhysical.HOMEPROFILE.ordinal()) {
                if(homeProfileFragment == null) {
                    homeProfileFragment = new HomeProfileFragment();
                    fragments.add(homeProfileFragment);
                }
                return homeProfileFragment;
            } else if (i == Constants.OBCardPhysical.SETUPCOMPLETE.ordinal()) {
                if(setupCompleteFragment == null) {
                    setupCompleteFragment = new SetupCompleteFragment();
                    fragments.add(setupCompleteFragment);
                }
                return setupCompleteFragment;
            }
            // Reached only for an index with no matching constant, such as a value at or beyond
            // getCount passed in directly.
            throw new IllegalArgumentException("Invalid physical circle onboarding page " + i);
        }


        /**
         * Same lazy create-and-cache scheme as the physical path, over the router enum; card types
         * shared by both enums, such as SetupAccountFragment, sit at whatever ordinal each enum
         * gives them.
         */
        private Fragment getRouterFragment(int i) {
            Logger.logDebug(logTag, "getItemRouter " + i);
            if (i == Constants.OBCardRouter.WELCOME.ordinal()) {
                if(welcomeFragment == null) {
                    welcomeFragment = new WelcomeOBCardFragment();
                    fragments.add(welcomeFragment);
                }
                return welcomeFragment;
            } else if (i == Constants.OBCardRouter.PREMIUMSUB.ordinal()) {
                if(premiumSubFragment == null) {
                    premiumSubFragment = new PremiumOBCardFragment();
                    fragments.add(premiumSubFragment);
                }
                return premiumSubFragment;
            } else if (i == Constants.OBCardRouter.SETUPACCOUNT.ordinal()) {
                if(setupAccountFragment == null) {
                    setupAccountFragment = new SetupAccountFragment();
                    fragments.add(setupAccountFragment);
                }
                return setupAccountFragment;
            } else if (i == Constants.OBCardRouter.PHONE.ordinal()) {
                if(phoneFragment == null) {
                    phoneFragment = new PhoneNumberFragment();
                    fragments.add(phoneFragment);
                }
                return phoneFragment;
            } else if (i == Constants.OBCardRouter.ACCOUNTAGREEMENT.ordinal()) {
                if(accountAgreementFragment == null) {
                    accountAgreementFragment = new AccountAgreementFragment();
                    fragments.add(accountAgreementFragment);
                }
                return accountAgreementFragment;
            } else if (i == Constants.OBCardRouter.CONFIRMSUBCHOICE.ordinal()) {
                if(confirmSubChoiceFragment == null) {
                    confirmSubChoiceFragment = new ConfirmSubscriptionFragment();
                    fragments.add(confirmSubChoiceFragment);
                }
                return confirmSubChoiceFragment;
            } else if (i == Constants.OBCardRouter.CONFIRMADDPROFILE.ordinal()) {
                if(confirmAddProfileFragment == null) {
                    confirmAddProfileFragment = new ConfirmAddProfileFragment();
                    fragments.add(confirmAddProfileFragment);
                }
                return confirmAddProfileFragment;
            } else if (i == Constants.OBCardRouter.CONFIRMPASSCODE.ordinal()) {
                if(confirmPasscodeFragment == null) {
                    confirmPasscodeFragment = new ConfirmPasscodeFragment();
                    fragments.add(confirmPasscodeFragment);
                }
                return confirmPasscodeFragment;
            } else if (i == Constants.OBCardRouter.UNMANAGEDINSTRUCTIONS.ordinal()) {
                if(unmanagedInstructionsFragment == null) {
                    unmanagedInstructionsFragment = new UnmanagedDevicesOBCardFragment();
                    fragments.add(unmanagedInstructionsFragment);
                }
                return unmanagedInstructionsFragment;
            } else if (i == Constants.OBCardRouter.HOMEPROFILE.ordinal()) {
                if(homeProfileFragment == null) {
                    homeProfileFragment = new HomeProfileFragment();
                    fragments.add(homeProfileFragment);
                }
                return homeProfileFragment;
            } else if (i == Constants.OBCardRouter.SETUPCOMPLETE.ordinal()) {
                if(setupCompleteFragment == null) {
                    setupCompleteFragment = new SetupCompleteFragment();
                    fragments.add(setupCompleteFragment);
                }
                return setupCompleteFragment;
            }
            throw new IllegalArgumentException("Invalid router circle onboarding page " + i);
        }

        @Override
        public int getCount() {
            // One page per enum constant, so page indexes run from 0 to the constant count minus
            // one and stay aligned with the ordinals getItem compares against.
            return routerMode ? Constants.OBCardRouter.values().length : Constants.OBCardPhysical.values().length;
        }
    }

    /**
     * Called when a card reports itself attached, so that after the framework restores cards the
     * adapter's fields point at the restored instances and getItem does not build duplicates; the
     * contains check keeps a repeated attach of one instance from adding it twice.
     */
    private void cachePhysicalFragment(BaseOBCardFragment frag, int p) {
        Logger.logDebug(TAG, "setFragmentInAdapterForPhysical " + frag.getClass().getCanonicalName() + ", " + p);
        // The cast requires the card at a page to be the type that page maps to, or a
        // ClassCastException is thrown; an ordinal that matches no constant leaves every field
        // unchanged.
        if(p == Constants.OBCardPhysical.WELCOME.ordinal()) {
            welcomeFragment = (WelcomeOBCardFragment)frag;
            if(!fragments.contains(welcomeFragment))
                fragments.add(welcomeFragment);
        } else if (p == Constants.OBCardPhysical.PLUGIN.ordinal()) {
            pluginFragment = (PluginFragment)frag;
            if(!fragments.contains(pluginFragment))
                fragments.add(pluginFragment);
        } else if (p == Constants.OBCardPhysical.CONNCIRCLEAP.ordinal()) {
            connectCircleApFragment = (HotspotConnectFragment)frag;
            if(!fragments.contains(connectCircleApFragment))
                fragments.add(connectCircleApFragment);
        } else if (p == Constants.OBCardPhysical.WIFILIST.ordinal()) {
            wifiListFragment = (WifiListFragment)frag;
            if(!fragments.contains(wifiListFragment))
                fragments.add(wifiListFragment);
        } else if (p == Constants.OBCardPhysical.RECONNECTWIFI.ordinal()) {
            reconnectWifiFragment = (ReconnectWifiFragment)frag;
            if(!fragments.contains(reconnectWifiFragment))
                fragments.add(reconnectWifiFragment);
        } else if (p == Constants.OBCardPhysical.CONFIRMPAIRED.ordinal()) {
            confirmPairedFragment = (ConfirmPairedFragment)frag;
            if(!fragments.contains(confirmPairedFragment))
                fragments.add(confirmPairedFragment);
        } else if (p == Constants.OBCardPhysical.SETUPACCOUNT.ordinal()) {
            setupAccountFragment = (SetupAccountFragment) frag;
            if(!fragments.contains(setupAccountFragment))
                fragments.add(setupAccountFragment);
        } else if (p == Constants.OBCardPhysical.PHONE.ordinal()) {
            phoneFragment = (PhoneNumberFragment) frag;
            if(!fragments.contains(phoneFragment))
                fragments.add(phoneFragment);
        } else if (p == Constants.OBCardPhysical.ACCOUNTAGREEMENT.ordinal()) {
            accountAgreementFragment = (AccountAgreementFragment) frag;
            if (!fragments.contains(accountAgreementFragment))
                fragments.add(accountAgreementFragment);
        } else if (p == Constants.OBCardPhysical.CONFIRMPASSCODE.ordinal()) {
            confirmPasscodeFragment = (ConfirmPasscodeFragment)frag;
            if(!fragments.contains(confirmPasscodeFragment))
                fragments.add(confirmPasscodeFragment);
        } else if (p == Constants.OBCardPhysical.CONFIRMADDPROFILE.ordinal()) {
            confirmAddProfileFragment = (ConfirmAddProfileFragment)frag;
            if(!fragments.contains(confirmAddProfileFragment))
                fragments.add(confirmAddProfileFragment);
        } else if (p == Constants.OBCardPhysical.UNMANAGEDINSTRUCTIONS.ordinal()) {
            unmanagedInstructionsFragment = (UnmanagedDevicesOBCardFragment)frag;
            if(!fragments.contains(unmanagedInstructionsFragment))
                fragments.add(unmanagedInstructionsFragment);
        } else if (p == Constants.OBCardPhysical.HOMEPROFILE.ordinal()) {
            homeProfileFragment = (HomeProfileFragment)frag;
            if(!fragments.contains(homeProfileFragment))
                fragments.add(homeProfileFragment);
        } else if (p == Constants.OBCardPhysical.SETUPCOMPLETE.ordinal()) {
            setupCompleteFragment = (SetupCompleteFragment) frag;
            if(!fragments.contains(setupCompleteFragment))
                fragments.add(setupCompleteFragment);
        }
    }

    /**
     * Router counterpart of cachePhysicalFragment; only card types that appear in the router
     * sequence have a branch here.
     */
    private void cacheRouterFragment(BaseOBCardFragment frag, int p) {
        Logger.logDebug(TAG, "setFragmentInAdapterForRouter " + frag.getClass().getCanonicalName() + ", " + p);
        if (p == Constants.OBCardRouter.WELCOME.ordinal()) {
            welcomeFragment = (WelcomeOBCardFragment)frag;
            if(!fragments.contains(welcomeFragment))
                fragments.add(welcomeFragment);
        } else if (p == Constants.OBCardRouter.SETUPACCOUNT.ordinal()) {
            setupAccountFragment = (SetupAccountFragment) frag;
            if(!fragments.contains(setupAccountFragment))
                fragments.add(setupAccountFragment);
        } else if (p == Constants.OBCardRouter.PHONE.ordinal()) {
            phoneFragment = (PhoneNumberFragment) frag;
            if(!fragments.contains(phoneFragment))
                fragments.add(phoneFragment);
        } else if (p == Constants.OBCardRouter.PREMIUMSUB.ordinal()) {
            premiumSubFragment = (PremiumOBCardFragment)frag;
            if(!fragments.contains(premiumSubFragment))
                fragments.add(premiumSubFragment);
        } else if (p == Constants.OBCardRouter.CONFIRMSUBCHOICE.ordinal()) {
            confirmSubChoiceFragment = (ConfirmSubscriptionFragment)frag;
            if(!fragments.contains(confirmSubChoiceFragment))
                fragments.add(confirmSubChoiceFragment);
        } else if (p == Constants.OBCardRouter.CONFIRMPASSCODE.ordinal()) {
            confirmPasscodeFragment = (ConfirmPasscodeFragment)frag;
            if(!fragments.contains(confirmPasscodeFragment))
                fragments.add(confirmPasscodeFragment);
        } else if (p == Constants.OBCardRouter.CONFIRMADDPROFILE.ordinal()) {
            confirmAddProfileFragment = (ConfirmAddProfileFragment)frag;
            if(!fragments.contains(confirmAddProfileFragment))
                fragments.add(confirmAddProfileFragment);
        } else if (p == Constants.OBCardRouter.UNMANAGEDINSTRUCTIONS.ordinal()) {
            unmanagedInstructionsFragment = (UnmanagedDevicesOBCardFragment)frag;
            if(!fragments.contains(unmanagedInstructionsFragment))
                fragments.add(unmanagedInstructionsFragment);
        } else if (p == Constants.OBCardRouter.HOMEPROFILE.ordinal()) {
            homeProfileFragment = (HomeProfileFragment)frag;
            if(!fragments.contains(homeProfileFragment))
                fragments.add(homeProfileFragment);
        } else if (p == Constants.OBCardRouter.SETUPCOMPLETE.ordinal()) {
            setupCompleteFragment = (SetupCompleteFragment) frag;
            if(!fragments.contains(setupCompleteFragment))
                fragments.add(setupCompleteFragment);
        }
    }

    /**
     * Dispatches on routerMode; called for each page selection and again after fragments resume.
     */
    private void updateOBProgress(int p) {
        if (routerMode)
            updateOBProgressRouter(p);
        else
            updateOBProgressPhysical(p);
    }

    private void updateOBProgressPhysical(int p) {
        Logger.logDebug(TAG, "updateOBProgressPhysical " + p);
        if ((p >= Constants.OBCardPhysical.WELCOME.ordinal() && p <= Constants.OBCardPhysical.WIFILIST.ordinal()) ||
                p == Constants.OBCardPhysical.CONFIRMPAIRED.ordinal() || p == Constants.OBCardPhysical.SETUPACCOUNT.ordinal() ||
                p == Constants.OBCardPhysical.PHONE.ordinal() || p == Constants.OBCardPhysical.ACCOUNTAGREEMENT.ordinal() ||
                p == Constants.OBCardPhysical.CONFIRMPASSCODE.ordinal() || p == Constants.OBCardPhysical.CONFIRMADDPROFILE.ordinal() ||
                p == Constants.OBCardPhysical.UNMANAGEDINSTRUCTIONS.ordinal() || p == Constants.OBCardPhysical.HOMEPROFILE.ordinal()) {
        } else if (p == Constants.OBCardPhysical.SETUPCOMPLETE.ordinal()) {
        }
    }

    private void updateOBProgressRouter(int p) {
        Logger.logDebug(TAG, "updateOBProgressRouter " + p);
        if (p == Constants.OBCardRouter.WELCOME.ordinal() || p == Constants.OBCardRouter.SETUPACCOUNT.ordinal() ||
                p == Constants.OBCardRouter.PHONE.ordinal() || p == Constants.OBCardRouter.ACCOUNTAGREEMENT.ordinal() ||
                p == Constants.OBCardRouter.CONFIRMSUBCHOICE.ordinal() ||  p == Constants.OBCardRouter.PREMIUMSUB.ordinal() ||
                p == Constants.OBCardRouter.CONFIRMADDPROFILE.ordinal() ||
                p == Constants.OBCardRouter.UNMANAGEDINSTRUCTIONS.ordinal() || p == Constants.OBCardRouter.HOMEPROFILE.ordinal()) {
        } else if (p == Constants.OBCardRouter.SETUPCOMPLETE.ordinal()) {
        }
    }

    @Override
    protected boolean isLockDisabled() {
        return true;
    }

    /**
     * cancel(true) also interrupts a running task's thread; null entries are skipped, and tasks
     * that already finished are unaffected by the call. runningTasks must have been created by
     * onStart or addTask first.
     */
    public void cancelTasks() {
        for(AsyncTask task : runningTasks) {
            Logger.logDebug(TAG, "Canceling task: " + task);
            if(task != null) {
                task.cancel(true);
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public boolean isDisconnectedFromHotspot() {
        return disconnectedFromHotspot;
    }

    /**
     * Cards use this flag to record that the device left the hotspot; the next goToPage or
     * onContinue resets it.
     */
    public void setDisconnectedFromHotspot(boolean disconnectedFromHotspot) {
        Logger.logDebug(TAG, "setDisconnectedFromHotspot " + disconnectedFromHotspot);
        this.disconnectedFromHotspot = disconnectedFromHotspot;
    }

    /**
     * Paired with setSyncTask so onBackPressed can tell whether a sync is in progress and which
     * fragment should animate.
     */
    public void setSyncProgressFragment(SyncLoadingFragment f) {
        syncProgressFragment = f;
    }

    public void setSyncTask(FragmentAsyncTask task) {
        syncTask = task;
    }

    /** Starts a card's task on the command pool and keeps it so cancelTasks can stop it. */
    public void executeTask(FragmentAsyncTask task) {
        // Recorded before starting, so the task is in the list for cancelTasks as soon as it runs.
        addTask(task);
        task.executeOnExecutor(HttpCommand.THREAD_POOL_EXECUTOR);
    }


    /**
     * Shows a dialog that cannot be cancelled and that the OK button closes only once
     * CrashReporter.isVpnActive reports false; the neutral button opens a help page in the browser
     * and leaves the dialog in place.
     */
    protected void showVpnActiveDialog() {
        Logger.logDebug(TAG, "showVPNActiveDialog");
        String dialogTitle = getString(R.string.disable_vpn);
        String dialogText = getString(R.string.disable_vpn_msg);
        String dialogBtnOK = getString(R.string.ok_allcaps);
        String dialogBtnCancel = getString(R.string.help);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(dialogTitle);
        dlgAlert.setMessage(dialogText);
        // While a VPN is still active, OK only shows a toast and the dialog stays; otherwise it
        // dismisses the dialog.
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Logger.logDebug(TAG, "showVPNActiveDialog mBtnOk Dismissing dialog");
                if (CrashReporter.isVpnActive()) {
                    Logger.logDebug(TAG, "VPN is still active");
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.vpn_still_active),
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    dialog.dismiss();
                }
            }
        };
        dlgAlert.setPositiveButton(dialogBtnOK, okListener);
        dlgAlert.setNeutralButton(dialogBtnCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Logger.logDebug(TAG, "mBtnHelp onClick");
                final Intent launchBrowser
                        = new Intent().setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://help.vendor.example/"));
                startActivity(launchBrowser);

            }
        });
        // With cancelling off, back presses and outside touches cannot close the dialog, so OK
        // after the VPN is off is the only way out.
        dlgAlert.setCancelable(false);
        // The button lookup below must follow show(), since the dialog creates its buttons only
        // then.
        final AlertDialog vpnDialog = dlgAlert.create();
        vpnDialog.show();
        // AlertDialog closes itself after any positive-button listener runs, so the button's own
        // click handler is replaced to run okListener directly and keep the dialog open while the
        // VPN stays active.
        vpnDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                okListener.onClick(vpnDialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    @Override
    public void goToPage(int page) {
        setDisconnectedFromHotspot(false);
        viewPager.setCurrentItem(page);
    }

    @Override
    public void onFinished() {
        Logger.logDebug(TAG, "goHome");
        CircleUiUtils.openHomeActivity(this);
        setResult(Activity.RESULT_OK);
        this.overridePendingTransition(R.anim.fadein, 0);
        finish();
    }

    @Override
    public void onCardAttached(BaseOBCardFragment frag, int p) {
        // Covers a card calling in before the adapter constructor has created the list.
        if(fragments == null) {
            fragments = new ArrayList<BaseOBCardFragment>();
        }
        if(routerMode)
            cacheRouterFragment(frag, p);
        else
            cachePhysicalFragment(frag, p);
    }


    @Override
    public void onContinue() {
        Logger.logDebug(TAG, "showNextCard");
        setDisconnectedFromHotspot(false);
        int next = viewPager.getCurrentItem() + 1;
        Logger.logDebug(TAG, "showNextCard setCurrentItem to: " + next);
        // Any message dialog still showing is closed before the pager moves.
        CircleUiUtils.dismissMessageDialog();
        viewPager.setCurrentItem(next, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.logDebug(TAG, "onActivityResult requestCode:" + requestCode + "resultCode:" + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            Logger.logWarn(TAG, "Ignoring result. Received result code " + resultCode);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug(TAG, "onBackPressed");

        if(syncTask != null) {
            Logger.logDebug(TAG, "mSyncTask status:" + syncTask.getStatus());
        } else {
            Logger.logDebug(TAG, "mSyncTask null");
        }
        // A task that is pending or running and not cancelled counts as unfinished, so its
        // fragment animates the back press and the pager is not touched.
        if(syncTask != null && !syncTask.isCancelled() && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
            Logger.logDebug(TAG, "onBackPressed handling backPress for mSyncUIFragment");
            syncProgressFragment.animateBackPress();
        } else {
            int next = viewPager.getCurrentItem();
            // getItem returns the cached card for the current page, creating it only if no card is
            // stored yet.
            Fragment s = pagerAdapter.getItem(next);

            // The hash is reduced modulo 10000 only to make the card easy to tell apart in the
            // log.
            Logger.logDebug(TAG, "onBackPressed " + (s.hashCode() % 10000));
            // true means the card handled the press itself, so the activity neither pages nor
            // closes.
            if (((BaseOBCardFragment)s).handleBackPress()) {
                Logger.logDebug(TAG, "Back press was consumed");
                return;
            }
            Logger.logDebug(TAG, "Calling activity back press");
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Must run before the adapter is built, since getCount reads it the first time the pager
        // asks for pages.
        routerMode = RouterUtils.isOnRouter(getApplicationContext());

        setContentView(R.layout.activity_obpager);
        viewPager = (ViewPager)findViewById(R.id.pagerCircleOB);
        pagerAdapter = new OBPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // true reverses the drawing order of the pages while CardPageTransformer animates them.
        viewPager.setPageTransformer(true, new CardPageTransformer());
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }
            @Override
            public void onPageSelected(int i) {
                Logger.logDebug(TAG, "onPageSelected p:" + i);
                Fragment s = pagerAdapter.getItem(i);
                pendingPage = i;
                pagerAdapter.disableClickForAllFragments();
                ((BaseOBCardFragment)s).handlePageSelected(true);
                updateOBProgress(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        // An intent extra takes precedence over saved state, and with neither the flow starts at
        // page 0; for example, an extra of 5 makes pendingPage 5 even if the bundle saved 2.
        if(getIntent().hasExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD")) {
            pendingPage = getIntent().getIntExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", 0);
            Logger.logDebug(TAG, "onCreate restore from intent:" + pendingPage);
        } else if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLEKEY_PAGE)) {
            pendingPage = savedInstanceState.getInt(BUNDLEKEY_PAGE);
            Logger.logDebug(TAG, "onCreate restore from bundle: " + pendingPage);
        } else {
            pendingPage = 0;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug(TAG, "onDestroy");
        super.onDestroy();
        cancelTasks();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug(TAG, "onNewIntent intent: " + intent.toString());
        setIntent(intent);
        Bundle b = getIntent().getExtras();
        // An intent with no extras carries no page, so the current page is left as is.
        if (b == null) {
            return;
        }
        int page = getIntent().getIntExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", -1);
        Logger.logDebug(TAG, "onNewIntent page:" + page);
        if(page != -1) {
            Logger.logDebug(TAG, "onNewIntent set current page to " + page);
            // An IllegalStateException from the pager is logged and the current page kept, so the
            // new intent cannot crash the activity.
            try {
                viewPager.setCurrentItem(page, true);
            } catch (IllegalStateException e) {
                Logger.logWarnThrowable(TAG, "Error setting page on new intent " + page, e);
            }
        }
    }

    @Override
    protected void onPause() {
        Logger.logDebug(TAG, "onPause");
        super.onPause();
        // Pairs with the registration in onResume so broadcasts only reach cards while the
        // activity is in the foreground.
        registerForNetworkChanges(false);
    }

    @Override
    protected void onRestart() {
        Logger.logDebug(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();

        Logger.logDebug(TAG, "onResume registering for network changes");
        // Registers afresh on every resume; the helper drops any earlier receiver first and does
        // nothing in router mode.
        registerForNetworkChanges(true);

    }

    @Override
    protected boolean isRefreshAllowed() {
        return false;
    }

    @Override
    protected void onResumeFragments() {
        Logger.logDebug(TAG, "onResumeFragments");
        super.onResumeFragments();

        Logger.logDebug(TAG, "onResumeFragments setCurrentItem:" + pendingPage);
        viewPager.setCurrentItem(pendingPage, true);
        updateOBProgress(pendingPage);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putInt(BUNDLEKEY_PAGE, viewPager.getCurrentItem());
    }

    @Override
    protected void onStart() {
        Logger.logDebug(TAG, "onStart");
        super.onStart();
        runningTasks = new LinkedList<AsyncTask>();
    }

    @Override
    protected void onStop() {
        Logger.logDebug(TAG, "onStop");
        super.onStop();
        CircleUiUtils.hideSoftKeyboard(getApplicationContext(), getContentGroup());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Logger.logDebug(TAG, "onUserLeaveHint");
        CircleUiUtils.hideSoftKeyboard(getApplicationContext(), findViewById(android.R.id.content));
    }

    /**
     * Creates the list if it does not yet exist, so a task added before onStart is still kept;
     * tasks are only added here and never removed.
     */
    public void addTask(AsyncTask task) {
        if(runningTasks==null){
            runningTasks = new LinkedList<AsyncTask>();
        }
        runningTasks.add(task);
    }
}
