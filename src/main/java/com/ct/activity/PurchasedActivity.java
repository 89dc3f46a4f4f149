/*
 * Shows the user's purchased courses as a paged card list that can be filtered by course type, and
 * shows free recommended courses when nothing was bought. Two Runnables fetch data on worker
 * threads and report back through handler messages 0 to 6. The handler then updates the list data,
 * the adapter and the paging state (isloading, hasnext, pageno). Scrolling to the end increments
 * pageno and reruns get_data. Choosing a type in the popup saves the paging state, resets to page
 * 1 and reruns get_data, and message 6 restores the saved state if that switch finds nothing.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.AskComboPopupAdapter;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.dalrotor.TeacherEndtimeAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.order.OrderApi;

public class PurchasedActivity extends Activity implements
		OnDismissCallback, View.OnClickListener {
	private View layout_back, layout_nodata, layout_popup, layout_spinner_bg;
	private ListView listview, lv_popup_item;
	private TeacherEndtimeAdapter mGoogleCardsAdapter;
	private ProgressBar pb_loading;
	private int firstItem_collect, lastItem_collect;
	private AskComboPopupAdapter adapter_combo;
	private PopupWindow popup_window;
	private View view_combo;
	/**
	 * Parallel to popup_item_name: entry i is the obj_type sent for popup row i, and entry 0, the
	 * empty type, is the one initData starts with.
	 */
	private String[] popup_item_id = { "", "a", "b", "c", "e" };
	private String[] popup_item_name = { "全部课程", "普通课程", "系统班课程", "限时特惠", "直播" };
	private TextView tv_title;
	/**
	 * Set once in initDalroTor from the screen width and passed to the card adapter.
	 */
	private int image_width, image_height;
	/**
	 * Backing rows for the list. The same instance goes to TeacherEndtimeAdapter and is indexed by
	 * list position in the click listener, so clicks depend on it matching what the adapter shows.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private SharedPreferencesInfo spinfo;
	/**
	 * True from the moment a fetch starts until the handler receives its result. While it is true,
	 * no new page loads or type switches start.
	 */
	private boolean isloading = false;
	/**
	 * pageno stays 0 until initData sets it to 1, and each end-of-list scroll adds one before
	 * get_data runs.
	 */
	private int pagesize = 10, pageno = 0;
	/**
	 * Cleared by messages 3 and 5, which stops further page loads from scrolling.
	 */
	private boolean hasnext = true;
	/**
	 * Empty means no type filter; the popup replaces it with one of popup_item_id.
	 */
	private String obj_type = "";

	/**
	 * Fetches one page of purchases for obj_type and pageno, turns each item into a row map, and
	 * reports through the handler without touching the adapter.
	 */
	Runnable get_data = new Runnable() {
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// A stored userdate that is not an integer throws here and ends in the catch
				// below.
				params.put("userid",
						Integer.parseInt(spinfo.loadString("userdate")));
				params.put("currentpage", pageno);
				params.put("pagenum", pagesize);
				params.put("objtype", obj_type);
				params.put("app_id", "YOUR_APP_ID");
				params.put("sessionkey", spinfo.loadString("token"));
				baseApi.setSign(params);
				ApiResponse res = orderApi.getUsersBuyCourse(params,
						spinfo.loadString("token"));
				if (res == null) {
					handler.sendEmptyMessage(2);
				} else {
					// Reads UsersOrderListPage, then list, then Items; a missing key throws and
					// goes to the catch.
					JSONArray jsonarray = new JSONObject(res.getResult(
							"UsersOrderListPage").toString())
							.getJSONObject("list").getJSONArray("Items");
					// Page 1 replaces the shown rows (arg1 1 in message 1), and later pages
					// append.
					boolean fresh = pageno == 1;
					ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
					// An empty page 1 while rows are shown means a type switch found nothing, so
					// message 6 restores the previous type instead of clearing the list.
					if (pageno == 1) {
						if (data.size() > 0 && jsonarray.length() <= 0) {
							handler.sendEmptyMessage(6);
							return;
						}
					}
					// An empty page reaches the loop only when no rows are shown; the loop then
					// adds nothing and message 2 starts the free-course fallback. An empty later
					// page with rows shown goes to message 5, end of data.
					if (jsonarray.length() != 0 || data.size() == 0) {
						for (int i = 0; i < jsonarray.length(); i++) {
							Log.v("jsonarray", jsonarray.getJSONObject(i)
									.toString());
							JSONObject json_item = jsonarray.getJSONObject(i);
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("type", json_item.getString("Obj_type")
									.toString());
							hashmap.put("count", json_item.get("Count")
									.toString());
							// Each type takes its id, image URL and title from different fields
							// and passes its own numeric arguments to CreatCourseImageUrl.
							if (json_item.getString("Obj_type").toString()
									.equals("a")) {
								hashmap.put("id", json_item.get("Obj_id")
										.toString());
								hashmap.put(
										"path",
										GetApplicationMessage
												.CreatCourseImageUrl(json_item
														.get("Obj_id")
														.toString(), 353, 279,
														1));
								hashmap.put("title", json_item.get("Obj_title")
										.toString());
							} else if (json_item.getString("Obj_type")
									.toString().equals("b")) {
								hashmap.put("id", json_item.get("Obj_id")
										.toString());
								hashmap.put(
										"path",
										GetApplicationMessage
												.CreatCourseImageUrl(json_item
														.get("Obj_id")
														.toString(), 182, 152,
														3));
								hashmap.put("title", json_item.get("Obj_title")
										.toString()
										+ getResources().getString(R.string.xtb));
							} else if (json_item.getString("Obj_type")
									.toString().equals("c")) {
								// Type c with Count 1 is shown as its single course (course_id,
								// course_name), and the click listener opens it as a plain course.
								// Larger counts keep Obj_id.
								if (Integer.parseInt(json_item.get("Count")
										.toString()) == 1) {
									hashmap.put("id", json_item
											.getString("course_id").toString());
									hashmap.put("path",
											GetApplicationMessage
													.CreatCourseImageUrl(
															json_item
																	.getString(
																			"course_id")
																	.toString(),
															353, 279, 1));
									hashmap.put("title",
											json_item.get("course_name")
													.toString());
								} else {
									hashmap.put("id", json_item.get("Obj_id")
											.toString());
									hashmap.put(
											"path",
											GetApplicationMessage
													.CreatCourseImageUrl(
															json_item.get(
																	"Obj_id")
																	.toString(),
															480, 345, 2));
									hashmap.put("title", json_item.get(
											"Obj_title").toString());
								}
							} else if (json_item.getString("Obj_type")
									.toString().equals("e")) {
								hashmap.put("id", json_item.get("Obj_id")
										.toString());
								hashmap.put("path",
										GetApplicationMessage
												.CreatCourseImageUrl(json_item
														.get("Obj_id")
														.toString(), 353, 279,
														8));
								hashmap.put(
										"title",
										"[直播]"
												+ json_item.get("Obj_title")
														.toString());
							} else {
								hashmap.put("id", json_item.get("Obj_id")
										.toString());
								// Unknown types get no image path, and clicking them shows the
								// hint_updata message.
								hashmap.put("path", "");
								hashmap.put("title", json_item.get("Obj_title")
										.toString());
							}
							// Fields shared by every type. The click listener reads orderid for
							// types b and c.
							hashmap.put("orderid",
									json_item.getString("Order_id").toString());
							hashmap.put("teacher",
									json_item.get("InstructorName").toString());
							// EndTime must have at least 10 characters, or the exception drops
							// the whole page.
							hashmap.put("endtime", json_item.get("EndTime")
									.toString().substring(0, 10));
							rows.add(hashmap);
						}
						if (rows.size() == 0) {
							handler.sendEmptyMessage(2);
							return;
						}
						// Rows go to the handler in the message, so data changes only when the
						// handler processes it.
						handler.obtainMessage(1, fresh ? 1 : 0, 0, rows).sendToTarget();
					} else {
						handler.sendEmptyMessage(5);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure on page 1 with rows shown is handled like an empty type switch
				// (message 6 restores the previous type); any other failure is message 4.
				handler.sendEmptyMessage(pageno == 1 && data.size() > 0 ? 6 : 4);
			}
		}
	};

	/**
	 * True only while the free-course fallback is shown; it is sent as the free extra when a
	 * course opens.
	 */
	private boolean is_free = false;
	/**
	 * Loads the free course list through a separate request client and appends a header row plus
	 * one row per course to data.
	 */
	Runnable get_free = new Runnable() {
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("cos.course.list");
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("display", 1);
				kv.put("isFree", true);
				kv.put("grade", "main");
				req.addParam("qry", kv);
				arh.execute(); // 批量执行请求
				ActionResponse res = req.response(); // 获取单个请求的响应
				if (res != null) {
					ActionResult rsVersions = res.getResult("courses");
					Log.v("rsVersions", rsVersions.getMap(0).toString());
					// Header row of type free; clicking it only shows a hint.
					HashMap<String, String> hashmap0 = new HashMap<String, String>();
					hashmap0.put("type", "free");
					hashmap0.put("id", "0");
					hashmap0.put("path", "");
					hashmap0.put("title", "您还未购买任何课程，请先观看下方推荐的免费课程吧！");
					hashmap0.put("teacher", "");
					hashmap0.put("endtime", "");
					data.add(hashmap0);
					for (int i = 0; i < rsVersions.count(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("type", "free_item");
						hashmap.put("id", rsVersions.getMap(i).get("courseId")
								.toString());
						hashmap.put("path", GetApplicationMessage
								.CreatCourseImageUrl(rsVersions.getMap(i)
										.get("courseId").toString(), 353, 279,
										1));
						hashmap.put("title", rsVersions.getMap(i).get("title")
								.toString());
						hashmap.put("teacher", rsVersions.getMap(i)
								.get("instrName").toString());
						// Free rows put the views value under endtime, since these rows have no
						// end date.
						hashmap.put("endtime", rsVersions.getMap(i).get("views")
								.toString());
						data.add(hashmap);
					}
					if (data.size() == 0) {
						handler.sendEmptyMessage(4);
						return;
					}
					// Message 3 switches the screen into free-course mode.
					handler.sendEmptyMessage(3);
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
	 * Runs on the main thread and is the only place that changes adapter contents, progress bar
	 * state and paging state.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The order matters: init finds the views and the progress bar, initDalroTor creates
			// the adapter, and only then does initData start the first fetch.
			case 0:// 初始化数据
				init();
				initDalroTor();
				initData();
				break;
			case 1:// 数据
				// arg1 1 marks a fresh page 1, so old rows are dropped before the new ones are
				// added.
				if (msg.arg1 == 1) {
					data.clear();
				}
				data.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				// Confirms the type that started this load, so a later failed switch reverts to it
				// and not to an older one.
				last_position = loading_position;
				isloading = false;
				is_free = false;
				pb_loading.setVisibility(View.GONE);
				mGoogleCardsAdapter.refresh(data);
				// Gives the adapter the positions 0 to data.size()-1 of the refreshed list.
				mGoogleCardsAdapter.addAll(getItems());
				break;
			case 2:// 没数据
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// No purchases at all: keep the spinner and start the free-course fallback instead
				// of showing the empty layout.
				if (data.size() == 0) {
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					new Thread(get_free).start();
				}
				break;
			case 3:
				// In free mode the type popup is disabled and paging stops, because the free list
				// arrives as one batch.
				layout_popup.setEnabled(false);
				layout_spinner_bg.setBackgroundColor(getResources().getColor(
						R.color.transparency));
				tv_title.setText(getResources().getString(R.string.purchased));
				isloading = false;
				is_free = true;
				pb_loading.setVisibility(View.GONE);
				hasnext = false;
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				break;
			case 4:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// The empty-state layout is shown only when there is nothing else to show;
				// existing rows stay after a failed load.
				if (data.size() == 0)
					layout_nodata.setVisibility(View.VISIBLE);
				break;
			case 5:
				isloading = false;
				is_free = false;
				pb_loading.setVisibility(View.GONE);
				// End of data: no further page loads happen until a type switch sets hasnext back
				// to true.
				hasnext = false;
				Toast.makeText(PurchasedActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				isloading = false;
				is_free = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(PurchasedActivity.this,
						getResources().getString(R.string.hint_fenlei_nodata),
						Toast.LENGTH_SHORT).show();
				// Restores the title, type, page and hasnext saved before the switch, so the state
				// matches the rows still shown. It reads data_type, which showPopup fills.
				tv_title.setText(data_type.get(last_position).get("name")
						.toString());
				obj_type = data_type.get(last_position).get("id").toString();
				pageno = last_pageno;
				hasnext = last_hasnext;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// spinfo must exist before message 0 runs init, which reads it; the rest of the setup is
		// deferred to the handler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchased);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		handler.sendEmptyMessage(0);
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		layout_popup = findViewById(R.id.layout_popup);
		layout_popup.setOnClickListener(this);
		layout_spinner_bg = findViewById(R.id.layout_spinner_bg);
		tv_title = (TextView) findViewById(R.id.bt_title);
		tv_title.setText(popup_item_name[0]);
		layout_nodata = findViewById(R.id.layout_nodata);
		pb_loading = (ProgressBar) findViewById(R.id.pb_purchased);
		// Opens the guidance screen only on the first visit, because the flag is saved before the
		// screen starts.
		if (!spinfo.loadBoolean("has_run_purchased_213")) {
			spinfo.saveBoolean("has_run_purchased_213", true);
			Intent intent_guidance = new Intent(this, Guidance4Activity.class);
			startActivity(intent_guidance);
		}
	}

	private void initDalroTor() {
		listview = (ListView) findViewById(R.id.googlecardslv_new);
		// Example: a 1080 px wide screen gives 302 × 229 (302 × 0.76 = 229.52, truncated).
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);
		mGoogleCardsAdapter = new TeacherEndtimeAdapter(this, data,
				image_width, image_height);
		// The card adapter is wrapped twice: first by the swipe-dismiss adapter, which reports to
		// onDismiss, then by the bottom-in animation adapter that the list uses.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				new SwipeDismissAdapter(mGoogleCardsAdapter, this));
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past data.size() are ignored.
				if (position < data.size()) {
					if (data.get(position).get("type").toString()
							.equals("free")) {
						Toast.makeText(
								PurchasedActivity.this,
								getResources().getString(R.string.hint_free2),
								Toast.LENGTH_SHORT).show();
					} else if (data.get(position).get("type").toString()
							.equals("a")
							|| data.get(position).get("type").toString()
									.equals("free_item")) {
						Intent intent = new Intent(PurchasedActivity.this,
								ScheduledPlanActivity.class);
						intent.putExtra("id", data.get(position).get("id")
								.toString());
						// is_free is true only for rows from the free fallback.
						intent.putExtra("free", is_free);
						intent.putExtra("title", data.get(position).get("title")
								.toString());
						startActivity(intent);
					} else {
						// Type b sends its id as jobid with thid "0"; a multi-course type c sends
						// jobid "0" with its id as thid.
						if (data.get(position).get("type").toString()
								.equals("b")) {
							Intent intent = new Intent(PurchasedActivity.this,
									PurchasedSystematicActivity.class);
							intent.putExtra("jobid", data.get(position)
									.get("id").toString());
							intent.putExtra("thid", "0");
							intent.putExtra("orderid", data.get(position)
									.get("orderid").toString());
							intent.putExtra("title", data.get(position)
									.get("title").toString());
							startActivity(intent);
						} else if (data.get(position).get("type").toString()
								.equals("c")) {
							if (Integer.parseInt(data.get(position)
									.get("count").toString()) == 1) {
								Intent intent = new Intent(
										PurchasedActivity.this,
										ScheduledPlanActivity.class);
								intent.putExtra("id", data.get(position)
										.get("id").toString());
								intent.putExtra("free", is_free);
								intent.putExtra("title", data.get(position)
										.get("title").toString());
								startActivity(intent);
							} else {
								Intent intent = new Intent(
										PurchasedActivity.this,
										PurchasedSystematicActivity.class);
								intent.putExtra("jobid", "0");
								intent.putExtra("thid", data.get(position)
										.get("id").toString());
								intent.putExtra("orderid", data.get(position)
										.get("orderid").toString());
								intent.putExtra("title", data.get(position)
										.get("title").toString());
								startActivity(intent);
							}
						} else if (data.get(position).get("type").toString()
								.equals("e")) {
							Toast.makeText(PurchasedActivity.this,
									"请在电脑上观看直播课程", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									PurchasedActivity.this,
									getResources().getString(
											R.string.hint_updata),
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load the next page once scrolling stops at the end of the list
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Despite their names, firstItem_collect holds the total count and
					// lastItem_collect the end of the visible range. Example: 10 rows, first
					// visible 4, 6 visible gives 10 == 10, so the last row is on screen.
					if (firstItem_collect == lastItem_collect) {
						if (!isloading && hasnext) {
							// Set before the one-second delay, so idle events during the delay
							// cannot queue more fetches.
							isloading = true;
							pb_loading.setVisibility(View.VISIBLE);
							pageno++;
							handler.postDelayed(new Runnable() {
								public void run() {
									new Thread(get_data).start();
								}
							}, 1000);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem_collect = firstVisibleItem + visibleItemCount;
				firstItem_collect = totalItemCount;
			}
		});
		mGoogleCardsAdapter.addAll(getItems());
	}

	private void initData() {
		// Without a network only a toast is shown and nothing is fetched; no later retry happens
		// here.
		if (new NetworkState(this).isNetworkConnected()) {
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// Starts again at page 1 with no type filter.
			pageno = 1;
			obj_type = "";
			new Thread(get_data).start();
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Returns the positions 0 to data.size()-1 in order. For example, 3 rows give [0, 1, 2], and
	 * empty data gives an empty list.
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();

		for (int i = 0; i < data.size(); i++) {
			items.add(i, i);
		}
		return items;
	}

	/**
	 * Swipe dismissals reach here but leave data and the adapter unchanged.
	 */
	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.layout_popup:
			showPopup(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Popup rows built from the two parallel arrays on the first showPopup; message 6 looks up the
	 * type to restore here.
	 */
	private ArrayList<HashMap<String, String>> data_type = new ArrayList<HashMap<String, String>>();
	/**
	 * loading_position is the popup row being loaded and last_position the last one that loaded.
	 * last_pageno and last_hasnext hold the paging state before the switch, for message 6.
	 */
	private int loading_position = 0, last_position = 0, last_pageno = 0;
	private boolean last_hasnext = true;

	/**
	 * Builds the type popup once, then reuses it and shows it centred under the tapped view.
	 */
	private void showPopup(View parent) {
		if (popup_window == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view_combo = layoutInflater.inflate(
					R.layout.activity_ask_combo_popup, null);
			for (int i = 0; i < popup_item_name.length; i++) {
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("id", popup_item_id[i]);
				hashmap.put("name", popup_item_name[i]);
				data_type.add(hashmap);
			}
			lv_popup_item = (ListView) view_combo
					.findViewById(R.id.lv_popup_item);
			adapter_combo = new AskComboPopupAdapter(this, data_type);
			lv_popup_item.setAdapter(adapter_combo);
			lv_popup_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions past the type list only close the popup.
					if (position >= data_type.size()) {
						if (popup_window != null) {
							popup_window.dismiss();
						}
					} else {
						// Choosing the current type, compared case-insensitively, does not
						// refetch.
						if (data_type.get(position).get("id").toString()
								.equalsIgnoreCase(obj_type)) {
							if (popup_window != null) {
								popup_window.dismiss();
							}
						} else {
							// While a fetch is running a switch is refused, so two loads never
							// overwrite each other's pageno and obj_type.
							if (isloading) {
								if (popup_window != null) {
									popup_window.dismiss();
								}
							} else {
								// The title changes at once; message 6 changes it back if the new
								// type returns nothing.
								loading_position = position;
								tv_title.setText(data_type.get(position)
										.get("name").toString());
								isloading = true;
								pb_loading.setVisibility(View.VISIBLE);
								// Saves the paging state before resetting it, so a failed switch
								// can restore it.
								last_pageno = pageno;
								last_hasnext = hasnext;
								pageno = 1;
								obj_type = data_type.get(position).get("id")
										.toString();
								hasnext = true;
								new Thread(get_data).start();
								if (popup_window != null) {
									popup_window.dismiss();
								}
							}
						}
					}
				}
			});

			// The popup is a third of the screen wide and exactly as tall as its measured rows.
			int pop_width = GetApplicationMessage.screenWidth(this) / 3;
			int pop_height = GetApplicationMessage.screenHeight(this) / 2;
			// The height is measured from the adapter, so setAdapter above must run before this.
			popup_window = new PopupWindow(view_combo, pop_width,
					getTotalHeightofListView(lv_popup_item));
		}
		// Focusable and outside-touchable, with a background drawable, so a touch outside the
		// popup closes it.
		popup_window.setFocusable(true);
		popup_window.setOutsideTouchable(true);
		popup_window.setBackgroundDrawable(new BitmapDrawable());
		int parent_width = parent.getWidth();
		int popup_width = popup_window.getWidth();
		int xPos = 0;
		// Both branches give (parent width − popup width) / 2. For example, a parent of 600 and a
		// popup of 360 give 120; a wider popup gives a negative offset, which still centres it.
		if (parent_width > popup_width) {
			xPos = (parent_width - popup_width) / 2;
		} else {
			if (parent_width < popup_width) {
				xPos = (parent_width - popup_width) / 2;
			} else {
				xPos = 0;
			}
		}
		popup_window.showAsDropDown(parent, xPos, 0);
	}

	@Override
	public void onResume() {
		// Each analytics onResume is matched by an onPause below.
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

	/**
	 * Sums the measured heights of all adapter rows; returns 0 when the list has no adapter. The
	 * sum counts row heights only, not dividers or list padding.
	 */
	public int getTotalHeightofListView(ListView listView) {

		ListAdapter mAdapter = listView.getAdapter();

		if (mAdapter == null) {
			return 0;
		}
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);

			// UNSPECIFIED lets each row report its natural size, which does not depend on the list
			// having been laid out.
			mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
					.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			totalHeight += mView.getMeasuredHeight();
			Log.w("HEIGHT" + i, String.valueOf(totalHeight));

		}

		return totalHeight;

	}
}
