/*
 * Three states of a send: pending, succeeded or failed.
 */
package com.meltavex.sdk.talk.db;

/**
 * 消息发送状态。存储时使用 name()。
 */
public enum MessageStatus {
    SEND_ING,
    SEND_SUCCESS,
    SEND_FAILED
}
