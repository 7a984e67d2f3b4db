/*
 * Runs the Google Play billing flow against InAppBillingService and a plain HTTP gateway on a free
 * local port. Before each test it makes an RSA key pair, lists two products, starts a host and
 * initializes it with the gateway's URL and the public key, so purchases signed with the matching
 * private key pass verification. The tests then check the price list, init failures, verification
 * on the gateway, consumption and each kind of purchase error.
 */
package com.belvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GooglePlayBillingTest extends AppTestBase {
	private HttpServer gateway;
	private KeyPair keys;

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the gateway URL.
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/payment", gatewayHandler);
		gateway.start();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The Base64 of the public key's encoded form becomes GP_PUBLIC_KEY in the config.
		keys = generator.generateKeyPair();
		InAppBillingService.addProduct("coins_100", "$0.99", "100 coins");
		InAppBillingService.addProduct("coins_500", "$3.99", "500 coins");
		start(null);
		initialize("http://127.0.0.1:" + gateway.getAddress().getPort() + "/payment", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
				"coins_100", "coins_500");
	}

	@After
	public void stopGateway() {
		gateway.stop(0);
	}

	@Test
	public void initListsThePrices() throws Exception {
		host.call("InitializeInappPurchaseSystem");
		// Both products come in listed order, with prices in hundredths: $3.99 gives 399.
		assertEquals("{\"currency_code\":\"USD\",\"pricelist\":[{\"id\":\"coins_100\",\"price_x100\":99,\"display_price\":\"$0.99\"},"
				+ "{\"id\":\"coins_500\",\"price_x100\":399,\"display_price\":\"$3.99\"}]}", host.awaitEvent("iabInitSuccess"));
	}

	@Test
	public void initFailsWithoutTheBillingServiceOrAListedSku() throws Exception {
		// Re-initializing with a SKU the service does not list fails the inventory query, and the
		// message names that SKU.
		initialize("http://127.0.0.1:9/", "", "coins_100", "coins_999");
		host.call("InitializeInappPurchaseSystem");
		assertEquals("onQueryInventoryFinished: failed to get sku: coins_999", host.awaitEvent("iabInitError"));

		host.events.clear();
		// Removing the service's intent filter makes binding fail, which is reported as a setup
		// error.
		shadowOf(host.app.getPackageManager()).clearIntentFilterForService(
				new ComponentName("com.android.vending", InAppBillingService.class.getName()));
		host.call("InitializeInappPurchaseSystem");
		assertTrue(host.awaitEvent("iabInitError").startsWith("Problem setting up in-app billing: IabResult: Billing service unavailable"));
	}

	@Test
	public void paidPurchaseIsVerifiedOnTheGatewayAndConsumed() throws Exception {
		host.call("InitializeInappPurchaseSystem");
		host.awaitEvent("iabInitSuccess");
		// From here the service signs purchases with the private key whose public half is in the
		// config.
		InAppBillingService.payWith(keys.getPrivate());
		host.call("PurchaseItem", "coins_100", "user-42");
		assertEquals("coins_100", host.awaitEvent("iabPurchaseSuccess"));
		// The posted form holds the purchase JSON, with its developer payload, and the signature
		// under google_sig.
		assertTrue(posted.get(0).contains("\"developerPayload\":\"user-42\"") && posted.get(0).contains("google_sig="));
		// consumed: it can be bought again
		host.events.clear();
		host.call("PurchaseItem", "coins_100", "user-42");
		assertEquals("coins_100", host.awaitEvent("iabPurchaseSuccess"));
	}

	@Test
	public void purchasesStillOwnedAtInitAreVerifiedAndConsumed() throws Exception {
		InAppBillingService.payWith(keys.getPrivate());
		// A purchase owned from earlier is found by the init's inventory query and posted for
		// verification. The gateway's already_processed answer still lets it be consumed, so
		// coins_500 can be bought again.
		InAppBillingService.addOwnedPurchase(host.app.getPackageName(), "coins_500", "earlier");
		verdict = "already_processed";
		host.call("InitializeInappPurchaseSystem");
		host.awaitEvent("iabInitSuccess");
		assertTrue(posted.get(0).contains("\"developerPayload\":\"earlier\""));
		host.call("PurchaseItem", "coins_500", "again");
		assertEquals("coins_500", host.awaitEvent("iabPurchaseSuccess"));
	}

	@Test
	public void purchaseFailures() throws Exception {
		// Before init, a purchase fails at once with this message.
		host.call("PurchaseItem", "coins_100", "p");
		assertEquals("Inapp purchase system was not successfully initialized", host.awaitEvent("iabPurchaseError"));
		host.call("InitializeInappPurchaseSystem");
		host.awaitEvent("iabInitSuccess");

		// a purchase that failed verification stays owned, so the last case buys another product
		String[][] cases = { { "unpaid", "coins_100", "onIabPurchaseFinished: IabResult: Unable to buy item coins_100. (response: 1)" },
				{ "bad signature", "coins_100", "onIabPurchaseFinished: IabResult: Signature verification failed" },
				{ "refused", "coins_500", "invalidTransaction" } };
		for (String[] c : cases) {
			host.events.clear();
			if (c[0].equals("bad signature"))
				InAppBillingService.payWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
			if (c[0].equals("refused")) {
				InAppBillingService.payWith(keys.getPrivate());
				// The signature is correct, but the gateway answers 0, which is reported as
				// invalidTransaction.
				verdict = "0";
			}
			host.call("PurchaseItem", c[1], "p");
			assertTrue(c[0], host.awaitEvent("iabPurchaseError").startsWith(c[2]));
		}
	}
}
