// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: the members the extension calls,
// and setActivity, which the runtime does for a host.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** What the runtime does for a host: hands the context the Activity it runs in. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Resolves "type.name", e.g. "drawable.tips", against the app's resources; 0 when there is none. */
	public int getResourceId(String resourceName) {
		int dot = resourceName.indexOf('.');
		return activity.getResources().getIdentifier(resourceName.substring(dot + 1),
				resourceName.substring(0, dot), activity.getPackageName());
	}
}
