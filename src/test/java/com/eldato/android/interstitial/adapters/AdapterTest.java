/*
 * Robolectric tests that run each interstitial adapter against the SDK classes under stubs.
 * showAndClick handles valid ids, checks that a dialog is showing and clicks its content view. A
 * second adapter, given one empty argument, must log a failure. logs then gathers every message
 * under the tag "eldato" so the whole sequence is compared in order.
 */
package com.eldato.android.interstitial.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.eldato.android.interstitial.core.IAdapter;

/** The interstitial adapters against the stand-ins of the two networks' SDKs. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
	private Activity activity;
	private RelativeLayout layout;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so dialogs shown from it
		// have a live window.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
	}

	@Test
	public void domobShowsTheAdAndLogsShownClickedAndFailed() {
		showAndClick(new IDomobAdapter(layout, "domob"), "publisher", "placement");
		// An empty publisher id makes the Domob load report MISSING_ID, so this adapter logs only
		// "impression failed".
		new IDomobAdapter(layout, "domob").handle(activity, "", "placement");
		assertEquals(List.of("IDomobAdapter domob: impression success", "IDomobAdapter domob: click",
				"IDomobAdapter domob: impression failed"), logs());
	}

	@Test
	public void youMiShowsTheSpotAdAndLogsShownClickedAndFailed() {
		showAndClick(new IYouMiAdapter(layout, "youmi"), "appId", "secret");
		new IYouMiAdapter(layout, "youmi").handle(activity, "appId", "");
		assertEquals(List.of("IYouMiAdapter youmi: impression success", "IYouMiAdapter youmi: click",
				"IYouMiAdapter youmi: impression failed"), logs());
	}

	private void showAndClick(IAdapter adapter, String key, String id) {
		adapter.handle(activity, key, id);
		// The SDK classes show each ad as a Dialog, and getLatestDialog returns the one shown
		// last.
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
	}

	private List<String> logs() {
		List<String> messages = new ArrayList<>();
		// ShadowLog keeps entries from the whole test, so both adapters' messages appear here in
		// the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("eldato")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
