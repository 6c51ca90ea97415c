/*
 * Holds process-wide mutable values that other code reads and writes directly: version, from id,
 * device identifiers, the debug flag and carrier codes 0 to 3. setDebug keeps the debug flag and
 * the ad and push SDK modes in step.
 */
package com.meltavex.memeda2.utils;

import com.kyview.AdViewTargeting;
import com.umeng.message.PushAgent;
import com.unity3d.player.UnityPlayer;

/**
 * 变量保存类
 */
public class Variable {
    public static String version;                        // 版本号
    public static int FROM_ID = 0;                    // fromid
    public static String imei = "";                    // imei
    public static String androidid = "";            // androidid
    public static String serialNumber = "";        // 序列号
    public static boolean isDebug = false;            // 调试模式
    public static int NONE_SIM = 0;                   // 未知sim卡
    public static int CHINA_MOBIE = 1;                // 中国移动
    public static int CHINA_UNICOM = 2;               // 中国联通
    public static int CHINA_TELECOM = 3;              // 中国电信

    // 调试模式
    public static void setDebug(boolean isDebug) {
        // Switches the AdViewTargeting run mode and the push agent's debug mode along with the
        // flag. UnityPlayer.currentActivity must already be set.
        Variable.isDebug = isDebug;
        AdViewTargeting.setRunMode(isDebug ? AdViewTargeting.RunMode.TEST : AdViewTargeting.RunMode.NORMAL);
        PushAgent.getInstance(UnityPlayer.currentActivity).setDebugMode(isDebug);
    }

    // 获取 fromid
    public static String getFromId() {
        // Concatenation turns FROM_ID into its decimal string, so 0 becomes "0".
        return "" + FROM_ID;
    }

}
