/*
 * Calls NASRun.run with the current Unity activity and the ad key, posted to its UI thread.
 */
package com.obreto.run.unity;

import com.nextapps.nasrun.NASRun;
import com.unity3d.player.UnityPlayer;

public class NasrunUnityPlugin {
	public static void run(final String adKey) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				NASRun.run(UnityPlayer.currentActivity, adKey);
			}
		});
	}
}
