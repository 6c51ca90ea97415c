/*
 * Stand-in for the WeChat SDK's WXAPIFactory and its IWXAPI. With no WeChat to hand the message
 * to, a request that WeChat would take (WeChat installed, request complete) is answered as WeChat
 * answers: by starting the app's <package>.wxapi.WXEntryActivity with the response as extras:
 *   "_wx_resp" (true), "_wx_resp_errcode" (int, BaseResp.ErrCode; ERR_OK here),
 *   "_wx_resp_errstr", "_wx_resp_transaction" (the request's transaction).
 * handleIntent reads those extras back into a BaseResp, so a test can start the entry activity
 * with another errcode to play a cancelled or denied share.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {

        private static final String TAG = "WXApi";
        private static final String WECHAT_PACKAGE = "com.tencent.mm";
        private static final String EXTRA_RESP = "_wx_resp";
        private static final String EXTRA_ERRCODE = "_wx_resp_errcode";
        private static final String EXTRA_ERRSTR = "_wx_resp_errstr";
        private static final String EXTRA_TRANSACTION = "_wx_resp_transaction";

        private final Context mContext;
        private final String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (mAppId == null || mAppId.length() == 0 || req == null || !req.checkArgs()) {
                Log.w(TAG, "request not sent: no app id or incomplete request");
                return false;
            }
            if (!isWXAppInstalled()) {
                Log.w(TAG, "request not sent: WeChat is not installed");
                return false;
            }
            String packageName = mContext.getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXEntryActivity"));
            intent.putExtra(EXTRA_RESP, true);
            intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                mContext.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no WXEntryActivity to answer: " + e.getMessage());
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.getBooleanExtra(EXTRA_RESP, false)) {
                return false;
            }
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
            resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
