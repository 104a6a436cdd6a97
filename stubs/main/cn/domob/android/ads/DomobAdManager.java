// Stand-in for the Domob ad network's SDK, which cannot be had here: only what the adapter uses.
package cn.domob.android.ads;

public class DomobAdManager {

	public enum ErrorCode {
		/** The publisher id or the ad id was empty. */
		MISSING_ID
	}
}
