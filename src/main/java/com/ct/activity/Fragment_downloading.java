/*
 * Shows the unfinished video downloads stored in a local database table and lets the user pause,
 * resume, switch or delete them through a bound DownloadService. A Timer task polls the service
 * binder every five seconds and posts the active video id to a main-thread handler. That handler
 * finds the matching row, copies the binder's progress into it and asks handler_refresh to redraw.
 * A broadcast receiver on the "demo.service.downloading" action reloads the list from the database
 * after each report and, on status 400, starts the first remaining entry. Row taps and checkbox
 * changes arrive as messages on handler2, and the bottom edit bar deletes the checked rows' files
 * and database rows.
 */
package com.ct.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.cn.configdata.DownloadInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.zendezo.DownloadService;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.DownloadAdapter;
import com.cn.update.NetworkState;
import com.cn.calnovan.FileSizeUtil;
import com.cn.calnovan.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ys.util.StringUtil;

/**
 * Implements OnClickListener so the pause, new-course, select-all, delete and cancel views wired
 * in initView all route to the single onClick below.
 */
public class Fragment_downloading extends Fragment implements View.OnClickListener {
	/**
	 * One timer whose background thread runs timerTask; onDestroy cancels it, and a cancelled
	 * Timer cannot schedule again.
	 */
	private Timer timter = new Timer();
	private View v;
	private ListView listview_downloading;
	/**
	 * Assigned only in onServiceConnected, so it stays null from bindServer until the asynchronous
	 * connection completes; timerTask returns early while it is null.
	 */
	private DownloadService.DownloadBinder binder;
	private ServiceConnection serviceConnection;
	private Button btn_pause;
	private Intent service;
	private TextView tv_downloaded;
	// 底部编辑条
	private Button bt_delete, bt_delete_cancle, btn_all_delete;
	private View view_deletebt;
	/**
	 * downloadingInfos is the list handed to the adapter; downloadingInfos_linshi and
	 * downloadingInfos_Receiver are filled on worker threads and copied into it by handler_refresh
	 * on the main thread.
	 */
	private List<DownloadInfo> downloadingInfos,downloadingInfos_linshi;
	private ArrayList<DownloadInfo> downloadingInfos_Receiver;
	public boolean is_checkbox_show = false;
	private boolean isBind;
	private TextView tv_have, tv_newcourse;
	private DownloadAdapter adapter;
	private DownloadedReceiver receiver;
	/**
	 * Guards scheduling so onCreateView schedules timerTask only while num is 1, because
	 * scheduling the same TimerTask a second time makes Timer.schedule throw
	 * IllegalStateException.
	 */
	private int num = 1;
	/**
	 * Id treated as the active download; set from the activity intent, row taps and broadcasts,
	 * and cleared by a status-200 broadcast so the next tick takes it from the binder.
	 */
	private String currentDownloadId;
	/**
	 * Toggled by the select-all button to switch between adapter.checkAll and adapter.noCheckAll.
	 */
	private Boolean is_choose_all = false;
	private View rl_nodata, rl_havedata;
	//初始化数据以及从数据库里面读取数据
	private DbHelper<PODownload> mDownloadDbHelper;
	private ArrayList<PODownload> PODownloads;
	
	// 定时的方法
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer thread; the tick is skipped while the service is unbound or the
			// binder reports it is stopped.
			if (binder == null || binder.isStop()) {
				return;
			}
			// The binder's id is used only when nothing set one yet, so an id set by a tap or
			// broadcast is kept.
			if (currentDownloadId == null) {
				currentDownloadId = binder.getVideoId();
				Log.v("正在下载视频的名称",currentDownloadId);
			}
			// The message carries only the id; progress is read from the binder inside the
			// handler, so list and view work stays off the timer thread.
			if (currentDownloadId != null && !downloadingInfos.isEmpty()) {
				Message msg = new Message();
				msg.obj = currentDownloadId;
				Log.v("正在下载视频的名称",msg.obj+"");
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment; its three fields persist between messages and remember the row last
	 * updated and the progress applied to it.
	 */
	private Handler handler = new Handler() {
		private String handlingVideoId = null;
		private int currentPosition = -1;
		private int currentProgress = 0;

		// 处理当前正在下载的
		public void handleMessage(Message msg) {
			String videoId = (String) msg.obj;
			// An empty list or missing id ends the message before any lookup.
			if (videoId == null || downloadingInfos.isEmpty()) {
				return;
			}
			// The first message, or a message for a different video, resets the row lookup for
			// that id.
			if (handlingVideoId == null) {
				resetHandlingVideoId(videoId);
				Log.v("重新设置更新videoId",videoId);
			}
			if (handlingVideoId != null && !handlingVideoId.equals(videoId)) {
				resetHandlingVideoId(videoId);
				Log.v("出现相同videoId",videoId);
			}
				// The row position is looked up again on every message, because the list may have
				// been reloaded from the database between ticks. If videoId is not in the list,
				// currentPosition becomes -1 and handlingVideoId keeps its previous value.
				resetHandlingVideoId(videoId);
				Log.v("无论如何都去取对应的位置",currentPosition+"");
			// Progress 0 or a row not found leaves the list untouched, and a value equal to the
			// last applied one returns early, so an unchanged download does not cause a redraw
			// every five seconds.
			int progress = binder.getProgress();
			if (progress > 0 && currentPosition != -1) {
				if (currentProgress == progress) {
					return;
				}
				currentProgress = progress;
				// Removing and re-inserting at the same index replaces the row in place: with
				// currentPosition 2 and progress 45, the entry from index 2 gets 45 and its text
				// and goes back to index 2, so row order is kept.
				DownloadInfo downloadInfo = downloadingInfos
						.remove(currentPosition);
				downloadInfo.setProgress(binder.getProgress());
				downloadInfo.setProgressText(binder.getProgressText());
				// 把进度保存进数据库
				if(binder.getProgress()==100){
					RefleshDB_ProgressChang(binder.getProgress(),binder.getProgressText(),videoId);
				}
						
				downloadingInfos.add(currentPosition, downloadInfo);
				Log.v("更新进度条的位置", currentPosition + "");
				
				// what 3 makes handler_refresh redraw from the list as it stands, without reading
				// the database.
				handler_refresh.sendEmptyMessage(3);
				Log.v("数据为空","更新");
			}
			super.handleMessage(msg);
		}

		// Linear scan by video id; the first matching row sets both fields, and when none matches
		// currentPosition stays -1 while handlingVideoId keeps its old value.
		private void resetHandlingVideoId(String videoId) {
			currentPosition = -1;
			for (DownloadInfo d : downloadingInfos) {
				if (d.getVideoId().equals(videoId)) {
					handlingVideoId = videoId;
					currentPosition = downloadingInfos.indexOf(d);
					Log.v("获取到对应videoId的位置", currentPosition + d.getTitle());
					break;
				}
			}
		}
	};

	/**
	 * Same pause and resume logic as the what-10 branch of handler2, without its two-second tap
	 * guard.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// While the service is stopped, a tap starts it for the tapped video by passing its id
			// as the "videoId" extra, and that id becomes the active one.
			if (binder.isStop()) {
				Intent service = new Intent(getActivity(),
						DownloadService.class);
				service.putExtra("videoId",
						downloadingInfos.get(position).getVideoId());
				getActivity().startService(service);
				currentDownloadId = downloadingInfos.get(position).getVideoId();

				adapter.xy = true;
				adapter.isEnabled(position);
				return;
			}
			if (downloadingInfos.get(position).getVideoId()
					.equals(currentDownloadId)) {
				// Only the active row toggles: status 200 pauses and relabels the button 继续,
				// status 300 resumes and relabels it 暂停, and any other status does nothing.
				switch (binder.getDownloadStatus()) {
				case 200:
					binder.pause();
					btn_pause.setText("继续");
					Toast.makeText(getActivity(), "暂停", Toast.LENGTH_SHORT)
							.show();
					break;

				case 300:
					 adapter.xy = false;
					 adapter.isEnabled(position);
					binder.download();
					Toast.makeText(getActivity(), "继续下载",
							Toast.LENGTH_SHORT).show();
					adapter.xy = true;
					adapter.isEnabled(position);
					btn_pause.setText("暂停");
					break;
				}

			}
		}
	};
	

	/**
	 * 系统的方法
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.activity_downloading, null);
		initView();
		// The downloaded-size label shows the total size of the CCdownload folder on external
		// storage, only when the storage state is "mounted"; otherwise a toast reports that
		// storage is missing.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			tv_downloaded.setText(FileSizeUtil
				  .getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
		} else {
			Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT)
					.show();
		}
		// Free space is read from the external storage root on every view creation.
		tv_have.setText(getSDAvailableSize());

		listview_downloading = (ListView) v
				.findViewById(R.id.listview_downloading);
		// The launching intent of the activity can name the video to treat as active before the
		// first tick.
		currentDownloadId = getActivity().getIntent().getStringExtra("videoId");
		if (num == 1) {
			// Delay 0 and period 5000 ms: the first tick runs at once, then every five seconds.
			timter.schedule(timerTask, 0, 5000);
			num = 2;
		}
		// When the view is created again, the earlier receiver and binding are released first, so
		// only one receiver stays registered and one binding is held.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			getActivity().unbindService(serviceConnection);
		}
		receiver = new DownloadedReceiver();
		getActivity().registerReceiver(receiver,
				new IntentFilter("demo.service.downloading"));
		// Binding is asynchronous, so binder is still null when this returns. The list load below
		// needs listview_downloading from the lookup above and creates the adapter that every
		// later refresh uses.
		bindServer();
		//初始查出来的数据
		initDataFromDB();
		Log.v("oncreatview","oncreatview下载中");
		return v;
	}

	/**
	 * initView
	 */
	private void initView() {
		// Looks up the views and wires their clicks; bt_delete starts with tag 0, which onClick
		// reads as nothing selected.
		tv_downloaded = (TextView) v.findViewById(R.id.tv_downloaded);
		// 底部编辑条
		view_deletebt = v
				.findViewById(R.id.layout_downloading_bottom_deletebt);
		bt_delete = (Button) v.findViewById(R.id.bt_downloading_delete);
		bt_delete.setTag(0);
		bt_delete.setOnClickListener(this);
		bt_delete_cancle = (Button) v.findViewById(R.id.bt_cancle_downloading);
		bt_delete_cancle.setOnClickListener(this);
		btn_all_delete = (Button) v.findViewById(R.id.btn_all_downloading);
		btn_all_delete.setOnClickListener(this);
		rl_nodata = v.findViewById(R.id.rl_nodata_downloading);
		rl_havedata = v.findViewById(R.id.rl_havedata_downloading);
		tv_have = (TextView) v.findViewById(R.id.tv_have);
		tv_newcourse = (TextView) v.findViewById(R.id.tv_newcourse_downloading);
		tv_newcourse.setOnClickListener(this);
		btn_pause = (Button) v.findViewById(R.id.btn_pause);
		btn_pause.setOnClickListener(this);

	}

	/**
	 * Does something only on the first call while the bar is hidden; returns the new flag, which
	 * is true after this call.
	 */
	public boolean showBottomGroup() {
		if (!is_checkbox_show) {
			is_checkbox_show = true;
			view_deletebt.setVisibility(View.VISIBLE);
			adapter.showCheckBox();
		}
		return is_checkbox_show;
	}

	/**
	 * Resets the checked count, unchecks every row and restores the plain delete label and tag 0,
	 * so the next edit session starts from an empty selection; returns false.
	 */
	public boolean hideBottomGroup() {
		if (is_checkbox_show) {
			is_checkbox_show = false;
			view_deletebt.setVisibility(View.GONE);
			adapter.hideCheckBox();
			cb_count = 0;
			adapter.noCheckAll();
			// 编辑--》取消
			bt_delete.setText("删除");
			bt_delete.setTag(0);
		}
		return is_checkbox_show;
	}

	/**
	 * Builds a new Intent and connection on each call; BIND_AUTO_CREATE creates the service if it
	 * is not running, and onServiceConnected casts the IBinder, so the service must return a
	 * DownloadBinder.
	 */
	private void bindServer() {
		service = new Intent(getActivity(), DownloadService.class);
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i("service disconnected", name + "");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (DownloadService.DownloadBinder) service;
			}
		};
		getActivity().bindService(service, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Unbinds, unregisters and cancels the timer task and the timer, so no tick or broadcast
		// reaches a destroyed fragment.
		getActivity().unbindService(serviceConnection);
		getActivity().unregisterReceiver(receiver);
		timerTask.cancel();
		timter.cancel();
		isBind = false;
		super.onDestroy();
	}

	// 获取可用内存大小
	private String getAvailMemory() {
		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return Formatter.formatFileSize(getActivity(), mi.availMem);
	}

	private String getSDAvailableSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both factors are long, so the product does not overflow: 4096-byte blocks and 1,000,000
		// free blocks give 4,096,000,000 bytes before formatFileSize turns it into text.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return Formatter.formatFileSize(getActivity(), blockSize
				* availableBlocks);

	}

	/**
	 * 编辑一下
	 * edit_downloading
	 */
	public boolean edit_downloading() {
		// Returns false without changing modes when there is no adapter or no rows, so edit mode
		// never opens on an empty list.
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		// Leaving edit mode resumes a download at status 300, while entering it pauses one at
		// status 200; the result is the checkbox flag after the switch.
		if (is_checkbox_show) {
			switch (binder.getDownloadStatus()) {

			case 300:
				binder.download();
				Log.v("继续下载","继续下载");
				break;
			}
			return hideBottomGroup();
		} else {
			switch (binder.getDownloadStatus()) {

			case 200:
				binder.pause();
				Log.v("暂停下载","暂停下载");
				break;
			}
			return showBottomGroup();
		}
	}

	/**
	 * Refreshes only the two size labels, not the list.
	 */
	public void refreshdata_downloading() {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			tv_downloaded.setText(FileSizeUtil
					  .getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
		} else {
			Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT)
					.show();
		}
		tv_have.setText(getSDAvailableSize());
	}

	// 已选个数
	private int cb_count = 0;
	/**
	 * Time in milliseconds of the last accepted row tap, used to drop taps that come within 2000
	 * ms of it.
	 */
	private Long lastClick=0l;
	/**
	 * Handler given to DownloadAdapter in initDataFromDB; what 10 is a row tap with the position
	 * as text in obj, and what 0 and 1 raise and lower the checked count.
	 */
	private Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				// While the service is stopped, the tapped row is started. With lastClick at
				// 10000, a tap at 11500 differs by 1500, within 2000, so it returns before
				// starting anything; a tap at 12100 passes and sets lastClick to 12100.
				if (binder.isStop()) {
					adapter.xy = false;
					adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
					if (System.currentTimeMillis() - lastClick <= 2000) {
						Log.v("点击小于两秒","点击小于两秒");
						return;
					}
					lastClick = System.currentTimeMillis();
					Log.v("点击处于等待中","binderstop");
					Intent service = new Intent(getActivity(),
							DownloadService.class);
					service.putExtra("videoId", downloadingInfos.get(
							Integer.parseInt(msg.obj.toString())).getVideoId());
					getActivity().startService(service);
					currentDownloadId = downloadingInfos.get(
							Integer.parseInt(msg.obj.toString())).getVideoId();

					adapter.xy = true;
					adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
				} else {
					// The tapped row is the active one: status 200 pauses and status 300 resumes,
					// each behind the same two-second guard.
					if (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))
							.getVideoId().equals(currentDownloadId)) {
						switch (binder.getDownloadStatus()) {
						case 200:
							adapter.xy = false;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							if (System.currentTimeMillis() - lastClick <= 2000) {
								Log.v("点击小于两秒","点击小于两秒");
								return;
							}
							lastClick = System.currentTimeMillis();
							binder.pause();
							Log.v("点击处于等待中","binderdownload");
							Toast.makeText(getActivity(), "暂停", Toast.LENGTH_SHORT).show();
							adapter.xy = true;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							btn_pause.setText("继续");
							break;

						case 300:
							adapter.xy = false;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							if (System.currentTimeMillis() - lastClick <= 2000) {
								Log.v("点击小于两秒","点击小于两秒");
								return;
							}
							lastClick = System.currentTimeMillis();
							binder.download();
							Toast.makeText(getActivity(), "继续下载",
									Toast.LENGTH_SHORT).show();
							adapter.xy = true;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							Log.v("点击处于等待中","binderpause");
							btn_pause.setText("暂停");
							break;
						}
						// 点击的不是当前下载项：
					} else {
						// A tap on another row whose stored status is 100 or 300 cancels the
						// current transfer and starts the tapped video in its place; other
						// statuses leave everything as is.
						if (downloadingInfos.get(
								Integer.parseInt(msg.obj.toString()))
								.getStatus() == 100) {
							adapter.xy = false;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							if (System.currentTimeMillis() - lastClick <= 2000) { 
								Log.v("点击小于两秒","点击小于两秒");
								return;
							}
							lastClick = System.currentTimeMillis();
							// pause and cancel run before startService, so the service receives
							// the new id only after the current transfer is stopped.
							binder.pause();
							Log.v("暂停下载","binderpause");
							binder.cancel();
							Log.v("取消下载","bindercancel");
							String s = downloadingInfos.get(
									Integer.parseInt(msg.obj.toString())).getVideoId();
							Log.v("处于等待中的状态被点击",
									downloadingInfos.get(
											Integer.parseInt(msg.obj.toString())).getTitle());
							Intent service = new Intent(getActivity(),
									DownloadService.class);
							service.putExtra("videoId",
									downloadingInfos.get(
											Integer.parseInt(msg.obj.toString()))
											.getVideoId());
							getActivity().startService(service);
							currentDownloadId = downloadingInfos.get(
									Integer.parseInt(msg.obj.toString()))
									.getVideoId();
							adapter.xy = true;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							btn_pause.setText("暂停");
						} else if (downloadingInfos.get(
								Integer.parseInt(msg.obj.toString()))
								.getStatus() == 300) {
							adapter.xy = false;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							if (System.currentTimeMillis() - lastClick <= 2000) { 
								Log.v("点击小于两秒","点击小于两秒");
								return;
							}
							lastClick = System.currentTimeMillis();
							binder.pause();
							Log.v("暂停下载","binderpause");
							binder.cancel();
							Log.v("取消下载","bindercancel");
							int sss=binder.getDownloadStatus();
							Log.v("取消下载后binder的状态",""+binder.getDownloadStatus());
							Intent service = new Intent(getActivity(),
									DownloadService.class);
							service.putExtra("videoId",
									downloadingInfos.get(
											Integer.parseInt(msg.obj.toString()))
											.getVideoId());
							getActivity().startService(service);
							currentDownloadId = downloadingInfos.get(
									Integer.parseInt(msg.obj.toString()))
									.getVideoId();
							adapter.xy = true;
							adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
							btn_pause.setText("暂停");

						}
					}

				}
				break;
			case 0:
				// A checkbox was checked; any positive count switches the delete button to tag 1
				// and shows the count.
				cb_count++;
				if (cb_count > 0) {
					bt_delete.setTag(1);
					bt_delete.setText("删除(" + cb_count + ")");
				}
				break;

			case 1:
				// A checkbox was cleared; reaching 0 restores the plain label and tag 0, so a
				// delete tap then shows only the reminder toast.
				cb_count--;
				if (cb_count == 0) {
					bt_delete.setText("删除");
					bt_delete.setTag(0);
				} else if (cb_count > 0) {
					bt_delete.setText("删除(" + cb_count + ")");
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * onClick
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_pause:
			// The bottom pause button toggles on the binder status alone, with no two-second
			// guard.
			switch (binder.getDownloadStatus()) {
			case 200:
				binder.pause();
				Log.v("暂停","暂停");
				btn_pause.setText("继续");
				break;

			case 300:
				binder.download();
				Log.v("继续","继续");
				btn_pause.setText("暂停");
				break;
			}
			break;
		case R.id.tv_newcourse_downloading:

			Intent intent = new Intent(getActivity(),
					SideslipNewActivity.class);
			startActivity(intent);

			break;
		case R.id.btn_all_downloading:
			// The first tap checks every row and sets cb_count to the adapter count, so five rows
			// give 删除(5) and tag 1; the next tap unchecks them and returns to tag 0.
			if (is_choose_all) {
				adapter.noCheckAll();
				cb_count = 0;
				bt_delete.setText("删除");
				bt_delete.setTag(0);
				btn_all_delete.setText("全选");
				is_choose_all = false;
			} else {
				adapter.checkAll();
				cb_count = adapter.getCount();
				bt_delete.setText("删除(" + cb_count + ")");
				bt_delete.setTag(1);
				btn_all_delete.setText("取消全选");
				is_choose_all = true;
			}
			break;

		case R.id.bt_downloading_delete:
			// 标识符为0时的情况
			if (Integer.parseInt(v.getTag().toString()) == 0) {
				Toast.makeText(getActivity(), "请选择要删除的缓存", Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				// The dialog is shown first, then its window content is replaced with
				// R.layout.alertdialog, whose title, message and two buttons are filled in below.
				final AlertDialog dialog3 = new AlertDialog.Builder(
						getActivity()).create();
				dialog3.show();
				Window window3 = dialog3.getWindow();
				window3.setContentView(R.layout.alertdialog);
				TextView tv_title3 = (TextView) window3
						.findViewById(R.id.tv_title_dialog);
				TextView tv_des3 = (TextView) window3
						.findViewById(R.id.tv_des_dialog);
				tv_title3.setText("提示");
				tv_des3.setText("确定删除?");
				// 删除的操作；
				Button one3 = (Button) window3
						.findViewById(R.id.btn_alertdialog_one);
				one3.setText("删除");
				one3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v0) {
						dialog3.dismiss();
			
						// Deletion proceeds only while a network connection is reported; otherwise
						// only a toast is shown.
						if (new NetworkState(getActivity())
								.isNetworkConnected()) {
							boolean delete_failed = false;
							// Walks from the last index down so removing index i leaves the lower,
							// not yet visited indices unchanged: with rows 1 and 3 checked in four
							// rows, 3 goes first and index 1 still names the same row.
							for (int i = adapter.getAll().size() - 1; i > -1; i--) {
								if (adapter.getAll().get(i).is_check) {
									DownloadInfo downloadInfo = (DownloadInfo) adapter
											.getItem(i);
									String videoId = downloadInfo.getVideoId();
									String es=downloadInfo.getTitle();
									// The active download is cancelled before its file is removed,
									// and only while the service is running.
									if (!binder.isStop()
											&& videoId.equals(currentDownloadId)) {
										binder.cancel();
									}
									Boolean status_delete = FileUtils.deleteFile(videoId);

									// The database row and list entry are dropped only when the
									// file delete succeeds; a failure keeps both and sets
									// delete_failed, which picks the retry toast.
									if (status_delete) {
										//删除数据
										deleteDataToDB(videoId);
										downloadingInfos.remove(i);
									} else {
										delete_failed = true;
									}
								}
							}
							Toast.makeText(getActivity(), delete_failed ? "删除失败，请重试" : "删除成功!",
									Toast.LENGTH_SHORT).show();
							cb_count = 0;
							bt_delete.setText("删除");
							bt_delete.setTag(0);
							if ("mounted".equals(Environment
									.getExternalStorageState())) {
								tv_downloaded.setText(FileSizeUtil
								  .getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
							} else {
								Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！",
										Toast.LENGTH_SHORT).show();
							}
							// Size labels and the list are reloaded after the loop, so the view
							// shows the records the database still holds.
							tv_have.setText(getSDAvailableSize());
							//从数据库重新加载列表
							RefreshDataFromDB();
							Log.v("删除数据","删除数据");
							cb_count = 0;
							bt_delete.setText("删除");
							bt_delete.setTag(0);
						} else {
							Toast.makeText(getActivity(), "请先连接网络哦！",
									Toast.LENGTH_SHORT).show();
						}
						// Runs after both the deletion branch and the no-network branch.
						Fragment_downloadlist.clickEdit();

					}
				});
				Button two3 = (Button) window3
						.findViewById(R.id.btn_alertdialog_two);
				two3.setText("取消");
				two3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v0) {
						dialog3.dismiss();
						}
				});
			}
			break;
		case R.id.bt_cancle_downloading:
			// Cancel clears the count and the delete button state before calling
			// Fragment_downloadlist.clickEdit.
			cb_count = 0;
			bt_delete.setText("删除");
			bt_delete.setTag(0);
			Fragment_downloadlist.clickEdit();
			break;
		}
		}
	

	/**
	 * 相应的广播
	 */
	private class DownloadedReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread for each broadcast matching the filter registered in
		 * onCreateView.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isBind) {
				bindServer();
			}
			// A "videoId" extra, when present, becomes the active id.
			if(intent.getStringExtra("videoId")!=null){
				currentDownloadId = intent.getStringExtra("videoId");
			}
			int downloadStatus = intent.getIntExtra("status", -1);
			// Status 200 clears the id, even one just taken from the extra, so the next timer tick
			// reads it from the binder.
			if (downloadStatus == 200) {
				currentDownloadId = null;
			}
			Log.v("recevice","recevo");
			// The reload happens before the 400 check, so a record already stored with status 400
			// is absent from the list and index 0 is the first record still listed.
			RefreshDataFromDB();
			if (downloadStatus == 400 ) {
				if(!downloadingInfos.isEmpty()){
				currentDownloadId = downloadingInfos.get(0).getVideoId();
				Intent service = new Intent(context,DownloadService.class);
				service.putExtra("videoId", currentDownloadId);
				getActivity().startService(service);
				}
			}

			// A missing errorCode reads as -1; PROCESS_FAIL and INVALID_REQUEST each show a toast,
			// and NETWORK_ERROR shows none.
			int errorCode = intent.getIntExtra("errorCode", -1);
			if (errorCode == ErrorCode.NETWORK_ERROR.Value()) {
			} else if (errorCode == ErrorCode.PROCESS_FAIL.Value()) {
				Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();

			} else if (errorCode == ErrorCode.INVALID_REQUEST.Value()) {
				Toast.makeText(context, "下载失败，请检查帐户信息",
						Toast.LENGTH_SHORT).show();

			}

		}
	}

	/**
	 * 重写定义几个方法
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When hidden, progress is written on a new thread; run_changeProgressToDB reads the
		// binder, so it needs the service already connected.
		if (hidden) {
			// 隐藏时把当前进度写入数据库
			new Thread(run_changeProgressToDB).start();
		} else {
			//显示时刷新数据
			RefreshDataFromDB();
			// When shown again, the list is reloaded from the database and both size labels are
			// refreshed.
			refreshdata_downloading();
		}
	}

	/**
	 * Appends without clearing, so callers must pass an empty list: initDataFromDB creates one and
	 * RefreshDataFromDB clears it. Every record whose status is not 400 becomes a DownloadInfo, in
	 * the order queryForAll returns them.
	 */
	private void ReadDB(){
		Log.v("下载中数据丢失","读取数据库");
		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForAll(PODownload.class);
		if(PODownloads!=null&&PODownloads.size()>0){
			for(int i=0;i<PODownloads.size();i++){
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				if(pd.status!=400){
					DownloadInfo di = new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status, pd.createTime, pd.title,pd.courseId,pd.videooldId,pd.userid,pd.isFree,pd.endtime);
					downloadingInfos.add(di);
				}
					
			}
		}
	}
	
	/**
	 * The same read as ReadDB, into downloadingInfos_linshi; it runs on the getDBRefresh worker
	 * thread, which posts what 0 afterwards.
	 */
	private void ReadDB_downloading(){
		Log.v("下载中数据丢失","读取数据库");
		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForAll(PODownload.class);
		if(PODownloads!=null&&PODownloads.size()>0){
			for(int i=0;i<PODownloads.size();i++){
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				if(pd.status!=400){
					DownloadInfo di = new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status, pd.createTime, pd.title,pd.courseId,pd.videooldId,pd.userid,pd.isFree,pd.endtime);
					downloadingInfos_linshi.add(di);
				}
					
			}
		}
	}
	
	/**
	 * The same read as ReadDB, into downloadingInfos_Receiver; it runs on the
	 * getDBRefresh_Receiver worker thread, which posts what 1 afterwards.
	 */
	private void ReadDB_downloading_Receiver(){
		Log.v("下载中数据丢失","读取数据库ReadDB_downloading_Receiver()");
		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForAll(PODownload.class);
		if(PODownloads!=null&&PODownloads.size()>0){
			for(int i=0;i<PODownloads.size();i++){
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				if(pd.status!=400){
					DownloadInfo di = new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status, pd.createTime, pd.title,pd.courseId,pd.videooldId,pd.userid,pd.isFree,pd.endtime);
					downloadingInfos_Receiver.add(di);
				}
					
			}
		}
	}
	
	/**
	 * Inserts a record for each list entry whose videoId has no row yet, with status 0 and an md5
	 * of the video id; rows that already exist are not updated, and a null query result skips the
	 * entry.
	 */
	private void DataToDB(){
		//创建了一个数据库适配器的对象
		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
		if(downloadingInfos!=null){
			for(int i=0;i<downloadingInfos.size();i++){
				PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", downloadingInfos.get(i).getVideoId());
				if(PODownloads!= null &&PODownloads.size()==0){
					PODownload pd = new PODownload();
					pd.videoId = downloadingInfos.get(i).getVideoId();
					pd.userid = downloadingInfos.get(i).getUseid();
					pd.courseId = downloadingInfos.get(i).getUseid();
					//正在下载数据
					pd.status = 0;
					pd.progress = downloadingInfos.get(i).getProgress();
					pd.progressText = downloadingInfos.get(i).getProgressText();
					pd.createTime = downloadingInfos.get(i).getCreateTime();
					pd.definition = downloadingInfos.get(i).getDefinition();
					pd.endtime = downloadingInfos.get(i).getendtime();
					pd.isFree = downloadingInfos.get(i).getisFree();
					pd.title = downloadingInfos.get(i).getTitle();
					pd.md5videoId = StringUtil.md5(downloadingInfos.get(i).getVideoId());
					mDownloadDbHelper.create(pd);
				}
			}
		}
	}

	private void RefleshDB_Finsh(){
		
	}
	/**
	 * Updates every row with this videoId: below 100 only the progress and its text change,
	 * exactly 100 also sets status 400, and any value above 100 changes nothing.
	 */
	private void RefleshDB_ProgressChang(int progress,String progressText,String videoId){
		if(progress<100){
		DbHelper<PODownload> mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
		ArrayList<PODownload> PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", videoId);
		if(PODownloads!=null&&PODownloads.size()>0){
			for(int i=0;i<PODownloads.size();i++){
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				pd._id = pd._id;
				pd.progress = progress;
				pd.progressText = progressText;
				mDownloadDbHelper.update(pd);
			}
		}
		}
		else if(progress==100){
			DbHelper<PODownload> mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
			ArrayList<PODownload> PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", videoId);
			if(PODownloads!=null&&PODownloads.size()>0){
				for(int i=0;i<PODownloads.size();i++){
					PODownload pd = new PODownload();
					pd = PODownloads.get(i);
					pd._id = pd._id;
					pd.progress = progress;
					pd.progressText = progressText;
					//标记为下载完成
					pd.status = 400;
					mDownloadDbHelper.update(pd);
				}
			}
		}
	}
	/**
	 * Creates a fresh list and a new adapter bound to handler2; the adapter must exist before
	 * RefreshDataFromDB or handler_refresh run, since both call adapter.refreshList.
	 */
	private void initDataFromDB(){
		Log.v("初始化数据","初始化数据下载中");
		downloadingInfos = new ArrayList<DownloadInfo>();
		//从数据库读取下载中的记录
		ReadDB();
		if (downloadingInfos.size() == 0) {
			rl_nodata.setVisibility(View.VISIBLE);
			rl_havedata.setVisibility(View.GONE);
		} else {
			rl_nodata.setVisibility(View.GONE);
			rl_havedata.setVisibility(View.VISIBLE);
		}
		adapter = new DownloadAdapter(getActivity(), downloadingInfos,
				handler2);
		listview_downloading.setAdapter(adapter);
		  
	}
	
	/**
	 * Removes every stored row whose videoId matches; a null or empty result removes nothing.
	 */
	private void deleteDataToDB(String videoId){
		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", videoId);
		if(PODownloads!=null&&PODownloads.size()>0){
			for(int i=0;i<PODownloads.size();i++){
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				mDownloadDbHelper.remove(pd);
			}
		}
	}
	
	/**
	 * Clears and refills the existing list object rather than replacing it, so the handler and
	 * adapter keep using the same list; the database read runs on the calling thread.
	 */
	private void RefreshDataFromDB(){
		if (downloadingInfos == null) {
			downloadingInfos = new ArrayList<DownloadInfo>();
		} else {
			downloadingInfos.clear();
		} 
		ReadDB();
		Log.v("downloadingInfosRefreshDataFromDB()",downloadingInfos.toString());
		if (downloadingInfos.size() == 0) {
			rl_nodata.setVisibility(View.VISIBLE);
			rl_havedata.setVisibility(View.GONE);
		} else {
			rl_nodata.setVisibility(View.GONE);
			rl_havedata.setVisibility(View.VISIBLE);
		}
		adapter.refreshList(downloadingInfos);
		if ("mounted".equals(Environment.getExternalStorageState())) {
			tv_downloaded.setText(FileSizeUtil
					  .getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
		} else {
			Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT)
					.show();
		}
		tv_have.setText(getSDAvailableSize());// 获取可用的内存大小
	}
	
	/**
	 * Clears the temporary list on the caller's thread, then reads the database into it on a new
	 * thread, and handler_refresh copies the result in on what 0.
	 */
	private void RefreshDataFromDB_run(){
		if (downloadingInfos_linshi == null) {
			downloadingInfos_linshi = new ArrayList<DownloadInfo>();
		} else {
			downloadingInfos_linshi.clear();
		} 
		Log.v("downloadingInfosRefreshDataFromDB_run()",downloadingInfos.toString());
		new Thread(getDBRefresh).start();
		
	}
	
	/**
	 * Same pattern as RefreshDataFromDB_run, using downloadingInfos_Receiver and what 1.
	 */
	private void RefreshDataFromDB_Receiver(){
		if (downloadingInfos_Receiver == null) {
			downloadingInfos_Receiver = new ArrayList<DownloadInfo>();
		} else {
			downloadingInfos_Receiver.clear();
		} 
		Log.v("downloadingInfosRefreshDataFromDB_run()",downloadingInfos.toString());
		new Thread(getDBRefresh_Receiver).start();
		
	}
	
	
	/**
	 * Worker body: read into the temporary list first, then post, so the handler sees a filled
	 * list.
	 */
	Runnable getDBRefresh = new Runnable(){
		public void run(){
			ReadDB_downloading();
			handler_refresh.sendEmptyMessage(0);
		}
	};
	
	Runnable getDBRefresh_Receiver = new Runnable(){
		public void run(){
			ReadDB_downloading_Receiver();
			handler_refresh.sendEmptyMessage(1);
		}
	};
	/**
	 * Saves the binder's current progress for its current video; a value of exactly 100 also marks
	 * the record with status 400.
	 */
	Runnable run_changeProgressToDB = new Runnable(){
		public void run(){
			RefleshDB_ProgressChang(binder.getProgress(),binder.getProgressText(),binder.getVideoId());
		}
	};
	/**
	 * Another no-argument Handler. Cases 0 and 1 copy a worker-filled list into downloadingInfos,
	 * skipping any entry that contains reports already present, then every case refreshes the
	 * empty or data panel, the adapter and both size labels.
	 */
	Handler handler_refresh = new Handler(){
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch(msg.what){
		case 0:
			if (downloadingInfos == null) {
				downloadingInfos = new ArrayList<DownloadInfo>();
			} else {
				downloadingInfos.clear();
				Log.v("handler里面清空数据","handler里面清空数据");
			} 
			for(int i=0;i<downloadingInfos_linshi.size();i++){
				if(!downloadingInfos.contains(downloadingInfos_linshi.get(i))){
					downloadingInfos.add(downloadingInfos_linshi.get(i));
					Log.v("把临时数据加载","把临时数据加载");
				}
				
			}
			
			if (downloadingInfos.size() == 0) {
				rl_nodata.setVisibility(View.VISIBLE);
				rl_havedata.setVisibility(View.GONE);
			} else {
				rl_nodata.setVisibility(View.GONE);
				rl_havedata.setVisibility(View.VISIBLE);
			}
			adapter.refreshList(downloadingInfos);
			Log.v("线程里面进行判断","线程里面进行判断");
			if ("mounted".equals(Environment.getExternalStorageState())) {
				tv_downloaded.setText(FileSizeUtil
						  .getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
			} else {
				Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT)
						.show();
			}
			tv_have.setText(getSDAvailableSize());// 获取可用的内存大小
			break;
		case 1:
			if (downloadingInfos == null) {
				downloadingInfos = new ArrayList<DownloadInfo>();
			} else {
				downloadingInfos.clear();
				Log.v("handler里面清空数据","handler里面清空数据");
			} 
			
			for(int i=0;i<downloadingInfos_Receiver.size();i++){
				if(!downloadingInfos.contains(downloadingInfos_Receiver.get(i))){
					downloadingInfos.add(downloadingInfos_Receiver.get(i));
					Log.v("downloadingInfos_Receiver","downloadingInfos_Receiver");
				}
				
			}
			if (downloadingInfos.size() == 0) {
				rl_nodata.setVisibility(View.VISIBLE);
				rl_havedata.setVisibility(View.GONE);
			} else {
				rl_nodata.setVisibility(View.GONE);
				rl_havedata.setVisibility(View.VISIBLE);
			}
			adapter.refreshList(downloadingInfos);
			Log.v("线程里面进行判断","线程里面进行判断");
			if ("mounted".equals(Environment.getExternalStorageState())) {
				tv_downloaded.setText(FileSizeUtil
						  .getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
			} else {
				Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT)
						.show();
			}
			tv_have.setText(getSDAvailableSize());// 获取可用的内存大小
			break;
		case 3:
			// Redraws from the list as it stands, after the progress handler replaced one row in
			// place.
			if (downloadingInfos.size() == 0) {
				rl_nodata.setVisibility(View.VISIBLE);
				rl_havedata.setVisibility(View.GONE);
			} else {
				rl_nodata.setVisibility(View.GONE);
				rl_havedata.setVisibility(View.VISIBLE);
			}
			adapter.refreshList(downloadingInfos);
			Log.v("数据不为空跳转到3","线程里面进行判断");
			if ("mounted".equals(Environment.getExternalStorageState())) {
				tv_downloaded.setText(FileSizeUtil
				  .getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
			} else {
				Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT)
						.show();
			}
			tv_have.setText(getSDAvailableSize());// 获取可用的内存大小
			break;
		}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		Log.v("onstop()","onstop()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
