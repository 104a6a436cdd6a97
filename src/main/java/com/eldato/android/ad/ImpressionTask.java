package com.eldato.android.ad;

import android.app.Activity;
import android.content.Context;

import com.mj.config.SdkConfig;
import com.mj.util.AdReporter;

/** Reports that the ad's page was used (event 0), as AdClickListener reports a click. */
final class ImpressionTask implements Runnable {

	ImpressionTask(AdWebViewClient parent, Context context) {
		this.parent = parent;
		this.context = context;
	}

	public final void run() {
		SelfAdView view = parent.adHolder.loader.view;
		AdReporter.report((Activity) context, SdkConfig.reportType, view.adId, view.slotWidth, view.slotHeight, 0);
	}

	private final AdWebViewClient parent;
	private final Context context;
}
