package net.vellario.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the store says this user owns, by SKU.
 */
public class Inventory
{
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
