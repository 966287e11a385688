/*
 * IntentService that fetches a GCM registration token for the sender ID in the intent extra. If
 * the token is non-empty, it forwards it to Unity as OnRegistered through Util.sendMessage.
 * onHandleIntent runs on the service's worker thread, so the blocking getToken call stays off the
 * UI thread.
 */
package net.vellario.unity;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class UnityGCMIntentService extends IntentService
{
	private static final String TAG = UnityGCMIntentService.class.getSimpleName();
	
	public static final String ON_MESSAGE = "OnMessage";
    public static final String ON_REGISTERED = "OnRegistered";
    public static final String ON_UNREGISTERED = "OnUnregistered";
    public static final String ON_DELETE_MESSAGES = "OnDeleteMessages";
    public static final String ON_ERROR = "OnError";
    /**
     * Extra key shared with VellarioActivity.registerGCM.
     */
    public static final String GCM_SENDER_ID = "gcm_sender_id";
	
	public UnityGCMIntentService() 
	{
		// The name is passed to IntentService, which uses it for the worker thread.
		super(TAG);
	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onHandleIntent(Intent intent) 
	{
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        // Null when the service is started without the extra, as
        // UnityInstanceIDListenerService.onTokenRefresh does.
        String gcmSenderID = intent.getStringExtra(GCM_SENDER_ID);
		try
        {
            // Locks on the static string constant, so token requests made by this class in one
            // process run one at a time.
            synchronized (TAG)
            {
                Log.i(TAG, "GCM Sender ID: " + gcmSenderID);
                token = instanceID.getToken(gcmSenderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, "GCM Registration Token received: " + (token != null));
            }
		}
		catch (IOException e)
		{
            // The token stays null, so nothing is sent to Unity.
            Log.e(TAG, "GCM Registration", e);
		}
		
		if (token != null && !token.isEmpty())
		{
			Util.sendMessage(ON_REGISTERED, token);
		}
	}
}
