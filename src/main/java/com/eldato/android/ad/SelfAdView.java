/*
 * Dialog that hosts a self-served ad. The constructor gives it a system-alert window with no title
 * that does not cancel on an outside touch, then starts SelfAdLoader on a new thread to fill in
 * selfAd, adId and the slot size. It also provides the app key lookup, a fire-and-forget HTTP GET
 * used for tracking, and APK download. Its package-private fields hold the state shared by the
 * click listener, the web client and the tasks.
 */
package com.eldato.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SelfAdView extends Dialog {

	public SelfAdView(Context context) {
		super(context);

		this.context = context;
		this.visible = true;
		this.layout = new RelativeLayout(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		this.setCanceledOnTouchOutside(false);
		new Thread(new SelfAdLoader(this, context)).start();
	}

	// 获取程序Sdk Key
	static String readAppKey(Activity activity) {
		// Stays empty when the manifest has no metadata bundle or no ELDATO_APPKEY entry, or when
		// the package lookup fails.
		String appKey = "";
		String activityPack = activity.getPackageName();
		PackageManager pm = activity.getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(activityPack, PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (null != bundle && null != bundle.get("ELDATO_APPKEY")) {
				appKey = bundle.get("ELDATO_APPKEY").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("EldatoSDK", "Eldato SDK getSDKKey Exception:" + e.getMessage());
		}
		return appKey;
	}

	public static void sendGetRequest(String url) {
		try {

			HttpGet get = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			// The connect wait and each socket read wait are capped at 3000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			client.execute(get);
			// The response body is never read, and any exception is swallowed, so callers get no
			// result either way.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
		}
	}

	final void downloadApk(String apk) {
		Toast.makeText(context, "开始下载 ", Toast.LENGTH_LONG).show();
		new Thread(new ApkDownloadTask(this, apk)).start();
	}

	int adId, slotWidth, slotHeight;
	/**
	 * Created during construction, so it is bound to the constructing thread's Looper;
	 * SelfAdLoader posts an AdLoaderHolder to it from its background thread.
	 */
	Handler handler = new Handler();
	SelfAd selfAd;
	Context context;
	/**
	 * Evaluated once at construction; AdClickListener creates this directory if it is missing and
	 * builds APK file paths under it.
	 */
	String apkDir = Environment.getExternalStorageDirectory() + "/apks/";
	// cleared once the click has been reported
	boolean visible = true;
	RelativeLayout layout;
}
