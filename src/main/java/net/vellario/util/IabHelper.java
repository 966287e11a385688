/*
 * Binds the Play Store's billing service and wraps four of its calls (setup, listing owned items,
 * buying and consuming), each answered through a listener with an IabResult. startSetup stores the
 * service only when it reports in-app billing supported, and the other calls use that stored
 * service, so they need a successful setup first. A purchase spans two calls: launchPurchaseFlow
 * records the request code and listener, and handleActivityResult matches the activity's result
 * against them, builds the Purchase and clears them. dispose unbinds, drops queued callbacks and
 * clears the service.
 */
package net.vellario.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Binds the Play Store's billing service (API 3, in-app items). The async calls answer their
 * listeners later on the main thread, and not at all once dispose has been called. Signatures are
 * not checked here: the caller checks them with Security.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Marks failures found on this side (a RemoteException, unreadable JSON, a missing result
	 * intent), as opposed to a code the store answered.
	 */
	public static final int IABHELPER_ERROR = -1000;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	/**
	 * Tied to the main looper, so every posted listener call runs on the main thread, whichever
	 * thread made the request.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	private ServiceConnection mConnection;
	/**
	 * Set by dispose and never reset; only onServiceConnected reads it, so a later startSetup
	 * binds again but never answers.
	 */
	private boolean mDisposed;
	/**
	 * Together with mPurchaseListener, describes the one purchase screen now open; a null listener
	 * means none is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is not used here: SakuraWarsActivity verifies purchases against it.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
		// Keeping the application context means the helper holds no activity, and bind and unbind
		// go through the same context.
		mContext = context.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the service is cleared; mConnection stays, so dispose can still unbind.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// A connection that arrives after dispose stores nothing and never calls the
				// listener.
				if (mDisposed)
				{
					return;
				}
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try
				{
					response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_ERROR;
				}
				// Only a 0 answer stores the service, so a non-null mService means setup
				// succeeded.
				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					mService = service;
				}
				// Called directly, since Android delivers service connections on the main thread.
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false, the listener still gets code 3, posted so it arrives
		// after startSetup returns, as a connection would.
		if (mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			mConnection = connection;
		}
		else
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
				}
			});
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// On any failure the listener still gets this inventory, empty or partly filled, never
		// null.
		final Inventory inventory = new Inventory();
		int response;
		try
		{
			// The remote call runs on the caller's thread; only the answer is posted.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			response = owned.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are parallel: entry i of one is signed by entry i
				// of the other. A JSONException stops the loop, and entries added before it stay
				// while the result reports -1000.
				for (int i = 0; i < data.size(); i++)
				{
					inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				}
			}
		}
		catch (RemoteException | JSONException e)
		{
			response = IABHELPER_ERROR;
		}
		final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
		mHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Starts the store's purchase screen. Its result must be handed to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		int response;
		try
		{
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// Recorded only when the screen is about to open, so results carrying any other
				// request code are ignored.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The outcome comes back through the activity's onActivityResult, which must call
				// handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			response = IABHELPER_ERROR;
		}
		// On failure the listener is called at once on this thread, not posted, and any earlier
		// pending purchase is dropped.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	/**
	 * Returns false for a result that is not the purchase screen's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null)
		{
			return false;
		}
		// Cleared before the listener runs, so each purchase flow is answered once and a repeated
		// result returns false.
		mPurchaseListener = null;
		// A null intent is an error, but a missing RESPONSE_CODE extra counts as 0:
		// RESULT_CANCELED with no extras starts at 0, builds no Purchase, and the check below
		// turns it into -1000.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && data.hasExtra("INAPP_PURCHASE_DATA"))
		{
			try
			{
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			}
			catch (JSONException e)
			{
			}
		}
		// This makes isSuccess true only when a Purchase is handed over; a cancel that carries
		// code 1 keeps 1.
		if (purchase == null && response == BILLING_RESPONSE_RESULT_OK)
		{
			response = IABHELPER_ERROR;
		}
		listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success" : "Purchase failed"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		int response;
		try
		{
			// The token is optString's value from the purchase JSON, an empty string when the JSON
			// had none.
			response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		}
		catch (RemoteException e)
		{
			response = IABHELPER_ERROR;
		}
		final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
		mHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Unbinds the store. Answers that are still due are dropped.
	 */
	public void dispose()
	{
		mDisposed = true;
		// Removes every answer already queued by the async calls, so none arrives after this.
		mHandler.removeCallbacksAndMessages(null);
		if (mConnection != null)
		{
			// mConnection is set only when bindService succeeded, so a failed bind is never
			// unbound.
			mContext.unbindService(mConnection);
		}
		mConnection = null;
		mService = null;
		mPurchaseListener = null;
	}
}
