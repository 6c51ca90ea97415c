package com.meltavex.sdk.talk.db;

/**
 * 消息内容类型，与 Chat.ContentType 一一对应；OTHER 表示本版本无法识别的类型。存储时使用 name()。
 */
public enum MessageType {
    C_TEXT,
    C_IMG,
    C_VOICE,
    C_EMJ,
    C_WEAK,
    C_RICHTEXT,
    OTHER
}
