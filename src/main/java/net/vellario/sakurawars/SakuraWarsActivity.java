/*
 * Adds Google Play in-app billing on top of VellarioActivity. Unity first calls initIabHelper with
 * the public key and the name of the receiving game object. Once setup succeeds, the inventory is
 * queried, and owned purchases of the last requested product and of g101 to g130 are consumed if
 * their signatures verify. requestPayment starts a purchase flow whose result comes back through
 * onActivityResult into the helper. A verified purchase of the requested SKU is then consumed.
 * Only the consume listener reports success, sending the purchase JSON to
 * HandleResultSuccessPayment; failures go to HandleResultFailPayment as short codes.
 * requestPayment needs initIabHelper to have run first.
 */
package net.vellario.sakurawars;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.vellario.VellarioActivity;
import net.vellario.util.IabHelper;
import net.vellario.util.IabResult;
import net.vellario.util.Inventory;
import net.vellario.util.Purchase;
import net.vellario.util.Security;

public class SakuraWarsActivity extends VellarioActivity
{
	public static String TAG = "net.vellario.sakurawars";

	// 결제를 위한 요청 코드
	public static int GOOGLE_BILLING_REQUEST_CODE = 100001;

	private IabHelper mIabHelper;

	// 결제 결과를 받을 Unity 게임 오브젝트 이름
	private String mIabReceiveGameObjectName;
	private String mBase64EncodePublicKey;
	/**
	 * Null until requestPayment sets it; it holds only the most recent product ID.
	 */
	private String mIabProductCode;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// With no helper the result is dropped and the superclass is not called.
		if(mIabHelper == null)
		{
		}
		else if (!mIabHelper.handleActivityResult(requestCode, resultCode, intent))
		{
			// Results that the helper does not claim go on to the superclass.
			super.onActivityResult(requestCode, resultCode, intent);
		}
		else
		{
			Log.d(TAG, "with mIabHelper");
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		if (mIabHelper != null) 
		{
			mIabHelper.dispose();
		}
		// Clearing the field makes the inventory listener's null check stop any work that arrives
		// after destroy.
		mIabHelper = null;
	}

	public void initIabHelper(String base64EncodePublicKey, String iabReceiveGameObjectName)
	{
		mBase64EncodePublicKey = base64EncodePublicKey;
		mIabReceiveGameObjectName = iabReceiveGameObjectName;

		Log.d(TAG, "initIabHelper mIabReceiveGameObjectName:" + mIabReceiveGameObjectName);
			
		mIabHelper = new IabHelper(this, mBase64EncodePublicKey);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					Log.d(TAG, "In-app Billing setup failed:" + result);
				}
				else 
				{
					Log.d(TAG, "In-app Billing is set up OK");
					// The inventory is queried only after a successful setup; on failure Unity
					// gets no message.
					mIabHelper.queryInventoryAsync(mReceivedInventoryListener);
				}
			}
		});
	}

	public void requestPayment(String productID)
	{
		// Stored so the purchase listener can compare the returned SKU, and so later inventory
		// queries look up this product.
		mIabProductCode = productID;
		mIabHelper.launchPurchaseFlow(this, productID, GOOGLE_BILLING_REQUEST_CODE, 
				mPurchaseFinishedListener);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 	
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "onIabPurchaseFinished:" + result.getMessage());

   			try
			{
				// A successful purchase of a different SKU from the last requested one falls
				// through both branches, and Unity gets no message.
				if (result.isFailure())
				{
					UnityPlayer.UnitySendMessage(mIabReceiveGameObjectName, "HandleResultFailPayment", "PURCHASE_FAILED");
				}
				else if (purchase.getSku().equals(mIabProductCode))
				{
					if (Security.verifyPurchase(mBase64EncodePublicKey, purchase.getOriginalJson(), purchase.getSignature()))
					{
						// Success is reported only after consumption completes, in
						// mOnConsumeFinishedListener.
						mIabHelper.consumeAsync(purchase , mOnConsumeFinishedListener);
					}
					else
					{
						UnityPlayer.UnitySendMessage(mIabReceiveGameObjectName, "HandleResultFailPayment", "VERIFY_PURCHASE_FAILED");
					}
				}
   			}
   			catch(Exception e)
   			{
   				// Any exception, such as a null purchase when reading its SKU, is reported to
   				// Unity as PURCHASE_FAILED.
   				Log.d(TAG, "onIabPurchaseFinished:" + e);
   				UnityPlayer.UnitySendMessage(mIabReceiveGameObjectName, "HandleResultFailPayment", "PURCHASE_FAILED");
   			}
		}
	};
	
	// Listener that's called when we finish querying the items and subscriptions we own 
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "onQueryInventoryFinished:" + result.getMessage());
			
			// mIabHelper is null once onDestroy has run.
			if (mIabHelper == null || result.isFailure()) 
			{
				return;
			}

			// 미완료 상태 항목을 소비시킨다.
			Purchase productIDItem = inventory.getPurchase(mIabProductCode);
			if(productIDItem != null
					&& Security.verifyPurchase(mBase64EncodePublicKey, productIDItem.getOriginalJson(), productIDItem.getSignature()))
			{
				mIabHelper.consumeAsync(productIDItem, mOnConsumeFinishedListener);
			}
			
			// 상품 id g101부터 ... g130까지
			// 미완료 상태 항목을 덤프시킨다.
			String productID = "";
			Purchase failedMailPurchase = null;
			// Covers 30 IDs: i=101 gives "g101", and the last one, i=130, gives "g130".
			for(int i=101; i<131; ++i)
			{
				productID = "g" + i;
				if(inventory.hasPurchase(productID))
				{
					failedMailPurchase = inventory.getPurchase(productID);
					
					if(failedMailPurchase != null)
					{
						try 
						{
	                        // An exception on one item is logged and the loop moves on to the next
	                        // ID.
	                        Log.d(TAG, "onQueryInventoryFinished flush:" + productID);
	
							if (Security.verifyPurchase(mBase64EncodePublicKey, failedMailPurchase.getOriginalJson(), failedMailPurchase.getSignature()))
							{
								// Each consume result reaches mOnConsumeFinishedListener, so Unity
								// receives one success or failure message for each recovered
								// purchase.
								mIabHelper.consumeAsync(failedMailPurchase, mOnConsumeFinishedListener);
							}
						} 
						catch (Exception e) 
						{
	                        Log.e(TAG, "onQueryInventoryFinished",e);
						}
					}
				}
				
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			Log.d(TAG, "onConsumeFinished:" + result.getMessage());

			if (result.isSuccess()) 
			{
				// The purchase's original JSON is passed to Unity unchanged.
				UnityPlayer.UnitySendMessage(mIabReceiveGameObjectName, "HandleResultSuccessPayment", purchase.getOriginalJson());
			}
			else
			{
				UnityPlayer.UnitySendMessage(mIabReceiveGameObjectName, "HandleResultFailPayment", "RECEIPT_INVALID");
			}
		}
	};
}
