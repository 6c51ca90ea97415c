/*
 * Parses a JSON share request into public fields. platform selects the handler, and has_logo is
 * read only for the two Wechat codes; for every other platform isNeedLogo stays false.
 */
package com.meltavex.memeda2.share;

import com.meltavex.memeda2.json.JsonObject;

public class ShareMessage {
    public int platform;
    public boolean isNeedLogo;
    public String linkUrl;
    public String description;
    public String title;
    public String imageUrl;

    public ShareMessage(String messageStr) {
        JsonObject shareMsg = JsonObject.parseObject(messageStr);

        // The number is cast to int, so a value such as 102 selects Sina through the PlatformType
        // constants.
        platform = (int)shareMsg.getNum("platform");

        if (platform == PlatformType.Wechat || platform == PlatformType.WechatTimeLine) {
            isNeedLogo = shareMsg.getBool("has_logo");
        }
        linkUrl = shareMsg.getString("link_url");
        description = shareMsg.getString("description");
        title = shareMsg.getString("title");
        imageUrl = shareMsg.getString("image_url");
    }
}
