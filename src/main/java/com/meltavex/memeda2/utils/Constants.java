/*
 * Holds fixed identifiers for push and the communication system as static constants, used as
 * given.
 */
package com.meltavex.memeda2.utils;

public class Constants {
	public static final String PUSH_ID = "25";

	/** Memeda2在通信系统上的appid **/
	public static final int APP_ID = 476297;

	/** Memeda2在通信系统上的businessid **/
	public static final int BUSINESS_ID = 80;

	/** 通信系统的版本号 **/
	public static final int TALK_VERSION = 1;
}
