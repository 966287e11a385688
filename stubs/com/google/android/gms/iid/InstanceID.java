// Stand-in for the GCM push client: a local registration whose token is made from this app
// instance's ID (random, kept in SharedPreferences), the sender and the scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
	private final String mId;

	private InstanceID(String id)
	{
		mId = id;
	}

	public static synchronized InstanceID getInstance(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new InstanceID(id);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
	{
		if (TextUtils.isEmpty(authorizedEntity))
		{
			throw new IOException("INVALID_SENDER");
		}
		return mId + ":" + authorizedEntity + ":" + scope;
	}
}
