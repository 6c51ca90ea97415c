/*
 * Bridges a Unity game to Android services: Unity calls the public unity* methods on this
 * activity, and results go back through UnityPlayer.UnitySendMessage to a game object and method
 * name that Unity supplied earlier and that are kept in paired fields. It covers push messaging
 * and aliases, device and contact lookups, update checks, banner and interstitial ads, payment
 * routing, and picking or capturing a photo that is then cropped and saved as the user's head
 * image. Ad and push events are dropped unless their name pair was registered first. Photo and
 * payment calls set their own name pair in the same call that starts the flow.
 */
package com.meltavex.memeda2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.kyview.AdViewLayout;
import com.kyview.AdViewTargeting;
import com.kyview.screen.interstitial.AdInstlManager;
import com.meltavex.memeda2.json.JsonArray;
import com.meltavex.memeda2.json.JsonObject;
import com.meltavex.memeda2.push.MemedaPushManager;
import com.meltavex.memeda2.push.PushMessageListener;
import com.meltavex.memeda2.push.PushStartService;
import com.meltavex.memeda2.push.model.PushUserInfo;
import com.meltavex.memeda2.share.PlatformType;
import com.meltavex.memeda2.share.QQSocial;
import com.meltavex.memeda2.share.SinaSocial;
import com.meltavex.memeda2.share.SocialFatory;
import com.meltavex.memeda2.utils.MSMManager;
import com.meltavex.memeda2.utils.Methods;
import com.meltavex.memeda2.utils.SaveLocal;
import com.meltavex.memeda2.utils.Variable;
import com.ta.utdid2.android.utils.StringUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Activity that hosts the Unity player; onCreate also stores it in the static memedaActivity field
 * so callbacks can reach it without an instance.
 */
public class MemedaMainActivity extends UnityPlayerActivity {
    /**
     * Values of payId, after parsing as an integer, that requestOrderInfo dispatches on; any other
     * number falls to the default case and starts no payment.
     */
    private static final int CHINA_MOBILE_PAY = 1;
    private static final int CHINA_UNICOM_PAY = 2;
    private static final int CHINA_TELECOM_PAY = 3;
    private static final int ALI_PAY = 4;
    /**
     * Filled by unitySetTalkLisnter together with mChallengeObjectName; receivePushMessageAction
     * forwards nothing until both are non-empty.
     */
    private String mChallengeMethodName; // push 推送
    private String mChallengeObjectName;
    private PushAgent mPushAgent; // 友盟push 推送
    /**
     * Name of the cropped head image that SaveBitmap writes, and also the string sent to Unity
     * afterwards so the game can find the file.
     */
    public static final String FILE_NAME = "user_head.png";
    private AdViewLayout mAdViewLayout = null;// 广告banner
    private String mBannerObjectName; // 广告banner UnitySendMessage callback ObjectName
    private String mBannerMethodName; // 广告banner UnitySendMessage callback method Name
    /**
     * Visibility Unity last asked for; onDisplayAd checks it so a banner that loads after a hide
     * request is hidden again.
     */
    private boolean isBannerShowing;
    private String mInstlObjectName; // 广告inst UnitySendMessage callback ObjectName
    private String mInstalMethodName; // 广告inst UnitySendMessage callback method Name
    private AdInstlManager mAdInstManager = null;
    /**
     * Whether Unity still wants the interstitial; onDisplayAd dismisses an ad that shows after
     * unityInstalClose cleared it.
     */
    private boolean isInstalShowing;
    /**
     * Content extra of the launching or newest intent, kept until unityGetChallengeInfo reads and
     * clears it; it becomes null when the intent lacks that extra.
     */
    private String mLatestChallengeInfo = ""; // latest challenge notify(启动的时候)
    private Context mContext;
    /**
     * Static handle set in onCreate; aliPay and unityToast post UI work through it.
     */
    public static Activity memedaActivity;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // getExtra only reads getIntent, so it can run before mContext is assigned.
        getExtra();
        mContext = this;
        memedaActivity = this;
        //广告的显示模式设置，请在加载广告前调用，这项设置只能调用一次
        AdViewTargeting.setUpdateMode(AdViewTargeting.UpdateMode.EVERYTIME);
        //设置屏蔽或者锁定内置的广告模式,客户可以在广告关闭按钮之前再添加自己的关闭广告按钮
        //或者力求广告显示完全客户也可以选择锁定广告模式，使广告关闭按钮不可用，最多8秒之后关闭
        AdViewTargeting.setBannerSwitcherMode(AdViewTargeting.BannerSwitcher.CANCLOSED);//CANCLOSED CANNOTCLOSED
        AdViewTargeting.setInstlSwitcherMode(AdViewTargeting.InstlSwitcher.CANCLOSED); //CANCLOSED CANNOTCLOSED
        // onAppStart runs on every launch; registering for push only happens later, in
        // unityStartUmengPush.
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (Methods.isAppOnForceground(MemedaMainActivity.this)) {
                        }
                    }
                });
            }
        });
        // Must stay after mContext is assigned, because gatherDeviceInfo reads system services
        // through mContext.
        gatherDeviceInfo();
    }

    /**
     * Reads the content extra of the launching intent into mLatestChallengeInfo; onNewIntent does
     * the same for later intents.
     */
    void getExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            mLatestChallengeInfo = intent.getStringExtra("content");
            Log.d("marion", "start challenge info " + mLatestChallengeInfo);
        }
    }

    /**
     * Enables push registration; the device token arrives later in the callback and is only
     * logged, not passed to Unity.
     */
    public void unityStartUmengPush() { // 开启push service
        mPushAgent.enable(new IUmengRegisterCallback() {
            @Override
            public void onRegistered(String deviceToken) {
                Log.d("marion", "onregister");
                System.out.println("marion " + deviceToken);
            }
        });
    }

    public void unityStopUmengPush() { // 关闭push service
        //注销消息推送
        mPushAgent.disable(new IUmengUnregisterCallback() {
            @Override
            public void onUnregistered(String deviceToken) {
                Log.d("marion", "onUnregister");
            }
        });
    }

    /**
     * Each call starts a new thread for the alias request under the fixed alias type; any
     * exception is printed and Unity is not told of success or failure.
     */
    public void unityAddAlias(final String uid) {// 增加 alias
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPushAgent.addAlias(uid, "memeda2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Mirrors unityAddAlias on its own thread, removing the alias under the same fixed type.
     */
    public void unityRemoveAlias(final String uid) {// 删除alias
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPushAgent.removeAlias(uid, "memeda2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean isNetworkAvailable() {
        return Methods.isNetworkAvailable(this);
    }

    /**
     * Maps the leading digits of the SIM subscriber ID to a Variable constant, e.g. an ID starting
     * 46002 gives CHINA_MOBIE and one starting 46003 gives CHINA_TELECOM. A null or empty ID, any
     * exception and any unlisted prefix all leave NONE_SIM.
     */
    public int getProvidersName() {
        int status = Variable.NONE_SIM;
        try {
            TelephonyManager telManager = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String IMSI = telManager.getSubscriberId();
            if (IMSI == null || IMSI.equals(""))
                status = Variable.NONE_SIM;
            else if ((IMSI.startsWith("46000"))) {
                status = Variable.CHINA_MOBIE;
            } else if ((IMSI.startsWith("46002"))) {
                status = Variable.CHINA_MOBIE;
            } else if ((IMSI.startsWith("46001"))) {
                status = Variable.CHINA_UNICOM;
            } else if (IMSI.startsWith("46003")) {
                status = Variable.CHINA_TELECOM;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = Variable.NONE_SIM;
        }
        return status;
    }

    /**
     * Turns the number-to-name map into a JSON array of objects, with platform_id holding the
     * phone number and user_name the contact name. An empty map gives the JSON of an empty array,
     * and the order follows HashMap iteration, so it is not fixed.
     */
    public String unityGetContact() { // success to return {"user_name", "platform_id"}
        HashMap<String, String> contectList = getPhoneContacts();
        JsonArray jsonArray = new JsonArray();
        Iterator<Map.Entry<String, String>> iter = contectList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            JsonObject jsonObject = new JsonObject();
            jsonObject.put("platform_id", entry.getKey());
            jsonObject.put("user_name", entry.getValue());
            jsonArray.add(jsonObject);
        }
        return jsonArray.toJsonString();
    }

    /**
     * Queries all contacts, then for each one whose HAS_PHONE_NUMBER is above zero runs a second
     * query for its phone rows. The map is keyed by number, so a contact with three numbers yields
     * three entries, and a number shared by two contacts keeps the name read last.
     */
    HashMap<String, String> getPhoneContacts() {
        HashMap<String, String> contectList = new HashMap<String, String>();

        Cursor cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(Contacts._ID);
            int displayNameColumn = cursor.getColumnIndex(Contacts.DISPLAY_NAME);

            do {
                String contactId = cursor.getString(idColumn);
                String disPlayName = cursor.getString(displayNameColumn);

                int phoneCount = cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
                if (phoneCount > 0) {
                    // Selects phone rows by concatenating the contact's _ID into the selection
                    // string.
                    Cursor phones = mContext.getContentResolver().query(Phone.CONTENT_URI,
                            null, Phone.CONTACT_ID + " = " + contactId,
                            null, null);

                    if (phones.moveToFirst()) {
                        do {
                            String phoneNumber = phones.getString(phones.getColumnIndex(Phone.DATA1));
                            contectList.put(phoneNumber, disPlayName);
                        } while (phones.moveToNext());
                    }
                    // Each inner cursor is closed per contact, inside the loop, so only the outer
                    // cursor stays open across iterations.
                    phones.close();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return contectList;
    }

    /**
     * Copies IMEI, SIM serial number and Android ID into static Variable fields; it runs once from
     * onCreate.
     */
    void gatherDeviceInfo() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        Variable.imei = tm.getDeviceId();
        Variable.serialNumber = tm.getSimSerialNumber();
        Variable.androidid = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Turns off the automatic popup, installs update and download listeners, then forceUpdate
     * checks at once. Status 0 shows the update dialog and sends the new version string; statuses
     * 1, 2 and 3 send an empty string; any other status sends Unity nothing.
     */
    public void unityCheckUpdate(final String objectName, final String methodName) {
        System.out.print("----> update click!");

        // The update check config is set to false here as well, before the listeners are
        // installed.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateCheckConfig(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // has update
                        // The dialog is shown before Unity hears the version, so the game gets the
                        // message while the dialog is up.
                        UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
                        UnityPlayer.UnitySendMessage(objectName, methodName, updateInfo.version);
                        break;
                    case 1: // has no update
                        UnityPlayer.UnitySendMessage(objectName, methodName, "");
                        break;
                    case 2: // none wifi
                        Toast.makeText(mContext, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT)
                                .show();
                        UnityPlayer.UnitySendMessage(objectName, methodName, "");
                        break;
                    case 3: // time out
                        Toast.makeText(mContext, "连接超时，请稍后再试", Toast.LENGTH_SHORT)
                                .show();
                        UnityPlayer.UnitySendMessage(objectName, methodName, "");
                        break;
                }
            }
        });
        // Download progress is shown only as toasts; Unity gets no message about the download.
        UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
            @Override
            public void OnDownloadStart() {
                Toast.makeText(mContext, "download start", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnDownloadUpdate(int progress) {
                Toast.makeText(mContext, "download progress : " + progress + "%", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void OnDownloadEnd(int result, String file) {
                Toast.makeText(mContext, "download file path : " + file, Toast.LENGTH_SHORT).show();
            }
        });
        UmengUpdateAgent.forceUpdate(this);
    }

    public String unityGetModel() {
        return Build.MODEL;
    }

    /**
     * Packs the four user fields into a PushUserInfo and persists it through SaveLocal.
     */
    public void unityInitUserInfo(String userName, String userId, String userTicket,
                                  String userHeadUrl) {
        PushUserInfo info = new PushUserInfo();
        info.userName = userName;
        info.userId = userId;
        info.userTicket = userTicket;
        info.userHeadUrl = userHeadUrl;
        SaveLocal.savePushUserInfo(info);
    }

    /**
     * Read-once value: a stored null comes back as an empty string, and clearing it means a second
     * call returns empty until a new intent arrives.
     */
    public String unityGetChallengeInfo() { //如果没有返回空字符串
        String info = mLatestChallengeInfo == null ? "" : mLatestChallengeInfo;
        mLatestChallengeInfo = "";
        return info;
    }

    /**
     * Push messages that arrive before both challenge names are set are dropped, not queued.
     */
    void receivePushMessageAction(String content) {
        if (!TextUtils.isEmpty(mChallengeMethodName) && !TextUtils.isEmpty(mChallengeObjectName)) {
            Log.d("marion", "call Unity push ");
            UnityPlayer.UnitySendMessage(mChallengeObjectName, mChallengeMethodName, content);
        }
    }

    /**
     * The listener is set before startTalk so that messages delivered right after starting already
     * reach receivePushMessageAction.
     */
    public void unityStartTalk() {
        MemedaPushManager.getInstance().setReceiverListener(new PushMessageListener() {
            @Override
            public void onReceiveMessage(String content) {
                receivePushMessageAction(content);
            }
        });
        MemedaPushManager.getInstance().startTalk();
    }

    public void unitySetTalkLisnter(String objectName, String methodName) {
        mChallengeObjectName = objectName;
        mChallengeMethodName = methodName;
    }

    public void unitySetLoginStatus() { // 登录由true
        SaveLocal.saveLoginStatus(true);
    }

    /**
     * The login flag is cleared first, so a later unityServiceStart will not start the service
     * again, then the service and talk are stopped.
     */
    public void unityLogout() { // 注销账号
        SaveLocal.saveLoginStatus(false);
        stopService(new Intent(mContext, PushStartService.class));
        MemedaPushManager.getInstance().stopTalk();
    }

    /**
     * Starts PushStartService only when the network is up, the service's isStart flag is false and
     * the saved login status is true; otherwise it does nothing.
     */
    public void unityServiceStart() {
        boolean isAvaliable = Methods.isNetworkAvailable(Memeda2Application.mApplication);
        if (isAvaliable && !PushStartService.isStart && SaveLocal.getLoginStatus()) { // 如果没有网络 直接返回
            startService(new Intent(this, PushStartService.class));
        }
    }

    /**
     * Empty or null numbers are skipped; any other string goes to MSMManager unchecked.
     */
    public void unitySendSms(String phoneNumber) {
        if (!StringUtils.isEmpty(phoneNumber))
            MSMManager.sendInviteMessage(phoneNumber);
    }

    /**
     * PayTask.pay blocks until payment ends, so it runs on a new thread; the toast and the Unity
     * message are then posted to the UI thread through memedaActivity. Only status 9000 notifies
     * Unity, with an empty string, through the pay names set by requestOrderInfo.
     */
    void aliPay(final String orderInfo) {
        Runnable aliRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MemedaMainActivity.this);
                final String result = alipay.pay(orderInfo);
                Log.d("orderInfo", "orderInfo " + orderInfo);
                Log.d("marion", "result " + result);
                final AliPayResult aliResult = new AliPayResult(result);
                memedaActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The status string must parse as an integer. For example 6001 gives the
                        // cancel toast and no Unity message, and an unlisted code such as 5000
                        // keeps the default failure text.
                        int status = Integer.parseInt(aliResult.getResultStatus());
                        String resultString = "订单支付失败";
                        switch (status) {
                            case 9000: // 订单支付成功
                                UnityPlayer.UnitySendMessage(mPayObjectName, mPayMethodName, "");
                                resultString = "订单支付成功";
                                break;
                            case 8000: // 订单处理中
                                resultString = "订单处理中";
                                break;
                            case 4000: // 订单支付失败
                                resultString = "订单支付失败";
                                break;
                            case 6001:// 订单取消
                                resultString = "订单取消";
                                break;
                            case 6002: // 网络连接错误
                                resultString = "网络连接错误";
                                break;
                            default:
                                break;
                        }
                        Toast.makeText(mContext, resultString,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        new Thread(aliRunnable).start();
    }

    // unicom pay
    private class paylistener implements Utils.UnipayPayResultListener {
        @Override
        public void PayResult(String paycode, int state, int resultType,
                              String result) {
            switch (state) {
                case 1:
                    Toast.makeText(MemedaMainActivity.this, "支付成功",
                            Toast.LENGTH_SHORT).show();
                    UnityPlayer.UnitySendMessage(mPayObjectName, mPayMethodName, "");
                    break;
                case 2:
                    Toast.makeText(MemedaMainActivity.this, result,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(MemedaMainActivity.this, "取消支付",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * The three carrier methods make the same Utils pay call with a new paylistener, so the
     * carrier payId only chooses which wrapper runs.
     */
    void chinaMobilePay(String orderInfo) {
        Utils.getInstances().pay(this, orderInfo, new paylistener());
    }

    void chinaUnicomPay(String orderInfo) {
        Utils.getInstances().pay(this, orderInfo, new paylistener());
    }

    void chinaTelecomPay(String orderInfo) {
        Utils.getInstances().pay(this, orderInfo, new paylistener());
    }

    /**
     * Builds the banner only while mAdViewLayout is null; later calls do nothing even with another
     * appId, and the view itself is created and added on the UI thread.
     */
    public void unityAddBannerAd(final String appId) {
        //判断是否存在广告
        if (mAdViewLayout == null) {
            // The requested visibility is set to shown before the banner is built, so the first
            // onDisplayAd leaves it visible.
            isBannerShowing = true;
            final Activity thisActivity = (Activity) mContext;
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdViewLayout = new AdViewLayout(thisActivity, appId);
                    // Banner states sent to Unity are 0 when an ad is displayed, 1 when it is
                    // closed and 2 when it is clicked.
                    mAdViewLayout.setAdViewInterface(new com.kyview.interfaces.AdViewInterface() {
                        @Override
                        public void onDisplayAd() {
                            //当banner不显示广告时，及时关闭，防止出现空白banner
                            if (!isBannerShowing) {
                                mAdViewLayout.setVisibility(View.GONE);
                            }
                            Log.i("marion", "onDisplayAd");
                            reportBannerState("0");
                        }

                        @Override
                        public void onClosedAd() {
                            Log.i("marion", "onClosedAd");
                            mAdViewLayout.setVisibility(View.GONE);
                            reportBannerState("1");
                        }

                        @Override
                        public void onClickAd() {
                            Log.i("marion", "onClickAd");
                            reportBannerState("2");
                        }
                    });
                    // WRAP_CONTENT with BOTTOM gravity puts the banner along the bottom edge,
                    // added as an extra content view above the Unity view.
                    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.gravity = Gravity.BOTTOM;// 设置Gravity属性为FrameLayout的子视图底部显示.
                    MemedaMainActivity.this.addContentView(mAdViewLayout, layout);
                }
            });
        }
    }

    /**
     * States are dropped unless both banner callback names were registered.
     */
    void reportBannerState(String state) {
        if (!TextUtils.isEmpty(mBannerObjectName) && !TextUtils.isEmpty(mBannerMethodName)) {
            UnityPlayer.UnitySendMessage(mBannerObjectName, mBannerMethodName, state);
        }
    }

    public void unityRegisterBannerCallBack(String objectName, String methodName) {
        mBannerObjectName = objectName;
        mBannerMethodName = methodName;
    }

    /**
     * Stores the flag at once, so a banner still loading follows it in onDisplayAd; the visibility
     * switch only runs if the banner exists and is in the opposite state, and does nothing when it
     * is null.
     */
    public void unityShowAdView(final boolean isShow) { // true 需要显示  false， 需要关闭
        isBannerShowing = isShow;
        Activity tmpActivity = (Activity) mContext;
        tmpActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdViewLayout != null) {
                    if (isShow && mAdViewLayout.getVisibility() == View.GONE) {
                        mAdViewLayout.setVisibility(View.VISIBLE);
                    } else if (!isShow && mAdViewLayout.getVisibility() == View.VISIBLE) {
                        mAdViewLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    // 插屏广告
    public void unityRegisterInstlCallBack(String objectName, String methodName) {
        // These names receive the interstitial states from reportInstlState and must be set before
        // requesting an ad, or the states are dropped.
        mInstlObjectName = objectName;
        mInstalMethodName = methodName;
    }

    /**
     * Each call builds a new AdInstlManager, replacing the previous reference, then requests and
     * shows at once. States sent to Unity: 0 failed, 1 received, 2 displayed, 3 clicked, 4
     * dismissed.
     */
    public void uintyRequestAndShowInstl(final String appID) {
        isInstalShowing = true;
        final Activity thisActivity = (Activity) mContext;
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdInstManager = new AdInstlManager(thisActivity, appID);
                mAdInstManager.setAdViewInterface(new com.kyview.interfaces.AdInstlInterface() {

                    @Override
                    public void onReceivedAdFailed(String message) {
                        Log.i("marion", "onReceivedAdFailed");
                        reportInstlState("0");
                    }

                    @Override
                    public void onReceivedAd(int type, View adView) {
                        Log.i("marion", "onReceivedAd");
                        reportInstlState("1");
                    }

                    @Override
                    public void onDisplayAd() {
                        //插屏已被关闭时，及时关闭显示的插屏
                        if (!isInstalShowing) {
                            mAdInstManager.AdDismiss();
                        }
                        Log.i("marion", "onDisplayAd");
                        reportInstlState("2");
                    }

                    @Override
                    public void onClickAd() {
                        Log.i("marion", "onClickAd");
                        reportInstlState("3");
                    }

                    @Override
                    public void onAdDismiss() {
                        Log.i("marion", "onAdDismiss");
                        reportInstlState("4");
                    }
                });
                //request instl ad
                mAdInstManager.requestAndshow();
            }
        });
    }

    void reportInstlState(String state) {
        if (!TextUtils.isEmpty(mInstlObjectName) && !TextUtils.isEmpty(mInstalMethodName)) {
            UnityPlayer.UnitySendMessage(mInstlObjectName, mInstalMethodName, state);
        }
    }

    public void unityInstalClose() {
        // Clearing the flag first also makes an interstitial that displays later dismiss itself in
        // onDisplayAd.
        isInstalShowing = false;
        // Nothing to close before the first interstitial request.
        if (mAdInstManager != null) {
            mAdInstManager.AdDismiss();
        }
    }

    /**
     * Stores the pay callback names before dispatch, since every success path reads them. payId is
     * parsed on the UI thread, so a non-numeric value throws there; "4" starts aliPay and "1" to
     * "3" start a carrier payment.
     */
    public void requestOrderInfo(final String payId, final String orderInfo, final String objectName,
                                 final String methodName) {
        mPayObjectName = objectName;
        mPayMethodName = methodName;
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (Integer.parseInt(payId)) {
                    case CHINA_MOBILE_PAY:
                        chinaMobilePay(orderInfo);
                        break;
                    case CHINA_UNICOM_PAY:
                        chinaUnicomPay(orderInfo);
                        break;
                    case CHINA_TELECOM_PAY:
                        chinaTelecomPay(orderInfo);
                        break;
                    case ALI_PAY:
                        aliPay(orderInfo);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * PHOTO_ZOOM is the request code for the album pick, TAKE_PHOTO for the camera and
     * PHOTO_RESOULT for the crop; NONE is compared with the result code in onActivityResult.
     */
    private static final String IMAGE_UNSPECIFIED = "image/*";
    private static final int PHOTO_ZOOM = 80001;
    private static final int NONE = 80000;
    private static final int PHOTO_RESOULT = 80002;
    private static final int TAKE_PHOTO = 80003;
    /**
     * Unity receiver for the saved head image, set by unityLoadPhoto or unityTakePhoto and read by
     * SaveBitmap.
     */
    private String mGameObjectName;
    private String mCallMethodName;
    /**
     * Unity receiver for payment success, set by requestOrderInfo and read by aliPay and
     * paylistener.
     */
    private String mPayObjectName;
    private String mPayMethodName;

    /**
     * Opens the image picker; the chosen image returns under PHOTO_ZOOM and is then sent to
     * zoomPhoto for cropping.
     */
    public void unityLoadPhoto(String objectName, String methodName) {
        mGameObjectName = objectName;
        mCallMethodName = methodName;
        Log.d("marion", mGameObjectName);
        Log.d("marion", mCallMethodName);
        Intent getAlbum = new Intent(Intent.ACTION_PICK, null);
        getAlbum.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_UNSPECIFIED);
        startActivityForResult(getAlbum, PHOTO_ZOOM);
    }

    /**
     * The camera writes to temp.jpg at the external storage root, and onActivityResult rebuilds
     * that same path, so the two file names must stay equal.
     */
    public void unityTakePhoto(String objectName, String methodName) {
        mGameObjectName = objectName;
        mCallMethodName = methodName;
        // 用来打开相机的Intent
        Intent intentFromCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "temp.jpg")));
        startActivityForResult(intentFromCapture, TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code equal to NONE ends handling at once, skipping the social handlers and
        // super as well.
        if (resultCode == NONE)
            return;
        // Every result, whatever its request code, is offered to both social handlers before photo
        // handling.
        SinaSocial sinaSocial = (SinaSocial) SocialFatory.createPlatform(PlatformType.Sina);
        sinaSocial.onActivityResult(requestCode, resultCode, data);
        QQSocial qqSocial = (QQSocial) SocialFatory.createPlatform(PlatformType.QQ);
        qqSocial.onActivityResult(requestCode, resultCode, data);

        // 拍照 (a cancelled capture leaves no photo to crop)
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            File picture = new File(Environment.getExternalStorageDirectory()
                    + "/temp.jpg");
            zoomPhoto(Uri.fromFile(picture));
        }

        if (data == null)
            return;

        // 读取相册缩放图片
        if (requestCode == PHOTO_ZOOM) {
            // The picked image's URI goes straight to the crop activity; its result returns as
            // PHOTO_RESOULT.
            zoomPhoto(data.getData());
        }
        // 处理结果
        if (requestCode == PHOTO_RESOULT) {
            // zoomPhoto asks for return-data, so the cropped bitmap is expected in the data extra.
            Bundle extras = data.getExtras();
            // A crop that returns no bitmap saves nothing.
            if (extras != null && extras.getParcelable("data") != null) {
                Bitmap photo = extras.getParcelable("data");
                try {
                    SaveBitmap(photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only reached when data is non-null; results with null data return earlier without
        // calling super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the crop activity with a 1:1 aspect ratio and 300 by 300 output, returning the bitmap
     * in the result intent instead of a file.
     */
    private void zoomPhoto(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_RESOULT);
    }

    public View getUnityView() {
        return mUnityPlayer.getView();
    }

    /**
     * Creates the directory if needed, then writes the bitmap as PNG, replacing any earlier
     * user_head.png, and tells Unity the file name. Flush and close errors are printed and do not
     * stop the message to Unity.
     */
    public void SaveBitmap(final Bitmap bitmap) throws IOException {
        FileOutputStream stream = null;
        // The directory is a fixed absolute path, not one obtained from Context.
        String fileDir = "/mnt/sdcard/Android/data/com.meltavex.memeda2/files";
        try {
            File file = new File(fileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            stream = new FileOutputStream(fileDir + "/" + FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // No file to write: nothing is saved and Unity is not told.
            throw e;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        try {
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sent to the receiver from the latest photo call; only the file name goes to Unity, not
        // the full path.
        UnityPlayer.UnitySendMessage(mGameObjectName, mCallMethodName, FILE_NAME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The carrier pay SDK is told about each pause and resume of this activity.
        Utils.getInstances().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.getInstances().onResume(this);
    }

    /**
     * Posts to the UI thread so Unity can call it from its own thread.
     */
    public void unityToast(final String toast) {
        memedaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A new intent replaces any unread challenge info, even with null when it lacks the
            // extra; unityGetChallengeInfo turns that into an empty string.
            mLatestChallengeInfo = intent.getStringExtra("content");
            Log.d("marion", "start challenge info " + mLatestChallengeInfo);
        }
    }

    // get app version name
    public String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        // Flag 0 asks for no extra package info; a lookup failure propagates to the caller as an
        // exception.
        return packInfo.versionName;
    }
}
