/*
 * Stand-in for the WeChat SDK's BaseReq: a request sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** The caller's id for the request; its response carries the same. */
    public String transaction;

    /** Whether the request is complete. */
    public abstract boolean checkArgs();
}
