/*
 * Shows the signed-in user's viewed-course history in a list with two pinned-header sections, one
 * for the last week and one for the last month, and lets the user select entries and delete them
 * on the server. onCreate posts message 0 to the handler, which binds the views and starts the
 * get_data thread. That thread fetches both history types and flattens each into one map, then
 * posts 1 (show or refresh the list) or 2 (nothing to show). Deleting joins the selected history
 * ids into delHi and runs delete_history. On success (4) the code sets is_refresh and reruns
 * get_data; on failure (5) it shows a toast. The handler is also passed to the adapter, and cases
 * 3 and 6 react to a changed selection count and an item to open.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.PinnedHeaderAdapterMy;
import com.cn.melritra.control.PinnedHeaderListView;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.video.VideoApi;

public class HistoryActivity extends Activity implements OnClickListener {
	private View layout_back;
	private ProgressBar pb_loading;
	private TextView tv_edit;
	private View layout_nodata;
	private View layout_button_bar;
	private Button bt_delete;
	private Button bt_cancel;

	/**
	 * Static flags outlive a single activity instance, so onCreate resets both before any loading
	 * starts.
	 */
	public static boolean is_show_checkbox = false;
	/**
	 * Count of checked items, read by the delete button and message 3; it is reset to 0 in
	 * onCreate and after a successful delete.
	 */
	public static int selected_count = 0;

	private PinnedHeaderListView listview;
	private PinnedHeaderAdapterMy adapter;
	/**
	 * After a full load this holds two maps: index 0 is the week section and index 1 the month
	 * section. Each map stores its items flattened by index, e.g. item_title0 and item_title1,
	 * with item_size as the count in string form.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private int image_width;
	private int image_height;

	private SharedPreferencesInfo spinfo;

	private List<Map<String, Object>> rsweek = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> rsmonth = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		MyApplication.getInstance().addActivity(this);

		PushAgent.getInstance(this).onAppStart();

		spinfo = new SharedPreferencesInfo(this);

		is_show_checkbox = false;
		selected_count = 0;

		// Posting rather than calling init directly queues view setup and loading on the main
		// thread, to run after onCreate returns.
		handler.sendEmptyMessage(0);
	}

	// 初始化内容
	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_history);

		tv_edit = (TextView) findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		layout_nodata = findViewById(R.id.layout_nodata);

		layout_button_bar = findViewById(R.id.layout_button_bar);
		bt_delete = (Button) findViewById(R.id.bt_delete);
		bt_delete.setOnClickListener(this);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(this);
	}

	// 初始化列表1
	private void initTitleListView() {
		// Thumbnails are 28% of the screen width, with height 0.76 of that. For a 1080-pixel
		// screen, (int)302.4 gives 302 and (int)229.52 gives 229.
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);

		// The adapter gets the handler so that it can post messages back to this activity.
		adapter = new PinnedHeaderAdapterMy(this, data, image_width,
				image_height, handler);
		listview = (PinnedHeaderListView) findViewById(R.id.phlv_history);
		listview.setAdapter(adapter);
		// The adapter is also the scroll listener, which lets it drive the pinned header view set
		// just below.
		listview.setOnScrollListener(adapter);
		listview.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.activity_history_title, listview, false));

	}

	// 初始化数据1
	private void initData() {
		// Without a network only a toast appears; the progress bar stays hidden and no list is
		// built.
		if (new NetworkState(this).isNetworkConnected()) {
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_data).start();
		} else {
			Toast.makeText(
					this,
					this.getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	Runnable get_data = new Runnable() {
		@Override
		public void run() {
			BaseApi api = new BaseApi();
			try {
				VideoApi api2 = api.createApiClient(VideoApi.class);
				Map<String, Object> mapRequest = new HashMap<String, Object>();
				// The request carries the stored user id and token, history type 1 (used for the
				// week section), and asks for page 1 with a page size of 200.
				mapRequest.put("userid", spinfo.loadString("userdate"));
				mapRequest.put("app_id", "100003");
				mapRequest.put("sessionkey", spinfo.loadString("token"));
				mapRequest.put("type", 1);
				mapRequest.put("currentpage", 1);
				mapRequest.put("pagenum", 200);

				api.setSign(mapRequest);

				ApiResponse response = api2.getHistory(mapRequest,
						spinfo.loadString("token"));
				
				if (response != null) {
					// On a first load data is already empty, so only a refresh after a delete
					// needs to drop the old sections first.
					if (is_refresh) {
						data.clear();
					}
					rsweek = response.getResult("video");

					HashMap<String, Object> hashmap1 = new HashMap<String, Object>();
					hashmap1.put("title", "最近一周");
					hashmap1.put("item_size", rsweek.size() + "");
					// For each record, ID becomes item_hiid (used later to build the delete list)
					// and course_id builds the image URL. Each bitmap is downloaded here on the
					// worker thread, one at a time, so load time grows with the number of items.
					for (int i = 0; i < rsweek.size(); i++) {
						hashmap1.put("item_hiid" + i, rsweek.get(i).get("ID").toString());
						hashmap1.put("item_id" + i, rsweek.get(i).get("course_id").toString());
						hashmap1.put("item_path" + i,
								GetApplicationMessage.CreatCourseImageUrl(rsweek.get(i).get("course_id").toString(), 353, 279, 1));
						hashmap1.put("item_title" + i, rsweek.get(i).get("course_name").toString());
						hashmap1.put("item_time" + i, getResources().getString(R.string.history_course_time) + rsweek.get(i).get("Course_Time").toString());
						hashmap1.put("item_bitmap" + i,
								GetApplicationMessage.getHttpBitmap(
										GetApplicationMessage.CreatCourseImageUrl(rsweek.get(i).get("course_id").toString(), 353, 279, 1)));
					}
					data.add(hashmap1);


					// The month request (type 2) is made only after the week response was
					// non-null. If response3 is null, getResult throws and the catch posts message
					// 2.
					VideoApi api3 = api.createApiClient(VideoApi.class);
					Map<String, Object> mapRequest3 = new HashMap<String, Object>();
					mapRequest3.put("userid", spinfo.loadString("userdate"));
					mapRequest3.put("app_id", "100003");
					mapRequest3.put("sessionkey", spinfo.loadString("token"));
					mapRequest3.put("type", 2);
					mapRequest3.put("currentpage", 1);
					mapRequest3.put("pagenum", 200);
					api.setSign(mapRequest3);
					ApiResponse response3 = api3.getHistory(mapRequest3,
							spinfo.loadString("token"));
					rsmonth = response3.getResult("video");

					HashMap<String, Object> hashmap2 = new HashMap<String, Object>();
					hashmap2.put("title", "最近一月");
					hashmap2.put("item_size", rsmonth.size() + "");
					for (int i = 0; i < rsmonth.size(); i++) {
						hashmap2.put("item_hiid" + i, rsmonth.get(i).get("ID").toString());
						hashmap2.put("item_id" + i, rsmonth.get(i).get("course_id").toString());
						hashmap2.put("item_path" + i,
								GetApplicationMessage.CreatCourseImageUrl(rsmonth.get(i).get("course_id").toString(), 353, 279, 1));
						hashmap2.put("item_title" + i, rsmonth.get(i).get("course_name").toString());
						hashmap2.put("item_time" + i, getResources().getString(R.string.history_course_time) + rsmonth.get(i).get("Course_Time").toString());
						hashmap2.put("item_bitmap" + i,
								GetApplicationMessage.getHttpBitmap(
										GetApplicationMessage.CreatCourseImageUrl(rsmonth.get(i).get("course_id").toString(), 353, 279, 1)));
					}
					data.add(hashmap2);
					// Posts 2 only when both sections are empty, e.g. sizes 0 and 0; sizes 0 and 3
					// post 1 and the list is shown.
					if (Integer.parseInt(data.get(0).get("item_size").toString()) == 0&& Integer.parseInt(data.get(1).get("item_size").toString()) == 0) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(1);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Comma-separated item_hiid values built in the delete dialog on the main thread and read by
	 * delete_history on its worker thread.
	 */
	private String delHi = "";

	// 删除item的数据
	public Runnable delete_history = new Runnable() {
		@Override
		public void run() {
			BaseApi api = new BaseApi();
			try {
				VideoApi api2 = api.createApiClient(VideoApi.class);
				Map<String, Object> mapRequest = new HashMap<String, Object>();

				mapRequest.put("userid", spinfo.loadString("userdate"));
				mapRequest.put("app_id", "100003");
				mapRequest.put("sessionkey", spinfo.loadString("token"));
				mapRequest.put("id", delHi);
				mapRequest.put("starttime", "");
				mapRequest.put("endtime", "");
				api.setSign(mapRequest);

				ApiResponse response = api2.deleteUsersCourseView(mapRequest,
						spinfo.loadString("token"));
				response.actMessage();
				Map<String, Object> map = new HashMap<String, Object>();
				map = response.getResult("result");

				// Success only when the result value's string form is exactly "1.0". Any other
				// form, such as "1", takes the failure branch and posts 5 with the server's msg
				// text.
				if (map.get("result").toString().equals("1.0")) {
					// 刷新
					Message msg = new Message();
					msg.what = 4;
					msg.obj = map.get("msg").toString();
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 5;
					msg.obj = map.get("msg").toString();
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception posts 5 with empty text, so the toast shows only the failure
				// string.
				handler.obtainMessage(5, "").sendToTarget();
			}
		}
	};

	// 刷新1
	public boolean is_refresh = false;

	/**
	 * Created on the main thread, so every case below runs on the UI thread, even when the message
	 * was posted from a worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initData();
				break;
			case 1:
				pb_loading.setVisibility(View.GONE);
				// The first successful load builds the list and its adapter; later loads, set off
				// by a delete, only hand the new data to the existing adapter.
				if (is_refresh) {
					adapter.refresh(data);
				} else {
					// 加载第1个列表
					initTitleListView();

				}
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				// Shows the empty layout when a section is missing or both sections are empty.
				// Nothing in this class hides it again.
				if (data.size() < 2 || (Integer.parseInt(data.get(0).get("item_size").toString()) == 0&& Integer.parseInt(data.get(1).get("item_size").toString()) == 0)) {
					layout_nodata.setVisibility(View.VISIBLE);
				}
				// A refresh still pushes whatever data holds, so the list stops showing the
				// deleted entries.
				if (is_refresh && data.size() >= 2) {
					adapter.refresh(data);
				}
				break;
			case 3:
				// Updates the delete button from the shared count, e.g. a count of 3 gives the
				// delete text followed by "(3)"; a count of 0 disables the button.
				if (HistoryActivity.selected_count > 0) {
					bt_delete.setEnabled(true);
					bt_delete.setText(getResources().getString(R.string.delete) + "(" + HistoryActivity.selected_count + ")");
				} else {
					bt_delete.setEnabled(false);
					bt_delete.setText(getResources().getString(R.string.delete));
				}
				break;
			case 4:
				// The progress bar shown when the delete started stays visible until the reload
				// below posts 1 or 2.
				HistoryActivity.selected_count = 0;
				bt_delete.setEnabled(false);
				bt_delete.setText(getResources().getString(R.string.delete));
				
				Toast.makeText(HistoryActivity.this, getResources().getString(R.string.hint_delete_success), Toast.LENGTH_SHORT).show();
				
				is_refresh = true;
				new Thread(get_data).start();
				break;
			case 5:
				Toast.makeText(HistoryActivity.this,
						getResources().getString(R.string.hint_delete_fail)
								+ (String) msg.obj, Toast.LENGTH_SHORT).show();
				pb_loading.setVisibility(View.GONE);
				break;
			case 6:
				// msg.obj must be a String course id; it is passed to DetailActivity as the "id"
				// extra.
				Intent intent = new Intent(HistoryActivity.this,
						DetailActivity.class);
				intent.putExtra("id", (String) msg.obj);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	// 监听
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.tv_edit:
			// Editing is allowed only once the adapter exists and at least one section has check
			// states. The first tap switches the label to select-all and shows the checkboxes;
			// each later tap checks all items.
			if ( adapter != null && (adapter.getCheckStateDay().size() != 0 || adapter.getCheckStateMonth().size() != 0)) {
				if (tv_edit.getText().toString().equals(getResources().getString(R.string.edit))) {
					tv_edit.setText(getResources().getString(R.string.checkall));
					layout_button_bar.setVisibility(View.VISIBLE);
					adapter.showCheckBox();
				} else if (tv_edit.getText().toString().equals(getResources().getString(R.string.checkall))) {
					adapter.checkAll(true);
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.hint_no_edit), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_delete:
			// The dialog opens only when the shared count shows at least one checked item.
			if (selected_count <= 0) {
				Toast.makeText(this, getResources().getString(R.string.hint_check_one), Toast.LENGTH_SHORT).show();
			} else {
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();

				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_dialog_style_01);
				TextView tv_title = (TextView) window
						.findViewById(R.id.tv_title_alertdialog);
				tv_title.setText(getResources().getString(R.string.hint));
				TextView tv_desc = (TextView) window
						.findViewById(R.id.tv_desc_alertdialog);
				tv_desc.setText(getResources().getString(R.string.hint_delete));
				Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
				one.setText(getResources().getString(R.string.delete));
				one.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						delHi = "";
						if (new NetworkState(HistoryActivity.this).isNetworkConnected()) {
							// Each loop reads the key item_hiid plus the item's own index from
							// that state's map. For example, checked week items 0 and 2 with ids 7
							// and 12 give "12,7,".
							for (int i = adapter.getCheckStateDay().size() - 1; i > -1; i--) {
								if (adapter.getCheckStateDay().get(i).is_check) {
									delHi = delHi + adapter.getCheckStateDay().get(i).hashmap.get("item_hiid" + i).toString()
											+ ",";
								}
							}
							for (int j = adapter.getCheckStateMonth().size() - 1; j > -1; j--) {
								if (adapter.getCheckStateMonth().get(j).is_check) {
									delHi = delHi + adapter.getCheckStateMonth().get(j).hashmap.get("item_hiid" + j).toString()+ ",";
								}
							}
							// Drops the trailing comma, so "12,7," becomes "12,7".
							delHi = delHi.substring(0, delHi.length() - 1);
							pb_loading.setVisibility(View.VISIBLE);
							new Thread(delete_history).start();
						} else {
							Toast.makeText(HistoryActivity.this,
									getResources().getString(R.string.hint_network),
									Toast.LENGTH_SHORT).show();
						}
						// The dialog closes in both branches, whether or not the network was
						// available.
						dialog.dismiss();
					}
				});
				Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
				two.setText(getResources().getString(R.string.cancel));
				two.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			break;
		case R.id.bt_cancel:
			// Leaves edit mode: restores the edit label, hides the button bar and clears every
			// check.
			tv_edit.setText(getResources().getString(R.string.edit));
			layout_button_bar.setVisibility(View.GONE);
			adapter.hideCheckBox();
			adapter.checkAll(false);
			break;
		}
	}

	// 友盟和百度
	public void onResume() {
		// Resume and pause both report to the Baidu and Umeng statistics SDKs and must stay
		// paired.
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	/**
	 * Mirrors onResume so that each statistics session ends when the activity leaves the
	 * foreground.
	 */
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
}
