package net.vellario.unity;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class UnityInstanceIDListenerService extends InstanceIDListenerService
{
	private static final String TAG = "MyInstanceIDLS";

	/**
	 * Called if InstanceID token is updated. This may occur if the security of
	 * the previous token had been compromised. Note that this is called when the InstanceID token
	 * is initially generated so this is where you would retrieve the token.
	 */
	@Override
	public void onTokenRefresh()
	{
		// Fetch the updated Instance ID token.
		Intent intent = new Intent(this, UnityGCMIntentService.class);
		// No GCM_SENDER_ID extra is added, so the service reads a null sender ID.
		startService(intent);
	}
}
