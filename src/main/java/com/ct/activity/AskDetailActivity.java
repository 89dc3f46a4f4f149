/*
 * Shows one question and its paged answers, fetching each piece on a background thread and handing
 * every result back to the handler as a numbered message that updates the views. onCreate posts
 * message 0, which builds the views and starts get_fenlei; its category map lets get_data (message
 * 10) render the question through message 1, which then starts get_ans at page 1. Scrolling to the
 * bottom raises pageno and fetches the next page, gated by isloading, mEnableFlag, hasnext and
 * is_playing. One shared MediaPlayer plays either the question's audio or an answer's, with a beep
 * and a vibration at start and end. The owner of the question can delete it, and other users can
 * open the review screen.
 */
package com.ct.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.Fileconfig;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.AnswerAdapter;
import com.cn.melritra.control.AskScrollView;
import com.cn.melritra.control.ListViewForScrollView;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

/**
 * One onClick switch serves every view that init registers with this listener: back, write,
 * question audio, delete and review.
 */
public class AskDetailActivity extends Activity implements View.OnClickListener {

	private ImageButton ibt_back, ibt_write;
	private TextView tv_no_answer, tv_top_username, tv_top_title, tv_top_content, tv_line, tv_top_fenlei, tv_top_time,
			tv_audio_time;

	private ProgressBar pb_loading;
	private ImageView iv_loudspeaker, iv_top_face, iv_audio_state;

	private View layout_top, layout_audio, layout_ask_delete, layout_ask_review;
	private String user_id, user_name, title, content, cat_name, created, id;
	/**
	 * -2 means no audio has been chosen yet, -1 means the question's own audio, and 0 or more is
	 * the index in data of the answer being played. stop() and play send no animation message
	 * while the value is still -2.
	 */
	private int playing_audio_number = -2;
	/**
	 * Set by play before buffering starts, and cleared on completion, on failure or by stop().
	 * While it is true, the scroll listener will not load more answers.
	 */
	private boolean is_playing = false;
	private AnimationDrawable animation_drawable;
	private Bitmap face_image;

	private MediaPlayer mediaplayer_beepStart, mediaplayer_beepEnd;
	/**
	 * Both beep flags become false when the ringer is not in normal mode. vibrate is assigned only
	 * in onCreate, where it is set to true.
	 */
	private boolean playBeepStart, playBeepEnd, vibrate;
	/**
	 * Applied to both channels of both beep players.
	 */
	private static final float BEEP_VOLUME = 0.1f;
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Rewinds a beep player after it finishes, so the next start() replays the sound from the
	 * beginning without preparing it again.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_detail);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		// The question id used by get_data, get_ans and delete_thread, and forwarded to the review
		// screen.
		id = this.getIntent().getStringExtra("id");
		spinfo = new SharedPreferencesInfo(this);
		playBeepStart = true;
		playBeepEnd = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn both beeps off. The vibration still happens.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeepStart = false;
			playBeepEnd = false;
		}
		initBeepSoundStart();
		initBeepSoundEnd();
		vibrate = true;
		// Setup is deferred to message 0, so init, initListView and initData run on the handler's
		// thread after onCreate returns.
		handler.sendEmptyMessage(0);

	}

	/**
	 * Creates and prepares the start-beep player only once, from raw resource b42. If an
	 * IOException occurs the field is reset to null, so playBeepSoundAndVibrateStart skips the
	 * sound but still vibrates.
	 */
	private void initBeepSoundStart() {
		if (playBeepStart && mediaplayer_beepStart == null) {
			// Use the media volume stream
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaplayer_beepStart = new MediaPlayer();
			mediaplayer_beepStart.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer_beepStart.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.b42);
			try {
				mediaplayer_beepStart.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				file.close();
				mediaplayer_beepStart.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaplayer_beepStart.prepare();
			} catch (IOException e) {
				mediaplayer_beepStart = null;
			}
		}
	}

	/**
	 * Called from the play thread before each playback begins.
	 */
	private void playBeepSoundAndVibrateStart() {
		if (playBeepStart && mediaplayer_beepStart != null) {
			mediaplayer_beepStart.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * Same setup as the start beep, but uses raw resource b44 and the mediaplayer_beepEnd field.
	 */
	private void initBeepSoundEnd() {
		if (playBeepEnd && mediaplayer_beepEnd == null) {
			// Use the media volume stream
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaplayer_beepEnd = new MediaPlayer();
			mediaplayer_beepEnd.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer_beepEnd.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.b44);
			try {
				mediaplayer_beepEnd.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaplayer_beepEnd.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaplayer_beepEnd.prepare();
			} catch (IOException e) {
				mediaplayer_beepEnd = null;
			}
		}
	}

	/**
	 * Called when playback completes and from stop(), so the end beep also sounds when playback is
	 * cut short.
	 */
	private void playBeepSoundAndVibrateEnd() {
		if (playBeepEnd && mediaplayer_beepEnd != null) {
			mediaplayer_beepEnd.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
	@SuppressLint("NewApi")
	private void init() {
		ibt_back = (ImageButton) findViewById(R.id.ibt_back);
		ibt_back.setOnClickListener(this);
		ibt_write = (ImageButton) findViewById(R.id.ibt_write);
		ibt_write.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_ask_detail);
		tv_no_answer = (TextView) findViewById(R.id.tv_no_answer);
		// 顶部问题布局
		layout_top = findViewById(R.id.layout_top);
		iv_top_face = (ImageView) findViewById(R.id.iv_top_face);
		tv_top_username = (TextView) findViewById(R.id.tv_top_username);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_content = (TextView) findViewById(R.id.tv_top_content);
		layout_audio = findViewById(R.id.layout_audio);
		layout_audio.setOnClickListener(this);
		iv_loudspeaker = (ImageView) findViewById(R.id.iv_loudspeaker);
		tv_audio_time = (TextView) findViewById(R.id.tv_audio_time);
		iv_audio_state = (ImageView) findViewById(R.id.iv_audio_state);
		mediaPlayer = new MediaPlayer();
		// This listener only logs each timed-text event.
		mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			@Override
			public void onTimedText(MediaPlayer mp, TimedText text) {
				Log.v("text", "" + text);
			}
		});
		tv_line = (TextView) findViewById(R.id.tv_line);
		tv_top_fenlei = (TextView) findViewById(R.id.tv_top_fenlei);
		tv_top_time = (TextView) findViewById(R.id.tv_top_time);
		layout_ask_delete = findViewById(R.id.layout_ask_delete);
		layout_ask_delete.setOnClickListener(this);
		layout_ask_review = findViewById(R.id.layout_ask_review);
		layout_ask_review.setOnClickListener(this);
		// 答案列表
		sv_ask_ans = (AskScrollView) findViewById(R.id.sv_ask_ans);
		// This listener drives the loading of further answer pages.
		sv_ask_ans.setScrollChangedListener(mScrollChangedListener);
	}

	/**
	 * Both widths are overwritten in initListView from the screen width. These starting values
	 * only hold until then.
	 */
	private int audio_width_max = 720;
	private int audio_width_min = 100;

	private void initListView() {
		lvfsv_ask_detail = (ListViewForScrollView) findViewById(R.id.lvfsv_ask_detail);
		// Example: on a 720 px wide screen at density 2, max = 720 - 80 = 640 px and min = 240 px.
		audio_width_max = GetApplicationMessage.screenWidth(this) - GetApplicationMessage.dip2px(this, 40);
		audio_width_min = GetApplicationMessage.dip2px(this, 120);
		// The adapter shares the data list and this handler. Case 14 expects msg.obj to be an
		// Integer index into data.
		adapter = new AnswerAdapter(this, data, audio_width_min, audio_width_max, handler);
		footer = LayoutInflater.from(this).inflate(R.layout.layout_footer_loading, null);
		footer.setVisibility(View.GONE);
		tv_loading_type = (TextView) footer.findViewById(R.id.tv_loading_type);
		tv_loading_time = (TextView) footer.findViewById(R.id.tv_loading_time);
		// The footer is added before setAdapter and is not selectable. It stays hidden until a
		// full page of answers is held.
		lvfsv_ask_detail.addFooterView(footer, null, false);
		lvfsv_ask_detail.setAdapter(adapter);
	}

	/**
	 * Starts the chain only when a network is connected. Otherwise it shows a toast and leaves the
	 * question header hidden.
	 */
	private void initData() {
		if (new NetworkState(this).isNetworkConnected()) {
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_fenlei).start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	/**
	 * Every view change that follows a worker thread's result happens here. Each msg.what value is
	 * one step or outcome of a load, playback or delete.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The first pass, which builds the views and starts fetching categories.
			case 0:
				init();
				initListView();
				initData();
				break;
			// The question has loaded. If user_id matches the stored "userdate" (ignoring case),
			// the delete action is shown; otherwise the review action is shown.
			case 1:
				// 设置问题布局显示
				layout_top.setVisibility(View.VISIBLE);
				if (user_id.equalsIgnoreCase(spinfo.loadString("userdate"))) {
					layout_ask_delete.setVisibility(View.VISIBLE);
				} else {
					layout_ask_review.setVisibility(View.VISIBLE);
				}
				iv_top_face.setImageBitmap(face_image);
				tv_top_username.setText(user_name);
				tv_top_title.setText(title);
				tv_top_content.setText(content);
				if (is_audio) {
					tv_audio_time.setTextColor(getResources().getColor(R.color.green6));
					String str_time = "";
					// Formats the label from seconds. For example, 75 gives "1′15″" and 42 gives
					// "42″", because minutes appear only when non-zero.
					if (audio_time_que / 60 != 0) {
						str_time += (audio_time_que / 60 + "′");
					}
					str_time += (audio_time_que % 60 + "″");
					tv_audio_time.setText(str_time);
					ViewGroup.LayoutParams params = layout_audio.getLayoutParams();
					// Audio of 60 seconds or more fills the maximum width. Shorter audio is scaled
					// between min and max: with min 240, max 640 and 30 s, the width is 400 × 0.5
					// + 240 = 440 px.
					if (audio_time_que / 60 >= 1) {
						params.width = audio_width_max;
					} else {
						params.width = (int) ((audio_width_max - audio_width_min) * ((double) (audio_time_que % 60)
								/ (double) 60)) + audio_width_min;
					}
					layout_audio.setLayoutParams(params);
					iv_audio_state.setImageDrawable(getResources().getDrawable(R.drawable.roundness_red));
					layout_audio.setVisibility(View.VISIBLE);
					tv_top_content.setVisibility(View.GONE);
					tv_line.setVisibility(View.GONE);
				} else {
					layout_audio.setVisibility(View.GONE);
					// Empty text content hides both the text view and its divider line.
					if (content.equals("")) {
						tv_top_content.setVisibility(View.GONE);
						tv_line.setVisibility(View.GONE);
					} else {
						tv_top_content.setVisibility(View.VISIBLE);
						tv_line.setVisibility(View.VISIBLE);
					}
				}
				tv_top_fenlei.setText(cat_name);
				tv_top_time.setText(created);
				// 开始
				pageno = 1;
				new Thread(get_ans).start();
				break;
			// The question request failed, either through a null response or an exception.
			case 2:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_get_que_fail),
						Toast.LENGTH_SHORT).show();
				break;
			// A page was appended. The footer shows only when at least pagesize (10) answers are
			// held, which hints that more may exist. mEnableFlag is set back so scrolling can load
			// again.
			case 3:
				if (data.size() >= pagesize && data.size() > 0) {
					footer.setVisibility(View.VISIBLE);
				} else {
					footer.setVisibility(View.GONE);
				}
				tv_loading_type.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time
						.setText(getResources().getString(R.string.ask_footer_time) + AskDetailActivity.this.system_date);
				mEnableFlag = true;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter.refresh(data);
				if (data.size() != 0) {
					tv_no_answer.setVisibility(View.GONE);
				}
				break;
			// The answer request failed or produced no rows. pageno is decremented to undo the
			// increment made before the request, and the empty notice appears if no answers are
			// held.
			case 4:
				if (data.size() >= pagesize && data.size() > 0) {
					footer.setVisibility(View.VISIBLE);
				} else {
					footer.setVisibility(View.GONE);
				}
				tv_loading_type.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time
						.setText(getResources().getString(R.string.ask_footer_time) + AskDetailActivity.this.system_date);
				mEnableFlag = true;
				pageno--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (data.size() == 0) {
					tv_no_answer.setVisibility(View.VISIBLE);
				}
				break;
			// An empty page arrived while answers were already listed. hasnext becomes false,
			// which stops scroll loading until message 9 resets it.
			case 5:
				footer.setVisibility(View.GONE);
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				hasnext = false;
				Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT)
						.show();
				break;
			// The question was deleted. Both Fileconfig flags are set and this screen closes.
			case 6:
				Fileconfig.IS_ASK_HOME = true;
				Fileconfig.IS_ASK_CENTER = true;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				AskDetailActivity.this.finish();
				Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_delete_success),
						Toast.LENGTH_SHORT).show();
				break;
			// A null delete response is handled as an expired login: is_login is cleared and the
			// login screen opens.
			case 7:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskDetailActivity.this,
						getResources().getString(R.string.hint_delete_fail) + getResources().getString(
								R.string.hint_login_again),
						Toast.LENGTH_SHORT).show();
				spinfo.saveBoolean("is_login", false);
				startActivity(new Intent(AskDetailActivity.this, LoginActivity.class));
				break;
			// The response carried no "ques" result. Both action layouts are hidden and the
			// no-question text is shown.
			case 8:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				layout_ask_delete.setVisibility(View.GONE);
				layout_ask_review.setVisibility(View.GONE);
				tv_no_answer.setVisibility(View.VISIBLE);
				tv_no_answer.setText(getResources().getString(R.string.hint_no_que));
				break;
			// Reloads all answers from page 1 after the review screen returns result 11. It clears
			// the list and resets hasnext first.
			case 9:
				isloading = true;
				pb_loading.setVisibility(View.VISIBLE);
				pageno = 1;
				hasnext = true;
				footer.setVisibility(View.GONE);
				data.clear();
				adapter.refresh(data);
				new Thread(get_ans).start();
				break;
			// The category map is ready, so the question itself is fetched next.
			case 10:
				new Thread(get_data).start();
				break;
			case 11:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_get_catname_fail),
						Toast.LENGTH_SHORT).show();
				break;
			// Playback is starting. The loudspeaker animation and the white colours apply only to
			// the question's audio (-1).
			case 12:
				footer.setVisibility(View.GONE);
				if (playing_audio_number == -1) {
					iv_loudspeaker.setImageResource(R.drawable.loudspeaker_animation);
					animation_drawable = (AnimationDrawable) iv_loudspeaker.getDrawable();
					animation_drawable.start();
					tv_audio_time.setTextColor(getResources().getColor(R.color.white));
					iv_audio_state.setImageDrawable(getResources().getDrawable(R.drawable.roundness_white));
				}
				break;
			// Stops the question's loudspeaker animation and shows the static icon again.
			case 13:
				iv_loudspeaker.setImageResource(R.drawable.loudspeaker_animation);
				animation_drawable = (AnimationDrawable) iv_loudspeaker.getDrawable();
				animation_drawable.stop();
				iv_loudspeaker.setImageResource(R.drawable.loudspeaker0);
				break;
			// Switches to an answer's audio. If the question's audio was selected its animation is
			// stopped, the row index is recorded, and that row's "audiourl" is played.
			case 14:
				final int audio_position = (Integer) msg.obj;
				if (playing_audio_number == -1) {
					iv_loudspeaker.setImageResource(R.drawable.loudspeaker_animation);
					animation_drawable = (AnimationDrawable) iv_loudspeaker.getDrawable();
					animation_drawable.stop();
					iv_loudspeaker.setImageResource(R.drawable.loudspeaker0);
				}
				playing_audio_number = audio_position;
				audio_url = data.get(audio_position).get("audiourl").toString();
				new Thread(play).start();
				break;
			// Playback ended or failed for an answer, so the adapter stops its row animation.
			case 15:
				adapter.stopAnimation();
				break;
			}
		};
	};

	/** 上拉加载更多 */
	boolean mEnableFlag = true;

	private int SCROLL_Y = 0;
	private ListViewForScrollView lvfsv_ask_detail;
	private TextView tv_loading_type, tv_loading_time;
	private AnswerAdapter adapter;
	private View footer;
	private AskScrollView sv_ask_ans;
	/**
	 * The bottom counts as reached when y + visible height is at least the content height. For
	 * example, with height 1000, content 2500 and y 1500, the sum 2500 qualifies. pageno is raised
	 * before the request, which starts one second later.
	 */
	private AskScrollView.ScrollChangedListener mScrollChangedListener = new AskScrollView.ScrollChangedListener() {
		public void onScrollChanged(int y) {
			int height = sv_ask_ans.getHeight();
			int scrollViewMeasuredHeight = sv_ask_ans.getChildAt(0).getMeasuredHeight();
			SCROLL_Y = y;
			if (y + height >= scrollViewMeasuredHeight && data.size() > 0 && mEnableFlag && !isloading && hasnext && !is_playing) {
				mEnableFlag = false;
				footer.setVisibility(View.VISIBLE);
				tv_loading_type.setText(getResources().getString(R.string.ask_footer_loading));
				isloading = true;
				pb_loading.setVisibility(View.VISIBLE);
				pageno++;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new Thread(get_ans).start();
					}
				}, 1000);
			}
		}
	};
	/** 获取问题数据 */

	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the stored "userdate" that is compared with the question owner, the "token" sent with
	 * delete, and the "is_login" flag.
	 */
	private SharedPreferencesInfo spinfo;
	/**
	 * The date of the last successful answer fetch, formatted as yyyy-MM-dd and shown in the
	 * footer.
	 */
	private String system_date;
	
	/**
	 * Fetches the category id-to-name map first, because get_data looks up cat_name in
	 * data_fenlei. An empty list, a null response or an exception ends the chain with message 11.
	 */
	Runnable get_fenlei = new Runnable() {

		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.category.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				arh.execute();
				ActionResponse res = req.response();
				if (res != null) {

					ActionResult rsCats = res.getResult("cats");
					// Cleared before refilling, so a second run keeps no stale categories.
					data_fenlei.clear();
					// Maps catId to catName. If an id repeats, its later name wins.
					for (int i = 0; i < rsCats.count(); i++) {
						data_fenlei.put(rsCats.getMap(i).get("catId").toString(), rsCats.getMap(i).get("catName")
								.toString());
					}
					if (data_fenlei.size() == 0) {
						handler.sendEmptyMessage(11);
					} else {
						handler.sendEmptyMessage(10);
					}
				} else {
					handler.sendEmptyMessage(11);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(11);
			}

		}

	};
	/**
	 * Category names keyed by catId, read by get_data to fill cat_name.
	 */
	private HashMap<String, String> data_fenlei = new HashMap<String, String>();
	/**
	 * The question's audio URL, copied into audio_url when the question's audio view is clicked.
	 */
	private String audio_url_que = "";
	private boolean isloading = false;
	/**
	 * Question audio length, treated as seconds by the duration label and width logic in case 1.
	 */
	private int audio_time_que = 0;
	private boolean is_audio = false;
	
	/**
	 * Fetches the question with its author through ask.question.get and stores its fields for case
	 * 1. A null response sends message 2 and a missing "ques" result sends 8. Any exception,
	 * including a missing field, also sends 2.
	 */
	Runnable get_data = new Runnable() {

		@Override
		public void run() {

			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.question.get");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("queId", id);
				mapQry.put("getUser", true);
				req.addParam("que", mapQry);
				arh.execute();
				ActionResponse res = req.response();
				if (res == null) {
					handler.sendEmptyMessage(2);
				} else {
					ActionResult rsQues = res.getResult("ques");
					if (rsQues == null) {
						handler.sendEmptyMessage(8);
					} else {
						Log.v("rsQues", rsQues.getMap(0).toString());
						ActionResult rsUsers = res.getResult("users");
						user_id = rsQues.getMap(0).get("userId").toString();
						// The avatar is downloaded here at 150×150, so case 1 only has to set the
						// bitmap.
						face_image = GetApplicationMessage.getHttpOriginalBitmap(GetApplicationMessage.CreatCourseImageUrl(user_id, 150, 150, 6));
						user_name = rsUsers.getMap(0).get("userName").toString();
						title = rsQues.getMap(0).get("title").toString();
						content = rsQues.getMap(0).get("content").toString();
						// Null when the question's catId is missing from data_fenlei.
						cat_name = data_fenlei.get(rsQues.getMap(0).get("catId").toString());
						// Keeps only the first 10 characters of the timestamp. A shorter value
						// throws, and the catch below reports it with message 2.
						created = rsQues.getMap(0).get("created").toString().substring(0, 10);
						// Unboxing here throws if isAudio is absent or not a Boolean, which ends
						// in message 2.
						is_audio = (Boolean) rsQues.getMap(0).get("isAudio");
						if (is_audio) {
							audio_url_que = rsQues.getMap(0).get("audioUrl").toString();
							// A non-numeric duration throws NumberFormatException, which also ends
							// in message 2.
							audio_time_que = Integer.parseInt(rsQues.getMap(0).get("audioDuration").toString());
						}
						if (rsQues.count() > 0) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};
	/**
	 * pageno is the 1-based page sent as pageNo, pagesize is the rows requested per page, and
	 * hasnext allows further scroll loads.
	 */
	private int pageno = 0;
	private int pagesize = 10;
	private boolean hasnext = true;
	/**
	 * Requests one page of answers with their authors and appends each answer to data as a string
	 * map. The keys are id, path, username, created, group_id, content, isaudio, audiourl and
	 * audioduration.
	 */
	Runnable get_ans = new Runnable() {

		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.answer.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("queId", id);
				mapQry.put("pageSize", pagesize);
				mapQry.put("pageNo", pageno);
				mapQry.put("getUser", true);
				req.addParam("qry", mapQry);
				arh.execute();
				ActionResponse res = req.response();
				if (res == null) {
					handler.sendEmptyMessage(4);
				} else {
					ActionResult rsAnss = res.getResult("anss");
					ActionResult rsUsers = res.getResult("users"); 
					
					// Maps each userId to its userName and groupId, looked up per answer. An
					// answer whose author is not in "users" gets null for both fields.
					HashMap<String, String> user_hashmap = new HashMap<String, String>();
					HashMap<String, String> group_hashmap = new HashMap<String, String>();
					if (null != rsUsers) {
						Log.v("rsUsers.count", rsUsers.count()+"");
						for (int i = 0; i < rsUsers.count(); i++) {
							Log.v("rsUsers", rsUsers.getMap(i).toString());
							user_hashmap.put(rsUsers.getMap(i).get("userId").toString(), rsUsers.getMap(i).get("userName").toString());
							group_hashmap.put(rsUsers.getMap(i).get("userId").toString(), rsUsers.getMap(i).get("groupId").toString());
						}
					}
					
					
					// An empty page while answers are already held means the end has been reached.
					// An empty first page falls through and ends in message 4 through the size
					// check below.
					if (rsAnss.count() == 0 && data.size() != 0) {
						handler.sendEmptyMessage(5);
					} else {
						for (int i = 0; i < rsAnss.count(); i++) {
							Log.v("rsAnss", rsAnss.getMap(0).toString());
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("id", rsAnss.getMap(i).get("ansId").toString());
							hashmap.put("path",GetApplicationMessage.CreatCourseImageUrl(rsAnss.getMap(i).get("userId").toString(), 150, 150, 6));
							hashmap.put("username", user_hashmap.get(rsAnss.getMap(i).get("userId").toString()));
							hashmap.put("created", rsAnss.getMap(i).get("created").toString());
							hashmap.put("group_id", group_hashmap.get(rsAnss.getMap(i).get("userId").toString()));
							hashmap.put("content", rsAnss.getMap(i).get("content").toString());
							hashmap.put("isaudio", rsAnss.getMap(i).get("isAudio").toString());
							hashmap.put("audiourl", rsAnss.getMap(i).get("audioUrl").toString());
							hashmap.put("audioduration", rsAnss.getMap(i).get("audioDuration").toString());
							// Rows are appended on this worker thread. The adapter only sees them
							// when message 3 calls refresh.
							data.add(hashmap);
						}
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						system_date = sDateFormat.format(new Date());
						if (data.size() == 0) {
							handler.sendEmptyMessage(4);
						} else {
							handler.sendEmptyMessage(3);
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
		}
	};
	/**
	 * Sends ask.question.delete with the stored token. A non-null response sends message 6 and a
	 * null one sends 7. An exception only resets loading and shows a toast, without the re-login
	 * that 7 performs.
	 */
	Runnable delete_thread = new Runnable() {

		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.question.delete");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("queId", id);
				req.addParam("que", mapQry);
				arh.execute(spinfo.loadString("token"));
				ActionResponse res = req.response();
				if (res == null) {
					handler.sendEmptyMessage(7);
				} else {
					handler.sendEmptyMessage(6);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					@Override
					public void run() {
						isloading = false;
						pb_loading.setVisibility(View.GONE);
						Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_delete_fail),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};
	/**
	 * Shared by the question's audio and every answer's audio. It is created in init and released
	 * in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Set on the UI thread just before a play thread starts.
	 */
	private String audio_url = "";
	/**
	 * The synchronized run lets two play threads perform their setup one after another rather than
	 * interleaved. reset() ends any current playback, and prepare() blocks this thread while the
	 * source buffers.
	 */
	Runnable play = new Runnable() {
		@Override
		public synchronized void run() {
			try {
				playBeepSoundAndVibrateStart();
				// Message 12 is sent before buffering, so the animation runs while prepare()
				// waits.
				handler.sendEmptyMessage(12);
				is_playing = true;
				mediaPlayer.reset(); // 重置为初始状态
				mediaPlayer.setDataSource(audio_url);// 设置数据源
				mediaPlayer.prepare();// 缓冲
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Sounds the end beep and shows the footer again when more pages may
						// exist. The animation to stop is chosen by playing_audio_number at the
						// moment playback completes.
						playBeepSoundAndVibrateEnd();
						is_playing = false;
						if (hasnext) {
							if (data.size() >= pagesize && data.size() > 0) {
								footer.setVisibility(View.VISIBLE);
							} else {
								footer.setVisibility(View.GONE);
							}
						}

						if (playing_audio_number == -1) {
							handler.sendEmptyMessage(13);
						} else if (playing_audio_number > -1) {
							handler.sendEmptyMessage(15);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				is_playing = false;
				if (playing_audio_number == -1) {
					handler.sendEmptyMessage(13);
				} else if (playing_audio_number > -1) {
					handler.sendEmptyMessage(15);
				}
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Selects the question's audio. If an answer's audio was selected, its row animation is
		// stopped first.
		case R.id.layout_audio:
			if (playing_audio_number > -1) {
				handler.sendEmptyMessage(15);
			}
			playing_audio_number = -1;
			audio_url = audio_url_que;
			new Thread(play).start();
			break;
		case R.id.ibt_back:
			finish();
			break;
		// A logged-in user opens the answer editor with request 1. Otherwise the login screen
		// opens with request 0.
		case R.id.ibt_write:
			if (spinfo.loadBoolean("is_login")) {
				Intent intent = new Intent(AskDetailActivity.this, AskWriteActivity.class);
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_nologin),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AskDetailActivity.this, LoginActivity.class);
				startActivityForResult(intent, 0);
			}
			break;
		// Stops playback before showing the custom confirmation dialog. Only "yes" starts
		// delete_thread.
		case R.id.layout_ask_delete:
			// 删除
			stop();
			// 弹窗
			AlertDialog dialog = new AlertDialog.Builder(AskDetailActivity.this).create();
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_dialog_style_01);
			// 设置控件
			TextView tv_title = (TextView) window.findViewById(R.id.tv_title_alertdialog);
			tv_title.setText(getResources().getString(R.string.hint_delete_ask_title));
			TextView tv_desc = (TextView) window.findViewById(R.id.tv_desc_alertdialog);
			tv_desc.setText(getResources().getString(R.string.hint_delete_ask_message));
			Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
			one.setText(getResources().getString(R.string.hint_yes));
			one.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					new Thread(delete_thread).start();
					dialog.dismiss();
				}
			});
			Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
			two.setText(getResources().getString(R.string.hint_no));
			two.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
				}
			});
			break;
		// Stops playback first. While a load is running only a toast appears; otherwise the review
		// screen opens with request 2.
		case R.id.layout_ask_review:
			stop();
			if (spinfo.loadBoolean("is_login")) {
				if (isloading) {
					Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_loading),
							Toast.LENGTH_SHORT).show();
				}else {
					Intent intent_review = new Intent(AskDetailActivity.this, AskDetailReview.class);
					intent_review.putExtra("id", id);
					startActivityForResult(intent_review, 2);
				}
				
			} else {
				Toast.makeText(AskDetailActivity.this, getResources().getString(R.string.hint_nologin),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AskDetailActivity.this, LoginActivity.class);
				startActivityForResult(intent, 0);
			}
			break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// After login, decides again whether to show delete or review. The empty catch absorbs the
		// failure when user_id has not been loaded.
		case 0:
			try {
				if (user_id.equalsIgnoreCase(spinfo.loadString("userdate"))) {
					layout_ask_delete.setVisibility(View.VISIBLE);
					layout_ask_review.setVisibility(View.GONE);
				} else {
					layout_ask_review.setVisibility(View.VISIBLE);
					layout_ask_delete.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			break;
		// Result 11 from the editor opens a new detail screen for the returned id.
		case 1:
			if (resultCode == 11 && null != data) {
				try {
					Intent intent = new Intent(AskDetailActivity.this, AskDetailActivity.class);
					intent.putExtra("id", data.getStringExtra("id"));
					startActivity(intent);
				} catch (Exception e) {
				}
			}
			break;
		// Result 11 from the review screen reloads the answers through message 9.
		case 2:
			if (resultCode == 11) {
				handler.sendEmptyMessage(9);
			}
			break;

		}
	}

	/**
	 * Acts only while audio is playing. It queues the message that stops the animation, sounds the
	 * end beep, then stops the player.
	 */
	private void stop() {
		if (mediaPlayer.isPlaying()) {
			if (playing_audio_number == -1) {
				handler.sendEmptyMessage(13);
			} else if (playing_audio_number > -1) {
				handler.sendEmptyMessage(15);
			}
			playBeepSoundAndVibrateEnd();
			mediaPlayer.stop();
			is_playing = false;
		}
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	/**
	 * Stops playback, so audio does not continue after the screen is left.
	 */
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
		stop();
	}

	/**
	 * Stops playback before releasing the player. The beep players are checked for null because
	 * they stay null when the ringer was not in normal mode or preparation failed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
		mediaPlayer.release();
		if (mediaplayer_beepStart != null) {
			mediaplayer_beepStart.release();
		}
		if (mediaplayer_beepEnd != null) {
			mediaplayer_beepEnd.release();
		}
	}

}
