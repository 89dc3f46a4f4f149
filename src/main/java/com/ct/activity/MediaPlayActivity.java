/*
 * Plays one video from a local file or an address given in the launching intent and keeps the
 * highest watched percentage for each video in preferences. onCreate prepares the player
 * asynchronously; onPrepared starts playback and a once-a-second handler loop that moves the seek
 * bar and saves progress. When launched with a course id it records the video as the course's last
 * played, and on completion offers the next episode by returning position + 1 as the result code.
 * onDestroy stops the loop and releases the player.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import ys.util.StringUtil;

/**
 * 视频播放：离线文件（CCdownload下）或在线地址；记录观看进度，课程中的一集播完后可接着播下一集
 */
public class MediaPlayActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		SeekBar.OnSeekBarChangeListener {

	private MediaPlayer player;
	/**
	 * Set only in onPrepared; it guards seeking, play and pause, and progress saving, which all
	 * need a prepared player.
	 */
	private boolean isPrepared = false;
	private ImageButton btnPlay;
	private SeekBar skbProgress;
	private TextView playDuration;
	private ProgressBar media_play_pb;

	private SharedPreferencesInfo spinfo;
	private String course_id;// 课程id，从课程进入时才有
	private int position;// 该集在课程视频列表中的位置
	/**
	 * Key for saved progress ("progress"+videoId), for the offline file name and for the fallback
	 * stream address.
	 */
	private String videoId;

	// 每秒刷新播放时间并记录观看进度
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message reposts itself every 1000 ms for the life of the activity and updates
			// only while playing; onDestroy removes the pending message.
			if (player.isPlaying()) {
				skbProgress.setProgress(player.getCurrentPosition());
				// formatElapsedTime takes seconds: 75000 ms becomes 75, shown as "01:15".
				playDuration.setText(DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000));
				saveProgress();
			}
			sendEmptyMessageDelayed(0, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_play);
		MyApplication.getInstance().addActivity(this);
		spinfo = new SharedPreferencesInfo(this);
		Intent intent = getIntent();
		course_id = intent.getStringExtra("id");
		position = intent.getIntExtra("position", 0);
		videoId = intent.getStringExtra("videoId");
		String videoTitle = intent.getStringExtra("videoTitle");

		((SurfaceView) findViewById(R.id.playerSurfaceView)).getHolder().addCallback(this);
		findViewById(R.id.backPlayList).setOnClickListener(this);
		((TextView) findViewById(R.id.videoIdText)).setText(videoTitle);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(this);
		playDuration = (TextView) findViewById(R.id.playDuration);
		media_play_pb = (ProgressBar) findViewById(R.id.media_play_pb);

		if (course_id != null) {// 课程最近播放的视频
			// DetailActivity reads this key to start the course again at this episode.
			spinfo.saveString("course" + course_id, videoId);
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (intent.getBooleanExtra("isLocalPlay", false)) {
				// 离线文件名为md5(videoId).tm，videoId为"0"的是按文件名记录的文件
				File dir = new File(Environment.getExternalStorageDirectory(), "CCdownload");
				player.setDataSource(new File(dir, videoId.equals("0") ? videoTitle : StringUtil.md5(videoId) + ".tm")
						.getPath());
			} else {
				String videourl = intent.getStringExtra("videourl");
				// An empty videourl falls back to building the address from videoId.
				player.setDataSource(videourl.equals("") ? GetApplicationMessage.CreatVideoUrl(videoId) : videourl);
			}
			media_play_pb.setVisibility(View.VISIBLE);
			// prepareAsync returns at once; onPrepared hides the spinner and starts playback.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.hint_no_video), Toast.LENGTH_SHORT).show();
			// If the source cannot be set, the activity closes straight away.
			finish();
		}
	}

	/**
	 * 观看百分比只增不减，存为 progress+videoId
	 */
	private void saveProgress() {
		if (isPrepared && player.getDuration() > 0) {
			// Integer percent: 45000 ms of 180000 ms gives 4500000 / 180000 = 25.
			saveProgress(player.getCurrentPosition() * 100 / player.getDuration());
		}
	}

	private void saveProgress(int percent) {
		// Only a larger percent replaces the stored one, so seeking back never lowers it.
		if (percent > spinfo.loadInt("progress" + videoId)) {
			spinfo.saveInt("progress" + videoId, percent);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		media_play_pb.setVisibility(View.GONE);
		// The seek bar works in milliseconds, the same unit as getCurrentPosition and seekTo.
		skbProgress.setMax(mp.getDuration());
		((TextView) findViewById(R.id.videoDuration)).setText(DateUtils.formatElapsedTime(mp.getDuration() / 1000));
		mp.start();
		btnPlay.setImageResource(R.drawable.sbt_player_pause);
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion always stores 100, whatever the last tick saved.
		saveProgress(100);
		if (course_id == null) {
			finish();
			return;
		}
		// 课程中的一集播完：选择播放下一集时以其位置作为结果返回
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.hint_play_next_title)
				.setPositiveButton(R.string.hint_play_next_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DetailActivity plays this result only when it is within its episode
						// list.
						setResult(position + 1);
					}
				}).setNegativeButton(R.string.hint_play_next_cancel, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every way the dialog closes, either button, back or an outside tap, finishes the
				// screen; only the positive button sets a result first.
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, getResources().getString(R.string.hint_unknow_format), Toast.LENGTH_SHORT).show();
		finish();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backPlayList:
			finish();
			break;
		case R.id.btnPlay:
			// Taps before the player is prepared are ignored.
			if (!isPrepared) {
				break;
			}
			if (player.isPlaying()) {
				player.pause();
				btnPlay.setImageResource(R.drawable.sbt_player_start);
			} else {
				player.start();
				btnPlay.setImageResource(R.drawable.sbt_player_pause);
			}
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (isPrepared) {
			// Seeking happens only when the thumb is released, since onProgressChanged does
			// nothing.
			player.seekTo(seekBar.getProgress());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Output goes to the surface whenever it exists; surfaceDestroyed detaches it again.
		player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Guards against the null that onDestroy leaves in player.
		if (player != null) {
			player.setDisplay(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Progress is saved before pausing, so leaving the screen keeps the latest position.
		saveProgress();
		if (isPrepared && player.isPlaying()) {
			player.pause();
			btnPlay.setImageResource(R.drawable.sbt_player_start);
		}
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tick loop is stopped before the player is released and nulled, so no pending tick
		// runs against a released or null player.
		handler.removeMessages(0);
		player.release();
		player = null;
	}
}
