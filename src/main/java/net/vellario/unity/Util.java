/*
 * Helpers for calls from Java into Unity. sendMessage delivers to the SceneMain object, turns a
 * null or empty message into "", and catches UnsatisfiedLinkError from an unlinked native call.
 * showToast shows a short toast on the current Unity activity's UI thread.
 */
package net.vellario.unity;

import android.text.TextUtils;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class Util
{
	private static final String RECEIVER_NAME = "SceneMain";

	public static void sendMessage(String methodName, String message)
	{
		try
		{
			if(TextUtils.isEmpty(message))
			{
				UnityPlayer.UnitySendMessage(RECEIVER_NAME, methodName, "");
			}
			else
			{
				UnityPlayer.UnitySendMessage(RECEIVER_NAME, methodName, message);
			}
		}
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
	
	public static void showToast(final String message)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
				Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
		    }
		});
	}  
}
