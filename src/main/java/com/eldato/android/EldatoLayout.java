package com.eldato.android;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.eldato.android.ad.SelfAdView;

/**
 * The SDK's bar, which an app adds to its screen. Creating it starts the self ad.
 */
public class EldatoLayout extends RelativeLayout {

	public EldatoLayout(Activity activity) {
		super(activity);
		new SelfAdView(activity);
	}
}
