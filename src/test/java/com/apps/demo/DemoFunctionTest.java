/*
 * Drives demoFunction the way the runtime does: the extension is loaded into a Robolectric
 * activity, the function is called with command values, and the ad banners in the activity's
 * window are counted. Each test runs its own update server, stopped afterwards.
 */
package com.apps.demo;

import static com.apps.demo.RuntimeExample.banners;
import static com.apps.demo.RuntimeExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoFunctionTest {
	private HttpServer updates;
	private Activity activity;
	private FREContext context;
	private FREFunction function;

	@Before
	public void loadExtension() throws Exception {
		// The temporary folder holds no reply file, so the server answers 404 to every update
		// check these tests trigger.
		updates = RuntimeExample.serveUpdates(Files.createTempDirectory("no-replies").toFile());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = RuntimeExample.load(activity);
		function = context.getFunctions().get("demoFunction");
	}

	@After
	public void stopUpdates() {
		updates.stop(0);
	}

	@Test
	public void contextHandsTheRuntimeDemoFunction() {
		assertTrue(context instanceof demoContext);
		assertTrue(function instanceof demoFunction);
	}

	@Test
	public void showAdsAddsOneBannerAtTopCentreAndHideAdsRemovesIt() throws Exception {
		// Two showAds calls in a row must still leave one banner, so a repeated show adds no
		// second view.
		call(function, context, FREObject.newObject("showAds"));
		call(function, context, FREObject.newObject("showAds"));
		assertEquals(1, banners(activity).size());
		assertEquals("YOUR_AD_UNIT_ID", banners(activity).get(0).getAdUnitId());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) banners(activity).get(0).getLayoutParams();
		// The banner is placed in the window centred horizontally along the top edge.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, params.gravity);

		call(function, context, FREObject.newObject("hideAds"));
		assertEquals(0, banners(activity).size());
	}

	@Test
	public void otherCommandChangesNothingAndNonStringFallsBackToShowAds() throws Exception {
		// An unrecognised command with nothing shown adds no banner.
		call(function, context, FREObject.newObject("nonsense"));
		assertEquals(0, banners(activity).size());

		// An int makes getAsString throw FRETypeMismatchException, and that case is handled as
		// showAds, so one banner appears.
		call(function, context, FREObject.newObject(7));
		assertEquals(1, banners(activity).size());
		// An unrecognised command also leaves an existing banner in place.
		call(function, context, FREObject.newObject("nonsense"));
		assertEquals(1, banners(activity).size());
		call(function, context, FREObject.newObject("hideAds"));
	}
}
