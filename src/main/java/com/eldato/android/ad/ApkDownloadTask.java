/*
 * Downloads the ad's apk over HTTP into view.apkDir and hands the saved file to the system package
 * installer. A status other than 200, or any other exception, is logged and goes no further, and
 * the client is shut down on every path.
 */
package com.eldato.android.ad;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.sdk.common.apk.util.ApkUtils;

/** Downloads an apk into the view's apkDir, under the name AdClickListener looks for, and installs it. */
final class ApkDownloadTask implements Runnable {

	ApkDownloadTask(SelfAdView view, String url) {
		this.view = view;
		this.url = url;
	}

	public final void run() {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			new File(view.apkDir).mkdirs();
			// The name is the URL's last path segment, so ".../game.apk" gives apkDir +
			// "game.apk"; apkDir is joined without a separator.
			File apk = new File(view.apkDir + ApkUtils.fileNameOf(url) + ".apk");
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(url + ": " + response.getStatusLine());
			}
			FileOutputStream out = new FileOutputStream(apk);
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
			ApkUtils.install(view.context, apk.getPath());
		} catch (Exception e) {
			Log.e("eldato", "下载失败 " + url, e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private final SelfAdView view;
	private final String url;
}
