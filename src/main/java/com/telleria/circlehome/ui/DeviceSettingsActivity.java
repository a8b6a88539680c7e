/*
 * Shows and edits the settings of the single device returned by DeviceInfo.getEditableInstance:
 * its name, MAC, manufacturer, owner, optional type and model, and a pause toggle with an optional
 * countdown timer. onResume fills the views from the cache via populateDeviceInfo, draws the pause
 * state via updatePauseUI and then attaches click listeners. Those listeners open rename,
 * owner-picker and remove-confirmation screens, whose results come back through onActivityResult
 * and start server requests. Each server request runs as a FragmentAsyncTask handed to a
 * SyncLoadingFragment added over the content. The pause requests also call disableClicks first and
 * call bindClickListeners again in their onPostExecute. currentOwner is shared state that
 * populateDeviceInfo sets and most other methods read.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.NGDeviceInfo;
import com.telleria.circlehome.model.PauseInfo;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.CommandFactory;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NameValuePair;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.utils.Validation;
import androidx.core.content.ContextCompat;
import app.support.CrashReporter;
import app.support.DeviceTypes;
import app.support.Logger;

import org.json.JSONObject;

/**
 * Implements TimedPauseDialogListener so the timer dialog opened by PauseTimerClickListener
 * reports back through onTimerCancelled and onTimerSaved.
 */
public class DeviceSettingsActivity extends ToolbarBaseActivity implements TimedPauseFragment.TimedPauseDialogListener {

    private static final String TAG = DeviceSettingsActivity.class.getName();
    private TextView deviceNameText;
    private TextView macText;
    /**
     * Owner profile of the edited device. It is reassigned from the cache on every
     * populateDeviceInfo call and replaced by the picked profile in onActivityResult. onResume,
     * updatePauseUI and the remove listener dereference it without a null check.
     */
    private CircleProfile currentOwner;
    private TextView oemText;
    private TextView ownerText;
    private TextView typeText;
    private TextView modelText;
    private TextView editNameText;
    private TextView removeText;

    private TextView pausedText;
    private ImageView pauseOnIcon;
    private ImageView pauseOffIcon;

    private View separator5;
    private View separator6;
    private View separator7;
    private ViewGroup ownerContainer;
    private ImageView ownerIcon;

    private TextView initialText;

    /**
     * Each of these fields holds the most recent task of its kind. A fresh task is created for
     * every request in onActivityResult or in the pause methods.
     */
    private FragmentAsyncTask removeDeviceTask;
    private FragmentAsyncTask displayNameTask;
    private FragmentAsyncTask pauseTask;

    private FragmentAsyncTask addDeviceTask;

    /**
     * Owner before the last reassignment in onActivityResult. While it is non-null, the add task
     * also sends a DELETE for this owner's link to the device. Nothing in this class clears it, so
     * later owner changes overwrite it instead of resetting it.
     */
    private CircleProfile previousOwner;

    private ImageView unpausedIcon;

    /**
     * Dims the device area while paused. Like dimLayer, it gets a pause_dim ColorDrawable in
     * onResume and is given the same dim animation in updatePauseUI.
     */
    private ImageView deviceDimLayer;

    // Used to determine if a color update has to be done for toolbar
    private boolean pauseActive;
    private ImageView pauseBadge;
    private ImageView pausedBg;

    private ImageView pauseTimerIcon;

    /**
     * A single shared instance that is attached to the timer icon only while the device is both
     * paused and timed. It is detached in every other state and by disableClicks.
     */
    private PauseTimerClickListener pauseTimerClickListener;

    private TextView pauseTimerText;
    /**
     * At most one timer ticks at a time: updatePauseUI cancels the previous one before building
     * another, and onPause cancels it as well.
     */
    private CountDownTimer pauseCountDownTimer;

    private ImageView dimLayer;
    /**
     * Latest loading fragment added by the pause methods. Only onTimerSaved removes the previous
     * one before adding a new one; the other methods just overwrite the field.
     */
    private transient Fragment currentFragment;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_devicesettings;
    }

    @Override
    protected void initContent() {
        // Looked up here in initContent rather than in onCreate. It is made visible immediately,
        // while its drawable is set later in onResume.
        dimLayer = (ImageView) findViewById(R.id.imgDimLayer);
        dimLayer.setVisibility(View.VISIBLE);
        // Left button
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Right button
        helpImage.setVisibility(View.VISIBLE);
        Context context = getApplicationContext();
        DeviceInfo device = DeviceInfo.getEditableInstance(context);
        // The help icon's colour follows the age category of the device's owner at the time
        // initContent runs.
        CircleProfile profile = CacheMediator.getInstance().getDeviceOwner(device);
        Drawable helpIcon = CircleUiUtils.getHelpIconForAgeCategory(context, profile.getAgeCategory());
        helpImage.setImageDrawable(helpIcon);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), HelpActivity.class);
                // HelpActivity reads the header and body text for this screen from these two
                // extras.
                i.putExtra("com.telleria.circlehome.EXTRA_HELPHEADER", getString(R.string.devicesettings_header));
                i.putExtra("com.telleria.circlehome.EXTRA_HELPBODY", getString(R.string.devicesettings_body));
                startActivity(i);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The findViewById lookups below run after super.onCreate, which must already have set the
        // layout, or they would return null.
        super.onCreate(savedInstanceState);

        // Items
        deviceDimLayer = (ImageView) findViewById(R.id.imgDeviceDimLayer);
        pauseOffIcon = (ImageView) findViewById(R.id.imgDevicePauseOff);
        pauseOnIcon = (ImageView) findViewById(R.id.imgDevicePauseOn);
        pauseBadge = (ImageView) findViewById(R.id.imgDevicePauseBadge);
        pausedBg = (ImageView) findViewById(R.id.imgDevicePausedBg);
        unpausedIcon = (ImageView) findViewById(R.id.imgDeviceUnpaused);
        deviceNameText = (TextView) findViewById(R.id.txtDeviceName);
        macText = (TextView) findViewById(R.id.txtDeviceMacAddressValue);
        oemText = (TextView) findViewById(R.id.txtDeviceOem);
        ownerText = (TextView) findViewById(R.id.txtDeviceDetailsOwner);
        ownerContainer = (ViewGroup) findViewById(R.id.assignedownercontainer);
        typeText = (TextView) findViewById(R.id.txtDeviceType);
        modelText = (TextView) findViewById(R.id.txtDeviceModel);
        editNameText = (TextView) findViewById(R.id.txtDeviceEditName);
        removeText = (TextView) findViewById(R.id.txtDeviceRemove);
        pausedText = (TextView) findViewById(R.id.txtDevicePaused);
        separator5 = findViewById(R.id.devicesettingssep5);
        separator6 = findViewById(R.id.devicesettingssep6);
        separator7 = findViewById(R.id.devicesettingssep7);

        ownerIcon = (ImageView) findViewById(R.id.imgDeviceDetailsOwnerIcon);

        initialText = (TextView) findViewById(R.id.txtInitialDeviceSettings);

        pauseTimerIcon = (ImageView) findViewById(R.id.imgDevicePauseTimer);
        pauseTimerText = (TextView) findViewById(R.id.txtDevicePauseTimer);
        // Starting at false means the first updatePauseUI snaps instantly when the device is
        // neither paused nor timed (false equals false, so duration 0). A device that is already
        // paused gets the default fade (false differs from true, so duration stays -1).
        pauseActive = false;
        pauseTimerClickListener = new PauseTimerClickListener();

        AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_DEVICESETTINGS);
    }

    /**
     * Opens the timed-pause dialog. The dialog's edit flag comes from the editable profile's
     * hasPauseTimer, not from the device. The user's choice returns through onTimerSaved or
     * onTimerCancelled.
     */
    private class PauseTimerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View _view) {
            TimedPauseFragment d = new TimedPauseFragment();
            Bundle args = new Bundle();
            CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
            args.putBoolean("com.telleria.circlehome.ARG_PAUSETIMER_EDIT", profile.hasPauseTimer());
            d.setArguments(args);
            d.show(getSupportFragmentManager(), "pausetimerdialog");
        }
    }

    @Override
    public void onTimerCancelled(DialogFragment dialog) {
        Logger.logDebug(TAG, "onDialogCancel");
    }

    @Override
    public void onTimerSaved(DialogFragment dialog, int duration) {
        Logger.logDebug(TAG, "onDialogSave duration: " + duration);
        final int _duration = duration;

        FragmentAsyncTask pauseTimerTask = new FragmentAsyncTask() {
            private boolean failed = false;
            private volatile boolean finished = false;

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Restores the listeners that disableClicks removed before this task started.
                bindClickListeners();
                if (failed) {
                    updatePauseUI();
                }
            }

            @Override
            protected Void doInBackground(Void... args) {
                failed = false;
                finished = false;
                // Send device pause timer to Circle servers
                DeviceInfo device = DeviceInfo.getEditableInstance(getApplicationContext());
                CircleMediator.setDevicePauseTimer(getApplicationContext(), new RetryableCommand() {

                    @Override
                    public void onFailure(String error) {
                        failed = false;
                        finished = true;
                    }

                    @Override
                    public void onSuccess(String result) {
                        failed = true;
                        finished = true;
                    }

                }, device, String.valueOf(_duration));

                // Wait for one of the callbacks
                while (!finished) {
                    try {
                        // Only a callback ends this loop. An interrupt is just logged, and polling
                        // resumes every 300 ms.
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                        Logger.logDebug(TAG, "pauseTimerTask interrupt");
                    }
                }

                return null;
            }
        };

        // Display "Please Wait" message while waiting for callback
        // Save current fragment to remove
        Fragment oldFragment = currentFragment;
        currentFragment = new SyncLoadingFragment(pauseTimerTask);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
        // Removing the previously tracked loading fragment in the same transaction keeps it from
        // staying stacked under the new one.
        if (oldFragment != null) {
            trans.remove(oldFragment);
        }
        trans.add(android.R.id.content, currentFragment)
                .commit();
        // Disable clicks
        disableClicks();

    }

    @Override
    public void customizeUX() {
        super.customizeUX();

        Context context = getApplicationContext();
        boolean onRouter = RouterUtils.isOnRouter(context);
        Logger.logDebug(TAG, "customizeUX isOnRouter=" + onRouter);
        if (onRouter) {
            typeText.setVisibility(TextView.VISIBLE);
            modelText.setVisibility(TextView.VISIBLE);
            separator5.setVisibility(View.VISIBLE);
            separator6.setVisibility(View.VISIBLE);
            separator7.setVisibility(View.GONE);

            // Precondition: on the router, the editable instance must be an NGDeviceInfo, or this
            // cast throws ClassCastException.
            NGDeviceInfo device = (NGDeviceInfo) DeviceInfo.getEditableInstance(getApplicationContext());

            String modelMsgFormat = getString(R.string.devicemodel);
            String model = device.getModel();
            // A blank or missing model hides both the model row and separator5.
            if (!Validation.isNotBlank(model)) {
                modelText.setVisibility(TextView.GONE);
                separator5.setVisibility(View.GONE);
            } else {
                String modelReplace = getString(R.string.textreplace_devicemodel);
                // The placeholder token from textreplace_devicemodel inside the devicemodel format
                // is replaced by the model string; every occurrence of the token is swapped.
                String modelValue = modelMsgFormat.replace(modelReplace, model);
                modelText.setText(modelValue);
            }

            String typeMsgFormat = getString(R.string.devicetype);
            int typeId = device.getTypeId();
            // DeviceTypes maps the numeric type id to a name. A blank result hides the type row
            // and separator6.
            final String deviceKind = DeviceTypes.getDeviceType(typeId);
            if (!Validation.isNotBlank(deviceKind)) {
                typeText.setVisibility(TextView.GONE);
                separator6.setVisibility(View.GONE);
                // separator7 appears on the router only when both rows are hidden. For example, a
                // blank model and a blank type leave separators 5 and 6 gone and 7 visible.
                if (modelText.getVisibility() == View.GONE) {
                    separator7.setVisibility(View.VISIBLE);
                }
            } else {
                String deviceTypeReplace = getString(R.string.textreplace_devicetype);
                String deviceTypeValue = typeMsgFormat.replace(deviceTypeReplace, deviceKind);
                typeText.setText(deviceTypeValue);
            }
        } else {
            // Off the router, neither row is shown, and separator7 alone closes the section.
            typeText.setVisibility(TextView.GONE);
            modelText.setVisibility(TextView.GONE);
            separator5.setVisibility(View.GONE);
            separator6.setVisibility(View.GONE);
            separator7.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches the screen's click listeners. The rename, owner and remove screens use request
     * codes 31, 32 and 33, which match the cases in onActivityResult. The timer icon is not bound
     * here; updatePauseUI attaches it.
     */
    private void bindClickListeners() {
        editNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(DeviceSettingsActivity.this, RenameDeviceActivity.class);
                startActivityForResult(i, 31);
            }
        });
        deviceNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag stores the current state as a Boolean, with null treated as true. Trace:
                // the first tap reads null, so true, and switches to false with horizontal
                // scrolling off. The next tap reads false and switches back to true with scrolling
                // on.
                Object tag = deviceNameText.getTag();
                boolean singleLine;
                if (tag == null)
                    singleLine = true;
                else
                    singleLine = (Boolean) tag;
                if (!singleLine) {
                    singleLine = true;
                    deviceNameText.setHorizontallyScrolling(true);
                } else {
                    singleLine = false;
                    deviceNameText.setHorizontallyScrolling(false);
                }
                deviceNameText.setTag(singleLine);

            }
        });
        ownerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(DeviceSettingsActivity.this, ProfileListActivity.class);
                startActivityForResult(i, 32);
            }
        });
        removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = DeviceInfo.getEditableInstance(getApplicationContext());
                Intent i = new Intent();
                i.setClass(DeviceSettingsActivity.this, ConfirmRemoveDeviceActivity.class);
                // Passes the owner's age colour to the confirmation screen, so currentOwner must
                // already be set by populateDeviceInfo.
                int ageColor = currentOwner.getColorForAgeCategory(getApplicationContext());
                i.putExtra("com.telleria.circlehome.EXTRA_COLOR", ageColor);
                startActivityForResult(i, 33);
            }
        });
        pauseOffIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
        pauseOnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
    }

    /**
     * Clears listeners while a pause request runs. bindClickListeners later restores all of them
     * except the timer icon, which only updatePauseUI reattaches.
     */
    private void disableClicks() {
        Logger.logDebug(TAG, "disableTouchForActivity");
        deviceNameText.setOnClickListener(null);
        ownerContainer.setOnClickListener(null);
        removeText.setOnClickListener(null);
        pauseOffIcon.setOnClickListener(null);
        pauseOnIcon.setOnClickListener(null);
        pauseTimerIcon.setOnClickListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back. Every item returns true, so no item falls through to the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must run first: it sets currentOwner, which the lines below and updatePauseUI
        // dereference.
        populateDeviceInfo();

        int ageCategoryColor = currentOwner.getColorForAgeCategory(getApplicationContext());
        // SRC_IN tints the unpaused icon's opaque pixels with the owner's age colour while keeping
        // its shape.
        unpausedIcon.setColorFilter(ageCategoryColor, PorterDuff.Mode.SRC_IN);

        int pauseTimerResId = currentOwner.getPauseTimerResIdForAgeLevel(getResources());
        pauseTimerIcon.setImageResource(pauseTimerResId);

        int dimColor = getResources().getColor(R.color.pause_dim);
        Drawable dimmer = new ColorDrawable(dimColor);
        deviceDimLayer.setImageDrawable(dimmer);
        dimLayer.setImageDrawable(new ColorDrawable(dimColor));

        // When the stored pauseActive already matches the device, this redraw snaps without
        // animation. This is typical when returning from another screen.
        updatePauseUI();
        bindClickListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops countdown ticks while the screen is not in the foreground. The next onResume
        // rebuilds the timer from the cached remaining time through updatePauseUI.
        if (pauseCountDownTimer != null) pauseCountDownTimer.cancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled result is ignored for every request code. The Intent data is read only in
        // case 32.
        if (resultCode == RESULT_CANCELED) return;

        final FragmentManager fragmentManager = getSupportFragmentManager();

        switch (requestCode) {
            case 32: {
                // Owner change: the cache is updated first (removed from the old owner, added to
                // the new one), and then the server is updated by the add task.
                DeviceInfo device = DeviceInfo.getEditableInstance(getApplicationContext());
                // Find old owner to remove the device from their list
                if (currentOwner == null) // Should be non-null but just in case
                    currentOwner = CacheMediator.getInstance().getDeviceOwner(device);

                // previousOwner keeps the old owner, so the add task can delete its link on the
                // server.
                currentOwner.removeDevice(device);
                previousOwner = currentOwner;
                final String newOwnerPid = data.getStringExtra("com.telleria.circlehome.EXTRA_PROFILE_PID");
                currentOwner = CacheMediator.getInstance().getCachedProfile(newOwnerPid);
                currentOwner.addDevice(device); // Add device to new owner's list
                // Asynchronously do a remote update to Circle servers
                addDeviceTask = createAddRelatedDeviceTask();
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                        .add(android.R.id.content, new SyncLoadingFragment(addDeviceTask))
                        .commit();

                break;
            }
            case 31: {
                // Rename result: the task sends whatever display name the editable device holds
                // when it runs.
                displayNameTask = createDisplayNameTask();
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                        .add(android.R.id.content, new SyncLoadingFragment(displayNameTask))
                        .commit();
                break;
            }
            case 33: {
                // Remove confirmed: the task deletes the device and finishes this activity when
                // done.
                removeDeviceTask = createRemoveDeviceTask();
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                        .add(android.R.id.content, new SyncLoadingFragment(removeDeviceTask))
                        .commit();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the text rows and the owner icon from the cache and reassigns currentOwner from the
     * editable device.
     */
    protected void populateDeviceInfo() {
        Context appContext = getApplicationContext();
        DeviceInfo editDevice = DeviceInfo.getEditableInstance(appContext);
        CacheMediator mediator = CacheMediator.getInstance();

        currentOwner = mediator.getDeviceOwner(editDevice);
        String displayName = editDevice.getDisplayName();
        deviceNameText.setText(displayName);
        // The device uid is what the MAC row displays.
        macText.setText(editDevice.getUid());

        initialText.setText(currentOwner.getInitial());
        String oemFormat = getString(R.string.deviceoem);
        String oemReplace = getString(R.string.textreplace_oem);
        String oem = editDevice.getManufacturer();
        // String.replace throws NullPointerException on a null replacement, so the manufacturer,
        // owner name and display name must be non-null here.
        String oemMsg = oemFormat.replace(oemReplace, oem);
        oemText.setText(oemMsg);

        String ownerFormat = getString(R.string.deviceowner);
        String ownerReplace = getString(R.string.textreplace_user);
        String ownerName = currentOwner.getName();
        String ownerMsg = ownerFormat.replace(ownerReplace, ownerName);
        ownerText.setText(ownerMsg);

        String editNameFormat = getString(R.string.deviceeditname);
        String editNameReplace = getString(R.string.textreplace_devicename);
        String editNameMsg = editNameFormat.replace(editNameReplace, displayName);
        editNameText.setText(editNameMsg);

        // Default padding of 4 dp on every side. The home profile below widens it to 6 dp on the
        // sides and 8 dp at the bottom.
        int iconPaddingDp = 4;
        int bottomPaddingDp = 4;
        // Profile id "0" is the home profile, "1" the devices profile
        if ("0".equals(currentOwner.getPid())) {
            ownerIcon.setImageResource(R.drawable.ic_home_white);
            bottomPaddingDp = 8;
            iconPaddingDp = 6;
        } else {
            if ("1".equals(currentOwner.getPid())) {
                ownerIcon.setImageResource(R.drawable.ic_devices);
            } else {
                Bitmap iconBitmap = currentOwner.getPhotoBitmap();
                // Without a photo, the icon is cleared and the owner's initial letter is shown in
                // its place. With a photo, the initial is hidden.
                if (iconBitmap == null) {
                    ownerIcon.setImageDrawable(null);
                    initialText.setVisibility(TextView.VISIBLE);
                } else {
                    Drawable d = CircleUiUtils.makeRoundDrawableForProfile(this, iconBitmap, currentOwner);
                    ownerIcon.setImageDrawable(d);
                    initialText.setVisibility(ImageView.INVISIBLE);
                }
            }
        }
        float bottomPadding = CircleUiUtils.dpToPx(getApplicationContext(), bottomPaddingDp);
        // The pixel values are cast to int, so any fractional pixel is dropped.
        int iconPadding = (int) CircleUiUtils.dpToPx(getApplicationContext(), iconPaddingDp);
        ownerIcon.setPadding(iconPadding, iconPadding, iconPadding, (int) bottomPadding);

        // The icon background is a flat shape coloured for the owner's age category.
        int flatIconResId = currentOwner.getFlatResIdForAgeCategory(getResources());
        ownerIcon.setBackgroundResource(flatIconResId);
    }

    /**
     * Saves pause or pause timer active state back to local cache and
     * server.  These are mutually exclusive operations.
     */
    protected void togglePause() {
        DeviceInfo device = DeviceInfo.getEditableInstance(getApplicationContext());
        // These statuses indicate different states of Pause control
        boolean deviceIsPaused = device.isPaused();
        boolean devicePauseTimerIsActive = device.hasPauseTimer();

        // If device is not paused, set the device to the pause mode to on
        // If device is paused without a pause timer, turn off the pause
        // If device is paused with a pause timer, both timer and pause state
        // need to be removed.  Both have remote backing records.
        // Else this should never be reached
        if (!deviceIsPaused && !devicePauseTimerIsActive) {
            updateRemotePause(true);
        } else if (deviceIsPaused && !devicePauseTimerIsActive) {
            updateRemotePause(false);
        } else if (deviceIsPaused && devicePauseTimerIsActive) {
            disablePauseAndDeleteTimer();
        } else {
            Logger.logDebug(TAG, "error should never occur");
        }
    }

    /**
     * Animates toolbar, pause circle toggle and mode status text
     */
    protected void updatePauseUI() {
        Context appContext = getApplicationContext();
        DeviceInfo device = DeviceInfo.getEditableInstance(appContext);
        // The device's two flags give four cases below. Each case picks fade-in or fade-out for
        // the dim layers and the on and off icons, sets the status text and manages the countdown.
        boolean paused = device.isPaused();
        boolean timerOn = device.hasPauseTimer();
        boolean isDevicesProfile = "1".equalsIgnoreCase(currentOwner.getPid());
        int statusColor = 0;
        int titleColorID = 0;
        String statusText;

        Animation dimAnimation;
        Animation onAnimation;
        Animation offAnimation;

        // A negative duration keeps the animations' default duration
        long duration = -1;
        boolean cachedPauseActive = pauseActive;
        // Zero duration makes the animations snap. For example, pauseActive true and paused true
        // means nothing changed, so there is no visible fade. A changed state keeps -1 and fades.
        if (cachedPauseActive == (paused || timerOn)) duration = 0;

        // Paused uses a blue toolbar, status bar and title. Every other state, including
        // timer-only, uses the owner's profile style and age colour.
        if (paused) {
            int toolbarResId = R.color.blue;
            int backgroundResId = R.color.pause_dim;
            Drawable navBtnBackground = CircleUiUtils.createRippleDrawableFromResources(appContext, backgroundResId, toolbarResId);
            statusColor = ContextCompat.getColor(getApplicationContext(), R.color.statusbarblue);
            titleColorID = ContextCompat.getColor(getApplicationContext(), R.color.blue);
            setStyleWithDrawable(toolbarResId, navBtnBackground, R.string.devicesettings);
        } else {
            statusColor = currentOwner.getColorForAgeCategory(getApplicationContext());
            titleColorID = statusColor;
            applyProfileStyle(currentOwner, R.string.devicesettings);
        }

        // Hide the UI for pausing and resuming for the devices profile
        if (isDevicesProfile) {
            pauseOnIcon.setVisibility(ImageView.GONE);
            pauseOffIcon.setVisibility(ImageView.GONE);
            pauseOnIcon.setOnClickListener(null);
            pauseOffIcon.setOnClickListener(null);
            pausedText.setVisibility(View.GONE);
        } else {
            pauseOnIcon.setVisibility(ImageView.VISIBLE);
            pauseOffIcon.setVisibility(ImageView.VISIBLE);
            pausedText.setVisibility(View.VISIBLE);
        }

        CircleUiUtils.setStatusBarColor(this, statusColor);
        deviceNameText.setTextColor(titleColorID);
        // Updated only after the comparison above, so the next call compares against the state
        // drawn now.
        pauseActive = paused || timerOn;
        if (pauseActive) {
            pauseOnIcon.bringToFront();
        } else {
            pauseOffIcon.bringToFront();
        }

        // Cancelled before branching, so a timer survives only where the paused-and-timed case
        // creates a new one.
        if (pauseCountDownTimer != null) pauseCountDownTimer.cancel();
        // Idle state: the dim layers and the on icon fade out, the off icon fades in, and the
        // timer controls are hidden and unbound.
        if (!paused && !timerOn) {
            Logger.logDebug(TAG, "updatePauseUI Not Paused and No Timer");
            dimAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            onAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            offAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

            pauseTimerIcon.setVisibility(ImageView.INVISIBLE);
            pauseTimerText.setVisibility(TextView.GONE);
            pauseTimerIcon.setOnClickListener(null);
            statusText = getString(R.string.pause_caps);
        } else if (paused && !timerOn) {
            dimAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            onAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            offAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            Logger.logDebug(TAG, "updatePauseUI Paused but No Timer");
            pauseTimerIcon.setVisibility(ImageView.INVISIBLE);
            pauseTimerText.setVisibility(TextView.GONE);
            pauseTimerIcon.setOnClickListener(null);
            statusText = getString(R.string.resume_caps);
        } else if (!paused && timerOn) {
            Logger.logDebug(TAG, "updatePauseUI Not Paused and Timer");
            dimAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            onAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            offAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            statusText = getString(R.string.pause_caps);
            duration = -1;
        } else {
            Logger.logDebug(TAG, "updatePauseUI Paused and Timer");
            dimAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            onAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            offAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            pauseTimerIcon.setVisibility(ImageView.VISIBLE);
            pauseTimerText.setVisibility(TextView.VISIBLE);
            pauseTimerIcon.setOnClickListener(pauseTimerClickListener);
            statusText = getString(R.string.resume_caps);
            if (pauseCountDownTimer != null) pauseCountDownTimer.cancel();
            //Attach activity to resume count down timer from cache value
            String deviceUid = device.getUid();
            CacheMediator mediator = CacheMediator.getInstance();
            PauseInfo pauseTimer = mediator.getCachedDevicePauseTimer(deviceUid);
            // Make count down timer from seconds to milli-seconds
            long timerLengthMillis = pauseTimer.getTimeRemainingSecs() * 1000L;
            long updateIntervalMillis = 1000;
            pauseCountDownTimer = new CountDownTimer(timerLengthMillis, updateIntervalMillis) {

                @Override
                public void onTick(long millisUntilFinished) {
                    pauseTimerText.setText(CircleUiUtils.formatElapsedTime(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    // Turn the device from pause mode back to filter mode
                    Logger.logDebug(TAG, "onFinish");
                    // Expiry only switches the cached mode to Filter and redraws; no server
                    // request is made from here.
                    device.setMode("Filter");
                    updatePauseUI();
                }
            }.start();
        }

        // Durations of 0 and above are applied; -1 keeps each animation's resource duration.
        if (0 <= duration) {
            dimAnimation.setDuration(duration);
        }
        // fillAfter holds each view at its final alpha, so faded-out icons stay hidden after the
        // animation ends.
        dimAnimation.setFillAfter(true);
        onAnimation.setFillAfter(true);
        offAnimation.setFillAfter(true);

        if (0 <= duration) {
            onAnimation.setDuration(duration);
            offAnimation.setDuration(duration);
            dimAnimation.setDuration(duration);
        }

        deviceDimLayer.startAnimation(dimAnimation);
        dimLayer.startAnimation(dimAnimation);
        pauseOnIcon.startAnimation(onAnimation);
        // For the devices profile, where both icons are hidden, the off icon shares the on
        // animation.
        pauseOffIcon.startAnimation(isDevicesProfile ? onAnimation : offAnimation);
        pauseBadge.startAnimation(onAnimation);
        pausedBg.startAnimation(onAnimation);

        pausedText.setText(statusText);

    }

    /**
     * removes pause timer remotely
     */
    protected void disablePauseAndDeleteTimer() {
        // Asks the server to drop both the pause and its timer. The background thread polls every
        // second for a callback. On success the UI redraws; on failure a toast appears. Nothing in
        // the cache is changed in this method.
        final DeviceInfo deviceInfo = DeviceInfo.getEditableInstance(getApplicationContext());
        pauseTask = new FragmentAsyncTask() {

            private volatile boolean finished = false;
            private boolean succeeded = false;

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                bindClickListeners();
                if (succeeded) {
                    updatePauseUI();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Void doInBackground(Void... args) {
                CircleMediator.disableDevicePauseTimer(getApplicationContext(), new RetryableCommand() {


                    @Override
                    public void onFailure(String error) {
                        Logger.logDebug(TAG, "disablePauseAndDeleteTimer onFailure" + error);
                        finished = true;
                        succeeded = false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        Logger.logDebug(TAG, "disablePauseAndDeleteTimer onSuccess" + result);
                        succeeded = true;
                        finished = true;
                    }

                }, deviceInfo);

                // Wait for notification from one of the callbacks, then exit, thus removing fragment
                while (!finished) {
                    try {
                        // Only a callback ends this loop. An interrupt is logged, and polling
                        // continues.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Logger.logDebug(TAG, "Interrupted-waiting for update");
                    }
                }
                return null;
            }
        };

        // Display "Please Wait" message while waiting for callback
        currentFragment = new SyncLoadingFragment(pauseTask);

        // The previous currentFragment is not removed here; the field is only overwritten.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                .add(android.R.id.content, currentFragment)
                .commit();
        disableClicks();
    }

    /**
     * Switches the device between pause and filter mode locally and remotely,
     * restoring the previous mode if the remote update fails.
     */
    protected void updateRemotePause(final boolean pauseEnabled) {
        final DeviceInfo deviceInfo = DeviceInfo.getEditableInstance(getApplicationContext());
        final String oldMode = deviceInfo.getMode();
        // The local mode changes before the request. For example, from Filter with pauseEnabled
        // true the mode becomes Pause, and a failure later puts Filter back.
        deviceInfo.setMode(pauseEnabled ? "Pause" : "Filter");

        pauseTask = new FragmentAsyncTask() {

            private volatile boolean finished = false;
            private boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... args) {
                CircleMediator.updateRemotePauseEnabled(getApplicationContext(), deviceInfo, pauseEnabled, new RetryableCommand() {
                    private boolean enabled = false;


                    RetryableCommand init(boolean _enabled) {
                        enabled = _enabled;
                        return this;
                    }


                    @Override
                    public void onFailure(String error) {
                        Logger.logDebug(TAG, "updateRemotePauseEnabled error=" + error);
                        finished = true;
                        succeeded = false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        Logger.logDebug(TAG, "updateRemotePauseEnabled result=" + result);
                        succeeded = true;
                        finished = true;
                    }

                }.init(pauseEnabled));

                // Wait for notification from one of the callbacks, then exit, thus removing fragment
                while (!finished) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Logger.logDebug(TAG, "Interrupted-waiting updateRemotePauseEnabled");

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                bindClickListeners();
                if (succeeded) {
                    updatePauseUI();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
                    // Failure restores the mode captured before the request and skips
                    // updatePauseUI, so the screen keeps the state it showed before the tap.
                    deviceInfo.setMode(oldMode);
                }

            }
        };

        currentFragment = new SyncLoadingFragment(pauseTask);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                .add(android.R.id.content, currentFragment)
                .commit();

        disableClicks();

    }


    /**
     * Pushes the device uid and current display name to the server. The response body is ignored
     * and exceptions are only logged.
     */
    private FragmentAsyncTask createDisplayNameTask() {
        return new FragmentAsyncTask(null) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

            @Override
            protected Void doInBackground(Void... args) {
                // Remote URL call to server
                final Context context = getApplicationContext();
                final String deviceUid = DeviceInfo.getEditableInstance(getApplicationContext()).getUid();
                final String displayName = DeviceInfo.getEditableInstance(getApplicationContext()).getDisplayName();
                NameValuePair[] parameters = {
                        new NameValuePair("device.uid", deviceUid),
                        new NameValuePair("value", displayName)
                };
                String url = "/api/UPDATE/devices/device/displayName";
                CommandFactory cmdFactory = CommandFactory.getFactory();
                HttpCommand cmd = cmdFactory.createCommandForCircle(context, url, parameters);
                HttpCommand.ResponseHandler responseHandler = new HttpCommand.JsonResponseHandler() {

                    @Override
                    public void handleResponse(JSONObject responseObj) {
                        // Empty
                    }

                    @Override
                    public void handleException(Exception e) {
                        Logger.logDebugThrowable(TAG, "update display name exception: ", e);
                    }
                };
                // The task does not wait on the response handler; it sleeps one second after
                // execute returns and then ends.
                cmd.execute(responseHandler);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
                return null;
            }
        };
    }

    /**
     * Moves the device's owner link on the server. It sends a DELETE for previousOwner when one
     * exists, then an ADD for currentOwner. Both requests are issued in that order from the same
     * background thread.
     */
    private FragmentAsyncTask createAddRelatedDeviceTask() {
        return new FragmentAsyncTask(null) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                CrashReporter.reportPending(getApplicationContext());
            }

            @Override
            protected Void doInBackground(Void... args) {
                DeviceInfo device = DeviceInfo.getEditableInstance(getApplicationContext());
                final String macAddress = device.getUid();
                // Optionally remove device from previous owner's profile
                if (previousOwner != null) {
                    // Remote URL call to delete existing associated device from owner
                    final String oldOwnerPid = previousOwner.getPid();
                    NameValuePair[] params = {
                            new NameValuePair("user.pid", oldOwnerPid),
                            new NameValuePair("mac", macAddress)
                    };
                    String url = "/api/DELETE/users/user/relatedDevices/relatedDevice";
                    CommandFactory cmdFactory = CommandFactory.getFactory();
                    HttpCommand cmd = cmdFactory.createCommandForCircle(getApplicationContext(), url, params);
                    HttpCommand.ResponseHandler responseHandler = new HttpCommand.JsonResponseHandler() {

                        @Override
                        public void handleResponse(JSONObject responseObj) {
                            // Empty
                        }

                        @Override
                        public void handleException(Exception e) {
                            Logger.logDebugThrowable(TAG, "query categories response exception: ", e);
                        }
                    };
                    cmd.execute(responseHandler);
                }

                // Remote URL call to associate a device with an owner
                final String newOwnerPid = currentOwner.getPid();
                NameValuePair[] parameters = {
                        new NameValuePair("user.pid", newOwnerPid),
                        new NameValuePair("mac", macAddress)
                };
                String url = "/api/ADD/users/user/relatedDevices/relatedDevice";
                CommandFactory cmdFactory = CommandFactory.getFactory();
                HttpCommand cmd = cmdFactory.createCommandForCircle(getApplicationContext(), url, parameters);
                HttpCommand.ResponseHandler responseHandler = new HttpCommand.JsonResponseHandler() {

                    @Override
                    public void handleResponse(JSONObject responseObj) {
                        // Empty
                    }

                    @Override
                    public void handleException(Exception e) {
                        Logger.logDebugThrowable(TAG, "query categories response exception: ", e);
                    }
                };
                cmd.execute(responseHandler);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
                return null;
            }
        };
    }

    /**
     * Removes the device from the local cache at once and then asks the server to delete it. The
     * activity finishes when the task ends, whatever the response.
     */
    private FragmentAsyncTask createRemoveDeviceTask() {
        return new FragmentAsyncTask(null) {

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                finish();
            }

            @Override
            protected Void doInBackground(Void... args) {
                DeviceInfo device = DeviceInfo.getEditableInstance(getApplicationContext());
                CacheMediator mediator = CacheMediator.getInstance();
                // The owner is captured before removeDevice changes the cache and is handed to the
                // response handler through init.
                CircleProfile owner = mediator.getDeviceOwner(device);
                CacheMediator.getInstance().removeDevice(DeviceSettingsActivity.this, device);
                // Remote URL call to server
                final String macAddress = device.getUid();
                NameValuePair[] parameters = {
                        new NameValuePair("device.uid", macAddress),
                };
                String url = "/api/DELETE/devices/device";
                CommandFactory cmdFactory = CommandFactory.getFactory();
                HttpCommand cmd = cmdFactory.createCommandForCircle(getApplicationContext(), url, parameters);
                HttpCommand.ResponseHandler responseHandler = new HttpCommand.JsonResponseHandler() {
                    CircleProfile owner = null;
                    DeviceInfo device = null;

                    // Anonymous classes take no constructor arguments, so init seeds the fields
                    // and returns this, which lets the handler be built and filled in one
                    // expression.
                    HttpCommand.ResponseHandler init(CircleProfile _owner, DeviceInfo _device) {
                        owner = _owner;
                        device = _device;
                        return this;
                    }

                    @Override
                    public void handleResponse(JSONObject responseObj) {
                        // Only a successful response also drops the device from the captured
                        // owner's device list. Any other response just logs.
                        boolean success = ResponseParser.isSuccessResponse(responseObj);

                        if (!success) {
                            Logger.logDebug(TAG, "delete device from devices failed.");
                            return;
                        }

                        Logger.logDebug(TAG, "Remove device " + this.device.getUid() + " from owner " + this.owner.getPid());
                        this.owner.removeDevice(device);
                    }

                    @Override
                    public void handleException(Exception e) {
                        Logger.logDebugThrowable(TAG, "delete device from devices response exception: ", e);
                    }
                }.init(owner, device);
                cmd.execute(responseHandler);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
                return null;
            }
        };
    }

}
