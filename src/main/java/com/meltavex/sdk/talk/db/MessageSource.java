/*
 * Two constants that tell one-to-one messages from group messages.
 */
package com.meltavex.sdk.talk.db;

/**
 * 消息来源：单聊或群聊。存储时使用 name()。
 */
public enum MessageSource {
    SINGLE,
    GROUP
}
