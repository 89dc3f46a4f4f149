/*
 * An activity that lets the user answer a question, identified by the "id" intent extra, either
 * with typed text or with a recorded voice clip. A state machine in RECORD_STATE (ready,
 * recording, recorded and ready to play, playing) drives the press-and-hold record button, a
 * background timer thread that counts seconds and samples amplitude, and the play/stop button.
 * Submitting starts a chain of background runnables that report back through one main-thread
 * Handler by message code: add the answer; for audio, upload the file and update the answer with
 * the returned URL; then award points and finish with result code 11. Recording and playback are
 * stopped when the activity pauses or is destroyed.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.Fileconfig;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.MicroProgressBar;
import com.cn.renmeto.AudioRecorder;
import com.cn.renmeto.MyApplication;
import com.cn.renmeto.Tools;
import com.cn.calnovan.UploadUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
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
 * 回复提问
 */
public class AskDetailReview extends Activity implements OnClickListener,
        TextWatcher {
    private Button bt_back, bt_submit, bt_record_cancel_review,
            bt_record_rerecording_review;
    private View layout_input_way_review;
    private EditText et_input;

    private ImageButton ibt_record_review, ibt_player_review;

    private ImageView iv_input_way_review, iv_voice_left_review,
            iv_voice_right_review;
    private View layout_microphone_review, layout_player_review;
    /**
     * Two progress bars: the first fills while recording, the second while the clip plays back.
     */
    private MicroProgressBar mMicroProgressBar_record_review, mMicroProgressBar_player_review;
    /**
     * Holds only the most recently created animator, because each animate call overwrites it.
     */
    private ObjectAnimator mProgressBarAnimator;
    private TextView tv_input_way_review, tv_hint_review;
    private Thread recordThread;
    /**
     * id is the question id from the intent and may be null if the extra is absent; usersay is the
     * trimmed text captured on the main thread at submit time, so the background thread reads a
     * fixed value.
     */
    private String id, usersay;
    private File file;
    /**
     * Points awarded by the server, parsed in add_jifen_ans and added to the stored "userfen"
     * total by handler case 2.
     */
    private long add_fen;
    private SharedPreferencesInfo spinfo;
    private MediaPlayer mediaPlayer;
    private ProgressBar pb_loading;

    /**
     * Rewinds the beep to the start once it finishes, so the next start() plays it again from the
     * beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
    private MediaPlayer mediaplayer_beep;

    /**
     * Transitions: READY to ING on press (startRecord); ING to PLAY_READY on release or time limit
     * (stopRecord or imgHandle case 0); PLAY_READY and PLAY_ING toggle through the player button;
     * readyRecord returns to READY. Each write happens on the main thread, and the timer thread
     * only reads the value.
     */
    private int RECORD_STATE = 0;
    private final int RECORD_READY = 0;
    private final int RECORD_ING = 1;
    private final int RECORD_PLAY_READY = 2;
    private final int RECORD_PLAY_ING = 3;

    /**
     * Latest amplitude sampled by the timer thread, read on the main thread by setDialogImage and
     * reset to 0 when recording stops.
     */
    private double voiceValue = 0.0;
    /**
     * Whole seconds recorded, incremented once per five 200 ms ticks. It sets the playback
     * animation length (times 1000) and is sent to the server as audioDuration.
     */
    private int recodeTime = 0;
    /**
     * MAX_TIME caps a recording at 59 seconds and also sets the record bar's fill time (59000 ms).
     * A recording whose recodeTime is below MIX_TIME, that is 0 whole seconds, is rejected in
     * stopRecord.
     */
    private int MAX_TIME = 59;
    private int MIX_TIME = 1;
    /**
     * True from mediaPlayer.start() until completion or stopPlay; while it is true, startPlay does
     * not create a new player.
     */
    private boolean playState = false;
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;

    /**
     * One file name is reused for every recording, and scanOldFile deletes it before each new one,
     * so only the latest clip is kept on disk.
     */
    private String micro_name = "voice_ans.amr";

    private AudioRecorder mr;
    private boolean playBeep, vibrate;

    /**
     * The beep is enabled only when the ringer is in normal mode. initBeepSound must run after
     * playBeep is decided, because it checks that flag. Vibration is switched on unconditionally.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_detail_review);
        MyApplication.getInstance().addActivity(this);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        spinfo = new SharedPreferencesInfo(this);
        id = this.getIntent().getStringExtra("id");
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
        init();
    }

    /**
     * Wires every view. The selected state of layout_input_way_review encodes the input mode:
     * selected means keyboard, not selected means microphone. Other methods read that flag to
     * branch.
     */
    private void init() {
        pb_loading = (ProgressBar) findViewById(R.id.pb_ask_detail_review);
        bt_back = (Button) findViewById(R.id.bt_back);
        bt_back.setOnClickListener(this);
        layout_input_way_review = findViewById(R.id.layout_input_way_review);
        layout_input_way_review.setOnClickListener(this);
        layout_input_way_review.setSelected(true);
        iv_input_way_review = (ImageView) this
                .findViewById(R.id.iv_input_way_review);
        tv_input_way_review = (TextView) this
                .findViewById(R.id.tv_input_way_review);
        tv_hint_review = (TextView) this.findViewById(R.id.tv_hint_review);
        layout_microphone_review = findViewById(R.id.layout_microphone_review);
        mMicroProgressBar_record_review = (MicroProgressBar) findViewById(R.id.mpb_review);
        mMicroProgressBar_record_review.setProgressColor(getResources().getColor(R.color.blue1));
        mMicroProgressBar_record_review.setProgressBackgroundColor(getResources().getColor(R.color.gray6));
        mMicroProgressBar_record_review.setMarkerEnabled(false); // 禁用进度指示器
        // Sets the bar's marker and animates its progress toward 1.0 over 200 ms; the end listener
        // leaves the progress at exactly 1.0.
        animate(mMicroProgressBar_record_review, null, 1.0f, 200);
        // 录音提示
        iv_voice_left_review = (ImageView) this
                .findViewById(R.id.iv_voice_left_review);
        iv_voice_right_review = (ImageView) this
                .findViewById(R.id.iv_voice_right_review);

        ibt_record_review = (ImageButton) this
                .findViewById(R.id.ibt_record_review);
        // Press-and-hold recording. Without an SD card, a toast appears and the gesture is
        // ignored. DOWN starts recording only from READY, so a repeated DOWN does not restart it.
        // UP and CANCEL stop it only while recording, and CANCEL covers a touch taken away from
        // the button.
        ibt_record_review.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!Tools.hasSdcard()) {
                    Toast.makeText(AskDetailReview.this,
                            getResources().getString(R.string.hint_no_sdcard_torecord),
                            Toast.LENGTH_SHORT).show();
                } else {
                    switch (event.getAction()) {// 判断手势动作
                        case MotionEvent.ACTION_DOWN:
                            if (RECORD_STATE == RECORD_READY)
                                startRecord(); // 开始录制
                            Log.v("ACTION_DOWN", "ACTION_DOWN");
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // 滑动手指时一直会调用这个方法.
                            Log.v("ACTION_MOVE", "ACTION_MOVE");
                            break;
                        case MotionEvent.ACTION_UP:
                            if (RECORD_STATE == RECORD_ING)
                                stopRecord(); // 停止录制
                            Log.v("ACTION_UP", "ACTION_UP");
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            if (RECORD_STATE == RECORD_ING)
                                stopRecord(); // 停止录制
                            Log.v("ACTION_CANCEL", "ACTION_CANCEL");
                            break;
                        default:
                            break;
                    }
                }

                // Returning true consumes DOWN; otherwise the listener would not receive the later
                // UP that stops the recording.
                return true;
            }
        });

        // 内容播放
        layout_player_review = findViewById(R.id.layout_player_review);
        mMicroProgressBar_player_review = (MicroProgressBar) findViewById(R.id.mpb_player_review);
        mMicroProgressBar_player_review.setProgressColor(getResources().getColor(R.color.blue1));
        mMicroProgressBar_player_review.setProgressBackgroundColor(getResources().getColor(R.color.gray6));
        mMicroProgressBar_player_review.setMarkerEnabled(false); // 禁用进度指示器
        animate(mMicroProgressBar_player_review, null, 1.0f, 200);
        ibt_player_review = (ImageButton) this
                .findViewById(R.id.ibt_player_review);
        ibt_player_review.setOnClickListener(this);

        bt_record_cancel_review = (Button) this
                .findViewById(R.id.bt_record_cancel_review);
        bt_record_rerecording_review = (Button) this
                .findViewById(R.id.bt_record_rerecording_review);
        bt_record_cancel_review.setOnClickListener(this);
        bt_record_rerecording_review.setOnClickListener(this);
        bt_submit = (Button) this.findViewById(R.id.bt_submit);
        bt_submit.setOnClickListener(this);
        et_input = (EditText) findViewById(R.id.et_input);
        et_input.addTextChangedListener(this);

        // 避免点击窗口任意地方（非删除键盘按钮位置）的时候销毁界面
        View layout_dialog = this.findViewById(R.id.layout_dialog);
        // This empty listener consumes clicks on the dialog body, so those touches do not fall
        // through to onTouchEvent, which closes the screen.
        layout_dialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Prepares the beep player once from a raw resource. On IOException the player stays null, and
     * playBeepSoundAndVibrate then skips the sound but still vibrates.
     */
    private void initBeepSound() {
        if (playBeep && mediaplayer_beep == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaplayer_beep = new MediaPlayer();
            mediaplayer_beep.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaplayer_beep.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.ef24);
            try {
                mediaplayer_beep.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed here because setDataSource has already been handed
                // its file descriptor, offset and length.
                file.close();
                mediaplayer_beep.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaplayer_beep.prepare();
            } catch (IOException e) {
                mediaplayer_beep = null;
            }
        }
    }

    /**
     * Called at the start of each recording: it plays the short beep, if prepared, and vibrates
     * for 200 ms.
     */
    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaplayer_beep != null) {
            mediaplayer_beep.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Picks a random target with Math.random() * 2, so 0 ≤ target < 2, and animates toward it over
     * 3000 ms.
     */
    private void animate(final MicroProgressBar progressBar,
                         final AnimatorListener listener) {
        final float progress = (float) (Math.random() * 2);
        int duration = 3000;

        animate(progressBar, listener, progress, duration);
    }

    /**
     * Builds a float animator on the bar's "progress" property toward the target. The update
     * listener copies each animated value into the bar, and the end listener snaps the bar to
     * exactly the target. For recording the duration is MAX_TIME * 1000 = 59000 ms; for playback
     * it is recodeTime * 1000, so a 7-second clip fills the bar in 7000 ms.
     */
    private void animate(final MicroProgressBar progressBar,
                         final AnimatorListener listener, final float progress,
                         final int duration) {
        mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress",
                progress);
        mProgressBarAnimator.setDuration(duration);

        mProgressBarAnimator.addListener(new AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        });

        if (listener != null) {
            mProgressBarAnimator.addListener(listener);

        }

        mProgressBarAnimator.reverse();

        mProgressBarAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        progressBar.setProgress((float) animation
                                .getAnimatedValue());
                    }
                });

        // The marker is placed at the target value, so it shows where the fill will stop.
        progressBar.setMarkerProgress(progress);

        mProgressBarAnimator.start();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The activity receives only touches that no view consumed, that is, touches outside the
     * dialog layout. Any such touch closes the screen without setting a result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                finish();
                break;
            case R.id.ibt_player_review:
                // The player button toggles between play and stop; in READY or ING states a click
                // does nothing.
                switch (RECORD_STATE) {
                    case RECORD_PLAY_READY:
                        // The playback animation length comes from the counted seconds: recodeTime
                        // 12 gives 12000 ms.
                        startPlay(recodeTime * 1000);
                        break;
                    case RECORD_PLAY_ING:
                        stopPlay();
                        break;
                }
                break;
            case R.id.layout_input_way_review:
                // Selected means keyboard mode is active, so this click switches to the
                // microphone: it hides the soft keyboard, resets to READY (which disables submit)
                // and shows the record panel.
                if (layout_input_way_review.isSelected()) {
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) et_input
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_input.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // 设为录音回复
                    readyRecord();
                    switchInputWay(INPUT_BY_MICROPHONE);
                } else {
                    // Switching back to the keyboard first ends any recording or playback, so the
                    // recorder and player do not keep running. Submit is then re-enabled from the
                    // trimmed text, because readyRecord or stopRecord may have changed it.
                    if (RECORD_STATE == RECORD_ING) {
                        stopRecord();
                    } else if (RECORD_STATE == RECORD_PLAY_ING) {
                        stopPlay();
                    }
                    if (et_input.getText().toString().trim().equals("")) {
                        bt_submit.setEnabled(false);
                    } else {
                        bt_submit.setEnabled(true);
                    }
                    switchInputWay(INPUT_BY_KEYBOARD);
                }
                break;
            // Cancel abandons the clip and returns to keyboard mode; the file stays on disk until
            // the next recording's scanOldFile deletes it.
            case R.id.bt_record_cancel_review:
                if (RECORD_STATE == RECORD_PLAY_ING)
                    stopPlay();
                readyRecord();
                switchInputWay(INPUT_BY_KEYBOARD);
                break;
            // Re-record returns to READY in microphone mode; the old file is replaced on the next
            // press.
            case R.id.bt_record_rerecording_review:
                if (RECORD_STATE == RECORD_PLAY_ING)
                    stopPlay();
                readyRecord();
                break;
            case R.id.bt_submit:
                // In text mode the trimmed text must be non-empty and at most 2000 characters. In
                // audio mode any recording or playback is ended first; stopRecord can reset to
                // READY when the clip is under MIX_TIME, so the PLAY_READY check afterwards also
                // rejects too-short clips.
                if (layout_input_way_review.isSelected()) {
                    is_audio = false;
                    if (et_input.getText().toString().trim().equals("")) {
                        Toast.makeText(
                                this,
                                getResources().getString(R.string.hint_feedback_miss_content),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (et_input.getText().toString().trim().length() > 2000) {
                        Toast.makeText(this,
                                getResources().getString(R.string.hint_review_over2000),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    if (RECORD_STATE == RECORD_ING) {
                        stopRecord();
                    } else if (RECORD_STATE == RECORD_PLAY_ING) {
                        stopPlay();
                    }
                    if (RECORD_STATE != RECORD_PLAY_READY) {
                        Toast.makeText(this,
                                getResources().getString(R.string.hint_review_noaudio), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    is_audio = true;
                }

                // Inputs stay disabled while the request runs. Handler cases 1, 4 and 5 re-enable
                // them on failure; the success paths finish the activity instead. In audio mode
                // usersay still takes whatever is in the text field, possibly empty.
                et_input.setEnabled(false);
                bt_submit.setEnabled(false);
                usersay = et_input.getText().toString().trim();
                pb_loading.setVisibility(View.VISIBLE);
                new Thread(add_answer).start();
                break;
            default:
                break;
        }
    }

    // 初始录音/播放位置
    private void readyRecord() {
        // Only resets the UI and counters. It neither stops the recorder nor deletes the file, so
        // callers stop recording or playback before calling it.
        bt_submit.setEnabled(false);
        RECORD_STATE = RECORD_READY;
        tv_hint_review.setText(getResources().getString(R.string.hint_longclick_record));
        layout_microphone_review.setVisibility(View.VISIBLE);
        layout_player_review.setVisibility(View.GONE);
        mMicroProgressBar_record_review.setVisibility(View.GONE);
        recodeTime = 0;
    }

    // 开始录音
    private void startRecord() {
        // Beeps and vibrates before the recorder starts. RECORD_STATE is set to ING before the
        // timer thread starts, because that thread loops only while ING.
        playBeepSoundAndVibrate();
        RECORD_STATE = RECORD_ING;
        tv_hint_review.setText(getResources().getString(R.string.hint_longclick_record));
        mMicroProgressBar_record_review.setVisibility(View.VISIBLE);
        mMicroProgressBar_record_review.setProgress(0.0f);
        animate(mMicroProgressBar_record_review, null, 1.0f, MAX_TIME * 1000);
        mMicroProgressBar_record_review.setMarkerProgress(1.0f);

        // Deletes the previous clip, then creates a recorder on the same relative path. If start()
        // throws, a toast is shown, the state returns to READY and no timer thread is started.
        scanOldFile();
        mr = new AudioRecorder("/appdata2.0/micro/" + micro_name);
        try {
            mr.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
            readyRecord();
            return;
        }

        // The timer thread starts only after the recorder started, because each of its ticks calls
        // mr.getAmplitude().
        mythread();
    }

    // 停止录音
    private void stopRecord() {
        // The state changes first, so the timer thread stops sampling and counting on its next
        // check. The recorder is then stopped and the level images reset.
        RECORD_STATE = RECORD_PLAY_READY;

        layout_microphone_review.setVisibility(View.GONE);
        layout_player_review.setVisibility(View.VISIBLE);
        ibt_player_review.setSelected(false);
        mMicroProgressBar_record_review.setVisibility(View.GONE);
        iv_voice_left_review.setImageResource(R.drawable.voice_left_01);
        iv_voice_right_review.setImageResource(R.drawable.voice_right_01);
        try {
            mr.stop();
            voiceValue = 0.0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // recodeTime counts whole seconds, so a press shorter than about one second leaves it at 0
        // and the clip is rejected with a toast and a reset to READY.
        if (recodeTime < MIX_TIME) {
            Toast.makeText(this, "时间太短,录音失败", Toast.LENGTH_SHORT).show();
            readyRecord();
        } else {
            tv_hint_review.setText(getResources().getString(R.string.hint_click_play));
            bt_submit.setEnabled(true);
        }
    }

    // 播放录音
    @SuppressLint("NewApi")
    private void startPlay(int record_time) {
        // The UI switches to playing before the file check; if the file is missing, a toast is
        // shown and the state resets to READY.
        RECORD_STATE = RECORD_PLAY_ING;
        tv_hint_review.setText(getResources().getString(R.string.hint_click_stop));
        ibt_player_review.setSelected(true);
        mMicroProgressBar_player_review.setVisibility(View.VISIBLE);
        mMicroProgressBar_player_review.setProgress(0.0f);
        animate(mMicroProgressBar_player_review, null, 1.0f, record_time);
        mMicroProgressBar_player_review.setMarkerProgress(1.0f);

        File mRecodeFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/appdata2.0/micro/" + micro_name);
        if (mRecodeFile == null || !mRecodeFile.exists()) {
            Toast.makeText(this, "获取录音文件失败,请重新录制", Toast.LENGTH_SHORT).show();
            readyRecord();
        } else {
            // A previous player, if any, is released and a fresh one is created, prepared
            // synchronously and started on the recorded path.
            if (!playState) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(getAmrPath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    playState = true;
                    // The completion listener resets to PLAY_READY only while playState is still
                    // true; if stopPlay already cleared it, completion does nothing.
                    mediaPlayer
                            .setOnCompletionListener(new OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    if (playState) {
                                        playState = false;
                                        RECORD_STATE = RECORD_PLAY_READY;
                                        tv_hint_review.setText(getResources()
                                                .getString(R.string.hint_click_play));
                                        ibt_player_review.setSelected(false);
                                        mMicroProgressBar_player_review
                                                .setVisibility(View.GONE);
                                    }
                                }
                            });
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
        }

    }

    // 停止播放录音
    private void stopPlay() {
        // Resets the UI unconditionally and stops the player only if it is still playing. The
        // player is not released here; that happens on the next startPlay or in onDestroy.
        RECORD_STATE = RECORD_PLAY_READY;
        tv_hint_review.setText(getResources().getString(R.string.hint_click_play));
        ibt_player_review.setSelected(false);
        mMicroProgressBar_player_review.setVisibility(View.GONE);
        if (playState) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playState = false;
            } else {
                playState = false;
            }
        }
    }

    // 清除SD卡中的上一次录音
    private void scanOldFile() {
        // Removes the last recording so the new one is written to an empty path.
        File file = new File(Environment.getExternalStorageDirectory(),
                "/appdata2.0/micro/" + micro_name);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Resolves the same file that startPlay checks and that upload_path points to.
     */
    private String getAmrPath() {
        File file = new File(Environment.getExternalStorageDirectory(),
                "/appdata2.0/micro/" + micro_name);
        return file.getAbsolutePath();
    }

    /**
     * Timer loop on a background thread. Each 200 ms tick samples the amplitude and posts message
     * 1. Every fifth tick adds one second, but only while still recording, so a release in
     * mid-second adds no time. For example, holding for 3.5 s gives 17 ticks, so recodeTime ends
     * at 3.
     */
    private Runnable ImgThread = new Runnable() {

        @Override
        public void run() {
            count = 0;
            recodeTime = 0;
            while(RECORD_STATE == RECORD_ING){
                // Once MAX_TIME is reached, the loop keeps posting message 0 until the handler
                // moves the state out of RECORD_ING; the handler's state check makes the repeated
                // messages harmless.
                if(recodeTime >= MAX_TIME && MAX_TIME != 0){
                    imgHandle.sendEmptyMessage(0);
                }else{
                    try {
                        Thread.sleep(200);
                        count++;
                        if(count == 5 && RECORD_STATE == RECORD_ING){ // 松手后不再计时：显示和上传的时长一致
                            count = 0;
                            recodeTime++;
                            Log.v("add", recodeTime + "");
                        }
                        if(RECORD_STATE == RECORD_ING){
                            voiceValue = mr.getAmplitude();
                            imgHandle.sendEmptyMessage(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Created while the activity's fields are initialised on the main thread, so its messages
        // are handled there and may touch views.
        Handler imgHandle = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Time-limit stop: the same steps as stopRecord, guarded by the state so
                        // only the first of the repeated messages acts.
                        if(RECORD_STATE == RECORD_ING){
                            RECORD_STATE = RECORD_PLAY_READY;
                            layout_microphone_review.setVisibility(View.GONE);
                            layout_player_review.setVisibility(View.VISIBLE);
                            ibt_player_review.setSelected(false);
                            mMicroProgressBar_record_review.setVisibility(View.GONE);
                            iv_voice_left_review.setImageResource(R.drawable.voice_left_01);
                            iv_voice_right_review.setImageResource(R.drawable.voice_right_01);
                            try {
                                mr.stop();
                                voiceValue = 0.0;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (recodeTime < 1) {
                                Toast.makeText(AskDetailReview.this, "时间太短,录音失败",
                                        Toast.LENGTH_SHORT).show();
                                readyRecord();
                            } else {
                                tv_hint_review.setText(getResources().getString(R.string.hint_click_play));
                                bt_submit.setEnabled(true);
                            }
                        }

                        break;

                    case 1:
                        setDialogImage();
                        break;

                    default:
                        break;
                }
            }
        };
    };

    /**
     * Ticks counted within the current second, from 0 to 4, reset whenever a second is added.
     */
    private int count = 0;

    private void mythread() {
        recordThread = new Thread(ImgThread);
        recordThread.start();
    }

    /**
     * Maps the sampled amplitude onto 16 image levels with bands that widen as the level rises.
     * For example, 3000 falls between 2600 and 3800, so level 06 is shown on both sides.
     */
    private void setDialogImage() {
        if (voiceValue < 200.0) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_01);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_01);
        } else if (voiceValue > 200.0 && voiceValue < 400) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_02);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_02);
        } else if (voiceValue > 400.0 && voiceValue < 800) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_03);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_03);
        } else if (voiceValue > 800.0 && voiceValue < 1600) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_04);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_04);
        } else if (voiceValue > 1600.0 && voiceValue < 2600) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_05);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_05);
        } else if (voiceValue > 2600.0 && voiceValue < 3800) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_06);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_06);
        } else if (voiceValue > 3800.0 && voiceValue < 5000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_07);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_07);
        } else if (voiceValue > 5000.0 && voiceValue < 6400) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_08);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_08);
        } else if (voiceValue > 6400.0 && voiceValue < 8000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_09);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_09);
        } else if (voiceValue > 8000.0 && voiceValue < 10000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_10);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_10);
        } else if (voiceValue > 10000.0 && voiceValue < 14000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_11);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_11);
        } else if (voiceValue > 14000.0 && voiceValue < 17000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_12);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_12);
        } else if (voiceValue > 17000.0 && voiceValue < 20000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_13);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_13);
        } else if (voiceValue > 20000.0 && voiceValue < 24000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_14);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_14);
        } else if (voiceValue > 24000.0 && voiceValue < 28000) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_15);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_15);
        } else if (voiceValue > 28000.0) {
            iv_voice_left_review.setImageResource(R.drawable.voice_left_16);
            iv_voice_right_review.setImageResource(R.drawable.voice_right_16);
        }
    }

    private final int INPUT_BY_KEYBOARD = 0;
    private final int INPUT_BY_MICROPHONE = 1;

    /**
     * Keyboard mode shows the text field and hides both audio panels and the hint. Microphone mode
     * shows the record panel and the hint. The player panel is hidden in both modes and is shown
     * only after a successful recording. The selected flag is updated to match the mode.
     */
    private void switchInputWay(int way) {
        switch (way) {
            case INPUT_BY_KEYBOARD:
                iv_input_way_review.setImageDrawable(getResources().getDrawable(R.drawable.askreviewmicrophone));
                tv_input_way_review.setText(getResources().getString(R.string.microphone));
                layout_input_way_review.setSelected(true);
                et_input.setVisibility(View.VISIBLE);
                layout_microphone_review.setVisibility(View.GONE);
                layout_player_review.setVisibility(View.GONE);
                tv_hint_review.setVisibility(View.GONE);
                break;
            case INPUT_BY_MICROPHONE:
                iv_input_way_review.setImageDrawable(getResources().getDrawable(R.drawable.askreviewkeyboard));
                tv_input_way_review.setText(getResources().getString(R.string.keyboard));
                layout_input_way_review.setSelected(false);
                et_input.setVisibility(View.GONE);
                layout_microphone_review.setVisibility(View.VISIBLE);
                layout_player_review.setVisibility(View.GONE);
                tv_hint_review.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Background call to "ask.answer.add" with the question id, audio flag and text, authenticated
     * with the stored token. A null response posts 4, which the handler treats as a lost login. A
     * missing or empty "anss" result posts 1 with the server message. Otherwise the first ansId is
     * kept and 0 is posted. Any exception posts 1 with empty text, which the handler shows as a
     * generic failure.
     */
    Runnable add_answer = new Runnable() {

        @Override
        public void run() {
            ApiInfo apiInfo = new ApiInfo();
            apiInfo.setAppKey("YOUR_APP_KEY");
            apiInfo.setAppSecret("YOUR_APP_SECRET");
            apiInfo.setUrl("https://api.example/Handler.ashx");
            ActReqHandler arh = new ActReqHandler(apiInfo);
            try {
                ActionRequest req = arh.addRequest("ask.answer.add");
                Map<String, Object> mapQry = new HashMap<String, Object>();
                mapQry.put("queId", id);
                mapQry.put("isAudio", is_audio);
                mapQry.put("content", usersay);
                req.addParam("ans", mapQry);
                arh.execute(spinfo.loadString("token"));
                ActionResponse res = req.response();
                if (res == null) {
                    handler.sendEmptyMessage(4);
                } else {
                    String res_message = res.message();
                    ActionResult rsAnss = res.getResult("anss");
                    if (rsAnss == null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = res_message;
                        handler.sendMessage(msg);
                    } else {
                        if (rsAnss.count() > 0) {
                            // ans_id is later sent as the upload's fileId and as the key of the
                            // answer update.
                            ans_id = rsAnss.getMap(0).get("ansId").toString();
                            handler.sendEmptyMessage(0);
                        } else {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = res_message;
                            handler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = "";
                handler.sendMessage(msg);
            }

        }
    };

    private String ans_id = "";

    /**
     * Runs after a successful upload (message 9) to store the returned audio URL and the duration
     * in whole seconds on the answer. Status 1 posts 11 and any other status posts 12; both lead
     * to the points award, and 12 also shows an upload-failed toast. A null response posts 4, and
     * a missing "anss" result posts 5 with the server message.
     */
    Runnable update_ans = new Runnable() {

        @Override
        public void run() {
            ApiInfo apiInfo = new ApiInfo();
            apiInfo.setAppKey("YOUR_APP_KEY");
            apiInfo.setAppSecret("YOUR_APP_SECRET");
            apiInfo.setUrl("https://api.example/Handler.ashx");
            ActReqHandler arh = new ActReqHandler(apiInfo);
            try {
                ActionRequest req = arh.addRequest("ask.answer.update");
                Map<String, Object> kv = new HashMap<String, Object>();
                kv.put("ansId", ans_id);
                kv.put("isAudio", is_audio);
                kv.put("audioUrl", upload_back_url);
                kv.put("audioDuration", recodeTime);
                req.addParam("ans", kv);
                arh.execute(spinfo.loadString("token"));
                ActionResponse res = req.response();
                if (res == null) {
                    handler.sendEmptyMessage(4);
                } else {
                    ActionResult rsAnss = res.getResult("anss");
                    if (rsAnss == null) {
                        Message msg = new Message();
                        msg.obj = res.message();
                        msg.what = 5;
                        handler.sendMessage(msg);
                    } else {
                        Log.v("rsQues", rsAnss.getMap(0).toString());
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
     * Requests the points award for answering. The "sign" entry is computed from the map after the
     * other parameters are in place, so it is added last. "userid" is parsed from the stored
     * "userdate", and a non-numeric value throws and is caught. Result 1 stores the points and
     * posts 2. Every other path posts 3, with the server's msg only when the result field is not
     * 1.
     */
    Runnable add_jifen_ans = new Runnable() {

        @Override
        public void run() {
            BaseApi baseApi = new BaseApi();
            try {
                OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("act_name", "问吧回答");
                params.put("jifen_id", "7");
                params.put("money", "0");
                params.put("session_key", spinfo.loadString("token"));
                params.put("user_name", spinfo.loadString("username"));
                params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
                params.put("app_id", "YOUR_APP_ID");
                params.put("sign", baseApi.generateSignWithChinese(params));
                ApiResponse res = orderApi.addUserJiFen(params, spinfo.loadString("token"));
                if (res == null) {
                    handler.sendEmptyMessage(3);
                } else if (res.actSucc()) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> AddUserJiFen = (HashMap<String, Object>) res.getResult("AddUserJiFen");
                    Log.v("AddUserJiFen", AddUserJiFen.toString());
                    int result = Integer.parseInt(AddUserJiFen.get("result").toString());
                    if (result == 1) {
                        add_fen = Long.parseLong(AddUserJiFen.get("obj").toString());
                        handler.sendEmptyMessage(2);
                    } else {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = AddUserJiFen.get("msg").toString();
                        handler.sendMessage(msg);
                    }
                } else {
                    handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }
        }
    };
    private boolean is_audio = false;

    /**
     * Main-thread dispatcher for the submit chain. Codes: 0 answer added, 1 add failed, 2 points
     * awarded, 3 points not awarded, 4 null response, 5 update rejected, 9 upload ok, 10 upload
     * code not 1, 11 update ok, 12 update or upload error.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 11:
                    new Thread(add_jifen_ans).start();
                    break;
                case 12:
                    new Thread(add_jifen_ans).start();
                    Toast.makeText(AskDetailReview.this, "上传语音失败", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // With no server message the toast reports success plus a points failure; with
                    // a message it shows only the success text. Either way the answer already
                    // exists, so the screen finishes with result 11.
                    pb_loading.setVisibility(View.GONE);
                    String info = (String) msg.obj;
                    if (info == null || info.equals("")) {
                        Toast.makeText(AskDetailReview.this,
                                getResources().getString(R.string.hint_reply_success) + "," + getResources().getString(R.string.hint_reply_jifen_fail),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AskDetailReview.this,
                                getResources().getString(R.string.hint_reply_success),
                                Toast.LENGTH_SHORT).show();
                    }
                    Intent intent2 = new Intent();
                    setResult(11, intent2);
                    finish();
                    break;
                case 4:
                    et_input.setEnabled(true);
                    bt_submit.setEnabled(true);
                    pb_loading.setVisibility(View.GONE);
                    Toast.makeText(AskDetailReview.this,
                            getResources().getString(R.string.hint_reply_fail)
                                    + getResources().getString(R.string.hint_login_again),
                            Toast.LENGTH_SHORT).show();
                    // A null response is handled as a lost session: "is_login" is cleared and the
                    // login screen opens, while this screen stays open with its inputs re-enabled.
                    spinfo.saveBoolean("is_login", false);
                    startActivity(new Intent(AskDetailReview.this, LoginActivity.class));
                    break;
                case 1:
                    et_input.setEnabled(true);
                    bt_submit.setEnabled(true);
                    pb_loading.setVisibility(View.GONE);
                    String error_msg = (String) msg.obj;
                    // Empty text, sent by the exception path in add_answer, falls back to the
                    // generic failure string; otherwise the server's message is shown.
                    if (error_msg.equals("")) {
                        Toast.makeText(AskDetailReview.this,
                                getResources().getString(R.string.hint_reply_fail),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AskDetailReview.this, error_msg,
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 5:
                    et_input.setEnabled(true);
                    bt_submit.setEnabled(true);
                    pb_loading.setVisibility(View.GONE);
                    Toast.makeText(AskDetailReview.this, (String) msg.obj, Toast.LENGTH_SHORT).show();

                    break;
                case 2:
                    pb_loading.setVisibility(View.GONE);
                    // The stored total is parsed as a long, increased and saved back as a string,
                    // and "$" in the hint is replaced by the points. For example, stored "120"
                    // plus add_fen 5 saves "125", and the toast shows 5.
                    long new_fen = Long.parseLong(spinfo.loadString("userfen"))
                            + add_fen;
                    spinfo.saveString("userfen", new_fen + "");
                    Toast.makeText(
                            AskDetailReview.this,
                            getResources().getString(R.string.hint_reply_success)
                                    + ","
                                    + getResources()
                                    .getString(R.string.hint_reply_jifen_success)
                                    .replace("$", add_fen + ""),
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    setResult(11, intent);
                    finish();
                    break;
                case 0:
                    // Both Fileconfig flags are set as soon as the answer exists, before any
                    // upload or points step. Audio is uploaded only in audio mode with an SD card
                    // present; otherwise the chain skips straight to the points award.
                    Fileconfig.IS_ANS_HOME = true;
                    Fileconfig.IS_ANS_CENTER = true;
                    if (Tools.hasSdcard() && is_audio) {
                        new Thread(upload).start();
                    } else {
                        new Thread(add_jifen_ans).start();
                    }

                    break;
                case 9:
                    new Thread(update_ans).start();
                    break;
                // The upload returned a code other than 1. Points are still requested, and the
                // server's msg text is shown as a toast.
                case 10:
                    new Thread(add_jifen_ans).start();
                    Toast.makeText(AskDetailReview.this, upload_back_url,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };
    /**
     * Built when the activity's fields are initialised, and resolves to the same file that
     * getAmrPath and startPlay use.
     */
    private String upload_path = Environment.getExternalStorageDirectory()
            + "/appdata2.0/micro/" + micro_name;
    private int upload_state = 0;
    private String upload_back_url = "";
    /**
     * Multipart POST of the recording as "uploadfile", with ans_id as fileId. The JSON reply's
     * "code" and "msg" are read; code 1 posts 9, and msg is then used by update_ans as the audio
     * URL. Any other code posts 10. Any exception, such as an I/O error or unparsable JSON, posts
     * 12, which still triggers the points award.
     */
    Runnable upload = new Runnable() {

        @Override
        public void run() {

            try {

                file = new File(upload_path);
                String uploadPath = "https://upfiles.example/AskUpload.ashx";
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", "YS.Upload.Vcode");
                params.put("uploadType", "AAUIDO");
                params.put("fileId", ans_id);

                Map<String, File> files = new HashMap<String, File>();
                files.put("uploadfile", file);

                String request = UploadUtil.post(uploadPath, params, files);
                JSONObject json = new JSONObject(request);
                upload_state = json.getInt("code");
                upload_back_url = json.getString("msg");
                if (upload_state == 1) {
                    handler.sendEmptyMessage(9);
                } else {
                    handler.sendEmptyMessage(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(12);
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Submit is enabled for any non-empty text, including whitespace only; the submit click
        // re-checks the trimmed text.
        if (s.length() == 0) {
            bt_submit.setEnabled(false);
        } else {
            bt_submit.setEnabled(true);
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
        StatService.onPause(this);
        MobclickAgent.onPause(this);
        // Leaving the screen ends an active recording through stopRecord, which keeps the clip if
        // it reached MIX_TIME, or stops playback.
        if (RECORD_STATE == RECORD_ING) {
            stopRecord();
        } else if (RECORD_STATE == RECORD_PLAY_ING) {
            stopPlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (RECORD_STATE == RECORD_ING) {
            stopRecord();
        } else if (RECORD_STATE == RECORD_PLAY_ING) {
            stopPlay();
        }
        // Both players are released and cleared here, since stopPlay only stops playback and never
        // releases the player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaplayer_beep != null) {
            mediaplayer_beep.release();
            mediaplayer_beep = null;
        }
    }

}
