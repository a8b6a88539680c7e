// Stand-in for the NETGEAR router (routerlogin.net / www.routerlogin.net): /currentsetting.htm,
// :7272 /circle/status and the SOAP service at /soap/server_sa/, keeping its login and enable state.
package com.telleria.circlehome.hosts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RouterHost extends Http {
    private final DeviceHost device;
    private String model = "RX1000", soapVersion = "3.0", firmware = "V1.0.9.88", newFirmware;
    private String user = "admin", password = "password";
    private boolean loggedIn, configStarted, circleEnabled, parentalControl, circleFirmware = true, emptyReplies;
    private String deviceMode = "0", enabledKey = "CircleEnabled";
    private int pendingPolls = 2, pendingLeft = -1;

    /** device: the built-in filter that enabling it switches on (may be null). */
    public RouterHost(DeviceHost device) { this.device = device; }

    // ---- test API ----

    public synchronized void setModel(String model, String soapVersion) { this.model = model; this.soapVersion = soapVersion; }
    public synchronized String getModel() { return model; }
    public synchronized boolean isLoggedIn() { return loggedIn; }
    public synchronized boolean isCircleEnabled() { return circleEnabled; }
    /** Turns the built-in filter on or off as the router's own admin page would. */
    public synchronized void setCircleEnabled(boolean on) {
        circleEnabled = on;
        if (device != null) device.setRouterMode(on ? model : null);
    }
    /** The older built-in parental control (OpenDNS); the app wants it off before enabling the filter. */
    public synchronized void setParentalControl(boolean on) { parentalControl = on; }
    public synchronized boolean isParentalControl() { return parentalControl; }
    /** Firmware that predates the built-in filter (no CircleEnabled setting) until newVersion is installed. */
    public synchronized void setOldFirmware(String newVersion) { circleFirmware = false; newFirmware = newVersion; }
    /** The name /currentsetting.htm gives the filter's flag (some firmware says CircleEnable). */
    public synchronized void setEnabledKey(String key) { enabledKey = key; }
    /** When true, the SOAP service answers every call with an empty body. */
    public synchronized void setEmptyReplies(boolean b) { emptyReplies = b; }

    @Override
    protected Reply answer(Request req, byte[] raw) {
        synchronized (this) {
            if (req.path.equals("/currentsetting.htm"))
                return Reply.text(200, "text/html", "Firmware=" + firmware + "\r\nRegionTag=US\r\nRegion=us\r\nModel=" + model
                        + "\r\nInternetConnectionStatus=Up\r\nParentalControlSupported=1\r\nSOAPVersion=" + soapVersion
                        + "\r\nLoginMethod=2.0\r\nOpenDNSEnabled=" + (parentalControl ? 1 : 0) + "\r\nDeviceMode=" + deviceMode
                        + (circleFirmware ? "\r\n" + enabledKey + "=" + (circleEnabled ? 1 : 0) : "") + "\r\n");
            if (req.path.equals("/circle/status"))
                return Reply.text(200, "text/plain", "circle=" + (circleEnabled ? "enabled" : "disabled") + " firmware=" + firmware + "\n");
            if (req.path.startsWith("/soap/server_sa")) return soap(req);
        }
        return null;
    }

    private Reply soap(Request req) {
        String action = req.headers.getOrDefault("SOAPAction", "");
        String service = action.replaceAll(".*:service:([^:]+):.*", "$1"), method = action.replaceAll(".*#", "").trim();
        if (method.isEmpty()) return Reply.text(400, "text/plain", "no SOAPAction");
        if (emptyReplies) return Reply.text(200, "text/xml; charset=utf-8", "");
        String body = req.body, out = "", code = "000";
        switch (method) {
            case "Authenticate":
                loggedIn = user.equals(arg(body, "NewUsername")) && password.equals(arg(body, "NewPassword"));
                code = loggedIn ? "000" : "401";
                break;
            case "GetEnableStatus":
                out = "<ParentalControl>" + (parentalControl ? 1 : 0) + "</ParentalControl>";
                break;
            case "CheckAppNewFirmware":
                out = "<CurrentVersion>" + firmware + "</CurrentVersion><NewVersion>" + (newFirmware == null ? "" : newFirmware)
                        + "</NewVersion>";
                break;
            default:
                if (!loggedIn) { code = "401"; break; }
                switch (method) {
                    case "EnableCircleParentalControl":
                        if (!circleFirmware) { code = "501"; break; }
                        circleEnabled = "1".equals(arg(body, "NewEnable"));
                        if (device != null) device.setRouterMode(circleEnabled ? model : null);
                        break;
                    case "EnableParentalControl": parentalControl = "1".equals(arg(body, "NewEnable")); break;
                    case "ConfigurationStarted": configStarted = true; break;
                    case "ConfigurationFinished": configStarted = false; break;
                    case "UpdateNewFirmware":
                        if ("1".equals(arg(body, "YesOrNo")) && newFirmware != null) { firmware = newFirmware; newFirmware = null; circleFirmware = true; }
                        break;
                    case "CheckAndDownloadNewFirmwareAll": pendingLeft = newFirmware == null ? -1 : pendingPolls; break;
                    case "UpdateNewFirmware2":
                        if (pendingLeft > 0) { pendingLeft--; code = "002"; }
                        else if (newFirmware != null) { firmware = newFirmware; newFirmware = null; pendingLeft = -1; circleFirmware = true; }
                        break;
                    default: code = "501";
                }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<soap-env:Envelope "
                + "xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Body>"
                + "<m:" + method + "Response xmlns:m=\"urn:NETGEAR-ROUTER:service:" + service + ":1\">" + out
                + "</m:" + method + "Response><ResponseCode>" + code + "</ResponseCode></soap-env:Body></soap-env:Envelope>\r\n";
        return Reply.text(200, "text/xml; charset=utf-8", xml);
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }
}
