/*
 * Runs the screen for composing a question: the user picks a two-level category from a popup,
 * types a title, and either types the body or records a voice clip by holding a button, then
 * submits. onCreate posts message 0 to handler, which calls init and initData once the main looper
 * runs it; every server call then runs as a Runnable on its own thread and reports back through
 * numbered handler messages. A submit chains add_que, then upload and update_que for voice
 * questions, then add_jifen_que, and finishes with result code 11 carrying the new question id.
 * Recording moves through RECORD_STATE, which the UI thread and the timer thread both read, in the
 * order READY, ING, PLAY_READY, then between PLAY_READY and PLAY_ING.
 */
package com.ct.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.TimedText;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.Fileconfig;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.MicroProgressBar;
import com.cn.melritra.control.Write2Adapter;
import com.cn.melritra.control.WriteAdapter;
import com.cn.renmeto.AudioRecorder;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.renmeto.Tools;
import com.cn.update.NetworkState;
import com.cn.calnovan.UploadUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.order.OrderApi;

/**
 * 问吧——》提问
 */
@SuppressLint("NewApi")
public class AskWriteActivity extends Activity implements OnClickListener {

	private View ibt_back;// 返回按钮
	private ProgressBar pb_loading;// 加载数据进度条

	private View layout_type;// 选择问题类型布局
	/**
	 * Its tag holds the chosen category id as a string, or TYPE_NULL until a choice is made;
	 * add_que parses this tag as a long.
	 */
	private TextView tv_type;
	/**
	 * Built on the first showCombo call and reused afterwards, together with the two lists and
	 * adapters below.
	 */
	private PopupWindow popup_window;
	/**
	 * First-level category list; its adapter posts message 3 with the tapped position to handler.
	 */
	private ListView lv_popup_item;
	/**
	 * Second-level list, shown only after a first-level entry with children is tapped.
	 */
	private ListView lv_popup_item2;
	private View view_combo;
	private Write2Adapter adapter_combo2;
	private WriteAdapter adapter_combo;

	private EditText et_title;// 问题标题
	private EditText et_content;// 编辑问题内容
	private View layout_input_way;// 选择输入方式布局
	private ImageView ibt_input_way;// 输入方式
	private ImageView ibt_keyboard;// 键盘输入
	private ImageView ibt_microphone;// 麦克风录音
	private TextView tv_hint;
	private View layout_microphone;// 麦克风录音布局
	private MicroProgressBar mMicroProgressBar_record;
	private ImageView iv_voice_left;
	private ImageView iv_voice_right;
	@SuppressWarnings("deprecation")
	private ImageButton ibt_record;
	private View layout_player;// 播放录音布局
	private MicroProgressBar mMicroProgressBar_player;
	/**
	 * Reassigned on every animate call, so it refers only to the most recently started animation.
	 */
	private ObjectAnimator mProgressBarAnimator;
	private ImageButton ibt_player;
	private Button bt_record_cancel;// 取消
	private Button bt_record_rerecording;// 重新录制
	private TextView tv_recode_time;// 录音时间
	private Button bt_submit;// 提交按钮

	/**
	 * Sentinel tag meaning no category is chosen; onClick compares the tag against it before
	 * submitting.
	 */
	static private final String TYPE_NULL = "没有选择分类";

	/**
	 * Points granted by the server; add_jifen_que writes it on a worker thread before sending
	 * message 6, and the handler reads it there.
	 */
	private long add_fen;

	/**
	 * Holds the login token, username, user id ("userdate"), points total ("userfen") and the
	 * is_login flag that this screen reads and writes.
	 */
	private SharedPreferencesInfo spinfo;

	/**
	 * Plays back the recorded clip; startPlay releases the old instance and makes a new one each
	 * time, and onDestroy releases the last one.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Cleared in onCreate when the ringer mode is not normal, in which case initBeepSound builds
	 * no beep player.
	 */
	private boolean playBeep;
	private boolean vibrate;
	/**
	 * Volume applied to both channels, on MediaPlayer's 0 to 1 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Vibration length in milliseconds at the start of each recording.
	 */
	private static final long VIBRATE_DURATION = 200L;
	private MediaPlayer mediaplayer_beep;// 发音器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view setup is not done here; message 0 posted at the end runs init and initData
		// after onCreate has returned.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_write);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();// 统计

		spinfo = new SharedPreferencesInfo(this);

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes disable the beep, so recordings then start with
		// vibration only.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

		// Message 0 is sent only here, so categories are requested once per activity instance.
		handler.sendEmptyMessage(0);
	}

	/**
	 * 初始化声音
	 */
	private void initBeepSound() {
		// Builds the beep player at most once; on an IOException the field is set back to null,
		// and playBeepSoundAndVibrate then skips the sound.
		if (playBeep && mediaplayer_beep == null) {
			// play on the music stream
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaplayer_beep = new MediaPlayer();
			mediaplayer_beep.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer_beep.setOnCompletionListener(beepListener);

			// A raw resource sits inside the package file, so the player needs the descriptor
			// together with the start offset and length to find it.
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.ef24);
			try {
				mediaplayer_beep.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor can be closed as soon as setDataSource has returned.
				file.close();
				mediaplayer_beep.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				// Prepared synchronously here, so start() in playBeepSoundAndVibrate plays at once
				// without waiting.
				mediaplayer_beep.prepare();
			} catch (IOException e) {
				mediaplayer_beep = null;
			}
		}
	}

	/**
	 * 播放声音
	 */
	private void playBeepSoundAndVibrate() {
		// Called at the start of each recording; sound and vibration are gated independently.
		if (playBeep && mediaplayer_beep != null) {
			mediaplayer_beep.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * 当声音播放完毕时触发,让声音指针指向声音的起始位置
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding on completion lets the next start() play the beep from the beginning
			// again.
			mediaPlayer.seekTo(0);
		}
	};

	// 初始化控件
	private void init() {
		// Every clickable view registers this activity, so all taps are dispatched through onClick
		// by view id.
		ibt_back = findViewById(R.id.ibt_back);
		ibt_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_ask_write);

		layout_type = findViewById(R.id.layout_type);
		layout_type.setOnClickListener(this);
		tv_type = (TextView) findViewById(R.id.tv_type);
		// Starts in the "no category" state that onClick rejects.
		tv_type.setTag(TYPE_NULL);
		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		layout_input_way = findViewById(R.id.layout_input_way);
		ibt_input_way = (ImageView) findViewById(R.id.ibt_input_way);
		ibt_input_way.setOnClickListener(this);
		ibt_keyboard = (ImageView) findViewById(R.id.ibt_keyboard);
		ibt_keyboard.setOnClickListener(this);
		ibt_microphone = (ImageView) findViewById(R.id.ibt_microphone);
		ibt_microphone.setOnClickListener(this);
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		layout_microphone = findViewById(R.id.layout_microphone);
		mMicroProgressBar_record = (MicroProgressBar) findViewById(R.id.mpb);
		mMicroProgressBar_record.setProgressColor(getResources().getColor(
				R.color.blue1));
		mMicroProgressBar_record.setProgressBackgroundColor(getResources()
				.getColor(R.color.gray6));
		mMicroProgressBar_record.setMarkerEnabled(false);
		// 设置录音的进度条
		animate(mMicroProgressBar_record, null, 1f, 200);
		iv_voice_left = (ImageView) findViewById(R.id.iv_voice_left);
		iv_voice_right = (ImageView) findViewById(R.id.iv_voice_right);
		ibt_record = (ImageButton) findViewById(R.id.ibt_record);
		// Press-and-hold recording: ACTION_DOWN starts only from READY, and ACTION_UP or
		// ACTION_CANCEL stops only while ING. A cancel, such as the gesture being taken by a
		// parent view, still ends the recording.
		ibt_record.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With no SD card the toast is shown for every touch event delivered, and the
				// recording state never changes.
				if (!Tools.hasSdcard()) {
					Toast.makeText(AskWriteActivity.this,
							getResources()
									.getString(R.string.hint_no_sdcard_torecord),
							Toast.LENGTH_SHORT).show();
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (RECORD_STATE == RECORD_READY) {
							startRecord();
						}
						Log.v("ACTION_DOWN", "ACTION_DOWN");
						break;
					case MotionEvent.ACTION_UP:
						if (RECORD_STATE == RECORD_ING) {
							stopRecord();
						}
						Log.v("ACTION_UP", "ACTION_UP");
						break;
					case MotionEvent.ACTION_MOVE:
						Log.v("ACTION_MOVE", "ACTION_MOVE");
						break;
					case MotionEvent.ACTION_CANCEL:
						if (RECORD_STATE == RECORD_ING) {
							stopRecord();
						}
						Log.v("ACTION_CANCEL", "ACTION_CANCEL");
						break;
					default:
						break;
					}
				}
				// Consuming every event is what makes the matching ACTION_UP and ACTION_CANCEL
				// reach this listener after ACTION_DOWN.
				return true;
			}
		});
		layout_player = findViewById(R.id.layout_player);
		mMicroProgressBar_player = (MicroProgressBar) findViewById(R.id.mpb_player);
		mMicroProgressBar_player.setProgressColor(getResources().getColor(
				R.color.blue1));
		mMicroProgressBar_player.setProgressBackgroundColor(getResources()
				.getColor(R.color.gray6));
		mMicroProgressBar_player.setMarkerEnabled(false);
		// 设置播放时的进度条
		animate(mMicroProgressBar_player, null, 1f, 200);
		ibt_player = (ImageButton) findViewById(R.id.ibt_player);
		ibt_player.setOnClickListener(this);
		bt_record_cancel = (Button) findViewById(R.id.bt_record_cancel);
		bt_record_rerecording = (Button) findViewById(R.id.bt_record_rerecording);
		bt_record_cancel.setOnClickListener(this);
		bt_record_rerecording.setOnClickListener(this);
		tv_recode_time = (TextView) findViewById(R.id.tv_recode_time);
		// recodeTime is 0 here, so the label starts at zero seconds.
		tv_recode_time.setText(recodeTime + "″");
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
	}

	private void animate(final MicroProgressBar progressBar,
			final AnimatorListener listener) {
		// Picks a random target in the range [0, 2) and a 3000 ms duration, then hands both to the
		// four-argument overload.
		final float progress = (float) (Math.random() * 2);
		int duration = 3000;

		animate(progressBar, listener, progress, duration);

	}

	/**
	 * Animates the bar's "progress" property to the target and sets the marker to the same target.
	 * The end listener pins the exact final value, and an optional extra listener is attached
	 * after the built-in one.
	 */
	private void animate(final MicroProgressBar progressBar,
			final AnimatorListener listener, final float progress,
			final int duration) {

		// ObjectAnimator finds the setter from the property name "progress", so MicroProgressBar
		// must keep a public setProgress(float), or the animation fails at run time.
		mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress",
				progress);
		mProgressBarAnimator.setDuration(duration);

		mProgressBarAnimator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Writes the exact target once the animation ends, so the bar finishes on the
				// intended value.
				progressBar.setProgress(progress);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		if (listener != null) {
			mProgressBarAnimator.addListener(listener);
		}
		mProgressBarAnimator.reverse();
		mProgressBarAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {

						// Pushes each animated value to the bar by hand, as well as through the
						// property setter.
						progressBar.setProgress((Float) (animation
								.getAnimatedValue()));

					}
				});
		progressBar.setMarkerProgress(progress);

		mProgressBarAnimator.start();

	}

	/**
	 * 加载数据
	 */
	private void initData() {
		// 查看是否有网络
		NetworkState ns = new NetworkState(this);
		// With no network only a toast is shown; data_fenlei stays empty and the category popup
		// opens with no entries.
		if (ns.isNetworkConnected()) {// 有网络
			// While isloading is true, the keyboard and microphone buttons are ignored; message 1
			// or 2 clears it.
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// 请求数据
			new Thread(get_fenlei).start();
		} else {// 没有网络
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 后台返回键
	 */
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibt_back:
			finish();
			break;
		case R.id.bt_submit:
			// 判断当前输入方式
			if (ibt_input_way.isSelected()) {// 录音
				// 判断当前录音状态
				if (RECORD_STATE == RECORD_ING) {// 正在录音
					stopRecord();
				} else if (RECORD_STATE == RECORD_PLAY_ING) {// 播放录音
					stopPlay();
				}
				// Only a settled clip marks the question as audio; stopRecord drops back to READY
				// if the clip was under one second. In the READY state is_audio keeps its earlier
				// value.
				if (RECORD_STATE == RECORD_PLAY_READY) {
					is_audio = true;
				}
			} else {// 键盘输入
				is_audio = false;
			}

			// Checks run in this order and stop at the first failure: category chosen, trimmed
			// title not empty, trimmed title at most 25 characters. A 26-character title is
			// rejected.
			if (tv_type.getTag().toString().equals(TYPE_NULL)) {// 无类别
				Toast.makeText(this, getResources().getString(R.string.ask_wirte_type), Toast.LENGTH_SHORT).show();
				return;
			}
			if (et_title.getText().toString().trim().equals("")) {// 无标题
				Toast.makeText(this,
						getResources().getString(R.string.hint_write_title),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (et_title.getText().toString().trim().length() > 25) {// 标题大于25字
				Toast.makeText(
						this,
						getResources().getString(
								R.string.hint_write_title_over25),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Blocks a second add_que; only messages 5 and 8 enable the button again, and the
			// success paths finish the activity.
			bt_submit.setEnabled(false);
			// 提交问题
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// 请求数据
			new Thread(add_que).start();

			break;
		case R.id.layout_type:// 选择分类
			showCombo(v);
			break;
		case R.id.ibt_input_way:// 选择输入方式
			// 判断当前是否选中默认
			if (ibt_input_way.isSelected()) {// 弹出可选项
				// 判断当前录音状态
				if (RECORD_STATE == RECORD_ING) {// 正在录音
					stopRecord();
				} else if (RECORD_STATE == RECORD_PLAY_ING) {// 播放录音
					stopPlay();
				}
				switchInputWay(INPUT_BY_KEYBOARD);
			} else {// 选中输入方式
				// 显示麦克风
				readyRecord();
				switchInputWay(INPUT_BY_MICROPHONE);
			}
			break;
		case R.id.ibt_keyboard:// 键盘
			if (!isloading) {
				switchInputWay(INPUT_BY_KEYBOARD);
			}
			break;
		case R.id.ibt_microphone:// 麦克风
			if (!isloading) {
				switchInputWay(INPUT_BY_MICROPHONE);
			}
			break;
		// Cancel stops playback, resets the recorder state, then returns to keyboard mode unless a
		// load is running; in that case it stays in microphone mode in the READY state.
		case R.id.bt_record_cancel:// 取消
			if (RECORD_STATE == RECORD_PLAY_ING) {
				stopPlay();
			}
			readyRecord();
			if (!isloading) {
				switchInputWay(INPUT_BY_KEYBOARD);
			}
			break;
		case R.id.ibt_player:// 播放录音
			switch (RECORD_STATE) {
			case RECORD_PLAY_READY:// 即将播放录音
				// The clip length in whole seconds becomes the progress duration in milliseconds;
				// a 7-second clip animates the bar over 7000 ms.
				startPlay(recodeTime * 1000);
				break;
			case RECORD_PLAY_ING:// 停止播放录音
				stopPlay();
				break;
			default:
				break;
			}
			break;
		case R.id.bt_record_rerecording:// 重新录制
			if (RECORD_STATE == RECORD_PLAY_ING) {
				stopPlay();
			}
			readyRecord();
			break;
		}
	}

	// 录音，录音准备
	private final int RECORD_READY = 0;
	// 录音，录音中
	private final int RECORD_ING = 1;
	// 录音，录音结束
	private final int RECORD_PLAY_READY = 2;
	// 录音，播放中
	private final int RECORD_PLAY_ING = 3;

	// 当前录音状态
	private volatile int RECORD_STATE;
	/**
	 * Last amplitude sampled by the timer thread and read by setDialogImage on the UI thread;
	 * volatile, like RECORD_STATE and recodeTime, because both threads touch it.
	 */
	private volatile double voiceValue = 0.0;// 音量大小
	/**
	 * Whole seconds recorded; the timer thread adds one for every five 200 ms ticks. update_que
	 * sends it as the audio duration.
	 */
	private volatile int recodeTime = 0; // 录音时长
	/**
	 * Upper limit in seconds (59); the timer thread forces a stop when recodeTime reaches it.
	 */
	private int MAX_TIME = 59;
	/**
	 * Lower limit in seconds; stopRecord rejects a clip shorter than this.
	 */
	private int MIX_TIME = 1;
	/**
	 * True from a successful start() of mediaPlayer until completion or stopPlay.
	 */
	private boolean playState = false;

	/**
	 * One fixed file name, so each new recording deletes and replaces the previous clip.
	 */
	private String micro_name = "voice.amr";

	private AudioRecorder mr;
	/**
	 * Counts 200 ms ticks toward the next whole second.
	 */
	private int count = 0;

	/**
	 * 录音准备
	 */
	private void readyRecord() {
		// Resets to READY, shows the record layout, hides the player and progress bar, and zeroes
		// the time.
		RECORD_STATE = RECORD_READY;
		tv_hint.setText(getResources().getString(R.string.hint_longclick_record));
		layout_microphone.setVisibility(View.VISIBLE);
		layout_player.setVisibility(View.GONE);
		mMicroProgressBar_record.setVisibility(View.GONE);
		recodeTime = 0;
		tv_recode_time.setText(recodeTime + "″");
	}

	/**
	 * 开始录音
	 */
	private void startRecord() {
		// The order matters: beep, set state ING, start the 59000 ms bar (MAX_TIME times 1000) so
		// it fills exactly at the cap, delete the old file, start the recorder, and only then
		// start the timer thread.
		playBeepSoundAndVibrate();// 播放声音
		RECORD_STATE = RECORD_ING;
		tv_hint.setText(getResources().getString(R.string.hint_longclick_record));
		mMicroProgressBar_record.setVisibility(View.VISIBLE);
		mMicroProgressBar_record.setProgress(0);
		animate(mMicroProgressBar_record, null, 1f, MAX_TIME * 1000);
		mMicroProgressBar_record.setMarkerProgress(1);
		scanOldFile();
		mr = new AudioRecorder("/yingsheng2.0/micro/" + micro_name);
		try {
			mr.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
			// If the recorder fails to start, the state returns to READY before mythread is
			// reached, so no timer thread runs.
			readyRecord();
			return;
		}
		mythread();
	}

	/**
	 * 停止录音
	 */
	private void stopRecord() {
		// Setting the state first makes the timer loop exit at its next check and stops it from
		// adding another second.
		RECORD_STATE = RECORD_PLAY_READY;
		layout_microphone.setVisibility(View.GONE);
		layout_player.setVisibility(View.VISIBLE);
		ibt_player.setSelected(false);
		mMicroProgressBar_record.setVisibility(View.GONE);
		iv_voice_left.setImageResource(R.drawable.voice_left_01);
		iv_voice_right.setImageResource(R.drawable.voice_right_01);
		try {
			mr.stop();
			// The amplitude is cleared only when stop() succeeds; an IOException is only logged.
			voiceValue = 0.0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releasing within the first second leaves recodeTime at 0, which is below MIX_TIME (1),
		// so the clip is rejected and the state goes back to READY.
		if (recodeTime < MIX_TIME) {
			Toast.makeText(this, "时间太短,录音失败", Toast.LENGTH_SHORT).show();
			readyRecord();
		} else {
			tv_hint.setText(getResources().getString(R.string.hint_click_play));
			tv_recode_time.setText(recodeTime + "″");
		}
	}

	/**
	 * 开始播放录音
	 */
	@SuppressLint("NewApi")
	private void startPlay(int record_time) {
		// Updates the UI and progress bar before checking that the file exists; a missing file
		// shows a toast and goes back to READY.
		RECORD_STATE = RECORD_PLAY_ING;
		tv_hint.setText(getResources().getString(R.string.hint_click_stop));
		ibt_player.setSelected(true);
		mMicroProgressBar_player.setVisibility(View.VISIBLE);
		mMicroProgressBar_player.setProgress(0);
		animate(mMicroProgressBar_player, null, 1f, record_time);
		mMicroProgressBar_player.setMarkerProgress(1);
		tv_recode_time.setText(recodeTime + "″");
		File mRecodeFile = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/yingsheng2.0/micro/" + micro_name);
		if (mRecodeFile != null && mRecodeFile.exists() == true) {
			// When playState is still true, no second player is created.
			if (playState == false) {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = new MediaPlayer();
				try {
					// Reads from the same absolute path that was just checked for existence.
					mediaPlayer.setDataSource(getAmrPath());
					// prepare() blocks until the clip is ready, so start() plays at once.
					mediaPlayer.prepare(); // MediaPlayer 准备同步
					mediaPlayer.start();
					playState = true;
					mediaPlayer
							.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// 播放完成，修改播放状态
									if (playState) {
										playState = false;
										RECORD_STATE = RECORD_PLAY_READY;
										tv_hint.setText(getResources()
												.getString(R.string.hint_click_play));
										ibt_player.setSelected(false);
										mMicroProgressBar_player
												.setVisibility(View.GONE);
									}
								}
							});// 注册一个事件处理器
					/* 播放时监听 timedText文件 */
					mediaPlayer
							.setOnTimedTextListener(new OnTimedTextListener() {
								@Override
								public void onTimedText(MediaPlayer mp,
										TimedText text) {
								}
							});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(this, "获取录音文件失败,请重新录制", Toast.LENGTH_SHORT).show();
			readyRecord();
		}
	}

	/**
	 * 停止播放录音
	 */
	private void stopPlay() {
		// Stops the player only while it is still playing, but clears playState either way; the
		// player object stays for startPlay or onDestroy to release.
		RECORD_STATE = RECORD_PLAY_READY;
		tv_hint.setText(getResources().getString(R.string.hint_click_play));
		ibt_player.setSelected(false);
		mMicroProgressBar_player.setVisibility(View.GONE);
		if (playState) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playState = false;
			} else {
				playState = false;
			}
		}
	}

	/**
	 * 删除老的录音文件
	 */
	private void scanOldFile() {
		// Deletes the previous clip so the recorder starts a fresh file.
		File file = new File(Environment.getExternalStorageDirectory(),
				"/yingsheng2.0/micro/" + micro_name);
		if (file.exists()) {
			file.delete();
		}
	}

	private String getAmrPath() {
		// Same external-storage location that scanOldFile clears and upload_path points to.
		File file = new File(Environment.getExternalStorageDirectory(),
				"/yingsheng2.0/micro/" + micro_name);
		return file.getAbsolutePath();
	}

	/**
	 * 启动录音计时线程
	 */
	private void mythread() {
		// A new thread for each recording; the previous one ends once RECORD_STATE is no longer
		// ING.
		recordThread = new Thread(ImgThread);
		recordThread.start();
	}

	private Thread recordThread;
	/**
	 * Ticks every 200 ms while ING: every fifth tick adds a second, and each tick samples the
	 * amplitude and posts message 1 to refresh the meter. After about 25 ticks, recodeTime is 5.
	 */
	private Runnable ImgThread = new Runnable() {
		public void run() {
			count = 0;
			recodeTime = 0;
			while (RECORD_STATE == RECORD_ING) {
				// At the 59-second cap the loop no longer sleeps and posts message 0 on each pass,
				// until the UI thread changes the state and the loop ends.
				if (recodeTime >= MAX_TIME && MAX_TIME != 0) {
					imgHandle.sendEmptyMessage(0);
				} else {
					try {
						Thread.sleep(200);
						count++;
						// If the state changed during the sleep, the fifth tick is not counted as
						// a second.
						if (count == 5 && RECORD_STATE == RECORD_ING) { // 松手后不再计时：显示和上传的时长一致
							count = 0;
							recodeTime++;
							Log.v("add", recodeTime + "");
						}
						if (RECORD_STATE == RECORD_ING) {
							// Sampled only while still ING, after the sleep, so the recorder is
							// not read after stop.
							voiceValue = mr.getAmplitude();
							imgHandle.sendEmptyMessage(1);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Created when the activity instance is built, on the main thread, so its messages run on
		// the UI thread even though ImgThread posts them from its own thread.
		Handler imgHandle = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// The state check makes the repeated cap messages harmless: only the first one
					// stops the recorder.
					if (RECORD_STATE == RECORD_ING) {
						RECORD_STATE = RECORD_PLAY_READY;
						layout_microphone.setVisibility(View.GONE);
						layout_player.setVisibility(View.VISIBLE);
						ibt_player.setSelected(false);
						mMicroProgressBar_record.setVisibility(View.GONE);
						iv_voice_left.setImageResource(R.drawable.voice_left_01);
						iv_voice_right
								.setImageResource(R.drawable.voice_right_01);
						try {
							mr.stop();
							voiceValue = 0.0;
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Uses the literal 1, equal to MIX_TIME, as the minimum clip length in
						// seconds.
						if (recodeTime < 1) {// 录音时长小于1秒
							Toast.makeText(AskWriteActivity.this,
									"时间太短,录音失败", Toast.LENGTH_SHORT).show();
							readyRecord();
						} else {// 录音结束
							tv_hint.setText(getResources().getString(R.string.hint_click_play));
							tv_recode_time.setText(recodeTime + "″");
						}
					}
					break;
				case 1:
					setDialogImage();
					break;
				}
			};
		};
	};

	/**
	 * 分贝的显示
	 */
	private void setDialogImage() {
		// Updates the seconds label, then maps the amplitude to one of 16 image pairs using rising
		// thresholds. For example, 3000 falls between 2600 and 3800 and shows level 06.
		tv_recode_time.setText(recodeTime + "″");
		if (voiceValue < 200.0) {
			iv_voice_left.setImageResource(R.drawable.voice_left_01);
			iv_voice_right.setImageResource(R.drawable.voice_right_01);
		} else if (voiceValue > 200.0 && voiceValue < 400) {
			iv_voice_left.setImageResource(R.drawable.voice_left_02);
			iv_voice_right.setImageResource(R.drawable.voice_right_02);
		} else if (voiceValue > 400.0 && voiceValue < 800) {
			iv_voice_left.setImageResource(R.drawable.voice_left_03);
			iv_voice_right.setImageResource(R.drawable.voice_right_03);
		} else if (voiceValue > 800.0 && voiceValue < 1600) {
			iv_voice_left.setImageResource(R.drawable.voice_left_04);
			iv_voice_right.setImageResource(R.drawable.voice_right_04);
		} else if (voiceValue > 1600.0 && voiceValue < 2600) {
			iv_voice_left.setImageResource(R.drawable.voice_left_05);
			iv_voice_right.setImageResource(R.drawable.voice_right_05);
		} else if (voiceValue > 2600.0 && voiceValue < 3800) {
			iv_voice_left.setImageResource(R.drawable.voice_left_06);
			iv_voice_right.setImageResource(R.drawable.voice_right_06);
		} else if (voiceValue > 3800.0 && voiceValue < 5000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_07);
			iv_voice_right.setImageResource(R.drawable.voice_right_07);
		} else if (voiceValue > 5000.0 && voiceValue < 6400) {
			iv_voice_left.setImageResource(R.drawable.voice_left_08);
			iv_voice_right.setImageResource(R.drawable.voice_right_08);
		} else if (voiceValue > 6400.0 && voiceValue < 8000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_09);
			iv_voice_right.setImageResource(R.drawable.voice_right_09);
		} else if (voiceValue > 8000.0 && voiceValue < 10000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_10);
			iv_voice_right.setImageResource(R.drawable.voice_right_10);
		} else if (voiceValue > 10000.0 && voiceValue < 14000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_11);
			iv_voice_right.setImageResource(R.drawable.voice_right_11);
		} else if (voiceValue > 14000.0 && voiceValue < 17000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_12);
			iv_voice_right.setImageResource(R.drawable.voice_right_12);
		} else if (voiceValue > 17000.0 && voiceValue < 20000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_13);
			iv_voice_right.setImageResource(R.drawable.voice_right_13);
		} else if (voiceValue > 20000.0 && voiceValue < 24000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_14);
			iv_voice_right.setImageResource(R.drawable.voice_right_14);
		} else if (voiceValue > 24000.0 && voiceValue < 28000) {
			iv_voice_left.setImageResource(R.drawable.voice_left_15);
			iv_voice_right.setImageResource(R.drawable.voice_right_15);
		} else if (voiceValue > 28000.0) {
			iv_voice_left.setImageResource(R.drawable.voice_left_16);
			iv_voice_right.setImageResource(R.drawable.voice_right_16);
		}
	}

	/**
	 * switchInputWay matches on the literals 0 and 1, which equal these two values.
	 */
	private final int INPUT_BY_KEYBOARD = 0;// 默认的键盘输入模式
	private final int INPUT_BY_MICROPHONE = 1;// 麦克风输入模式

	/**
	 * 切换输入方式
	 * 
	 * @param type
	 *            0-键盘 1-麦克风
	 */
	private void switchInputWay(int type) {
		// Hides the mode chooser and shows the toggle. Its selected state records the mode and is
		// what onClick reads at submit; RECORD_STATE itself is not changed here.
		layout_input_way.setVisibility(View.GONE);
		ibt_input_way.setVisibility(View.VISIBLE);
		switch (type) {
		case 0:// 键盘
			ibt_input_way.setSelected(false);
			et_content.setVisibility(View.VISIBLE);
			layout_microphone.setVisibility(View.GONE);
			// Microphone mode also hides the player, so the record layout comes back even if a
			// clip exists.
			layout_player.setVisibility(View.GONE);
			tv_hint.setVisibility(View.GONE);
			tv_recode_time.setVisibility(View.GONE);
			break;
		case 1:// 麦克风
			ibt_input_way.setSelected(true);
			et_content.setVisibility(View.GONE);
			layout_microphone.setVisibility(View.VISIBLE);
			layout_player.setVisibility(View.GONE);
			tv_hint.setVisibility(View.VISIBLE);
			tv_recode_time.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Code parsed from the upload response; 1 means success.
	 */
	private int upload_state;// 上传录音状态
	/**
	 * The "msg" field of the response: the stored audio address on success, or an error text that
	 * message 10 shows as a toast.
	 */
	private String upload_back_url = "";// 返回的录音地址
	private File file;

	/**
	 * Same absolute path that getAmrPath builds.
	 */
	private String upload_path = Environment.getExternalStorageDirectory()
			+ "/yingsheng2.0/micro/voice.amr";
	/**
	 * Multipart upload of the clip, with que_id as fileId, so it must run after add_que has set
	 * que_id. It reports 9 on success, 10 if the server rejects it, and 12 on any exception,
	 * including a response that is not JSON.
	 */
	Runnable upload = new Runnable() {
		@Override
		public void run() {
			file = new File(upload_path);
			// 设置请求参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("key", "YS.Upload.Vcode");
			params.put("uploadType", "QAUIDO");
			params.put("fileId", que_id);
			// 设置传输的文件
			Map<String, File> files = new HashMap<String, File>();
			files.put("uploadfile", file);

			try {
				String request = UploadUtil.post(
						"http://upload.service.example/AskUpload.ashx", params,
						files);
				JSONObject json = new JSONObject(request);
				upload_state = json.getInt("code");
				upload_back_url = json.getString("msg");
				if (upload_state == 1) {// 上传成功
					handler.sendEmptyMessage(9);
				} else {// 上传失败
					handler.sendEmptyMessage(10);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(12);
			}
		}
	};

	// 消息处理
	Handler handler = new Handler() {
		// Runs on the main thread and drives the flow through message codes: 0 setup, 1 and 2
		// category load, 3 category tap, 4 and 5 question created or failed, 6 and 7 points
		// result, 8 login expired, 9 and 10 upload result, 11 and 12 update result.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 初始化加载
				init();
				initData();
				break;
			case 1:// 数据加载成功
				// Appends to the list the adapter already shares; adapter_combo is null until the
				// popup has been opened once.
				data_fenlei.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				if (adapter_combo != null) {
					adapter_combo.refresh(data_fenlei);
				}
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				break;
			case 2:// 数据加载失败
				isloading = false;
				pb_loading.setVisibility(View.GONE);

				break;
			case 3:// 选择类别
				int position = (Integer) msg.obj;
				// A count of "0" means the first-level category has no children and is chosen
				// directly; otherwise it is highlighted and its children fill the second list.
				if (position < data_fenlei.size()) {
					String count = data_fenlei.get(position).get("count");
					if (count.equals("0")) {// 可以选择
						tv_type.setTextColor(getResources().getColor(
								R.color.ask_text_black));
						tv_type.setText(data_fenlei.get(position).get("name")
								.toString());
						tv_type.setTag(data_fenlei.get(position).get("id")
								.toString());
						if (popup_window != null)
							popup_window.dismiss();
					} else {// 展开pop
						adapter_combo.setSelected(position);
						adapter_combo.notifyDataSetInvalidated();
						lv_popup_item2.setVisibility(View.VISIBLE);
						adapter_combo2.refresh(data_fenlei.get(position));
					}
				}
				break;
			case 4:// 提交问题成功

				Fileconfig.IS_ASK_HOME = true;
				Fileconfig.IS_ASK_CENTER = true;

				// The audio upload runs only with an SD card present and a settled clip; otherwise
				// the flow goes straight to points.
				if (!Tools.hasSdcard() || !is_audio){// 没有sd卡或者不是语音输入
					// 加积分
					new Thread(add_jifen_que).start();
				} else {
					// 提交录音
					new Thread(upload).start();
				}
				break;
			case 5:// 提交问题失败,弹出提示
				bt_submit.setEnabled(true);
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				String message = (String) msg.obj;
				Toast.makeText(AskWriteActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			case 6:// 积分成功
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// New total is the stored total plus the granted points, e.g. 120 + 5 = 125; the
				// "$" in the success text is replaced by the granted amount.
				long new_fen = Long.parseLong(spinfo.loadString("userfen"))
						+ add_fen;
				spinfo.saveString("userfen", new_fen + "");
			  Toast.makeText(AskWriteActivity.this, getResources().getString(R.string.hint_write_success) + "," + getResources().getString(R.string.hint_reply_jifen_success).replace("$", add_fen+""), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("id", que_id);
				// Both points outcomes return code 11 with the question id and finish, because the
				// question already exists on the server by then.
				setResult(11, intent);
				finish();
				break;
			case 7:// 积分失败
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				String msg_jifen = (String) msg.obj;
				// Several failure paths send message 7 without an object, which leads to the
				// generic "points failed" text.
				if (msg_jifen == null || msg_jifen.equals("")) {// 出错
					 Toast.makeText(AskWriteActivity.this, getResources().getString(R.string.hint_write_success)+","+getResources().getString(R.string.hint_reply_jifen_fail), Toast.LENGTH_SHORT).show();
				} else {// 未认证手机
					 Toast.makeText(AskWriteActivity.this, getResources().getString(R.string.hint_write_success), Toast.LENGTH_SHORT).show();
				}
				Intent intent_jifen = new Intent();
				intent_jifen.putExtra("id", que_id);
				setResult(11, intent_jifen);
				finish();
				break;
			case 8:// 登录过时,重新登录
				bt_submit.setEnabled(true);
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskWriteActivity.this, getResources().getString(R.string.hint_write_fail)+getResources().getString(R.string.hint_login_again), Toast.LENGTH_SHORT)
						.show();
				// Clears the login flag and opens the login screen while keeping this one open,
				// with submit enabled again.
				spinfo.saveBoolean("is_login", false);
				startActivity(new Intent(AskWriteActivity.this,
						LoginActivity.class));
				break;
			case 9:
				// 修改问题
				new Thread(update_que).start();
				break;
			case 10:
				// 直接加积分
				new Thread(add_jifen_que).start();
				// The toast text is the server's "msg" from the rejected upload.
				Toast.makeText(AskWriteActivity.this, upload_back_url,
						Toast.LENGTH_SHORT).show();
				break;
			case 11:// 提交问题成功
					// 加积分
				new Thread(add_jifen_que).start();
				break;
			case 12:// 上传语音失败，直接加积分
				new Thread(add_jifen_que).start();
				Toast.makeText(AskWriteActivity.this, "上传语音失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Read and written only on the main thread.
	 */
	private boolean isloading = false;
	/**
	 * Each entry holds "id", "name", "count", and "idN"/"nameN" for each N below count.
	 */
	private ArrayList<HashMap<String, String>> data_fenlei = new ArrayList<HashMap<String, String>>();

	/**
	 * 获取分类
	 */
	Runnable get_fenlei = new Runnable() {
		// Requests the category list once, then builds two levels in two passes. Example: A (id 3,
		// parent 0) with B (id 7) and C (id 8) under it becomes {id:3, name:A, id0:7, name0:B,
		// id1:8, name1:C, count:2}. Entries below the second level are not included.
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.category.list");
				Map<String, Object> kv = new HashMap<String, Object>();
				// 添加参数
				req.addParam("qry", kv);
				// This request is executed without the login token; the question calls pass it.
				arh.execute();
				// 获取返回的数据
				ActionResponse res = req.response();
				if (res != null) {
					ActionResult rsCats = res.getResult("cats");
					ArrayList<HashMap<String, String>> fenlei1 = new ArrayList<HashMap<String, String>>();
					ArrayList<HashMap<String, String>> fenlei2 = new ArrayList<HashMap<String, String>>();
					// 设置第一级
					for (int i = 0; i < rsCats.count(); i++) {
						if (rsCats.getMap(i).get("parentId").equals("0")) {// 第一级
							HashMap<String, String> hashmap_fenlei1 = new HashMap<String, String>();
							hashmap_fenlei1.put("id", rsCats.getMap(i)
									.get("catId").toString());
							hashmap_fenlei1.put("name", rsCats.getMap(i)
									.get("catName").toString());
							fenlei1.add(hashmap_fenlei1);
						}
					}
					// 设置第二级
					for (int i = 0; i < fenlei1.size(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("id", fenlei1.get(i).get("id"));
						hashmap.put("name", fenlei1.get(i).get("name"));
						int item_count = 0;
						for (int j = 0; j < rsCats.count(); j++) {
							if (rsCats.getMap(j).get("parentId")
									.equals(fenlei1.get(i).get("id").toString())) {
								// 第一级下的第二级
								hashmap.put("id" + item_count, rsCats.getMap(j)
										.get("catId").toString());
								hashmap.put("name" + item_count,
										rsCats.getMap(j).get("catName")
												.toString());
								item_count++;
							}
						}
						// 当前数组的长度
						hashmap.put("count", item_count + "");
						fenlei2.add(hashmap);
					}
					// An empty first level counts as a failure, and message 2 only hides the
					// spinner.
					if (fenlei2.size() == 0) {// 加载失败
						handler.sendEmptyMessage(2);
					} else {// 加载成功
						Message msg = new Message();
						msg.what = 1;
						msg.obj = fenlei2;
						handler.sendMessage(msg);
					}
				} else {// 加载失败
					handler.sendEmptyMessage(2);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Set by onClick at submit time; read by message 4 and by update_que.
	 */
	private boolean is_audio = false;// 是否是录音
	/**
	 * Stays "0" until add_que succeeds; upload and update_que send it as the question id.
	 */
	private String que_id = "0";// 新建的问题id，这个为了取得语音路径

	/**
	 * 提交问题
	 */
	Runnable add_que = new Runnable() {
		// Sends the category, title and content with the login token. A null response is treated
		// as an expired login (8), no or empty results as a failure with the server's message (5),
		// and any exception as a failure with a generic text (5).
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.question.add");
				Map<String, Object> kv = new HashMap<String, Object>();
				// 添加参数
				kv.put("catId", Long.parseLong(tv_type.getTag().toString()));
				kv.put("title", et_title.getText().toString().trim());
				kv.put("content", et_content.getText().toString().trim());
				req.addParam("que", kv);
				arh.execute(spinfo.loadString("token"));
				// 获取返回的数据
				ActionResponse res = req.response();
				if (res == null) {// 登录过时
					handler.sendEmptyMessage(8);
				} else {
					ActionResult rsQues = res.getResult("ques");
					if (rsQues == null) {// 提交失败
						Message msg = new Message();
						msg.obj = res.message();
						msg.what = 5;
						handler.sendMessage(msg);
					} else {
						// 问题id
						if (rsQues.count() > 0) {// 提交成功
							// The first returned row carries the new question id that the voice
							// upload and update depend on.
							que_id = rsQues.getMap(0).get("queId").toString();
							handler.sendEmptyMessage(4);
						} else {
							Message msg = new Message();
							msg.obj = res.message();
							msg.what = 5;
							handler.sendMessage(msg);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = getResources().getString(R.string.hint_write_fail);
				msg.what = 5;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * 更新问题为语音
	 */
	Runnable update_que = new Runnable() {
		// Attaches the uploaded audio address and duration to the question already created. Status
		// 1 leads to message 11 and anything else to 12; both end in the points request, so a
		// failed update does not stop the submit.
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.question.update");
				Map<String, Object> kv = new HashMap<String, Object>();
				// 添加参数
				kv.put("queId", que_id);
				kv.put("isAudio", is_audio);
				kv.put("audioUrl", upload_back_url);
				kv.put("audioDuration", recodeTime);
				req.addParam("que", kv);
				arh.execute(spinfo.loadString("token"));
				// 获取返回的数据
				ActionResponse res = req.response();
				if (res == null) {// 登录过时
					handler.sendEmptyMessage(8);
				} else {
					ActionResult rsQues = res.getResult("ques");
					if (rsQues == null) {// 提交失败
						Message msg = new Message();
						msg.obj = res.message();
						msg.what = 5;
						handler.sendMessage(msg);
					} else {
						// Reads the first row only for logging.
						Log.v("rsQues", rsQues.getMap(0).toString());
						if (res.statusCode() == 1) {
							handler.sendEmptyMessage(11);
						} else {
							handler.sendEmptyMessage(12);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(12);
			}
		}
	};

	/**
	 * 提交问题,加积分
	 */
	Runnable add_jifen_que = new Runnable() {
		// Requests the points for asking. A result of 1 stores the granted amount and sends 6;
		// every other outcome, including a non-numeric stored user id or an exception, sends 7.
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi
						.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("act_name", "问吧提问");
				params.put("jifen_id", "6");
				params.put("money", "0");
				params.put("session_key", spinfo.loadString("token"));
				// 用户名
				params.put("user_name", spinfo.loadString("username"));
				// 用户ID
				params.put("userid", Integer.parseInt(spinfo
						.loadString("userdate")));
				// 应用ID
				params.put("app_id", "YOUR_APP_ID");
				// 签名
				params.put("sign", baseApi.generateSignWithChinese(params));
				// 把参数传入里面
				ApiResponse res = orderApi
						.addUserJiFen(params, spinfo.loadString("token"));

				if (res != null) {
					// 判断结果对象的操作动作是否成功
					if (res.actSucc()) {
						// 取到结果对象
						HashMap<String, Object> AddUserJiFen = (HashMap<String, Object>) res
								.getResult("AddUserJiFen");
						Log.v("AddUserJiFen", AddUserJiFen.toString());

						// 获取结果操作状态
						if (Integer
								.parseInt(AddUserJiFen.get("result").toString()) == 1) {// 加积分成功
							add_fen = Long.parseLong(AddUserJiFen.get("obj")
									.toString());
							handler.sendEmptyMessage(6);
						} else {// 加积分失败
							Message msg = new Message();
							msg.what = 7;
							// This server text makes message 7 show the plain success toast and
							// not the points-failed text.
							msg.obj = AddUserJiFen.get("msg").toString();
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(7);
					}
				} else {
					handler.sendEmptyMessage(7);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(7);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Ends any recording or playback through the normal paths, then releases both players and
		// sets them to null so no later check uses them.
		super.onDestroy();
		// 判断当前录音状态
		if (RECORD_STATE == RECORD_ING) {// 正在录音
			stopRecord();
		} else if (RECORD_STATE == RECORD_PLAY_ING) {// 播放录音
			stopPlay();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mediaplayer_beep != null) {
			mediaplayer_beep.release();
			mediaplayer_beep = null;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics agents' timing of this screen; onPause ends it.
		StatService.onResume(this);
		MobclickAgent.onResume(this);// 统计时长
	}

	@Override
	public void onPause() {
		// Leaving the screen ends a recording through stopRecord, so a clip of at least one second
		// is kept and can still be submitted.
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
		// 判断当前录音状态
		if (RECORD_STATE == RECORD_ING) {// 正在录音
			stopRecord();
		} else if (RECORD_STATE == RECORD_PLAY_ING) {// 播放录音
			stopPlay();
		}
	}

	/**
	 * 展开分类
	 * 
	 * @param v
	 */
	private void showCombo(View v) {
		// The popup and both lists are built only once. Every call then hides the second list,
		// clears the first-level highlight and shows the popup below the tapped view.
		if (popup_window == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view_combo = mLayoutInflater.inflate(
					R.layout.activity_ask_write_popup, null);
			lv_popup_item = (ListView) view_combo
					.findViewById(R.id.lv_popup_combo);
			adapter_combo = new WriteAdapter(AskWriteActivity.this,
					data_fenlei, handler);
			lv_popup_item.setAdapter(adapter_combo);

			lv_popup_item2 = (ListView) view_combo
					.findViewById(R.id.lv_popup_combo2);
			// An initial map with count "0", so the second-level adapter has data before any
			// first-level choice.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("count", "0");
			map.put("name0", "0");
			adapter_combo2 = new Write2Adapter(AskWriteActivity.this, map);
			lv_popup_item2.setAdapter(adapter_combo2);

			// Row N of the second list reads the keys "nameN" and "idN" from the current map.
			lv_popup_item2.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					tv_type.setTextColor(getResources().getColor(
							R.color.ask_text_black));
					tv_type.setText(adapter_combo2.getData().get("name"
							+ position).toString());
					tv_type.setTag(adapter_combo2.getData().get("id" + position).toString());
					if (popup_window != null)
						popup_window.dismiss();
				}
			});
			float parent_y = v.getY();
			Log.v("parent_y", parent_y + "");
			int pop_width = GetApplicationMessage.screenWidth(this);
			// Popup height is the screen height minus 245 dp converted to pixels, at full screen
			// width.
			int pop_height = GetApplicationMessage.screenHeight(this)
					- GetApplicationMessage.dip2px(this, 245.0F);
			popup_window = new PopupWindow(view_combo, pop_width, pop_height);
		}
		lv_popup_item2.setVisibility(View.GONE);
		adapter_combo.setSelected(-1);
		adapter_combo.notifyDataSetInvalidated();
		popup_window.setFocusable(true);
		popup_window.setOutsideTouchable(true);
		// A non-null background lets touches outside the popup dismiss it on some platform levels.
		popup_window.setBackgroundDrawable(new BitmapDrawable());
		popup_window.showAsDropDown(v, 0, 0);
	}
}
