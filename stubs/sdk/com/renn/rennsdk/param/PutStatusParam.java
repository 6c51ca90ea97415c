/*
 * Stand-in for the Renren SDK's PutStatusParam: posts a status with the given content.
 */
package com.renn.rennsdk.param;

public class PutStatusParam extends RennParam {

    private static final String PATH = "/v2/status/put";

    private String mContent;

    public PutStatusParam() {
        super(PATH);
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
