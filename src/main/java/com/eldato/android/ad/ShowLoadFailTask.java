package com.eldato.android.ad;

import android.content.Context;
import android.util.Log;

/** The server answered without an ad: nothing is shown. */
final class ShowLoadFailTask implements Runnable {

	ShowLoadFailTask(SelfAdLoader loader, Context context) {
	}

	public final void run() {
		Log.w("eldato", "没有可展示的广告");
	}
}
