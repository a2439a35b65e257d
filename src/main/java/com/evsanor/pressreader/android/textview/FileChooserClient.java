/*
 * Lets a WebView page's file input pick files through an external activity. onShowFileChooser
 * keeps the WebView's callback, answers any previous one with null, and launches the chooser
 * intent for a result. The hosting activity must forward its results to handleActivityResult,
 * which delivers the picked Uris or null and then clears the stored callback so each callback is
 * answered once.
 */
package com.evsanor.pressreader.android.textview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class FileChooserClient extends WebChromeClient {

	private ValueCallback<Uri> uriCallback;
	private ValueCallback<Uri[]> uriArrayCallback;

	private final Activity activity;

	public FileChooserClient(Activity activity) {
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// Answers a still-pending request with null so the page's earlier file input is not left
		// waiting.
		if (uriArrayCallback != null)
			uriArrayCallback.onReceiveValue(null);
		uriArrayCallback = filePathCallback;
		// 1985 is the request code of the file chooser
		if (activity != null && !activity.isFinishing())
			activity.startActivityForResult(fileChooserParams.createIntent(), 1985);
		// True tells the WebView this client now owns the callback and will answer it.
		return true;
	}

	@SuppressLint("NewApi")
	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1985) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					if (uriCallback != null) {
						uriCallback.onReceiveValue(intent.getData());
						uriCallback = null;
					} else if (uriArrayCallback != null) {
						try {
							// parseResult turns the returned intent into the Uri array the
							// callback expects.
							uriArrayCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Cleared in finally so a failed delivery is not answered again by a
							// later request.
							uriArrayCallback = null;
						}
					}
				}
			} else {
				// Any result other than RESULT_OK delivers null, which the WebView treats as a
				// cancelled choice.
				if (uriCallback != null) {
					uriCallback.onReceiveValue(null);
					uriCallback = null;
				} else if (uriArrayCallback != null) {
					uriArrayCallback.onReceiveValue(null);
					uriArrayCallback = null;
				}
			}
		}
	}
}
