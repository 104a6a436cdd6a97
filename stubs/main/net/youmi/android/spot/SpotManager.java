// Stand-in for the YouMi ad network's SDK, which cannot be had here: no network is asked. The spot
// ad shows as a plain dialog once AdManager has the app's id and secret.
package net.youmi.android.spot;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.youmi.android.AdManager;

public class SpotManager {

	public static synchronized SpotManager getInstance(Context context) {
		if (instance == null) {
			instance = new SpotManager();
		}
		return instance;
	}

	public void loadSpotAds() {
	}

	public void showSpotAds(Context context, final SpotDialogLinstener listener) {
		if (!AdManager.getInstance(context).isInitialized()) {
			listener.onShowFailed();
			return;
		}
		TextView ad = new TextView(context);
		ad.setText("YouMi spot");
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClicked();
			}
		});
		Dialog dialog = new Dialog(context);
		dialog.setContentView(ad);
		dialog.show();
		listener.onShowSuccess();
	}

	private static SpotManager instance;
}
