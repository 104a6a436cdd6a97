// Stand-in for the Domob ad network's SDK, which cannot be had here: no network is asked. An ad is
// ready when both ids are given, and shows as a plain dialog.
package cn.domob.android.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class DomobInterstitialAd {

	public DomobInterstitialAd(Context context, String publisherId, String adId, String size) {
		this.publisherId = publisherId;
		this.adId = adId;
		this.size = size;
	}

	public void setInterstitialAdListener(DomobInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadInterstitialAd() {
		if (publisherId == null || publisherId.isEmpty() || adId == null || adId.isEmpty()) {
			listener.onInterstitialAdFailed(DomobAdManager.ErrorCode.MISSING_ID);
		} else {
			listener.onInterstitialAdReady();
		}
	}

	public void showInterstitialAd(Context context) {
		TextView ad = new TextView(context);
		ad.setText("Domob " + size + " " + adId);
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onInterstitialAdClicked(DomobInterstitialAd.this);
			}
		});
		Dialog dialog = new Dialog(context);
		dialog.setContentView(ad);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				listener.onInterstitialAdDismiss();
			}
		});
		dialog.show();
		listener.onInterstitialAdPresent();
	}

	private final String publisherId;
	private final String adId;
	private final String size;
	private DomobInterstitialAdListener listener;
}
