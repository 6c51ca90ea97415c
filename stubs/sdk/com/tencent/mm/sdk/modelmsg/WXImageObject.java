/*
 * Stand-in for the WeChat SDK's WXImageObject: a shared image, given as a file path.
 */
package com.tencent.mm.sdk.modelmsg;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public String imagePath;

    /** The image file must exist. */
    @Override
    public boolean checkArgs() {
        return imagePath != null && new File(imagePath).isFile();
    }
}
