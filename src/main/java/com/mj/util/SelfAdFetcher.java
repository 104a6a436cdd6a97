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

	/** Asks the ad server for the app's ad; throws when it has none. */
	public static SelfAd fetch(Context context, String appKey) throws Exception {
		HttpResponse response = new DefaultHttpClient()
				.execute(new HttpGet(SdkConfig.adServer() + "ad?appKey=" + URLEncoder.encode(appKey, "UTF-8")));
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("no ad for " + appKey + ": " + response.getStatusLine());
		}
		return new SelfAd(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")));
	}
}
