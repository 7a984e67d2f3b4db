/*
 * Finds the ISO 4217 currency code for a currency symbol found in a localized price string, and
 * parses such a string into an amount in hundredths. A static initializer fills a symbol-to-codes
 * map from a code, symbol and name table. The map is ordered longest symbol first, and both
 * estimateCurrencyCode and extractCurrencyAmount_x100 walk that order and act on the first symbol
 * found in the text. When a symbol is shared by several currencies, the currency of the device's
 * default locale decides. The parser works out whether a period or a comma is the decimal
 * separator from where the separators sit, how many there are, and how many digits follow them.
 */
package com.belvatec.android.util;

import java.util.Currency;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class Currencies {

	private static final String[] defined_currency_codes = {
			"AUD", "EUR", "BRL", "CAD", "CZK",
			"DKK", "HKD", "INR", "ILS", "JPY",
			"MXN", "NZD", "NOK", "PLN", "RUB",
			"SGD", "KRW", "SEK", "CHF", "GBP",
			"USD"
	};

	// longer symbols first, so that "S/." is tried before the "S" inside it
	private static final Map<String,Vector<String>> symbol_to_code = new TreeMap<String,Vector<String>>(new Comparator<String>() {
		public int compare(String a, String b) {
			// Subtracting the lengths sorts longer keys first. Ties fall back to compareTo because
			// TreeMap treats a result of 0 as the same key, so two different symbols of equal
			// length such as "kr" and "Lt" stay separate entries.
			return a.length() != b.length() ? b.length() - a.length() : a.compareTo(b);
		}
	});

	// triples of ISO 4217 code, symbol and name
	private static final String ALL_ISO4217_CURRENCIES[] = {
		"ALL","Lek","Albania Lek",
		"AFN","\u060b","Afghanistan Afghani",
		"ARS","$","Argentina Peso",
		"AWG","\u0192","Aruba Guilder",
		"AUD","$","Australia Dollar",
		"AZN","\u043c\u0430\u043d","Azerbaijan New Manat",
		"BSD","$","Bahamas Dollar",
		"BBD","$","Barbados Dollar",
		"BYR","p.","Belarus Ruble",
		"BZD","BZ$","Belize Dollar",
		"BMD","$","Bermuda Dollar",
		"BOB","$b","Bolivia Boliviano",
		"BAM","KM","Bosnia and Herzegovina Convertible Marka",
		"BWP","P","Botswana Pula",
		"BGN","\u043b\u0432","Bulgaria Lev",
		"BRL","R$","Brazil Real",
		"BND","$","Brunei Darussalam Dollar",
		"KHR","\u17db","Cambodia Riel",
		"CAD","$","Canada Dollar",
		"KYD","$","Cayman Islands Dollar",
		"CLP","$","Chile Peso",
		"CNY","\u00a5","China Yuan Renminbi",
		"COP","$","Colombia Peso",
		"CRC","\u20a1","Costa Rica Colon",
		"HRK","kn","Croatia Kuna",
		"CUP","\u20b1","Cuba Peso",
		"CZK","K\u010d","Czech Republic Koruna",
		"DKK","kr","Denmark Krone",
		"DOP","RD$","Dominican Republic Peso",
		"XCD","$","East Caribbean Dollar",
		"EGP","\u00a3","Egypt Pound",
		"SVC","$","El Salvador Colon",
		"EEK","kr","Estonia Kroon",
		"EUR","\u20ac","Euro Member Countries",
		"FKP","\u00a3","Falkland Islands (Malvinas) Pound",
		"FJD","$","Fiji Dollar",
		"GHC","\u00a2","Ghana Cedis",
		"GIP","\u00a3","Gibraltar Pound",
		"GTQ","Q","Guatemala Quetzal",
		"GGP","\u00a3","Guernsey Pound",
		"GYD","$","Guyana Dollar",
		"HNL","L","Honduras Lempira",
		"HKD","$","Hong Kong Dollar",
		"HUF","Ft","Hungary Forint",
		"ISK","kr","Iceland Krona",
		"INR","\u20a8","India Rupee",
		"IDR","Rp","Indonesia Rupiah",
		"IRR","\ufdfc","Iran Rial",
		"IMP","\u00a3","Isle of Man Pound",
		"ILS","\u20aa","Israel Shekel",
		"JMD","J$","Jamaica Dollar",
		"JPY","\u00a5","Japan Yen",
		"JEP","\u00a3","Jersey Pound",
		"KZT","\u043b\u0432","Kazakhstan Tenge",
		"KPW","\u20a9","Korea (North) Won",
		"KRW","\u20a9","Korea (South) Won",
		"KGS","\u043b\u0432","Kyrgyzstan Som",
		"LAK","\u20ad","Laos Kip",
		"LVL","Ls","Latvia Lat",
		"LBP","\u00a3","Lebanon Pound",
		"LRD","$","Liberia Dollar",
		"LTL","Lt","Lithuania Litas",
		"MKD","\u0434\u0435\u043d","Macedonia Denar",
		"MYR","RM","Malaysia Ringgit",
		"MUR","\u20a8","Mauritius Rupee",
		"MXN","$","Mexico Peso",
		"MNT","\u20ae","Mongolia Tughrik",
		"MZN","MT","Mozambique Metical",
		"NAD","$","Namibia Dollar",
		"NPR","\u20a8","Nepal Rupee",
		"ANG","\u0192","Netherlands Antilles Guilder",
		"NZD","$","New Zealand Dollar",
		"NIO","C$","Nicaragua Cordoba",
		"NGN","\u20a6","Nigeria Naira",
		"KPW","\u20a9","Korea (North) Won",
		"NOK","kr","Norway Krone",
		"OMR","\ufdfc","Oman Rial",
		"PKR","\u20a8","Pakistan Rupee",
		"PAB","B/.","Panama Balboa",
		"PYG","Gs","Paraguay Guarani",
		"PEN","S/.","Peru Nuevo Sol",
		"PHP","\u20b1","Philippines Peso",
		"PLN","z\u0142","Poland Zloty",
		"QAR","\ufdfc","Qatar Riyal",
		"RON","lei","Romania New Leu",
		"RUB","\u0440\u0443\u0431","Russia Ruble",
		"SHP","\u00a3","Saint Helena Pound",
		"SAR","\ufdfc","Saudi Arabia Riyal",
		"RSD","\u0414\u0438\u043d.","Serbia Dinar",
		"SCR","\u20a8","Seychelles Rupee",
		"SGD","$","Singapore Dollar",
		"SBD","$","Solomon Islands Dollar",
		"SOS","S","Somalia Shilling",
		"ZAR","R","South Africa Rand",
		"KRW","\u20a9","Korea (South) Won",
		"LKR","\u20a8","Sri Lanka Rupee",
		"SEK","kr","Sweden Krona",
		"CHF","CHF","Switzerland Franc",
		"SRD","$","Suriname Dollar",
		"SYP","\u00a3","Syria Pound",
		"TWD","NT$","Taiwan New Dollar",
		"THB","\u0e3f","Thailand Baht",
		"TTD","TT$","Trinidad and Tobago Dollar",
		"TRY","\u20ba","Turkey Lira",
		"TRL","\u20a4","Turkey Lira",
		"TVD","$","Tuvalu Dollar",
		"UAH","\u20b4","Ukraine Hryvna",
		"GBP","\u00a3","United Kingdom Pound",
		"USD","$","United States Dollar",
		"UYU","$U","Uruguay Peso",
		"UZS","\u043b\u0432","Uzbekistan Som",
		"VEF","Bs","Venezuela Bolivar",
		"VND","\u20ab","Viet Nam Dong",
		"YER","\ufdfc","Yemen Rial",
		"ZWD","Z$","Zimbabwe Dollar"
	};

	static {
		// Static initializers run in textual order, so this block must follow both field
		// initializers; placed earlier, it would see a null table and a null map.
		init();
	}

	private static void init() {
		// The table is read as code, symbol, name triples, so its length must stay a multiple of
		// three or ALL_ISO4217_CURRENCIES[s+1] goes out of bounds.
		for (int s = 0; s < ALL_ISO4217_CURRENCIES.length; s += 3) {
			String curr_code = ALL_ISO4217_CURRENCIES[s];
			String symbol = ALL_ISO4217_CURRENCIES[s+1];
			// A symbol shared by several currencies collects every code in table order, e.g. "kr"
			// gathers DKK, EEK, ISK, NOK and SEK.
			Vector<String> codes = symbol_to_code.get(symbol);
			if (codes == null) {
				codes = new Vector<String>();
				symbol_to_code.put(symbol, codes);
			}
			codes.add(curr_code);
		}
	}

	public static String deviceCurrencyCode() {
		Locale device_locale = Locale.getDefault();
		// Currency.getInstance returns null for a locale whose country has no currency, and that
		// null is passed through as the result.
		Currency device_currency = Currency.getInstance(device_locale);
		return device_currency == null ? null : device_currency.getCurrencyCode();
	}

	/**
	 * Returns a code only when the first matching symbol points to one currency, or when the
	 * device currency is among its codes. For example, "R$ 9,90" matches "R$" before "$" and gives
	 * "BRL". A null argument throws NullPointerException at indexOf.
	 */
	public static String estimateCurrencyCode(String localized_price) {
		String device_currency_code;

		// "$" also occurs inside "R$", "BZ$" and others; symbols are tried longest first, and the
		// first match alone decides the result.
		for (String symbol : symbol_to_code.keySet()) {
			int pos = localized_price.indexOf(symbol);
			if (pos < 0) continue;

			Vector<String> codes = symbol_to_code.get(symbol);
			if (codes.size() == 1)
				return codes.get(0);

			// pick the device currency
			device_currency_code = deviceCurrencyCode();
			if (device_currency_code == null)
				return null;

			for (int c = 0; c < codes.size(); c++)
				if (codes.get(c).equals(device_currency_code))
					return device_currency_code;
			// Shorter symbols are not tried after an ambiguous match fails.
			return null;
		}
		return null;
	}

	/**
	 * Returns the price times 100 as an int, and strips the currency symbol using the same
	 * longest-first order as estimateCurrencyCode.
	 */
	public static int extractCurrencyAmount_x100(String price_text) {
		String integer_part, fractional_part;

		// drop the currency symbol, so that a period inside it, as in "S/.", is not taken for a separator
		for (String symbol : symbol_to_code.keySet())
			if (price_text.indexOf(symbol) >= 0) {
				// replace removes every occurrence of the first symbol found. For example, "S/.
				// 12.50" becomes " 12.50" and yields 1250, while keeping the symbol would count
				// two periods and yield 125000.
				price_text = price_text.replace(symbol, "");
				break;
			}

		int len = price_text.length();
		// The emptiness check guards charAt(len - 1) below, so "$" alone gives 0. The trailing
		// period is cut so that "12,345." is read as 1234500. Otherwise the text would split at
		// that final period into an empty fraction, which Integer.parseInt rejects.
		if (len == 0) return 0;

		// remove a trailing period
		if (price_text.charAt(len - 1) == '.')
			price_text = price_text.substring(0, --len);

		boolean has_periods = price_text.indexOf(".") >= 0;
		boolean has_commas = price_text.indexOf(",") >= 0;

		if (has_periods && has_commas) {
			// has both commas and periods
			int last_comma_index = price_text.lastIndexOf(",");
			int last_period_index = price_text.lastIndexOf(".");
			// Whichever separator comes last is taken as the decimal point, so "1.234,56" and
			// "1,234.56" both split into 1234 and 56 and give 123456.
			if (last_comma_index > last_period_index) {
				integer_part = price_text.substring(0, last_comma_index);
				fractional_part = price_text.substring(last_comma_index + 1);
			} else {
				integer_part = price_text.substring(0, last_period_index);
				fractional_part = price_text.substring(last_period_index + 1);
			}
		} else if (!has_periods && !has_commas) {
			// has no separator
			integer_part = price_text;
			// A fraction of "0" parses to 0 cents, e.g. "12" gives 1200.
			fractional_part = "0";
		} else {
			// one separator
			String delim = has_periods ? "." : ",";

			// extract only the delimiter type character(s)
			String delimiters = price_text.replaceAll("[^\\" + delim  + "]", "");
			// A repeated single kind of separator is read as grouping, so "1.234.567" gives
			// 123456700.
			if (delimiters.length() > 1) {
				// multiple separators
				// assume they are thousands separator and no decimal fraction exists 
				integer_part = price_text;
				fractional_part = "0";
			} else {
				// single separator
				int delim_index = price_text.lastIndexOf(delim);
				// Only digits after the separator are counted. "1,234" has three and gives 123400,
				// while "12,5" is read as a decimal and gives 1250. Text such as "1.234" is
				// therefore never read as one and a fraction.
				String following_part = price_text.substring(delim_index + 1).replaceAll("[^\\d]", "");
				// a 3 digit long sequence is considered as a thousands delimiter
				if (following_part.length() == 3) {
					integer_part = price_text;
					fractional_part = "0";
				} else {
					// declare the delimiter as a decimal separator
					integer_part = price_text.substring(0, delim_index);
					fractional_part = price_text.substring(delim_index + 1);
				}
			}
		}

		// remove all non-numeric characters
		integer_part = integer_part.replaceAll("[^\\d]", "");
		// The fraction is cut to two digits, not rounded, and one digit is padded, so "12,5" gives
		// 50 cents and "1,2345" gives 123. An integer part with no digits, as in "abc", makes
		// Integer.parseInt throw NumberFormatException. Amounts above 21474836 units exceed int
		// range once multiplied by 100.
		fractional_part = fractional_part.replaceAll("[^\\d]", "");

		// get only two characters of the fractional part
		if (fractional_part.length() > 2)
			fractional_part = fractional_part.substring(0, 2);
		// a single digit is tenths
		if (fractional_part.length() == 1)
			fractional_part += "0";

		// add the cents at the end
		return Integer.parseInt(integer_part) * 100 + Integer.parseInt(fractional_part);
	}

}
