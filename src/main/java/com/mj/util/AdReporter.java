package com.mj.util;

import android.app.Activity;

import com.eldato.android.ad.SelfAdView;
import com.mj.config.SdkConfig;

public final class AdReporter {

	/** Sends an ad's event (0 page used, 1 click) to the ad server, off the calling thread. */
	public static void report(Activity activity, int reportType, int adId, int width, int height, int event) {
		final String url = SdkConfig.adServer() + "report?type=" + reportType + "&adId=" + adId + "&width=" + width
				+ "&height=" + height + "&event=" + event + "&app=" + activity.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				SelfAdView.sendGetRequest(url);
			}
		}).start();
	}
}
