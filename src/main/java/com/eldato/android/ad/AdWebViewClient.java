/*
 * Web view client for the ad page that logs page events and takes over all link navigation. The
 * first navigation while the view's visible flag is set starts an ImpressionTask on a new thread
 * and clears the flag. AdClickTask checks the same flag, so whichever clears it first stops the
 * other from sending. Market links close the dialog and open outside the app, links ending in .apk
 * go to the view's downloadApk, and all other links load in this web view.
 */
package com.eldato.android.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AdWebViewClient extends WebViewClient {
	private final WebView webView;
	private final Context context;
	AdLoaderHolder adHolder;

	AdWebViewClient(AdLoaderHolder adHolder, WebView w, Context context) {
		this.adHolder = adHolder;
		this.webView = w;
		this.context = context;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		view.getSettings().setJavaScriptEnabled(true);
		Log.e("SelfAdView", "加载结束");
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		view.getSettings().setJavaScriptEnabled(true);
		Log.e("SelfAdView", "3");
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e("SelfAdView", "4");
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		Log.e("SelfAdView", "5");
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		if (this.adHolder.loader.view.visible) {
			new Thread(new ImpressionTask(this, context)).start();
			this.adHolder.loader.view.visible = false;
		}

		Log.e("SelfAdView", url);

		if (url != null && url.startsWith("market://")) {
			this.adHolder.loader.view.dismiss();
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (url.endsWith(".apk")) {
			this.adHolder.loader.view.downloadApk(url);
		} else {
			webView.loadUrl(url);
		}
		// Returning true tells WebView that the client handled the URL, so the default loading is
		// skipped in every branch.
		return true;
	}
}
