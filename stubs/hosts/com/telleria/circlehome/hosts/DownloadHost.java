// Stand-in for the download hosts (download.homefilter.example, download.firmware.example,
// download.homehub.example) and the icon CDN (cdn.icons.example): serves the files the app fetches.
package com.telleria.circlehome.hosts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static com.telleria.circlehome.hosts.Json.list;
import static com.telleria.circlehome.hosts.Json.obj;

/**
 * Answers request paths with content built in memory: a vendor-prefix table encrypted with a key
 * read by reflection from the app's config class (or a 503 when that key can't be read), app and
 * firmware version checks, a 4096-byte firmware image, router JSON, and generated 48x48 PNG icons.
 * The test methods and all paths except icons run while holding this object's lock; the icons are
 * drawn outside it, and any unmatched path yields null.
 */
public final class DownloadHost extends Http {
    private final Map<String, List<String>> oui = new LinkedHashMap<>();
    private final Map<String, Object> routers = new LinkedHashMap<>(), routerVersions = new LinkedHashMap<>();
    private String updaterVersion = "1.0", firmwareVersion = "2.1", databaseVersion = "1";
    private String latestApp = "0", requiredApp = "0";

    public DownloadHost() {
        addOui("Apple", "001B63", "3C0754");
        addOui("Samsung", "0012FB", "5C0A5B");
    }

    // ---- test API ----

    public synchronized void addOui(String vendor, String... prefixes) {
        List<String> l = oui.computeIfAbsent(vendor, k -> new ArrayList<>());
        for (String p : prefixes) l.add(p.toUpperCase());
    }
    public synchronized String getFirmwareVersion() { return firmwareVersion; }
    /** A supported router model with the app versions and minimum SOAP version it works with. */
    public synchronized void addRouter(String model, String family, String appStart, String appEnd, String minSoap) {
        routers.put(model, obj("vendor", "NETGEAR", "family", family));
        routerVersions.put(model, list(obj("start", appStart, "end", appEnd, "minSOAPVersion", minSoap)));
    }
    public synchronized String ouiText() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : oui.entrySet()) {
            sb.append(e.getKey());
            for (String p : e.getValue()) sb.append(';').append(p);
            sb.append('\n');
        }
        return sb.toString();
    }
    /** The firmware image served for the given version (deterministic bytes). */
    public static byte[] firmwareImage(String version) {
        byte[] head = ("FWIMG hwv1 " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[4096];
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < b.length; i++) b[i] = (byte) (i * 31 + version.hashCode());
        return b;
    }

    @Override
    protected Reply answer(Request req, byte[] raw) throws Exception {
        String p = req.path;
        synchronized (this) {
            if (p.equals("/dev/app/oui.bin")) {
                byte[] key = appKey();
                if (key == null) return Reply.text(503, "text/plain", "no table key");
                return new Reply(200, "application/octet-stream", encrypt(ouiText().getBytes(StandardCharsets.UTF_8), key));
            }
            if (p.equals("/dev/app/check_version.php")) {
                String app = req.params.getOrDefault("APP", "0");
                return Reply.text(200, "text/plain", compare(app, requiredApp) < 0 ? "REQUIRED " + latestApp
                        : compare(app, latestApp) < 0 ? "RECOMMENDED " + latestApp : "NOUPDATE");
            }
            if (p.equals("/dev/firmware/check_version.php"))
                return Reply.text(200, "text/plain", "updater " + updaterVersion + " firmware " + firmwareVersion
                        + " database " + databaseVersion + "\n");
            if (p.matches("/dev/firmware/firmware-hwv1(-app)?\\.bin"))
                return new Reply(200, "application/octet-stream", firmwareImage(firmwareVersion));
            if (p.equals("/dev/app/circle-routers.json")) return Reply.json(routers);
            if (p.equals("/dev/app/circle-router-app-versions-android.json")) return Reply.json(routerVersions);
        }
        if (p.startsWith("/platform-icons/android/") && p.length() > 24) return new Reply(200, "image/png", icon(p.substring(24)));
        return null;
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); non-digits count as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? num(x[i]) : 0, v = i < y.length ? num(y[i]) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D.*", "");
        try { return d.isEmpty() ? 0 : Integer.parseInt(d); } catch (NumberFormatException e) { return 0; }
    }

    /** A 48x48 PNG whose colour comes from the icon name. */
    private static byte[] icon(String name) throws Exception {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() | 0xff000000, true));
        g.fillOval(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    /** 16-byte IV then AES/CBC/PKCS5Padding, the layout config.BaseConfig.decrypt reads. */
    private static byte[] encrypt(byte[] plain, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain);
        byte[] out = new byte[16 + ct.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(ct, 0, out, 16, ct.length);
        return out;
    }

    /** The app's table key, taken from its config class when it is on the class path (tests). */
    private static byte[] appKey() {
        try {
            Class<?> c = Class.forName("com.telleria.circlehome.logic.CircleConfig");
            Object cfg = c.getMethod("getInstance").invoke(null);
            StringBuilder sb = new StringBuilder();
            for (String n : new String[]{"getKeyA", "getKeyB", "getKeyC", "getKeyD"}) {
                Method m = c.getDeclaredMethod(n);
                m.setAccessible(true);
                sb.append(m.invoke(cfg));
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }
}
