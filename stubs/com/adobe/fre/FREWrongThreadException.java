// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre).
package com.adobe.fre;

/** Thrown where an FREObject is used off the thread that the runtime called the extension on. */
public class FREWrongThreadException extends Exception {
	public FREWrongThreadException() {
		super();
	}
}
