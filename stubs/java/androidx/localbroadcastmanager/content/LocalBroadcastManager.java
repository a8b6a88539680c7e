// Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager: an in-process
// receiver registry; sendBroadcast delivers on the main looper, sendBroadcastSync at once.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private final Context mAppContext;
    private final Handler mHandler;
    private final List<Registration> mRegistrations = new ArrayList<>();

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            for (int i = mRegistrations.size() - 1; i >= 0; i--) {
                if (mRegistrations.get(i).receiver == receiver) {
                    mRegistrations.remove(i);
                }
            }
        }
    }

    private List<BroadcastReceiver> matching(Intent intent) {
        List<BroadcastReceiver> out = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (mRegistrations) {
            for (Registration r : mRegistrations) {
                int match = r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), TAG);
                if (match >= 0 && !out.contains(r.receiver)) {
                    out.add(r.receiver);
                }
            }
        }
        return out;
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            for (Registration r : mRegistrations) {
                if (r.receiver == receiver) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Queues the intent for every matching receiver; false when none matches. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> receivers = matching(intent);
        if (receivers.isEmpty()) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver r : receivers) {
                    // A receiver unregistered meanwhile gets nothing.
                    if (isRegistered(r)) {
                        r.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Receivers are called directly, and broadcasts queued earlier by sendBroadcast stay queued
     * for later; androidx's sendBroadcastSync queues this intent and then delivers every pending
     * broadcast in order, so the earlier ones arrive first.
     */
    public void sendBroadcastSync(Intent intent) {
        for (BroadcastReceiver r : matching(intent)) {
            r.onReceive(mAppContext, intent);
        }
    }
}
