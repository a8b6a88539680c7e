// Starts and stops all stand-ins for the outside hosts on free loopback ports, in one call shared by
// the start command and the tests. addresses() maps each host name the app uses to its stand-in.
package com.telleria.circlehome.hosts;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Hosts {
    public final DeviceHost device = new DeviceHost();
    public final DownloadHost download = new DownloadHost();
    public final LicenseHost licence = new LicenseHost();
    public final RouterHost router = new RouterHost(device);
    public int devicePort, relayPort, udpPort, downloadPort, licencePort, routerPort;

    private Hosts() {}

    /** Starts every stand-in over plain HTTP; stop() ends them all. */
    public static Hosts start() throws Exception {
        Hosts h = new Hosts();
        try {
            h.devicePort = h.device.listen("device");
            h.relayPort = h.device.listen("relay");
            h.udpPort = h.device.startUdp();
            h.downloadPort = h.download.listen("download");
            h.licencePort = h.licence.listen("licence");
            h.routerPort = h.router.listen("router");
        } catch (Exception e) {
            h.stop();
            throw e;
        }
        h.download.addRouter(h.router.getModel(), "routers", "0.0.0", "", "1.0");
        return h;
    }

    /**
     * The address setting in HttpCommand.ADDRESS_MAP's format: "host" or "host:port" as the code
     * names it -> "http://127.0.0.1:port" (TLS dropped). devicePortInApp is Constants.serverPort.
     */
    public Map<String, String> addresses(int devicePortInApp) {
        Map<String, String> m = new LinkedHashMap<>();
        String http = "http://127.0.0.1:";
        // The device: setup hotspot, a discovered device (it answers "pong" from 127.0.0.1), the router gateway.
        m.put("10.123.234.1", http + devicePort);
        m.put("127.0.0.1:" + devicePortInApp, http + devicePort);
        m.put("0.0.0.0", http + devicePort);
        for (String n : new String[]{"remote.homefilter.example", "primary.hubservice.example", "backup.hubservice.example"})
            m.put(n, http + relayPort);
        m.put("download.homefilter.example", http + downloadPort);
        m.put("download.firmware.example", http + downloadPort);
        m.put("download.homehub.example", http + downloadPort);
        m.put("cdn.icons.example", http + downloadPort);
        m.put("license.homehub.example", http + licencePort);
        // One router listener serves :80 /currentsetting.htm, :7272 /circle/status and :5000 (or :80) SOAP.
        m.put("routerlogin.net", http + routerPort);
        m.put("www.routerlogin.net", http + routerPort);
        // UDP discovery: the broadcast to :4445.
        m.put("255.255.255.255:4445", "udp://127.0.0.1:" + udpPort);
        // ... and to each interface's broadcast address, which the discovery also sends to.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InterfaceAddress ia : ni.getInterfaceAddresses())
                    if (ia.getBroadcast() != null) m.put(ia.getBroadcast().getHostAddress() + ":4445", "udp://127.0.0.1:" + udpPort);
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /**
     * The same names as a "k=v,k=v" value for the system property circlehome.hosts, all sent to a
     * closed loopback port: for the app's start before the stand-ins run.
     */
    public static String unreachableProperty() {
        Hosts h = new Hosts();
        h.devicePort = h.relayPort = h.udpPort = h.downloadPort = h.licencePort = h.routerPort = 9;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : h.addresses(4444).entrySet()) sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
        return sb.toString();
    }

    public void stop() {
        device.stop();
        download.stop();
        licence.stop();
        router.stop();
    }
}
