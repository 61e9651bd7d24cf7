/*
 * Connects ActionScript calls to a native banner ad and a remote configuration fetch. Each call
 * stores the context in shared static state, starts a background POST through updateThread, then
 * shows or hides a banner that is added as a floating window. The thread reads the response,
 * checks it for start and end markers, and posts it to a main-thread Handler, which passes it to
 * parseJson. parseJson reads the JSON head to decide whether to post an install notification, and
 * it swaps the banner's ad unit through reShowAds.
 */
package com.apps.demo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class demoFunction implements FREFunction {
	/**
	 * These four fields are static, so every instance and every call share one banner view, its
	 * shown flag, its ad unit id and the last context.
	 */
	private static AdView adsView = null;
	private static FREContext cxt = null;
	private static Boolean adsViewAdded = false;
	private static String adsId = "YOUR_AD_UNIT_ID";
	/**
	 * Markers that bound the JSON section inside the response body; only the text between them is
	 * parsed.
	 */
	private String jsPrefix = "<updates.example start>";
	private String jsEndfix = "<updates.example end>";
	private String updateUrl = null;
	/**
	 * Read mode passed to readInputStream. It starts at 0 and switches to 1 once if the first
	 * response lacks the markers, then stays 1 for later fetches by this instance.
	 */
	private int recvType = 0;
	private final int STATE_UPDATE_FINISH = 1;

	public demoFunction() {
		super();
	}

	/**
	 * Bound to the main looper, so parseJson, the notification and the window changes run on the
	 * UI thread whichever thread posts the message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Relies on cxt having been set by call before the fetch started.
			if (cxt.getActivity() == null) {
				return;
			}
			int state = msg.getData().getInt("state");
			switch (state) {
			case STATE_UPDATE_FINISH:
				parseJson(msg.getData().getString("updateData"));
				break;
			default:
				break;
			}
		}
	};

	private void initGameList() {
		updateUrl = "https://updates.example/getinfo.php";
		// Each call starts a new thread, so repeated calls send repeated requests.
		new updateThread(handler).start();
	}

	/**
	 * Only configures the connection; nothing is sent until the caller opens the output stream.
	 * setDoOutput(true) is what allows getOutputStream to be used for the form body.
	 */
	public static HttpURLConnection doPost(String urlStr) throws Exception {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn == null) {
			return null;
		}
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Language", "en-CA");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty(
				"user-agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET CLR 1.1.4322)");
		return conn;
	}

	public class updateThread extends Thread {
		Handler handler = null;

		public updateThread(Handler hd) {
			handler = hd;
		}

		@Override
		public void run() {
			try {
				HttpURLConnection conn = doPost(updateUrl);
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				StringBuffer buffer = new StringBuffer();
				// Form-encoded body, e.g. packageName=com.example.game&dataPath=/ for an app whose
				// package is com.example.game.
				buffer.append("packageName=" + cxt.getActivity().getPackageName());
				buffer.append("&dataPath=/");
				dos.write(buffer.toString().getBytes());
				dos.flush();
				dos.close();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream dis = conn.getInputStream();
					byte[] content_buffer = readInputStream(recvType, dis,
							conn.getContentLength());
					// Null means the body was shorter than declared or had no usable length; this
					// ends the attempt without the retry below.
					if (content_buffer == null) {
						if (dis != null) {
							dis.close();
						}
						conn.disconnect();
						return;
					}
					String js = new String(content_buffer);
					dis.close();
					conn.disconnect();

					int startPos = js.indexOf(jsPrefix);
					int endPos = js.indexOf(jsEndfix);
					// Both markers must be present, with the start marker first; otherwise the
					// body is treated as unreadable.
					if (startPos < 0 || endPos <= 0 || startPos >= endPos) {
						// retry once, reading until end of stream instead of by content length
						if (recvType == 0) {
							// Mode 1 ignores the declared length and covers bodies whose length
							// header is missing or wrong. Because recvType stays 1, this retry
							// happens only once.
							recvType = 1;
							new updateThread(handler).start();
						}
						return;
					}
					js = js.substring(startPos + jsPrefix.length(), endPos);
					if (js == null || js.length() == 0) {
						return;
					}

					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", STATE_UPDATE_FINISH);
					// The whole response is sent, not the trimmed section, so parseJson locates
					// the markers again.
					b.putString("updateData", new String(content_buffer));
					msg.setData(b);
					handler.sendMessage(msg);
					try {
						this.finalize();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// recvType 0 reads exactly contentLength bytes, any other value reads until end of stream
	public static byte[] readInputStream(int recvType, InputStream inputStream,
			int contentLength) {
		// Example: with contentLength 100, reads of 60 and then 40 bytes give nbytes 100 and the
		// full buffer. If the stream ends after 60 bytes, the buffer is incomplete and null is
		// returned.
		if (recvType == 0) {
			if (contentLength <= 0 || inputStream == null) {
				return null;
			}
			try {
				byte[] content_buffer = new byte[contentLength];
				int nbytes = 0;
				int offset = 0;
				while ((offset = inputStream.read(content_buffer, nbytes,
						contentLength - nbytes)) != -1) {
					nbytes += offset;
					if (nbytes >= contentLength) {
						break;
					}
				}
				if (nbytes < contentLength) {
					return null;
				}
				return content_buffer;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				// Copies 1024-byte chunks into a growing buffer until read returns -1; an empty
				// body yields an empty array, not null.
				byte[] buffer = new byte[1024];
				if (inputStream == null) {
					return null;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();   
				int len = 0;   
				while((len=inputStream.read(buffer)) != -1) {   
					bos.write(buffer, 0, len);   
				}   
				bos.close();   
				return bos.toByteArray();   
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Returns true once the head has been read and acted on, and false for empty input, an empty
	 * section or any JSON error.
	 */
	private boolean parseJson(String js) {
		if (js == null || js.length() == 0) {
			return false;
		}
		int startPos = js.indexOf(jsPrefix);
		int endPos = js.indexOf(jsEndfix);
		js = js.substring(startPos + jsPrefix.length(), endPos);
		if (js == null || js.length() == 0) {
			return false;
		}

		try {
			JSONObject gamesInfo = new JSONObject(js);
			JSONObject headObj = gamesInfo.getJSONObject("head");
			// A missing key throws JSONException. adsId is already updated by the time a later
			// field turns out to be missing, even though the method then returns false.
			int hasPushMsg = headObj.getInt("hasPushMsg");
			adsId = headObj.getString("adsId");
			String title = headObj.getString("title");
			String message = headObj.getString("message");
			String dstAppName = headObj.getString("dstAppName");
			// The notification is posted only when the head asks for it and the promoted package
			// is not already installed.
			if (hasPushMsg > 0 && checkApkInstalled(dstAppName) == false) {
				statusBarNotify(null, title, message, dstAppName);
			}
			// 改变广告内容
			reShowAds(adsId);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * iconId is not read; the icon is the drawable named tips, looked up by name through the
	 * context.
	 */
	public void statusBarNotify(String iconId, String title, String message,
			String dstAppName) {
		if (cxt.getActivity() == null) {
			return;
		}

		NotificationManager notifManager = (NotificationManager) cxt.getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();
		Notification notification = new Notification(
				cxt.getResourceId("drawable.tips"), message, when);

		// Tapping the notification opens the store details page for dstAppName.
		Uri uri = Uri.parse("market://details?id=" + dstAppName);
		Log.d("NATIVE_TRACE", "market://details?id=" + dstAppName);
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
		PendingIntent contentIntent = PendingIntent.getActivity(
				cxt.getActivity(), 0, notificationIntent, 0);

		notification.setLatestEventInfo(cxt.getActivity(), title, message,
				contentIntent);
		// Fixed id 1, so each new notification replaces the previous one instead of stacking.
		notifManager.notify(1, notification);
	}

	private boolean checkApkInstalled(String packageName) {
		// With no context the package counts as installed, which suppresses the notification.
		if (cxt == null) {
			return true;
		}
		PackageManager packageManager = cxt.getActivity().getPackageManager();
		try {
			// Throws NameNotFoundException when the package is absent; that exception is the
			// not-installed signal.
			packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Removes the window but keeps adsView, so a later showAds re-adds the same loaded banner
	 * without a new ad request.
	 */
	public void removeAds() {
		if (adsViewAdded && adsView != null && cxt != null) {
			WindowManager wm = (WindowManager) cxt.getActivity().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(adsView);
			adsViewAdded = false;
			Log.d("NATIVE_TRACE", "hideAds");
		}
	}

	/**
	 * Returns false for null input, for a write failure, or for a failure while closing even after
	 * a successful write.
	 */
	private boolean saveBytes2File(byte[] b, File file) {
		boolean isSuccess = false;
		if (b == null || file == null) {
			isSuccess = false;
			return isSuccess;
		}
		BufferedOutputStream stream = null;
		try {
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					isSuccess = false;
				}
			}
		}
		return isSuccess;
	}
	
	private void reShowAds(String newAdsId) {
		// Only swaps a banner that is on screen. A hidden banner keeps its old view, and the new
		// adsId is used only when showAds next builds a view.
		if (cxt == null || newAdsId == null || !adsViewAdded) {
			return;
		}
		// The old view is dropped so that a new AdView is built below for the new unit id.
		removeAds();
		adsView = null;
		adsViewAdded = false;
		adsId = new String(newAdsId);
		// 初始化并显示广告
		if (adsView == null) {
			adsView = new AdView(cxt.getActivity(), AdSize.BANNER, adsId);
			adsView.loadAd(new AdRequest());
		}

		if (adsViewAdded == false && adsView != null) {
			WindowManager wm = (WindowManager) cxt.getActivity().getSystemService(
					Context.WINDOW_SERVICE);
			LayoutParams wmParams = new LayoutParams();
			wmParams.width = LayoutParams.WRAP_CONTENT;
			wmParams.height = LayoutParams.WRAP_CONTENT;

			// TYPE_PHONE places the banner in its own window above the activity. The two flags
			// keep key focus away from it and let touches outside the banner reach the windows
			// behind.
			wmParams.type = LayoutParams.TYPE_PHONE;
			wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;

			wmParams.alpha = 1.0f;

			wmParams.format = PixelFormat.RGBA_8888;
			wmParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

			wm.addView(adsView, wmParams);
			Log.d("NATIVE_TRACE", "ReLoadAd:"+adsId);
			adsViewAdded = true;
		}
	}
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Default used when the first argument cannot be read as a string.
		String cmd = "showAds";
		try {
			cmd = args[0].getAsString();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		// Every call refreshes the shared context and starts a fresh fetch before the command is
		// handled.
		cxt = context;
		initGameList();

		if (cmd.equalsIgnoreCase("hideAds")) {
			removeAds();
		} else if (cmd.equalsIgnoreCase("showAds")) {
			// 初始化并显示广告
			if (adsView == null) {
				// Built only once, with the unit id current at that moment; later showAds calls
				// reuse it.
				adsView = new AdView(context.getActivity(), AdSize.BANNER, adsId);
				adsView.loadAd(new AdRequest());
			}

			// The flag prevents the same view from being added to the window manager twice.
			if (adsViewAdded == false && adsView != null) {
				WindowManager wm = (WindowManager) context.getActivity().getSystemService(
						Context.WINDOW_SERVICE);
				LayoutParams wmParams = new LayoutParams();
				wmParams.width = LayoutParams.WRAP_CONTENT;
				wmParams.height = LayoutParams.WRAP_CONTENT;

				wmParams.type = LayoutParams.TYPE_PHONE;
				wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;

				wmParams.alpha = 1.0f;

				wmParams.format = PixelFormat.RGBA_8888;
				wmParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

				wm.addView(adsView, wmParams);
				Log.d("NATIVE_TRACE", "loadAd");
				adsViewAdded = true;
			}
		} else {
			// Unknown commands are only logged.
			Log.d("NATIVE_TRACE", cmd);
		}
		// Returns null to ActionScript whatever the command was.
		return null;
	}
}
