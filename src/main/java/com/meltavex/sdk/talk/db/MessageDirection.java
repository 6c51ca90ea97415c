/*
 * Two constants that tell outgoing messages from incoming ones.
 */
package com.meltavex.sdk.talk.db;

/**
 * 消息方向：发往服务端（本人发送）或从服务端收到。存储时使用 name()。
 */
public enum MessageDirection {
    SEND_TO_SERVER,
    RECV_FROM_SERVER
}
