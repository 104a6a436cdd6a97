package com.eldato.android.ad;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Puts the fetched ad into the dialog's layout: its page in a WebView and, at the bottom, a
 * button that acts on the ad.
 */
final class AdLoaderHolder implements Runnable {

	AdLoaderHolder(SelfAdLoader loader, Context context) {
		this.loader = loader;
		this.context = context;
	}

	public final void run() {
		SelfAd ad = loader.view.selfAd;
		loader.view.layout.removeAllViews();

		WebView webView = new WebView(context);
		webView.setWebViewClient(new AdWebViewClient(this, webView, context));
		webView.loadUrl(ad.getPage());
		loader.view.layout.addView(webView, new RelativeLayout.LayoutParams(ad.getAdSize(), ad.getAdSize()));

		Button button = new Button(context);
		button.setText(ad.getTitle());
		button.setOnClickListener(new AdClickListener(this, ad, context));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		loader.view.layout.addView(button, params);
	}

	final SelfAdLoader loader;
	private final Context context;
}
