/*
 * Stand-in for the Umeng push SDK's UMessage: one push message; a custom message carries its
 * payload text in custom.
 */
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}
