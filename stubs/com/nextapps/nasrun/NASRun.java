// Stand-in for the ad SDK: it logs the key that it got.
package com.nextapps.nasrun;

import android.app.Activity;
import android.util.Log;

public class NASRun
{
	public static void run(Activity activity, String adKey)
	{
		Log.i("NASRun", "run " + adKey);
	}
}
