/*
 * Stand-in for the Weibo SDK's WeiboParameters: the parameters of an open API request, made for
 * an app key.
 */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

    private final String mAppKey;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public WeiboParameters(String appKey) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public String get(String key) {
        return mParams.get(key);
    }
}
