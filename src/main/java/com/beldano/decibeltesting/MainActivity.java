/*
 * Shows a sound-level meter: a needle image and a text label follow decibel readings taken from
 * the bound MyService. An alarm sound and a vibration fire once a reading reaches the threshold
 * the user typed. Pressing start reads the threshold, binds the service once, and starts a
 * MyThread that polls the binder every SLEEPTIME ms and posts UPDATE to MyHandler, which turns
 * each reading into a needle angle on the main thread. Static flags shared with MyService (closed,
 * testing, threshold reached, keep binding) let onPause hand the alarm to the service while the
 * activity is paused, and let onResume pick the test back up. A menu resets the meter, edits a
 * stored dB offset and shows an about box.
 */
package com.beldano.decibeltesting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.beldano.decibeltesting.MyService.MyBinder;
import com.eldato.android.EldatoLayout;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/**
	 * Upper limit for the threshold field; it also sets the needle scale, where MAXVALUE / 2 - 18
	 * = 62 dB maps to 90 degrees.
	 */
	private final int MAXVALUE = 160;
	/**
	 * Poll period of MyThread in ms and also the length of each needle animation, so one swing
	 * ends about when the next reading arrives.
	 */
	private final int SLEEPTIME = 500;
	private final int RECOVERYTIME = 100;
	/**
	 * Message codes for MyHandler: UPDATE comes from MyThread, LOADINGGONE from the startup Timer.
	 */
	private final int UPDATE = 291;
	private final int LOADINGGONE = 290;
	/**
	 * Delay in ms before the loading image is hidden and input is allowed.
	 */
	private final int LOADINGTIME = 1800;
	private static final String CORRECTDATA = "correct";

	private Button testingButton;
	private EditText threshold;
	private TextView decibel;
	private ImageView pointer;
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private Intent intent;
	private ImageView loading;

	private float nextDegree;
	private float curDegree;

	private MyHandler myHandler;
	private int decibelValue;
	private MyThread myThread;
	/**
	 * Static, so getThresholdValue on any instance returns it, which is how MyService reads it; 0
	 * means no threshold, and then no alarm fires.
	 */
	private static int thresholdValue;

	private boolean isUpdating;
	/**
	 * True when the alarm is already handled elsewhere, so MyThread does not play its own.
	 */
	private static boolean isPlaying;
	/**
	 * Whether conn is bound; keeps bindService and unbindService paired.
	 */
	private boolean hasRegister;
	private static boolean isBinded;

	/**
	 * Written on the main thread by conn and stopTest while MyThread reads it, hence volatile.
	 */
	private volatile MyBinder binder;
	private static MyService myService;
	private static SharedPreferences sharedPreferences;
	private Editor editor;

	/**
	 * Picker offset in dB, -20..20. Set when the picker opens and by its change listener, so saving
	 * writes the value the picker shows.
	 */
	private int finalData;

	/* 生命周期函数 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		EldatoLayout layout = new EldatoLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		addContentView(layout, layoutParams);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// init must run first, because the listener setters below use the views it looks up.
		init();
		thresholdChange();
		threshholdTouch();
		test();
	}

	private void init() {
		finalData = 0;
		curDegree = 0;
		isBinded = false;
		isPlaying = false;
		isUpdating = false;
		hasRegister = false;
		// Only its isClosed and setClosed are used here, and those act on MyService's static
		// field, so this instance shares that flag with the bound service.
		myService = new MyService();
		myHandler = new MyHandler();
		sharedPreferences = getSharedPreferences(CORRECTDATA,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		loading = (ImageView) findViewById(R.id.loading);
		testingButton = (Button) findViewById(R.id.test);
		decibel = (TextView) findViewById(R.id.decibel);
		threshold = (EditText) findViewById(R.id.threshold);
		pointer = (ImageView) findViewById(R.id.pointer);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Input stays off while the loading image shows; MyHandler turns it back on when
		// LOADINGGONE arrives.
		if (loading.getVisibility() == View.VISIBLE) {
			testingButton.setEnabled(false);
			threshold.setEnabled(false);
		}
		
		// One-shot: the task posts LOADINGGONE to the main thread once, then cancels its own Timer
		// so the timer thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// 加载动画停留1.8秒
				if (myHandler != null) {
					myHandler.sendEmptyMessage(LOADINGGONE);
				}
				timer.cancel();
			}
		}, LOADINGTIME);

	}

	private void thresholdChange() {
		threshold.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empties the field when its whole text is a single "0", so 0, which means no
				// threshold, cannot be typed as one digit.
				String temp = s.toString();
				if (s.toString().length() == 1 && temp.equals("0")) {
					s.clear();
				}
			}
		});
	}

	private void threshholdTouch() {
		threshold.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch. The field therefore gains focus, selects
				// its text and shows the keyboard only here, and only while the button reads start
				// and is enabled, that is, while no test runs.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					if (testingButton.getText().equals(
							getResources().getText(R.string.start))
							&& testingButton.isEnabled()) {
						v.requestFocus();
						((EditText) v).selectAll();
						InputMethodManager imm = (InputMethodManager) v
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
					}
				}
				return true;
			}
		});
	}

	// 点击事件
	private void test() {
		testingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's label holds the state: start means idle, stop means testing.
				if (((Button) v).getText().equals(
						getResources().getText(R.string.start))) {
					// Setting the text again runs afterTextChanged, so a lone "0" is cleared
					// before the checks below and counts as empty.
					threshold.setText(threshold.getText().toString());

					// Empty threshold: the dialog still lets the user start, with no alarm.
					if (threshold.getText().toString().equals("")) {
						// 提醒设置阈值
						dialog(getResources().getText(R.string.content)
								.toString(), getResources().getText(R.string.tip)
								.toString());
					} else if (Integer.parseInt(threshold.getText().toString()) > MAXVALUE) {
						Toast.makeText(getApplicationContext(), // 上下文环境
								getResources().getText(R.string.larger), // 提示内容
								Toast.LENGTH_SHORT) // 显示时长
								.show(); // 显示
					} else {
						// The button stays disabled for 1000 ms after starting and only then reads
						// stop, so it cannot be pressed again during that second.
						testingButton.setEnabled(false);
						startTest();
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								testingButton.setEnabled(true);
								testingButton.setText(R.string.stop);
							}
						}, 1000);

					}
				} else if (((Button) v).getText().equals(
						getResources().getText(R.string.stop))) {

					((Button) v).setText(R.string.start);
					stopTest();
				}
			}
		});
	}

	/**
	 * Reads the static field, so it works on any instance, including the one MyService creates.
	 */
	public int getThresholdValue() {
		return thresholdValue;
	}

	public static boolean isBinded() {
		return isBinded;
	}

	public static void setBinded(boolean isBinded) {
		MainActivity.isBinded = isBinded;
	}

	// 检测开始
	private void startTest() {
		// Order matters: thresholdValue and isUpdating are set before MyThread starts, because its
		// loop reads both from the first pass. Example: a field holding "85" gives thresholdValue
		// 85, while an empty field leaves 0 and the meter runs with no alarm.
		decibelValue = 0;
		thresholdValue = 0;
		isUpdating = true;
		if (!threshold.getText().toString().equals("")) {
			thresholdValue = Integer.parseInt(threshold.getText().toString());
		}
		// Binds only once per start/stop cycle; onServiceConnected later fills binder, which
		// MyThread waits for.
		if (!hasRegister) {
			intent = new Intent(MainActivity.this, MyService.class);
			bindService(intent, conn, Context.BIND_AUTO_CREATE);
			hasRegister = true;
		}
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.lingsheng);
		}
		// A new thread for each start. The previous one exits at its next check, as it is no longer
		// myThread.
		myThread = new MyThread();
		myThread.start();
	}

	// 关闭检测
	private void stopTest() {
		// Unbinding lets MyService's onUnbind stop its recorder, its player and its wake lock.
		isPlaying = false;
		if (hasRegister) {
			unbindService(conn);
			hasRegister = false;
		}
		thresholdValue = 0;
		if (myThread != null) {
			// Clearing isUpdating ends MyThread's loop after its current pass.
			isUpdating = false;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// A null binder also ends the loop, and it makes the next start's thread wait for a fresh
		// connection.
		if (binder != null) {
			binder = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Acts only when onPause marked the activity closed; the flag is cleared first, so a
		// second resume does nothing.
		if (myService.isClosed()) {
			myService.setClosed(false);
			if (isBinded()) {
				// If the service still samples, polling restarts. Otherwise, if the service saw
				// the threshold reached, it has already sounded the alarm: isPlaying is set to
				// keep MyThread silent, polling restarts to show the level, and the flag is
				// consumed.
				if (MyService.getIsTesting()) {
					startTest();
				} else if (MyService.getSuperValue()) {
					if (!isPlaying) {
						isPlaying = true;
					}
					startTest();
					MyService.setSuperValue(false);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTest();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen ends the local alarm and polling; setClosed(true) tells the service
		// to raise its own alarm from now on.
		isPlaying = false;

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (!myService.isClosed()) {
			myService.setClosed(true);
		}
		if (myThread != null) {
			isUpdating = false;
		}

		// Pausing after the threshold was hit: if the service set goOnBind while unlocking the
		// screen and relaunching this activity, the flag is consumed and the binding kept. In any
		// other case the test is stopped and the button reset.
		if (thresholdValue != 0 && decibelValue >= thresholdValue) {
			if (MyService.isGoOnBind()) {
				MyService.setGoOnBind(false);
			} else {
				stopTest();
				testingButton.setText(R.string.start);
			}
		}

	}

	// 连接服务
	private final ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// binder is what MyThread spins on; setting isBinded lets onResume restart polling.
			if (service != null) {
				binder = (MyBinder) service;
				isBinded = true;
			}
		}
	};

	// 旋转
	public void rotate(float from, float to, int time) {
		// Pivots at half the width and 36% of the height of the pointer image; fillAfter keeps the
		// needle at the end angle between animations.
		RotateAnimation rotate = new RotateAnimation(from, to,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.36f);
		rotate.setDuration(time);
		rotate.setFillAfter(true);
		// Records the target as the new start angle; callers that rotate to any other angle must
		// set curDegree themselves, as the reset menu item does.
		curDegree = nextDegree;
		pointer.startAnimation(rotate);
	}

	protected void dialog(String message, String title) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setTitle(title);

		// The positive button is labelled cancel and only closes the dialog; the negative one,
		// labelled ok, starts a test.
		builder.setPositiveButton(getResources().getText(R.string.cancel)
				.toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getResources().getText(R.string.ok)
				.toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				testingButton.setEnabled(false);
				dialog.dismiss();

				// Starts with an empty field, so thresholdValue stays 0 and no alarm fires; the
				// 1000 ms enable-and-relabel step matches the start button.
				startTest();

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						testingButton.setEnabled(true);
						testingButton.setText(R.string.stop);
					}
				}, 1000);

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		dialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		// While the loading image shows, every key is consumed.
		if (loading.getVisibility() == View.VISIBLE) {
			flag = true;
		} else {
			// Back asks for confirmation; ok stops the test before finishing, so the service is
			// unbound.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// 监听返回键
				new AlertDialog.Builder(this)
						.setTitle(getResources().getText(R.string.tip))
						.setMessage(getResources().getText(R.string.is_exit))
						.setPositiveButton(
								getResources().getText(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss(); // 取消
									}
								})
						.setNegativeButton(getResources().getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										stopTest();
										finish();
									}
								}).show()
						.setCanceledOnTouchOutside(false);
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		}

		return flag;
	}

	// 关于
	public void openAboutDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.about_text);
		builder.setTitle(R.string.about);
		builder.create().show();
	}

	public static SharedPreferences getSharedPreference() {
		return sharedPreferences;
	}

	public void correct() {
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.correct,
				null);

		NumberPicker data = (NumberPicker) layout.findViewById(R.id.data);

		// Labels for picker indexes 0..40; index i shows offset i - 20, so index 25 shows "5".
		String[] nums = new String[] { "-20", "-19", "-18", "-17", "-16",
				"-15", "-14", "-13", "-12", "-11", "-10", " -9", " -8", " -7",
				" -6", " -5", " -4", " -3", " -2", " -1", "0", "1", "2", "3",
				"4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
				"15", "16", "17", "18", "19", "20" };
		data.setDisplayedValues(nums);

		data.setMaxValue(40);
		data.setMinValue(0);
		// The stored offset plus 20 gives the index: a saved -3 opens at index 17.
		data.setValue(sharedPreferences.getInt("correctData", 0) + 20);
		finalData = data.getValue() - 20;

		// 不允许循环动态选择格式
		data.setWrapSelectorWheel(false);
		// Focus is turned off and the inner text field (taken as child 1) gets no input type, so
		// the value changes only by scrolling.
		data.setFocusable(false);

		// 限制文本编辑框的输入模式：
		((EditText) data.getChildAt(1))
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// do nothing;
					}
				});
		 // 屏蔽软键盘：
		((EditText) data.getChildAt(1)).setInputType(InputType.TYPE_NULL);

		data.setOnValueChangedListener(new OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				finalData = newVal - 20;
			}
		});

		AlertDialog pickerDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.correct))
				.setView(layout)
				.setPositiveButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(getResources().getText(R.string.save),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// MyService's sampling thread adds the saved offset to every
								// reading it takes from then on.
								editor.putInt("correctData", finalData);
								editor.commit();
								dialog.dismiss();
							}
						}).create();

		pickerDialog.show();
		pickerDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
		menu.add(0, 1, 0, getResources().getText(R.string.clear));
		menu.add(0, 2, 0, getResources().getText(R.string.correct));
		menu.add(0, 3, 0, getResources().getText(R.string.about));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 1:
			// Reset: stop the test, swing the needle back to 0 over RECOVERYTIME ms, clear the
			// threshold and restore the label.
			testingButton.setText(R.string.start);
			stopTest();
			rotate(curDegree, 0.0f, RECOVERYTIME);
			// rotate copied nextDegree into curDegree, so the angle is set to 0 here by hand.
			curDegree = 0;
			threshold.setText("");
			decibel.setText(getText(R.string.decibel));
			break;
		case 2:
			correct();
			break;
		case 3:
			openAboutDialog();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created on the main thread in init, so the messages posted from the Timer and from MyThread
	 * run on the UI thread, where views may be changed.
	 */
	private class MyHandler extends Handler {

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 加载图片消失
			case LOADINGGONE:
				loading.setVisibility(View.GONE);
				testingButton.setEnabled(true);
				threshold.setEnabled(true);
				break;

			// 更新界面
			case UPDATE:
				// 62 dB per 90 degrees: a reading of 31 gives 45 degrees, 62 gives 90, and 124
				// gives 180.
				nextDegree = decibelValue * 90.0f / (MAXVALUE / 2 - 18);
				rotate(curDegree, nextDegree, SLEEPTIME);
				decibel.setText("\u5f53\u524d\u5206\u8d1d\u503c\uff1a"
						+ decibelValue);

				break;

			default:
				break;
			}
		}
	}

	// 测试线程
	private class MyThread extends Thread {

		public MyThread() {
			super();
		}

		@Override
		public void run() {
			// Spins until onServiceConnected sets binder; volatile makes that write visible here.
			while (binder == null) {
				// 服务连接完成之前，循环
			}

			// Ends when stopTest() or onPause() clears isUpdating, when binder is cleared, or when a
			// later start replaces myThread.
			while (isUpdating && binder != null && myThread == this) {

				// About one reading and one needle update per SLEEPTIME (500 ms).
				decibelValue = binder.getDecibelValue();
				myHandler.sendEmptyMessage(UPDATE);
				// On reaching a nonzero threshold, polling stops after this pass. After a
				// SLEEPTIME pause the phone vibrates for 1 s and the sound plays, unless isPlaying
				// says the alarm is handled elsewhere or the player was released.
				if (thresholdValue != 0 && decibelValue >= thresholdValue) {

					isUpdating = false;

					try {
						Thread.sleep(SLEEPTIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!isPlaying) {
						if (mediaPlayer != null) {
							vibrator.vibrate(1000);
							mediaPlayer.start();
						}
					}
				}

				// stopTest may have cleared binder during the sleep above.
				if (binder == null) {
					break;
				}
				try {
					Thread.sleep(SLEEPTIME);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
