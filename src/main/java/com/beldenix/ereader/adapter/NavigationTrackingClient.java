/*
 * Tracks WebView navigation so a URL load that starts before the previous page finished counts as
 * a redirect. Every link is loaded in the same WebView.
 */
package com.beldenix.ereader.adapter;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NavigationTrackingClient extends WebViewClient {

	boolean pageLoaded = true;
	boolean redirected = false;

	@Override
	public void onPageFinished(WebView view, String url) {
		if (redirected == false) {
			pageLoaded = true;
		}

		// After a redirected load finishes, the flag is cleared for the next navigation.
		if (pageLoaded == true && redirected == false) ;
		else {
			redirected = false;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url,
							  Bitmap favicon) {
		pageLoaded = false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// A new URL while still loading marks a redirect.
		if (!pageLoaded) {
			redirected = true;
		}

		pageLoaded = false;
		webView.loadUrl(url);

		// Returning true tells the WebView that the load was handled here.
		return true;
	}
}
