// Stand-in for the GCM push client: the service base whose callback the push service calls when tokens must be fetched anew.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service
{
	public void onTokenRefresh()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
