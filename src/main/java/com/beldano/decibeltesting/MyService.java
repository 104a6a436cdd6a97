/*
 * Records from the microphone into a file in external storage. A background thread started in
 * onCreate turns the recorder's peak amplitude into a decibel figure every SLEEPTIME ms and adds
 * the offset MainActivity saved; MainActivity binds and reads that figure through MyBinder. Static
 * flags are shared with the activity: isClosed says the activity is paused, isTesting keeps the
 * thread sampling, isSuperValue reports the threshold was reached, and goOnBind asks the paused
 * activity to keep its binding. When the activity is closed and the threshold is hit, the thread
 * wakes the screen, lifts the keyguard, brings MainActivity forward and sounds the alarm, and
 * onUnbind tears everything down.
 */
package com.beldano.decibeltesting;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;

import java.io.IOException;

public class MyService extends Service {
	private MediaRecorder myRecorder;
	/**
	 * Written by the sampling thread and read by binder calls on other threads, hence volatile.
	 */
	private volatile int decibelValue;
	private boolean isPlaying;
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private MyBinder binder;
	/**
	 * Captured once in init; 0 means no alarm.
	 */
	private int thresholdValue;
	private MainActivity mainActivity;
	private PowerManager pm;
	private WakeLock wl;
	private KeyguardLock kl;
	private KeyguardManager km;

	private static boolean goOnBind;
	private static boolean isClosed;
	private static boolean isTesting;
	private static boolean isSuperValue;

	private final int SLEEPTIME = 500;
	private String mFileName;

	@Override
	public IBinder onBind(Intent intent) {
		// Waits up to SLEEPTIME for the sampling thread's first nonzero reading while it samples;
		// MainActivity shows 0 until one comes.
		for (int waited = 0; decibelValue == 0 && isTesting && waited < SLEEPTIME; waited += 10) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
		new Thread(new Runnable() {
			public void run() {
				// Stops when onUnbind clears isTesting and the recorder, when the recorder failed to
				// start, or when the threshold is reached while the screen is closed.
				while (isTesting) {
					int value = 0;
					int db = 0;
					// onUnbind releases and clears the recorder under the same lock.
					synchronized (MyService.this) {
						if (myRecorder == null) {
							break;
						}
						value = myRecorder.getMaxAmplitude();
					}

					// getMaxAmplitude gives the peak since its previous call, and 0 is skipped so
					// the last figure stays. The result is 8 * ln(amplitude): 1000 gives 8 * 6.91
					// = 55 and full scale 32767 gives 83, then the saved offset is added.
					if (value != 0) {
						db = (int) (8 * Math.log(value));

						decibelValue = db
								+ MainActivity.getSharedPreference().getInt(
										"correctData", 0);

						// Acts only while the activity is paused and a threshold is set.
						if (isClosed() && thresholdValue != 0) {
							if (decibelValue >= thresholdValue) {
								// isSuperValue tells MainActivity's onResume that the alarm came
								// from here; clearing isTesting ends the loop after this pass.
								isSuperValue = true;
								isTesting = false;
								wakeAndUnlock(true);
								// Gives the screen 100 ms to wake before checking whether the
								// activity is still closed.
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (isClosed) {
									// If the keyguard is still up, goOnBind makes MainActivity's
									// next onPause keep the binding instead of stopping the test.
									if (km.inKeyguardRestrictedInputMode()) {
										goOnBind = true;
										kl.disableKeyguard();
									}
									Intent callIntent = new Intent(
											"android.intent.action.CALL");
									// Starting an activity from a service context needs
									// FLAG_ACTIVITY_NEW_TASK.
									callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									callIntent
											.setClass(getApplicationContext(),
													MainActivity.class);
									startActivity(callIntent);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (!isPlaying) {
										mediaPlayer.start();
										vibrator.vibrate(1000);
										isPlaying = true;
									}
								}
								// Covers the case where the activity reopened during the 100 ms
								// wait; isPlaying makes the alarm sound only once.
								if (!isPlaying) {
									mediaPlayer.start();
									vibrator.vibrate(1000);
									isPlaying = true;
								}
							}
						}
					}
					try {
						Thread.sleep(SLEEPTIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void init() {
		isTesting = true;
		goOnBind = false;
		isClosed = false;
		isPlaying = false;
		isSuperValue = false;
		binder = new MyBinder();
		myRecorder = new MediaRecorder();
		// Used only to read the static threshold, so a threshold changed later does not reach a
		// service that already exists.
		mainActivity = new MainActivity();
		thresholdValue = mainActivity.getThresholdValue();
		mediaPlayer = MediaPlayer.create(this, R.raw.lingsheng);
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		AudioRecordTest();
		// MediaRecorder needs this order: source, format, encoder, output file, then prepare and
		// start.
		myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		myRecorder.setOutputFile(mFileName);

		try {
			myRecorder.prepare();
			myRecorder.start();
		} catch (IllegalStateException e) {
			// A failed start leaves isTesting false, so the sampling thread never enters its loop.
			isTesting = false;
			e.printStackTrace();
		} catch (IOException e) {
			isTesting = false;
			e.printStackTrace();
		}
	}

	public class MyBinder extends Binder {

		public int getDecibelValue() {
			return decibelValue;
		}

		public MediaRecorder getRecorder() {
			return myRecorder;
		}
	}

	public void AudioRecordTest() {

		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/audiorecordtest.3gp";
	}

	@SuppressWarnings("deprecation")
	public void wakeAndUnlock(boolean wake) {
		// With wake true, takes a full-brightness wake lock that turns the screen on, then a
		// keyguard lock that disables the lock screen. With wake false, it undoes both and relies
		// on the true call having run first.
		if (wake) {
			// 获取电源管理器对象
			pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

			// 获取PowerManager.WakeLock对象，后面的参数|表示同时传入两个值，最后的是调试用的Tag
			wl = this.pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");

			// 点亮屏幕
			wl.acquire();

			// 得到键盘锁管理器对象
			km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			kl = km.newKeyguardLock("com.beldano.decibeltesting.MyService");
			kl.disableKeyguard();
		} else {
			// 释放wl、kl
			kl.reenableKeyguard();
			wl.release();

		}
	}

	public static boolean isGoOnBind() {
		return goOnBind;
	}

	public static void setGoOnBind(boolean isBind) {
		MyService.goOnBind = isBind;
	}

	public static boolean getIsTesting() {
		return isTesting;
	}

	public static boolean getSuperValue() {
		return isSuperValue;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		MyService.isClosed = isClosed;
	}

	public boolean isTesting() {
		return isTesting;
	}

	public void setTesting(boolean isTesting) {
		MyService.isTesting = isTesting;
	}

	public static void setSuperValue(boolean isSuperValue) {
		MyService.isSuperValue = isSuperValue;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public synchronized boolean onUnbind(Intent intent) {
		// Synchronized with the sampling thread's recorder access, so the recorder is not read
		// after release. Returning true asks the system to call onRebind on later binds.
		isPlaying = false;
		isTesting = false;
		goOnBind = false;
		MainActivity.setBinded(false);
		// wl is set only once wakeAndUnlock(true) has run.
		if (wl != null) {
			wakeAndUnlock(false);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (myRecorder != null) {
			try {
				myRecorder.stop();
				myRecorder.release();
			} catch (IllegalStateException e) {
				// 如果当前java状态和jni里面的状态不一致
				e.printStackTrace();
			}
			myRecorder = null;

		}
		return true;
	}
}
