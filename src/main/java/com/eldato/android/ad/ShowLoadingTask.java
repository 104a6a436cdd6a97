package com.eldato.android.ad;

import android.content.Context;
import android.widget.ProgressBar;

/** Shows a spinner in the dialog's layout until the ad is put in. */
final class ShowLoadingTask implements Runnable {

	ShowLoadingTask(SelfAdLoader loader, Context context) {
		this.loader = loader;
		this.context = context;
	}

	public final void run() {
		loader.view.layout.addView(new ProgressBar(context));
	}

	private final SelfAdLoader loader;
	private final Context context;
}
