package com.mj.config;

public final class SdkConfig {

	/** The kind of ad that reports speak of: 1, the SDK's own self ad. */
	public static final int reportType = 1;

	/** The ad server's address; the system property eldato.server points a run at another one. */
	public static String adServer() {
		return System.getProperty("eldato.server", "http://127.0.0.1:8765/");
	}
}
