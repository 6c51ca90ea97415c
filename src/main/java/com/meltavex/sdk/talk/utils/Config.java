/*
 * Holds the chat server's host and ports as mutable static settings and builds the URLs the SDK
 * connects to from them. switchTalkURL always sets the direct REAL_* URLs from the host and HTTP
 * port, then checks the mobile network's APN. On the listed WAP APNs the HTTP_* URLs go through
 * the default proxy and IS_ADD_XONLINEHOST is set; otherwise the HTTP_* URLs equal the direct
 * ones. The static block applies the defaults when the class is first loaded.
 */
package com.meltavex.sdk.talk.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public final class Config {

    public static boolean IS_ADD_XONLINEHOST;

    public static String HOST_NAME = "10.4.24.49";//要连接的主机名

    public static int SOCKET_DEFAULT_PORT = 25553;//Socket端口

    public static int HTTP_DEFAULT_PORT = 80;//Http 端口

    public static String HTTP_SEND_URL = "http://" + HOST_NAME + ":" + HTTP_DEFAULT_PORT + "/send";

    public static String HTTP_TALK_URL = "http://" + HOST_NAME + ":" + HTTP_DEFAULT_PORT + "/talk";

    public static String SOCKET_URL = HOST_NAME;

    public static String REAL_SEND_URL = HTTP_SEND_URL;
    public static String REAL_TALK_URL = HTTP_TALK_URL;

    static {
        // Static initializers run in text order, so this block must stay below the URL fields, or
        // their declared values would overwrite what initTalkURL sets.
        initTalkURL();
    }

    public static final int TOO_MANY_MSG = 20;
    public static final int TOO_MANY_UNREAD_COUNT = 40;

    /**
     * 确定实时通信的地址
     */
    public static void initTalkURL() {
        switchTalkURL(HOST_NAME, HTTP_DEFAULT_PORT, SOCKET_DEFAULT_PORT);
    }

    /**
     * 切换实时通信的地址。
     *
     * @param hostname   实时通信的IP
     * @param httpPort   http接口端口
     * @param socketPort socket端口
     */
    public static void switchTalkURL(String hostname, int httpPort, int socketPort) {
        Config.HOST_NAME = hostname;
        Config.HTTP_DEFAULT_PORT = httpPort;
        Config.SOCKET_DEFAULT_PORT = socketPort;
        Config.SOCKET_URL = hostname;

        Config.REAL_TALK_URL = "http://" + hostname + ":" + httpPort + "/talk";
        Config.REAL_SEND_URL = "http://" + hostname + ":" + httpPort + "/send";
        //判断连接方式，是cmwap还是cmnet，在wap网络下走代理
        ConnectivityManager manager = SystemService.getConnectivityManager();
        // Only the mobile connection is checked; when it is absent, the direct URLs are used.
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && ("cmwap".equalsIgnoreCase(mobileInfo.getExtraInfo())
                || "3gwap".equalsIgnoreCase(mobileInfo.getExtraInfo())
                || "uniwap".equalsIgnoreCase(mobileInfo.getExtraInfo()))) {
            String proxyAddress = android.net.Proxy.getDefaultHost();
            int proxyPort = android.net.Proxy.getDefaultPort();
            // For example, with no default proxy host and a port of -1, this gives the fallback
            // host on port 80, and /talk or /send is appended below.
            String proxyHost = "http://"
                    + (TextUtils.isEmpty(proxyAddress) ? "10.0.0.172" : proxyAddress)
                    + ":"
                    + (proxyPort < 0 ? 80 : proxyPort);
            //设置代理
            Config.HTTP_TALK_URL = proxyHost + "/talk";
            Config.HTTP_SEND_URL = proxyHost + "/send";
            //需要增加XONLINEHOST头。初始化 IS_ADD_XONLINEHOST 为 true
            IS_ADD_XONLINEHOST = true;
        } else {
            Config.HTTP_TALK_URL = REAL_TALK_URL;
            Config.HTTP_SEND_URL = REAL_SEND_URL;
            IS_ADD_XONLINEHOST = false;
        }

    }
}
