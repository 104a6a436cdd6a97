/*
 * Shows a spot ad on behalf of the IAdapter base: handle preloads spot ads, initializes AdManager
 * with the app id and secret, then requests display with this adapter as the listener. The click,
 * show-failed and show-success callbacks feed the inherited click, impression-failed and
 * impression-success logging.
 */
package com.eldato.android.interstitial.adapters;

import android.content.Context;
import android.util.Log;

import com.eldato.android.interstitial.core.IAdapter;

import net.youmi.android.AdManager;
import net.youmi.android.spot.SpotDialogLinstener;
import net.youmi.android.spot.SpotManager;

public class IYouMiAdapter extends IAdapter implements SpotDialogLinstener {

	public IYouMiAdapter(Object eldatoLayout, Object iAdsPubs) {
		super(eldatoLayout, iAdsPubs);
	}

	@Override
	public void handle(Context context, String appId, String appSecret) {
		SpotManager.getInstance(context).loadSpotAds();
		AdManager.getInstance(context).init(appId, appSecret, false);
		SpotManager.getInstance(context).showSpotAds(context, this);
	}

	@Override
	public void onClicked() {
		this.logAdOnClick();
		Log.i("SpotAd", "点击");
	}

	@Override
	public void onShowFailed() {
		Log.i("SpotAd", "展示失败");
		this.logAdImpressionFailed();
	}

	@Override
	public void onShowSuccess() {
		Log.i("SpotAd", "展示成功");
		this.logAdImpressionSuccess();
	}
}
