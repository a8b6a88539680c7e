/*
 * Drives the home filtering device through /api commands. send asks CommandFactory for the
 * command, and execute gives it to the listener and then runs it. A reply that is not a success
 * becomes onFailure; a success goes through the optional Reply, whose text becomes onSuccess; any
 * exception from the Reply also becomes onFailure. Operations that need several requests chain
 * Step listeners, so each step runs only after the previous one succeeded and the first failure
 * goes straight to the caller's listener. Results update CacheMediator, CacheDatabase or the
 * passed profile or device only after the device confirms.
 */
package com.telleria.circlehome.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.CustomSwitch;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.model.PauseInfo;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.utils.Validation;

import app.support.AppIdentity;
import app.support.CrashReporter;
import app.support.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The Circle device API: each call sends one or more /api/... commands through CommandFactory
 * (token, api version, circle address), parses the answer with ResponseParser, updates the caches
 * and answers the listener. Callbacks arrive on a network thread.
 */
public class CircleMediator {
    public static final String tag = CircleMediator.class.getName();

    /** Turns a success answer into the onSuccess text; null means the chain goes on elsewhere. */
    private interface Reply {
        String onOk(JSONObject json) throws Exception;
    }

    /**
     * Falls back to toString, which at least names the exception class, so a failure text is not
     * null when the exception has no message.
     */
    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Reads the arguments as name, value pairs: ("user.pid", "3", "value", "Pause") gives two
     * pairs, and an odd count drops the last name, since 5 / 2 is 2.
     */
    private static NameValuePair[] params(String... nameValues) {
        NameValuePair[] p = new NameValuePair[nameValues.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new NameValuePair(nameValues[2 * i], nameValues[2 * i + 1]);
        }
        return p;
    }

    /**
     * Returns the command so a caller can also hand it to another listener, as syncNewAdmin and
     * pauseOverall do.
     */
    private static HttpCommand send(Context ctx, String path, NameValuePair[] params,
            RetryableCommand listener, Reply reply) {
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(ctx, path, params);
        execute(command, path, listener, reply);
        return command;
    }

    private static void execute(HttpCommand command, final String path, final RetryableCommand listener,
            final Reply reply) {
        // The listener gets the command before it runs, so the listener already holds it when a
        // fast reply arrives.
        listener.setCommand(command);
        command.execute(new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                if (!ResponseParser.isSuccessResponse(json)) {
                    String error = ResponseParser.parseError(json);
                    Logger.logDebug(tag, path + " failed: " + json);
                    // The server's error text wins; when it is blank the failure reads "result="
                    // followed by parseResult's value, so the caller always gets some text.
                    listener.onFailure(Validation.isNotBlank(error) ? error : "result=" + ResponseParser.parseResult(json));
                    return;
                }
                String ok;
                try {
                    // Without a Reply, the whole reply JSON is the success text.
                    ok = reply == null ? json.toString() : reply.onOk(json);
                } catch (Exception e) {
                    Logger.logWarnThrowable(tag, path + " response error", e);
                    listener.onFailure(message(e));
                    return;
                }
                // A null text means the Reply answers the listener later itself, as getFWVersion
                // does, so nothing is sent here and the listener is not answered twice.
                if (ok != null) {
                    listener.onSuccess(ok);
                }
            }

            @Override
            public void handleException(Exception e) {
                Logger.logDebugThrowable(tag, path + " exception", e);
                listener.onFailure(message(e));
            }
        });
    }

    /** A listener that runs the next step on success and passes failures to the outer one. */
    private static abstract class Step extends RetryableCommand {
        final RetryableCommand outer;

        /**
         * Only the first command given to this step is passed on; each step in a chain forwards
         * its own, so the outer listener ends up holding the command of the latest step.
         */
        private boolean forwarded = false;

        Step(RetryableCommand outer) {
            this.outer = outer;
        }

        /** The outer listener retries from this step's command. */
        @Override
        public void setCommand(HttpCommand command) {
            super.setCommand(command);
            if (!forwarded) {
                forwarded = true;
                outer.setCommand(command);
            }
        }

        @Override
        public void onFailure(String e) {
            // Any failure ends the chain here, so later steps never run, and what earlier steps
            // changed on the device stays in effect.
            outer.onFailure(e);
        }
    }

    // ---- status

    public static void queryAll(Context ctx, RetryableCommand listener) {
        // The plain full refresh expects time limits in the reply.
        queryAllAsync(ctx, listener, true);
    }

    /** Full refresh from /api/QUERY/all; expectIncludeTimeLimits goes to parseFullCache. */
    public static void queryAllAsync(final Context ctx, RetryableCommand listener,
            final boolean expectIncludeTimeLimits) {
        send(ctx, "/api/QUERY/all", null, listener, new Reply() {
            public String onOk(JSONObject json) {
                // The cache is rebuilt first, then every profile dirty flag is cleared, since the
                // profiles were just reloaded from the device; timers are parsed only when the
                // reply has them.
                ResponseParser.parseFullCache(json, ctx, expectIncludeTimeLimits);
                resetProfileDirtyFlags();
                if (json.has("timers")) {
                    ResponseParser.parsePauseTimers(ctx, json);
                }
                return json.toString();
            }
        });
    }

    public static void heartbeat(final Context ctx, RetryableCommand listener) {
        // Reads only the overall status into the cache, not the full data of queryAllAsync.
        send(ctx, "/api/QUERY/overall", null, listener, new Reply() {
            public String onOk(JSONObject json) {
                ResponseParser.parseOverallStatus(json, ctx);
                return json.toString();
            }
        });
    }

    /** Answers the firmware version; checkLatest also refreshes the downloadable version first. */
    public static void getFWVersion(final Context ctx, final RetryableCommand listener, final boolean checkLatest) {
        send(ctx, "/api/QUERY/version", null, listener, new Reply() {
            public String onOk(JSONObject json) throws Exception {
                ResponseParser.parseVersions(ctx, json);
                final String fw = CacheMediator.getInstance().getCachedOverallStatus().getFWVersion();
                // A blank firmware version after parsing is reported as a failure through
                // execute's catch.
                if (!Validation.isNotBlank(fw)) {
                    throw new Exception("no firmware version");
                }
                if (!checkLatest) {
                    return fw;
                }
                // The latest-version answer is not read here: success and failure both report the
                // installed version fw, and returning null stops execute from answering first.
                NetworkUtils.getLatestFwVersionAsync(new RetryableCommand() {
                    public void onSuccess(String r) {
                        listener.onSuccess(fw);
                    }

                    public void onFailure(String e) {
                        listener.onSuccess(fw);
                    }
                });
                return null;
            }
        });
    }

    public static void getUserInfo(Context ctx, RetryableCommand listener) {
        queryUsers(ctx, listener);
    }

    public static void queryUsers(Context ctx, RetryableCommand listener) {
        // Uses UsersResponseHandler instead of execute, so the failure text and cache updates
        // follow that handler rather than the rules in execute.
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(ctx, "/api/QUERY/users", null);
        listener.setCommand(command);
        command.execute(new UsersResponseHandler(ctx, listener));
    }

    /** Fetches, one after another, the photos of cached profiles that have none. */
    public static void getUncachedProfilePhotos(Context ctx, RetryableCommand listener) {
        ArrayList<CircleProfile> missing = new ArrayList<CircleProfile>();
        // Iterates over a copy of the cached list; profiles without a pid are skipped because the
        // request names the profile by pid.
        for (CircleProfile p : new ArrayList<CircleProfile>(CacheMediator.getInstance().getCachedProfiles())) {
            if (p.getPid() != null && p.getPhotoData() == null) {
                missing.add(p);
            }
        }
        fetchPhotos(ctx, listener, missing, 0);
    }

    private static void fetchPhotos(final Context ctx, final RetryableCommand listener,
            final List<CircleProfile> profiles, final int index) {
        // Ends the recursion with "photos N", where N is the number tried: with three missing
        // photos and one failing, the answer is still "photos 3", and an empty list answers
        // "photos 0" at once.
        if (index >= profiles.size()) {
            listener.onSuccess("photos " + profiles.size());
            return;
        }
        final CircleProfile profile = profiles.get(index);
        // Each photo gets its own listener that moves to the next index whether the fetch worked
        // or not; the caller's listener is never given a command.
        RetryableCommand next = new RetryableCommand() {
            public void onSuccess(String r) {
                fetchPhotos(ctx, listener, profiles, index + 1);
            }

            public void onFailure(String e) {
                Logger.logDebug(tag, "no photo for " + profile.getPid() + ": " + e);
                fetchPhotos(ctx, listener, profiles, index + 1);
            }
        };
        send(ctx, "/api/QUERY/users/user/photo", params("user.pid", profile.getPid()), next, new Reply() {
            public String onOk(JSONObject json) throws Exception {
                // A reply without "photo" throws here, which execute turns into onFailure for this
                // photo only, so fetching goes on with the next one.
                byte[] data = Base64.decode(json.getString("photo"), Base64.DEFAULT);
                // The same bytes go to the profile, the bitmap cache and CacheDatabase, so a later
                // call finds photo data on this profile and skips it.
                profile.setPhotoData(data);
                Bitmap bitmap = profile.setBitmapFromPhotoData(ctx, data);
                CacheMediator.getInstance().updatePhotoBitmapCache(profile.getPid(), bitmap);
                CacheDatabase.storePhoto(ctx, profile.getPid(), data);
                return profile.getPid();
            }
        });
    }

    public static void resetProfileDirtyFlags() {
        // Walks a copy of the cached profiles and clears every dirty flag.
        for (CircleProfile p : new ArrayList<CircleProfile>(CacheMediator.getInstance().getCachedProfiles())) {
            p.setDirtyFlag(false);
        }
    }

    public static void loadDevices(Context ctx, RetryableCommand listener) {
        // The default also rebuilds the device cache.
        loadDevicesOptionalRefresh(ctx, listener, true);
    }

    /** Answers the raw devices JSON; refresh also rebuilds the device cache from it. */
    public static void loadDevicesOptionalRefresh(final Context ctx, RetryableCommand listener, final boolean refresh) {
        send(ctx, "/api/QUERY/devices", null, listener, new Reply() {
            public String onOk(JSONObject json) {
                if (refresh) {
                    // Without refresh the cache is left as it was and only the JSON is answered.
                    ResponseParser.loadDeviceCache(json, ctx);
                }
                return json.toString();
            }
        });
    }

    // ---- admin account

    /** A failure "invalid token" means the contact is already set (a token is needed). */
    public static void queryContactInfo(Context ctx, RetryableCommand listener) {
        send(ctx, "/api/QUERY/contact", null, listener, new Reply() {
            public String onOk(JSONObject json) {
                ResponseParser.parseAdminAccountInfo(json);
                return json.toString();
            }
        });
    }

    public static HttpCommand updateContactInfo(Context ctx, RetryableCommand listener, final String name,
            final String email, final String phone, final String countryCode) {
        return send(ctx, "/api/UPDATE/contact",
                params("name", name, "email", email, "phone", phone, "countryCode", countryCode),
                listener, new Reply() {
                    public String onOk(JSONObject json) {
                        // The cached account changes only after the device confirmed, and then
                        // holds exactly what was sent; the success text is "true".
                        AdminAccountInfo account = CacheMediator.getInstance().sAdminAccountInfo;
                        account.name = name;
                        account.email = email;
                        account.phone = phone;
                        account.countryCode = countryCode;
                        return "true";
                    }
                });
    }

    public static void sendPasscode(Context ctx, RetryableCommand listener) {
        // No Reply, so the listener gets the raw reply JSON on success.
        send(ctx, "/api/PASSCODE/sms", null, listener, null);
    }

    /** The admin passcode as the device reports it; cached through ResponseParser.parsePasscode. */
    public static void queryPasscode(Context ctx, RetryableCommand listener) {
        send(ctx, "/api/QUERY/passcode", null, listener, new Reply() {
            public String onOk(JSONObject json) {
                return ResponseParser.parsePasscode(json);
            }
        });
    }

    /**
     * Gets and stores a token (/api/TOKEN, hash of the passcode when given), then continues
     * through HomeTokenCallback: firmware version, then handleNewAdmin[ForRouter].
     */
    public static void syncNewAdmin(final Context ctx, RetryableCommand listener, String passcode) {
        HomeTokenCallback tokenCallback = new HomeTokenCallback(ctx, listener);
        // With no passcode only the app id is sent; otherwise the hash from
        // AppIdentity.getPasscodeHash goes with it.
        String hash = passcode == null ? null : AppIdentity.getPasscodeHash(ctx, passcode);
        NameValuePair[] p = hash == null ? params("appid", AppIdentity.getAppId(ctx))
                : params("appid", AppIdentity.getAppId(ctx), "hash", hash);
        HttpCommand command = send(ctx, "/api/TOKEN", p, tokenCallback, new Reply() {
            public String onOk(JSONObject json) throws Exception {
                String token = ResponseParser.parseToken(json);
                // A success reply without a token counts as a failure, and nothing is stored.
                if (!Validation.isNotBlank(token)) {
                    throw new Exception("no token in response");
                }
                AppIdentity.storeToken(ctx, token);
                return "token stored";
            }
        });
        // HomeTokenCallback is not a Step, so the caller's listener is given the TOKEN command
        // here explicitly.
        listener.setCommand(command);
    }

    public static void handleNewAdmin(Context ctx, RetryableCommand listener) {
        // Same as the router variant, without the subscription query.
        queryAllAsync(ctx, listener, true);
    }

    /** Router: refreshes the subscription first, then everything. */
    public static void handleNewAdminForRouter(final Context ctx, final RetryableCommand listener) {
        // Neither branch stops the flow: a failed subscription query is only logged, and the full
        // refresh runs anyway.
        RouterUtils.querySubscriptionType(ctx, new RetryableCommand() {
            public void onSuccess(String sub) {
                queryAllAsync(ctx, listener, true);
            }

            public void onFailure(String e) {
                Logger.logDebug(tag, "handleNewAdminForRouter subscription: " + e);
                queryAllAsync(ctx, listener, true);
            }
        });
    }

    /** Asks the remote relay with the stored token; on success it becomes the circle address. */
    public static void checkCloudForToken(final Context ctx, RetryableCommand listener) {
        // Without a stored token the call fails at once and sends nothing.
        if (!Validation.isNotBlank(AppIdentity.getToken(ctx))) {
            listener.onFailure("no token");
            return;
        }
        String remote = CacheDatabase.getValue(ctx, "remoteAddr");
        // The stored "remoteAddr" wins; the built-in relay host is used only when it is blank.
        final String host = Validation.isNotBlank(remote) ? remote : "remote.homefilter.example";
        HttpCommand command = CommandFactory.getFactory().createCommandForHost(ctx, "/api/QUERY/overall", host, null);
        execute(command, "/api/QUERY/overall", listener, new Reply() {
            public String onOk(JSONObject json) {
                ResponseParser.parseOverallStatus(json, ctx);
                // Stored as "circleIpAddr" only after the relay answered, so post() calls from
                // then on go to the relay.
                CacheDatabase.storeValue(ctx, "circleIpAddr", host);
                return host;
            }
        });
    }

    /** Answers the download server's text: NOUPDATE, RECOMMENDED or REQUIRED. */
    public static void checkForAppUpdate(Context ctx, final RetryableCommand listener) {
        // If the package version cannot be read, "0" is sent.
        String version = "0";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.logWarnThrowable(tag, "checkForAppUpdate no version", e);
        }
        HttpCommand.Builder builder = new HttpCommand.Builder();
        builder.setCommand("/dev/app/check_version.php");
        builder.addParam("APP", version);
        builder.addParam("OS", "android");
        // A plain HTTP request on port 80, built directly rather than through CommandFactory, so
        // it carries no token; the answer is the trimmed response body, with no success check.
        HttpCommand command = new HttpCommand();
        command.setHostAddr("download.homefilter.example");
        command.setPort(80);
        command.enableSSL(false);
        command.setUrl(builder.getCommandStr());
        listener.setCommand(command);
        command.execute(new HttpCommand.HtmlResponseHandler() {
            public void handleResponse(String body) {
                listener.onSuccess(body.trim());
            }

            public void handleException(Exception e) {
                listener.onFailure(message(e));
            }
        });
    }

    // ---- device-wide settings

    /** Posts the firmware file (base64) to the device; the device installs it. */
    public static void updateFirmware(Context ctx, RetryableCommand listener, String binPath, String version) {
        byte[] data;
        try {
            // A missing or unreadable file fails before anything is sent.
            data = readFile(new File(binPath));
        } catch (IOException e) {
            listener.onFailure("firmware file: " + message(e));
            return;
        }
        String token = CacheDatabase.getValue(ctx, "token");
        HttpCommand.Builder builder = new HttpCommand.Builder();
        builder.setCommand("/api/UPDATE/firmware");
        // A posted command does not pass through the factory, so the api version the factory would
        // add is put in by hand.
        if (CommandFactory.getFactory() instanceof ApiCommandFactory) {
            builder.addParam("api", "1.0");
        }
        builder.addParam("token", token);
        builder.addParam("version", version);
        // NO_WRAP keeps the base64 text free of line breaks inside the posted value.
        builder.addParam("firmware", Base64.encodeToString(data, Base64.NO_WRAP));
        // A 120000 ms read timeout, two minutes, gives the device time to take in the file before
        // replying.
        post(ctx, builder, token, 120000, listener, null);
    }

    /** Posts the builder's parameters to the device at the circle address, the token also in the URL. */
    private static void post(Context ctx, HttpCommand.Builder builder, String token, int readTimeout,
            RetryableCommand listener, Reply reply) {
        HttpCommand command = new HttpCommand();
        command.setPostStr(builder.getPostStr());
        // The token goes into the URL only when present; execute gets the bare post URL as its
        // path, so log lines show the path without the token.
        command.setUrl(Validation.isNotBlank(token) ? builder.getPostUrl() + "?token=" + token : builder.getPostUrl());
        // The host is whatever "circleIpAddr" holds, which checkCloudForToken may have set to the
        // relay.
        command.setHostAddr(CacheDatabase.getValue(ctx, "circleIpAddr"));
        command.setReadTimeout(readTimeout);
        execute(command, builder.getPostUrl(), listener, reply);
    }

    /** The device sets a new hotspot password and answers hotspot{ssid,password}. */
    public static void updateHotspotPassword(final Context ctx, RetryableCommand listener) {
        send(ctx, "/api/UPDATE/hotspot", null, listener, new Reply() {
            public String onOk(JSONObject json) throws Exception {
                ResponseParser.parseHotspot(ctx, json);
                // A reply missing hotspot.password throws and becomes onFailure, even though
                // parseHotspot already ran.
                String password = json.getJSONObject("hotspot").getString("password");
                return password;
            }
        });
    }

    public static void updateActiveNotifications(Context ctx, RetryableCommand listener) {
        ArrayList<String> ids = CacheMediator.getInstance().getCachedOverallStatus().getActiveNotifications();
        StringBuilder csv = new StringBuilder();
        // A null list sends an empty value; ids ["a","b"] are sent as "a,b".
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            csv.append(csv.length() > 0 ? "," : "").append(id);
        }
        send(ctx, "/api/UPDATE/overall/notifications", params("value", csv.toString()), listener, null);
    }

    public static void updateDebugEnabled(Context ctx, final boolean enabled, RetryableCommand listener) {
        send(ctx, "/api/UPDATE/overall/debugEnabled", params("value", String.valueOf(enabled)), listener,
                new Reply() {
                    public String onOk(JSONObject json) {
                        // The cache keeps the flag as the strings "True" and "False", not as a
                        // boolean.
                        CacheMediator.getInstance().getCachedOverallStatus().setDebugEnabled(enabled ? "True" : "False");
                        return "true";
                    }
                });
    }

    /** disable: true turns filtering off, false turns it back on. */
    public static void disableCircle(Context ctx, final boolean disable, RetryableCommand listener) {
        // The device field means enabled, the opposite of disable: disable=true sends "false" and
        // caches "False".
        send(ctx, "/api/UPDATE/overall/enabled", params("value", String.valueOf(!disable)), listener,
                new Reply() {
                    public String onOk(JSONObject json) {
                        CacheMediator.getInstance().getCachedOverallStatus().setEnabled(disable ? "False" : "True");
                        return "true";
                    }
                });
    }

    public static void rebootCircle(Context ctx, RetryableCommand listener) {
        // The listener gets the raw reply JSON, and no cache is changed.
        send(ctx, "/api/REBOOT", null, listener, null);
    }

    public static void resetCircle(Context ctx, RetryableCommand listener) {
        send(ctx, "/api/RESET", null, listener, null);
    }

    /** Saves the device's backup answer to CircleHomeApplication.getBackupFile(). */
    public static void backupSettings(Context ctx, RetryableCommand listener) {
        send(ctx, "/api/BACKUP", null, listener, new Reply() {
            public String onOk(JSONObject json) throws Exception {
                File file = CircleHomeApplication.getBackupFile();
                // The file is overwritten with the whole reply as UTF-8 and closed even when
                // writing fails; a write error becomes onFailure through execute.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                return file.getAbsolutePath();
            }
        });
    }

    /** Posts the backup file back to the device at the circle address. */
    public static void restoreBackupFile(Context ctx, RetryableCommand listener, Constants.RESTORECASE restoreCase) {
        String backup;
        try {
            // The whole backup file is read into memory as UTF-8 text; if it cannot be read,
            // nothing is sent.
            backup = new String(readFile(CircleHomeApplication.getBackupFile()), "UTF-8");
        } catch (IOException e) {
            listener.onFailure("backup file: " + message(e));
            return;
        }
        // restoreCase is only logged, so the request is the same for every case.
        Logger.logDebug(tag, "restoreBackupFile " + restoreCase);
        String token = CacheDatabase.getValue(ctx, "token");
        HttpCommand.Builder builder = new HttpCommand.Builder();
        builder.setCommand("/api/RESTORE");
        builder.addParam("token", token);
        builder.addParam("backup", backup);
        // Gives the device one minute of read time for the backup; success answers "restored"
        // whatever the reply holds.
        post(ctx, builder, token, 60000, listener, new Reply() {
            public String onOk(JSONObject json) {
                return "restored";
            }
        });
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return CrashReporter.readBytes(in);
        } finally {
            // The stream is closed even when reading throws.
            in.close();
        }
    }

    // ---- pause

    /** Sets the whole-home mode (Pause/Filter) and keeps it in the cached status. */
    private static HttpCommand sendOverallMode(Context ctx, final String mode, RetryableCommand listener) {
        return send(ctx, "/api/UPDATE/overall/mode", params("value", mode), listener, new Reply() {
            public String onOk(JSONObject json) {
                // The cached mode changes only after the device confirmed it.
                CacheMediator.getInstance().getCachedOverallStatus().setMode(mode);
                return mode;
            }
        });
    }

    /** Starts and returns a task that sets the whole-home mode (Pause/Filter) and waits for it. */
    public static FragmentAsyncTask pauseOverall(final Context ctx, final boolean pause, final RetryableCommand listener) {
        // The work runs on HttpCommand.THREAD_POOL_EXECUTOR; doInBackground sends the request,
        // then blocks until the inner listener sets completed.
        FragmentAsyncTask task = new FragmentAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpCommand command = sendOverallMode(ctx, pause ? "Pause" : "Filter",
                        new RetryableCommand() {
                            // Both callbacks set the task's flags before answering the caller's
                            // listener, so the flags are already set when that listener runs.
                            public void onSuccess(String r) {
                                succeeded = true;
                                completed = true;
                                listener.onSuccess(r);
                            }

                            public void onFailure(String e) {
                                failed = true;
                                completed = true;
                                listener.onFailure(e);
                            }
                        });
                // The inner listener got the command from execute; the caller's listener is given
                // it here too.
                listener.setCommand(command);
                blockUntilCompletion();
                return null;
            }
        };
        task.executeOnExecutor(HttpCommand.THREAD_POOL_EXECUTOR);
        return task;
    }

    public static void pauseUser(Context ctx, final CircleProfile profile, boolean pause, RetryableCommand listener) {
        // true sends "Pause" and false sends "Filter"; the profile's mode changes only on success.
        final String mode = pause ? "Pause" : "Filter";
        send(ctx, "/api/UPDATE/users/user/mode", params("user.pid", profile.getPid(), "value", mode), listener,
                new Reply() {
                    public String onOk(JSONObject json) {
                        profile.setMode(mode);
                        return mode;
                    }
                });
    }

    public static void updateRemotePauseEnabled(Context ctx, final DeviceInfo device, boolean pause,
            RetryableCommand listener) {
        // Keyed by the device's uid; the device object's mode changes only on success.
        final String mode = pause ? "Pause" : "Filter";
        send(ctx, "/api/UPDATE/devices/device/mode", params("device.uid", device.getUid(), "value", mode), listener,
                new Reply() {
                    public String onOk(JSONObject json) {
                        device.setMode(mode);
                        return mode;
                    }
                });
    }

    /** Re-reads the pause timers (timers[]) into the cache, then answers the listener. */
    private static void refreshTimers(final Context ctx, RetryableCommand listener) {
        // The success text is the timers JSON, which the chained pause operations pass up as their
        // own answer.
        send(ctx, "/api/QUERY/timers", null, listener, new Reply() {
            public String onOk(JSONObject json) {
                ResponseParser.parsePauseTimers(ctx, json);
                return json.toString();
            }
        });
    }

    /** A step that re-reads the timers once the one before it succeeded. */
    private static Step thenRefreshTimers(final Context ctx, RetryableCommand listener) {
        return new Step(listener) {
            // refreshTimers answers outer directly, so the timers JSON is what the caller's
            // listener finally gets.
            public void onSuccess(String r) {
                refreshTimers(ctx, outer);
            }
        };
    }

    /** Adds a pause timer of the given type and duration (seconds), then refreshes the timers. */
    private static void addTimer(final Context ctx, final RetryableCommand listener, String type, String seconds,
            String pid, String uid) {
        ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new NameValuePair("type", type));
        p.add(new NameValuePair("duration", seconds));
        // pid and uid are added only when given: networkPause sends neither, devicePause sends uid
        // and userPause sends pid.
        if (pid != null) {
            p.add(new NameValuePair("pid", pid));
        }
        if (uid != null) {
            p.add(new NameValuePair("uid", uid));
        }
        // No Reply is needed, because the success text of the add goes only to the refresh step.
        send(ctx, "/api/ADD/timers/timer", p.toArray(new NameValuePair[p.size()]), thenRefreshTimers(ctx, listener), null);
    }

    /** Deletes the timer (if any), then runs the next step. */
    private static void deleteTimer(Context ctx, PauseInfo timer, RetryableCommand next) {
        if (timer == null) {
            // With no cached timer the chain goes on at once, without a request.
            next.onSuccess("no timer");
            return;
        }
        send(ctx, "/api/DELETE/timers/timer", params("tid", timer.getTimerId()), next, null);
    }

    /** Home pause with a timer: whole-home mode Pause plus a networkPause timer. */
    public static void pauseDevice(final Context ctx, RetryableCommand listener, DeviceInfo device, final String seconds) {
        // device is only logged; the pause covers the whole home.
        Logger.logDebug(tag, "pauseDevice from " + (device == null ? null : device.getUid()) + " for " + seconds);
        // The mode is set before the timer is added: if setting Pause fails no timer is added, and
        // if the timer add fails the home stays paused.
        sendOverallMode(ctx, "Pause", new Step(listener) {
            public void onSuccess(String r) {
                addTimer(ctx, outer, "networkPause", seconds, null, null);
            }
        });
    }

    public static void setDevicePauseTimer(final Context ctx, RetryableCommand listener, final DeviceInfo device,
            final String seconds) {
        // The device is put in Pause before its devicePause timer, keyed by uid, is added.
        updateRemotePauseEnabled(ctx, device, true, new Step(listener) {
            public void onSuccess(String r) {
                addTimer(ctx, outer, "devicePause", seconds, null, device.getUid());
            }
        });
    }

    public static void pauseProfileAndAddTimer(final Context ctx, RetryableCommand listener,
            final CircleProfile profile, final String seconds) {
        // The profile is paused before its userPause timer, keyed by pid, is added.
        pauseUser(ctx, profile, true, new Step(listener) {
            public void onSuccess(String r) {
                addTimer(ctx, outer, "userPause", seconds, profile.getPid(), null);
            }
        });
    }

    public static void disableDevicePauseTimer(final Context ctx, RetryableCommand listener, final DeviceInfo device) {
        // The order is the reverse of setting a pause: the timer is deleted first, then the device
        // goes back to Filter, then the timers are read again.
        PauseInfo timer = CacheMediator.getInstance().getCachedDevicePauseTimer(device.getUid());
        deleteTimer(ctx, timer, new Step(listener) {
            public void onSuccess(String r) {
                updateRemotePauseEnabled(ctx, device, false, thenRefreshTimers(ctx, outer));
            }
        });
    }

    public static void deleteProfilePauseTimer(final Context ctx, RetryableCommand listener, final CircleProfile profile) {
        // The cached timer for this pid, if any, is deleted first, then the profile returns to
        // Filter.
        PauseInfo timer = CacheMediator.getInstance().getCachedProfilePauseTimer(profile.getPid());
        deleteTimer(ctx, timer, new Step(listener) {
            public void onSuccess(String r) {
                pauseUser(ctx, profile, false, thenRefreshTimers(ctx, outer));
            }
        });
    }

    public static void deleteOverallPauseTimer(final Context ctx, RetryableCommand listener) {
        // The whole-home mode returns to Filter only after the overall timer is gone.
        PauseInfo timer = CacheMediator.getInstance().getCachedOverallPauseTimer();
        deleteTimer(ctx, timer, new Step(listener) {
            public void onSuccess(String r) {
                sendOverallMode(ctx, "Filter", thenRefreshTimers(ctx, outer));
            }
        });
    }

    // ---- profiles

    public static void deleteUser(Context ctx, CircleProfile profile, RetryableCommand listener) {
        // The cached profile list is not changed here; the listener gets the raw reply.
        send(ctx, "/api/DELETE/users/user", params("user.pid", profile.getPid()), listener, null);
    }

    public static void deleteUserPhoto(final Context ctx, final CircleProfile profile, RetryableCommand listener) {
        send(ctx, "/api/DELETE/users/user/photo", params("user.pid", profile.getPid()), listener, new Reply() {
            public String onOk(JSONObject json) {
                // The stored photo is deleted from CacheDatabase only after the device confirmed.
                CacheDatabase.deletePhoto(ctx, profile.getPid());
                return "true";
            }
        });
    }

    /** Sets one category switch (no clear, so the others stay). */
    public static void replaceCategorySwitch(Context ctx, final CircleProfile profile, final String id,
            final String state, RetryableCommand listener) {
        send(ctx, "/api/ADD/users/user/categorySwitches/switch",
                params("user.pid", profile.getPid(), "category", id, "state", state), listener, new Reply() {
                    public String onOk(JSONObject json) {
                        // The local map follows the device only after success; the success text is
                        // the new state.
                        profile.getCategoryStateMap().put(id, state);
                        return state;
                    }
                });
    }

    /** Removes one category switch, so the category is back to its default ("On"). */
    public static void deleteCategorySwitch(Context ctx, final CircleProfile profile, final String id,
            RetryableCommand listener) {
        send(ctx, "/api/DELETE/users/user/categorySwitches/switch",
                params("user.pid", profile.getPid(), "category", id), listener, new Reply() {
                    public String onOk(JSONObject json) {
                        profile.getCategoryStateMap().remove(id);
                        return "On";
                    }
                });
    }

    public static void replacePlatformSwitch(Context ctx, final CircleProfile profile, final String id,
            final String state, RetryableCommand listener) {
        send(ctx, "/api/ADD/users/user/platformSwitches/switch",
                params("user.pid", profile.getPid(), "platform", id, "state", state), listener, new Reply() {
                    public String onOk(JSONObject json) {
                        // As for categories, the platform state is stored locally only on success.
                        profile.getPlatformStateMap().put(id, state);
                        return state;
                    }
                });
    }

    /** Adds the switch if given, then answers the profile's custom switches (setResult list). */
    public static void addAndOrGetCustomSwitches(final Context ctx, final RetryableCommand listener,
            final CircleProfile profile, CustomSwitch added) {
        if (added != null) {
            // After a successful add the method calls itself with no switch, so the list query
            // follows; a failed add ends at the caller's listener without a query.
            addCustomSwitch(ctx, profile, added.getSite(), added.getToggle(), new Step(listener) {
                public void onSuccess(String r) {
                    addAndOrGetCustomSwitches(ctx, outer, profile, null);
                }
            });
            return;
        }
        send(ctx, "/api/QUERY/users/user/customSwitches", params("user.pid", profile.getPid()), listener,
                new Reply() {
                    public String onOk(JSONObject json) {
                        // setResult runs before execute calls onSuccess, so the listener can read
                        // the parsed list in onSuccess; after an add, this listener is the
                        // caller's own.
                        listener.setResult(ResponseParser.parseCustomSwitches(json));
                        return json.toString();
                    }
                });
    }

    public static void addCustomSwitch(Context ctx, CircleProfile profile, String site, String toggle,
            RetryableCommand listener) {
        // No Reply, so the local switch list is not updated here, unlike in addSwitch and
        // deleteCustomSwitch.
        send(ctx, "/api/ADD/users/user/customSwitches/switch",
                params("user.pid", profile.getPid(), "site", site, "toggle", toggle), listener, null);
    }

    public static void deleteCustomSwitch(Context ctx, final CircleProfile profile, final String site, RetryableCommand listener) {
        send(ctx, "/api/DELETE/users/user/customSwitches/switch",
                params("user.pid", profile.getPid(), "site", site), listener, new Reply() {
                    public String onOk(JSONObject json) {
                        // Every local entry for the site is removed, matched without regard to
                        // case.
                        setCustomSwitch(profile, site, null);
                        return json.toString();
                    }
                });
    }

    /** Custom switch for a site seen under category catId; state is On, Off or Unmanaged. */
    public static void addSwitch(Context ctx, final CircleProfile profile, final String site, int catId, final String state,
            RetryableCommand listener) {
        // catId is sent as its decimal text; after success the local list gets the site with this
        // state.
        send(ctx, "/api/ADD/users/user/customSwitches/switch",
                params("user.pid", profile.getPid(), "site", site, "toggle", state, "category", String.valueOf(catId)),
                listener, new Reply() {
                    public String onOk(JSONObject json) {
                        setCustomSwitch(profile, site, state);
                        return json.toString();
                    }
                });
    }

    /** The profile's custom switch list as the device now holds it: the site's entry goes, and comes back with toggle unless null. */
    private static void setCustomSwitch(CircleProfile profile, String site, String toggle) {
        ArrayList<CustomSwitch> list = profile.getCustomSwitchList();
        // Walks backwards so that removing an entry does not skip the next one; "Site.com" and
        // "site.com" are both removed before the new entry is added once.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getSite().equalsIgnoreCase(site)) {
                list.remove(i);
            }
        }
        if (toggle != null) {
            list.add(new CustomSwitch(site, toggle));
        }
    }

    /** Assigns the unmanaged devices to pid 1 and the home devices to pid 0. */
    public static void addHomeAndUnmanagedDevices(final Context ctx, RetryableCommand listener,
            ArrayList<DeviceInfo> unmanaged, final ArrayList<DeviceInfo> home) {
        // Unmanaged devices go first; if that request fails, the home devices are not sent.
        addRelatedDevices(ctx, "1", unmanaged, new Step(listener) {
            public void onSuccess(String r) {
                addRelatedDevices(ctx, "0", home, outer);
            }
        });
    }

    private static void addRelatedDevices(Context ctx, final String pid, final ArrayList<DeviceInfo> devices,
            RetryableCommand listener) {
        // Nothing to send counts as success, so the chain in addHomeAndUnmanagedDevices goes on.
        if (devices == null || devices.isEmpty()) {
            listener.onSuccess("no devices for " + pid);
            return;
        }
        StringBuilder csv = new StringBuilder();
        for (DeviceInfo d : devices) {
            // All uids go in one "mac" value, joined by commas: uids A and B give "A,B".
            csv.append(csv.length() > 0 ? "," : "").append(d.getUid());
        }
        send(ctx, "/api/ADD/users/user/relatedDevices/relatedDevice", params("user.pid", pid, "mac", csv.toString()),
                listener, new Reply() {
                    public String onOk(JSONObject json) {
                        CacheMediator cache = CacheMediator.getInstance();
                        // The cache mirrors the move: each device leaves its previous owner and
                        // joins the profile with this pid; if that profile is not cached, the
                        // devices are only removed from their old owners.
                        CircleProfile owner = cache.getCachedProfile(pid);
                        for (DeviceInfo d : devices) {
                            CircleProfile old = cache.getDeviceOwner(d);
                            if (old != null && old != owner) {
                                old.removeDevice(d);
                            }
                            // The contains check keeps a device from being listed twice under the
                            // same owner.
                            if (owner != null && !owner.getDeviceList().contains(d)) {
                                owner.addDevice(d);
                            }
                        }
                        return pid;
                    }
                });
    }

    // ---- logs

    /**
     * History of one profile: filtered (blocked) or visited sites, going back from day dayOffset
     * (days ago) at endTime "HH:MM", at most limit entries. setResult(makeHistoryMap).
     */
    public static void getHistory(final Context ctx, boolean filtered, int dayOffset, String endTime, int limit,
            final RetryableCommand listener, CircleProfile profile) {
        // For example, filtered=true, dayOffset=1 and limit 50 send subtype "blocked", day "1" and
        // limit "50".
        send(ctx, "/api/LOGS/history",
                params("user", profile.getPid(), "subtype", filtered ? "blocked" : "visited",
                        "day", String.valueOf(dayOffset), "time", endTime, "limit", String.valueOf(limit)),
                listener, new Reply() {
                    public String onOk(JSONObject json) {
                        // setResult comes before the fixed success text "history", so the listener
                        // reads the map from its result.
                        listener.setResult(ResponseParser.makeHistoryMap(ctx, json));
                        return "history";
                    }
                });
    }

    /** Category usage report of the edited profile; setResult(the JSON). */
    public static void getUsageCategories(Context ctx, final RetryableCommand listener, String day, String ndays) {
        // The pid is taken from the edited profile when the call is made, not passed in.
        String pid = CircleProfile.getEditableInstance(ctx).getPid();
        send(ctx, "/api/LOGS/usage/categories", params("user", pid, "day", day, "ndays", ndays), listener,
                new Reply() {
                    public String onOk(JSONObject json) {
                        listener.setResult(json);
                        return json.toString();
                    }
                });
    }

    /** Today's total minutes ("T") of the edited profile, as text. */
    public static HttpCommand queryTodayUsageTotals(Context ctx, RetryableCommand listener) {
        String pid = CircleProfile.getEditableInstance(ctx).getPid();
        // day "0" with ndays "1" limits the report to today; the command is returned so the caller
        // can hold it.
        return send(ctx, "/api/LOGS/usage/categories", params("user", pid, "day", "0", "ndays", "1"), listener,
                new Reply() {
                    public String onOk(JSONObject json) throws Exception {
                        int total = ResponseParser.parseUsageTotal(json);
                        // A negative total from parseUsageTotal is reported as a failure rather
                        // than as a number.
                        if (total < 0) {
                            throw new Exception("no usage total");
                        }
                        return String.valueOf(total);
                    }
                });
    }
}
