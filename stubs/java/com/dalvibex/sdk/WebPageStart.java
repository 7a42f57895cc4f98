/*
 * Start of the web page screen under Robolectric, which hosts it here: this driver plays the
 * device's and the page's part and no more. It starts DalviBexActivity with a page URL and a
 * download link, then calls the bridge that the screen registered as "Android" as the page's
 * script would (showToast, download, quit) and prints what each did. Run it with:
 * mvn test -Dtest=WebPageStart
 */
package com.dalvibex.sdk;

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

@RunWith(RobolectricTestRunner.class)
public class WebPageStart {
	@Test
	public void start() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://offers.example/page.html"))
				.putExtra(DalviBexActivity.EXTRA_DOWNLOAD_URL, "https://downloads.example/app.apk");
		DalviBexActivity activity = Robolectric.buildActivity(DalviBexActivity.class, intent).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView webView = (WebView) content.getChildAt(0);
		System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl()
				+ ", JavaScript " + (webView.getSettings().getJavaScriptEnabled() ? "on" : "off"));
		WebAppInterface android = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");

		android.showToast("Hello from the page");
		System.out.println("Toast shown: " + ShadowToast.getTextOfLatestToast());

		android.download();
		shadowOf(activity.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("Intent started: " + started.getAction() + " " + started.getDataString());

		android.quit();
		shadowOf(activity.getMainLooper()).idle();
		System.out.println("Screen finishing: " + activity.isFinishing());
	}
}
