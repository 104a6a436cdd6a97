// Stand-in for the Domob ad network's SDK, which cannot be had here: only what the adapter uses.
package cn.domob.android.ads;

public interface DomobInterstitialAdListener {

	void onInterstitialAdReady();

	void onInterstitialAdFailed(DomobAdManager.ErrorCode errorCode);

	void onInterstitialAdPresent();

	void onInterstitialAdDismiss();

	void onInterstitialAdClicked(DomobInterstitialAd ad);

	void onInterstitialAdLeaveApplication();

	void onLandingPageOpen();

	void onLandingPageClose();
}
