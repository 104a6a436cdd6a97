// Stand-in for the YouMi ad network's SDK, which cannot be had here: only what the adapter uses.
package net.youmi.android.spot;

public interface SpotDialogLinstener {

	void onShowSuccess();

	void onShowFailed();

	void onClicked();
}
