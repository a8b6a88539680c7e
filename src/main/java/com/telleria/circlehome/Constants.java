/*
 * Holds shared static values: the onboarding pager enums, the restore cases, the device port, and
 * quarter-hour picker tables built at class load. timeLimitMinutes and rewardMinutes run parallel
 * to their label arrays, and all four have 49 entries. The label arrays are public and mutable so
 * they can be swapped for localised text, and indexOfTimeLimit maps minutes back into the same
 * index range.
 */
package com.telleria.circlehome;

/**
 * App-wide constants: onboarding card order, restore cases, the device API port and the
 * time-limit / reward picker tables (index i = 15*i minutes, 0..720).
 */
public class Constants {

    /** Onboarding cards for a physical Circle, in pager order (position = ordinal). */
    public enum OBCardPhysical {
        /**
         * Adding or reordering constants changes the pager positions, since each position is the
         * constant's ordinal.
         */
        WELCOME, PLUGIN, CONNCIRCLEAP, WIFILIST, RECONNECTWIFI, CONFIRMPAIRED, SETUPACCOUNT, PHONE,
        ACCOUNTAGREEMENT, CONFIRMPASSCODE, CONFIRMADDPROFILE, UNMANAGEDINSTRUCTIONS, HOMEPROFILE, SETUPCOMPLETE
    }

    /** Onboarding cards for a router, in pager order (position = ordinal). */
    public enum OBCardRouter {
        WELCOME, SETUPACCOUNT, PHONE, ACCOUNTAGREEMENT, PREMIUMSUB, CONFIRMSUBCHOICE, CONFIRMPASSCODE,
        CONFIRMADDPROFILE, UNMANAGEDINSTRUCTIONS, HOMEPROFILE, SETUPCOMPLETE
    }

    /** Why a backup is restored: new setup, after pairing, or after a passcode change in onboarding. */
    public enum RESTORECASE {
        NEW, PAIRED, OBPASSCHANGE
    }

    /** Port of the device's HTTP API. */
    public static int serverPort = 4444;

    public static final String FILEPROVIDER_PHOTO = "com.telleria.circlehome.circlemedia.photo.provider";

    /** Number of picker steps: 0..48, 15 minutes each. */
    private static final int PICKER_STEPS = 49;
    /**
     * Step size shared by the minute tables and indexOfTimeLimit. With 49 steps the largest entry
     * is 15 * 48 = 720.
     */
    private static final int STEP_MINUTES = 15;

    public static int[] timeLimitMinutes = quarterHours();
    public static int[] rewardMinutes = quarterHours();

    /** Picker labels; CircleHomeApplication.initConstants replaces them with localised ones. */
    public static String[] timeLimitLabels = minuteLabels();
    public static String[] rewardLabelsShort = minuteLabels();

    public static final String[] quarterHourLabels = {"00", "15", "30", "45"};

    /** The largest limit (720 minutes): the unset upper bound of a time limit. */
    public static int defaultTimeLimitMinutes = STEP_MINUTES * (PICKER_STEPS - 1);

    /** Picker index for a number of minutes, the inverse of timeLimitMinutes. */
    public static int indexOfTimeLimit(int minutes) {
        // Rounds to the nearest step, then clamps. 22 minutes gives 1.47, which rounds to 1; 23
        // gives 2; -10 gives 0; and 1000 gives 67, clamped to 48.
        int idx = Math.round(minutes / (float) STEP_MINUTES);
        return Math.max(0, Math.min(idx, timeLimitMinutes.length - 1));
    }

    private static int[] quarterHours() {
        int[] values = new int[PICKER_STEPS];
        for (int i = 0; i < PICKER_STEPS; i++) {
            values[i] = STEP_MINUTES * i;
        }
        return values;
    }

    private static String[] minuteLabels() {
        String[] labels = new String[PICKER_STEPS];
        for (int i = 0; i < PICKER_STEPS; i++) {
            labels[i] = (STEP_MINUTES * i) + " min";
        }
        return labels;
    }
}
