// Stand-in for the YouMi ad network's SDK, which cannot be had here: it keeps the app's id and
// secret for SpotManager.
package net.youmi.android;

import android.content.Context;

public class AdManager {

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void init(String appId, String appSecret, boolean testMode) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	/** Whether init was given an id and a secret. */
	public boolean isInitialized() {
		return appId != null && !appId.isEmpty() && appSecret != null && !appSecret.isEmpty();
	}

	private static AdManager instance;
	private String appId;
	private String appSecret;
}
