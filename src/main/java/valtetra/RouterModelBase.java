/*
 * Holds a router's vendor, model and AppSupportTable, passing range additions and version lookups
 * straight to that table. The getter returns the live table, so changes made through it show up
 * here, and setAppSupportTable swaps the table used by all later lookups.
 */
package valtetra;

import app.support.Logger;

public class RouterModelBase {
    private static final String TAG = "x0.f";

    protected String vendor = null;
    protected String model = null;

    protected AppSupportTable appSupport = new AppSupportTable();

    public RouterModelBase() {
    }

    public RouterModelBase(String model, String vendor) {
        this();
        this.model = model;
        this.vendor = vendor;
    }

    public void addAppCompatRange(String start, String end, String minSoapVer) {
        // The three values are concatenated without separators.
        Logger.logDebug(TAG, "addAppCompatRange: " + start + end + minSoapVer);
        appSupport.addRange(start, end, minSoapVer);
    }

    public AppSupportTable getAppSupportTable() {
        return appSupport;
    }

    public AppSupportTable.AppRange getAppRange(String appVer, String soapVer) {
        return appSupport.getAppSupport(appVer, soapVer);
    }

    public boolean hasNewAppSupport(String appVer, String soapVer) {
        return appSupport.hasNewAppSupport(appVer, soapVer);
    }

    public void setAppSupportTable(AppSupportTable appSupport) {
        this.appSupport = appSupport;
    }

}
