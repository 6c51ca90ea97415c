/*
 * Enumerates contact kinds; only one kind, common contact, exists.
 */
package com.meltavex.sdk.talk.db;

/**
 * 联系人类型。存储时使用 name()。
 */
public enum ContactType {
    COMMON_CONTACT
}
