/*
 * Gives the runtime the extension's single callable function, registered under the name
 * "demoFunction"; dispose releases nothing.
 */
package com.apps.demo;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

public class demoContext extends FREContext {
	/** {@inheritDoc} */
	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map and a new demoFunction are built on each call, so callers get fresh function
		// instances every time.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("demoFunction", new demoFunction());
		return functions;
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {

	}
}
