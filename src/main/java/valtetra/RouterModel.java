/*
 * Describes a router by model and a version string with a fixed vendor, and uses that version
 * string to pick the port for later SOAP calls. Equality and hashing both go through the formatted
 * toString.
 */
package valtetra;

import com.telleria.circlehome.net.NGSOAPClient;

import java.util.Locale;

import app.support.Logger;

public class RouterModel extends RouterModelBase {
    private static final String TAG = "x0.a";

    protected String version = null;

    public RouterModel() {
        super(null, "NETGEAR");
    }

    public RouterModel(String model, String version) {
        this();
        // this() already passed the same vendor to the base constructor; model replaces the null
        // set there.
        this.vendor = "NETGEAR";
        this.model = model;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RouterModel)) return false;
        String thisStr = this.toString();
        String otherStr = o.toString();
        // Every equality check is logged with both formatted values.
        Logger.logDebug(TAG, String.format(Locale.ENGLISH, "equals: {this=%s, o=%s}", thisStr, otherStr));
        return thisStr.equalsIgnoreCase(otherStr);
    }

    public void applyPort() {
        // NGSOAPClient.setPort changes shared static state, so the chosen port applies to all
        // later SOAP calls; any other value, including null, gets port 5000.
        if ("orbi".equalsIgnoreCase(version)) {
            NGSOAPClient.setPort(80);
        } else {
            Logger.logDebug(TAG, "Using default port for " + model);
            NGSOAPClient.setPort(5000);
        }

    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "RouterModelInfo: m=%s v=%s f=%s", model, vendor, version);
    }


}
