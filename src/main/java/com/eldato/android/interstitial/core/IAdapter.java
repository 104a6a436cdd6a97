package com.eldato.android.interstitial.core;

import android.content.Context;
import android.util.Log;

/** The base of the interstitial adapters: each shows one network's ad and logs what became of it. */
public abstract class IAdapter {

	public IAdapter(Object eldatoLayout, Object iAdsPubs) {
		this.eldatoLayout = eldatoLayout;
		this.iAdsPubs = iAdsPubs;
	}

	/** Loads and shows the network's ad with the app's two keys for that network. */
	public abstract void handle(Context context, String key, String id);

	protected void logAdOnClick() {
		log("click");
	}

	protected void logAdImpressionSuccess() {
		log("impression success");
	}

	protected void logAdImpressionFailed() {
		log("impression failed");
	}

	private void log(String event) {
		Log.i("eldato", getClass().getSimpleName() + " " + iAdsPubs + ": " + event);
	}

	protected final Object eldatoLayout;
	protected final Object iAdsPubs;
}
