package com.eldato.android.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the ad server describes it. actionType 1 downloads the apk at target, 2 opens the
 * link at target, 3 calls the number at target.
 */
public final class SelfAd {

	public SelfAd(JSONObject json) throws JSONException {
		adId = json.getString("adId");
		actionType = json.getInt("actionType");
		target = json.getString("target");
		adSize = json.getInt("adSize");
		page = json.getString("page");
		title = json.getString("title");
		JSONArray clicks = json.getJSONArray("tracking");
		String[] clickUrls = new String[clicks.length()];
		for (int i = 0; i < clickUrls.length; i++) {
			clickUrls[i] = clicks.getString(i);
		}
		tracking = new Tracking(clickUrls);
	}

	public String getAdId() {
		return adId;
	}

	public int getActionType() {
		return actionType;
	}

	public String getTarget() {
		return target;
	}

	public int getAdSize() {
		return adSize;
	}

	/** The page the dialog shows. */
	public String getPage() {
		return page;
	}

	/** The text of the click target under the page. */
	public String getTitle() {
		return title;
	}

	public Tracking getTracking() {
		return tracking;
	}

	public static final class Tracking {

		Tracking(String[] clickUrls) {
			this.clickUrls = clickUrls;
		}

		/** URLs to request once when the ad is clicked. */
		public String[] getClickUrls() {
			return clickUrls;
		}

		private final String[] clickUrls;
	}

	private final String adId;
	private final int actionType;
	private final String target;
	private final int adSize;
	private final String page;
	private final String title;
	private final Tracking tracking;
}
