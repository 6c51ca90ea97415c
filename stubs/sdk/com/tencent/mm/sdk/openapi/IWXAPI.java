/*
 * Stand-in for the WeChat SDK's IWXAPI: the app's link to WeChat (see WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    /** Whether WeChat (package com.tencent.mm) is installed. */
    boolean isWXAppInstalled();

    /** Sends a request; false when WeChat is missing or the request is incomplete. */
    boolean sendReq(BaseReq req);

    /** Hands a response found in intent to handler; false when intent holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
