/*
 * Stand-in for the Weibo SDK's IWeiboShareAPI: the app's share link to Weibo.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
    /** Registers the app key for shares; false when there is none. */
    boolean registerApp();
}
