/*
 * Lists the subscription SKUs whose details and prices are fetched from Play, and the subset
 * treated as annual.
 */
package premium.billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PremiumSkus {

    public static final List<String> ALL_PREMIUM_SKUS = new ArrayList<>(Arrays.asList(
            "com.meetcircle.circlehome.premium.monthly.netgear_0x0",
            "com.meetcircle.circlehome.premium.annual.netgear_0x0",
            "com.meetcircle.circlehome.premium.annual.specialoffer.netgear_0x0",
            "com.meetcircle.circlehome.family.test_0x0"));

    /**
     * These SKUs get the annual price format and the annual purchase-date key in PremiumBilling.
     */
    public static final List<String> ANNUAL_PREMIUM_SKUS = new ArrayList<>(Arrays.asList(
            "com.meetcircle.circlehome.premium.annual.netgear_0x0",
            "com.meetcircle.circlehome.premium.annual.specialoffer.netgear_0x0"));
}
