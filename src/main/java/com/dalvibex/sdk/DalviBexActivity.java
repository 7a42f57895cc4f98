package com.dalvibex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the Intent's data, with WebAppInterface as the page's "Android" object.
 * The Intent's EXTRA_DOWNLOAD_URL is the link that the page's download opens.
 */
public class DalviBexActivity extends Activity {
	public static final String EXTRA_DOWNLOAD_URL = "com.dalvibex.sdk.DOWNLOAD_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");
		setContentView(webView);
		webView.loadUrl(getIntent().getDataString());
	}

	void clickQuit() {
		finish();
	}

	void clickDownload() {
		String link = getIntent().getStringExtra(EXTRA_DOWNLOAD_URL);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
}
