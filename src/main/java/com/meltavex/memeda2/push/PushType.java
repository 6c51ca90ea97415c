/*
 * Integer codes for challenge pushes; the push handler tests only for 7312.
 */
package com.meltavex.memeda2.push;

public class PushType {

	/**
	 * 邀请好友挑战
	 */
	public static final int CHALLEENGE_FRIEND = 7310;

	/**
	 * 战队有抽过关卡的好友发起组队挑战
	 */
	public static final int TEAMBATTLE_CHALLENGE = 7311;

}
