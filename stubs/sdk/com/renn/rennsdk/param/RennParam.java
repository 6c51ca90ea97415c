/*
 * Stand-in for the Renren SDK's request parameters: the API path (subclasses hold the values).
 */
package com.renn.rennsdk.param;

public abstract class RennParam {

    private final String mPath;

    protected RennParam(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
