/*
 * Loads one course's video list from a course API on a worker thread and shows it both as a grid
 * and as an animated card list. It tracks each video's watch progress in shared preferences under
 * "progress" plus the video resource id, and sums it into the fraction shown on a circular bar.
 * Worker runnables never touch views: they fill the shared lists or fields and post numbered
 * messages to handler, which does the screen work. Message 0 builds the screen, 15 shows the
 * loaded list and starts an access check, and 2 recomputes progress after the player or detail
 * screen returns. The remaining messages finish the study-points, download-access and play-access
 * requests. The access result in video_access starts at -1 and gates both playback and downloads.
 */
package com.ct.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.HoloCircularProgressBar;
import com.cn.melritra.control.ScheduledGridAdapter;
import com.cn.melritra.control.ScheduledListAdapter;
import com.cn.zenvatro.DbHelper;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

/**
 * 
 * 开卡计划
 * 
 */
public class ScheduledPlanActivity extends Activity implements View.OnClickListener, OnDismissCallback {

	/**
	 * Alternative to the card list; ibt_style switches which one is visible.
	 */
	private GridView gv_scheduledplan;
	/**
	 * Built on the same hashmap_video_msg object and given handler; message 1 in handler expects
	 * an Integer position in obj.
	 */
	private ScheduledGridAdapter adapter;
	
	private String course_id;
	private String title;
	/**
	 * When true, the download button opens the download screen with no access check.
	 */
	private boolean free;

	/**
	 * Becomes true only when LoginActivity returns (request 9 or 10). While false, an access
	 * failure sends the user to log in; afterwards a failure only shows a toast, so the login
	 * screen is not reopened again and again.
	 */
	private boolean has_login = false;

	/**
	 * Preference store shared by all steps: per-video progress, the last played video under
	 * "course" plus course id, and userfen, userdate, token and username.
	 */
	private SharedPreferencesInfo spinfo;
	private ListView listview;
	private ScheduledListAdapter mGoogleCardsAdapter;

	private TextView tv_title;
	private ImageButton ibt_back, ibt_download, ibt_style;
	private Button bt_detail;
	/**
	 * Shows the watched fraction of the course, from 0 to 1.
	 */
	private HoloCircularProgressBar mHoloCircularProgressBar;
	private View layout_hcpb_back;
	private int screen_width;
	private ProgressBar pb_loading;

	/**
	 * Kept so callers can cancel the running animation before animate replaces it with a new one.
	 */
	private ObjectAnimator mProgressBarAnimator;
	/**
	 * One map of string values per video, built by get_data; message 15 drops the first entry when
	 * hasHighlight holds, so list positions match this list after that.
	 */
	private ArrayList<HashMap<String, String>> hashmap_video_msg = new ArrayList<HashMap<String, String>>();
	/**
	 * Raw server maps passed whole to the download screen; get_data drops the first one when it is
	 * the guide entry.
	 */
	private ArrayList<HashMap<String, Object>> list_videos = new ArrayList<HashMap<String, Object>>();

	private DbHelper<PODownload> mDownloadDbHelper;
	/**
	 * Overwritten by each DBHaveData or getStatusFromDB call; only the latest query result is
	 * kept.
	 */
	private ArrayList<PODownload> PODownloads;

	/**
	 * Read once in onCreate and given to the card adapter; message 2 later reloads it from
	 * preferences.
	 */
	private String last_video_id = "";// 最近播放视频的id

	/**
	 * Sum of per-video percentages; reset to 0 before each recount in messages 2 and 15.
	 */
	int progress_all = 0;

	/**
	 * Created as a field, so it is bound to the thread that builds the activity, the main thread;
	 * every message it handles runs there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {

			// Order matters: init finds pb_loading and the bar, both init methods create the
			// adapters, and only then does initData start the load whose replies use them.
			case 0:
				init();
				initDalroTor();
				initGridView();
				initData();
				break;

			// Same play path as a card-list click, driven by a position sent in msg.obj.
			case 1:// 播放视频
				if (video_access < 0) {

					Toast.makeText(ScheduledPlanActivity.this, video_access_msg, Toast.LENGTH_SHORT).show();

				} else {

					int position = (Integer) msg.obj;
					if (position < hashmap_video_msg.size()) {
						pb_loading.setVisibility(View.VISIBLE);
						Intent intent = new Intent(ScheduledPlanActivity.this, MediaPlayActivity.class);
						intent.putExtra("id", course_id);
						intent.putExtra("position", position);
						// getStatusFromDB returns 0 when no record exists, so a video plays
						// locally only with a download record whose status is 400.
						if (DBHaveData(hashmap_video_msg.get(position).get("video_resid")
								.toString())
								&& getStatusFromDB(hashmap_video_msg.get(position).get("video_resid")
										.toString()) == 400) {// 如果该视频已离线下载,则跳转至本地播放

							intent.putExtra("isLocalPlay", true);

						} else {
							intent.putExtra("isLocalPlay", false);
						}
						intent.putExtra("videoTitle", hashmap_video_msg.get(position).get("video_title")
								.toString());
						intent.putExtra("videourl", hashmap_video_msg.get(position).get("video_url")
								.toString());
						intent.putExtra("videoId", hashmap_video_msg.get(position).get("video_resid")
								.toString());
						// Request code 1 makes onActivityResult refresh progress and read the
						// result code as the next episode to play.
						startActivityForResult(intent, 1);
					}

				}
				break;

			// The player may have written new progress, so each video's value is reloaded from
			// preferences.
			case 2:// 更新进度

				for (int i = 0; i < hashmap_video_msg.size(); i++) {

					// For example, a stored 98 is saved back as 100, while 96 is left as it is.
					if (spinfo.loadInt("progress"
							+ hashmap_video_msg.get(i).get("video_resid")) >= 97) {// 进度在97以上的改成100
						spinfo.saveInt(
								"progress"
										+ hashmap_video_msg.get(i).get(
												"video_resid"), 100);
					}
					hashmap_video_msg
							.get(i)
							.put("video_progress",
									spinfo.loadInt("progress"
											+ hashmap_video_msg.get(i).get("video_resid")) + "");
				}

				progress_all = 0;
				for (int i = 0; i < hashmap_video_msg.size(); i++) {
					progress_all += Integer.parseInt(hashmap_video_msg.get(i).get("video_progress")
							.toString());
				}

				if (mProgressBarAnimator != null) {
					mProgressBarAnimator.cancel();

				}
				// For example, three videos at 100, 50 and 0 give 150 / 300 = 0.5. An empty list
				// gives 0f / 0f, which is NaN, so the else branch runs.
				float my_progress = (float) progress_all
						/ (float) (100 * hashmap_video_msg.size());
				// For example, two videos at 100 and 95 give 0.975, so every video is stored as
				// 100 and completion is reported. Each message 2 that finds the total at or above
				// 0.97 starts add_jifen_study again.
				if (my_progress >= 0.97f) {

					animate(mHoloCircularProgressBar, null,
							(float) 1, 1000);
					for (int i = 0; i < hashmap_video_msg.size(); i++) {
						spinfo.saveInt("progress"
								+ hashmap_video_msg.get(i).get("video_resid"), 100);
						hashmap_video_msg.get(i).put("video_progress",
								spinfo.loadInt("progress" + hashmap_video_msg.get(i).get("video_resid")) + "");
					}
					// Zero is the value of View.VISIBLE.
					pb_loading.setVisibility(0);
					isloading = true;
					new Thread(add_jifen_study).start();

				} else {
					animate(mHoloCircularProgressBar, null,
							my_progress, 1000);
				}
				// The player may have stored a new last-played id, so it is read again before
				// refreshing.
				mGoogleCardsAdapter.setLastVideoId(spinfo.loadString("course" + course_id));

				mGoogleCardsAdapter.refresh(hashmap_video_msg);
				// Passes positions 0 to size-1, matching the refreshed list.
				mGoogleCardsAdapter.addAll(getItems());

				break;

			// add_fen was set by add_jifen_study before it posted this message, so it holds the
			// points from this reply.
			case 3:// 增加积分成功，展示提示

				isloading = false;
				pb_loading.setVisibility(View.GONE);

				long new_fen = Long.parseLong(spinfo.loadString("userfen"))
						+ add_fen;
				spinfo.saveString("userfen", new_fen + "");

				showHint();

				break;
			// add_jifen_study can put the server's message text in obj; this branch does not show
			// it.
			case 4:// 增加积分失败

				isloading = false;
				pb_loading.setVisibility(View.GONE);

				break;
			// Only a result of exactly 1 opens the download screen; any other value shows the
			// server's message.
			case 6:// 判断是否有下载权限，获得DownloadPopupWindow权限

				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (video_access == 1) {

					Intent todownload = new Intent(ScheduledPlanActivity.this, Activity_DownloadPopupWindow.class);
					todownload.putExtra("downloadlist", list_videos);
					todownload.putExtra("isfree", false);
					// endtime comes from the last access reply with result 1, or keeps its default
					// of "5".
					todownload.putExtra("endtime", endtime);
					todownload.putExtra("video_access", true);
					startActivity(todownload);

				} else {

					Toast.makeText(ScheduledPlanActivity.this, video_access_msg, Toast.LENGTH_SHORT).show();

				}

				break;

			// Reply to GetVideoAccess, the download path; login request 9 retries that same check.
			case 7:// 获取下载权限失败

				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (!has_login) {

					Toast.makeText(
							ScheduledPlanActivity.this,
							getResources().getString(R.string.hint_get_access_right_fail) + getResources().getString(R.string.hint_login_again),
							Toast.LENGTH_SHORT).show();
					spinfo.saveBoolean("is_login", false);
					Intent intent = new Intent(ScheduledPlanActivity.this, LoginActivity.class);
					// Request code 9 makes onActivityResult run GetVideoAccess again.
					startActivityForResult(intent, 9);

				} else {

					Toast.makeText(
							ScheduledPlanActivity.this,
							getResources().getString(R.string.hint_get_access_right_fail),
							Toast.LENGTH_SHORT).show();

				}
				
				break;

			// Reply to GetVideoAccess2; the loading indicator is hidden and video_access now
			// permits playback.
			case 8:// 获取播放权限成功

				isloading = false;
				pb_loading.setVisibility(View.GONE);

				break;

			// Reply to GetVideoAccess2, run on load or after login request 10.
			case 9:// 获取播放权限失败

				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (!has_login) {

					Toast.makeText(
							ScheduledPlanActivity.this,
							getResources().getString(R.string.hint_get_access_right_fail)  + getResources().getString(R.string.hint_login_again),
							Toast.LENGTH_SHORT).show();
					spinfo.saveBoolean("is_login", false);
					Intent intent = new Intent(ScheduledPlanActivity.this, LoginActivity.class);
					startActivityForResult(intent, 10);

				} else {

					Toast.makeText(
							ScheduledPlanActivity.this,
							getResources().getString(R.string.hint_get_access_right_fail),
							Toast.LENGTH_SHORT).show();

				}

				break;

			// Posted once by get_data, and only when hashmap_video_msg is non-empty, so
			// hasHighlight can read index 0 safely.
			case 15:// 数据高亮之后显示
				
				if(hasHighlight()){
					// hasHighlight also needs more than one video, so a course with a single guide
					// video keeps it here.
					hashmap_video_msg.remove(0);//如果有视频高亮，将高亮数据从数组中去掉
				}
				progress_all = 0;
				for (int i = 0; i < hashmap_video_msg.size(); i++) {
					progress_all += Integer.parseInt(hashmap_video_msg.get(i).get("video_progress")
							.toString());
				}
				
				if (mProgressBarAnimator != null) {
					mProgressBarAnimator.cancel();
				}
				float my_progress2 = (float) progress_all
						/ (float) (100 * hashmap_video_msg.size());
				// Unlike message 2, no completion request starts here, and progress is not
				// reloaded because get_data has just read it.
				if (my_progress2 >= 0.97f) {
					

					animate(mHoloCircularProgressBar, null,
							(float) 1, 1000);
					for (int i = 0; i < hashmap_video_msg.size(); i++) {
						spinfo.saveInt("progress"
								+ hashmap_video_msg.get(i).get("video_resid"), 100);
						hashmap_video_msg.get(i).put("video_progress",
								spinfo.loadInt("progress" + hashmap_video_msg.get(i).get("video_resid")) + "");
					}
					

				} else {
					animate(mHoloCircularProgressBar, null,
							my_progress2, 1000);
				}

				mGoogleCardsAdapter.refresh(hashmap_video_msg);
				mGoogleCardsAdapter.addAll(getItems());
				// The grid adapter shares this list object and needs a refresh to show the new
				// contents.
				adapter.refresh(hashmap_video_msg);
				// Checks play access as soon as the list is shown, so video_access is set before
				// the user taps; a denial goes to login with code 10.
				new Thread(GetVideoAccess2).start();

				break;

			case 16:// 没数据

				isloading = false;
				pb_loading.setVisibility(View.GONE);

				Toast.makeText(
						ScheduledPlanActivity.this,
						getResources().getString(R.string.hint_get_video_list_fail),
						Toast.LENGTH_SHORT).show();

				break;
			}
		};
	};
	
	
	/**
	 * Set true when a request starts and false when its reply message is handled.
	 */
	private boolean isloading = false;
	/**
	 * 
	 * 逻辑：<br>
	 * 1.取出每个视频的进度<br>
	 * 2.设置总进度<br>
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheduledplan);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();

		spinfo = new SharedPreferencesInfo(ScheduledPlanActivity.this);
		course_id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		free = getIntent().getBooleanExtra("free", false);
		last_video_id = spinfo.loadString("course" + course_id);
		handler.sendEmptyMessage(0);
	}

	private void initDalroTor() {
		// 设置GoogleCards数据适配器
		listview = (ListView) findViewById(R.id.googlecardslv_scheduledplan);
		// The Google Cards adapter is wrapped for swipe-dismiss and bottom-in animation. onDismiss
		// is empty, so a swipe removes nothing from the data. It starts on its own empty list, since
		// get_data fills hashmap_video_msg on a worker thread; message 15 hands that list over.
		mGoogleCardsAdapter = new ScheduledListAdapter(ScheduledPlanActivity.this, new ArrayList<HashMap<String, String>>(), last_video_id);

		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				new SwipeDismissAdapter(mGoogleCardsAdapter, this));
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);

		// Positions index hashmap_video_msg directly; the size check ignores taps before the list
		// is filled.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// video_access is -1 until an access reply sets it, so taps before then only show
				// video_access_msg.
				if (video_access < 0) {

					Toast.makeText(ScheduledPlanActivity.this, video_access_msg, Toast.LENGTH_SHORT).show();

				} else {

					if (position < hashmap_video_msg.size()) {
						pb_loading.setVisibility(View.VISIBLE);
						Intent intent = new Intent(ScheduledPlanActivity.this, MediaPlayActivity.class);
						intent.putExtra("id", course_id);
						intent.putExtra("position", position);
						if (DBHaveData(hashmap_video_msg.get(position).get("video_resid")
								.toString())
								&& getStatusFromDB(hashmap_video_msg.get(position).get("video_resid")
										.toString()) == 400) {// 如果该视频已离线下载,则跳转至本地播放

							intent.putExtra("isLocalPlay", true);

						} else {
							intent.putExtra("isLocalPlay", false);
						}
						intent.putExtra("videoTitle", hashmap_video_msg.get(position).get("video_title")
								.toString());
						intent.putExtra("videourl", hashmap_video_msg.get(position).get("video_url")
								.toString());
						intent.putExtra("videoId", hashmap_video_msg.get(position).get("video_resid")
								.toString());
						startActivityForResult(intent, 1);
					}
				}// end of else has access

			}// end of onItemonClick

		});

		// The list is still empty here, because initData runs after this method; message 15 adds
		// the real positions.
		mGoogleCardsAdapter.addAll(getItems());

	}

	/**
	 * Shares the hashmap_video_msg object, so later changes show after adapter.refresh.
	 */
	private void initGridView() {
		gv_scheduledplan = (GridView) findViewById(R.id.gv_scheduledplan);
		adapter = new ScheduledGridAdapter(ScheduledPlanActivity.this, hashmap_video_msg, handler);
		gv_scheduledplan.setAdapter(adapter);
	}

	/**
	 * Returns positions 0 to size-1; for example, three videos give [0, 1, 2].
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < hashmap_video_msg.size(); i++) {
			items.add(i);
		}
		return items;
	}

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {

	}

	/**
	 * True when the first video has sortorder "0" and isfree "true" and more than one video
	 * exists. The first two tests call get(0), so the list must not be empty.
	 */
	public boolean hasHighlight() {

		return (hashmap_video_msg.get(0).get("video_sortorder").toString()
				.equals("0"))
				&& (hashmap_video_msg.get(0).get("video_isfree").toString()
						.equals("true")) && (hashmap_video_msg.size() > 1);

	}

	/**
	 * Without a network only a toast appears, and nothing retries the load later.
	 */
	private void initData() {

		if (new NetworkState(ScheduledPlanActivity.this).isNetworkConnected()) {

			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_data).start();

		} else {

			Toast.makeText(
					ScheduledPlanActivity.this,
					getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();

		}

	}

	private void init() {
		ibt_back = (ImageButton) findViewById(R.id.ibt_back);
		ibt_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		bt_detail = (Button) findViewById(R.id.bt_detail);
		bt_detail.setOnClickListener(this);
		ibt_download = (ImageButton) findViewById(R.id.ibt_download);
		ibt_download.setOnClickListener(this);
		
		ibt_style= (ImageButton) findViewById(R.id.ibt_style);
		ibt_style.setOnClickListener(this);

		pb_loading = (ProgressBar) findViewById(R.id.pb_scheduled);

		screen_width = GetApplicationMessage.screenWidth(ScheduledPlanActivity.this);
		layout_hcpb_back = findViewById(R.id.layout_hcpb_back);//长宽需要按比例设置，比例是76：42
		if (screen_width > 0) {

			ViewGroup.LayoutParams params = layout_hcpb_back.getLayoutParams();
			params.width = screen_width;
			// Keeps the 76:42 ratio using 760 and 420; for example, a width of 1080 gives 1080 *
			// 420 / 760 = 596 after integer division.
			params.height = screen_width * 420 / 760;
			layout_hcpb_back.setLayoutParams(params);

		}
		mHoloCircularProgressBar = ((HoloCircularProgressBar) findViewById(R.id.hcpb));
		mHoloCircularProgressBar.setProgressColor(getResources().getColor(R.color.white));
		mHoloCircularProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.white));
		mHoloCircularProgressBar.setMarkerEnabled(false);
		
		// Only records that this screen has run; no code in this class reads the flag.
		if (!spinfo.loadBoolean("has_run_scheduled_213")) {
			spinfo.saveBoolean("has_run_scheduled_213", true);
		}

	}

	private void animate(final HoloCircularProgressBar progressBar,
			final Animator.AnimatorListener listener) {
		final float progress = (float) (Math.random() * 2);
		int duration = 3000;
		animate(progressBar, listener, progress, duration);
	}

	/**
	 * Animates the bar's "progress" property toward the target and sets the marker to the same
	 * value. On Android, cancel() also fires onAnimationEnd, so a cancelled animation still leaves
	 * the bar at its own target before the next one starts.
	 */
	private void animate(final HoloCircularProgressBar progressBar,
			final Animator.AnimatorListener listener, final float progress,
			final int duration) {

		mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress",
				progress);
		mProgressBarAnimator.setDuration(duration);

		mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(final Animator animation) {
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				// Sets the exact target at the end, so the bar does not stop on the last rounded
				// frame value.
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
						// Each frame copies the animated value into the bar, which redraws it.
						progressBar.setProgress((Float) animation
								.getAnimatedValue());
					}
				});
		progressBar.setMarkerProgress(progress);
		mProgressBarAnimator.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Paired with onPause, so the statistics libraries record each period the screen is in front.
	 */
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibt_back:

			finish();
			break;

		case R.id.ibt_download:

			// Free courses skip the access check and open the download screen with endtime "0".
			if (free) {

				endtime = "0";
				Intent todownload = new Intent(ScheduledPlanActivity.this, Activity_DownloadPopupWindow.class);
				todownload.putExtra("downloadlist", list_videos);
				todownload.putExtra("isfree", free);
				todownload.putExtra("endtime", endtime);
				todownload.putExtra("video_access", true);
				startActivity(todownload);

			} else {

				// A non-negative result from an earlier check is reused through message 6, which
				// still requires exactly 1; otherwise the server is asked.
				if (video_access >= 0) {

					handler.sendEmptyMessage(6);

				} else {

					if(new NetworkState(ScheduledPlanActivity.this).isNetworkConnected()){
						isloading = true;
						pb_loading.setVisibility(View.VISIBLE);
						new Thread(GetVideoAccess).start();
					}else{
						Toast.makeText(
						ScheduledPlanActivity.this,
						getResources().getString(R.string.hint_network),
						Toast.LENGTH_SHORT).show();
					}

					
				}

			}

			break;
			
		case R.id.ibt_style:
			
			// Selected means the grid is showing; each tap swaps the two views and flips the
			// state.
			if(ibt_style.isSelected()){
				gv_scheduledplan.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				ibt_style.setSelected(false);
			}else{
				gv_scheduledplan.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				ibt_style.setSelected(true);
			}
			
			break;

		case R.id.bt_detail:

			Intent intent = new Intent(ScheduledPlanActivity.this, DetailActivity.class);
			intent.putExtra("id", course_id);
			// Request code 2 makes onActivityResult refresh progress when the detail screen
			// closes.
			startActivityForResult(intent, 2);

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Message 2 is queued, so the progress refresh runs after this method returns.
		case 1:// 播放页面
			pb_loading.setVisibility(View.GONE);
			handler.sendEmptyMessage(2);
			// The player's result code is the index of the next episode. The standard codes 0
			// (cancelled) and -1 (OK) fall outside the range, so nothing plays next; for example,
			// 3 with five videos plays index 3.
			if (resultCode < hashmap_video_msg.size() && resultCode > 0) {

				try {
					Toast.makeText(ScheduledPlanActivity.this, "开始播放下一集", Toast.LENGTH_SHORT).show();
					pb_loading.setVisibility(View.VISIBLE);
					Intent intent = new Intent(ScheduledPlanActivity.this, MediaPlayActivity.class);
					intent.putExtra("id", course_id);
					intent.putExtra("position", resultCode);
					if (DBHaveData(hashmap_video_msg.get(resultCode).get("video_resid").toString())
							&& getStatusFromDB(hashmap_video_msg.get(resultCode).get("video_resid")
									.toString()) == 400) {// 如果该视频已离线下载,则跳转至本地播放
						intent.putExtra("isLocalPlay", true);

					} else {
						intent.putExtra("isLocalPlay", false);
					}
					intent.putExtra("videoTitle", hashmap_video_msg.get(resultCode).get("video_title")
							.toString());
					intent.putExtra("videourl", hashmap_video_msg.get(resultCode).get("video_url")
							.toString());
					intent.putExtra("videoId", hashmap_video_msg.get(resultCode).get("video_resid")
							.toString());
					startActivityForResult(intent, 1);
				} catch (Exception e) {
				}

			}
			break;
		case 2:// detail页面
			pb_loading.setVisibility(View.GONE);
			handler.sendEmptyMessage(2);
			break;

		// Runs whatever result code the login screen returned, and marks the user as logged in.
		case 9:// 登陆成功后再次进行判断是否有权限
			has_login = true;
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(GetVideoAccess).start();

			break;

		// Login for a failed play-access check; it repeats that check through GetVideoAccess2.
		case 10:
			has_login = true;
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(GetVideoAccess2).start();
			break;

		}
	}

	/**
	 * 该视频是否有下载记录
	 * 
	 */
	private Boolean DBHaveData(String videoId) {
		mDownloadDbHelper = new DbHelper<PODownload>(ScheduledPlanActivity.this);
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(
				PODownload.class, "videoId", videoId);
		if (PODownloads != null && PODownloads.size() > 0) {// 如果有下载记录则执行

			return true;

		}
		return false;
	}

	/**
	 * Returns the status of the first matching record, or 0 when there is none.
	 */
	private int getStatusFromDB(String videoId) {
		int status = 0;
		mDownloadDbHelper = new DbHelper<PODownload>(ScheduledPlanActivity.this);
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(
				PODownload.class, "videoId", videoId);
		if (PODownloads != null && PODownloads.size() > 0) {// 如果有下载记录则执行
			status = PODownloads.get(0).status;
		}
		return status;
	}

	private void showHint() {

		final AlertDialog dialog = new AlertDialog.Builder(ScheduledPlanActivity.this)
				.create();
		// The content view is set after show(), replacing the default alert layout with the custom
		// one.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_dialog_style_01);
		TextView tv_title = (TextView) window.findViewById(R.id.tv_title_alertdialog);
		tv_title.setText(getResources().getString(R.string.hint_scheduled_title));
		TextView tv_desc = (TextView) window.findViewById(R.id.tv_desc_alertdialog);
		// Puts the earned points in place of each "$" in the template.
		tv_desc.setText(getResources().getString(R.string.hint_scheduled_content)
				.replace("$", add_fen + ""));
		Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
		one.setText(getResources().getString(R.string.confirm));
		one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Both the middle spacer and the second button are hidden, so only the confirm button
		// remains.
		View layout_button_middle = window.findViewById(R.id.layout_button_middle);
		layout_button_middle.setVisibility(View.GONE);
		Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
		two.setVisibility(View.GONE);
		two.setText(getResources().getString(R.string.hint_no));
		two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Appends to list_videos and hashmap_video_msg without clearing them, so a second run would
	 * add the list twice. The main thread reads these lists only after message 15 or 16 arrives.
	 */
	Runnable get_data = new Runnable() {// get data

		@SuppressWarnings("unchecked")
		@Override
		public void run() {

			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.courses.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);

			try {

				ActionRequest req = arh.addRequest("cos.video.list");
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("courseId", course_id);
				req.addParam("qry", kv);

				arh.execute();

				ActionResult rsVideos = req.response().getResult("videos");

				HashMap<String, String> video_msg;
				HashMap<String, Object> map_video;
				// The null test sits in the loop condition, so a missing "videos" result adds
				// nothing.
				for (int i = 0; rsVideos != null && i < rsVideos.count(); i++) {

					map_video = rsVideos.getMap(i);
					list_videos.add(map_video);

				}

				if ((rsVideos != null) && (rsVideos.count() != 0)) {

					for (int i = 0; i < rsVideos.count(); i++) {

						video_msg = new HashMap<String, String>();
						// Every listed field must be present, since each is converted with
						// toString(). A missing field throws, and message 16 is posted.
						video_msg.put("video_resid", rsVideos.getMap(i).get("videoResId").toString());
						video_msg.put("video_title", rsVideos.getMap(i).get("title").toString());
						video_msg.put("video_id", rsVideos.getMap(i).get("videoId").toString());
						// The playable URL is built from videoId, not from videoResId, which keys
						// progress and download records.
						video_msg.put("video_url", GetApplicationMessage.CreatVideoUrl(rsVideos.getMap(i).get("videoId").toString()));
						video_msg.put("video_time", rsVideos.getMap(i).get("videoTime").toString());
						video_msg.put("video_sortorder", rsVideos.getMap(i).get("sortOrder").toString());
						video_msg.put("video_isfree", rsVideos.getMap(i).get("isFree").toString());
						video_msg.put("video_count", rsVideos.getMap(i).get("episodeNum").toString());
						// Progress is keyed by videoResId, the same key that message 2 and the
						// player's return path use.
						video_msg.put("video_progress", spinfo.loadInt("progress" + rsVideos.getMap(i).get("videoResId").toString()) + "");
						Log.v("progress", spinfo.loadInt("progress" + rsVideos.getMap(i).get("videoResId").toString()) + "");

						hashmap_video_msg.add(video_msg);

					}
					
					// Applies the sortorder and isfree test without hasHighlight's size check;
					// hashmap_video_msg is trimmed later, in message 15.
					if((hashmap_video_msg.get(0).get("video_sortorder").toString().equals("0")) && (hashmap_video_msg.get(0).get("video_isfree").toString().equals("true"))){//是新手指导的话
						
						list_videos.remove(0);//去掉新手指导
						
					}

					if (hashmap_video_msg.size() == 0) {//列表为空
						handler.sendEmptyMessage(16);
					} else {
						handler.sendEmptyMessage(15);
					}

				} else {//列表为空

					handler.sendEmptyMessage(16);

				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(16);
			}

		}
	};

	/**
	 * Replaced only when an access reply has result 1; the free path sets it to "0".
	 */
	private String endtime = "5";
	/**
	 * Below zero means not yet checked or denied; the value is parsed as a double from the reply's
	 * "result" text.
	 */
	private double video_access = -1;
	private String video_access_msg = "";

	/**
	 * Download-path access check that replies with 6 on a non-negative result and 7 otherwise.
	 * When the reply is not a success, video_access keeps its old value and decides the message.
	 * An exception, such as a non-numeric userdate, posts no message.
	 */
	public Runnable GetVideoAccess = new Runnable() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {

			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {

				CourseApi courseapi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// userdate holds the numeric user id and is sent as an int.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));// 把用户id传过去
				params.put("vid", course_id);// 课程id
				params.put("from", 1);
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "YOUR_APP_ID");
				// Signing runs only after every parameter is in the map.
				orderApi.setSign(params);
				ApiResponse res = courseapi.getVideoAccess(params, spinfo.loadString("token"));

				if (res == null) {

					handler.sendEmptyMessage(7);

				} else {

					if (res.actSucc()) {
						HashMap<String, Object> videoAccessList = (HashMap<String, Object>) res.getResult("VideoAccess");
						if (videoAccessList != null) {

							video_access_msg = videoAccessList.get("msg").toString();
							video_access = Double.parseDouble(videoAccessList.get("result")
									.toString());
							if (video_access == 1) {
								endtime = videoAccessList.get("endtime").toString();
							}

						}
					}
					if (video_access < 0) {
						handler.sendEmptyMessage(7);
					} else {
						handler.sendEmptyMessage(6);
					}

				} // end of res==null
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Same request as GetVideoAccess, but it replies with 8 or 9, so a failure leads to login
	 * request 10 and a repeat of this check.
	 */
	public Runnable GetVideoAccess2 = new Runnable() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {

			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {

				CourseApi courseapi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));// 把用户id传过去
				params.put("vid", course_id);// 课程id
				params.put("from", 1);
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "YOUR_APP_ID");
				orderApi.setSign(params);
				ApiResponse res = courseapi.getVideoAccess(params, spinfo.loadString("token"));

				if (res == null) {

					handler.sendEmptyMessage(9);

				} else {

					if (res.actSucc()) {
						HashMap<String, Object> videoAccessList = (HashMap<String, Object>) res.getResult("VideoAccess");
						if (videoAccessList != null) {

							video_access_msg = videoAccessList.get("msg").toString();
							video_access = Double.parseDouble(videoAccessList.get("result")
									.toString());
							if (video_access == 1) {
								endtime = videoAccessList.get("endtime").toString();
							}

						}
					}
					if (video_access < 0) {
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(8);
					}

				} // end of res==null
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Written by add_jifen_study before it posts message 3, which adds it to userfen.
	 */
	private long add_fen = 0;

	/**
	 * Reports course completion and posts 3 only when FinishStudyCourseSend result and
	 * FinishStudyCourseResult Stutas are both 1; every other outcome, including an exception,
	 * posts 4.
	 */
	Runnable add_jifen_study = new Runnable() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {

			BaseApi baseApi = new BaseApi();
			try {

				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("app_id", "YOUR_APP_ID");
				// The title is lowercased and then stripped of punctuation by format before it is
				// sent.
				params.put("course_name",
						format(title.toLowerCase()));
				params.put("courseid", course_id);
				params.put("userid", spinfo.loadString("userdate"));
				params.put("username", spinfo.loadString("username").toLowerCase());
				// The argument is evaluated before put, so the signature covers every other
				// parameter and not itself.
				params.put("sign", baseApi.generateSignWithScheduled(params));
				ApiResponse res = orderApi.finishStudyCourse(params, spinfo.loadString("token"));

				if (res == null) {

					handler.sendEmptyMessage(4);

				} else if (res.actSucc()) {

					HashMap<String, Object> FinishStudyCourseSend = (HashMap<String, Object>) res.getResult("FinishStudyCourseSend");
					Log.v("FinishStudyCourseSend", FinishStudyCourseSend.toString());

					if (Integer.parseInt(FinishStudyCourseSend.get("result")
							.toString()) == 1) {

						HashMap<String, Object> FinishStudyCourseResult = (HashMap<String, Object>) res.getResult("FinishStudyCourseResult");
						Log.v("FinishStudyCourseResult", FinishStudyCourseResult.toString());
						if (Integer.parseInt(FinishStudyCourseResult.get("Stutas")
								.toString()) == 1) {

							add_fen = Long.parseLong(FinishStudyCourseResult.get("Jifen")
									.toString());
							handler.sendEmptyMessage(3);

						} else {

							handler.sendEmptyMessage(4);

						}

					} else {

						// Carries the server's text in obj; message 4 ignores it.
						Message msg = new Message();
						msg.what = 4;
						msg.obj = FinishStudyCourseSend.get("msg")
								.toString();
						handler.sendMessage(msg);

					}

				} else {

					handler.sendEmptyMessage(4);

				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}

		}
	};

	/**
	 * Removes every character listed in the bracket class, which includes ASCII and full-width
	 * punctuation.
	 */
	public static String format(String s) {

		// Each match is replaced with nothing; for example, "java, basics!" becomes "java basics".
		String str = s.replaceAll( "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？|-]",

		"");

		return str;

	}

}
