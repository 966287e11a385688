/*
 * Robolectric tests of SakuraWarsActivity's work for the game: its launch settings, the hash key,
 * the rooting check, billing setup and purchase results, and teardown. Each test first runs
 * prepareDevice, which gives the app a certificate and an in-process billing store, and reads what
 * reached Unity from the lines logged under the tag Unity.
 */
package net.vellario.sakurawars;

import static net.vellario.unity.SakuraWarsExample.PUBLIC_KEY;
import static net.vellario.unity.SakuraWarsExample.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.android.vending.billing.InAppBillingStandIn;

import java.io.File;
import java.util.Arrays;

import net.vellario.VellarioActivity;
import net.vellario.unity.SakuraWarsExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SakuraWarsActivityTest
{
	/**
	 * Valid Base64, but not a signature by PUBLIC_KEY's key, so purchases carrying it fail
	 * verification.
	 */
	private static final String UNSIGNED = "bm90IHNpZ25lZA==";

	private InAppBillingStandIn mStore;
	private ActivityController<SakuraWarsActivity> mController;
	private SakuraWarsActivity mActivity;

	/**
	 * The device is prepared before setup() creates the activity, so the store is registered
	 * before anything binds to it.
	 */
	@Before
	public void launch()
	{
		mStore = SakuraWarsExample.prepareDevice();
		mController = Robolectric.buildActivity(SakuraWarsActivity.class).setup();
		mActivity = mController.get();
	}

	private void setUpBilling()
	{
		mActivity.initIabHelper(PUBLIC_KEY, "Shop");
		// Drains the main looper, where the service connection is delivered and IabHelper posts
		// its inventory answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startIsTheLauncherAndKeepsTheScreenOn()
	{
		Intent launcher = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
		assertEquals(SakuraWarsActivity.class.getName(), launcher.getComponent().getClassName());
		assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertSame(mActivity, VellarioActivity.GetMainContext());
	}

	@Test
	public void hashKeyIsBase64Sha1OfTheCertificate()
	{
		mActivity.getHashKey();
		// The expected value follows from the certificate that prepareDevice sets. The trailing
		// newline comes from Base64.DEFAULT.
		assertEquals(Arrays.asList("SceneMain.SetHashKey(2pmt05r30LoBkkM+bFnzAB/e3JY=\n)"), unityMessages());
	}

	@Test
	public void rootingCheckTellsWhetherSuCanStart()
	{
		// The expected answer is true only when some PATH directory holds an executable su, so the
		// test holds on machines with or without one.
		boolean su = false;
		for (String dir : System.getenv("PATH").split(File.pathSeparator))
		{
			su |= new File(dir, "su").canExecute();
		}
		mActivity.checkRooting();
		assertEquals(Arrays.asList("SystemManager.CheckRooting(" + su + ")"), unityMessages());
	}

	@Test
	public void setupConsumesNoLeftoverThatFailsVerification() throws Exception
	{
		mStore.addOwnedPurchase("{\"productId\":\"g105\",\"purchaseToken\":\"t105\"}", UNSIGNED);
		setUpBilling();
		assertTrue(ShadowLog.getLogsForTag(SakuraWarsActivity.TAG).stream().anyMatch(item -> item.msg.equals("onQueryInventoryFinished flush:g105")));
		// One item is still owned: the leftover is logged as flushed, but a purchase that fails
		// verification is not consumed, and Unity hears nothing.
		assertEquals(1, mStore.getPurchases(3, mActivity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void purchaseClosedUnpaidFails()
	{
		setUpBilling();
		mActivity.requestPayment("g101");
		// The results below are sent with 100001, so IabHelper claims them only while that equals
		// GOOGLE_BILLING_REQUEST_CODE.
		assertEquals(SakuraWarsActivity.GOOGLE_BILLING_REQUEST_CODE, shadowOf(mActivity).getLastIntentSenderRequest().requestCode);
		// RESULT_CANCELED with code 1 gives IabHelper a failed result with no purchase.
		shadowOf(mActivity).callOnActivityResult(100001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(Arrays.asList("Shop.HandleResultFailPayment(PURCHASE_FAILED)"), unityMessages());
	}

	@Test
	public void purchaseWithBadSignatureFailsVerification()
	{
		setUpBilling();
		mActivity.requestPayment("g101");
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"g101\",\"purchaseToken\":\"t101\"}")
				.putExtra("INAPP_DATA_SIGNATURE", UNSIGNED);
		shadowOf(mActivity).callOnActivityResult(100001, Activity.RESULT_OK, paid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Shop.HandleResultFailPayment(VERIFY_PURCHASE_FAILED)"), unityMessages());
	}

	@Test
	public void destroyUnbindsTheStoreAndDropsLaterResults()
	{
		// There is no idle before destroy, so the connection arrives only after dispose, and
		// onServiceConnected ignores it without logging a setup answer.
		mActivity.initIabHelper(PUBLIC_KEY, "Shop");
		mController.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// One unbind shows that dispose found a recorded connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertTrue(ShadowLog.getLogsForTag(SakuraWarsActivity.TAG).stream().noneMatch(item -> item.msg.startsWith("In-app Billing")));
		// After dispose there is no pending listener, so handleActivityResult returns false even
		// for a null intent.
		shadowOf(mActivity).callOnActivityResult(100001, Activity.RESULT_CANCELED, null);
		assertTrue(unityMessages().isEmpty());
	}
}
