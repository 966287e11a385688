/*
 * Shared helpers for the other tests, plus one test that runs every job once and prints the log.
 * prepareDevice must run before the activity is built; handOn runs a service intent synchronously;
 * unityMessages reads what reached the game. The walk-through builds the activity, then runs GCM
 * registration, token refresh, a push, the ad SDK, a toast, billing setup and a cancelled
 * purchase, then destroys the activity.
 */
package net.vellario.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.obreto.run.unity.NasrunUnityPlugin;

import java.util.ArrayList;
import java.util.List;

import net.vellario.sakurawars.SakuraWarsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity scripts' part and the device's part for every job under Robolectric,
 * and prints the log, where each "Unity" line is what reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class SakuraWarsExample
{
	/**
	 * A Base64 X.509 RSA public key, used for billing setup here and by SecurityTest.
	 */
	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC3mLdJE5QEC3H/JrcdFwFQrBMFRNZdvvjH8T3Eqe8ldN/K5ni0ce2UIe5I9hpUKBy+PZBWO/y7IR9NWSkieUj5lnUCuOAaFFEAclwkEU0uCMwpmbGvCdge61Q6KA4deb9TxMHYPv9JQPin3rQ1KBqf8BP/mOfHPer2ba/UWkQBpQIDAQAB";

	/**
	 * Does what a device does: signs the app with a certificate and serves the store's stand-in.
	 */
	public static InAppBillingStandIn prepareDevice()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The package's signing certificate; SakuraWarsActivityTest's expected hash key is derived
		// from these bytes.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("308201a0") };
		InAppBillingStandIn store = new InAppBillingStandIn(app);
		// Robolectric hands the store's binder to bindService, so IabHelper connects in-process,
		// and asInterface gives back the store object itself.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/**
	 * Hands a started intent to UnityGCMIntentService, as Android's worker thread would.
	 */
	public static void handOn(Intent intent)
	{
		// create() runs onCreate, then onHandleIntent runs directly on this thread, so its log
		// lines exist when handOn returns.
		Robolectric.buildService(UnityGCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	public static List<String> unityMessages()
	{
		// Only the message text is kept, in log order.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void start()
	{
		// Prints the log to standard output, so running start shows each step.
		ShadowLog.stream = System.out;
		prepareDevice();
		ActivityController<SakuraWarsActivity> controller = Robolectric.buildActivity(SakuraWarsActivity.class).setup();
		SakuraWarsActivity activity = controller.get();
		activity.getHashKey();
		activity.checkRooting();
		activity.registerGCM("123456789012");
		handOn(shadowOf(activity).getNextStartedService());

		UnityInstanceIDListenerService idListener = Robolectric.setupService(UnityInstanceIDListenerService.class);
		// The refresh carries no sender id, so, as UnityPluginTest shows, nothing reaches Unity.
		idListener.onTokenRefresh();
		handOn(shadowOf(idListener).getNextStartedService());

		Bundle push = new Bundle();
		push.putString("content_title", "Sakura");
		push.putString("content_text", "A new stage is open");
		// The bundle has a title, so a notification is shown.
		Robolectric.setupService(UnityGCMListenerService.class).onMessageReceived("123456789012", push);

		NasrunUnityPlugin.run("example-ad-key");
		Util.showToast("Hello from Unity");

		activity.initIabHelper(PUBLIC_KEY, "Shop");
		// Setup must finish before requestPayment uses the service.
		shadowOf(Looper.getMainLooper()).idle();
		activity.requestPayment("g101");
		// The user closes the store's screen without paying.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		// Destroying the activity unbinds the store, as SakuraWarsActivityTest checks.
		controller.destroy();
	}
}
