/*
 * Sends each click-tracking URL of the view's current ad at most once: it acts only while the
 * view's visible flag is set and clears the flag afterward, so later runs for the same view send
 * nothing.
 */
package com.eldato.android.ad;

import android.util.Log;

final class AdClickTask implements Runnable {

	AdClickTask(AdClickListener parent) {
		this.parent = parent;
	}

	public final void run() {
		if (parent.adHolder.loader.view.visible) {
			Log.v("eldato", parent.adHolder.loader.view.slotWidth + "有效点击!" + parent.adHolder.loader.view.slotHeight);
			String[] events = parent.adHolder.loader.view.selfAd.getTracking().getClickUrls();
			for (String event : events) {
				SelfAdView.sendGetRequest(event);
			}

			parent.adHolder.loader.view.visible = false;
		}
	}

	private AdClickListener parent;
}
