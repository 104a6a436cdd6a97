package com.eldato.android.ad;

import android.content.Context;
import android.util.Log;

/** Fetching the ad failed: nothing is shown. */
final class ShowErrorTask implements Runnable {

	ShowErrorTask(SelfAdLoader loader, Context context) {
	}

	public final void run() {
		Log.e("eldato", "广告加载出错");
	}
}
