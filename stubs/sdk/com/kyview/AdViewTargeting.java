/*
 * Stand-in for the AdView SDK's AdViewTargeting: the process-wide ad settings. The placeholder
 * ads read the close switches and the run mode (a test ad says so on its face).
 */
package com.kyview;

public class AdViewTargeting {

    public enum UpdateMode { EVERYTIME }

    public enum BannerSwitcher { CANCLOSED, CANNOTCLOSED }

    public enum InstlSwitcher { CANCLOSED, CANNOTCLOSED }

    public enum RunMode { TEST, NORMAL }

    private static BannerSwitcher sBannerSwitcher = BannerSwitcher.CANCLOSED;
    private static InstlSwitcher sInstlSwitcher = InstlSwitcher.CANCLOSED;
    private static RunMode sRunMode = RunMode.NORMAL;

    /** How often ads are fetched; the placeholder is made afresh for every ad. */
    public static void setUpdateMode(UpdateMode mode) {
    }

    /** Whether a banner shows a close control. */
    public static void setBannerSwitcherMode(BannerSwitcher mode) {
        sBannerSwitcher = mode;
    }

    public static BannerSwitcher getBannerSwitcherMode() {
        return sBannerSwitcher;
    }

    /** Whether an interstitial shows a close control. */
    public static void setInstlSwitcherMode(InstlSwitcher mode) {
        sInstlSwitcher = mode;
    }

    public static InstlSwitcher getInstlSwitcherMode() {
        return sInstlSwitcher;
    }

    public static void setRunMode(RunMode mode) {
        sRunMode = mode;
    }

    public static RunMode getRunMode() {
        return sRunMode;
    }
}
