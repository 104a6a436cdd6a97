/*
 * Fetches the ad for an app key with one GET to the ad server's ad endpoint, the key URL-encoded,
 * and parses the UTF-8 body as a SelfAd. A 404 gives null, any other status but 200 throws
 * IOException, and SelfAd's constructor throws JSONException when a field is missing; the client
 * is shut down in every case.
 */
package com.mj.util;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.eldato.android.ad.SelfAd;
import com.mj.config.SdkConfig;

public final class SelfAdFetcher {

	/** Asks the ad server for the app's ad; null when it has none (404), throws on other errors. */
	public static SelfAd fetch(Context context, String appKey) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client
					.execute(new HttpGet(SdkConfig.adServer() + "ad?appKey=" + URLEncoder.encode(appKey, "UTF-8")));
			if (response.getStatusLine().getStatusCode() == 404) {
				return null;
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("ad for " + appKey + " not fetched: " + response.getStatusLine());
			}
			return new SelfAd(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
