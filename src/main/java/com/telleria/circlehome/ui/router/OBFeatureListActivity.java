/*
 * Shows the onboarding feature comparison as basic and premium tabs, overlays a premium offer,
 * runs a Play Billing subscription purchase, and then waits for the router to report premium
 * before moving on. onCreate reads the next onboarding card, builds the tabs and pager, and
 * selects the premium tab. The offer's Continue button calls startPremiumPurchase. A successful
 * purchase goes through onBillingResult and handleAcknowledgement, which start a
 * SubscriptionPollTask. When that task finishes, it opens the onboarding pager or the home screen.
 * The activity shares billingClient, subscriptionPollTask, premiumFragment and nextCardPosition
 * across these steps.
 */
package com.telleria.circlehome.ui.router;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.billing.PriceType;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.PauseProgressFragment;
import com.telleria.circlehome.ui.onboarding.FeatureListFragment;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;
import com.telleria.circlehome.utils.Validation;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;

import callback.BillingCallback;
import androidx.core.content.ContextCompat;
import premium.billing.PremiumBilling;
import app.support.CrashReporter;
import app.support.Logger;

public class OBFeatureListActivity extends NoLimitActivity {

    private static final String TAG = OBFeatureListActivity.class.getCanonicalName();

    /**
     * Non-null only while the offer overlay is attached; onBackPressed uses this to decide between
     * closing the overlay and leaving the screen.
     */
    private PremiumTrialFragment premiumFragment;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FeaturePagerAdapter pagerAdapter;
    private BillingClient billingClient;
    private FragmentAsyncTask subscriptionPollTask;
    private PauseProgressFragment pollListener;
    private TextView premiumTabTitle;
    private TextView basicTabTitle;
    private ImageView premiumIcon;
    /**
     * The onboarding card to resume at, read from the launching intent in onCreate. It is handed
     * to every feature page and to OBPagerActivity after polling.
     */
    private int nextCardPosition;

    private final int basicPageIndex = 0;
    private final int premiumPageIndex = 1;
    private final int thirdPageIndex = 2;

    /**
     * Overlay that states the subscription price for one product and starts the purchase from its
     * Continue button. productId and introOffer come only from the two-argument constructor.
     */
    public static class PremiumTrialFragment extends Fragment {

        private View rootView;
        private TextView messageText;
        private ImageView backButton;
        private Button continueButton;
        private TextView privacyPolicyText;
        private TextView termsText;
        private String productId;
        boolean introOffer;

        public PremiumTrialFragment(String productId, boolean introOffer) {
            this.productId = productId;
            this.introOffer = introOffer;
        }

        private OnClickListener privacyClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                String privacyUri = getString(R.string.uri_privacypolicy);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyUri));
                startActivity(intent);
            }
        };

        private OnClickListener termsClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                String termsUri = getString(R.string.uri_termsofuse);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(termsUri));
                startActivity(intent);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.frag_preppremiumiap, container, false);
            Context ctx = getContext();

            // Each price lookup falls back to a fixed string resource when it comes back blank, so
            // the message always has both placeholders filled.
            String msg = null;
            // With an intro offer, the message shows both the intro price and the regular short
            // price. The annual short string is the fallback for both, whatever the product's
            // period.
            if (introOffer) {
                String introPrice = PremiumBilling.getLocalizedPrice(ctx, productId, PriceType.PRICE_INTRO);
                if (!Validation.isNotBlank(introPrice)) {
                    introPrice = getString(R.string.circle_features_price_annual_short);
                }
                String regularPrice = PremiumBilling.getLocalizedPrice(ctx, productId, PriceType.PRICE_SHORT);
                if (!Validation.isNotBlank(regularPrice)) {
                    regularPrice = getString(R.string.circle_features_price_annual_short);
                }
                msg = getString(R.string.premiumiapoffer_msg, introPrice, regularPrice);
            } else {
                String period = null;
                String price = PremiumBilling.getLocalizedDefaultOrIntroPrice(ctx, productId);
                // Without an intro offer, the period word follows the product. An annual product
                // gives "year" with the annual fallback price; any other product gives the
                // lowercased month string with the monthly fallback.
                if (PremiumBilling.isAnnualSku(productId)) {
                    period = getString(R.string.year);
                    if (!Validation.isNotBlank(price)) {
                        price = getString(R.string.circle_features_price_annual_short);
                    }
                } else {
                    period = getString(R.string.month_caps).toLowerCase();
                    if (!Validation.isNotBlank(price)) {
                        price = getString(R.string.circle_features_price_short);
                    }
                }
                msg = getString(R.string.premiumiap_msg, price, period);
            }
            messageText = (TextView) rootView.findViewById(R.id.txtMsg);
            messageText.setText(msg);

            int blueColor = ContextCompat.getColor(getContext(), R.color.blue);
            backButton = (ImageView) rootView.findViewById(R.id.imgBack);
            backButton.setColorFilter(blueColor, PorterDuff.Mode.SRC_IN);
            // Going through the activity's onBackPressed closes this overlay, because
            // premiumFragment is still set while it is showing.
            backButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    OBFeatureListActivity activity = (OBFeatureListActivity) getActivity();
                    if (activity == null) {
                        Logger.logWarn(TAG, "PremiumTrialMsgFrag onClick null activity");
                        return;
                    }
                    activity.onBackPressed();
                }
            });

            continueButton = (Button) rootView.findViewById(R.id.btnContinue);
            // The fragment can be detached when clicked; getActivity() is then null and the click
            // is only logged.
            continueButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OBFeatureListActivity activity = (OBFeatureListActivity) getActivity();
                    if (activity == null) {
                        Logger.logWarn(TAG, "PremiumTrialMsgFrag onClick null activity");
                        return;
                    }
                    activity.startPremiumPurchase(productId);
                }
            });

            privacyPolicyText = (TextView) rootView.findViewById(R.id.txtPrivacyPolicy);
            privacyPolicyText.setOnClickListener(privacyClickListener);

            termsText = (TextView) rootView.findViewById(R.id.txtTermsOfUse);
            termsText.setOnClickListener(termsClickListener);

            return rootView;
        }

        private PremiumTrialFragment() {

        }
    }

    /**
     * Needs the TabLayout to already hold tabs at positions 0 and 1, since getTabAt results are
     * used without null checks. It must run before setupPager and the premium tab selection in
     * onCreate.
     */
    private void setupTabs() {
        // Inflate and set main tab titles
        LayoutInflater inflater = LayoutInflater.from(this);
        basicTabTitle = (TextView) inflater.inflate(R.layout.tab_basic, null);

        TabLayout.Tab basicTab = tabLayout.getTabAt(0);
        basicTab.setCustomView(basicTabTitle);

        ViewGroup premiumItem = (ViewGroup) inflater.inflate(R.layout.tab_premium, null);
        premiumTabTitle = (TextView) premiumItem.findViewById(R.id.mTxtPremium);
        premiumIcon = (ImageView) premiumItem.findViewById(R.id.imgIcPremium);

        TabLayout.Tab premiumTab = tabLayout.getTabAt(1);
        premiumTab.setCustomView(premiumItem);

        // Style tab titles
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                Logger.logDebug(TAG, "onTabSelected " + pos);

                // The selected tab gets bold text at full alpha, and the other is dimmed to 0.5.
                // The premium icon dims together with the premium title.
                if (pos == basicPageIndex) {
                    premiumTabTitle.setTypeface(premiumTabTitle.getTypeface(), Typeface.NORMAL);
                    basicTabTitle.setTypeface(basicTabTitle.getTypeface(), Typeface.BOLD);
                    premiumTabTitle.setAlpha(0.5f);
                    premiumIcon.setAlpha(0.5f);
                    basicTabTitle.setAlpha(1.0f);
                } else {
                    premiumTabTitle.setTypeface(premiumTabTitle.getTypeface(), Typeface.BOLD);
                    basicTabTitle.setTypeface(basicTabTitle.getTypeface(), Typeface.NORMAL);
                    premiumTabTitle.setAlpha(1.0f);
                    premiumIcon.setAlpha(1.0f);
                    basicTabTitle.setAlpha(0.5f);
                }

                // Tab taps drive the pager; the pager is not wired back to the tabs here.
                viewPager.setCurrentItem(pos, true);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // The initial styling highlights premium, matching the premium tab that onCreate selects
        // after setup.
        premiumTabTitle.setTypeface(premiumTabTitle.getTypeface(), Typeface.BOLD);
        basicTabTitle.setTypeface(basicTabTitle.getTypeface(), Typeface.NORMAL);
        premiumTabTitle.setAlpha(1.0f);
        premiumIcon.setAlpha(1.0f);
        basicTabTitle.setAlpha(0.5f);
    }

    /**
     * Must run after nextCardPosition is assigned, because getItem reads that field when it builds
     * each page.
     */
    private void setupPager() {
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new FeaturePagerAdapter(fm);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Builds one FeatureListFragment per position and keeps it in fragmentCache, so repeated
     * getItem calls for a position return the same instance.
     */
    private class FeaturePagerAdapter extends FragmentPagerAdapter {

        private HashMap<Integer, Fragment> fragmentCache = new HashMap<>();

        public FeaturePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Logger.logDebug(TAG, "getItem " + position);
            if (fragmentCache == null) {
                fragmentCache = new HashMap<>();
            }
            Fragment frag = fragmentCache.get(position);
            if (frag != null) {
                return frag;
            }

            Bundle args = new Bundle();
            // The page receives its own index under "bundleKeyPosition", for example 1 for the
            // premium page. Other positions get no such key.
            switch (position) {
                case basicPageIndex:
                    args.putInt("bundleKeyPosition", basicPageIndex);
                    break;
                case premiumPageIndex:
                    args.putInt("bundleKeyPosition", premiumPageIndex);
                    break;
            }

            // Each page also receives the card to resume at, so it can pass the value on.
            args.putInt("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", nextCardPosition);

            FeatureListFragment fragment = new FeatureListFragment();
            fragment.setArguments(args);
            fragmentCache.put(position, fragment);

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Checks up to 60 times whether the router reports a premium subscription, waiting 5 seconds
     * before each query, so it gives up after roughly 300 seconds plus query time.
     */
    private class SubscriptionPollTask extends FragmentAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            pollSubscription(60);
            blockUntilCompletion();
            return null;
        }

        /**
         * Recurses through the query callbacks, counting remaining down to 0. It ends by setting
         * the inherited completed flag: succeeded is true when the router turns premium and false
         * when the attempts run out.
         */
        private void pollSubscription(final int remaining) {
            final Context context = getApplicationContext();
            Logger.logDebug(TAG, "pollSubscription " + remaining);
            if (remaining <= 0) {
                completed = true;
                succeeded = false;
                return;
            }
            try {
                // An interrupted wait is logged, and the query still goes ahead for this attempt.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.logWarnThrowable(TAG, "interrupted before premium poll", e);
            }

            RouterUtils.querySubscriptionType(context, new RetryableCommand() {
                @Override
                public void onSuccess(String result) {
                    Logger.logDebug(TAG, "querySubscriptionType onSuccess " + result);
                    if (RouterUtils.isOnPremiumRouter(context)) {
                        completed = true;
                        succeeded = true;
                    } else {
                        // A successful query while the router is still not premium counts as a
                        // used attempt, the same as a failure.
                        pollSubscription(remaining - 1);
                    }
                }

                @Override
                public void onFailure(String result) {
                    Logger.logWarn(TAG, "querySubscriptionType onFailure " + result);
                    pollSubscription(remaining - 1);
                }
            });
        }

        /**
         * Runs whether or not polling succeeded. If the cached uxType is still not premium, it
         * reports the failure and stores premium anyway. It then clears the stack to the
         * onboarding pager, carrying nextCardPosition, or to home once onboarding is done.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Context context = getApplicationContext();

            String uxType = CircleUiUtils.getUxType(context);
            if (!"premium".equalsIgnoreCase(uxType)) {
                Logger.logWarn(TAG, "Subscription poll failed, forcing premium anyways");
                CrashReporter.reportException(new Exception("Subscription poll failed"));
                CacheDatabase.storeValue(context, "uxType", "premium");
            }

            boolean isOnboarded = CrashReporter.isOnboardingComplete(context);

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!isOnboarded) {
                intent.setClass(context, OBPagerActivity.class);
                intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", nextCardPosition);
            } else {
                intent.setClass(context, HomeActivity.class);
            }

            startActivity(intent);
            finish();
        }
    }

    /**
     * OK leads to acknowledging the purchases, and a user cancel is silently ignored. Every other
     * response code shows a try-again toast.
     */
    private void onBillingResult(BillingResult billingResult, List<Purchase> purchases) {
        final Context context = getApplicationContext();
        int responseCode = billingResult.getResponseCode();
        Logger.logDebug(TAG, "onBillingResult: responseCode: " + responseCode);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                PremiumBilling.acknowledgePurchases(context, purchases, billingClient,
                        acknowledgeBillingResult -> handleAcknowledgement(acknowledgeBillingResult));
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;
            default:
                PremiumBilling.showToast(context, R.string.toast_tryagainlater);
        }
    }

    /**
     * Only an OK acknowledgement refreshes the purchases and starts polling. Polling is posted to
     * the UI thread because it runs a fragment transaction.
     */
    private void handleAcknowledgement(BillingResult billingResult) {
        final Context context = getApplicationContext();
        int responseCode = billingResult.getResponseCode();
        Logger.logDebug(TAG, "onPurchaseAcknowledged: responseCode: " + responseCode);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            PremiumBilling.queryPurchases(context, billingClient);
            runOnUiThread(() -> startSubscriptionPolling());
        }
    }

    /**
     * Keeps to at most one running poll task, so repeated purchase callbacks don't start parallel
     * polling.
     */
    private void startSubscriptionPolling() {
        if (subscriptionPollTask != null && subscriptionPollTask.isRunning()) {
            Logger.logWarn(TAG, "startSubscriptionPolling task already running");
            return;
        }
        subscriptionPollTask = new SubscriptionPollTask();
        CircleUiUtils.addFragmentWithAnimation(getSupportFragmentManager(), pollListener,
                subscriptionPollTask);
    }

    /**
     * While the offer overlay is showing, Back only removes it and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (premiumFragment != null) {
            hidePremiumTrial();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obfeaturelist);

        // Reset so that onBackPressed and startSubscriptionPolling begin with no overlay and no
        // listener fragment.
        premiumFragment = null;
        pollListener = null;

        tabLayout = (TabLayout) findViewById(R.id.tlOBFeatureList);
        viewPager = (ViewPager) findViewById(R.id.pagerOBFeatureList);

        boolean isOnboarded = CrashReporter.isOnboardingComplete(getApplicationContext());
        // After onboarding, the tabs are hidden and one feature page with position 2 is laid over
        // the content. The tabs and pager are still built below.
        if (isOnboarded) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            Bundle args = new Bundle();
            args.putInt("bundleKeyPosition", 2);
            FeatureListFragment fragment = new FeatureListFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                    .commit();
        }

        // Without the extra, the next card defaults to the ordinal of CONFIRMADDPROFILE.
        nextCardPosition = getIntent().getIntExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD",
                Constants.OBCardRouter.CONFIRMADDPROFILE.ordinal());

        setupTabs();
        setupPager();

        TabLayout.Tab premiumTab = tabLayout.getTabAt(premiumPageIndex);
        premiumTab.select();
    }

    /**
     * Each call adds a new overlay and replaces the field. Only the most recent one is the one
     * that hidePremiumTrial removes.
     */
    public void showPremiumTrial(String productId, boolean introOffer) {
        premiumFragment = new PremiumTrialFragment(productId, introOffer);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                .add(android.R.id.content, premiumFragment)
                .commit();
    }

    public void hidePremiumTrial() {
        if (premiumFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                    .remove(premiumFragment)
                    .commit();
            // Cleared so that the next Back press falls through to the default behaviour.
            premiumFragment = null;
        }
    }

    /**
     * Reuses a connected, ready client when there is one. Otherwise it connects a new client whose
     * purchase updates go to onBillingResult, and then starts the flow.
     */
    public void startPremiumPurchase(String productId) {
        final Context context = getApplicationContext();
        if (billingClient != null && billingClient.isReady()) {
            Logger.logDebug(TAG, "startPremiumPurchaseFlow() billingClient isReady");
            PremiumBilling.startSubscriptionFlow(context, productId, billingClient, this);
        } else {
            PremiumBilling.connectBillingClient(context, new BillingCallback<BillingClient>() {
                @Override
                public void onFailure(Throwable t) {
                    Logger.logDebug(TAG, "startPremiumPurchaseFlow: onFailure: " + t.getMessage());
                    PremiumBilling.showToast(context, R.string.toast_tryagainlater);
                }

                @Override
                public void onSuccess(BillingClient client) {
                    Logger.logDebug(TAG, "startPremiumPurchaseFlow() success");
                    // The old client's connection is ended before it is replaced, so that only one
                    // connection stays open.
                    if (billingClient != null) {
                        billingClient.endConnection();
                    }
                    billingClient = client;
                    PremiumBilling.startSubscriptionFlow(context, productId, billingClient, OBFeatureListActivity.this);
                }
            }, (billingResult, purchases) -> onBillingResult(billingResult, purchases));
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug(TAG, "onDestroy");

        // Releases the billing connection that startPremiumPurchase kept open.
        if (billingClient != null) {
            Logger.logDebug(TAG, "billingClient endConnection");
            billingClient.endConnection();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Still on basic with a stored premium order id: a purchase is awaiting activation
        final Context context = getApplicationContext();
        String uxType = CircleUiUtils.getUxType(context);
        if ("basic".equalsIgnoreCase(uxType) &&
                Validation.isNotBlank(CacheDatabase.getValue(context, "premiumOrderId"))) {
            boolean pollRunning = (subscriptionPollTask != null && subscriptionPollTask.isRunning());
            if (pollRunning) {
                Logger.logWarn(TAG, "Activity result not received after IAB prompt");
                startSubscriptionPolling();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

}
