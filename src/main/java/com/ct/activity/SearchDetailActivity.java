/*
 * Shows the course list for a keyword search and loads more results as the user scrolls to the
 * end. onCreate reads the keyword from the intent extra "key" and posts message 0, whose handler
 * builds the views and the card adapter and starts the first fetch. The get_data runnable runs on
 * a worker thread, appends rows to the shared data list and reports back through handler messages:
 * 1 when rows are available, 2 on failure or no rows, and 3 when there are no more pages. The
 * isloading and hasnext flags, together with pageno, decide whether a page is requested and which
 * one.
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
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.dalrotor.TeacherStudentAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

public class SearchDetailActivity extends Activity implements OnDismissCallback, View.OnClickListener {

	private View layout_back;
	private View layout_nodata;
	private ProgressBar pb_loading;

	private ListView listview;
	private TeacherStudentAdapter mGoogleCardsAdapter;
	/**
	 * Rows shared by the worker thread, which appends to this list, and the adapter; each row maps
	 * the keys id, title, teacher, student and path to strings.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	/**
	 * Thumbnail size passed to the adapter, computed in initDalroTor.
	 */
	private int image_width;
	private int image_height;
	/**
	 * Set in onScroll: firstItem_collect holds the total row count and lastItem_collect the
	 * position just past the last visible row, so the two are equal only when the final row is on
	 * screen.
	 */
	private int firstItem_collect;
	private int lastItem_collect;
	/**
	 * Page number sent with the next request: initData sets it to 1 and each load at the bottom of
	 * the list adds one before fetching; pagesize rows are requested per page.
	 */
	private int pageno = 0;
	private int pagesize = 10;
	/**
	 * isloading blocks a second fetch while one is running and is cleared by handler messages 1 to
	 * 3; hasnext becomes false once message 3 reports an empty page, which stops further loads on
	 * scroll.
	 */
	private boolean isloading = false;
	private boolean hasnext = true;

	private TextView tv_title_search_detail;

	private String my_key_word;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_detail);

		MyApplication.getInstance().addActivity(this);// Add the current
														// Activity to
														// MyApplication

		PushAgent.getInstance(this).onAppStart();// Statistics Push click
													// activities
		my_key_word = getIntent().getStringExtra("key");
		// Setup is deferred to handler case 0, which runs on the main thread in a later pass of
		// the message loop rather than inside onCreate.
		handler.sendEmptyMessage(0);
	}

	private void init() {

		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);

		layout_nodata = findViewById(R.id.layout_nodata);

		pb_loading = (ProgressBar) findViewById(R.id.pb_search_detail);

		tv_title_search_detail = (TextView) findViewById(R.id.tv_title_search_detail);
		tv_title_search_detail.setText(my_key_word);// set title name

	}

	private void initDalroTor() {

		listview = (ListView) findViewById(R.id.googlecardslv_search_detail);

		// Thumbnail size scales with screen width: on a 1080-pixel-wide screen the width is
		// (int)302.4 = 302 and the height is (int)(302 * 0.76) = 229.
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);

		mGoogleCardsAdapter = new TeacherStudentAdapter(this, data, image_width, image_height);

		// The card adapter is wrapped in SwipeDismissAdapter, which receives this activity as its
		// OnDismissCallback, and then in SwingBottomInAnimationAdapter; the list is given the
		// outer wrapper.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				new SwipeDismissAdapter(mGoogleCardsAdapter, this));
		
		swingBottomInAnimationAdapter.setAbsListView(listview);

		listview.setAdapter(swingBottomInAnimationAdapter);

		// Load the next page when the list is scrolled to the bottom
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When the ListView load finished to be carried out in the
				// following code
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstItem_collect == lastItem_collect) {
					if (!isloading && hasnext) {
						isloading = true;
						pb_loading.setVisibility(View.VISIBLE);
						// pageno is advanced here, before the worker reads it, so page 2 follows
						// the page 1 loaded by initData.
						pageno += 1;
						// Delay the load a little
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// To perform the loaded action
								new Thread(get_data).start();
							}

						}, 1000);

					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Position after the last visible row
				lastItem_collect = firstVisibleItem + visibleItemCount;
				// Count the number of rows
				firstItem_collect = totalItemCount;

			}
		});

		// Set the listener
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skips any clicked position that has no matching row in data.
				if (position < data.size()) {
					Intent intent = new Intent(SearchDetailActivity.this, DetailActivity.class);
					// The course id of the selected row is the only extra that DetailActivity
					// receives.
					intent.putExtra("id", (String) data.get(position).get("id").toString());
					startActivity(intent);

				}

			}

		});

		// data is still empty here because initData has not started a fetch yet, so an empty index
		// list is passed.
		mGoogleCardsAdapter.addAll(getItems());
	}

	private void initData() {

		// Get Internet Connection Manager Information
		NetworkState ns = new NetworkState(this);
		// 判断是否联网
		boolean connectionState = ns.isNetworkConnected();
		// if is networking
		if (connectionState) {

			// These are the same flags the scroll listener sets, so scrolling cannot start a
			// parallel load while page 1 is in flight.
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			pageno = 1;

			new Thread(get_data).start();

		} else {

			// do some thing if no the network
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Fetches one page of courses for my_key_word using the current pageno and pagesize. It blocks
	 * on the network call, so it is started on a new thread, and it reports the outcome only
	 * through handler messages.
	 */
	Runnable get_data = new Runnable() {

		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.example/Handler.ashx");

			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {

				ActionRequest req = arh.addRequest("cos.course.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("display", 1);
				mapQry.put("keyword", my_key_word);
				mapQry.put("pageSize", pagesize);
				mapQry.put("pageNo", pageno);
				req.addParam("qry", mapQry);
				arh.execute();
				ActionResponse res = req.response();
				// A null response is handled like a failure and sends message 2.
				if (res == null) {

					handler.sendEmptyMessage(2);
				} else {
					ActionResult rsVersions = res.getResult("courses");
					// An empty page after earlier rows marks the end of the results and sends
					// message 3. An empty first page falls through, adds nothing and reaches
					// message 2 below because data is still empty.
					if (rsVersions.count() == 0 && data.size() != 0) {

						handler.sendEmptyMessage(3);
					} else {

						for (int i = 0; i < rsVersions.count(); i++) {

							HashMap<String, String> hashmap = new HashMap<String, String>();

							hashmap.put("id", rsVersions.getMap(i).get("courseId").toString());
							hashmap.put("title", rsVersions.getMap(i).get("title").toString());
							hashmap.put("teacher", rsVersions.getMap(i).get("instrName").toString());
							// The student field is the views value followed by a unit string
							// resource, and path is an image URL built from the course id.
							hashmap.put("student", rsVersions.getMap(i).get("views").toString()
									+ getResources().getString(R.string.unit_people));
							hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(
									rsVersions.getMap(i).get("courseId").toString(), 353, 279, 1));
							data.add(hashmap);

						}

						if (data.size() == 0) {
							handler.sendEmptyMessage(2);
						} else {

							handler.sendEmptyMessage(1);
						}

					}
				}

			} catch (Exception e) {
				// Any exception thrown while building the request or reading a course ends this
				// fetch with message 2; rows already appended stay in data.
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}

		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {

			case 0:
				init();
				initDalroTor();
				initData();

				break;
			case 1:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// Case 1 passes the whole data list back to the adapter and then adds one index
				// for every row, from 0 to data.size() - 1.
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				break;
			case 2:

				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// The empty view is shown only when the adapter has no rows, so if a later page
				// fails, the rows already loaded stay on screen.
				if (mGoogleCardsAdapter.getCount() == 0) {
					layout_nodata.setVisibility(View.VISIBLE);

				}

				break;
			case 3:

				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// Clearing hasnext stops the scroll listener from requesting more pages for the
				// rest of this activity's life.
				hasnext = false;
				// 如果是全部加载，即下一页没有数据
				Toast.makeText(SearchDetailActivity.this, getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();

				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Returns the positions 0 to data.size() - 1, for example [0, 1, 2] for three rows, or an
	 * empty list when data is empty.
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}

	/**
	 * Swipe dismissals do nothing here: data and the adapter are left unchanged.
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
		}
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);// Baidu statistics
		MobclickAgent.onResume(this);// Umeng statistics

	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);// Baidu statistics
		MobclickAgent.onPause(this);// Umeng statistics

	}

}
