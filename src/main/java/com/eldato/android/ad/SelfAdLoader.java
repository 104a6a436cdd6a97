/*
 * Background job started by the SelfAdView constructor: it reads the app key, fetches an ad, and
 * copies its size and id into the view. UI work goes through runOnUiThread, so the context must be
 * an Activity. A null ad shows the fail task and any exception shows the error task.
 */
package com.eldato.android.ad;

import android.app.Activity;
import android.content.Context;

import com.mj.util.SelfAdFetcher;

final class SelfAdLoader implements Runnable {

	SelfAdLoader(SelfAdView adView, Context context) {
		this.view = adView;
		this.context = context;
	}

	public final void run() {
		try {
			String appKey = view.readAppKey((Activity) context);

			view.selfAd = SelfAdFetcher.fetch(context, appKey);

			((Activity) context).runOnUiThread(new ShowLoadingTask(this, context));

			if (view.selfAd != null) {
				// Width and height both take getAdSize, so the slot is always square.
				view.slotWidth = view.selfAd.getAdSize();
				view.slotHeight = view.selfAd.getAdSize();
				// parseInt throws on an id that is not a number; the catch below then shows the
				// error task.
				view.adId = Integer.parseInt(view.selfAd.getAdId());
				((Activity) context).runOnUiThread(new ShowAdViewTask(this, context));
				view.handler.post(new AdLoaderHolder(this, context));
			} else {
				((Activity) context).runOnUiThread(new ShowLoadFailTask(this, context));
			}
		} catch (Exception e) {
			((Activity) context).runOnUiThread(new ShowErrorTask(this, context));
			e.printStackTrace();
		}
	}

	final SelfAdView view;
	private final Context context;

}
