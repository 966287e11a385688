/*
 * Receives GCM messages, copies each data bundle entry into a JSONObject, and shows a status-bar
 * notification when content_title is present. content_text is optional and defaults to an empty
 * string; ticker is read and its value discarded. Messages without content_title are logged and
 * otherwise dropped. Tapping the notification opens SakuraWarsActivity.
 */
package net.vellario.unity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Set;

import net.vellario.sakurawars.SakuraWarsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityGCMListenerService extends GcmListenerService
{
	private static final String TAG = "UnityGCMListenerService";


	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		Set<String> keys = data.keySet();
		JSONObject jsonObject = new JSONObject();

		try
		{
			for (String key : keys)
			{
				Log.v (TAG, key + ": " + data.get(key));
				// A JSONException here ends the loop, so keys after the failing one are left out
				// of the object.
				jsonObject.put(key, data.get(key));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			// Throws when content_title is missing, which jumps to the outer catch, so no
			// notification is shown.
			String contentTitle = jsonObject.getString("content_title");
			String contentText = "";
			try
			{
				contentText = jsonObject.getString("content_text");
			}
			catch (JSONException e) {}
			
			try
			{
				jsonObject.getString("ticker");
			}
			catch (JSONException e) {}
			
		    Log.d(TAG, "From: " + from);
		    Log.d(TAG, "contentTitle: " + contentTitle);
		    Log.d(TAG, "contentText: " + contentText);
		    
		    sendNotification(contentTitle, contentText);
		}
		catch (JSONException e)
		{
			Log.v (TAG, "No content_title specified, not showing anything in Android status bar");
		}
	}

	private void sendNotification(String title, String message)
	{
		Intent intent = new Intent(this, SakuraWarsActivity.class);
		// If SakuraWarsActivity is already in the task, activities above it are closed and it
		// comes to the front.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets the pending intent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Context context = getApplicationContext();

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		Resources res = context.getResources();
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent)
				.setSmallIcon(res.getIdentifier("app_icon", "drawable", context.getPackageName()));

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed ID 0 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(0, notificationBuilder.build() );
	}
}
