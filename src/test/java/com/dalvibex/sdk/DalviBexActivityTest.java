package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The page's calls through the bridge that the screen registers as "Android". */
@RunWith(RobolectricTestRunner.class)
public class DalviBexActivityTest {
	@Test
	public void pageShowsToastDownloadsAndQuits() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://offers.example/page.html"))
				.putExtra(DalviBexActivity.EXTRA_DOWNLOAD_URL, "https://downloads.example/app.apk");
		DalviBexActivity activity = Robolectric.buildActivity(DalviBexActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://offers.example/page.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		WebAppInterface page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");

		page.showToast("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());

		page.download();
		shadowOf(activity.getMainLooper()).idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://downloads.example/app.apk", download.getDataString());

		page.quit();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
