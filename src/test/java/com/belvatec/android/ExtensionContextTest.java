/*
 * Checks the extension context's own functions through a host: backend choice, the set of
 * functions offered, crash handling, config loading, the device id source, store links, dialogs,
 * the start intent's data, install referrers and the rating prompt. Each test starts its own host,
 * most with no backend named. It then inspects the call's result, the events sent back, or the
 * intents and dialogs recorded by Robolectric.
 */
package com.belvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import airhost.AirHost;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExtensionContextTest extends AppTestBase {
	@Test
	public void createContextChoosesTheBackendFromTheManifestAndDisposeReachesIt() throws Exception {
		// Each pair is a manifest backend name and the platform id expected; an unknown name and a
		// missing entry both fall back to gp.
		String[][] cases = { { "GOOGLEPLAY", "gp" }, { "AMAZONAPPSTORE", "amazonstore" }, { "NOKIASTORE", "gp" }, { "", "gp" } };
		for (String[] c : cases) {
			start(c[0]);
			// The empty case deletes the backend meta-data from the app's info before
			// GetPlatformID is asked.
			if (c[0].isEmpty())
				host.app.getPackageManager().getApplicationInfo(host.app.getPackageName(), 0).metaData.remove("backend");
			assertEquals(c[0], c[1], host.call("GetPlatformID").getAsString());
		}
		// the last context was made without the meta-data
		assertEquals(new HashSet<String>(Arrays.asList("Initialize", "InitializeInappPurchaseSystem", "GetUIDSource", "GetPlatformID",
				"PurchaseItem", "RedirectUserToStore", "AlertDialog", "FB_ui", "FB_api", "FB_login", "FB_logout", "OK_login", "OK_request",
				"GA_TrackEvent", "GA_PageView", "FB_GetRequestIds", "ResetUIDSource", "GetInstallSourceReferrer", "TryRateApp",
				"GetPushNotificationID", "GetStartupQueryString")), host.functions.keySet());

		// The purchase init binds the billing service, and dispose must unbind it, leaving exactly
		// one unbound connection.
		start(null);
		initialize("http://127.0.0.1:9/", "");
		host.call("InitializeInappPurchaseSystem");
		host.awaitEvent("iabInitSuccess");
		host.context.dispose();
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void anUncaughtExceptionOnTheMainThreadReachesThePriorHandler() {
		// A one-element array lets the lambda store the throwable it receives.
		final Throwable[] seen = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// This handler is set before the host starts, so it is the one that a handler installed at
		// startup finds as the prior one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		try {
			start(null);
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
			assertEquals(crash, seen[0]);
		} finally {
			// Restored so that later tests keep the runner's own handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void initializeFillsProjectDataAndRemapsTheResourceIds() throws Exception {
		start(null);
		// Zeroing the field first shows whether the remapping ran.
		R.layout.content_frame = 0;
		host.call("Initialize", "{\"FB_APP_ID\":\"1\",\"PAYMENT_GATEWAY\":\"http://gw\",\"GP_PUBLIC_KEY\":\"k\"}");
		// a missing key stops there: the fields before it are set, the rest and the remapping are not
		assertEquals("http://gw", ProjectData.PAYMENT_GATEWAY);
		assertEquals(0, R.layout.content_frame);

		// A full config sets the remaining fields and copies the app's own id for the layout into
		// this library's R.
		initialize("http://127.0.0.1:9/", "key", "a", "b");
		assertEquals("123456789012", ProjectData.GCM_SENDER_ID);
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(ProjectData.IAB_SKU_IDS));
		assertEquals(air.com.belvatec.movies.R.layout.content_frame, R.layout.content_frame);
	}

	@Test
	public void uidSourcePrefersTheAndroidIdThenWifiUntilReset() throws Exception {
		start(null);
		// Robolectric's settings store lets the test set the ANDROID_ID that the source is built
		// from; a usable id gives the secure: prefix.
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		assertEquals("secure:0123456789abcdef", host.call("GetUIDSource").getAsString());
		// the emulators' shared id counts as none
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertTrue(host.call("GetUIDSource").getAsString().startsWith("wifi:"));
		// After a reset the source is a plain number, neither the secure id nor wifi.
		host.call("ResetUIDSource");
		assertTrue(host.call("GetUIDSource").getAsString().matches("\\d+"));
	}

	@Test
	public void redirectUserToStoreOpensTheUrl() throws Exception {
		start(null);
		// The view intent is addressed outside the app, so it is checked in the host's
		// foreignIntents.
		host.call("RedirectUserToStore", "market://details?id=x");
		Intent intent = host.foreignIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=x"), intent.getData());
	}

	@Test
	public void alertDialogAnswersEachButtonAndCancel() throws Exception {
		start(null);
		// The first button text lands on the neutral button and the second on the positive one;
		// neutral answers 0, positive 1, and the last round, which presses no button and cancels,
		// answers -1.
		int[] buttons = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE, 0 };
		for (int i = 0; i < buttons.length; i++) {
			// Each call shows a new dialog and returns true before any button is pressed; the
			// answer comes later as an event.
			assertEquals("true", host.call("AlertDialog", "t", "m", "OK", "Cancel").toString());
			host.click(buttons[i]);
		}
		assertEquals(Arrays.asList("0", "1", "-1"), Arrays.asList(host.events.get(0)[1], host.events.get(1)[1], host.events.get(2)[1]));

		// A null second text leaves the positive button hidden, and a call with no button texts at
		// all returns nothing.
		host.call("AlertDialog", "t", "m", "OK", null);
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertNull(host.call("AlertDialog", "t", "m"));
	}

	@Test
	public void startupQueryStringAndFacebookRequestIdsComeFromTheEntryIntentData() throws Exception {
		start(null);
		assertNull(host.call("GetStartupQueryString"));
		assertNull(host.call("FB_GetRequestIds"));
		// A new host whose start intent carries data; request_ids is read from its query, with %2C
		// decoded to a comma.
		host = new AirHost(null, Uri.parse("https://example.com/?request_ids=1%2C2"), null);
		assertEquals("https://example.com/?request_ids=1%2C2", host.call("GetStartupQueryString").getAsString());
		assertEquals("1,2", host.call("FB_GetRequestIds").getAsString());
	}

	@Test
	public void installSourceReferrerIsTheUtmSourceOfTheBroadcast() throws Exception {
		start(null);
		assertNull(host.call("GetInstallSourceReferrer"));
		// The referrer is parsed as a query string: the part with no = is skipped and utm_source
		// is URL-decoded, so ads%20x gives ads x.
		host.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_medium=cpc&broken&utm_source=ads%20x"));
		assertEquals("ads x", host.call("GetInstallSourceReferrer").getAsString());
	}

	@Test
	public void tryRateAppAsksUntilRatedOrRefused() throws Exception {
		start(null);
		String[] texts = { "Rate us", "Like it?", "Rate", "Later", "No" };
		host.call("TryRateApp", texts);
		// Pressing neutral only postpones the prompt, so the next call shows a new dialog.
		host.click(AlertDialog.BUTTON_NEUTRAL);
		AlertDialog reminded = ShadowAlertDialog.getLatestAlertDialog();
		host.call("TryRateApp", texts);
		assertFalse(reminded == ShadowAlertDialog.getLatestAlertDialog());
		// Pressing positive opens the store page for the app's package and ends the asking, so a
		// later call shows no new dialog.
		host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=air.com.belvatec.movies"), host.foreignIntents.get(0).getData());
		AlertDialog rated = ShadowAlertDialog.getLatestAlertDialog();
		host.call("TryRateApp", texts);
		assertTrue(rated == ShadowAlertDialog.getLatestAlertDialog());
	}
}
