/*
 * Robolectric tests drive MainActivity and MyService through views, menu items, dialogs and key
 * events, reading private fields such as mediaPlayer and curDegree by reflection. Each test gets a
 * fresh activity from launch, and most call loaded first to wait out the launch cover.
 * stopMeasuring clears the microphone property and presses stop if the button still reads stop.
 * Waits mix real sleeps with idling the main looper, which runs posted UI work.
 */
package com.beldano.decibeltesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.eldato.android.EldatoLayout;

/** The meter, driven through MainActivity and MyService as a user would; the microphone is stubs/test/microphone.wav (71 dB). */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Button button;
	private EditText threshold;
	private TextView label;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		button = activity.findViewById(R.id.test);
		threshold = activity.findViewById(R.id.threshold);
		label = activity.findViewById(R.id.decibel);
	}

	@After
	public void stopMeasuring() {
		// System properties are global to the JVM, so a microphone file set by one test would
		// otherwise reach the next.
		System.clearProperty("microphone");
		// Pressing stop ends measuring, which unbinds the service and silences an alarm before the
		// next test starts.
		if (button.getText().toString().equals(text(R.string.stop))) {
			button.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchCoversTheScreenAndSwallowsKeysFor1800ms() throws Exception {
		View loading = activity.findViewById(R.id.loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertFalse(button.isEnabled());
		assertFalse(threshold.isEnabled());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The last child of the content frame is expected to be the SDK bar, placed at the bottom
		// by its gravity.
		View bar = content.getChildAt(content.getChildCount() - 1);
		assertTrue(bar instanceof EldatoLayout);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);

		loaded();
		assertEquals(View.GONE, loading.getVisibility());
		assertTrue(button.isEnabled());
		assertTrue(threshold.isEnabled());
	}

	@Test
	public void measuringBindsTheServiceAndShowsTheLevel() throws Exception {
		loaded();
		// Just after the click the button is disabled; after one second of looper time it reads
		// stop and is enabled again.
		measure("150");
		assertFalse(button.isEnabled());
		idleFor(1000);
		assertEquals(text(R.string.stop), button.getText().toString());
		assertTrue(button.isEnabled());
		assertTrue(MainActivity.isBinded());
		// 71 is the level read from the test microphone file; waitFor polls because the reading is
		// not there after one idle alone.
		waitFor(() -> label.getText().toString().equals("当前分贝值：71"));
		assertNotNull(activity.findViewById(R.id.pointer).getAnimation());
		// The threshold of 150 is above 71, so the vibrator never ran.
		assertEquals(0, vibrator().getMilliseconds());
	}

	@Test
	public void aMicrophoneThatFailsToStartStillBindsAndIsNotSampled() throws Exception {
		// A file that does not exist makes the microphone fail to start; the service still binds
		// but reports that it is not testing.
		System.setProperty("microphone", "missing.wav");
		loaded();
		measure("150");
		idleFor(1000);
		assertTrue(MainActivity.isBinded());
		assertFalse(MyService.getIsTesting());
	}

	@Test
	public void reachingTheThresholdStopsAndRings() throws Exception {
		loaded();
		// A threshold equal to the reading, 71, counts as reached: a 1000 ms vibration and a
		// playing player are expected.
		measure("71");
		idleFor(1000);
		waitFor(() -> vibrator().getMilliseconds() == 1000);
		assertTrue(player().isPlaying());
		assertEquals("当前分贝值：71", label.getText().toString());
	}

	@Test
	public void anEmptyThresholdAsksFirstAndOkMeasuresWithoutAlarm() throws Exception {
		loaded();
		// An empty threshold opens the tip dialog first; its positive button closes it and leaves
		// measuring off, as the start text shows.
		measure("");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.content), shadowOf(dialog).getMessage().toString());
		assertEquals(text(R.string.tip), shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(text(R.string.start), button.getText().toString());

		measure("");
		// The negative button goes on and measures with no threshold at all.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		idleFor(1000);
		assertEquals(text(R.string.stop), button.getText().toString());
		waitFor(() -> label.getText().toString().equals("当前分贝值：71"));
		// A real 1200 ms wait gives a late alarm time to start; the vibrator must still show 0.
		Thread.sleep(1200);
		assertEquals(0, vibrator().getMilliseconds());
	}

	@Test
	public void thresholdAbove160IsRefusedAndALoneZeroCleared() throws Exception {
		loaded();
		// 161 is one above the highest value allowed; a toast refuses it, the button keeps its
		// start text and nothing binds.
		measure("161");
		assertEquals(text(R.string.larger), ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.start), button.getText().toString());
		assertFalse(MainActivity.isBinded());

		// A lone 0 is cleared as soon as it is typed, while a 0 followed by another digit is kept.
		threshold.setText("0");
		assertEquals("", threshold.getText().toString());
		threshold.setText("05");
		assertEquals("05", threshold.getText().toString());
	}

	@Test
	public void touchSelectsTheThresholdOnlyWhileIdle() throws Exception {
		loaded();
		threshold.setText("150");
		threshold.setSelection(3);
		// While idle, a touch selects the whole text, from 0 to 3.
		touch(threshold);
		assertTrue(threshold.hasFocus());
		assertEquals(0, threshold.getSelectionStart());
		assertEquals(3, threshold.getSelectionEnd());

		// Starts measuring with 150 in the field; after that a touch leaves the caret where it
		// was.
		button.performClick();
		idleFor(1000);
		threshold.setSelection(3);
		touch(threshold);
		assertEquals(3, threshold.getSelectionStart());
	}

	@Test
	public void stopUnbindsAndSilencesTheAlarm() throws Exception {
		loaded();
		// 60 is below the 71 reading, so the alarm starts; stop must then silence it, unbind and
		// set mediaPlayer to null.
		measure("60");
		idleFor(1000);
		waitFor(() -> vibrator().getMilliseconds() == 1000);
		// Kept aside because the field is null after stop, yet the old player still has to be
		// checked as silent.
		MediaPlayer ringing = player();
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.start), button.getText().toString());
		assertFalse(MainActivity.isBinded());
		assertFalse(ringing.isPlaying());
		assertNull(player());
	}

	@Test
	public void menuClearResetsTheScreen() throws Exception {
		loaded();
		measure("150");
		idleFor(1000);
		waitFor(() -> label.getText().toString().equals("当前分贝值：71"));
		// Menu item 1 clears: start text, empty threshold, default label, no binding and the
		// pointer angle curDegree back to 0.
		shadowOf(activity).clickMenuItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.start), button.getText().toString());
		assertEquals("", threshold.getText().toString());
		assertEquals(text(R.string.decibel), label.getText().toString());
		assertFalse(MainActivity.isBinded());
		assertEquals(0f, (float) ReflectionHelpers.getField(activity, "curDegree"), 0f);
	}

	@Test
	public void calibrationIsSavedAndAddedToReadings() throws Exception {
		loaded();
		NumberPicker picker = openCalibration();
		// The picker shows offset plus 20: a saved offset of 0 opens at 20, and -5 later opens at
		// 15.
		assertEquals(20, picker.getValue());
		for (int i = 0; i < 5; i++) {
			// Child 2 of the picker lowers the value; five clicks take 20 down to 15.
			picker.getChildAt(2).performClick();
		}
		// In this dialog the negative button saves, storing 15 - 20 = -5.
		closeCalibration(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-5, calibration());

		picker = openCalibration();
		assertEquals(15, picker.getValue());
		picker.getChildAt(0).performClick();
		// The positive button drops the change made with child 0, so -5 stays; reopening and
		// saving 15 again also keeps -5.
		closeCalibration(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-5, calibration());
		openCalibration();
		closeCalibration(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-5, calibration());

		measure("150");
		idleFor(1000);
		// The saved -5 is added to the microphone's 71, giving 66.
		waitFor(() -> label.getText().toString().equals("当前分贝值：66"));
	}

	@Test
	public void menuAboutShowsTheAboutDialog() throws Exception {
		loaded();
		shadowOf(activity).clickMenuItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text(R.string.about), shadowOf(dialog).getTitle().toString());
		assertEquals(text(R.string.about_text), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		loaded();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.is_exit), shadowOf(dialog).getMessage().toString());
		// In the exit question the positive button stays in the app and the negative one finishes
		// the activity.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thresholdReachedWhilePausedWakesAndRelaunchesTheScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Restricted input mode makes the keyguard report the screen as locked while the threshold
		// is reached.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// This file reads 36 at first, below the 60 threshold, and 71 later, so the threshold is
		// crossed only after the pause.
		System.setProperty("microphone", "src/test/resources/quiet-then-loud.wav");
		loaded();
		measure("60");
		idleFor(1000);
		waitFor(() -> label.getText().toString().equals("当前分贝值：36"));
		// Reached while paused, the threshold must vibrate, hold a wake lock, set the service's
		// go-on-bind flag and start MainActivity again as a new task.
		controller.pause();
		waitFor(() -> vibrator().getMilliseconds() == 1000);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(MyService.isGoOnBind());
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// After resume the level keeps updating and 700 ms later no sound plays; the stop click
		// then releases the wake lock.
		controller.resume();
		assertFalse(MyService.getSuperValue());
		waitFor(() -> label.getText().toString().equals("当前分贝值：71"));
		Thread.sleep(700);
		assertFalse(player().isPlaying());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Menu item 2 opens the calibration dialog, whose picker has the id data.
	 */
	private NumberPicker openCalibration() {
		shadowOf(activity).clickMenuItem(2);
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data);
	}

	private void closeCalibration(int which) {
		click(ShadowAlertDialog.getLatestAlertDialog(), which);
	}

	/**
	 * Public for SelfAdTest; idling after the click means the work it posted is done on return.
	 */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the saved offset, 0 when none has been saved yet.
	 */
	private int calibration() {
		return activity.getSharedPreferences("correct", Context.MODE_PRIVATE).getInt("correctData", 0);
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private org.robolectric.shadows.ShadowVibrator vibrator() {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/**
	 * Sends a lone ACTION_UP at (5, 5), stamped with the current uptime.
	 */
	private void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Types the value and presses the button; an empty or too large value leads to a dialog or a
	 * toast instead of measuring.
	 */
	private void measure(String value) {
		threshold.setText(value);
		button.performClick();
	}

	private String text(int id) {
		return activity.getString(id);
	}

	/**
	 * Sleeps 1900 ms of real time, 100 ms more than the 1800 ms cover the first test names, then
	 * idles to run what was posted meanwhile.
	 */
	private void loaded() throws InterruptedException {
		Thread.sleep(1900);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the looper's clock ahead by ms and runs what falls due, with no real waiting.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Polls up to 250 times, 20 ms apart with an idle each time, about 5 s in all, then asserts so
	 * a timeout fails the test; public for SelfAdTest.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
