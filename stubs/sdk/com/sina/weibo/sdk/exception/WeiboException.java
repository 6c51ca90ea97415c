/*
 * Stand-in for the Weibo SDK's WeiboException: why a Weibo authorisation or request failed.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
