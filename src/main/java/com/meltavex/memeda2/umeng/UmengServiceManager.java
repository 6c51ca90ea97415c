package com.meltavex.memeda2.umeng;

public class UmengServiceManager {
	
	/**
	 * Does nothing; calling it has no effect.
	 */
	public static void checkAppVersion() {
	}
	
}
