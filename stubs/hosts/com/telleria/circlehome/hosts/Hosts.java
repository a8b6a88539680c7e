// Starts and stops all stand-ins for the outside hosts on free loopback ports, in one call shared by
// the start command and the tests. addresses() maps each host name the app uses to 127.0.0.1:port.
package com.telleria.circlehome.hosts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class Hosts {
    public final DeviceHost device = new DeviceHost();
    public final DownloadHost download = new DownloadHost();
    public final LicenseHost licence = new LicenseHost();
    public final RouterHost router = new RouterHost(device);
    public int devicePort, relayPort, udpPort, downloadPort, licencePort, routerPort;
    /** The same hosts over TLS (self-signed, subject names homefilter); 0 when no TLS could be set up. */
    public int deviceTlsPort, relayTlsPort, downloadTlsPort, licenceTlsPort;
    private final Map<String, String> addresses = new LinkedHashMap<>();

    private Hosts() {}

    /** Starts every stand-in; stop() ends them all. */
    public static Hosts start() throws Exception {
        Hosts h = new Hosts();
        try {
            h.devicePort = h.device.listen("device");
            h.relayPort = h.device.listen("relay");
            h.udpPort = h.device.startUdp();
            h.downloadPort = h.download.listen("download");
            h.licencePort = h.licence.listen("licence");
            h.routerPort = h.router.listen("router");
            SSLContext tls = Http.selfSignedTls();
            if (tls != null) {
                h.deviceTlsPort = h.device.listenTls("device", tls);
                h.relayTlsPort = h.device.listenTls("relay", tls);
                h.downloadTlsPort = h.download.listenTls("download", tls);
                h.licenceTlsPort = h.licence.listenTls("licence", tls);
            }
        } catch (Exception e) {
            h.stop();
            throw e;
        }
        h.download.addRouter(h.router.getModel(), "nighthawk", "0.0.0", "999.0.0", "1.0");
        String lo = "127.0.0.1:";
        // Device API: the setup hotspot and a discovered device (which answers from 127.0.0.1).
        String[] device = {"10.123.234.1", "127.0.0.1", "device"}, relay = {"remote.homefilter.example",
                "primary.hubservice.example", "backup.hubservice.example"}, download = {"download.homefilter.example",
                "download.firmware.example", "download.homehub.example", "cdn.icons.example"},
                licence = {"license.homehub.example"};
        h.put(lo, h.devicePort, device);
        h.put(lo, h.relayPort, relay);
        h.put(lo, h.downloadPort, download);
        h.put(lo, h.licencePort, licence);
        if (h.deviceTlsPort != 0) {
            h.put("https:" + lo, h.deviceTlsPort, device);
            h.put("https:" + lo, h.relayTlsPort, relay);
            h.put("https:" + lo, h.downloadTlsPort, download);
            h.put("https:" + lo, h.licenceTlsPort, licence);
        }
        // One router listener serves :80 /currentsetting.htm, :7272 /circle/status and :5000 SOAP.
        h.put(lo, h.routerPort, "routerlogin.net", "www.routerlogin.net");
        // UDP discovery: the broadcast address (and any interface broadcast) on :4445.
        h.put(lo, h.udpPort, "udp:255.255.255.255", "udp:broadcast");
        return h;
    }

    private void put(String lo, int port, String... names) {
        boolean tls = lo.startsWith("https:");
        for (String n : names) addresses.put(tls ? "https:" + n : n, (tls ? lo.substring(6) : lo) + port);
    }

    /**
     * Host name as the code names it -> "127.0.0.1:port" for plain HTTP; the key "https:" + host
     * gives the TLS listener of the same host; UDP keys are prefixed "udp:".
     */
    public Map<String, String> addresses() { return Collections.unmodifiableMap(addresses); }

    /** The start command: starts the hosts with one sample device and usage, prints the addresses, runs until stdin ends. */
    public static void main(String[] args) throws Exception {
        final Hosts h = start();
        Runtime.getRuntime().addShutdownHook(new Thread(h::stop));
        long now = System.currentTimeMillis();
        h.device.addDevice("02:00:00:00:00:01", "192.168.1.20", "tablet", "Apple");
        h.device.addRecord("02:00:00:00:00:01", now - 3600000L, "3", "games.example", 20, false);
        h.device.addRecord("02:00:00:00:00:01", now - 1800000L, "6", "blocked.example", 0, true);
        for (Map.Entry<String, String> e : h.addresses().entrySet()) System.out.println(e.getKey() + "=" + e.getValue());
        System.out.flush();
        while (System.in.read() >= 0) { /* run until stdin closes */ }
        h.stop();
    }

    public void stop() {
        device.stop();
        download.stop();
        licence.stop();
        router.stop();
    }
}
