/*
 * Hosts the main signed-in screen: a drawer menu whose rows and a top-right icon swap section
 * fragments into one container, with animated titles that follow the shown section. onCreate binds
 * the views, wires the listeners, pushes account and device attributes to the Intercom messaging
 * SDK and shows the home section. onResume runs time-throttled checks for crash reports, push
 * tokens and app updates, then handles pending deep links. currentFragment and currentSection are
 * shared by navigation, title animation, the top-right icon and back handling. Fragments report
 * long-running work through setSyncUiTask and setSyncFragment so that back presses are held while
 * that work runs.
 */
package com.telleria.circlehome.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.DeepLinkHandler;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.IntercomEventLogger;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;
import com.telleria.circlehome.utils.Validation;
import com.google.android.material.navigation.NavigationView;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

/**
 * Also receives the save and cancel callbacks of the timed pause dialog, turning a saved duration
 * into a pause request that runs behind a loading fragment.
 */
public class HomeActivity extends FadeTransitionActivity 
        implements TimedPauseFragment.TimedPauseDialogListener {

	private static final String TAG = HomeActivity.class.getName();
		
	/**
	 * Static, so it lives for the whole process rather than one activity instance. Zero means no
	 * update prompt has been shown yet; any other value blocks further prompts.
	 */
	public static long lastUpdatePromptTime = 0;
			
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	
	private ImageView topRightIcon;
	private ImageView hamburgerIcon;
	private TableRow homeRow;
	private TableRow devicesRow;
	private TableRow manageRow;
	private TableRow helpRow;
	private TableRow premiumRow;
	private TextView devicesTitle;
	private TextView manageTitle;
	private TextView pausedTitle;
	private ImageView titleImage;
	/**
	 * Read at click time by the hamburger and top-right icon listeners; changed through
	 * setMenuEnabled.
	 */
	private boolean menuOptionsEnabled;
	/**
	 * Set by customizeUX from the UX type; chooses between the premium and devices variants of the
	 * top-right icon and the premium row's visibility.
	 */
	private boolean isBasic;    
	
	/**
	 * Registered by fragments through setSyncUiTask; while it is neither cancelled nor finished,
	 * onBackPressed refuses to navigate.
	 */
	private FragmentAsyncTask syncUiTask;
	private SyncLoadingFragment syncFragment;
	/**
	 * The section fragment in container_home; its "section_number" argument drives animateTitle,
	 * and its type drives updateTopRightIcon and deep-link and pause handling.
	 */
	private SectionFragment currentFragment;
    /**
     * Loops the cross-fade between the paused text and the title image; built only for the home
     * section while the cached mode is pause.
     */
    private ValueAnimator pauseAnimator;

    private TableRow addProfileRow;

	/**
	 * 1 means home, where back leaves for the launcher; any other value makes back return to home.
	 */
	private int currentSection;
	
	/**
	 * Created once on the first blocked back press and reused, so repeated presses reshow the same
	 * toast instead of stacking new ones.
	 */
	private Toast waitToast;
	
	// Animate given view in/out
    private ValueAnimator fadeView(View view, boolean show) {
        final View mView = view;
        final Object vTag = mView.getTag();
        // If the view's tag holds a ValueAnimator it is cancelled first, so that an older animator
        // does not keep writing alpha alongside the new one.
        if (vTag != null) {
            if (vTag instanceof ValueAnimator) {
                ValueAnimator va = (ValueAnimator) vTag;

                // Cancel ongoing animation
                if (va != null) {
                    va.cancel();
                }
            }
        }
        float destAlpha = show ? 1f : 0f;
        ValueAnimator anim = ValueAnimator.ofFloat(view.getAlpha(), destAlpha);
        anim.setDuration(300L);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
        // Copies each animated value to the view, since the animator itself has no target
        // property.
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                mView.setAlpha(alpha);
            }
        });
        anim.start();

        return anim;
    }

    /**
     * Cancels only a running animator and leaves the field set, so onRestart can still see that
     * one existed.
     */
    private void stopPauseAnimation() {
        if (pauseAnimator != null) {
            if (pauseAnimator.isRunning()) {
                pauseAnimator.cancel();
            }
        }
    }
	
	/**
	 * Fallback after the update check reports no update, fails or returns nothing: a cached API
	 * incompatibility still leads to a non-mandatory update prompt, subject to the
	 * once-per-process gate.
	 */
	private void checkApiIncompatibility() {
		Logger.logDebug(TAG, "checkForApiIncompatibility");
		CacheMediator cache = CacheMediator.getInstance();
		if(cache.apiIncompatibilityExists()) {
			Logger.logDebug(TAG, "checkForApiIncompatibility exists startAppUpdateDialog");
			showAppUpdatePrompt(false); 
		}
		
	}
	
	/**
	 * Acts only when the intent differs from the last one handled and holds a valid link. The
	 * intent is recorded so the same intent is not handled again on the next resume. The home
	 * fragment gets a pending flag to handle it later; any other section is handled right away.
	 */
	private void checkDeepLink() {
		DeepLinkHandler deeplinkHandler = DeepLinkHandler.getInstance();
		Intent intent = getIntent();
		boolean differentIntent = deeplinkHandler.checkForDeepLink(intent);
		boolean validLinkExists = deeplinkHandler.validLinkExists(intent, getApplicationContext());
		Logger.logDebug(TAG, "checkForDeepLink differentIntent=" + differentIntent + ", validLinkExists=" + validLinkExists);
		
		if(differentIntent && validLinkExists) {
			deeplinkHandler.setLastIntent(intent);
			deeplinkHandler.setHandleDeepLink(true);
			
			if(currentFragment instanceof HomeFragment) {
				((HomeFragment) currentFragment).setDeepLinkPending(true);
			} else {
				deeplinkHandler.handleDeepLink(this);
			}
		}
	}
	
	/**
	 * Case-insensitive match of the cached mode against "Pause". Because the constant is the
	 * receiver, a null mode gives false, but the cached overall status itself must not be null.
	 */
	private boolean isPauseEnabled() {
        CacheMediator cacheMediator = CacheMediator.getInstance();
        OverallCircleStatus overallStatus = cacheMediator.getCachedOverallStatus();
        String mode = overallStatus.getMode();
        boolean pauseEnabled = "Pause".equalsIgnoreCase(mode);
        Logger.logDebug(TAG, "pauseEnabled: " + pauseEnabled);
		return pauseEnabled;
	}
	
	/**
	 * Always returns the same placeholder and performs no location lookup.
	 */
	private String getCityName() {
		String cityName = "";

		// Location-based city lookup is not used
		Logger.logDebug(TAG, "Permission needed for location to register city in intercom");
		cityName = "Unknown City - Not permitted";

		return cityName;
	}
	
	/**
	 * Dereferences the row fields, so it must run after onCreate has found the views.
	 */
	private void setClickListeners() {

            homeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHomeSection();
                }
            });

            addProfileRow.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {

                // Circle firmware older than 1.4.0 uses the legacy add profile flow
                if(CircleUiUtils.isCircleFirmwareOlderThan("1.4.0")) {
                  showLegacyAddProfile();
                  return;
                }

                // Check if the router by profiles
                Context context = getApplicationContext();
                // The profile cap applies only when the app is on the router.
                boolean is_by_profiles  = RouterUtils.isOnRouter(context);
                if (is_by_profiles) {
                  int profile_count = CacheMediator.getInstance().getCachedProfileCount();
                  // Check if there are too many profiles configured
                  if (profile_count > 13) {
                    // Error dialog whose OK button only dismisses it; the return after it keeps
                    // the add screen from opening.
                    showConfirmDialogRes(R.string.ngmaxprofileserror,
                            R.string.ngmaxprofileserror_msg,
                            R.string.ok_allcaps,
                            0,
                            new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                              }
                            },
                            null);

                    return;
                  }
                }

                // Create and start activity to add new profile
                Intent intent = new Intent();
                intent.setClass(context, AddProfileActivity.class);
                startActivity(intent);
              }
            });


            devicesRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDevicesSection();
                }
            });

            manageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fragment section 4 makes animateTitle show the manage title. Any
                    // currentSection other than 1 means back returns home.
                    currentSection = 3;
                    currentFragment = SectionFragment.newForSection(4);
                    showCurrentFragment();
                    drawerLayout.closeDrawer(Gravity.START);
                }
            });

            helpRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the help page through ACTION_VIEW, leaving the choice of app to the
                    // system.
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://help.vendor.example/"));
                    startActivity(browserIntent);
                }
            });

            premiumRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares openFeatureList with the premium top-right icon; only the logged
                    // event type differs.
                    openFeatureList();
                    AppEventProxy.logEvent(AppEventProxy.EventType.CLICK_HOMEMENUPREMIUM);
                }
            });

	}
	
	/**
	 * Reacts to the presence of the "crashOccurred" value. Prompts are throttled to one per six
	 * hours through "lastCrashReportTime", which defaults to 0, so the first crash always prompts.
	 */
	private void checkCrashReport() {
		Context context = getApplicationContext();
		
		// Check if app crashed last time it was run
		String crashOccurred = CacheDatabase.getValue(context, "crashOccurred");
		if(crashOccurred != null) {
			long currentTime = System.currentTimeMillis();
			long lastShowTime = CacheDatabase.getLongValue(context, "lastCrashReportTime", 0);
            long delta = currentTime - lastShowTime;
            // 6 × 60 × 60 × 1000 ms. Example: a prompt 2 hours ago gives delta 7,200,000, which is
            // under 21,600,000, so the method returns without prompting.
            long sixHours = 21600000L;
			if(delta < sixHours) {
				// user already asked in last 6 hours, do not ask for now
				Logger.logDebug(TAG, "Uncaught exception, prompting user before 6hr time limit");
                Logger.logDebug(TAG, "delta="+delta);
				return;
			}
			Logger.logDebug(TAG, "Crash occurred last time app was open");
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ConfirmCrashReportActivity.class);
			String updatedValue = String.valueOf(currentTime);
			// Stored before the activity starts, so the call from onResume that follows onCreate
			// sees a fresh time and does not prompt a second time.
			CacheDatabase.storeValue(context, "lastCrashReportTime", updatedValue);
			Logger.logDebug(TAG, "Started activity");
			startActivity(intent);
		}
	}
	
	private void requestNotificationPermission() {
		// Runtime notification permission exists only from API 33; on older versions nothing is
		// requested.
		if (Build.VERSION.SDK_INT >= 33) {
			int notificationPermissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS);
			if (notificationPermissionGranted == PackageManager.PERMISSION_GRANTED) {
				// Already granted
			} else {
				// Requesting the permission
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.POST_NOTIFICATIONS;
				// Request code 69 is passed to the framework's permission request.
				requestPermissions(permissions, 69);
			}
		}
	}
	
	/**
	 * Needs currentFragment set and carrying arguments, since animateTitle reads them. replace()
	 * removes every fragment in container_home, including any sync loading fragment added there.
	 * The menu, overlay, snackbar and icon are then refreshed for the new section.
	 */
	private void showCurrentFragment() {
		// Animate title for the current section
    	animateTitle();
    	getSupportFragmentManager().beginTransaction()
        	.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
        	.replace(R.id.container_home, currentFragment)
        	.commit();
		invalidateOptionsMenu();
		refreshOverlayState();
		updateConnectionSnackbar();
		updateTopRightIcon();
	}
	
    // Register event handlers for intercom
    private void registerEventHandlers() {
    	Logger.logDebug(TAG, "registerEventHandlers");
    	registerIntercomUser();
	}

    /**
     * Needs the cached admin account info to be non-null; a null email only logs an error. Visible
     * attributes carry just the name, while the rest is nested under "custom_attributes". Each SDK
     * step has its own try block, so a failure in init, register or update is logged and the next
     * step still runs.
     */
    private void registerIntercomUser() {    	
    	CacheMediator cacheMediator = CacheMediator.getInstance();
    	AdminAccountInfo adminInfo = cacheMediator.sAdminAccountInfo;
    	String email = adminInfo.email;
    	String name = adminInfo.name;

		if(email != null) {
			Map<String, Object> userAttributesMap = new HashMap<String, Object>();
			Map<String, Object> customAttributesMap = new HashMap<String, Object>();
            HashMap<String, Object> customVisibleMap = new HashMap<>();
			
			Context context = getApplicationContext();
			cacheMediator = CacheMediator.getInstance();
			OverallCircleStatus status = cacheMediator.getCachedOverallStatus();

			// Register user info, Android device info, and Circle device info
			String deviceId = CacheDatabase.getDeviceId(context);
			String model = android.os.Build.MODEL;
			String osVersion = android.os.Build.VERSION.RELEASE;
			String mobile = cacheMediator.sAdminAccountInfo.phone;

			String location = getCityName();
			
			// Get Circle FW version
			String circleFW = status.getFWVersion();
			// A null firmware version is sent as "Unknown" rather than left out.
			if(circleFW == null) {
				circleFW = "Unknown";
			}
		
			// Get app version from manifest
			String appVersion = "";
			// Any NameNotFoundException is reported, and the version is sent as "unknown".
			try {
				appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.logWarnThrowable(TAG, "Error getting app version from manifest ", e); 
            	CrashReporter.reportException(e);
            	appVersion = "unknown";
			}

            //***** user-visible attributes *****
            customVisibleMap.put("name", name);

			//***** custom attributes (not user-visible) *****
            customAttributesMap.put("android_app_name", "Circle Home for Android v" + appVersion);
			customAttributesMap.put("android_app_version", appVersion);
			customAttributesMap.put("android_app_device_name", model); 
			customAttributesMap.put("android_os_version", osVersion);
			customAttributesMap.put("android_device_id", deviceId);
			customAttributesMap.put("circle_device_id", deviceId);
			customAttributesMap.put("circle_firmware_version", circleFW);
			customAttributesMap.put("mobile_number", mobile);
			customAttributesMap.put("total_devices", cacheMediator.getCachedDevices().size());
			customAttributesMap.put("profiles_count", cacheMediator.getUserProfileCount());
			// Needs a cached profile with id "0"; its device count is sent.
			customAttributesMap.put("home_profile_devices", cacheMediator.getCachedProfile("0").getDeviceList().size());
			customAttributesMap.put("avg_total_timelimit", cacheMediator.getAvgTotalTimeLimit());
			customAttributesMap.put("avg_count_of_timelimits", cacheMediator.getAvgTimeLimitCount());
			customAttributesMap.put("avg_count_of_filters", cacheMediator.getAvgFilterCount());
			customAttributesMap.put("avg_count_of_offtimes", cacheMediator.getAvgOffTimeCount());
			customAttributesMap.put("avg_count_of_devices_per_profile", cacheMediator.getAvgDeviceCountPerProfile());
			boolean promoEmailOptOut = CrashReporter.isEmailMarketingOptOut(context);

			// Sent as the strings "true" or "false", not as a boolean.
			customAttributesMap.put("email_marketing_opt_out", promoEmailOptOut ? "true" : "false");

			// Store subscription type
			String subscription = CacheDatabase.getValue(context, "subscription");
			if(subscription != null) {
				customAttributesMap.put("circle_subscription", subscription);
			}

			String hwModel = CacheDatabase.getValue(context, "hwModel");
            String hwVendor = CacheDatabase.getValue(context, "hwVendor");
            String hwSerial = CacheDatabase.getValue(context, "hwSerial");

			// Missing hardware values become "na", so all three hardware attributes are always
			// sent.
			hwModel = !Validation.isPresentAndNotNull(hwModel) ? "na" : hwModel;
            hwVendor = !Validation.isPresentAndNotNull(hwVendor) ? "na" : hwVendor;
            hwSerial = !Validation.isPresentAndNotNull(hwSerial) ? "na" : hwSerial;

			customAttributesMap.put("circle_hardware_model", hwModel);
            customAttributesMap.put("circle_hardware_vendor", hwVendor);
            customAttributesMap.put("circle_hardware_serial", hwSerial);

			// Purchase-related info
			String ngPremPurchaseDate = CacheDatabase.getValue(context, "ngPremiumPurchaseDate");
			// The sign-up dates and order history that follow are added only when present, so
			// absent keys are omitted instead of sent empty.
			if(Validation.isPresentAndNotNull(ngPremPurchaseDate)) {
				customAttributesMap.put("circle_premium_signup_date", ngPremPurchaseDate);
			}
			String ngPremAnnualPurchaseDate = CacheDatabase.getValue(context, "ngPremiumAnnualPurchaseDate");
			if(Validation.isPresentAndNotNull(ngPremAnnualPurchaseDate)) {
				customAttributesMap.put("circle_premium_annual_signup_date", ngPremAnnualPurchaseDate);
			}

			String ngBasicPurchaseDate = CacheDatabase.getValue(context, "ngBasicSignUpDate");
			if(Validation.isPresentAndNotNull(ngBasicPurchaseDate)) {
				customAttributesMap.put("circle_basic_signup_date", ngBasicPurchaseDate);
			}

			String circlePurchaseDate = CacheDatabase.getValue(context, "circleSignUpDate");
			if(Validation.isPresentAndNotNull(circlePurchaseDate)) {
				customAttributesMap.put("circle_home_signup_date", circlePurchaseDate);
			}

			// Share order history
			String gpOrderHistory = CacheDatabase.getValue(context, "purchaseHistory");
			if(Validation.isPresentAndNotNull(gpOrderHistory)) {
				customAttributesMap.put("gpa_orderhistory", gpOrderHistory);
			}

			// The fixed value from getCityName contains "Unknown", so this condition holds and the
			// city attribute is sent.
			if(location != null && location.contains("Unknown")) {
				customAttributesMap.put("city", location);
			}			

			String adminDeviceId = CacheDatabase.getValue(context, "deviceID");
            String androidDeviceName = Build.MODEL;
            String manufacturerName = Build.MANUFACTURER;
            Logger.logDebug(TAG, "admin deviceId=" + adminDeviceId);
			if(Validation.isPresentAndNotNull(adminDeviceId)) {
				// Combined as id, manufacturer and model, e.g. "<id>, <maker>, <model>", only when
				// a stored device id exists.
				customAttributesMap.put("android_device_info", adminDeviceId + ", " + manufacturerName + ", " + androidDeviceName);
			}
			// Custom attributes go nested under one key of the outer map passed to the second
			// update.
			userAttributesMap.put("custom_attributes", customAttributesMap);

			Logger.logDebug(TAG, "Registering intercom user session for email: " + email);
			
			// init intercom
			try {
				CircleHomeApplication.initIntercom(this.getApplication());
			} catch(Exception e) {
				Logger.logDebug(TAG, "initializeIntercom error");
			}

			// register intercom user
			try {
				// The user is identified by email plus the device id from CacheDatabase.
				Registration registration = new Registration().withEmail(email).withUserId(deviceId);
				Intercom.client().registerIdentifiedUser(registration);
				// Marked registered only if registerIdentifiedUser returns without throwing.
				IntercomEventLogger.setRegistered(true);
			} catch(Exception e) {
				Logger.logDebug(TAG, "registerIdentifiedUser error");
			}

			// update intercom user
			try {
				UserAttributes userAttributes =
						new UserAttributes.Builder()
                .withCustomAttributes(customVisibleMap)
						.build();

                UserAttributes customAttributes =
                        new UserAttributes.Builder()
                                .withCustomAttributes(userAttributesMap)
                                .build();

				// Two updates: the visible name first, then the nested custom attributes.
				Intercom.client().updateUser(userAttributes);
                Intercom.client().updateUser(customAttributes);
			} catch(Exception e) {
				Logger.logDebug(TAG, "updateUser error");
			}

		} else {
			// Log warning and bypass register
			Logger.logError(TAG, "Cannot register with intercom - null email");
		}
	}
	
	/**
	 * Picks one of three modes. The devices fragment gets a help icon that opens HelpActivity;
	 * otherwise a basic UX gets the premium icon and shows the premium row, and any other UX gets
	 * the devices icon and hides it. The listener is replaced on every call, and each checks
	 * menuOptionsEnabled at click time. On the devices fragment the premium row keeps whatever
	 * visibility it had.
	 */
	private void updateTopRightIcon() {
		if(currentFragment instanceof DevicesFragment) {
			topRightIcon.setImageResource(R.drawable.ic_help_blue);
			topRightIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!menuOptionsEnabled) {
						Logger.logDebug(TAG, "mImgTopRight onClick menuoptions disabled");
						return;
					}

					Intent intent = new Intent();
					// The header and body text are passed as extras for HelpActivity to display.
					intent.setClass(getApplicationContext(), HelpActivity.class);
					intent.putExtra("com.telleria.circlehome.EXTRA_HELPHEADER", getString(R.string.devicelist_header));
					intent.putExtra("com.telleria.circlehome.EXTRA_HELPBODY", getString(R.string.devicelist_body));
					startActivity(intent);	
				}
			});
		} else {
			if(isBasic) {
			    // Show premium menu icon
                topRightIcon.setImageResource(R.drawable.ic_premiumsub);
			    topRightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!menuOptionsEnabled) {
                            Logger.logDebug(TAG, "mImgTopRight onClick menuoptions disabled");
                            return;
                        }
                        openFeatureList();
                        AppEventProxy.logEvent(AppEventProxy.EventType.CLICK_HOMEPREMIUM);
                    }
                });
                premiumRow.setVisibility(View.VISIBLE);
			} else {
                // Show devices menu icon
                topRightIcon.setImageResource(R.drawable.ic_devices_blue);
                topRightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!menuOptionsEnabled) {
                            Logger.logDebug(TAG, "mImgTopRight onClick menuoptions disabled");
                            return;
                        }
                        showDevicesSection();
                    }
                });
                premiumRow.setVisibility(View.GONE);
            }
		}
	}
	
	/**
	 * Shared by the devices drawer row and the devices top-right icon; closes the drawer after
	 * swapping.
	 */
	private void showDevicesSection() {
		currentSection = 3;
        currentFragment = SectionFragment.newForSection(3);
    	showCurrentFragment();
        drawerLayout.closeDrawer(Gravity.START);		
	}
	
	/**
	 * Always builds a new home fragment instance, which recreateProfilePhotosFragment relies on.
	 */
	private void showHomeSection() {
		currentSection = 1;
    	currentFragment = SectionFragment.newForSection(1);
    	showCurrentFragment();
        drawerLayout.closeDrawer(Gravity.START);		
	}
	
    /**
     * The timestamp serves only as a zero or non-zero flag. The first call in a process shows the
     * prompt; later calls, even with appUpdateRequired true, only log.
     */
    private void showAppUpdatePrompt(boolean appUpdateRequired) {
        if(lastUpdatePromptTime == 0) {
            lastUpdatePromptTime = System.currentTimeMillis();
            Intent confirmUpdateIntent = new Intent();
            confirmUpdateIntent.setClass(this, ConfirmAppUpdateActivity.class);
            // Tells ConfirmAppUpdateActivity whether the update is mandatory.
            confirmUpdateIntent.putExtra("com.telleria.circlehome.EXTRA_REQUIRED", appUpdateRequired);
            startActivity(confirmUpdateIntent);
        } else {
        	// already asked user to update
        	Logger.logDebug(TAG, "Already asked user to update, not asking again.");
        }
	}
	
	/**
	 * Reads the update-check response by substring. "NOUPDATE" is tested first, so a response
	 * containing both it and "REQUIRED" counts as no update. Failure or a blank response falls
	 * back to the API incompatibility check; an unrecognised non-blank response only logs.
	 */
	class AppUpdateCheckCallback extends RetryableCommand {
		
		protected boolean updateFound = false; 
		
		@Override
		public void onFailure(String reason) {
            Logger.logDebug(TAG, "checkForAppUpdate onFailure " + reason);
            checkApiIncompatibility();
        }
        
		@Override
        public void onSuccess(String response) {
        	Logger.logDebug(TAG, "checkForAppUpdate onSuccess " + response);
        	if(response != null && !(response.trim().isEmpty())) {
        		if(response.contains("NOUPDATE")) {
        			Logger.logDebug(TAG, "checkForAppUpdate NOUPDATE");
        			checkApiIncompatibility();
        		} else if(response.contains("REQUIRED")) {
            		Logger.logDebug(TAG, "checkForAppUpdate REQUIRED");
            		updateFound = true;
            		showAppUpdatePrompt(true);
            	} else if(response.contains("RECOMMENDED")) {
            		Logger.logDebug(TAG, "checkForAppUpdate RECOMMENDED");
            		showAppUpdatePrompt(false);
            		updateFound = true;
            	} else {
            		Logger.logWarn(TAG, "checkForAppUpdate unhandled result " + response);
            	}
        	} else {
        		Logger.logWarn(TAG, "checkForAppUpdate invalid result");        		
        		checkApiIncompatibility();
        	}
        }

    }
	
	// Firmware below 1.4.0: the add-profile screen opens without the router profile-count check.
	private void showLegacyAddProfile() {
		// Opens the same AddProfileActivity as the newer path, without the profile-count check.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), AddProfileActivity.class);
		startActivity(intent);
	}

	private void openFeatureList() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), OBFeatureListActivity.class);
        startActivity(intent);
    }
	
	@Override
	public void onTimerCancelled(androidx.fragment.app.DialogFragment dialog) {
		// Cancelling the dialog only logs; no pause request is made.
		Logger.logDebug(TAG, "onDialogCancel");
	}

	@Override
	public void onTimerSaved(androidx.fragment.app.DialogFragment dialog, final int duration) {
		Logger.logDebug(TAG, "onDialogSave duration: " + duration);
		FragmentAsyncTask pauseTimerTask = new FragmentAsyncTask() {
			// by default, set to failure
            private boolean succeeded = false;
            // Volatile because the request callback may set it on another thread while
            // doInBackground polls it. The write to succeeded comes before the volatile write, so
            // it is visible once finished reads true.
            private volatile boolean finished = false;
            @Override
            protected void onPostExecute(Void result) {
            	super.onPostExecute(result);
            	// On success, CrashReporter records the pause update and a home fragment is told
            	// to refresh its pause state; failure changes nothing on screen.
            	if(succeeded) {
                    CrashReporter.onPauseUpdated(getApplicationContext());
            		if(currentFragment instanceof HomeFragment) {
        				((HomeFragment) currentFragment).setPauseUpdated(true);
            		} else {
            			Logger.logDebug(TAG, "frag not ProfilePhotosFragment instance");
            		}
        		}
            }
            @Override
            protected Void doInBackground(Void... params) {
            	// Reset at the start so each run waits for its own callback.
            	succeeded = false;
                finished = false;
                DeviceInfo adminDevice = DeviceInfo.getEditableInstance(getApplicationContext());
                CircleMediator.pauseDevice(getApplicationContext(), new RetryableCommand() {
					@Override
					public void onFailure(String message) {
						succeeded = false;
						finished = true;
					}
					@Override
					public void onSuccess(String message) {
						succeeded = true;
						finished = true;
					}
				}, adminDevice, String.valueOf(duration));

                // Wait until the pause request completes
                while(!finished) {
                	try {
                      Thread.sleep(300);
                    } catch (InterruptedException e) {
                      Logger.logDebug(TAG, "pauseTimerTask interrupt");
                    }
                }
            	return null;
            }
        };
                
    	androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
		// Any previous sync fragment is removed in the same transaction, so only one loading
		// overlay stays in the container.
		SyncLoadingFragment oldFragment = syncFragment;
		syncFragment = new SyncLoadingFragment(pauseTimerTask);				
		androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		if(oldFragment != null) {
			ft.remove(oldFragment);
		}
		// add() rather than replace() keeps the section fragment under the overlay. State-loss
		// commit avoids an exception if the dialog callback arrives after state was saved.
		ft.add(R.id.container_home, syncFragment).commitAllowingStateLoss();	
	}
	
	
	/**
	 * Reads "section_number" (default 1) from the current fragment's arguments, which must not be
	 * null. The matching title fades in and the others fade out; unknown ids leave the titles as
	 * they are.
	 */
	protected void animateTitle() {
        Bundle args = currentFragment.getArguments();
        int sectionId = args.getInt("section_number", 1);
		Logger.logDebug(TAG, "animateTitle sectionId " + sectionId);
        switch(sectionId) {
            case 1: // home
                fadeView(devicesTitle, false);
                fadeView(manageTitle, false);
                boolean pauseEnabled = isPauseEnabled();
                fadeView(pausedTitle, false);
                // Its end listener below starts the pause loop, so the loop begins only after the
                // 300 ms image fade-in.
                ValueAnimator showAnim = (ValueAnimator) fadeView(titleImage, true);
                if(pauseEnabled) {
                    // An older loop is cancelled before a new one replaces it, so two loops never
                    // drive the same views.
                    if (pauseAnimator != null) {
                        pauseAnimator.cancel();
                    }
                    // Keyframes 0, 0, 1, 1 hold each end for part of every 2-second pass, and
                    // reverse repeat swings back and forth forever.
                    pauseAnimator = ValueAnimator.ofFloat(0f, 0f, 1f, 1f);
                    pauseAnimator.setDuration(2000);
                    pauseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    pauseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    pauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float alpha = (Float) animation.getAnimatedValue();
                            pausedTitle.setAlpha(alpha);
                            // Paused text and title image get complementary alphas, so one shows
                            // as the other hides.
                            titleImage.setAlpha(1 - alpha);
                        }
                    });
                    showAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            pauseAnimator.start();
                        }
                    });
                } else {
                    // Leaving pause mode stops the loop, leaving the title image alone to take the
                    // home title.
                    stopPauseAnimation();
                }
                break;
            case 3: // devices
                fadeView(devicesTitle, true);
                fadeView(manageTitle, false);
                fadeView(titleImage, false);
                fadeView(pausedTitle, false);
                stopPauseAnimation();
                break;
            case 4:
                fadeView(devicesTitle, false);
                fadeView(manageTitle, true);
                fadeView(titleImage, false);
                fadeView(pausedTitle, false);
                stopPauseAnimation();
                break;
            default:
                break;
        }
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	return super.dispatchTouchEvent(event);
    }

	@Override
	protected boolean isLockDisabled() {
		// Tells FadeTransitionActivity that its lock stays in force on this screen.
		return false;
	}

	@Override
	public void customizeUX() {
		// "basic" in any letter case sets isBasic; any other value, including null, clears it. The
		// icon is refreshed at once.
		String uxType = CircleUiUtils.getUxType(getApplicationContext());
		Logger.logDebug(TAG, "customizeUX 1.2 uxType=" + uxType);
		if("basic".equalsIgnoreCase(uxType)) {
			isBasic = true;
		} else {
			isBasic = false;
		}
		Logger.logDebug(TAG, "customizeUX mIsBasic? " + isBasic);
        updateTopRightIcon();
	}
	
	/**
	 * Rebuilds the home section with a new fragment instance rather than reusing the current one.
	 */
	public void recreateProfilePhotosFragment() {
		Logger.logDebug(TAG, "recreateProfilePhotosFragment");
    	showHomeSection();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logDebug(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Request code 27 always opens ProfileActivity, whatever the result; a cancel is only
		// logged.
		if(requestCode == 27) {
			if(resultCode == Activity.RESULT_CANCELED) {
				Logger.logDebug(TAG, "onActivityResult canceled " + requestCode);
			}
			// display profile activity
			Intent nfcAddedIntent = new Intent();
			nfcAddedIntent.setClass(getApplicationContext(), ProfileActivity.class);
			startActivity(nfcAddedIntent);
			return;
		}
		else if (currentFragment != null) {
			// Other results go to the current fragment and skip the superclass; the superclass
			// runs only when no fragment is set.
			currentFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
    public void onBackPressed() {
		Logger.logDebug(TAG, "onBackPressed");
	    // Prevent user from leaving while still busy syncing
        if(syncUiTask == null) {
            // syncUiTask is null
            Logger.logDebug(TAG, "mSyncUITask null");
        }
        else {
            // mSyncUITask is not null
            Logger.logDebug(TAG, "mSyncUITask status" + syncUiTask.getStatus());
            Logger.logDebug(TAG, "mSyncUITask isCancelled" + syncUiTask.isCancelled());
        }

      	// Needs syncFragment set while the task runs, because it is dereferenced here.
      	if((syncUiTask != null) && (!syncUiTask.isCancelled()) && (syncUiTask.getStatus() != AsyncTask.Status.FINISHED)) {
            Logger.logDebug(TAG, "onBackPressed for restore fragment");
            syncFragment.animateBackPress();
            if(waitToast == null) {
                waitToast = Toast.makeText(getApplicationContext(), R.string.toast_waitforcircle, Toast.LENGTH_LONG);
            }
            waitToast.show();
        }
        else if(currentSection == 1) {
			// go to the Android home screen
            Logger.logDebug(TAG, "back in app home screen, going to home screen");
            // Sends the user to the launcher, leaving this activity in the background instead of
            // destroying it.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            Logger.logDebug(TAG, "back in home screen, switching to home fragment.");
            showHomeSection();
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Context context = getApplicationContext();
		
		currentFragment = null;
		menuOptionsEnabled = true;
		
		// Views are looked up before setClickListeners and the hamburger listener, which
		// dereference them.
		setContentView(R.layout.activity_home);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_drawer);

        currentSection = -1;
        navigationView.setVerticalScrollBarEnabled(false);
        // Starts in home so that the first back press leaves for the launcher.
        currentSection = 1;
        
        // Init drawer menu views
        topRightIcon = (ImageView) findViewById(R.id.imgDevices);
        hamburgerIcon = (ImageView) findViewById(R.id.imgNavDrawerIcon);
        homeRow = (TableRow) findViewById(R.id.trHome);
        addProfileRow = (TableRow) findViewById(R.id.trAddProfile);
        devicesRow = (TableRow) findViewById(R.id.trDevices);
        manageRow = (TableRow) findViewById(R.id.trManage);
        helpRow = (TableRow) findViewById(R.id.trHelp);
        premiumRow = (TableRow) findViewById(R.id.trPremium);

        devicesTitle = (TextView) findViewById(R.id.txtTitleDevices);
        manageTitle = (TextView) findViewById(R.id.txtTitleManage);
        pausedTitle = (TextView) findViewById(R.id.txtTitlePaused);
        titleImage = (ImageView) findViewById(R.id.imgTitle);

        setClickListeners();

        hamburgerIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!menuOptionsEnabled) {
						Logger.logDebug(TAG, "mImgHamburger onClick menuoptions disabled");
						return;
					}

					drawerLayout.openDrawer(Gravity.START);
				}
			});

        // The hotspot password is sent only while not marked synced. Both callbacks only log, and
        // the log line after the call runs regardless of outcome.
        if(CrashReporter.isHotspotPasswordSynced(context) == false) {
           CircleMediator.updateHotspotPassword(context, new RetryableCommand() {

			@Override
				public void onFailure(String reason) {
					Logger.logDebug(TAG, "onFailure error: " + reason);
				}

				@Override
				public void onSuccess(String password) {
					Logger.logDebug(TAG, "onSuccess result: " + password);
				}	
			});

            Logger.logDebug(TAG, "Hotspot pw updated");
        }
        
        // Record that onboarding is complete
        CacheDatabase.storeValue(context, "onboardingComplete", "true");
        
		// Setup intercom and crashlytics
		registerEventHandlers();
		CircleHomeApplication.setCrashlyticsKeys(getApplicationContext());

        // Crash check and permission request come before the first section is shown; the home
        // section is installed last so its fragment is current for later calls.
        checkCrashReport();
        requestNotificationPermission();
        showHomeSection();
        
        AppEventProxy.logEvent(AppEventProxy.EventType.APP_LOAD);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
	

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Logger.logDebug(TAG, "onRestart");
        // Calls onLowMemory directly on each restart.
        onLowMemory();
        if (pauseAnimator != null) {
            if (isPauseEnabled()) {
                // With pause mode on, end() stops the looping cross-fade and sets its final value.
                pauseAnimator.end();
            }
        }
	}
	
	@Override
    protected void onResume() {
		super.onResume();

		// Router info is refreshed first on every resume.
		RouterUtils.refreshRouterInfo(getApplicationContext());
		
		// Hide keyboard when resuming activity
		CircleUiUtils.hideSoftKeyboard(this, drawerLayout);

        // Runs again on every resume; the six-hour stamp keeps it from prompting more than once in
        // that window.
        checkCrashReport();

        Context context = getApplicationContext();

        // Check if push token update is needed. Do this every 6 hours or when a valid
        // registration result does not exist.
        long milliSinceLastRegister = CacheDatabase.getLongValue(context, "lastPushRegistrationTime", 0);
        long currentTime = System.currentTimeMillis();
        long timeSinceRegister = currentTime-milliSinceLastRegister;
        String lastRegResult = CacheDatabase.getValue(context, "lastPushRegistrationResult");
        boolean pushTokenInvalid = !Validation.isPresentAndNotNull(lastRegResult);

        Logger.logDebug(TAG, "Time since last push registration: " + timeSinceRegister);
        Logger.logDebug(TAG, "Last push result: " + lastRegResult);
        // Requests when six hours have passed or no valid last result exists: 7 hours gives
        // 25,200,000 ≥ 21,600,000. The time is stored before the request, so a failed request
        // waits six hours unless the result is still missing.
        if(timeSinceRegister >= 21600000L || pushTokenInvalid) {
            CacheDatabase.storeValue(context, "lastPushRegistrationTime", String.valueOf(currentTime));
            context = getApplicationContext();
            CircleHomeApplication.requestPushToken(context);
        }

        // Same six-hour throttle for the update check, stamped before the request; its result
        // arrives through AppUpdateCheckCallback.
        long lastCheckTime = CacheDatabase.getLongValue(context, "lastAppUpdateCheckTime", 0);
        long timeSinceCheck = currentTime-lastCheckTime;
        Logger.logDebug(TAG, "Time since last update check: " + timeSinceCheck);
        if(timeSinceCheck >= 21600000L) {
            CacheDatabase.storeValue(context, "lastAppUpdateCheckTime", String.valueOf(currentTime));
            AppUpdateCheckCallback updateCheckCallback = new AppUpdateCheckCallback();
            CircleMediator.checkForAppUpdate(this, updateCheckCallback);
        }

        CircleUiUtils.setStatusBarColor(HomeActivity.this, getResources().getColor(R.color.blue));

        // Reveal messenger window
        try {
            // An IllegalStateException from the SDK is logged and resume continues.
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
        } catch (IllegalStateException ise) {
            Logger.logWarnThrowable(TAG, "Intercom.client().setInAppMessageVisibility", ise);
        }

        // Runs last, after the other resume checks.
        checkDeepLink();
	}
	
	// Disallow drawer menu access if busy activity is in progress
	public void setMenuEnabled(boolean enabled) {
		menuOptionsEnabled = enabled;
		// The flag changes even when the views are null; the drawer lock changes only when both
		// views exist. LOCKED_CLOSED keeps the drawer shut and stops swipe-open.
		if (navigationView != null && drawerLayout != null) {
			int lockMode;
			if(enabled) {
				lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
			}
			else {
				lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
			}
			drawerLayout.setDrawerLockMode(lockMode);
		}
	}

	/**
	 * Lets fragments register the loading fragment that onBackPressed animates; onTimerSaved also
	 * overwrites this field.
	 */
	public void setSyncFragment(SyncLoadingFragment fragment) {
        syncFragment = fragment;
    }

    /**
     * Registers the task that onBackPressed checks to decide whether back must wait.
     */
    public void setSyncUiTask(FragmentAsyncTask task) {
        syncUiTask = task;
    }
	
}
