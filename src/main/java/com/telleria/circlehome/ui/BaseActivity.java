/*
 * Gives every screen a shared PIN lock, open and close animations chosen by the intent, and dialog
 * helpers. Static counters track how many screens are started, so the moment the whole app goes to
 * the background is stamped, and coming back later than the screen's threshold locks it; a new
 * process and the screen turning off lock it too. Each onResume calls checkAppLock, which shows a
 * PIN prompt while AppLock reports locked and a PIN is stored. A correct four-digit entry clears
 * the lock for every screen. Subclasses tune this through isLockDisabled and
 * getBackgroundThresholdMs.
 */
package com.telleria.circlehome.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;

import app.support.Logger;

/**
 * Root of the app's activities: the app lock (PIN stored as "lockCode"), the enter and exit
 * animations passed in the intent, and the shared dialog helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getCanonicalName();

    /** Time in the background after which the lock engages, unless a screen overrides it. */
    private static final int DEFAULT_BACKGROUND_THRESHOLD_MS = 60 * 1000;

    // Started activities of the app, and when the last of them stopped (0 while in front).
    private static int startedCount = 0;
    private static long backgroundSince = 0;
    /**
     * Set by the first onCreate in the process, so that initial lock happens once; being static,
     * it resets only when the process is created anew.
     */
    private static boolean processLocked = false;

    /** True while this activity shows the PIN prompt. */
    protected boolean mLockRequested;

    /** Locks the app when the screen turns off. Registered unless the lock is disabled here. */
    protected BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Logger.logDebug(TAG, "screen off, locking app");
                lockApp();
            }
        }
    };
    /**
     * Records whether this instance registered the receiver, so onDestroy unregisters only what it
     * registered.
     */
    private boolean screenOffRegistered;
    /**
     * Whether this instance is included in startedCount, so onStop decrements only after a
     * matching onStart.
     */
    private boolean counted;
    /**
     * Kept so checkAppLock can tell whether the prompt is already up and onDestroy can dismiss it.
     */
    private AlertDialog lockDialog;

    /** Engages the app lock: the next screen that allows it asks for the PIN. */
    public static void lockApp() {
        AppLock.lockApp();
    }

    /** Screens that must stay reachable without the PIN return true. */
    protected boolean isLockDisabled() {
        return false;
    }

    protected boolean isRefreshAllowed() {
        return true;
    }

    /**
     * Compared in onStart with the time since the last started screen stopped; a longer gap locks
     * the app. The default is 60000 ms.
     */
    protected int getBackgroundThresholdMs() {
        return DEFAULT_BACKGROUND_THRESHOLD_MS;
    }

    /**
     * The window's content frame, which BaseTutorialActivity uses as a fallback root view.
     */
    protected ViewGroup getContentGroup() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    /** The animation this screen opens with; 0 for the default. */
    protected int getEnterAnimation() {
        Intent intent = getIntent();
        // Read from the intent extra, so the starting screen picks the animation; an intent
        // without the extra gives 0.
        return intent == null ? 0 : intent.getIntExtra("com.telleria.circlehome.EXTRA_INANIM", 0);
    }

    /** The animation this screen closes with; 0 for the default. */
    protected int getExitAnimation() {
        Intent intent = getIntent();
        return intent == null ? 0 : intent.getIntExtra("com.telleria.circlehome.EXTRA_OUTANIM", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new process starts locked, whichever screen it opens with.
        if (!processLocked) {
            processLocked = true;
            lockApp();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so its flags are set by now.
        if (savedInstanceState == null) {
            int enterAnim = getEnterAnimation();
            if (enterAnim != 0) {
                // 0 as the exit resource keeps the default animation for the outgoing screen.
                overridePendingTransition(enterAnim, 0);
            }
        }
        // Exempt screens never listen for screen-off; the flag stops a repeated onPostCreate call
        // from registering a second time.
        if (!isLockDisabled() && !screenOffRegistered) {
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            screenOffRegistered = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counted once per start, even if a subclass calls onStart again.
        if (counted) {
            return;
        }
        // A count of 0 with a stamp means the whole app was in the background. For example,
        // stamped at 10000 and started at 75000 gives 65000 ms away, which is over the default
        // 60000, so the app locks. Switching between two screens does not reach this branch,
        // because Android starts the next screen before it stops the previous one.
        if (startedCount == 0 && backgroundSince > 0) {
            long away = System.currentTimeMillis() - backgroundSince;
            Logger.logDebug(TAG, "onStart back from background after " + away + " ms");
            if (away > getBackgroundThresholdMs()) {
                lockApp();
            }
        }
        // Cleared on every counted start, so the next gap is measured only from the next full
        // background.
        backgroundSince = 0;
        startedCount++;
        counted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAppLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!counted) {
            return;
        }
        counted = false;
        // Clamped at 0, so the count never goes negative.
        startedCount = Math.max(0, startedCount - 1);
        if (startedCount == 0) {
            // Stamped only when the last started screen stops, which means the app has left the
            // foreground.
            backgroundSince = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the prompt does not outlive its window.
        if (lockDialog != null && lockDialog.isShowing()) {
            lockDialog.dismiss();
        }
        lockDialog = null;
        if (screenOffRegistered) {
            try {
                unregisterReceiver(screenOffReceiver);
            } catch (IllegalArgumentException e) {
                Logger.logDebug(TAG, "screen off receiver was not registered");
            }
            screenOffRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so it affects the transition that finish starts; 0 as the
        // enter resource keeps the default for the screen beneath.
        int exitAnim = getExitAnimation();
        if (exitAnim != 0) {
            overridePendingTransition(0, exitAnim);
        }
    }

    private String getStoredLockCode() {
        // Read fresh on every check, so a changed PIN applies at the next prompt; a null or empty
        // value means no PIN is set.
        return CacheDatabase.getValue(getApplicationContext(), "lockCode");
    }

    /**
     * Shows the PIN prompt while the app is locked and a PIN is stored, unless this screen is
     * exempt. Closes a prompt that another screen already answered.
     */
    protected void checkAppLock() {
        boolean showing = lockDialog != null && lockDialog.isShowing();
        // Unlocked, possibly because another screen accepted the PIN while this prompt was up, so
        // the prompt is closed when this screen resumes.
        if (!AppLock.isAppLocked()) {
            if (showing) {
                lockDialog.dismiss();
            }
            mLockRequested = false;
            return;
        }
        // A locked app with no stored PIN shows nothing, and the lock flag stays set.
        if (isLockDisabled() || TextUtils.isEmpty(getStoredLockCode())) {
            return;
        }
        // Prevents a second prompt from stacking on the first when onResume runs again.
        if (showing) {
            return;
        }
        Logger.logDebug(TAG, "checkAppLock app locked, asking for PIN");
        mLockRequested = true;
        showLockPrompt();
    }

    private void showLockPrompt() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_applock, null, false);
        final EditText codeInput = (EditText) view.findViewById(R.id.etAppLockCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.applock_title);
        builder.setView(view);
        // Not cancelable, so neither a touch outside nor the default back handling closes it; only
        // a correct PIN dismisses it.
        builder.setCancelable(false);
        // Back leaves the app; the lock stays in force.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed on both down and up but acts once, on release, so a single
                    // press moves the task back only once.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        moveTaskToBack(true);
                    }
                    return true;
                }
                // Other keys go on to the dialog and its input field.
                return false;
            }
        });
        lockDialog = builder.create();
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Four digits are checked as soon as they are in.
                if (s.length() == 4) {
                    checkEnteredCode(codeInput);
                }
            }
        });
        lockDialog.show();
    }

    private void checkEnteredCode(EditText codeInput) {
        String entered = codeInput.getText().toString().trim();
        String stored = getStoredLockCode();
        if (stored != null && stored.equals(entered)) {
            Logger.logDebug(TAG, "checkEnteredCode PIN accepted");
            // Clears the shared flag, so any other screen dismisses its own prompt at its next
            // checkAppLock.
            AppLock.clearAppLock();
            mLockRequested = false;
            if (lockDialog != null) {
                lockDialog.dismiss();
            }
        } else {
            Logger.logDebug(TAG, "checkEnteredCode wrong PIN");
            // Clearing the field runs the watcher again with length 0, which does not trigger
            // another check.
            codeInput.setText("");
            Toast.makeText(this, R.string.applock_wrongpin, Toast.LENGTH_SHORT).show();
        }
    }

    private String getStringOrEmpty(int resId) {
        // 0 stands for no resource and gives an empty string, which callers treat as leaving that
        // part out.
        return resId == 0 ? "" : getString(resId);
    }

    /**
     * A title, message and up to two buttons. A 0 or empty-string resource leaves that part out.
     * Back only closes the dialog.
     */
    public void showConfirmDialog(int titleRes, CharSequence msg, int okRes, int cancelRes,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnClickListener cancelListener) {
        // A finishing screen shows no dialog; the call is dropped and logged.
        if (isFinishing()) {
            Logger.logDebug(TAG, "showConfirmDialog activity finishing, not shown");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getStringOrEmpty(titleRes);
        if (!title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        String okText = getStringOrEmpty(okRes);
        if (!okText.isEmpty()) {
            builder.setPositiveButton(okText, okListener);
        }
        String cancelText = getStringOrEmpty(cancelRes);
        if (!cancelText.isEmpty()) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        // The dialog is not kept in a field, so onDestroy does not dismiss it.
        builder.show();
    }

    public void showConfirmDialogRes(int titleRes, int msgRes, int okRes, int cancelRes,
                                     DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        // A msgRes of 0 gives an empty message.
        showConfirmDialog(titleRes, getStringOrEmpty(msgRes), okRes, cancelRes, okListener,
                cancelListener);
    }

    /** An alert with a title and one button that closes it. */
    public void showTitledAlert(String title, String msg, String ok) {
        if (isFinishing()) {
            Logger.logDebug(TAG, "showTitledAlert activity finishing, not shown");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        // A null listener means the button only closes the alert.
        builder.setPositiveButton(ok, null);
        builder.show();
    }

    public void showAlert(String title, String msg) {
        showTitledAlert(title, msg, getString(R.string.ok_allcaps));
    }
}
