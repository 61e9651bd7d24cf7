package com.apps.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.ads.AdView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import example.updates.UpdateServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Does the AIR runtime's part, and no more, under Robolectric: makes an Activity, loads the extension, calls its
 * function with each command of -Dcommands, lets the update check answer and prints what a user sees.
 * Left out of the default test run: mvn test -Dtest=RuntimeExample -Dcommands=showAds,hideAds
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeExample {
	/** Loads the extension into the activity as the runtime does. */
	static FREContext load(Activity activity) {
		FREExtension extension = new demoExtention();
		extension.initialize();
		FREContext context = extension.createContext("");
		// setActivity exists only in the stub. Without it, getActivity gives null and
		// getResourceId throws NullPointerException.
		context.setActivity(activity);
		return context;
	}

	/** Starts the update server's replacement with the folder's replies, and points the JVM at it and its certificate. */
	static HttpServer serveUpdates(File folder) throws Exception {
		HttpsServer server = UpdateServer.start(folder);
		// The server's certificate is made by keytool, so connections must trust it through this
		// factory, whose trust managers hold only that keystore.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.getHttpsConfigurator().getSSLContext().getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		// Https connections go through the local tunnel, which forwards each CONNECT to the
		// server's port. Port 0 makes the tunnel take a free one.
		System.setProperty("https.proxyPort", String.valueOf(UpdateServer.tunnel(0, server.getAddress()).getLocalPort()));
		return server;
	}

	/** Calls the function as ActionScript does, then runs the main looper until every update check has answered. */
	static void call(FREFunction function, FREContext context, FREObject arg) throws InterruptedException {
		function.call(context, new FREObject[] { arg });
		// Idling the main looper can start further update threads, so this returns only after a
		// pass finds none alive. Idle also runs on that last pass, so posted work is done first.
		while (true) {
			Thread pending = null;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof demoFunction.updateThread) {
					// Only the last thread found is joined per pass. Any others are caught on
					// later passes.
					pending = thread;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (pending == null) {
				return;
			}
			pending.join();
		}
	}

	/** The banners in the activity's window. */
	static List<AdView> banners(Activity activity) {
		List<AdView> banners = new ArrayList<AdView>();
		// Banners are looked for among views added to the window manager, not in the activity's
		// content view.
		ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windowManager.getViews()) {
			if (view instanceof AdView) {
				banners.add((AdView) view);
			}
		}
		return banners;
	}

	/** The notifications posted to the status bar. */
	static List<Notification> notifications(Activity activity) {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREContext context = load(activity);
		FREFunction function = context.getFunctions().get("demoFunction");
		// Commands are comma separated, with a single showAds by default.
		for (String command : System.getProperty("commands", "showAds").split(",")) {
			call(function, context, FREObject.newObject(command));
			System.out.println("after " + command + ":");
			for (Notification notification : notifications(activity)) {
				System.out.println("  notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ "\": \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", opens "
						+ shadowOf(notification.contentIntent).getSavedIntent().getData());
			}
			for (AdView banner : banners(activity)) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) banner.getLayoutParams();
				System.out.println("  banner " + banner.getAdUnitId() + ", gravity 0x" + Integer.toHexString(params.gravity));
			}
		}
	}
}
