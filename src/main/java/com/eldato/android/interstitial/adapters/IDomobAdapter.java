/*
 * Runs a DomobInterstitialAd on behalf of the IAdapter base. handle saves the context, creates the
 * ad with the given key and id at a fixed 300x250 size, registers this adapter as listener and
 * starts loading. When the ad is ready it is shown at once on the saved context. The click,
 * present and failure callbacks forward to the inherited logging methods, and the other callbacks
 * only log or do nothing.
 */
package com.eldato.android.interstitial.adapters;

import android.content.Context;
import android.util.Log;

import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobInterstitialAd;
import cn.domob.android.ads.DomobInterstitialAdListener;

import com.eldato.android.interstitial.core.IAdapter;

public class IDomobAdapter extends IAdapter implements DomobInterstitialAdListener {

	public IDomobAdapter(Object eldatoLayout, Object iAdsPubs) {
		super(eldatoLayout, iAdsPubs);
	}

	@Override
	public void onInterstitialAdClicked(DomobInterstitialAd arg0) {
		this.logAdOnClick();
		Log.e("onInterstitialAdClicked", "onInterstitialAdClicked");
	}

	@Override
	public void onInterstitialAdDismiss() {
		Log.e("", "");
	}

	@Override
	public void onInterstitialAdFailed(DomobAdManager.ErrorCode arg0) {
		this.logAdImpressionFailed();
	}

	@Override
	public void onInterstitialAdLeaveApplication() {
	}

	@Override
	public void onInterstitialAdPresent() {
		this.logAdImpressionSuccess();
		Log.e("onInterstitialAdPresent", "onInterstitialAdPresent");
	}

	@Override
	public void onInterstitialAdReady() {
		// handle sets context before loading starts, so it is already set when the ready callback
		// arrives.
		mInterstitialAd.showInterstitialAd(context);
		Log.e("", "");
	}

	@Override
	public void onLandingPageClose() {
		Log.e("", "");
	}

	@Override
	public void onLandingPageOpen() {
		Log.e("", "");
	}

	/**
	 * Replaced on each handle call; every instance reports to this same adapter, since each one
	 * registers it as listener.
	 */
	DomobInterstitialAd mInterstitialAd;
	Context context;

	@Override
	public void handle(Context context, String domobKey, String adId) {
		this.context = context;
		mInterstitialAd = new DomobInterstitialAd(context, domobKey, adId, "300x250");
		mInterstitialAd.setInterstitialAdListener(this);
		mInterstitialAd.loadInterstitialAd();

	}
}
