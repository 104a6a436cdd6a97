package com.eldato.android.ad;

import android.content.DialogInterface;

/** Wi-Fi stays off: the ad is closed. */
final class WifiCancelListener implements DialogInterface.OnClickListener {

	WifiCancelListener(SelfAdView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		view.dismiss();
	}

	private final SelfAdView view;
}
