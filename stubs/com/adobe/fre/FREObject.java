// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre): an ActionScript value, here
// a String or a Boolean held in memory.
package com.adobe.fre;

public class FREObject {
	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	/** Throws ClassCastException where the value is no String, as the runtime refuses a type mismatch. */
	public String getAsString() throws FREWrongThreadException {
		return (String) value;
	}

	/** For the host, which prints return values. */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
