/*
 * Handles a tap on an ad according to its action type: type 1 installs an APK already on disk, or
 * checks the network and then warns, asks about Wi-Fi or starts a download; type 2 opens the
 * target as a URI; type 3 dials the target as a phone number. After any type it reports the click
 * through AdReporter and starts an AdClickTask on a new thread to fire the click-tracking URLs.
 * The context, APK directory, ad id and slot size all come from the ad view reached through
 * adHolder.loader.view.
 */
package com.eldato.android.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

import com.mj.config.SdkConfig;
import com.mj.util.AdReporter;
import com.sdk.common.apk.util.ApkUtils;

final class AdClickListener implements View.OnClickListener {

	AdClickListener(AdLoaderHolder adHolder, SelfAd ad, Context context) {
		this.adHolder = adHolder;
		this.ad = ad;
		this.context = context;
	}

	@Override
	public final void onClick(View v) {
		// 1: download apk, 2: open link, 3: phone call
		if (ad.getActionType() == 1) {
			try {
				boolean isWifiConnected = false;
				boolean hasNetworkConnected = false;
				ConnectivityManager conMan = (ConnectivityManager) adHolder.loader.view.context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// getActiveNetworkInfo is null when no network is active, so both flags stay false
				// and the no-network toast shows unless the APK is already on disk.
				if (conMan.getActiveNetworkInfo() != null) {
					hasNetworkConnected = conMan.getActiveNetworkInfo().isAvailable();
					isWifiConnected = (conMan.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
				}

				// The file name comes from ApkUtils.fileNameOf(target) plus ".apk" under apkDir,
				// so a given target always maps to the same file and a later tap installs it
				// instead of downloading it again.
				final String apkName = adHolder.loader.view.apkDir + ApkUtils.fileNameOf(ad.getTarget()) + ".apk";
				if (!new File(adHolder.loader.view.apkDir).exists()) {
					new File(adHolder.loader.view.apkDir).mkdirs();
				}
				if (new File(apkName).exists()) {
					try {
						ApkUtils.install(adHolder.loader.view.context, apkName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (!hasNetworkConnected) {
						Toast.makeText(adHolder.loader.view.context, "网络有问题", Toast.LENGTH_SHORT).show();
					} else if (isWifiConnected == false) {
						AlertDialog dialog = new AlertDialog.Builder(adHolder.loader.view.context).setTitle("是否打开wifi")
								.setMessage("是否打开wifi连接？").setPositiveButton("确认", new WifiConfirmListener(adHolder.loader.view, ad))
								.setNegativeButton("取消", new WifiCancelListener(adHolder.loader.view)).create();
						dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						dialog.show();
					} else {
						adHolder.loader.view.downloadApk(ad.getTarget());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (ad.getActionType() == 2) {
			Uri uri = Uri.parse(this.ad.getTarget());
			adHolder.loader.view.context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (ad.getActionType() == 3) {
			Intent i_call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.ad.getTarget()));
			adHolder.loader.view.context.startActivity(i_call);
		}

		// This runs for every action type, including unknown ones, and outside the type-1 try
		// block; context must be an Activity or the cast throws.
		AdReporter.report((Activity) context, SdkConfig.reportType, adHolder.loader.view.adId, adHolder.loader.view.slotWidth, adHolder.loader.view.slotHeight, 1);

		// The tracking requests run off the UI thread because sendGetRequest blocks until its
		// network call finishes or times out.
		new Thread(new AdClickTask(this)).start();
	}

	AdLoaderHolder adHolder;
	private final SelfAd ad;
	private final Context context;
}
