/*
 * Entry point for the native extension: every context type gets a new ExtensionContext, and setup
 * and teardown do nothing.
 */
package com.belvatec.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension 
{

	@Override
	public void initialize() 
	{
		
	}

	@Override
	public FREContext createContext(String contextType) 
	{
		return new ExtensionContext(); 
	}

	@Override
	public void dispose() 
	{
	}	
}
