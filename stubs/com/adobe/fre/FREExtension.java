// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre), a host program that no
// registry serves: only the members the extension calls, plus what the host needs.
package com.adobe.fre;

/** The class an extension names in its descriptor; the runtime creates it and asks it for contexts. */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
