/*
 * Drives the Amazon Appstore backend through the host's calls. Each test lists one product in the
 * purchasing catalogue and starts a host on that backend, then checks the events that
 * initialization and purchases send back. The purchase test also brings up a local HTTPS gateway,
 * and the base class's verdict, which that gateway answers with, decides whether a paid receipt is
 * accepted.
 */
package com.belvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AmazonAppstoreTest extends AppTestBase {
	/** the fixed sandbox gateway, https://shop.example/, which the hosts file points at 127.0.0.1 */
	private HttpsServer gateway;

	/**
	 * JUnit runs AppTestBase's reset before this method, so the catalogue entry added here
	 * survives into the test.
	 */
	@Before
	public void startOnAmazon() throws Exception {
		PurchasingManager.addToCatalogue("coins_100", "$0.99", "100 coins");
		start("AMAZONAPPSTORE");
	}

	@After
	public void stopGateway() {
		// Only the purchase test starts the gateway, and JUnit makes a new instance for each test,
		// so the field is null in the other tests.
		if (gateway != null)
			gateway.stop(0);
	}

	/** Serves https://shop.example/ on 127.0.0.1:443 with the certificate of the tests' trust store (see the pom). */
	private void startGateway() throws Exception {
		// The server's key is read from the same PKCS12 file that the client trusts, with the same
		// password, so the TLS handshake succeeds with the default trust settings.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		// The port is fixed at 443 because the backend reaches the gateway by an https URL with no
		// port; a backlog of 0 leaves the queue length to the system.
		gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Only forms posted under this path reach the shared handler, which records them in posted
		// and answers with verdict.
		gateway.createContext("/payments/amazonstore/", gatewayHandler);
		gateway.start();
	}

	@Test
	public void initListsThePricesOrFailsOnAnUnlistedSku() throws Exception {
		// With every SKU listed, init reports the currency and each price in hundredths: $0.99
		// becomes price_x100 99.
		initialize("http://127.0.0.1:9/", "", "coins_100");
		host.call("InitializeInappPurchaseSystem");
		assertEquals("{\"currency_code\":\"USD\",\"pricelist\":[{\"id\":\"coins_100\",\"price_x100\":99,\"display_price\":\"$0.99\"}]}",
				host.awaitEvent("iabInitSuccess"));

		// A SKU that the catalogue lacks turns the whole init into an error rather than a shorter
		// list.
		initialize("http://127.0.0.1:9/", "", "coins_100", "coins_999");
		host.call("InitializeInappPurchaseSystem");
		assertEquals("SKU list retrieval failed", host.awaitEvent("iabInitError"));
	}

	@Test
	public void purchaseFailsUnpaidAndCommitsAPaidReceiptToTheGateway() throws Exception {
		initialize("http://127.0.0.1:9/", "", "coins_100");
		host.call("InitializeInappPurchaseSystem");
		host.awaitEvent("iabInitSuccess");
		// Purchasing is not yet paid, so this purchase fails; its error event carries the request
		// id, which stays among the backend's processing transactions.
		host.call("PurchaseItem", "coins_100", "user-42");
		String requestId = host.awaitEvent("iabPurchaseError");
		assertTrue(ExtensionContext.backend.processing_transactions.containsKey(requestId));

		// From here purchases are paid and their receipts are posted to the gateway; the form must
		// carry the SKU and the payload given to PurchaseItem.
		startGateway();
		host.events.clear();
		PurchasingManager.setPaid(true);
		host.call("PurchaseItem", "coins_100", "user-42");
		assertEquals("coins_100", host.awaitEvent("iabPurchaseSuccess"));
		assertTrue(posted.get(0).contains("sku_id=coins_100") && posted.get(0).contains("dev_payload=user-42"));

		// Clearing the events keeps the earlier error from satisfying the wait; a verdict of 0
		// makes the gateway refuse the receipt, which is reported as invalidTransaction.
		host.events.clear();
		verdict = "0";
		host.call("PurchaseItem", "coins_100", "user-43");
		assertEquals("invalidTransaction", host.awaitEvent("iabPurchaseError"));
	}
}
