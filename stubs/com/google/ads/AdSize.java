// Stand-in for the old ad SDK (com.google.ads), which no registry serves: no ad service, only what the extension calls.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
