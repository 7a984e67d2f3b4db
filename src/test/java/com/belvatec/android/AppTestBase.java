/*
 * Shared setup for the app's tests. Before each test it puts back the static state that the app's
 * classes keep: new backend objects, cleared Facebook and referrer state, reset ExtensionContext
 * fields, and reset billing and purchasing services. Subclasses then start a host on a backend and
 * call Initialize with a full config. The gatewayHandler is mounted by subclasses on their own
 * servers and serves as their payment gateway.
 */
package com.belvatec.android;

import airhost.AirHost;
import airhost.HttpClientRunner;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.belvatec.android.facebook.FacebookLib;
import com.belvatec.android.platforms.AmazonAppstore;
import com.belvatec.android.platforms.GooglePlay;
import com.belvatec.android.platforms.KnownBackend;
import com.facebook.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;

/** Each test starts as a new process would: Robolectric keeps the app's classes, and their statics, from test to test. */
@RunWith(HttpClientRunner.class)
public abstract class AppTestBase {
	protected AirHost host;
	/** what a test's payment gateway answers, and the forms posted to it */
	protected volatile String verdict = "1";
	/**
	 * Synchronized because the server's thread adds to it while the test's thread reads it.
	 */
	protected final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Stores each posted form URL-decoded, so tests can search it for plain text such as
	 * dev_payload=user-42, and answers status 200 with verdict as the whole body.
	 */
	protected final HttpHandler gatewayHandler = new HttpHandler() {
		@Override
		public void handle(HttpExchange exchange) throws java.io.IOException {
			posted.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			byte[] body = verdict.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, which sendResponseHeaders needs
			// before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	};

	@Before
	public void freshProcess() throws Exception {
		KnownBackend.GOOGLEPLAY.backend = new GooglePlay();
		KnownBackend.AMAZONAPPSTORE.backend = new AmazonAppstore();
		FacebookLib.context = null;
		FacebookLib.oldAccessToken = null;
		Session.setActiveSession(null);
		ReferrerBroadcastReceiver.referrer_query = null;
		// These private statics are set by reflection; randomize_uidsource is a boolean and gets
		// false, the others get null.
		for (String name : new String[] { "ok_backend", "ga_instance", "ga_tracker", "randomize_uidsource" }) {
			Field f = ExtensionContext.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.startsWith("randomize") ? (Object) false : null);
		}
		InAppBillingService.reset();
		PurchasingManager.reset();
	}

	/**
	 * Keeps the new host in host as well as returning it, so later calls in the test go to it.
	 */
	protected AirHost start(String backend) {
		return host = new AirHost(backend, null, null);
	}

	/** Initialize with a full config; OK_DATA holds the app id 512345, a secret and a key, encrypted for this app. */
	protected void initialize(String gateway, String publicKey, String... skus) throws Exception {
		// Builds the body of the JSON array: no SKUs give an empty list, and a, b give "a","b".
		String list = skus.length == 0 ? "" : "\"" + String.join("\",\"", skus) + "\"";
		host.call("Initialize", "{\"FB_APP_ID\":\"100000000000001\",\"PAYMENT_GATEWAY\":\"" + gateway + "\",\"GP_PUBLIC_KEY\":\"" + publicKey
				+ "\",\"GCM_SENDER_ID\":\"123456789012\",\"OK_DATA\":\"vlA6NjL0VoIc+XCVo9E68C5h9aolcHUedw0sAiy5nah4k7+OW1OgkmXaCO35Vh218lvof2Sllly81HxAVp0fEg==\","
				+ "\"GA_ID\":\"UA-00000000-1\",\"IAB_SKU_IDS\":[" + list + "]}");
	}
}
