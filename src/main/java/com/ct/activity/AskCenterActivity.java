/*
 * Shows the signed-in user's question-and-answer centre: a header with avatar, name and
 * question/answer counts, and a two-page pager holding the user's own questions and the answers
 * list, all inside one vertical scroll view. Network work runs in Runnables on plain threads, and
 * each Runnable reports back by sending a numbered message to the Handler, which updates views on
 * the main thread. Startup is a chain: message 0 builds the views, initData fetches categories,
 * message 16 fetches user counts, and message 3 loads question page 1; the answers page loads only
 * when it is first selected. Loaders share isloading, mEnableFlag, the page counters and the data
 * lists. Answers with audio are streamed through one MediaPlayer, framed by a start and an end
 * beep plus vibration.
 */
package com.ct.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.Fileconfig;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.AskCenterAnsAdapter;
import com.cn.melritra.control.AskCenterQueAdapter;
import com.cn.melritra.control.AskScrollView;
import com.cn.melritra.control.ListViewForScrollView;
import com.cn.melritra.control.ViewPagerForScrollView;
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

public class AskCenterActivity extends Activity implements View.OnClickListener {

	// ===========================================================
	// Constants
	// ===========================================================
	
	// 播放开始提示音
	private boolean playBeepStart;
	// 播放结束提示音
	private boolean playBeepEnd;
	/**
	 * Passed as both left and right volume to the beep players, on the 0.0 to 1.0 scale relative
	 * to the music stream volume.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Vibration length in milliseconds for each start or end beep.
	 */
	private static final long VIBRATE_DURATION = 200L;
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	// 页面跳转
	private ImageButton ibt_back;
	private Button bt_tab_ask;
	private Button bt_tab_new;
	
	// 写提问
	private ImageButton ibt_write;
	
	/**
	 * Set to true in onCreate; while true, each start or end beep call also vibrates, even when
	 * the ringer mode has disabled the beep sounds.
	 */
	private boolean vibrate;
	
	/**
	 * Source of the stored username, token, "userdate" and "is_login" values used by this screen.
	 */
	private SharedPreferencesInfo spinfo;
	
	// 音频播放
	private boolean is_playing = false;
	
	// 提示音
	private MediaPlayer mediaplayer_beepStart;
	private MediaPlayer mediaplayer_beepEnd;
	
	/**
	 * Shared by both beep players; rewinding to 0 on completion lets the already prepared player
	 * be started again without preparing it a second time.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_center);
		// /加入activity
		MyApplication.getInstance().addActivity(this);
		//统计推送消息打开量-----起步调用
		PushAgent.getInstance(this).onAppStart();
		
		spinfo = new SharedPreferencesInfo(this);
		
		// Beeps default to on and are switched off below when the phone is in silent or vibrate
		// mode.
		playBeepStart = true;
		playBeepEnd = true;

		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeepStart = false;
			playBeepEnd = false;
		}

		// Must come after the ringer check, because both init methods do nothing when their play
		// flag is false.
		initBeepSoundStart();
		initBeepSoundEnd();
		
		vibrate = true;
		
		// View setup is handed to the Handler, so it runs on the main thread as a queued message
		// after onCreate returns.
		handler.sendEmptyMessage(0);
		
	}
	
	/**
	 * Prepares the start beep once; the null check makes repeat calls no-ops, and if loading fails
	 * the player is set back to null so the play method skips the sound.
	 */
	private void initBeepSoundStart()
	{
		if (playBeepStart && mediaplayer_beepStart == null) {
			// Play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaplayer_beepStart = new MediaPlayer();
			mediaplayer_beepStart.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer_beepStart.setOnCompletionListener(beepListener);

			// The raw resource sits inside the package, so it is opened as a descriptor plus start
			// offset and length rather than as a path.
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.b42);
			try {
				mediaplayer_beepStart.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The caller owns the descriptor and may close it once setDataSource has returned.
				file.close();
				mediaplayer_beepStart.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				// Synchronous prepare is acceptable here because the source is a small local
				// resource.
				mediaplayer_beepStart.prepare();
			} catch (IOException e) {
				mediaplayer_beepStart = null;
			}
		}
	}
	
	/**
	 * Called from the play Runnable just before an answer's audio is streamed; the sound needs
	 * both the flag and a prepared player, while the vibration depends only on vibrate.
	 */
	private void playBeepSoundAndVibrateStart()
	{
		if (playBeepStart && mediaplayer_beepStart != null) {
			mediaplayer_beepStart.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
	
	/**
	 * Same as initBeepSoundStart but for the end beep, using its own player so start and end
	 * sounds can overlap.
	 */
	private void initBeepSoundEnd()
	{
		if (playBeepEnd && mediaplayer_beepEnd == null) {
			// Play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaplayer_beepEnd = new MediaPlayer();
			mediaplayer_beepEnd.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer_beepEnd.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.b44);
			try {
				mediaplayer_beepEnd.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaplayer_beepEnd.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaplayer_beepEnd.prepare();
			} catch (IOException e) {
				mediaplayer_beepEnd = null;
			}
		}
	}
	
	/**
	 * Called when answer playback completes and from stop() when playback is cut short.
	 */
	private void playBeepSoundAndVibrateEnd()
	{
		if (playBeepEnd && mediaplayer_beepEnd != null) {
			mediaplayer_beepEnd.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
	
	/**
	 * Suppresses lint's API-level warning for the timed-text listener used below.
	 */
	@SuppressLint("NewApi")
	private void init()
	{
		
		// The answer-audio player is created here; stop(), onPause and onDestroy all use it, so
		// they depend on message 0 having run init first.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			
			@Override
			public void onTimedText(MediaPlayer mp, TimedText text) {
				Log.v("text", text+"");
			}
		});
		
		// Every button and header area is routed to this activity's onClick switch.
		ibt_back = (ImageButton) findViewById(R.id.ibt_back);
		ibt_back.setOnClickListener(this);
		bt_tab_ask = (Button) findViewById(R.id.bt_tab_ask);
		bt_tab_ask.setOnClickListener(this);
		bt_tab_new = (Button) findViewById(R.id.bt_tab_new);
		bt_tab_new.setOnClickListener(this);
		ibt_write = (ImageButton) findViewById(R.id.ibt_write);
		ibt_write.setOnClickListener(this);
		
		sv_ask_center = (AskScrollView) findViewById(R.id.sv_ask_center);
		sv_ask_center.setScrollChangedListener(mScrollChangedListener);
		pb_loading = (ProgressBar) findViewById(R.id.pb_ask_center);
		
		iv_top_face = (ImageView) findViewById(R.id.iv_top_face);
		// The avatar is fetched off the main thread; get_face answers with message 1 (bitmap
		// ready) or 2 (fallback image).
		new Thread(get_face).start();
		
		tv_top_username = (TextView) findViewById(R.id.tv_top_username);
		tv_top_username.setText(spinfo.loadString("username"));
		
		layout_login_ask = findViewById(R.id.layout_login_ask);
		layout_login_ask.setOnClickListener(this);
		layout_login_answer = findViewById(R.id.layout_login_answer);
		layout_login_answer.setOnClickListener(this);
		
		tv_center_que_count = (TextView) findViewById(R.id.tv_center_que_count);
		// Fake bold makes the paint draw a thicker stroke, so the counts look bold without a bold
		// typeface.
		TextPaint tp_que_count = tv_center_que_count.getPaint(); 		
        tp_que_count.setFakeBoldText(true);
		tv_center_ans_count = (TextView) findViewById(R.id.tv_center_ans_count);
		TextPaint tp_ans_count = tv_center_ans_count.getPaint(); 		
        tp_ans_count.setFakeBoldText(true);
		
	}
	
	/**
	 * Must run before initView, which reads view_que and view_ans from the pages inflated here.
	 */
	private void initViewPager()
	{
		vp_center = (ViewPagerForScrollView) findViewById(R.id.vpfsv_ask_center);
		
		screen_width = GetApplicationMessage.screenWidth(this);
		// Each tab is half of the screen less a 20dp margin; for a 720px screen at density 2, 20dp
		// is 40px, so the width is (720 - 40) / 2 = 340px.
		tab_width = (screen_width - GetApplicationMessage.dip2px(this, 20))/2;
		layout_tab_line = findViewById(R.id.layout_tab_line);
		ViewGroup.LayoutParams params = layout_tab_line.getLayoutParams();
		params.width = tab_width;
		layout_tab_line.setLayoutParams(params);
		
		LayoutInflater mLi = LayoutInflater.from(this);
		// Inflated with no parent because the pager adapter attaches them itself.
		view_que = mLi.inflate(R.layout.activity_ask_center_que, null);
		view_ans = mLi.inflate(R.layout.activity_ask_center_ans, null);
		
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view_que);
		views.add(view_ans);

		// A fixed two-page adapter: the same two view objects stay in the list and are re-added on
		// instantiate, so isViewFromObject can compare by identity with the view returned.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		vp_center.setAdapter(mPagerAdapter);
		vp_center.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Switching pages moves the underline by one tab width and scrolls back to the
				// top; leaving for page 0 also stops answer audio and, through message 19, the
				// adapter's animation.
				switch (arg0) {
				case 0:
					stop();
					handler.sendEmptyMessage(19);
					
					listview_que.setVisibility(View.VISIBLE);
					listview_ans.setVisibility(View.GONE);
					now_pager = 0;
					layout_tab_line.setTranslationX(0);
					sv_ask_center.smoothScrollTo(0, 0);
					break;
				case 1:
					listview_que.setVisibility(View.GONE);
					listview_ans.setVisibility(View.VISIBLE);
					now_pager = 1;
					layout_tab_line.setTranslationX(tab_width);
					sv_ask_center.smoothScrollTo(0, 0);
					// The answers page is fetched only on its first visit; messages 8, 9 and 10
					// clear is_first_run, and if another load is running the fetch is skipped
					// until the page is selected again.
					if(is_first_run && !isloading)
					{
						pageno_ans = 1;
						isloading = true;
						pb_loading.setVisibility(View.VISIBLE);
						new Thread(get_ans).start();
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		
	}
	
	/**
	 * Builds the two lists inside the pager pages; both adapters receive the Handler so rows can
	 * request messages such as 11, 14 and 18.
	 */
	private void initView()
	{
		layout_nodata_que = view_que.findViewById(R.id.layout_nodata);
		bt_write_new = (Button) view_que.findViewById(R.id.bt_write_new);
		bt_write_new.setOnClickListener(this);
		listview_que = (ListViewForScrollView) view_que.findViewById(R.id.lvfsv_center_que);
		adapter_que = new AskCenterQueAdapter(this, data_que, handler);
		
		// 初始化加载更多
		footer_que = LayoutInflater.from(this).inflate(R.layout.layout_footer_loading, null);
		footer_que.setVisibility(View.GONE);
		tv_loading_type_que = (TextView) footer_que.findViewById(R.id.tv_loading_type);
		tv_loading_time_que = (TextView) footer_que.findViewById(R.id.tv_loading_time);
				
		// The footer is added before setAdapter, which older platform versions require.
		listview_que.addFooterView(footer_que);
		
		listview_que.setAdapter(adapter_que);
		// 取消分隔线 
		listview_que.setFooterDividersEnabled(false);
		
		
		layout_nodata_ans = view_ans.findViewById(R.id.layout_nodata);
		bt_look_new = (Button) view_ans.findViewById(R.id.bt_look_new);
		bt_look_new.setOnClickListener(this);
		listview_ans = (ListViewForScrollView) view_ans.findViewById(R.id.lvfsv_center_ans);
		// Audio bar width bounds handed to the answers adapter: at most the screen width less
		// 40dp, at least 120dp.
		audio_width_max = GetApplicationMessage.screenWidth(this) - GetApplicationMessage.dip2px(this, 40);
		audio_width_min = GetApplicationMessage.dip2px(this, 120);
		adapter_ans = new AskCenterAnsAdapter(this, data_ans, audio_width_min, audio_width_max, handler);
		
		// 初始化加载更多
		footer_ans = LayoutInflater.from(this).inflate(R.layout.layout_footer_loading, null);
		footer_ans.setVisibility(View.GONE);
		tv_loading_type_ans = (TextView) footer_ans.findViewById(R.id.tv_loading_type);
		tv_loading_time_ans = (TextView) footer_ans.findViewById(R.id.tv_loading_time);
				
		listview_ans.addFooterView(footer_ans);
		
		listview_ans.setAdapter(adapter_ans);
		// 取消分隔线 
		listview_ans.setFooterDividersEnabled(false);
		
		listview_ans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks on the footer row have position equal to data_ans.size() and are ignored.
				if(position < data_ans.size())
				{
					Intent intent = new Intent(AskCenterActivity.this, AskDetailActivity.class);
					intent.putExtra("id", data_ans.get(position).get("id").toString());
					// Request code 1 returns to onActivityResult, which refreshes when the detail
					// screen set a change flag.
					startActivityForResult(intent, 1);
				}
			}
		});
	}
	
	/**
	 * 初始化接口数据
	 */
	private void initData(){
		// Without a connection only a toast is shown and the loading chain never starts.
		if(new NetworkState(this).isNetworkConnected())
		{
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// First link of the startup chain: categories, then user counts, then questions.
			new Thread(get_fenlei).start();
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Streams answer audio; created in init and released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// The two tab buttons and bt_look_new close this screen with result codes 11 or 12 for the
		// caller to act on, while both write buttons open the editor with request code 0.
		switch (v.getId()) {
		case R.id.ibt_back:
			finish();
			break;
		case R.id.ibt_write:
			startActivityForResult(new Intent(AskCenterActivity.this, AskWriteActivity.class), 0);
			break;
		case R.id.bt_tab_ask:
			Intent intent1 = new Intent();
			setResult(11, intent1);
			finish();
			break;
		case R.id.bt_tab_new:
			Intent intent2 = new Intent();
			setResult(12, intent2);
			finish();
			break;
		case R.id.layout_login_ask:
			// Only switches the page; onPageSelected does the visibility, underline and loading
			// work.
			vp_center.setCurrentItem(0);
			break;
		case R.id.layout_login_answer:
			vp_center.setCurrentItem(1);
			break;
		case R.id.bt_look_new:
			Intent intent3 = new Intent();
			setResult(12, intent3);
			finish();
			break;
		case R.id.bt_write_new:
			startActivityForResult(new Intent(AskCenterActivity.this, AskWriteActivity.class), 0);
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is the question editor, 1 the question detail, and 9 the login screen opened by
        // message 15.
        switch (requestCode) {
        // 提交提问
        case 0:
            // Result 11 from the editor carries the new question's id, which is opened in the
            // detail screen while the counts and question list reload.
            if (resultCode == 11) {
            	Intent intent = new Intent(AskCenterActivity.this, AskDetailActivity.class);
            	intent.putExtra("id", data.getStringExtra("id"));
            	startActivityForResult(intent, 1);
            	refreshDisplay();
            }
            break;
        // 删除/查看答案
        case 1:
        	// These static flags are cleared again in message 3, so a refresh happens only when a
        	// flag was set since the last reload.
        	if(Fileconfig.IS_ASK_CENTER || Fileconfig.IS_ANS_CENTER)
        	{
        		refreshDisplay();
        	}
        	break;
        // 重新登录
        case 9:
        	// Reloads only when the login succeeded; otherwise the screen keeps its current state.
        	if(spinfo.loadBoolean("is_login"))
        	{
        		pb_loading.setVisibility(View.VISIBLE);
        		new Thread(get_user_info).start();
        	}
        	break;
        }
	}
	
	/**
	 * Restarts from get_user_info, which leads to message 3 and reloads question page 1; the
	 * answers list is not reloaded here.
	 */
	private void refreshDisplay()
	{
		new Thread(get_user_info).start();
	}
	
	/**
	 * The end beep plays only when audio was actually playing, so calling stop() while idle is
	 * silent.
	 */
	private void stop() {
		if (mediaPlayer.isPlaying()) {
			playBeepSoundAndVibrateEnd();
			mediaPlayer.stop();
			is_playing = false;
		}
	}

	@Override
	public void onResume() {
		// Resumes the analytics session for this screen.
		super.onResume();
		//百度统计
		StatService.onResume(this);
		//友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//百度统计
		StatService.onPause(this);
		//友盟统计
		MobclickAgent.onPause(this);
		// Leaving the screen cuts off any answer audio that is still playing.
		stop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stop();
		// All three players are released; the beep fields are nulled so their init methods would
		// build new players.
		mediaPlayer.release();
		if (mediaplayer_beepStart != null) {
			mediaplayer_beepStart.release();
			mediaplayer_beepStart = null;
		}
		if (mediaplayer_beepEnd != null) {
			mediaplayer_beepEnd.release();
			mediaplayer_beepEnd = null;
		}
	}
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	Handler handler = new Handler() {
		// Message codes: 0 setup, 1 and 2 avatar, 3 to 7 user counts and questions, 8 to 10
		// answers, 11 to 13 delete, 14 open detail, 15 expired login, 16 and 17 categories, 18 and
		// 19 audio. Each runs on the main thread, so background Runnables touch views only through
		// these messages.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 初始化控件
				init();
				initViewPager();
				initView();
				initData();
				break;
			case 1:
				iv_top_face.setImageBitmap(face_bitmap);
				break;
			case 2:
				iv_top_face.setImageResource(R.drawable.userface_my);
				break;
			// User counts loaded: show them and restart questions from page 1.
			case 3:
				Fileconfig.IS_ASK_CENTER = false;
				Fileconfig.IS_ANS_CENTER = false;
				
				tv_center_que_count.setText(user_que_num+"");
				tv_center_ans_count.setText(user_ans_num+"");
				pageno_que = 1;
				new Thread(get_que).start();
				break;
			// User info could not be read: stop loading and show a failure toast.
			case 4:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskCenterActivity.this, getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				break;
			// Question page loaded. The footer shows only when at least one full page is listed,
			// so 7 rows keep it hidden and 10 show it; mEnableFlag is set again so the next bottom
			// scroll can load.
			case 5:
				if(data_que.size() < pagesize_que)
				{
					footer_que.setVisibility(View.GONE);
				}
				else
				{
					footer_que.setVisibility(View.VISIBLE);
				}
				tv_loading_type_que.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time_que.setText(getResources().getString(R.string.ask_footer_time) + system_date);
				mEnableFlag = true;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_que.refresh(data_que);
				if(data_que.size() != 0)
				{
					layout_nodata_que.setVisibility(View.GONE);
				}
				else
				{
					layout_nodata_que.setVisibility(View.VISIBLE);
				}
				break;
			// Question load failed or returned nothing. The page number steps back so the next
			// scroll asks for the same page again: a failed page 2 sets pageno_que to 1, and the
			// next scroll raises it to 2 again.
			case 6:
				if(data_que.size() < pagesize_que)
				{
					footer_que.setVisibility(View.GONE);
				}
				else
				{
					footer_que.setVisibility(View.VISIBLE);
				}
				tv_loading_type_que.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time_que.setText(getResources().getString(R.string.ask_footer_time) + system_date);
				mEnableFlag = true;
				pageno_que--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if(data_que.size() == 0)
				{
					layout_nodata_que.setVisibility(View.VISIBLE);
				}
				break;
			// No more questions: hasnext_que stays false for the rest of this activity, so the
			// scroll listener stops requesting question pages.
			case 7:
				footer_que.setVisibility(View.GONE);
				mEnableFlag = true;
				hasnext_que = false;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskCenterActivity.this, getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT).show();
				break;
			// Answer page loaded; this message is sent only when data_ans is non-empty, so the
			// no-data view only needs hiding here.
			case 8:
				if(data_ans.size() < pagesize_ans || data_ans.size() <= 0)
				{
					footer_ans.setVisibility(View.GONE);
				}
				else
				{
					footer_ans.setVisibility(View.VISIBLE);
				}
				tv_loading_type_ans.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time_ans.setText(getResources().getString(R.string.ask_footer_time) + system_date);
				is_first_run = false;
				mEnableFlag = true;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_ans.refresh(data_ans);
				if(data_ans.size() != 0)
				{
					layout_nodata_ans.setVisibility(View.GONE);
				}
				break;
			// Answer load failed or returned nothing; like message 6, the page number steps back
			// so the same page is retried.
			case 9:
				if(data_ans.size() < pagesize_ans || data_ans.size() <= 0)
				{
					footer_ans.setVisibility(View.GONE);
				}
				else
				{
					footer_ans.setVisibility(View.VISIBLE);
				}
				tv_loading_type_ans.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time_ans.setText(getResources().getString(R.string.ask_footer_time) + system_date);
				is_first_run = false;
				mEnableFlag = true;
				pageno_ans--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if(data_ans.size() == 0)
				{
					layout_nodata_ans.setVisibility(View.VISIBLE);
				}
				break;
			// No more answers: scroll loading for the answers page is switched off.
			case 10:
				footer_ans.setVisibility(View.GONE);
				is_first_run = false;
				mEnableFlag = true;
				hasnext_ans = false;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskCenterActivity.this, getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT).show();
				break;
			// msg.obj is the question id from the questions adapter; it is kept in delete_que_id
			// for delete_thread.
			case 11:
				delete_que_id = (String) msg.obj;
				final AlertDialog dialog = new AlertDialog.Builder(
						AskCenterActivity.this).create();
				// The custom layout is put into the dialog's window after show(), once the window
				// has been set up.
				dialog.show();
				Window window = dialog.getWindow();
				// 设置窗口的内容页面
				window.setContentView(R.layout.alert_dialog_style_01);
				TextView tv_title = (TextView) window
						.findViewById(R.id.tv_title_alertdialog);
				tv_title.setText(getResources().getString(R.string.hint_delete_ask_title));
				TextView tv_desc = (TextView) window
						.findViewById(R.id.tv_desc_alertdialog);
				tv_desc.setText(getResources().getString(R.string.hint_delete_ask_message));
				Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
				one.setText(getResources().getString(R.string.hint_yes));
				one.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirming blocks other loads and starts delete_thread, which replies
						// with message 12 or 13.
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
			// Deletion succeeded: the home flag is set for another screen, and the counts and
			// question list reload.
			case 12:
				Fileconfig.IS_ASK_HOME = true;
				
				refreshDisplay();
				
				Toast.makeText(AskCenterActivity.this, getResources().getString(R.string.hint_delete_success), Toast.LENGTH_SHORT).show();
				break;
			case 13:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskCenterActivity.this, getResources().getString(R.string.hint_delete_fail), Toast.LENGTH_SHORT).show();
				break;
			// msg.obj is a question id from an adapter row; request code 1 refreshes on return if
			// the detail screen set a flag.
			case 14:
				Intent intent = new Intent(AskCenterActivity.this, AskDetailActivity.class);
				intent.putExtra("id", (String)msg.obj);
				startActivityForResult(intent, 1);
				break;
			// get_user_info got no response, which is treated as an expired login: the stored
			// login flag is cleared and the login screen is opened with code 9.
			case 15:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskCenterActivity.this, getResources().getString(R.string.hint_get_message_fail) + getResources().getString(R.string.hint_login_again), Toast.LENGTH_SHORT).show();
				spinfo.saveBoolean("is_login", false);
				startActivityForResult(new Intent(AskCenterActivity.this, LoginActivity.class), 9);
				break;
			// Categories must be present before questions load, because get_que fills each row's
			// cat_name from data_fenlei.
			case 16:
				new Thread(get_user_info).start();
				break;
			// Without categories the chain stops here, and neither counts nor questions load.
			case 17:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskCenterActivity.this, getResources().getString(R.string.hint_get_catname_fail), Toast.LENGTH_SHORT).show();
				break;
			// msg.obj is a row position in data_ans; the footer is hidden while playing, and the
			// play Runnable runs off the main thread because preparing a URL blocks.
			case 18:
				int audio_position = (Integer) msg.obj;
				audio_url = data_ans.get(audio_position).get("audiourl").toString();
				footer_ans.setVisibility(View.GONE);
				new Thread(play).start();
				break;
			case 19:
				adapter_ans.stopAnimation();
				break;
			}
		}
	};
	
	/**
	 * True until the first answers response is handled, which keeps the answers page from
	 * reloading on each visit.
	 */
	private boolean is_first_run = true;
	
	private ProgressBar pb_loading;
	// 顶部头像
	private ImageView iv_top_face;
	private TextView tv_top_username;
	// 头部布局
	private View layout_login_ask;
	private View layout_login_answer;
	private TextView tv_center_que_count;
	private TextView tv_center_ans_count;
	// 页卡id
	private int now_pager = 0;
	// 水平滚动条位置
	private View layout_tab_line;
	/**
	 * Placeholder widths; initViewPager replaces both from the real screen width.
	 */
	private int tab_width = 260;
	private int screen_width = 720;
	// 上下滚动
	private AskScrollView sv_ask_center;
	/**
	 * Cleared when a bottom-of-scroll load starts and set again by messages 5 to 10, so repeated
	 * scroll callbacks near the bottom start only one load.
	 */
	boolean mEnableFlag = true;
	private int SCROLL_Y = 0;
	// 滚动监听
    private AskScrollView.ScrollChangedListener mScrollChangedListener =
        new AskScrollView.ScrollChangedListener(){
        @Override
			public void onScrollChanged(int y) {
				int vh = sv_ask_center.getHeight();
				int sh = sv_ask_center.getChildAt(0).getMeasuredHeight();
				SCROLL_Y = y;
				if (y + vh >= sh) {
					switch (now_pager) {
					case 0:
						if (mEnableFlag) {
							if (!isloading) {
								if (hasnext_que) 
								{
									if (data_que.size() > 0) 
									{
										// No next page is requested while answer audio is playing.
										if(is_playing)
										{
											
										}
										else
										{
											mEnableFlag = false;
											footer_que.setVisibility(View.VISIBLE);
											isloading = true;
											pb_loading.setVisibility(View.VISIBLE);
											// The page number rises before the request; the
											// failure messages 6 and 9 undo this.
											pageno_que++;
											// The footer shows for one second on the main thread
											// before the fetch thread is started.
											handler.postDelayed(new Runnable() { 
										         @Override
										         public void run() {
										        	 new Thread(get_que).start();
										         }
										     },1000);
										}
									}
								}
							}
						}
						break;
					case 1:
						if (mEnableFlag) {
							if (!isloading) {
								if (hasnext_ans) 
								{
									if (data_ans.size() > 0) 
									{
										if(is_playing)
										{
											
										}
										else
										{
											mEnableFlag = false;
											footer_ans.setVisibility(View.VISIBLE);
											isloading = true;
											pb_loading.setVisibility(View.VISIBLE);
											pageno_ans++;
											handler.postDelayed(new Runnable() { 
										         @Override
										         public void run() {
										        	 new Thread(get_ans).start();
										         }
										     },1000);
										}
									}
								}
							}
						}
						break;
					default:
						break;
					}
				}
			}
    };
	private ViewPagerForScrollView vp_center;
	
	// 提问 / 答案 列表
	private int audio_width_max = 720;
	private int audio_width_min = 100;
	/**
	 * Each row maps string keys to string values; background loaders fill these lists and adapters
	 * read them only after a message arrives.
	 */
	private ArrayList<HashMap<String, String>> data_que = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> data_ans = new ArrayList<HashMap<String, String>>();
	
	private View view_que;
	private View view_ans;
	
	private ListViewForScrollView listview_que;
	private ListViewForScrollView listview_ans;
	private AskCenterQueAdapter adapter_que;
	private AskCenterAnsAdapter adapter_ans;
	
	// 查看最新答案/写提问
	private Button bt_write_new;
	private Button bt_look_new;
	
	// 加载更多
	private TextView tv_loading_type_que;
	private TextView tv_loading_type_ans;
	private TextView tv_loading_time_que;
	private TextView tv_loading_time_ans;
	private View footer_que;
	private View footer_ans;
	
	// 无内容页
	private View layout_nodata_que;
	private View layout_nodata_ans;
	
	private Bitmap face_bitmap;
	
	// 个人信息数量
	private int user_que_num = 0;
	private int user_ans_num = 0;
	
	/**
	 * Reads the user's question and answer counts with the stored token; a null response goes to
	 * message 15, and an empty result or any exception, including a failed number parse, goes to
	 * message 4.
	 */
	Runnable get_user_info = new Runnable() {
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			// 平台分配的appKey和appSecret
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 接口地址
			apiInfo.setUrl("http://api.example/Handler.ashx");
			// 创建請求執行對象
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				final ActionRequest req = arh.addRequest("ask.askUser.get");
				arh.execute(spinfo.loadString("token"));
				ActionResponse res = req.response();
				// 获取数据
				if (res == null) {
					handler.sendEmptyMessage(15);
				} else {
					// 获取字段
					ActionResult rsaskUsers = res
							.getResult("askUsers");
					// Only the first row of the result is read.
					if (rsaskUsers.count() > 0) {
						user_que_num = Integer.parseInt(rsaskUsers
								.getMap(0).get("queNum").toString());
						user_ans_num = Integer.parseInt(rsaskUsers
								.getMap(0).get("ansNum").toString());
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(4);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
		}
	};
	
	/**
	 * Builds a 150 by 150 image URL from the stored "userdate" value and downloads it; a null
	 * bitmap falls back to the default avatar through message 2.
	 */
	Runnable get_face = new Runnable() {
		@Override
		public void run() {
			String face_path = GetApplicationMessage.CreatCourseImageUrl(
	        		spinfo.loadString("userdate"), 150, 150, 6);
	        // 重新获取图片
	        face_bitmap = GetApplicationMessage.getHttpOriginalBitmap(face_path);
	        if (face_bitmap != null) {
	        	handler.sendEmptyMessage(1);
	        } else {
	        	handler.sendEmptyMessage(2);
	        }
		}
	};
	
	/**
	 * Category id to category name, filled by get_fenlei and read by get_que.
	 */
	private HashMap<String, String> data_fenlei = new HashMap<String, String>();
	Runnable get_fenlei = new Runnable(){
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			// 平台分配的appKey和appSecret
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 接口地址
			apiInfo.setUrl("http://api.example/Handler.ashx");
			// 创建請求執行對象
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				final ActionRequest req = arh.addRequest("ask.category.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();

				// The category list is requested without the user token.
				arh.execute();
				ActionResponse res = req.response();
				// 获取数据
				if (res != null) {
					// 获取字段
					ActionResult rsCats = res.getResult("cats");
					// Cleared before refilling; a repeated catId overwrites the earlier name.
					data_fenlei.clear();
					for (int i = 0; i < rsCats.count(); i++) {
						data_fenlei.put(rsCats.getMap(i).get("catId").toString(), rsCats.getMap(i).get("catName").toString());
					}
					// An empty category list counts as failure, so the chain stops with message
					// 17.
					if(data_fenlei.size() == 0)
					{
						handler.sendEmptyMessage(17);
					}
					else
					{
						handler.sendEmptyMessage(16);
					}
				} else {
					handler.sendEmptyMessage(17);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(17);
			}
		}
	};
	
	/**
	 * One flag shared by every loader and the delete action, so only one of them runs at a time
	 * from the scroll listener or page change.
	 */
	private boolean isloading = false;
	/**
	 * Starts at 0 and is set to 1 by message 3 before the first request.
	 */
	private int pageno_que = 0;
	private int pagesize_que = 10;
	private boolean hasnext_que = true;
	/**
	 * Fetches one question page with the current page number and size. An empty page on top of
	 * existing rows means either the list became empty (page 1, so rows are cleared and message 5
	 * shows the no-data view) or the end was reached (message 7).
	 */
	Runnable get_que = new Runnable() {
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			// 平台分配的appKey和appSecret
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 接口地址
			apiInfo.setUrl("http://api.example/Handler.ashx");
			// 创建請求執行對象
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				final ActionRequest req = arh.addRequest("ask.question.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("pageSize", pagesize_que);
				mapQry.put("pageNo", pageno_que);
				req.addParam("qry", mapQry);
				arh.execute(spinfo.loadString("token"));
				ActionResponse res = req.response();
				// 获取数据
				if (res == null) {
					handler.sendEmptyMessage(6);
				} else {
					ActionResult rsQues = res.getResult("ques");
					if(rsQues.count() == 0 && data_que.size() != 0)
					{
						if(pageno_que == 1)
						{
							data_que.clear();
							handler.sendEmptyMessage(5);
						}
						else
						{
							handler.sendEmptyMessage(7);
						}
					}
					else
					{
						// Page 1 replaces the list, and later pages append to it.
						if (pageno_que == 1) {
							data_que.clear();
						}
						for (int i = 0; i < rsQues.count(); i++) {
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("id",
									rsQues.getMap(i).get("queId").toString());
							hashmap.put("title",
									rsQues.getMap(i).get("title").toString());
							hashmap.put("created",
									rsQues.getMap(i).get("created").toString());
							hashmap.put("ans_num",
									rsQues.getMap(i).get("ansNum").toString());
							hashmap.put("cat_id",
									rsQues.getMap(i).get("catId").toString());
							// Null when the catId is missing from data_fenlei.
							hashmap.put("cat_name",
									data_fenlei.get(rsQues.getMap(i).get("catId").toString()));
							
							data_que.add(hashmap);
						}
						// Today's date, shown in the list footer text by messages 5, 6, 8 and 9.
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						system_date = sDateFormat.format(new Date());
						// Reached with no rows only when both the page and the list were empty,
						// which message 6 shows as the no-data view.
						if (data_que.size() == 0) {
							handler.sendEmptyMessage(6);
						} else {
							handler.sendEmptyMessage(5);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(6);
			}
		}
	};
	private int pageno_ans = 0;
	private int pagesize_ans = 10;
	private boolean hasnext_ans = true;
	/**
	 * Same paging scheme as get_que for answers, except that an empty page on top of existing rows
	 * always sends message 10, even for page 1, so the earlier rows stay listed.
	 */
	Runnable get_ans = new Runnable() {
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			// 平台分配的appKey和appSecret
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 接口地址
			apiInfo.setUrl("http://api.example/Handler.ashx");
			// 创建請求執行對象
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				final ActionRequest req = arh.addRequest("ask.answer.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("pageSize", pagesize_ans);
				mapQry.put("pageNo", pageno_ans);
				req.addParam("qry", mapQry);
				arh.execute(spinfo.loadString("token"));
				ActionResponse res = req.response();
				// 获取数据
				if (res == null) {
					handler.sendEmptyMessage(9);
				} else {
					ActionResult rsAnss = res.getResult("anss");
					if(rsAnss.count() == 0 && data_ans.size() != 0)
					{
						handler.sendEmptyMessage(10);
					}
					else
					{
						if (pageno_ans == 1) {
							data_ans.clear();
						}
						for (int i = 0; i < rsAnss.count(); i++) {
							HashMap<String, String> hashmap = new HashMap<String, String>();
							// Rows store the answered question's id, which the item click and
							// detail screen use.
							hashmap.put("id",
									rsAnss.getMap(i).get("queId").toString());
							hashmap.put("created",
									rsAnss.getMap(i).get("created").toString());
							hashmap.put("content",
									rsAnss.getMap(i).get("content").toString());
							hashmap.put("isaudio",
									rsAnss.getMap(i).get("isAudio").toString());
							hashmap.put("audiourl",
									rsAnss.getMap(i).get("audioUrl").toString());
							hashmap.put("audioduration",
									rsAnss.getMap(i).get("audioDuration").toString());
							
							data_ans.add(hashmap);
						}
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						system_date = sDateFormat.format(new Date());
						if (data_ans.size() == 0) {
							handler.sendEmptyMessage(9);
						} else {
							handler.sendEmptyMessage(8);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(9);
			}
		}
	};
	
	/**
	 * Deletes the question in delete_que_id; any non-null response is treated as success (message
	 * 12), and a null response or exception sends message 13.
	 */
	Runnable delete_thread = new Runnable() {
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			// 平台分配的appKey和appSecret
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 接口地址
			apiInfo.setUrl("http://api.example/Handler.ashx");
			// 创建請求執行對象
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				final ActionRequest req = arh.addRequest("ask.question.delete");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("queId", delete_que_id);
				
				req.addParam("que", mapQry);
				arh.execute(spinfo.loadString("token"));
				ActionResponse res = req.response();
				// 获取数据
				if (res == null) {
					handler.sendEmptyMessage(13);
				} else {
					handler.sendEmptyMessage(12);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(13);
			}
		}
	};
	
	/**
	 * Set by message 18 just before the play thread starts.
	 */
	private String audio_url = "";
	/**
	 * Plays the start beep, marks playback active and resets the player so a new source can be
	 * set; prepare() blocks this thread while the remote audio buffers.
	 */
	Runnable play = new Runnable() {
	    @Override
	    public void run() {
	        try {
	        	playBeepSoundAndVibrateStart();
	        	
	        	is_playing = true;
	        	
	        	mediaPlayer.reset();
	            mediaPlayer.setDataSource(audio_url);
	            mediaPlayer.prepare();
	            mediaPlayer.start();
	            // Set after start(); on completion it plays the end beep, restores the answers
	            // footer by the rule used in message 8, and sends 19 to stop the row animation.
	            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
	            {  
	                public void onCompletion(MediaPlayer mp) 
	                {  
	                	playBeepSoundAndVibrateEnd();
	                	
	                	is_playing = false;
	                	if(hasnext_ans)
	                	{
	                		if (data_ans.size() < pagesize_ans || data_ans.size() <= 0)
	        				{
	        					footer_ans.setVisibility(View.GONE);
	        				}
	        				else
	        				{
	        					footer_ans.setVisibility(View.VISIBLE);
	        				}
	                	}
	                	handler.sendEmptyMessage(19);
	                }
	            });
	        } catch (Exception e) {
	    		// A failed start clears the playing flag and stops the animation, without an end
	    		// beep.
	    		e.printStackTrace();
	    		is_playing = false;
	    		handler.sendEmptyMessage(19);
	    	}
	    }
	};
	/**
	 * Set by message 11 and read by delete_thread.
	 */
	private String delete_que_id;
	
	
	private String system_date;
	private int temp;
}
