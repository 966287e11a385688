package net.vellario.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON, where productId is the SKU and purchaseToken is
 * what a consume needs, and the store's signature of that JSON.
 */
public class Purchase
{
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mSku = json.getString("productId");
		mToken = json.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
