package com.dalvibex.sdk;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
	DalviBexActivity mContext;

	/** Instantiate the interface and set the context */
	WebAppInterface(DalviBexActivity c) {
		mContext = c;
	}

	/** Show a toast from the web page */
	@JavascriptInterface
	public void showToast(String toast) {
		// Called from the bridge thread and not the UI thread, unlike the methods below.
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	/** Quit from the web page */
	@JavascriptInterface
	public void quit() {
		// Bridge calls arrive off the UI thread, so activity actions are posted to it.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mContext.clickQuit();
			}
		});
	}

	/** Download from the web page */
	@JavascriptInterface
	public void download() {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mContext.clickDownload();
			}
		});
	}
}
