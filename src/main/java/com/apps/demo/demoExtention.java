/*
 * Entry point for the native extension: each createContext call logs the request and returns a new
 * demoContext, whatever contextType is; initialize and dispose do nothing.
 */
package com.apps.demo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class demoExtention implements FREExtension{
	/** {@inheritDoc} */
	@Override
	public FREContext createContext(String contextType) {
		Log.d("demoExtention", "createContext");
		return new demoContext();
	}
	
	/** {@inheritDoc} */
	@Override
	public void dispose() {

	}
	
	/** {@inheritDoc} */
	@Override
	public void initialize() {

	}
}
