/*
 * Handles the yes button of the Wi-Fi question: it switches Wi-Fi on through WifiManager, then
 * asks the view to download the ad's target.
 */
package com.eldato.android.ad;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;

/** Turns Wi-Fi on and downloads the ad's apk. */
final class WifiConfirmListener implements DialogInterface.OnClickListener {

	WifiConfirmListener(SelfAdView view, SelfAd ad) {
		this.view = view;
		this.ad = ad;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((WifiManager) view.context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		view.downloadApk(ad.getTarget());
	}

	private final SelfAdView view;
	private final SelfAd ad;
}
