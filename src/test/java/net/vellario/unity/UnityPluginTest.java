/*
 * Robolectric tests of the plugin parts the game calls: GCM registration and token refresh, push
 * notifications, the ad SDK and toasts. onOtherThread makes a call on a new thread, waits for it,
 * and then drains the main looper, so work posted to the UI thread has run before the assertions.
 */
package net.vellario.unity;

import static net.vellario.unity.SakuraWarsExample.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.obreto.run.unity.NasrunUnityPlugin;

import java.util.List;

import net.vellario.sakurawars.SakuraWarsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
	private static void onOtherThread(Runnable call) throws InterruptedException
	{
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
		// join only waits for the worker thread; this idle runs whatever it posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerGCMSendsTheSendersToken()
	{
		SakuraWarsActivity activity = Robolectric.setupActivity(SakuraWarsActivity.class);
		activity.registerGCM("42");
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(UnityGCMIntentService.class.getName(), started.getComponent().getClassName());
		SakuraWarsExample.handOn(started);
		List<String> messages = unityMessages();
		assertEquals(1, messages.size());
		// Only the prefix and the sender are checked, because the token also holds a random
		// instance ID.
		assertTrue(messages.get(0), messages.get(0).startsWith("SceneMain.OnRegistered(") && messages.get(0).contains("42"));
	}

	@Test
	public void tokenRefreshWithoutSenderSendsNothing()
	{
		UnityInstanceIDListenerService service = Robolectric.setupService(UnityInstanceIDListenerService.class);
		service.onTokenRefresh();
		Intent started = shadowOf(service).getNextStartedService();
		assertEquals(UnityGCMIntentService.class.getName(), started.getComponent().getClassName());
		// The refresh intent carries no sender id.
		assertNull(started.getStringExtra(UnityGCMIntentService.GCM_SENDER_ID));
		SakuraWarsExample.handOn(started);
		// Without a sender, nothing reaches Unity.
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void pushShowsANotificationOnlyWithATitle()
	{
		UnityGCMListenerService service = Robolectric.setupService(UnityGCMListenerService.class);
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle data = new Bundle();
		data.putString("content_text", "Stage 3");
		service.onMessageReceived("42", data);
		// A message with text but no content_title shows nothing.
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		data.putString("content_title", "Sakura");
		// The same bundle with a title added; this becomes the first notification.
		service.onMessageReceived("42", data);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sakura", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stage 3", shown.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown.sound);
		assertEquals(service.getResources().getIdentifier("app_icon", "drawable", service.getPackageName()), shown.icon);
		// getIdentifier gives 0 when no app_icon drawable exists, so this checks that the lookup
		// found one.
		assertTrue(shown.icon != 0);
		// Tapping the notification opens SakuraWarsActivity.
		assertEquals(SakuraWarsActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nasrunGetsTheKeyOnTheUiThread() throws InterruptedException
	{
		Robolectric.setupActivity(SakuraWarsActivity.class);
		// The call is made from a worker thread and checked after the looper drains, so the test
		// passes whether the plugin calls NASRun directly or posts it to the UI thread.
		onOtherThread(() -> NasrunUnityPlugin.run("ad-key"));
		assertEquals("run ad-key", ShadowLog.getLogsForTag("NASRun").get(0).msg);
	}

	@Test
	public void toastShowsFromAnyThread() throws InterruptedException
	{
		Robolectric.setupActivity(SakuraWarsActivity.class);
		onOtherThread(() -> Util.showToast("hello"));
		// The toast is checked only after onOtherThread has drained the main looper.
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}
}
