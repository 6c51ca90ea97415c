/*
 * Robolectric tests drive every share platform through RenrenSocialSDK: init with keys, then share
 * with a JSON message whose platform field picks the target, or authorize. The test class receives
 * both share and auth answers and records them as "platform result detail" strings in synchronized
 * lists. The package manager shadow controls whether a platform's app counts as installed. Other
 * apps answer either through receiveResult on the activity's shadow or by building WXEntryActivity
 * with a response intent. The last tests check ShareMessage parsing, SocialFatory's mapping of
 * codes 101 to 106, and Weibo logout.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.meltavex.memeda2.share.QQSocial;
import com.meltavex.memeda2.share.RenrenSocial;
import com.meltavex.memeda2.share.RenrenSocialSDK;
import com.meltavex.memeda2.share.ShareMessage;
import com.meltavex.memeda2.share.SinaSocial;
import com.meltavex.memeda2.share.SocialFatory;
import com.meltavex.memeda2.share.WeChatSocial;
import com.meltavex.memeda2.share.sina.openapi.LogoutAPI;
import com.meltavex.memeda2.utils.SaveLocal;
import com.meltavex.memeda2.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest implements RenrenSocialSDK.ShareListener, RenrenSocialSDK.AuthListener {
    /**
     * Each answer becomes one string, so a whole sequence can be compared as a list; a null detail
     * prints as "null" and an empty one leaves a trailing space.
     */
    private final List<String> shares = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> auths = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A fresh activity for each test, launched in setUp.
     */
    private MemedaMainActivity game;

    @Override
    public void onShare(int platform, int result, String error) {
        shares.add(platform + " " + result + " " + error);
    }

    @Override
    public void onAuth(int platform, int result, String uid, String token) {
        auths.add(platform + " " + result + " " + uid + " " + token);
    }

    @Before
    public void setUp() {
        game = TestHost.launch();
    }

    /**
     * Installs an empty package with the given name so the platform code finds that app present.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(MemedaMainActivity.memedaActivity.getPackageManager()).installPackage(info);
    }

    /** Renren logs in on the first share and posts it, authorize hands uid and token over, the Renren app gets the share by intent, a cancelled login fails both. */
    @Test
    public void renrenSharesAndAuthorizes() {
        String json = "{\"platform\":101,\"title\":\"T\",\"description\":\"my score\",\"link_url\":\"http://l\"}";
        // Renren is initialized with app id, key and secret; the other platforms take a platform
        // code first.
        RenrenSocialSDK.init("renren-app", "renren-key", "renren-secret");
        // No Renren app is installed yet, so this share goes through login and posting in the
        // background and ends with result 0.
        RenrenSocialSDK.share(json, this);
        TestHost.idleUntil("the Renren share", () -> !shares.isEmpty());
        RenrenSocialSDK.authorize(101, this);
        TestHost.idleUntil("the Renren login", () -> !auths.isEmpty());
        // The entry splits on spaces into platform, result, uid and token; a uid other than "0"
        // and a non-empty token show both were handed over.
        String[] auth = auths.get(0).split(" ");
        assertEquals("101 0", auth[0] + " " + auth[1]);
        assertFalse(auth[2].equals("0"));
        assertFalse(auth[3].isEmpty());

        install("com.meltavex.mobile.android");
        RenrenSocialSDK.share(json, this);
        // With the Renren app installed the share is sent as an intent instead, with its fields in
        // an "args" bundle.
        Intent toRenren = shadowOf(game).getNextStartedActivity();
        assertEquals("third_app_share_to_news_feed", toRenren.getAction());
        Bundle args = toRenren.getBundleExtra("args");
        assertEquals("renren-app T my score http://l", args.getString("appId") + " " + args.getString("title")
                + " " + args.getString("des") + " " + args.getString("url"));
        assertNotNull(args.getByteArray("thumbData"));

        shadowOf(game.getPackageManager()).deletePackage("com.meltavex.mobile.android");
        // With the package removed and the activity finished, authorize answers -1 with empty uid
        // and token, which prints as two trailing spaces.
        game.finish();
        RenrenSocialSDK.authorize(101, this);
        TestHost.idleUntil("the cancelled login", () -> auths.size() == 2);
        assertEquals("101 -1  ", auths.get(1));
        RenrenSocialSDK.share(json, this);
        TestHost.idleUntil("the failed share", () -> shares.size() == 2);
        // The first share has an empty detail; the share made after the failed login fails with
        // the message shown.
        assertEquals(Arrays.asList("101 0 ", "101 -1 授权失败"), shares);
    }

    /** QQ and Qzone shares open QQ and its result reaches the listener through onActivityResult; no init or no QQ sends nothing. */
    @Test
    public void qqAndQzoneResultsReachListener() {
        String json = "{\"platform\":105,\"title\":\"T\",\"description\":\"D\",\"link_url\":\"http://l\",\"image_url\":\"http://i.png\"}";
        // This share comes before init and must send nothing; the one after init, with QQ not
        // installed, only shows the toast checked below.
        RenrenSocialSDK.share(json, this);
        RenrenSocialSDK.init(105, "qq-app", "qq-key");
        RenrenSocialSDK.share(json, this);
        assertEquals("要想装逼，先装QQ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        install("com.tencent.mobileqq");
        RenrenSocialSDK.share(json, this);
        ShadowActivity.IntentForResult toQq = shadowOf(game).getNextStartedActivityForResult();
        // 10103 is the request code expected for a QQ share and 10104 for Qzone.
        assertEquals(10103, toQq.requestCode);
        assertEquals("T D http://l", toQq.intent.getStringExtra("title") + " "
                + toQq.intent.getStringExtra("summary") + " " + toQq.intent.getStringExtra("targetUrl"));
        // A "result" of "complete" maps to result 0 with an empty detail.
        shadowOf(game).receiveResult(toQq.intent, Activity.RESULT_OK, new Intent().putExtra("result", "complete"));

        // Replacing 105 with 106 sends the same message to Qzone, which carries the image URL as a
        // list extra.
        RenrenSocialSDK.share(json.replace("105", "106"), this);
        ShadowActivity.IntentForResult toQzone = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(10104, toQzone.requestCode);
        assertEquals(Arrays.asList("http://i.png"), toQzone.intent.getStringArrayListExtra("imageUrl"));
        // A "result" of "error" maps to -1 with error_message as the detail.
        shadowOf(game).receiveResult(toQzone.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "error").putExtra("error_message", "denied"));
        assertEquals(Arrays.asList("105 0 ", "106 -1 denied"), shares);
    }

    /** A Weibo share signs in by SSO first (answer through onActivityResult), posts and keeps the token; a cancelled sign-in and a failed post reach the listeners. */
    @Test
    public void sinaSignsInThenShares() {
        RenrenSocialSDK.init(102, "weibo-key", "weibo-share-key");
        RenrenSocialSDK.authorize(102, this);
        // Cancelling the SSO activity answers the auth listener with -1 and empty uid and token.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("102 -1  "), auths);

        // No token is saved yet, so the share first starts SSO again.
        RenrenSocialSDK.share("{\"platform\":102,\"description\":\"my score\",\"image_url\":\"http://i.png\"}", this);
        ShadowActivity.IntentForResult sso = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("weibo-key", sso.intent.getStringExtra("appKey"));
        // The uid, access_token and expires_in extras form the token that is saved and then used
        // to post.
        shadowOf(game).receiveResult(sso.intent, Activity.RESULT_OK, new Intent().putExtra("uid", "42")
                .putExtra("access_token", "weibo-token").putExtra("expires_in", "3600"));
        TestHost.idleUntil("the Weibo share", () -> !shares.isEmpty());
        assertEquals("102 0 ", shares.get(0));
        assertEquals("42 weibo-token", SaveLocal.getWeiboAccessToken().getUid() + " " + SaveLocal.getWeiboAccessToken().getToken());

        // An empty description makes the post fail; a token is now saved, so no new SSO activity
        // starts.
        RenrenSocialSDK.share("{\"platform\":102,\"description\":\"\"}", this);
        TestHost.idleUntil("the failed Weibo post", () -> shares.size() == 2);
        assertTrue(shares.get(1).startsWith("102 -1 "));
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    /** WeChat answers through WXEntryActivity: a chat web-page share succeeds, a cancelled timeline image share is reported and its temp image removed, a failed send is reported; no WeChat shows a toast. */
    @Test
    public void weChatAnswersThroughEntryActivity() throws Exception {
        String json = "{\"platform\":103,\"description\":\"my score\"}";
        RenrenSocialSDK.init(103, "wx-app", "wx-key");
        RenrenSocialSDK.share(json, this);
        // Without WeChat installed only a toast is shown and no share answer is recorded.
        assertEquals("本机未发现微信客户端，请先下载", ShadowToast.getTextOfLatestToast());

        install("com.tencent.mm");
        RenrenSocialSDK.share(json, this);
        // Each WeChat share starts WXEntryActivity, which answerWeChat then runs with a response
        // code.
        answerWeChat(BaseResp.ErrCode.ERR_OK);
        File dir = game.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File cap = new File(dir, "cap.png");
        FileOutputStream out = new FileOutputStream(cap);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Platform 104 with has_logo and a local image path is the timeline image share whose
        // temporary image must be removed.
        RenrenSocialSDK.share("{\"platform\":104,\"has_logo\":true,\"description\":\"my score\",\"image_url\":\"" + cap + "\"}", this);
        answerWeChat(BaseResp.ErrCode.ERR_USER_CANCEL);
        RenrenSocialSDK.share(json, this);
        answerWeChat(-3); // WeChat's "sent failed"
        // ERR_OK gives 0, a user cancel gives -2, and -3 gives -1 with a null detail.
        assertEquals(Arrays.asList("103 0 ", "104 -2 ", "103 -1 null"), shares);
        // Only cap.png is left in the folder, so the temporary image made for the cancelled share
        // was deleted.
        assertArrayEquals(new String[]{"cap.png"}, dir.list());
    }

    private void answerWeChat(int errCode) {
        // Takes the WXEntryActivity intent just started, adds the response code under
        // _wx_resp_errcode and runs the activity through setup so it reports to the share
        // listener.
        Intent answer = shadowOf(game).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer.putExtra("_wx_resp_errcode", errCode)).setup();
    }

    /** ShareMessage reads the JSON fields (has_logo only for WeChat) and SocialFatory gives one shared platform per code, null for others. */
    @Test
    public void shareMessageParsingAndPlatformDispatch() {
        ShareMessage timeline = new ShareMessage("{\"platform\":104,\"has_logo\":true,\"link_url\":\"http://l\","
                + "\"description\":\"D\",\"title\":\"T\",\"image_url\":\"/p.png\"}");
        assertEquals(104, timeline.platform);
        // has_logo is read only for platform 104 here; 105 with the same flag gives false, and
        // fields absent from the JSON stay null.
        assertTrue(timeline.isNeedLogo);
        assertEquals("http://l D T /p.png", timeline.linkUrl + " " + timeline.description + " " + timeline.title
                + " " + timeline.imageUrl);
        ShareMessage qq = new ShareMessage("{\"platform\":105,\"has_logo\":true}");
        assertEquals(105, qq.platform);
        assertFalse(qq.isNeedLogo);
        assertNull(qq.title);

        // Codes map to shared singletons: 103 and 104 both to WeChat, 105 and 106 both to QQ;
        // codes outside 101..106 give null.
        assertSame(RenrenSocial.getInstance(), SocialFatory.createPlatform(101));
        assertSame(SinaSocial.getInstance(), SocialFatory.createPlatform(102));
        assertSame(WeChatSocial.getInstance(), SocialFatory.createPlatform(103));
        assertSame(WeChatSocial.getInstance(), SocialFatory.createPlatform(104));
        assertSame(QQSocial.getInstance(), SocialFatory.createPlatform(105));
        assertSame(QQSocial.getInstance(), SocialFatory.createPlatform(106));
        assertNull(SocialFatory.createPlatform(100));
        assertNull(SocialFatory.createPlatform(107));
    }

    /** Weibo logout revokes the token and the listener gets the answer. */
    @Test
    public void weiboLogoutAnswersListener() {
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        RequestListener listener = new RequestListener() {
            @Override
            public void onComplete(String response) {
                answers.add(response);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                answers.add("error");
            }
        };
        // Only the token string is set; logout must still reach the listener with the revocation
        // answer as text.
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken("weibo-token");
        new LogoutAPI(game, "weibo-key", token).logout(listener);
        TestHost.idleUntil("the logout answer", () -> !answers.isEmpty());
        assertEquals(Arrays.asList("{\"result\":\"true\"}"), answers);
    }
}
