/*
 * Stand-in for the WeChat SDK's WXMediaMessage: a shared message (title, description, thumbnail)
 * around one media object.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

    /** The largest thumbnail WeChat takes, in bytes. */
    private static final int THUMB_LIMIT = 32 * 1024;
    private static final int TITLE_LIMIT = 512;
    private static final int DESCRIPTION_LIMIT = 1024;

    /** What a message carries: a web page, an image, ... */
    public interface IMediaObject {
        boolean checkArgs();
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** Sets the thumbnail as PNG bytes. */
    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        thumbData = out.toByteArray();
    }

    boolean checkArgs() {
        return mediaObject != null && mediaObject.checkArgs()
                && (thumbData == null || thumbData.length <= THUMB_LIMIT)
                && (title == null || title.length() <= TITLE_LIMIT)
                && (description == null || description.length() <= DESCRIPTION_LIMIT);
    }
}
