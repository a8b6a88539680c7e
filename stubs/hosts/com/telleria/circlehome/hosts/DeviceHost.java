// Stand-in for the home filter device (its JSON API at /api/..., over HTTP) and its UDP "ping"/"pong"
// discovery; the cloud relay is a second listener on the same object. State lives in memory.
package com.telleria.circlehome.hosts;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import static com.telleria.circlehome.hosts.Json.list;
import static com.telleria.circlehome.hosts.Json.obj;

@SuppressWarnings("unchecked")
public final class DeviceHost extends Http {
    /** Paths a set-up device answers without a token (hotspot setup, discovery, getting a token). */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "TOKEN", "PASSCODE/sms", "QUERY/wifi", "SCAN", "UPDATE/wifi", "QUERY/version"));
    private static final SecureRandom RND = new SecureRandom();

    /** One usage/history record, given by the start or a test. */
    public static final class Record {
        final String pid, uid, category, site; final long time; final int minutes; final boolean blocked;
        Record(String pid, String uid, long time, String category, String site, int minutes, boolean blocked) {
            this.pid = pid; this.uid = uid; this.time = time; this.category = category; this.site = site;
            this.minutes = minutes; this.blocked = blocked;
        }
    }

    private final String circleId = hex(4), circleUUID = UUID.randomUUID().toString(), devid = hex(8);
    private String passcode = String.valueOf(1000 + RND.nextInt(9000)); // the app takes 4 digits
    private boolean setUp, paid, poweredOn = true;
    private String firmware = "2.1", platformsVersion = "1", licencePasscode, ethernet = "disconnected";
    private final Map<String, Object> hardware = obj("vendor", "homefilter", "model", "hwv1", "version", "Circle v1",
            "firmware", "2.1", "serial", hex(6));
    private Map<String, Object> overall, contact, wifi, hotspot;
    private long pairingSince; private String pairingKey;
    private final List<Map<String, Object>> scan = new ArrayList<>();
    private final Map<String, String> networkKeys = new LinkedHashMap<>();
    private final List<Map<String, Object>> users = new ArrayList<>(), devices = new ArrayList<>(),
            categories = new ArrayList<>(), notifications = new ArrayList<>(), timers = new ArrayList<>();
    private final Map<String, String> photos = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>(); // token -> appid
    private final List<Record> records = new ArrayList<>();
    private final List<String> smsSent = new ArrayList<>();
    private int nextPid, nextTid = 1, nextOffTimeId = 1, reboots;
    private byte[] firmwareUpload;
    private long pairDelayMs = 1000;
    private int historyPage = Integer.MAX_VALUE;
    private String refusing;
    private DatagramSocket udp;
    private volatile boolean discoverable = true;
    private String failOnce;
    private int profileLimit = Integer.MAX_VALUE;

    public DeviceHost() {
        factoryReset();
        String[][] cats = {{"2", "Social Media", "None"}, {"3", "Games", "None"}, {"4", "Video", "None"},
                {"5", "Shopping", "None"}, {"6", "Adult", "None"}, {"7", "News", "None"}};
        for (String[] c : cats) addCategory(c[0], c[1], c[2], "6".equals(c[0]) ? "Off" : "On");
        for (String[] n : new String[][]{{"1", "New device"}, {"2", "Time limit reached"}, {"3", "Bedtime"}})
            notifications.add(obj("id", n[0], "name", n[1]));
    }

    // ---- test API: read and set the state ----

    /** Back to a new, not set-up device (keeps categories, devices and records). */
    public synchronized void factoryReset() {
        setUp = false; tokens.clear(); licencePasscode = null; pairingKey = null;
        overall = obj("circleName", "Home", "mode", "Filter", "enabled", "true", "debugEnabled", "false",
                "timezone", "UTC", "activeNotifications", list(), "circleUUID", circleUUID);
        contact = obj("name", "", "email", "", "phone", "", "countryCode", "");
        wifi = obj("status", "unpaired", "ssid", "");
        hotspot = obj("ssid", "Circle-" + circleId.substring(0, 4), "password", hex(4));
        users.clear(); photos.clear(); timers.clear();
        users.add(newUser("0", "Home", "None", "Filter"));
        users.add(newUser("1", "Unmanaged", "None", "Filter"));
        for (Map<String, Object> d : devices) related(users.get(1)).add(obj("uid", d.get("uid")));
        nextPid = 2;
    }

    /** Marks the device set up, as if an admin had already taken a token. */
    public synchronized void setSetUp(boolean b) { setUp = b; }
    public synchronized boolean isSetUp() { return setUp; }
    /** The subscription is unpaid until a test calls this. */
    public synchronized void setSubscriptionPaid(boolean b) { paid = b; }
    public synchronized void setFirmwareVersion(String v) { firmware = v; hardware.put("firmware", v); }
    public synchronized String getFirmwareVersion() { return firmware; }
    /** The hardware version the device reports ("Circle v1" unless a test sets another). */
    public synchronized void setHardwareVersion(String v) { hardware.put("version", v); }
    /** Makes the device a router with built-in filtering (vendor NETGEAR). */
    public synchronized void setRouterMode(String model) {
        hardware.put("vendor", model == null ? "homefilter" : "NETGEAR");
        hardware.put("model", model == null ? "hwv1" : model);
    }
    public synchronized String getPasscode() { return passcode; }
    public synchronized String getLicencePasscode() { return licencePasscode; }
    public synchronized String getDevId() { return devid; }
    /** Texts the device sent, as "phone:passcode". */
    public synchronized List<String> getSmsSent() { return new ArrayList<>(smsSent); }
    public synchronized int getReboots() { return reboots; }
    public synchronized byte[] getFirmwareUpload() { return firmwareUpload; }
    public synchronized Set<String> getTokens() { return new HashSet<>(tokens.keySet()); }
    public synchronized void setPairDelayMs(long ms) { pairDelayMs = ms; }
    /** The most history entries the device answers at once (its page size). */
    public synchronized void setHistoryPage(int entries) { historyPage = entries; }
    /** Commands starting with prefix (e.g. "UPDATE/devices") fail with an error until set to null. */
    public synchronized void setRefusing(String prefix) { refusing = prefix; }
    /** Pauses device uid with a timer of the given seconds, as the app's timed pause does. */
    public synchronized void addDeviceTimer(String uid, long seconds) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("uid", uid); p.put("duration", String.valueOf(seconds)); p.put("type", "devicePause");
        addTimer(p);
    }
    /** The next request for /api/command (or a path under it) fails once with an error answer. */
    public synchronized void failOnce(String command) { failOnce = command; }
    /** False: the UDP "ping" goes unanswered, so the app must find the device at the gateway address. */
    public void setDiscoverable(boolean b) { discoverable = b; }
    /** Pairs the device with the home Wi-Fi ssid at once, as a finished set-up leaves it. */
    public synchronized void setPaired(String ssid) { wifi = obj("status", "paired", "ssid", ssid); }
    /** The device is on the home network (answers discovery there): on, and paired, on Ethernet or built into the router. */
    public synchronized boolean isOnHomeNetwork() {
        return poweredOn && ("paired".equals(wifiNow().get("status")) || "connected".equals(ethernet) || "NETGEAR".equals(hardware.get("vendor")));
    }
    /** A device switched off answers nothing: no pong, and its API and the relay fail. */
    public synchronized void setPoweredOn(boolean on) { poweredOn = on; }
    /** A network the device sees when scanning; a null key accepts any key. */
    public synchronized void addNetwork(String ssid, int signal, String key) {
        scan.removeIf(m -> ssid.equals(m.get("ssid")));
        scan.add(obj("ssid", ssid, "signal", String.valueOf(signal)));
        networkKeys.put(ssid, key);
    }
    public synchronized void addCategory(String id, String name, String mainCategory, String timeLimits) {
        categories.add(obj("id", id, "name", name, "mainCategory", mainCategory,
                "visibleFor", list("Pre-K", "Kid", "Teen", "Adult", "None"), "defaultOffFor", list("Pre-K", "Kid"),
                "timeLimits", timeLimits, "description", name));
    }
    /** A device on the home network; it starts unmanaged (pid 1). */
    public synchronized void addDevice(String uid, String ip, String hostname, String manufacturer) {
        devices.removeIf(d -> uid.equals(d.get("uid")));
        devices.add(obj("uid", uid, "ip", ip, "hostname", hostname, "displayName", hostname,
                "manufacturer", manufacturer, "mode", "Filter"));
        if (ownerOf(uid) == null) related(user("1")).add(obj("uid", uid));
    }
    /** A usage record: minutes spent on site (category id) by device uid at time (ms); blocked = a blocked visit. */
    public synchronized void addRecord(String uid, long timeMillis, String category, String site, int minutes, boolean blocked) {
        records.add(new Record(null, uid, timeMillis, category, site, minutes, blocked));
    }
    public synchronized Map<String, Object> getUser(String pid) { return user(pid); }
    /** The photo (Base64) the app sent for profile pid, or null. */
    public synchronized String getPhoto(String pid) { return photos.get(pid); }
    /** The most profiles the device takes besides Home and Unmanaged; more are refused. */
    public synchronized void setProfileLimit(int n) { profileLimit = n; }
    /** A profile, as the app's add-profile leaves it; returns its pid. */
    public synchronized String addUser(String name, String ageCategory) {
        String pid = String.valueOf(nextPid++);
        users.add(newUser(pid, name, ageCategory, "Filter"));
        return pid;
    }
    /** Gives device uid to profile pid. */
    public synchronized void assignDevice(String uid, String pid) {
        for (Map<String, Object> u : users) related(u).removeIf(m -> uid.equals(m.get("uid")));
        related(user(pid)).add(obj("uid", uid));
    }
    public synchronized Map<String, Object> getDevice(String uid) { return device(uid); }
    public synchronized String getOwner(String uid) { return ownerOf(uid); }
    public synchronized List<Map<String, Object>> getTimers() { expireTimers(); return (List) copy(timers); }
    /** Sets an overall setting (mode, enabled...) as the device's own controls would. */
    public synchronized void setOverall(String key, String value) { overall.put(key, value); }
    /** A running pause timer of seconds for profile pid (null: the whole home), with its pause. */
    public synchronized void addPauseTimer(String pid, long seconds) {
        Map<String, String> p = new LinkedHashMap<>();
        if (pid != null) p.put("pid", pid);
        p.put("duration", String.valueOf(seconds));
        p.put("type", pid != null ? "userPause" : "networkPause");
        addTimer(p);
    }
    public synchronized Map<String, Object> getOverall() { return new LinkedHashMap<>(overall); }
    public synchronized Map<String, Object> getContact() { return new LinkedHashMap<>(contact); }
    public synchronized String getWifiStatus() { return (String) wifiNow().get("status"); }

    // ---- the cloud's own services, on the relay: third-party connections and Go accounts (ADM) ----

    private final Map<String, Set<String>> connections = new TreeMap<>(); // serviceId -> pids
    private String choresToken;
    /** Go accounts by phone: "cert", "passcode", "authorized" and their "devices" (id, name, enabled). */
    private final Map<String, Map<String, Object>> goAccounts = new LinkedHashMap<>();

    /** A third-party service links profile pid, as its site does after the app's web page succeeds. */
    public synchronized void connectService(String serviceId, String pid) {
        connections.computeIfAbsent(serviceId, k -> new java.util.TreeSet<>()).add(pid);
    }
    public synchronized Set<String> getConnectedPids(String serviceId) {
        return new HashSet<>(connections.getOrDefault(serviceId, new HashSet<>()));
    }
    /** The Go account of phone (cert, passcode, authorized, devices), or null. */
    public synchronized Map<String, Object> getGoAccount(String phone) {
        Map<String, Object> a = goAccounts.get(phone);
        return a == null ? null : (Map<String, Object>) deep(a);
    }

    private Map<String, Object> cloud(String path, Map<String, String> p) {
        if (path.startsWith("/connections/")) {
            // the Circle's own id and a token it gave out
            if (!circleId.equals(p.get("circleId")) || !tokens.containsKey(p.get("token"))) return error("invalid token");
            switch (path) {
                case "/connections/token":
                    if (choresToken == null) choresToken = hex(12);
                    return ok("token", choresToken);
                case "/connections/store":
                    String service = p.get("serviceId"), pid = p.get("pid");
                    if (!notEmpty(service) || user(or(pid, "")) == null) return error("invalid profile");
                    if ("true".equals(p.get("connected"))) connectService(service, pid);
                    else if (connections.containsKey(service)) connections.get(service).remove(pid);
                    return connectionsReply();
                case "/connections/query": return connectionsReply();
                default: return error("unknown command");
            }
        }
        if ("/adm/register".equals(path)) {
            String phone = p.get("phone");
            if (!notEmpty(phone) || !notEmpty(p.get("appid"))) return error("missing phone");
            Map<String, Object> a = goAccounts.computeIfAbsent(phone, k -> obj("cert", hex(16), "authorized", "false",
                    "devices", new ArrayList<>()));
            if (notEmpty(p.get("name"))) a.put("name", p.get("name"));
            if (notEmpty(p.get("email"))) a.put("email", p.get("email"));
            a.put("passcode", String.valueOf(1000 + RND.nextInt(9000)));
            smsSent.add(phone + ":" + a.get("passcode"));
            return ok("cert", a.get("cert"));
        }
        if ("/go/passcode/verify".equals(path)) {
            Map<String, Object> a = goAccounts.get(or(p.get("phone"), ""));
            if (a == null || !String.valueOf(a.get("passcode")).equals(p.get("passcode"))) return error("invalid passcode");
            a.put("goToken", hex(12));
            return ok("token", a.get("goToken"));
        }
        Map<String, Object> account = null;
        for (Map<String, Object> a : goAccounts.values()) if (a.get("cert").equals(p.get("cert"))) account = a;
        if (account == null) return error("invalid cert");
        List<Map<String, Object>> goDevices = (List<Map<String, Object>>) account.get("devices");
        switch (path) {
            case "/adm/go/authorize": {
                String id = p.get("deviceId");
                if (!notEmpty(id) || !notEmpty(p.get("appid"))) return error("missing device");
                goDevices.removeIf(d -> id.equals(d.get("id")));
                goDevices.add(obj("id", id, "name", id, "enabled", true));
                account.put("authorized", "true");
                return ok();
            }
            case "/adm/go/auth": return ok("status", "true".equals(account.get("authorized")) ? "authorized" : "unauthorized");
            case "/go/devices": return ok("devices", copy(goDevices));
            case "/go/devices/deactivate":
                for (Map<String, Object> d : goDevices) {
                    if (d.get("name").equals(p.get("name"))) { d.put("enabled", false); return ok(); }
                }
                return error("no such device");
            default: return error("unknown command");
        }
    }

    private Map<String, Object> connectionsReply() {
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : connections.entrySet()) l.add(obj("serviceId", e.getKey(), "pids", new ArrayList<>(e.getValue())));
        return ok("connections", l);
    }

    // ---- UDP discovery ----

    /** Starts the "ping"/"pong" responder on a free loopback port; returns the port. */
    public int startUdp() throws Exception {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        final DatagramSocket s = udp;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                    if ("ping".equals(m) && discoverable && isOnHomeNetwork()) {
                        byte[] pong = "pong".getBytes(StandardCharsets.US_ASCII);
                        s.send(new DatagramPacket(pong, pong.length, p.getSocketAddress()));
                    }
                } catch (Exception e) {
                    if (s.isClosed()) return;
                }
            }
        }, "device-udp");
        t.setDaemon(true);
        t.start();
        return udp.getLocalPort();
    }

    @Override
    public synchronized void stop() {
        if (udp != null) udp.close();
        super.stop();
    }

    // ---- HTTP API ----

    @Override
    protected Reply answer(Request req, byte[] raw) {
        if ("relay".equals(req.host) && req.path.matches("/(connections|adm|go)/.*")) {
            synchronized (this) { return Reply.json(cloud(req.path, req.params)); }
        }
        if (!req.path.startsWith("/api/")) return null;
        String cmd = req.path.substring(5);
        synchronized (this) {
            if (!poweredOn) return Reply.text(503, "text/plain", "device offline");
            Map<String, String> p = req.params;
            if (setUp && !OPEN.contains(cmd)) {
                String tok = p.get("token");
                if (tok == null || !tokens.containsKey(tok)) return err("invalid token");
            }
            if (failOnce != null && (cmd.equals(failOnce) || cmd.startsWith(failOnce + "/"))) {
                failOnce = null;
                return err("device busy");
            }
            if (refusing != null && cmd.startsWith(refusing)) return err("refused");
            Map<String, Object> r = run(cmd, p, raw);
            return Reply.json(r);
        }
    }

    private Map<String, Object> run(String cmd, Map<String, String> p, byte[] raw) {
        String[] seg = cmd.split("/");
        String verb = seg[0], rest = cmd.length() > verb.length() ? cmd.substring(verb.length() + 1) : "";
        switch (verb) {
            case "TOKEN": return token(p.get("appid"), p.get("hash"));
            case "PASSCODE":
                if (!notEmpty((String) contact.get("phone"))) return error("no phone number");
                smsSent.add(contact.get("phone") + ":" + passcode);
                return ok();
            case "SCAN": return ok("scan", copy(scan));
            case "QUERY": return query(rest, p);
            case "UPDATE": return update(rest, p, raw);
            case "ADD": return add(rest, p);
            case "DELETE": return delete(rest, p);
            case "LOGS": return logs(rest, p);
            case "LICENSE":
                if ("devid".equals(rest)) return ok("devid", devid);
                if ("store".equals(rest) && notEmpty(p.get("passcode"))) { licencePasscode = p.get("passcode"); return ok(); }
                break;
            case "BACKUP": return ok("backup", backup());
            case "RESTORE": return restore(or(p.get("backup"), ""));
            case "REBOOT": reboots++; return ok();
            case "RESET": factoryReset(); return ok();
            default:
        }
        return error("unknown command");
    }

    private Map<String, Object> token(String appid, String hash) {
        if (!notEmpty(appid)) return error("missing appid");
        if (setUp && !sha1Hex(appid + passcode).equalsIgnoreCase(String.valueOf(hash))) return error("invalid passcode");
        tokens.values().removeIf(appid::equals);
        String t = circleId + "-" + hex(12);
        tokens.put(t, appid);
        setUp = true;
        return ok("token", t);
    }

    private Map<String, Object> query(String what, Map<String, String> p) {
        Map<String, Object> all = full();
        if (what.isEmpty() || "all".equals(what)) return all;
        if ("passcode".equals(what)) return ok("passcode", passcode);
        if (what.startsWith("users/user")) {
            Map<String, Object> u = user(pid(p));
            if (u == null) return error("no such user");
            String field = what.length() > 11 ? what.substring(11) : "";
            if (field.isEmpty()) { Map<String, Object> r = ok(); r.putAll(u); r.put("user", u); return r; }
            if ("photo".equals(field)) return photos.containsKey(u.get("pid")) ? ok("photo", photos.get(u.get("pid"))) : error("no photo");
            Object v = path(u, field);
            return v == null ? error("unknown field") : ok(field.substring(field.lastIndexOf('/') + 1), v);
        }
        if (what.startsWith("devices/device")) {
            Map<String, Object> d = device(p.get("device.uid"));
            if (d == null) return error("no such device");
            Map<String, Object> r = ok(); r.putAll(d); r.put("device", d); return r;
        }
        if ("customSwitches".equals(what)) {
            Map<String, Object> u = user(pid(p));
            return u == null ? error("no such user") : ok("customSwitches", u.get("customSwitches"));
        }
        Object v = path(all, what);
        return v == null ? error("unknown query") : ok(what.substring(what.lastIndexOf('/') + 1), v);
    }

    private Map<String, Object> update(String what, Map<String, String> p, byte[] raw) {
        String value = p.get("value");
        switch (what) {
            case "contact":
                for (String k : new String[]{"name", "email", "phone", "countryCode"})
                    if (p.containsKey(k)) contact.put(k, p.get(k));
                return ok();
            case "wifi":
                if (!notEmpty(p.get("ssid"))) return error("missing ssid");
                wifi = obj("status", "pairing", "ssid", p.get("ssid"));
                pairingKey = p.get("key"); pairingSince = System.currentTimeMillis();
                return ok();
            case "hotspot":
                hotspot.put("password", hex(4));
                return ok("hotspot", hotspot, "password", hotspot.get("password"));
            case "firmware":
                try {
                    firmwareUpload = p.get("firmware") != null ? Base64.getMimeDecoder().decode(p.get("firmware")) : raw;
                } catch (IllegalArgumentException e) {
                    return error("invalid firmware");
                }
                if (notEmpty(p.get("version"))) setFirmwareVersion(p.get("version"));
                reboots++;
                return ok();
            default:
        }
        if (what.startsWith("overall/")) {
            String k = what.substring(8);
            if ("notifications".equals(k)) k = "activeNotifications";
            if (value == null) return error("missing value");
            overall.put(k, "activeNotifications".equals(k) ? ids(value) : value);
            return ok();
        }
        if (what.startsWith("users/user/")) {
            Map<String, Object> u = user(pid(p));
            if (u == null) return error("no such user");
            String k = what.substring(11);
            if ("photo".equals(k)) {
                if (!notEmpty(p.get("photo"))) return error("missing photo");
                photos.put((String) u.get("pid"), p.get("photo"));
                return ok();
            }
            if (value == null) return error("missing value");
            if (k.startsWith("toggles/")) ((Map<String, Object>) u.get("toggles")).put(k.substring(8), value);
            else if (Arrays.asList("name", "mode", "ageCategory", "weekend").contains(k)) u.put(k, value);
            else return error("unknown field");
            return ok();
        }
        if (what.startsWith("devices/device/")) {
            Map<String, Object> d = device(p.get("device.uid"));
            if (d == null) return error("no such device");
            if (value == null) return error("missing value");
            d.put(what.substring(15), value);
            return ok();
        }
        return error("unknown command");
    }

    private Map<String, Object> add(String what, Map<String, String> p) {
        if ("users/user".equals(what)) {
            if (!notEmpty(p.get("name"))) return error("missing name");
            if (users.size() - 2 >= profileLimit) return error("ADD failed: profile limit reached");
            String pid = String.valueOf(nextPid++);
            users.add(newUser(pid, p.get("name"), or(p.get("ageCategory"), "None"), or(p.get("mode"), "Filter")));
            return ok("newPid", pid);
        }
        if (what.startsWith("timers")) return addTimer(p);
        if (!what.startsWith("users/user/")) return error("unknown command");
        Map<String, Object> u = user(pid(p));
        if (u == null) return error("no such user");
        String list = what.substring(11);
        boolean clear = "true".equalsIgnoreCase(p.get("clear"));
        Map<String, Object> toggles = (Map<String, Object>) u.get("toggles");
        if (list.startsWith("relatedDevices")) {
            for (String uid : csv(p.get("mac"))) {
                for (Map<String, Object> o : users) related(o).removeIf(m -> uid.equals(m.get("uid")));
                related(u).add(obj("uid", uid));
            }
            return ok();
        }
        if (list.startsWith("categorySwitches")) return rows(u, "categorySwitches", clear, "category", p, "category", "state");
        if (list.startsWith("platformSwitches")) return rows(u, "platformSwitches", clear, "platform", p, "platform", "state");
        if (list.startsWith("customSwitches")) return rows(u, "customSwitches", clear, "site", p, "site", "toggle", "category");
        if (list.startsWith("timeLimits")) {
            if (p.containsKey("weekend")) u.put("weekend", p.get("weekend"));
            if (p.containsKey("toggle")) toggles.put("timeLimits", p.get("toggle"));
            Map<String, String> q = new LinkedHashMap<>(p);
            q.put("minutes", p.get("limit"));
            return rows(u, "timeLimits", clear, null, q, "category", "minutes", "days");
        }
        if (list.startsWith("flexOffTimes")) {
            if (p.containsKey("toggle")) toggles.put("offTimes", p.get("toggle"));
            Map<String, Object> r = rows(u, "flexOffTimes", clear, null, p, "id", "name", "type", "start", "end", "days");
            // new off times come with id "N"; the device numbers them
            for (Map<String, Object> o : (List<Map<String, Object>>) u.get("flexOffTimes"))
                if (!String.valueOf(o.get("id")).matches("\\d+")) o.put("id", String.valueOf(nextOffTimeId++));
            return r;
        }
        Map<String, Object> ext = (Map<String, Object>) u.get("extensions");
        if (list.startsWith("extensions/limits")) return rows(ext, "limits", clear, null, p, "category", "minutes", "date");
        if (list.startsWith("extensions/offTimes"))
            return rows(ext, "offTimes", clear, null, p, "offTimeId", "startMinutes", "endMinutes", "date");
        return error("unknown command");
    }

    /** Adds one item per CSV column position; clear replaces the list, a key replaces items with the same key. */
    private Map<String, Object> rows(Map<String, Object> owner, String name, boolean clear, String key,
                                     Map<String, String> p, String... cols) {
        List<Map<String, Object>> l = (List<Map<String, Object>>) owner.get(name);
        List<List<String>> values = new ArrayList<>();
        int n = -1;
        for (String c : cols) {
            List<String> v = csv(p.get(c));
            values.add(v);
            if (p.get(c) != null) n = Math.max(n, v.size());
        }
        if (clear) l.clear();
        for (int i = 0; i < n; i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            for (int c = 0; c < cols.length; c++) {
                List<String> v = values.get(c);
                item.put(cols[c], i < v.size() ? v.get(i) : "");
            }
            if (key != null) l.removeIf(m -> item.get(key).equals(m.get(key)));
            l.add(item);
        }
        return ok();
    }

    private Map<String, Object> addTimer(Map<String, String> p) {
        String pid = or(p.get("pid"), p.get("user.pid")), uid = or(p.get("uid"), p.get("device.uid"));
        long seconds;
        try {
            seconds = p.get("duration") != null ? Long.parseLong(p.get("duration")) : Long.parseLong(p.get("minutes")) * 60;
        } catch (Exception e) { return error("missing duration"); }
        String type = or(p.get("type"), uid != null ? "device" : pid != null ? "user" : "overall");
        String tid = String.valueOf(nextTid++);
        Map<String, Object> vars = new LinkedHashMap<>();
        if (pid != null) vars.put("pid", pid);
        if (uid != null) vars.put("uid", uid);
        timers.removeIf(t -> vars.equals(t.get("vars"))); // one timer per target: a new one replaces it
        timers.add(obj("tid", tid, "type", type, "vars", vars,
                "start", String.valueOf(System.currentTimeMillis() / 1000), "duration", String.valueOf(seconds)));
        setPaused(vars, "Pause");
        return ok("tid", tid);
    }

    private Map<String, Object> delete(String what, Map<String, String> p) {
        if (what.startsWith("timers")) {
            String tid = p.get("tid"), pid = or(p.get("pid"), p.get("user.pid")), uid = or(p.get("uid"), p.get("device.uid"));
            for (Iterator<Map<String, Object>> it = timers.iterator(); it.hasNext(); ) {
                Map<String, Object> t = it.next(), v = (Map<String, Object>) t.get("vars");
                boolean hit = tid != null ? tid.equals(t.get("tid"))
                        : uid != null ? uid.equals(v.get("uid")) : pid != null ? pid.equals(v.get("pid")) && !v.containsKey("uid")
                        : v.isEmpty();
                if (hit) { it.remove(); setPaused(v, "Filter"); }
            }
            return ok();
        }
        if (what.startsWith("devices/device")) {
            String uid = p.get("device.uid");
            if (device(uid) == null) return error("no such device");
            devices.removeIf(d -> uid.equals(d.get("uid")));
            for (Map<String, Object> u : users) related(u).removeIf(m -> uid.equals(m.get("uid")));
            return ok();
        }
        if (!what.startsWith("users/user")) return error("unknown command");
        Map<String, Object> u = user(pid(p));
        if (u == null) return error("no such user");
        String list = what.length() > 11 ? what.substring(11) : "";
        if (list.isEmpty()) {
            if ("0".equals(u.get("pid")) || "1".equals(u.get("pid"))) return error("cannot delete");
            related(user("1")).addAll(related(u));
            users.remove(u);
            photos.remove(u.get("pid"));
            return ok();
        }
        if ("photo".equals(list)) { photos.remove(u.get("pid")); return ok(); }
        if (list.startsWith("relatedDevices")) {
            for (String uid : csv(p.get("mac"))) {
                if (related(u).removeIf(m -> uid.equals(m.get("uid"))) && !"1".equals(u.get("pid")))
                    related(user("1")).add(obj("uid", uid));
            }
            return ok();
        }
        String[][] keyed = {{"categorySwitches", "category"}, {"platformSwitches", "platform"},
                {"customSwitches", "site"}, {"flexOffTimes", "id"}, {"timeLimits", "category"}};
        for (String[] k : keyed) {
            if (list.startsWith(k[0])) {
                Set<String> keys = new HashSet<>(csv(p.get(k[1])));
                ((List<Map<String, Object>>) u.get(k[0])).removeIf(m -> keys.contains(m.get(k[1])));
                return ok();
            }
        }
        return error("unknown command");
    }

    // ---- logs, answered from the records ----

    private Map<String, Object> logs(String what, Map<String, String> p) {
        String pid = or(p.get("user"), or(p.get("user.pid"), p.get("pid")));
        int day = intOr(or(p.get("day"), p.get("dayOffset")), 0), ndays = intOr(p.get("ndays"), 0);
        List<Record> sel = new ArrayList<>();
        for (Record r : records) {
            String owner = r.pid != null ? r.pid : ownerOf(r.uid);
            if (notEmpty(pid) && !"all".equalsIgnoreCase(pid) && !pid.equals(owner)) continue;
            sel.add(r);
        }
        Map<String, Object> data = new TreeMap<>();
        if (what.startsWith("usage")) {
            // days "day" back to "day - ndays + 1" days ago; ndays 0: from "day" days ago to today
            int newest = ndays > 0 ? Math.max(0, day - ndays + 1) : 0;
            int total = 0;
            for (Record r : sel) {
                int ago = daysAgo(r.time);
                if (r.blocked || ago < newest || ago > day) continue;
                total += r.minutes;
                if (what.endsWith("sites")) {
                    Map<String, Object> s = (Map<String, Object>) data.computeIfAbsent(r.category, k -> new TreeMap<>());
                    s.put(r.site, (Integer) s.getOrDefault(r.site, 0) + r.minutes);
                } else {
                    data.put(r.category, (Integer) data.getOrDefault(r.category, 0) + r.minutes);
                }
            }
            if (!what.endsWith("sites")) data.put("T", total);
            return ok("report", list(obj("type", "usage", "data", data)));
        }
        if (what.startsWith("history")) {
            // going back from "day" days ago at "time" (HH:MM), newest first, at most "limit" entries
            // (and at most the device's own page size)
            boolean blocked = "blocked".equalsIgnoreCase(p.get("subtype")) || what.endsWith("blocked");
            String end = or(p.get("time"), p.get("end"));
            int limit = Math.min(intOr(p.get("limit"), Integer.MAX_VALUE), historyPage), n = 0;
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
            sel.sort((x, y) -> Long.compare(y.time, x.time));
            for (Record r : sel) {
                int ago = daysAgo(r.time);
                String t = hm.format(r.time);
                if (r.blocked != blocked || n >= limit || ago < day || (ago == day && end != null && t.compareTo(end) > 0)) continue;
                Map<String, Object> d = (Map<String, Object>) data.computeIfAbsent(String.valueOf(ago), k -> new TreeMap<>());
                List<Object> slot = (List<Object>) d.computeIfAbsent(t, k -> new ArrayList<>());
                Map<String, Object> entry = null;
                for (Object o : slot) if (r.uid.equals(((Map<String, Object>) o).get("uid"))) entry = (Map<String, Object>) o;
                // blocked: a list of sites; visited: site -> [visits]
                if (entry == null) { entry = obj("uid", r.uid, "sites", blocked ? new ArrayList<>() : new TreeMap<>()); slot.add(entry); }
                if (blocked) { List<Object> sites = (List<Object>) entry.get("sites"); if (!sites.contains(r.site)) sites.add(r.site); }
                else ((Map<String, Object>) entry.get("sites")).merge(r.site, list(1), (a, b) -> list((Integer) ((List<Object>) a).get(0) + 1));
                n++;
            }
            String start = new SimpleDateFormat("MM-dd", Locale.US).format(System.currentTimeMillis());
            return ok("report", list(obj("subtype", blocked ? "blocked" : "visited", "withCategory", "0",
                    "start", start, "data", data)));
        }
        return error("unknown log");
    }

    // ---- backup and restore ----

    /** The settings a backup carries: admin contact, overall settings, users and device names. */
    private Map<String, Object> backup() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> d : devices) names.add(obj("uid", d.get("uid"), "displayName", d.get("displayName")));
        return obj("circleUUID", circleUUID, "contact", deep(contact), "overall", deep(overall), "users", copy(users),
                "photos", new LinkedHashMap<>(photos), "devices", names);
    }

    private Map<String, Object> restore(String text) {
        Object doc;
        try { doc = Json.parse(text); } catch (RuntimeException e) { return error("invalid backup"); }
        Object b = doc instanceof Map ? ((Map<String, Object>) doc).get("backup") : null;
        if (!(b instanceof Map) || !(((Map<String, Object>) b).get("users") instanceof List)) return error("invalid backup");
        Map<String, Object> m = (Map<String, Object>) b;
        contact = (Map<String, Object>) deep(m.get("contact"));
        Map<String, Object> o = (Map<String, Object>) deep(m.get("overall"));
        o.put("circleUUID", circleUUID);
        overall = o;
        users.clear();
        int max = 1;
        for (Object u : (List<Object>) m.get("users")) {
            users.add((Map<String, Object>) deep(u));
            max = Math.max(max, intOr(String.valueOf(((Map<String, Object>) u).get("pid")), 0));
        }
        nextPid = max + 1;
        photos.clear();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("photos")).entrySet()) photos.put(e.getKey(), (String) e.getValue());
        for (Object x : (List<Object>) m.get("devices")) {
            Map<String, Object> d = device((String) ((Map<String, Object>) x).get("uid"));
            if (d != null) d.put("displayName", ((Map<String, Object>) x).get("displayName"));
        }
        return ok();
    }

    // ---- state helpers ----

    private Map<String, Object> full() {
        Map<String, Object> r = ok();
        expireTimers();
        r.put("devices", copy(devices));
        r.put("users", copy(users));
        r.put("categories", copy(categories));
        r.put("overall", new LinkedHashMap<>(overall));
        Map<String, Object> v = obj("firmware", firmware, "platforms", platformsVersion, "hardware", new LinkedHashMap<>(hardware));
        r.put("version", v);
        r.put("contact", new LinkedHashMap<>(contact));
        r.put("notifications", copy(notifications));
        r.put("wifi", new LinkedHashMap<>(wifiNow()));
        r.put("ethernet", ethernet);
        r.put("subscription", paid ? "premium" : "basic");
        r.put("hotspot", new LinkedHashMap<>(hotspot));
        r.put("timers", copy(timers));
        r.put("circleUUID", circleUUID);
        return r;
    }

    /** Pairing ends after the delay: paired when the network is seen and the key fits. */
    private Map<String, Object> wifiNow() {
        if ("pairing".equals(wifi.get("status")) && System.currentTimeMillis() - pairingSince >= pairDelayMs) {
            String ssid = (String) wifi.get("ssid");
            boolean seen = networkKeys.containsKey(ssid);
            String key = networkKeys.get(ssid);
            wifi.put("status", seen && (key == null || key.equals(pairingKey)) ? "paired" : "attach failed");
            if ("paired".equals(wifi.get("status"))) ethernet = "disconnected";
        }
        return wifi;
    }

    private void expireTimers() {
        long now = System.currentTimeMillis() / 1000;
        for (Iterator<Map<String, Object>> it = timers.iterator(); it.hasNext(); ) {
            Map<String, Object> t = it.next();
            if (Long.parseLong((String) t.get("start")) + Long.parseLong((String) t.get("duration")) <= now) {
                it.remove();
                setPaused((Map<String, Object>) t.get("vars"), "Filter");
            }
        }
    }

    private void setPaused(Map<String, Object> vars, String mode) {
        if (vars.get("uid") != null) { Map<String, Object> d = device((String) vars.get("uid")); if (d != null) d.put("mode", mode); }
        else if (vars.get("pid") != null) { Map<String, Object> u = user((String) vars.get("pid")); if (u != null) u.put("mode", mode); }
        else overall.put("mode", mode);
    }

    private static Map<String, Object> newUser(String pid, String name, String age, String mode) {
        return obj("pid", pid, "name", name, "ageCategory", age, "mode", mode, "relatedDevices", new ArrayList<>(),
                "categorySwitches", new ArrayList<>(), "platformSwitches", new ArrayList<>(), "customSwitches", new ArrayList<>(),
                "toggles", obj("offTimes", "Off", "timeLimits", "Off", "safeSearch", "Off", "defaultPlatforms", "On"),
                "flexOffTimes", new ArrayList<>(), "weekend", "06", "timeLimits", new ArrayList<>(),
                "extensions", obj("limits", new ArrayList<>(), "offTimes", new ArrayList<>()));
    }

    private Map<String, Object> user(String pid) {
        for (Map<String, Object> u : users) if (u.get("pid").equals(pid)) return u;
        return null;
    }

    private Map<String, Object> device(String uid) {
        for (Map<String, Object> d : devices) if (d.get("uid").equals(uid)) return d;
        return null;
    }

    private String ownerOf(String uid) {
        for (Map<String, Object> u : users)
            for (Map<String, Object> m : related(u)) if (m.get("uid").equals(uid)) return (String) u.get("pid");
        return null;
    }

    private static List<Map<String, Object>> related(Map<String, Object> u) {
        return (List<Map<String, Object>>) u.get("relatedDevices");
    }

    private static String pid(Map<String, String> p) { return or(p.get("user.pid"), p.get("pid")); }

    private static Object path(Map<String, Object> m, String path) {
        Object o = m;
        for (String k : path.split("/")) {
            if (!(o instanceof Map)) return null;
            o = ((Map<String, Object>) o).get(k);
        }
        return o;
    }

    private static List<Object> ids(String v) {
        List<Object> l = new ArrayList<>();
        for (String id : csv(v)) l.add(obj("id", id));
        return l;
    }

    /** Deep copy of a list of maps, so answers don't share the live state. */
    private static List<Object> copy(List<Map<String, Object>> l) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> m : l) r.add(deep(m));
        return r;
    }

    private static Object deep(Object o) {
        if (o instanceof Map) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) r.put(e.getKey(), deep(e.getValue()));
            return r;
        }
        if (o instanceof List) { List<Object> r = new ArrayList<>(); for (Object x : (List<Object>) o) r.add(deep(x)); return r; }
        return o;
    }

    /** Comma-separated values; a trailing comma (as the app sends) adds no empty item. */
    private static List<String> csv(String s) {
        List<String> l = new ArrayList<>();
        if (s == null || s.isEmpty()) return l;
        l.addAll(Arrays.asList(s.split(",", -1)));
        if (l.get(l.size() - 1).isEmpty()) l.remove(l.size() - 1);
        return l;
    }

    private static int daysAgo(long t) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        b.setTimeInMillis(t);
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((a.getTimeInMillis() - b.getTimeInMillis()) / 86400000.0);
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", "success");
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> error(String e) { return obj("result", "error", "error", e); }
    private static Reply err(String e) { return Reply.json(error(e)); }
    private static boolean notEmpty(String s) { return s != null && !s.trim().isEmpty(); }
    private static String or(String a, String b) { return a != null ? a : b; }
    private static int intOr(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; } }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha1Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
