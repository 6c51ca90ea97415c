/*
 * Integer codes for each share target; messages, listeners and the factory switch on these values.
 */
package com.meltavex.memeda2.share;

public class PlatformType {
    public static final int Renren = 101;
    public static final int Sina = 102;
    public static final int Wechat = 103;
    public static final int WechatTimeLine = 104;
    public static final int QQ = 105;
    public static final int QQ_ZONE = 106;
}
