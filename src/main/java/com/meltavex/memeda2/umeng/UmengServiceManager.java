package com.meltavex.memeda2.umeng;

import com.umeng.update.UmengUpdateAgent;
import com.unity3d.player.UnityPlayer;

public class UmengServiceManager {
	
	/**
	 * Checks for a new version through the update agent, which shows its own dialog when there is
	 * one (no answer goes to Unity; unityCheckUpdate does that).
	 */
	public static void checkAppVersion() {
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.forceUpdate(UnityPlayer.currentActivity);
	}
	
}
