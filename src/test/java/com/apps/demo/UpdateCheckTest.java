/*
 * Checks how demoFunction acts on the update server's replies. A push message becomes a
 * notification that opens the advertised app's market page, but only while that app is not
 * installed. The reply's adsId becomes the banner's ad unit id, and a reply without the start and
 * end markers is requested a second time. Each test writes the reply the server gives for this
 * package, then calls the function, which waits until update checks finish. Teardown deletes the
 * reply, hides the ads and stops the server.
 */
package com.apps.demo;

import static com.apps.demo.RuntimeExample.banners;
import static com.apps.demo.RuntimeExample.call;
import static com.apps.demo.RuntimeExample.notifications;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import air.com.coolGames.penguinDestroyer.R;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private File replies;
	private HttpServer updates;
	private Activity activity;
	private FREContext context;
	private FREFunction function;

	@Before
	public void loadExtension() throws Exception {
		replies = Files.createTempDirectory("replies").toFile();
		updates = RuntimeExample.serveUpdates(replies);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = RuntimeExample.load(activity);
		function = context.getFunctions().get("demoFunction");
	}

	@After
	public void hideAdsWithNoReply() throws Exception {
		// Deleting the reply first means the hideAds call's update check gets a 404 rather than
		// the last test reply.
		new File(replies, "air.com.coolGames.penguinDestroyer.json").delete();
		call(function, context, FREObject.newObject("hideAds"));
		updates.stop(0);
	}

	/**
	 * Writes the JSON the server wraps in markers for a POST naming this package. For example,
	 * reply(1, "com.example.newgame", "ad-unit-1") sets hasPushMsg 1, the target app and adsId
	 * ad-unit-1.
	 */
	private void reply(int hasPushMsg, String dstAppName, String adsId) throws Exception {
		Files.writeString(new File(replies, "air.com.coolGames.penguinDestroyer.json").toPath(), "{\"head\": {\"hasPushMsg\": "
				+ hasPushMsg + ", \"dstAppName\": \"" + dstAppName + "\", \"title\": \"New game\", \"message\": \"Play it now\","
				+ " \"adsId\": \"" + adsId + "\"}}");
	}

	@Test
	public void pushMessageOnlyForAnAppNotInstalledAndTheBannerTakesTheNewAdUnitIdUntilHidden() throws Exception {
		// The push message's title and text become the notification's, with the tips drawable as
		// icon.
		reply(1, "com.example.newgame", "ad-unit-1");
		call(function, context, FREObject.newObject("showAds"));
		assertEquals(1, notifications(activity).size());
		Notification notification = notifications(activity).get(0);
		assertEquals("New game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Play it now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.tips, notification.icon);
		assertEquals(Uri.parse("market://details?id=com.example.newgame"),
				shadowOf(notification.contentIntent).getSavedIntent().getData());
		// Showing ads takes the reply's adsId, ad-unit-1, instead of the default ad unit id.
		assertEquals(1, banners(activity).size());
		assertEquals("ad-unit-1", banners(activity).get(0).getAdUnitId());

		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// With com.example.newgame installed, the next push message for it must post no
		// notification.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.newgame";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		reply(1, "com.example.newgame", "ad-unit-2");
		call(function, context, FREObject.newObject("showAds"));
		reply(0, "com.example.othergame", "ad-unit-3");
		// An unrecognised command still runs an update check. Its adsId, ad-unit-3, replaces the
		// banner's id, while hasPushMsg 0 posts nothing.
		call(function, context, FREObject.newObject("nonsense"));
		assertEquals(0, notifications(activity).size());
		assertEquals(1, banners(activity).size());
		assertEquals("ad-unit-3", banners(activity).get(0).getAdUnitId());

		call(function, context, FREObject.newObject("hideAds"));
		assertEquals(0, banners(activity).size());
	}

	@Test
	public void replyWithoutMarkersIsAskedForOnceMore() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// Replaces the folder-based handler with one that counts requests and controls each body.
		updates.removeContext("/getinfo.php");
		updates.createContext("/getinfo.php", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// The first request gets "busy", with no markers, and the second gets the marked
			// reply. Any further request would get "busy" again.
			byte[] body = (asked.incrementAndGet() != 2 ? "busy"
					: "<updates.example start>{\"head\": {\"hasPushMsg\": 0, \"dstAppName\": \"\", \"title\": \"\","
							+ " \"message\": \"\", \"adsId\": \"ad-unit-4\"}}<updates.example end>").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		call(function, context, FREObject.newObject("showAds"));
		// Exactly two requests: one retry after the unmarked reply, and none once markers arrive.
		assertEquals(2, asked.get());
		// The banner takes ad-unit-4 from the retried reply.
		assertEquals("ad-unit-4", banners(activity).get(0).getAdUnitId());
	}
}
