/*
 * Maps a PlatformType code to the single shared handler for it. QQ and QQ_ZONE use one handler,
 * and so do the two Wechat codes. Unknown codes return null.
 */
package com.meltavex.memeda2.share;

public class SocialFatory {

    public static SocialPlatform createPlatform(int type) {
        SocialPlatform platform = null;
        // Shared instances mean state set by one caller's init is seen by every later caller.
        switch (type) {
            case PlatformType.Renren:
                platform = RenrenSocial.getInstance();
                break;
            case PlatformType.QQ:
            case PlatformType.QQ_ZONE:
                platform = QQSocial.getInstance();
                break;
            case PlatformType.Sina:
                platform = SinaSocial.getInstance();
                break;
            case PlatformType.Wechat:
            case PlatformType.WechatTimeLine:
                platform = WeChatSocial.getInstance();
                break;
            default:
                break;
        }
        return platform;
    }
}
