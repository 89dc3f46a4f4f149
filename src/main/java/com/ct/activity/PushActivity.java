/*
 * Shows a paged list of push-log entries fetched from a remote API and opens a screen chosen by
 * each tapped entry. onCreate posts message 0 so that view setup and the first fetch run on the
 * main thread through the handler. The get_push runnable runs on a worker thread, appends rows to
 * the shared data list and reports back with handler messages 1, 2 or 3, which update the adapter,
 * progress bar and flags. Scrolling to the bottom while isloading is false and hasnext is true
 * advances pageno and starts the next fetch. isloading, pageno and hasnext are the state that the
 * scroll listener, the handler and the worker share.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.PushAdapter;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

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

public class PushActivity extends Activity implements View.OnClickListener,
		OnDismissCallback {
	/**
	 * Main-thread dispatcher: 0 builds the views and starts page 1, 1 shows the loaded rows, 2
	 * reports a failed fetch and 3 marks that no pages remain. Cases 1 to 3 all clear isloading so
	 * another page can be requested.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initDalroTor();
				initData();
				break;
			// Gives the adapter the whole data list again and then the positions 0 to size-1 from
			// getItems. The empty-list view is shown only when nothing has been loaded at all.
			case 1:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				if (data.size() == 0)
					layout_nodata.setVisibility(View.VISIBLE);
				break;
			// Undoes the pageno++ done by the scroll listener, so the next scroll to the bottom
			// asks for the same page again.
			case 2:
				pageno--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(PushActivity.this,
						getResources().getString(R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			// Clearing hasnext stops the scroll listener from asking for further pages for the
			// rest of this activity's life.
			case 3:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				hasnext = false;
				Toast.makeText(PushActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private ListView listview;
	private View layout_back;
	private View layout_nodata;
	private ProgressBar pb_loading;

	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private PushAdapter mGoogleCardsAdapter;
	private boolean isloading = false;// 防止翻页时多次更新

	/**
	 * Set in onScroll to first visible index plus visible count, so it equals the total row count
	 * only when the last row is on screen.
	 */
	private int lastItem_collect;
	/**
	 * Despite its name, holds the adapter's total row count from onScroll, not a first-item index.
	 */
	private int firstItem_collect;
	/**
	 * One-based page sent to the API; 0 until initData sets it to 1.
	 */
	private int pageno = 0;
	/**
	 * Rows asked for per page.
	 */
	private int pagesize = 4;
	private boolean hasnext = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);
		// 添加Activity到堆栈
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		// Queues setup instead of running it here, so init, initDalroTor and initData run in
		// handleMessage after onCreate has returned.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);

		pb_loading = (ProgressBar) findViewById(R.id.pb_push);
		layout_nodata = findViewById(R.id.layout_nodata);
	}

	private void initDalroTor() {
		listview = (ListView) findViewById(R.id.googlecardslv_push);
		// PushAdapter owns the rows and is wrapped by the swipe-dismiss adapter (with this
		// activity as its callback) and then by the animation adapter, which is the one the list
		// view actually uses.
		mGoogleCardsAdapter = new PushAdapter(this, data, handler);
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				new SwipeDismissAdapter(
						mGoogleCardsAdapter, this));
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);

		/*
		 * 监听是否滑到最底部，true--加载下一页数据，false--不加载数据
		 */
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// True when the last row is visible, e.g. first 6 + visible 4 = 10 equals a
					// total of 10 rows, so the next page is due.
					if (firstItem_collect == lastItem_collect) {
						// 如果拉到最低部而且没有更新则获取更多
						if (!isloading && hasnext) {
							isloading = true;
							pb_loading.setVisibility(View.VISIBLE);
							pageno++;
							// Waits one second on the main thread before starting the worker;
							// isloading is already true, so further idle events in that second
							// start nothing.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									new Thread(get_push).start();
								}
							}, 1000L);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 判断滚动到底部
				lastItem_collect = firstVisibleItem + visibleItemCount;
				firstItem_collect = totalItemCount;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions at or past data.size() are ignored and do nothing.
				if (position < data.size()) {
					String logKey = data.get(position).get("logKey").toString();
					String logValue = data.get(position).get("logValue").toString();
					if (logKey.equals("") || logValue.equals(""))
						return;
					// Both fields are comma lists paired by index, e.g. logKey "id,to" with
					// logValue "42,course" gives value_id "42" and value_to "course", which opens
					// DetailActivity with id "42".
					String[] log_keys = logKey.split(",");
					String[] log_values = logValue.split(",");
					// Only entries whose second key is exactly "to" navigate; course, combo, fav
					// and web are matched ignoring case, the other targets only in exact case.
					if (log_keys.length > 1 && log_values.length > 1
							&& log_keys[1].equals("to")) {
						String value_id = log_values[0];
						String value_to = log_values[1];
						if (value_to.equalsIgnoreCase("course")) {
							Intent intent = new Intent(PushActivity.this,
									DetailActivity.class);
							intent.putExtra("id", value_id);
							startActivity(intent);
						} else if (value_to.equalsIgnoreCase("combo")) {
							Intent intent = new Intent(PushActivity.this,
									SystematicActivity.class);
							intent.putExtra("tag", value_id);
							startActivity(intent);
						} else if (value_to.equalsIgnoreCase("fav")) {
							Intent intent = new Intent(PushActivity.this,
									LimitActivity.class);
							intent.putExtra("id", value_id);
							startActivity(intent);
						} else if (value_to.equalsIgnoreCase("web")) {
							Intent intent = new Intent(PushActivity.this,
									WebViewActivity.class);
							intent.putExtra("url", value_id);
							startActivity(intent);
						} else if (value_to.equals("search")) {
							Intent intent = new Intent(PushActivity.this,
									SearchDetailActivity.class);
							intent.putExtra("key", value_id);
							startActivity(intent);
						} else if (value_to.equals("hot")) {
							startActivity(new Intent(PushActivity.this,
									SideslipHotActivity.class));
						} else if (value_to.equals("new")) {
							startActivity(new Intent(PushActivity.this,
									SideslipNewActivity.class));
						} else if (value_to.equals("freevoid")) {
							startActivity(new Intent(PushActivity.this,
									FreeMoreActivity.class));
						} else if (value_to.equals("combohome")) {
							startActivity(new Intent(PushActivity.this,
									SystematicHomeActivity.class));
						} else if (value_to.equals("favlist")) {
							startActivity(new Intent(PushActivity.this,
									LimitMoreActivity.class));
						} else if (value_to.equals("main")) {
							// Result code 10 with an empty intent is handed back to the calling
							// activity as this one finishes.
							Intent intent = new Intent();
							setResult(10, intent);
							finish();
						} else if (value_to.equals("asknew")) {
							Intent intent = new Intent(PushActivity.this,
									AskHomeActivity.class);
							intent.putExtra("to", "new");
							startActivity(intent);
						} else if (value_to.equals("askdetail")) {
							Intent intent = new Intent(PushActivity.this,
									AskDetailActivity.class);
							intent.putExtra("id", value_id);
							startActivity(intent);
						} else
							Toast.makeText(
									PushActivity.this,
									getResources()
											.getString(R.string.hint_updata),
									Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

		// Runs while data is normally still empty, so the adapter starts with no positions.
		mGoogleCardsAdapter.addAll(getItems());
	}

	private void initData() {
		if ((new NetworkState(this)).isNetworkConnected()) {
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// A fresh load always starts at page 1; without a network only a toast is shown and
			// isloading stays false.
			pageno = 1;
			new Thread(get_push).start();
		} else
			Toast.makeText(PushActivity.this,
					getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the index list 0..size-1 for the adapter, e.g. 3 rows give [0, 1, 2]; an empty data
	 * list gives an empty list.
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		default:
			break;
		}
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(PushActivity.this);
		MobclickAgent.onResume(PushActivity.this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(PushActivity.this);
		MobclickAgent.onPause(PushActivity.this);
	}

	/**
	 * Runs on a worker thread: asks for page pageno of pagesize entries of Android push logs dated
	 * up to now, copies five string fields of each entry into data and reports the outcome to the
	 * handler.
	 */
	Runnable get_push = new Runnable() {
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.sample.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh
						.addRequest("ext.XGPushLog.list");
				Map<String, Object> mapQry = new HashMap<>();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The current local time in the "yyyy-MM-dd HH:mm:ss" pattern is the upper bound
				// of the query.
				String system_date = sDateFormat.format(new Date());
				mapQry.put("endTime", system_date);
				mapQry.put("isPushTime", false);
				mapQry.put("mobileType", "Android");
				mapQry.put("pageNo", pageno);
				mapQry.put("pageSize", pagesize);
				mapQry.put("startTime", "2014-12-29 00:00:00");
				req.addParam("qry", mapQry);
				arh.execute();
				ActionResponse res = req.response();
				if (res == null) {
					handler.sendEmptyMessage(2);
				} else {
					ActionResult rslistAttr = res
							.getResult("listAttr");
					// Loads rows only while the requested page is within pagesCount and the server
					// reports items; e.g. page 3 of pagesCount 2 falls to the else branch.
					if (Integer.parseInt(rslistAttr.getMap(0).get("pageNo")
							.toString()) <= Integer.parseInt(rslistAttr
							.getMap(0).get("pagesCount").toString())
							&& Integer.parseInt(rslistAttr.getMap(0)
									.get("itemsCount").toString()) > 0) {
						ActionResult rsXGPushLogs = res
								.getResult("XGPushLogs");
						// Each field goes through toString, so an entry missing one of them throws
						// and lands in the catch, which sends message 2.
						for (int i = 0; i < rsXGPushLogs.count(); i++) {
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("created", rsXGPushLogs.getMap(i)
									.get("created").toString());
							hashmap.put("content", rsXGPushLogs.getMap(i)
									.get("content").toString());
							hashmap.put("title", rsXGPushLogs.getMap(i)
									.get("title").toString());
							hashmap.put("logKey", rsXGPushLogs.getMap(i)
									.get("logKey").toString());
							hashmap.put("logValue", rsXGPushLogs.getMap(i)
									.get("logValue").toString());
							data.add(hashmap);
						}
						// Rows were appended, so message 1 is expected; message 2 is sent if the
						// list is still empty.
						if (data.size() == 0)
							handler.sendEmptyMessage(2);
						else
							handler.sendEmptyMessage(1);
					} else {
						// Past the last page: an empty list still gets message 1 so the empty-list
						// view shows, otherwise message 3 ends paging.
						if (0 == data.size())
							handler.sendEmptyMessage(1);
						else
							handler.sendEmptyMessage(3);
					}
				}
			} catch (Exception e) {
				// Any failure in the request or in parsing is reported as message 2, which also
				// rolls pageno back.
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};
}
