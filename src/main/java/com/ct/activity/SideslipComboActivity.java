/*
 * Shows a paged list of courses for the category named by the launching Intent's "id" and "title"
 * extras. onCreate posts message 0 so that view setup (init, then initDalroTor) and the first load
 * (initData) run on the main thread through the handler. init must come first because initData
 * shows pb_loading. get_data runs on a worker thread, requests one page of "cos.course.list" for
 * pageno, and appends each course to data. It replies with message 1 when rows were loaded, 2 on
 * failure or an empty first page, and 3 when a later page is empty. Scrolling to the end while
 * idle starts the next page, and tapping a row opens DetailActivity with its course id.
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
import java.util.List;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

public class SideslipComboActivity extends Activity implements OnDismissCallback,View.OnClickListener {

	private ListView listview;
	/**
	 * Rows shared by the adapter and get_data; each row holds the keys id, title, teacher, student
	 * and path as strings.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private TeacherStudentAdapter mGoogleCardsAdapter;
	private View layout_back;
	private TextView tv_title;
	private ProgressBar pb_loading;
	private boolean isloading = false;
	/**
	 * Page last requested: set to 1 by initData, raised before each further load and lowered again
	 * by message 2, so a retry asks for the same page.
	 */
	private int pageno = 0;
	private int pagesize = 10;
	private boolean hasnext = true;
	private String cat_id, title;
	private List<HashMap<String, Object>> rscourses;

	/**
	 * onScroll stores the total item count here and one past the last visible position in
	 * lastItem_collect; the two are equal only when the list is scrolled to its end.
	 */
	private int firstItem_collect = 0;
	private int lastItem_collect = 0;
	private int image_width, image_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sideslip_combo);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		cat_id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");

		handler.sendEmptyMessage(0);
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_combo);
		tv_title = (TextView) findViewById(R.id.tv_title_combo);
		tv_title.setText(title);
	}

	private void initDalroTor() {

		listview = (ListView) findViewById(R.id.googlecardslv_combo);
		// Thumbnail size follows the screen: a 1080 px wide screen gives 302 px wide (1080 × 0.28)
		// and 229 px high (302 × 0.76).
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);
		mGoogleCardsAdapter = new TeacherStudentAdapter(this, data, image_width, image_height);
		
		// The card adapter is wrapped first for swipe dismissal, then for bottom-in animation; the
		// outermost wrapper is the one set on the list.
		SwipeDismissAdapter mSwipeDismissAdapter = new SwipeDismissAdapter(
				mGoogleCardsAdapter, this);
		SwingBottomInAnimationAdapter mAnimTopInAdapter = new SwingBottomInAnimationAdapter(
				mSwipeDismissAdapter);
		mAnimTopInAdapter.setAbsListView(listview);
		listview.setAdapter(mAnimTopInAdapter);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load the next page once scrolling stops at the end of the list
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE

						&& lastItem_collect == firstItem_collect
						&& !isloading && hasnext) {
					// Set before the one-second delay so further idle events cannot start a second
					// load for the same page.
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					pageno++;
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							new Thread(get_data).start();
						}
					}, 1000);

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Example: first visible 5 and 6 visible gives 11, which matches a total of 11
				// items, so the list is at its end.
				lastItem_collect = firstVisibleItem + visibleItemCount;
				firstItem_collect = totalItemCount;

			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions past the loaded rows are ignored, so data.get never goes out of range.
				if (position < data.size()) {
					Intent intent = new Intent(SideslipComboActivity.this,
							DetailActivity.class);
					intent.putExtra("id", data.get(position).get("id")
							.toString());
					startActivity(intent);
				}

			}

		});
		// data is normally still empty here, so this registers no positions until message 1 adds
		// them.
		mGoogleCardsAdapter.addAll(getItems());

	}

	private void initData() {
		NetworkState ns = new NetworkState(this);
		if (ns.isNetworkConnected()) {
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			pageno = 1;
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
	 * Builds the position list the adapter expects, one index per row in data; three rows give [0,
	 * 1, 2].
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}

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
				mapQry.put("courseCatId", cat_id);
				mapQry.put("pageSize", pagesize);
				mapQry.put("pageNo", pageno);
				mapQry.put("grade", "main");
				req.addParam("qry", mapQry);
				arh.execute();
				ActionResponse res = req.response();
				if (res != null) {
					ActionResult rsVersions = res.getResult("courses");
					// A non-empty page is always processed, and so is an empty reply while nothing
					// has loaded yet, so that the data.size() check below reports it as a failure.
					// An empty later page means the list is complete and goes to message 3.
					if (rsVersions.count() != 0 || data.size() == 0) {
						for (int i = 0; i < rsVersions.count(); i++) {

							HashMap<String, String> hashmap = new HashMap<String, String>();

							hashmap.put("id", rsVersions.getMap(i)
									.get("courseId").toString());
							hashmap.put("title", rsVersions.getMap(i)
									.get("title").toString());
							hashmap.put("teacher", rsVersions.getMap(i)
									.get("instrName").toString());
							// The views count is shown with the people unit string appended.
							hashmap.put("student",
									rsVersions.getMap(i).get("views").toString()
											+ getResources().getString(
													R.string.unit_people));
							hashmap.put("path", GetApplicationMessage
									.CreatCourseImageUrl(rsVersions.getMap(i)
											.get("courseId").toString(), 353,
											279, 1));

							data.add(hashmap);

						}

						if (data.size() == 0)
							handler.sendEmptyMessage(2);
						else
							handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(3);

					}
				} else {

					handler.sendEmptyMessage(2);

				}
			} catch (Exception e) {
				// Any exception, including a course missing one of the read fields, is reported
				// like a failed request.
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}

		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so every message, including
	 * those sent from get_data's worker thread, is handled on the main thread.
	 */
	Handler handler = new Handler() {

		@Override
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
				// The adapter is given the grown data list, then every position from 0 to the new
				// size.
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				break;
			case 2:

				// Undoes the pageno increment made before the request, so the next scroll retries
				// the same page.
				pageno--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SideslipComboActivity.this,
						getResources().getString(R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// Once cleared, the scroll listener never starts another load.
				hasnext = false;
				Toast.makeText(SideslipComboActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;

			}

		}

	};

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

	@Override
	public void onResume() {
		super.onResume();
		// Each analytics session is opened here and closed in onPause.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

}
