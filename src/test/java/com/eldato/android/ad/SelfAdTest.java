/*
 * Robolectric tests of the self ad that EldatoLayout starts when MainActivity is set up. Before
 * each test a temporary folder gets a two-byte game.apk and an ads.json, and an AdServer serving
 * that file is set as the eldato.server property, which SdkConfig.adServer reads on every call.
 * launchWith writes one ad for the key dbmeter2013 and waits for the dialog to show its page;
 * count checks reports and tracking against server.requests, the list of request lines.
 */
package com.eldato.android.ad;

import static com.beldano.decibeltesting.MeterTest.click;
import static com.beldano.decibeltesting.MeterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.beldano.decibeltesting.MainActivity;

import stubs.AdServer;

/** The self ad, started by MainActivity's EldatoLayout against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class SelfAdTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AdServer server;
	private MainActivity activity;
	private SelfAdView view;

	@Before
	public void startServer() throws Exception {
		// Two bytes are enough: the tests only check that the file is saved and handed to the
		// installer.
		Files.write(new File(folder.getRoot(), "game.apk").toPath(), new byte[] { 'P', 'K' });
		server = new AdServer(new File(folder.getRoot(), "ads.json"));
		System.setProperty("eldato.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theAppsAdIsFetchedAndShown() throws Exception {
		// adId 7 and adSize 300 from launchWith appear as the view's adId and slotWidth; child 0
		// is the WebView and child 1 the title button, in the order AdLoaderHolder adds them.
		launchWith(1, "{server}game.apk");
		assertTrue(server.requests.contains("GET /ad?appKey=dbmeter2013"));
		assertEquals(7, view.adId);
		assertEquals(300, view.slotWidth);
		WebView page = (WebView) view.layout.getChildAt(0);
		assertEquals(server.url() + "page.html", shadowOf(page).getLastLoadedUrl());
		assertEquals("下载", ((Button) view.layout.getChildAt(1)).getText().toString());
	}

	@Test
	public void noAdForTheKeyGivesTheLoadFailTaskAndNoServerTheErrorTask() throws Exception {
		// With {} there is no entry for the key and the load-fail task's warning is logged; with
		// nothing answering on port 1 the error task's line follows.
		write("{}");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowLog.getLogsForTag("eldato").size() == 1);
		System.setProperty("eldato.server", "http://127.0.0.1:1/");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowLog.getLogsForTag("eldato").size() == 2);
		assertEquals("没有可展示的广告", ShadowLog.getLogsForTag("eldato").get(0).msg);
		assertEquals("广告加载出错", ShadowLog.getLogsForTag("eldato").get(1).msg);
		// Neither case leaves a dialog showing.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void downloadClickOnWifiInstallsReportsAndTracksOnce() throws Exception {
		// On Wi-Fi the first click downloads at once: a toast, an install intent for apkDir +
		// "game.apk", one tracking request and one click report, event=1.
		network(ConnectivityManager.TYPE_WIFI);
		launchWith(1, "{server}game.apk");
		clickAd();
		assertEquals("开始下载 ", ShadowToast.getTextOfLatestToast());
		Intent install = waitForStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(view.apkDir + "game.apk", install.getData().getPath());
		waitFor(() -> count("GET /track/click?adId=7") == 1 && count("event=1") == 1);

		// The second click finds the saved apk: a view intent starts and a second click report
		// goes out, but tracking stays at one and the apk is fetched once.
		clickAd();
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		waitFor(() -> count("event=1") == 2);
		assertEquals(1, count("GET /track/click?adId=7"));
		assertEquals(1, count("game.apk"));
	}

	@Test
	public void downloadClickWithoutNetworkOrOffWifi() throws Exception {
		// With no active network a click only shows a toast.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launchWith(1, "{server}game.apk");
		clickAd();
		assertEquals("网络有问题", ShadowToast.getTextOfLatestToast());

		// On mobile data a click asks about Wi-Fi; the negative button dismisses the ad and no
		// file is saved.
		network(ConnectivityManager.TYPE_MOBILE);
		clickAd();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(view.isShowing());
		assertFalse(new File(view.apkDir, "game.apk").exists());

		// The positive button turns Wi-Fi on, and the apk is then downloaded and installed.
		clickAd();
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否打开wifi连接？", shadowOf(wifi).getMessage().toString());
		click(wifi, DialogInterface.BUTTON_POSITIVE);
		assertTrue(((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		waitForStartedActivity();
		assertTrue(new File(view.apkDir, "game.apk").exists());
	}

	@Test
	public void linkAndCallActionsOpenTheTarget() throws Exception {
		// actionType 2 opens the target as a link and 3 calls it through a tel: URI; each click is
		// reported, so two event=1 requests are expected.
		launchWith(2, "http://example.com/offer");
		clickAd();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://example.com/offer", open.getDataString());

		launchWith(3, "4001234567");
		clickAd();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4001234567", call.getDataString());
		waitFor(() -> count("event=1") == 2);
	}

	@Test
	public void linksInThePageReportOnceAndOpenLoadOrDownload() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		launchWith(1, "{server}game.apk");
		WebView page = (WebView) view.layout.getChildAt(0);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// A page link on the server loads in the same WebView, and the override returns true.
		assertTrue(client.shouldOverrideUrlLoading(page, server.url() + "more.html"));
		assertEquals(server.url() + "more.html", shadowOf(page).getLastLoadedUrl());
		// A link to an apk is downloaded into apkDir rather than loaded.
		assertTrue(client.shouldOverrideUrlLoading(page, server.url() + "game.apk"));
		waitForStartedActivity();
		assertTrue(new File(view.apkDir, "game.apk").exists());

		// Any other scheme, here market:, closes the ad and starts an activity for the link.
		client.shouldOverrideUrlLoading(page, "market://details?id=com.example.game");
		assertFalse(view.isShowing());
		assertEquals("market://details?id=com.example.game",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// The page links give one event=0 report in all and no click report.
		waitFor(() -> count("event=0") == 1);
		assertEquals(0, count("event=1"));
	}

	private void launchWith(int actionType, String target) throws Exception {
		// Writes one ad under dbmeter2013; {server} becomes the server's URL, as
		// theAppsAdIsFetchedAndShown checks for the page.
		write("{\"dbmeter2013\": {\"adId\": \"7\", \"actionType\": " + actionType + ", \"target\": \"" + target
				+ "\", \"adSize\": 300, \"page\": \"{server}page.html\", \"title\": \"下载\", \"tracking\": [\"{server}track/click?adId=7\"]}}");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the latest dialog is a SelfAdView whose first child is the WebView, meaning
		// AdLoaderHolder has replaced the spinner.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelfAdView
				&& ((SelfAdView) ShadowDialog.getLatestDialog()).layout.getChildAt(0) instanceof WebView);
		view = (SelfAdView) ShadowDialog.getLatestDialog();
		assertTrue(view.isShowing());
	}

	private void write(String ads) throws Exception {
		Files.write(new File(folder.getRoot(), "ads.json").toPath(), ads.getBytes("UTF-8"));
	}

	private void clickAd() {
		// Child 1 is the title button; the idle runs what its click posted.
		view.layout.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent waitForStartedActivity() throws InterruptedException {
		// Peeks first so that the intent is taken only once it exists.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private int count(String part) {
		// Holds the list's lock while streaming it and counts the lines that contain part.
		synchronized (server.requests) {
			return (int) server.requests.stream().filter(r -> r.contains(part)).count();
		}
	}

	private void network(int type) {
		// Sets a connected network of the given type as the active one.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
