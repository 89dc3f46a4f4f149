/*
 * Lists finished downloads (database rows with status 400) in an ExpandableListView, grouped by
 * course, and shows how much storage they use against the free space left. It also offers a
 * select-and-delete mode and gates local playback on login state, account match and expiry. Each
 * UI step runs through the handler: message 0 binds the views, the adapter and the list data, and
 * initData ends by posting message 1 so the adapter refreshes. The same handler is given to
 * DownloadExAdapter, and it acts on messages 2 and 3 to change the selection count and on message
 * 5 to play a chapter. groupArray and childArray are parallel lists that every reload clears and
 * then refills through initData, which only appends.
 */
package com.ct.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.DownloadExAdapter;
import com.cn.zenvatro.DbHelper;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.Tools;
import com.cn.update.NetworkState;
import com.cn.calnovan.FileSizeUtil;
import com.cn.calnovan.FileUtils;
import com.cn.calnovan.StringUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onClick handles three views by id: the delete button, the new-course link and the select-all
 * button.
 */
public class FragmentDownloadFin extends Fragment implements View.OnClickListener {
	private View fragmentview;//当前fragment根布局
	private ViewGroup parent;
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so every case
	 * below runs on that thread one message at a time.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// init must come first because initListView and initData use the views it finds;
				// the lists are cleared before initData because initData only appends.
				init();
				initListView();
				groupArray.clear();
				childArray.clear();
				initData();
				break;
			case 1:
				// Switches between the empty placeholder and the list, then hands the adapter the
				// freshly filled group and child lists.
				if (groupArray.size() == 0) {
					layout_nodata.setVisibility(View.VISIBLE);
					layout_download_list.setVisibility(View.GONE);
				} 
				else 
				{
					layout_nodata.setVisibility(View.GONE);
					layout_download_list.setVisibility(View.VISIBLE);
				}
				adapter.refresh(groupArray, childArray);
				break;
			case 2:
				// The tag mirrors cb_count because the delete click reads the tag, not the field,
				// to decide whether anything is selected.
				cb_count++;
				if (cb_count>0) {
					bt_delete.setText("删除("+cb_count+")");
				}
				bt_delete.setTag(cb_count);
				break;
			case 3:
				// At zero the label drops its count; a negative count leaves the label as it was.
				cb_count--;
				if (cb_count==0) {
					bt_delete.setText("删除");
				}
				else if (cb_count > 0) {
					bt_delete.setText("删除(" + cb_count + ")");
				}
				bt_delete.setTag(cb_count);
				break;
			case 5:// 有参数
				// 播放视频章节
				HashMap<String, Object> hashmap = (HashMap<String, Object>) msg.obj;
				// The keys match the child maps built in initData. "time" must hold a Date,
				// because it is cast to Date for formatting and for the day count.
				final String videoId = hashmap.get("videoId").toString();
				final String title = hashmap.get("title").toString();
				final String courseId = hashmap.get("courseId").toString();
				final String isfree1 = hashmap.get("isfree").toString();
				String time = hashmap.get("time").toString();
				final String userid = hashmap.get("userid").toString();
				final String endtime = hashmap.get("endtime").toString();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				final String gs_time = sdf.format((Date) hashmap.get("time"));
				Log.v("gs_time", gs_time);

				// Not logged in leads to the login hint. Logged in but with a different user id
				// and a real course leads to the account-mismatch toast. GroupID "5" plays at once
				// with no expiry check, and all other users go through the free or paid expiry
				// rules below.
				if (spinfo.loadBoolean("is_login")) {

					if (userid.equals(spinfo.loadString("userdate"))
							|| courseId.equals("0")) {
						if (spinfo.loadString("GroupID").equalsIgnoreCase("5")) {
							pb_loading.setVisibility(View.GONE);
							Intent intent = new Intent(getActivity(),
									MediaPlayActivity.class);
							intent.putExtra("videoId", videoId);
							intent.putExtra("isLocalPlay", true);
							intent.putExtra("videoTitle", title);
							intent.putExtra("videourl", "");
							startActivity(intent);
						} else {

							// If daysBetween throws, day stays 0 and the chapter passes the check.
							// A result of 6 plays and 7 shows the expired toast.
							if (isfree1.equalsIgnoreCase("true")) {// 该视频为免费的，判断其下载时间是否超过7天！
								int day = 0;
								Date smdate = (Date) hashmap.get("time");
								try {
									day = StringUtils.daysBetween(smdate,
											new Date());

								} catch (ParseException e) {
									e.printStackTrace();
								}
								if (day < 7) {
									// Chapters with courseId "0" get past the account check above
									// but are refused in each expiry branch. Only a GroupID "5"
									// user can play them.
									if (!courseId.equals("0")) {
										pb_loading.setVisibility(View.GONE);
										Intent intent = new Intent(
												getActivity(),
												MediaPlayActivity.class);
										intent.putExtra("videoId", videoId);
										intent.putExtra("isLocalPlay", true);
										intent.putExtra("videoTitle", title);
										intent.putExtra("videourl", "");
										getActivity().startActivity(intent);
									} else {
										pb_loading.setVisibility(View.GONE);
										Toast.makeText(getActivity(),
												"免费视频已过期，请删除后重新下载!",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									pb_loading.setVisibility(View.GONE);
									Toast.makeText(getActivity(),
											"免费视频已过期，请删除后重新下载!",
											Toast.LENGTH_SHORT).show();
								}

							} else {

								// Treats an endtime containing "T" as a date-time: the T becomes a
								// space and the value is cut to the 19 characters of "yyyy-MM-dd
								// HH:mm:ss". Anything after that, such as fractional seconds or a
								// zone suffix, is dropped.
								if (endtime.contains("T")) {
									String end = endtime.replace("T", " ");
									// endtime must be at least 19 characters long here, or
									// substring throws StringIndexOutOfBoundsException.
									end = end.substring(0, 19);
									Log.v("endtime", end + "");
									SimpleDateFormat dateformat1 = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									String a1 = dateformat1
											.format((new Date())); // 当前时间
									Log.v("today", a1);
									// Both strings use the same zero-padded layout, so string
									// order matches time order. A negative result means the end
									// time is still ahead, while an equal result already counts as
									// expired.
									int shijiancha = a1.compareTo(end);
									if (shijiancha < 0) {
										if (!courseId.equals("0")) {
											pb_loading
													.setVisibility(View.GONE);
											Intent intent = new Intent(
													getActivity(),
													MediaPlayActivity.class);
											intent.putExtra("videoId", videoId);
											intent.putExtra("isLocalPlay", true);
											intent.putExtra("videoTitle", title);
											intent.putExtra("videourl", "");
											getActivity().startActivity(intent);
										} else {
											pb_loading
													.setVisibility(View.GONE);
											Toast.makeText(getActivity(),
													"该购买视频已过期",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										pb_loading.setVisibility(View.GONE);
										Toast.makeText(getActivity(),
												"该购买视频已过期",
												Toast.LENGTH_SHORT).show();
									}

								} else {

									// An endtime without "T" is compared with today's "yyyy-MM-dd"
									// as a plain string. An end date equal to today gives 0 and is
									// treated as expired, but a longer endtime starting with
									// today's date compares greater and still plays.
									SimpleDateFormat dateformat1 = new SimpleDateFormat(
											"yyyy-MM-dd");
									String today_before = dateformat1
											.format((new Date()));
									int shijiancha = today_before.compareTo(endtime);
									if (shijiancha < 0) {
										if (!courseId.equals("0")) {
											pb_loading
													.setVisibility(View.GONE);
											Intent intent = new Intent(
													getActivity(),
													MediaPlayActivity.class);
											intent.putExtra("videoId", videoId);
											intent.putExtra("isLocalPlay", true);
											intent.putExtra("videoTitle", title);
											intent.putExtra("videourl", "");
											getActivity().startActivity(intent);
										} else {
											pb_loading
													.setVisibility(View.GONE);
											Toast.makeText(getActivity(),
													"该购买视频已过期",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										pb_loading.setVisibility(View.GONE);
										Toast.makeText(getActivity(),
												"该购买视频已过期",
												Toast.LENGTH_SHORT).show();
									}

								}

							}
						}
					} else {
						pb_loading.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "账号不一致",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					pb_loading.setVisibility(View.GONE);
					Toast.makeText(getActivity(), R.string.hint_nologin,
							Toast.LENGTH_SHORT).show();

					// The login screen opens only when a network is connected, because logging in
					// has to fetch user information online.
					boolean networkConnected = new NetworkState(getActivity())
							.isNetworkConnected();
					if (networkConnected) {
						startActivity(new Intent(getActivity(),
								LoginActivity.class));
					} else {
						Toast.makeText(getActivity(), "需要联网获取用户信息，请先联网",
								Toast.LENGTH_SHORT).show();
					}

				}

				break;
			default:
				break;
			}
		}

	};
	private SharedPreferencesInfo spinfo;
	/**
	 * Semicolon-terminated list of the course ids already grouped in the current pass; initData
	 * resets it.
	 */
	String course_ids = "";
	int course_count = 0;
	/**
	 * Maps a course id to its index in groupArray and childArray. It is never cleared, but each
	 * course gets a fresh entry the first time a pass sees it, so lookups in a pass never read an
	 * old index.
	 */
	HashMap<String, Integer> hashmap_course_position = new HashMap<String, Integer>();
	/**
	 * One map per course with its "id" and "title"; index i here pairs with index i of childArray.
	 */
	ArrayList<HashMap<String, String>> groupArray = new ArrayList<HashMap<String, String>>();
	/**
	 * For each course, the chapter maps that the adapter displays and that message 5 receives.
	 */
	ArrayList<List<HashMap<String, Object>>> childArray = new ArrayList<List<HashMap<String, Object>>>();

	private ExpandableListView listview;
	private TextView tv_newcourse;
	private View layout_nodata;
	private View layout_download_available;
	private TextView tv_allrate_download;
	private TextView tv_Capacity;
	private ProgressBar hprogressbar;
	private ProgressBar pb_loading;
	/**
	 * Bytes held by the CCdownload folder on external storage, set in showSDCard.
	 */
	private long download_available;
	/**
	 * Free bytes on external storage, from getSDAvailableSize.
	 */
	private long sdcard_available;
	private DownloadedReceiver receiver;
	private View layout_download_list;
	// 删除
	private View layout_download_fin_bar;
	private Button bt_delete;
	private Button bt_click_all;
	/**
	 * Number of checked chapters, kept in step with bt_delete's text and tag.
	 */
	private int cb_count = 0;

	private DownloadExAdapter adapter;// 下载完成适配器
	
	/**
	 * Static, so the edit state is shared by every instance and can be read through isShowCheckBox
	 * without a reference to a fragment.
	 */
	public static boolean is_checkbox_show = false;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// The inflated view is cached across onCreateView calls. It is detached from any old
		// parent first, because a view that still has a parent cannot be added to a new one.
		if (fragmentview==null){
			fragmentview = inflater.inflate(R.layout.fragment_download_main_fin, container, false);
		}
		parent = (ViewGroup) fragmentview.getParent();
		if (parent!=null){
			parent.removeView(fragmentview);
		}
		spinfo = new SharedPreferencesInfo(getActivity());
		// The setup work is posted rather than run here, so it happens after onCreateView has
		// returned the view; spinfo is set just before because message 5 reads it.
		handler.sendEmptyMessage(0);
		return fragmentview;
	}

	private DbHelper<PODownload> mDownloadDbHelper;
	private ArrayList<PODownload> PODownloads;// 下载完成的集合
	/**
	 * Groups the finished rows by course in the order the query returns them. For example, rows
	 * with courses A, B, A give course_ids "A;B;", groupArray [A, B] and childArray [[a1, a2],
	 * [b1]].
	 */
	private void initData() {
		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(
				PODownload.class, "status", 400);
		course_ids = "";
		course_count = 0;
		if (PODownloads != null && PODownloads.size() > 0) {
			for (int i = 0; i < PODownloads.size(); i++) {
				// 课程组装
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				// 按完整id匹配，避免一个id是另一个id的子串时被误认为同一课程
				if ((";" + course_ids).indexOf(";" + pd.courseId + ";") < 0) {// 新的课程组
					course_ids += pd.courseId + ";";
					hashmap_course_position.put(pd.courseId, course_count);
					course_count++;
					// 本课程中的章节
					List<HashMap<String, Object>> hashmap_child_list = new ArrayList<HashMap<String, Object>>();

					// 课程信息
					HashMap<String, String> hashmap_group = new HashMap<String, String>();
					hashmap_group.put("id", pd.courseId);
					// courseId "0" gets a fixed label; any other group takes its title from the
					// first chapter found for that course.
					if (pd.courseId.equals("0")) {
						hashmap_group.put("title", "课程数据丢失视频列表");
					} else {
						hashmap_group.put("title", pd.title);
					}
					groupArray.add(hashmap_group);

					// 章节信息
					HashMap<String, Object> hashmap_child = new HashMap<String, Object>();
					hashmap_child.put("videoId", pd.videoId);
					hashmap_child.put("title", pd.title);
					hashmap_child.put("courseId", pd.courseId);
					hashmap_child.put("isfree", pd.isFree);
					hashmap_child.put("time", pd.createTime);
					hashmap_child.put("endtime", pd.endtime);
					hashmap_child.put("userid", pd.userid);
					hashmap_child.put("path", 
							GetApplicationMessage.CreatCourseImageUrl( pd.courseId, 353, 279,1));
					hashmap_child_list.add(hashmap_child);
					Log.v("hashmap_child", hashmap_child_list.toString());
					childArray.add(hashmap_child_list);
				} else {// 和之前有过的课程组的课程为同一个课程
					// 章节信息
					HashMap<String, Object> hashmap_child = new HashMap<String, Object>();
					hashmap_child.put("videoId", pd.videoId);
					hashmap_child.put("title", pd.title);
					hashmap_child.put("courseId", pd.courseId);
					hashmap_child.put("isfree", pd.isFree);
					hashmap_child.put("time", pd.createTime);
					hashmap_child.put("endtime", pd.endtime);
					hashmap_child.put("userid", pd.userid);
					hashmap_child.put("path",
							GetApplicationMessage.CreatCourseImageUrl(pd.courseId, 353, 279,1));
					// The course is already in course_ids for this pass, so its position was put
					// above and the lookup cannot return null.
					childArray.get(hashmap_course_position.get(pd.courseId))
							.add(hashmap_child);
				}
			}
		}
		// Posted even when the query returns nothing, so message 1 still switches to the empty
		// placeholder.
		handler.sendEmptyMessage(1);//通知主界面更新ui
	}
	
	private void initListView() {

		listview = (ExpandableListView) fragmentview.findViewById(R.id.lv_download_fin);
		// The adapter gets the same list objects that initData fills, plus the handler it uses to
		// report checks and play requests.
		adapter = new DownloadExAdapter(getActivity(), groupArray,
				childArray, handler);
		listview.setAdapter(adapter);
	}
	
	private void init()
	{
		// 下载完成视频列表
		pb_loading = (ProgressBar) fragmentview.findViewById(R.id.pb_download_fin);
		tv_newcourse = (TextView) fragmentview.findViewById(R.id.tv_newcourse_download);
		tv_newcourse.setOnClickListener(this);
		layout_nodata = fragmentview.findViewById(R.id.layout_nodata);
		layout_download_list = fragmentview.findViewById(R.id.layout_download_list);

		layout_download_fin_bar = fragmentview
				.findViewById(R.id.layout_download_fin_bar);
		bt_delete = (Button) fragmentview.findViewById(R.id.bt_delete);
		bt_delete.setOnClickListener(this);
		bt_delete.setTag(cb_count);

		bt_click_all = (Button) fragmentview.findViewById(R.id.bt_click_all);
		bt_click_all.setOnClickListener(this);

		layout_download_available = fragmentview.findViewById(R.id.layout_download_available);
		tv_allrate_download = (TextView) fragmentview.findViewById(R.id.tv_allrate_download);
		tv_Capacity = (TextView) fragmentview.findViewById(R.id.tv_Capacity_download);
		hprogressbar = (ProgressBar) fragmentview.findViewById(R.id.progressbar_download);

		// Needs the storage views found just above.
		showSDCard();
		// 注册广播监听下载完成或已下载的列表的状态
		if (receiver == null) {
			receiver = new DownloadedReceiver();
			getActivity().registerReceiver(receiver,
					new IntentFilter("demo.service.downloaded"));
		}

		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
	}

	// 资源显示相关的SD卡是否存在相关的处理
	private void showSDCard() {

		if (Tools.hasSdcard()) {
			layout_download_available.setVisibility(View.VISIBLE);
			// Both byte counts are scaled down by 1024 while they stay above 1024. For example,
			// 5,000,000 bytes becomes 4882.8 KB and then 4.77 MB, shown as "4.77MB". Exactly 1024
			// bytes stays in B, because the test uses > and not >=.
			download_available = FileSizeUtil.getDownloadFilesSize(Environment.getExternalStorageDirectory()+File.separator+"CCdownload");
			sdcard_available = getSDAvailableSize();
			String str_in = "B";
			double pro_in = download_available;
			if (pro_in > 1024) {
				str_in = "KB";
				pro_in = pro_in / 1024;
				if (pro_in > 1024) {
					str_in = "MB";
					pro_in = pro_in / 1024;

					if (pro_in > 1024) {
						str_in = "GB";
						pro_in = pro_in / 1024;
					}
				}
			}
			String str_out = "B";
			double pro_out = sdcard_available;
			if (pro_out > 1024) {
				str_out = "KB";
				pro_out = pro_out / 1024;
				if (pro_out > 1024) {
					str_out = "MB";
					pro_out = pro_out / 1024;

					if (pro_out > 1024) {
						str_out = "GB";
						pro_out = pro_out / 1024;
					}
				}
			}
			// A zero size skips the formatter and shows "0.0KB".
			if (pro_in > 0) {
				tv_allrate_download.setText(new DecimalFormat("###.00").format(pro_in)
						+ str_in);
			} else {
				tv_allrate_download.setText("0.0KB");
			}
			if (pro_out > 0) {
				tv_Capacity.setText(new DecimalFormat("###.00").format(pro_out)
						+ str_out);
			} else {
				tv_Capacity.setText("0.0KB");
			}

			// Used share of used plus free space, in thousandths. For example, 1 GB used and 3 GB
			// free gives 250. If both are zero, the division gives NaN and the int cast turns it
			// into 0.
			hprogressbar
					.setProgress((int) ((download_available
							/ 1.0 / ((sdcard_available + download_available) / 1.0)) * 1000.0));
		} else {
			layout_download_available.setVisibility(View.GONE);
			Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！",
					Toast.LENGTH_SHORT).show();
		}
	}

	// 获取磁盘可用空间
	private long getSDAvailableSize() {
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		// The available size is block size times free blocks. The formatted string only goes to
		// the log, and the method returns raw bytes.
		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSize();
		Log.v("SD卡剩余容量blockSize", blockSize + "");
		long availableBlocks = stat.getAvailableBlocks();

		Log.v("SD卡剩余容量availableBlocks", availableBlocks + "");
		String formatFileSize = Formatter.formatFileSize(
				getActivity(), blockSize * availableBlocks);
		Log.v("SD卡剩余容量formatFileSize", formatFileSize);
		return blockSize * availableBlocks;
	}

	// 供外部查询checkbox是否显示（true显示，false隐藏）
	public static boolean isShowCheckBox() {
		return is_checkbox_show;
	}

	// 供外部调用显示或者隐藏checkbox（true显示，false隐藏）
	public void edit() {
		// Does nothing before the adapter exists or while the list has no groups; otherwise it
		// toggles between the two edit states.
		if (adapter==null) {
			return;
		}
		if(adapter.getGroupCount()==0){
			return;
		}
		if (is_checkbox_show) {
			hideBottomGroup();
		} else {
			showBottomGroup();
		}
	}

	public void showBottomGroup() {
		// Also sets the edit label on FragmentDownload's static tv_edit so it offers to cancel.
		FragmentDownload.tv_edit.setText("取消");
		is_checkbox_show = true;
		layout_download_fin_bar.setVisibility(View.VISIBLE);
		// 改变下载完成的ui显示于隐藏
		adapter.showCheckBox();
	}

	public void hideBottomGroup() {
		FragmentDownload.tv_edit.setText("编辑");
		is_checkbox_show = false;
		layout_download_fin_bar.setVisibility(View.GONE);
		// 改变下载完成的ui显示于隐藏
		adapter.hideCheckBox();
		// Resetting the count and the tag to 0 means a later delete click shows the "select items"
		// toast until something is checked again.
		cb_count = 0;
		adapter.noCheckAll();
		bt_delete.setText("删除");
		bt_delete.setTag(cb_count);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 reloads the list, hides the edit bar and recomputes storage.
		if (requestCode == 0) {
			groupArray.clear();
			childArray.clear();
			initData();
			hideBottomGroup();
			showSDCard();
		}
	}

	@Override
	public void onDestroy() {

		// Matches the registration in init.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
	}

	// 从数据库中删除相关信息
	private void deleteDataToDB(String videoId, String title) {
		// Chapters with videoId "0" are matched by title and all others by videoId; every matching
		// row is removed, so duplicate rows go together.
		if (videoId.equals("0")) {
			PODownloads = (ArrayList<PODownload>) mDownloadDbHelper
					.queryForEq(PODownload.class, "title", title);
		} else {
			PODownloads = (ArrayList<PODownload>) mDownloadDbHelper
					.queryForEq(PODownload.class, "videoId", videoId);
		}

		if (PODownloads != null && PODownloads.size() > 0) {
			for (int i = 0; i < PODownloads.size(); i++) {
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				mDownloadDbHelper.remove(pd);
			}
		}

	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_delete:// 删除按钮

			// The tag holds cb_count as an Integer and is read back through its string form.
			if (Integer.parseInt(v.getTag().toString()) == 0) {
				Toast.makeText(getActivity(), "请选择要删除的缓存", Toast.LENGTH_SHORT)
						.show();
			} else {
				// 选中若干项目时弹出确认框，确定后删除并更新ui，关闭本对话框
				final AlertDialog dialog = new AlertDialog.Builder(
						getActivity()).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alertdialog);

				TextView tv_title = (TextView) window
						.findViewById(R.id.tv_title_dialog);
				TextView tv_des = (TextView) window
						.findViewById(R.id.tv_des_dialog);

				tv_title.setText("提示");
				tv_des.setText("确定删除?");

				Button one = (Button) window
						.findViewById(R.id.btn_alertdialog_one);
				one.setText("删除");
				one.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// 执行删除这个操作
						boolean all_deleted = true;
						// Walks every group and chapter from the end and handles only those the
						// adapter marks is_check. The lists themselves are not changed here; they
						// are rebuilt afterwards.
						for (int i = adapter.getAll().size() - 1; i > -1; i--) {
							for (int j = adapter.getAll().get(i).size() - 1; j > -1; j--) {

								if (adapter.getAll().get(i).get(j).is_check) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map = (HashMap<String, Object>) adapter
											.getChild(i, j);
									String videoId = map.get("videoId")
											.toString();
									String title = map.get("title").toString();
									// A videoId of "0" means the file is deleted by its title,
									// otherwise by its videoId. A database row is removed only
									// when its file was deleted, so a failed chapter stays listed
									// after the reload.
									if (videoId.equals("0")) {
										Boolean is_delete = FileUtils
												.deleteFileByName(map.get(
														"title").toString());
										Log.v("删除是否成功",
												is_delete + "");
										// One failed file delete turns the whole result toast into
										// the failure message.
										all_deleted = all_deleted && is_delete;
										if (is_delete) {
											deleteDataToDB(videoId, title);
										}
									} else {
										Boolean is_delete = FileUtils
												.deleteFile(map.get("videoId")
														.toString());
										all_deleted = all_deleted && is_delete;
										if (is_delete) {
											deleteDataToDB(videoId, title);
										}
									}

								}
							}

						}
						Toast.makeText(getActivity(), all_deleted ? "删除成功!" : "删除失败",
								Toast.LENGTH_SHORT).show();
						// Reloads the list, refreshes the storage figures, then leaves edit mode,
						// which also clears the selection count.
						groupArray.clear();
						childArray.clear();
						initData();
						showSDCard();
						hideBottomGroup();
					}
				});
				Button two = (Button) window
						.findViewById(R.id.btn_alertdialog_two);
				two.setText("取消");
				two.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			break;
		case R.id.tv_newcourse_download:
			startActivity(new Intent(getActivity(),SideslipNewActivity.class));
			break;
		case R.id.bt_click_all:
			 adapter.checkAll();
			 // The new count comes from the adapter's getCount after checkAll and updates both the
			 // label and the tag.
			 cb_count=adapter.getCount();
			 bt_delete.setText("删除(" + cb_count + ")");
			 bt_delete.setTag(cb_count);
			break;
		default:
			break;
		}
	}

	/**
	 * Registered for the "demo.service.downloaded" action. Each broadcast rebuilds the grouped
	 * lists and the storage figures the same way a delete does.
	 */
	private class DownloadedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			groupArray.clear();
			childArray.clear();
			initData();
			showSDCard();
		}
	}
}
