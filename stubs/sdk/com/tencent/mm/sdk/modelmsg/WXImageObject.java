/*
 * Stand-in for the WeChat SDK's WXImageObject: a shared image, given as a file path.
 */
package com.tencent.mm.sdk.modelmsg;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    /** The largest image WeChat takes, in bytes. */
    private static final long IMAGE_LIMIT = 10L * 1024 * 1024;

    public String imagePath;

    /** The image file must exist and be within the limit. */
    @Override
    public boolean checkArgs() {
        if (imagePath == null || imagePath.length() == 0) {
            return false;
        }
        File file = new File(imagePath);
        return file.isFile() && file.length() <= IMAGE_LIMIT;
    }
}
