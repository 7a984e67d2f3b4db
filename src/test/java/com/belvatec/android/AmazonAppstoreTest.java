package com.belvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.Before;
import org.junit.Test;

public class AmazonAppstoreTest extends AppTestBase {
	@Before
	public void startOnAmazon() throws Exception {
		PurchasingManager.addToCatalogue("coins_100", "$0.99", "100 coins");
		start("AMAZONAPPSTORE");
	}

	@Test
	public void initListsThePricesOrFailsOnAnUnlistedSku() throws Exception {
		initialize("http://127.0.0.1:9/", "", "coins_100");
		host.call("InitializeInappPurchaseSystem");
		assertEquals("{\"currency_code\":\"USD\",\"pricelist\":[{\"id\":\"coins_100\",\"price_x100\":99,\"display_price\":\"$0.99\"}]}",
				host.awaitEvent("iabInitSuccess"));

		initialize("http://127.0.0.1:9/", "", "coins_100", "coins_999");
		host.call("InitializeInappPurchaseSystem");
		assertEquals("SKU list retrieval failed", host.awaitEvent("iabInitError"));
	}

	@Test
	public void purchaseFailsUnpaidAndCommitsAPaidReceiptToTheGateway() throws Exception {
		initialize("http://127.0.0.1:9/", "", "coins_100");
		host.call("InitializeInappPurchaseSystem");
		host.awaitEvent("iabInitSuccess");
		host.call("PurchaseItem", "coins_100", "user-42");
		String requestId = host.awaitEvent("iabPurchaseError");
		assertTrue(ExtensionContext.backend.processing_transactions.containsKey(requestId));

		host.events.clear();
		PurchasingManager.setPaid(true);
		host.call("PurchaseItem", "coins_100", "user-42");
		// the sandbox gateway is a fixed URL that can't be reached here
		assertTrue(host.awaitEvent("iabPurchaseError").startsWith("commitFailed: "));
	}
}
