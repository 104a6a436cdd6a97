package com.sdk.common.apk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class ApkUtils {

	/** The name an apk from this URL is saved under, without ".apk". */
	public static String fileNameOf(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		return name.endsWith(".apk") ? name.substring(0, name.length() - 4) : name;
	}

	/** Hands the apk to the system's package installer. */
	public static void install(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
