/*
 * Checks Currencies' price parsing: the code is chosen by the longest currency symbol found in the
 * price text, and the amount in hundredths ignores the symbol's own characters.
 */
package com.belvatec.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class CurrenciesTest {
	@Test
	public void theLongestSymbolInThePriceDecides() {
		Locale.setDefault(Locale.US);
		String[][] cases = { { "S/. 3.50", "PEN" }, { "C$10", "NIO" }, { "RD$50", "DOP" }, { "BZ$3.00", "BZD" }, { "R$ 4,99", "BRL" }, { "$0.99", "USD" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], Currencies.estimateCurrencyCode(c[0]));
	}

	@Test
	public void theSymbolTakesNoPartInTheAmount() {
		assertEquals(350, Currencies.extractCurrencyAmount_x100("S/. 3.50"));
		// 1.234 gives 123400, so here the dot is read as a thousands separator, not a decimal
		// point.
		assertEquals(123400, Currencies.extractCurrencyAmount_x100("1.234 kr."));
	}
}
