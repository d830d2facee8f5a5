/*
 * Downloads one image over HTTP or HTTPS on a pool thread, decodes it and reports back in two
 * ways. onLoaded is called directly on the worker thread, while onDisplayed or onError arrive
 * later on the main thread through a Handler message. Message 100 carries the bitmap in obj;
 * message 101 carries the HTTP status in arg1 and the exception message in obj.
 */
package com.mitenor.adslib.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ImageTask implements Runnable {

	private static final String TAG = ImageTask.class.getSimpleName();
	private String url;
	private ImageView view;
	private Listener listener;
	private ResultHandler handler;

	public interface Listener {
		void onLoaded(String imageUrl, Bitmap bitmap);
		void onDisplayed(String imageUrl, ImageView view, Bitmap bitmap);
		void onError(String imageUrl, int statusCode, String errMsg);
	}

	/**
	 * Bound to the main looper so listener callbacks can touch views. It holds its task, so a result
	 * reaches the listener when nothing else refers to the task any more.
	 */
	private static class ResultHandler extends Handler {
		
		private ImageTask task;

		public ResultHandler(ImageTask task) {
			super(Looper.getMainLooper());
			this.task = task;
		}
		
		@Override
		public void handleMessage(Message message) {
			if (task.listener != null) {
				// 100: image downloaded, 101: request failed
				switch (message.what) {
					case 100:
						Bitmap bitmap = (Bitmap) message.obj;
						task.listener.onDisplayed(task.url, task.view, bitmap);
						break;
					case 101:
						int code = message.arg1;
						String msg = (String) message.obj;
						task.listener.onError(task.url, code, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	public ImageTask(String url, ImageView view, Listener listener) {
		this.url = url;
		this.view = view;
		this.listener = listener;
		handler = new ResultHandler(this);
	}

	@Override 
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		// Stays 0 when the failure happens before a status is read, for example with a malformed
		// URL or a connect timeout.
		int code = 0;
		try {
			URL location = new URL(url);
			if (url.startsWith("https")) {
				conn = (HttpsURLConnection) location.openConnection();
			} else {
				conn = (HttpURLConnection) location.openConnection();
			}
			conn.setDoInput(true);
			// Both timeouts are 20 seconds, given in milliseconds.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.connect();
			// getInputStream throws IOException for an error status such as 404, so such a
			// response ends in the catch with code already set.
			code = conn.getResponseCode();
			
			is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// The message is posted before onLoaded is called, so onDisplayed on the main thread
			// may run before or after onLoaded finishes here.
			handler.obtainMessage(100, bitmap)
					.sendToTarget();
			if (listener != null) listener.onLoaded(url, bitmap);
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(101);
			msg.arg1 = code;
			msg.obj = e.getMessage();
			msg.sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(101);
			msg.arg1 = code;
			msg.obj = e.getMessage();
			msg.sendToTarget();
		} finally {
			// Runs after success and after failure alike.
			if (conn != null) conn.disconnect();
		}
	}
}
