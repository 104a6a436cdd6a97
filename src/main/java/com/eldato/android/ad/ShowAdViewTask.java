/*
 * Sets the dialog's content to its layout before showing it, so the dialog opens with what the
 * layout then holds.
 */
package com.eldato.android.ad;

import android.content.Context;

/** Shows the dialog with its layout. */
final class ShowAdViewTask implements Runnable {

	ShowAdViewTask(SelfAdLoader loader, Context context) {
		this.loader = loader;
	}

	public final void run() {
		loader.view.setContentView(loader.view.layout);
		loader.view.show();
	}

	private final SelfAdLoader loader;
}
