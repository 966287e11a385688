// Stand-in for the Play Store's billing service. It answers unpaid: billing is supported, nothing is
// owned, and the buy intent's screen pays nothing by itself. Only a test's own call to
// addOwnedPurchase gives it a purchase.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub
{
	private final Context mContext;
	// purchase token -> { sku, purchase data, signature }
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public InAppBillingStandIn(Context context)
	{
		mContext = context;
	}

	public synchronized void addOwnedPurchase(String purchaseData, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseData);
		mOwned.put(json.getString("purchaseToken"), new String[] { json.getString("productId"), purchaseData, signature });
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	/**
	 * This stub answers 0 with a buy intent for every SKU, type and API version, even for an item
	 * already owned, where the Play Store answers 7.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_ONE_SHOT));
		return bundle;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values())
		{
			skus.add(owned[0]);
			data.add(owned[1]);
			signatures.add(owned[2]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
