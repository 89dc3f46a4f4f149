/*
 * Shows the user's favourite courses as a paged card list and lets them multi-select and delete
 * favourites. Network work runs on plain threads in get_data and del_collect, and each reports
 * back to the handler with a message code. The handler makes the UI changes, and its code 0 builds
 * the views in a fixed order before the first fetch. Paging state (pageno, isloading, hasnext) is
 * shared by the scroll listener, the fetch thread and the handler. collect_id maps course ids to
 * favourite record ids, so each row carries the id that the delete request sends.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.dalrotor.TeacherPriceSAdapter;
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
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.course.CourseApi;

public class CollectActivity extends Activity implements View.OnClickListener,
		OnDismissCallback {

	/**
	 * Runs on the thread that created the activity. Message codes: 0 set up views and load page 1,
	 * 1 page loaded, 2 load failed, 3 no further pages, 4 selection count changed, 5 and 6 delete
	 * succeeded or failed.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 初始化界面并加载数据
			case 0:
				// init must run first because the other two use the views it looks up. initData in
				// turn needs the adapter built by initDalroTor before any message 1 arrives.
				init();
				initDalroTor();
				initData();
				break;
			// 数据加载成功
			case 1:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (msg.obj != null) {
					// arg1 is 1 only for page 1, so a first page or a reload after delete replaces
					// the list while later pages are appended.
					if (msg.arg1 == 1) {
						data.clear();
					}
					data.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				}
				// The adapter gets the whole list again and then the indices from getItems, e.g.
				// 15 rows give indices 0 to 14.
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				// Also reached with obj null when the server reports no items and data is still
				// empty, which shows the empty-state view.
				if (data.size() == 0) {
					layout_nodata.setVisibility(View.VISIBLE);
				}
				break;
			// 数据加载失败
			case 2:
				// Undoes the increment made by the scroll listener, so the next scroll to the
				// bottom asks for the same page again, e.g. 3 goes back to 2.
				pageno--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(CollectActivity.this,
						getResources().getString(R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			// 无更多可加载数据
			case 3:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// Stops scroll-triggered fetches until a successful delete sets hasnext back to
				// true.
				hasnext = false;
				Toast.makeText(CollectActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;
			// 更新删除按钮的选中数量
			case 4:
				// obj carries the number of checked cards as an Integer. The handler is passed to
				// the adapter in initDalroTor. With a count of 3 the button reads the delete label
				// followed by (3).
				if ((Integer) msg.obj > 0) {
					bt_delete.setEnabled(true);
					bt_delete.setText(getResources().getString(R.string.delete) + "("
							+ msg.obj + ")");
				} else {
					bt_delete.setEnabled(false);
					bt_delete.setText(getResources().getString(R.string.delete));
				}
				break;
			// 删除成功
			case 5:
				Toast.makeText(CollectActivity.this,
						getResources().getString(R.string.hint_delete_success),
						Toast.LENGTH_SHORT).show();
				// Reloads from page 1 with empty state. The fetch then answers with arg1 set to 1,
				// so the list is rebuilt from scratch.
				hasnext = true;
				pageno = 1;
				collect_id.clear();
				data.clear();
				new Thread(get_data).start();
				break;
			// 删除失败
			case 6:
				Toast.makeText(CollectActivity.this,
						getResources().getString(R.string.hint_delete_fail),
						Toast.LENGTH_SHORT).show();
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				break;
			}
		}

	};

	private SharedPreferencesInfo spinfo;

	private View layout_back, layout_button_bar;
	private TextView tv_edit;
	private ProgressBar pb_loading;
	private View layout_nodata;
	private Button bt_delete, bt_cancel;

	// dalrotor
	private ListView listview;
	/**
	 * Card adapter behind the list. It keeps its own item wrappers (getAll), each holding a row's
	 * map and its is_check flag, and the delete button reads them.
	 */
	private TeacherPriceSAdapter mGoogleCardsAdapter;
	private int image_width, image_height;
	/**
	 * Set by onScroll: firstItem_collect holds the total item count and lastItem_collect the index
	 * just past the last visible row. Equal values mean the bottom of the list is in view.
	 */
	private int firstItem_collect;
	private int lastItem_collect;

	/**
	 * Rows shown by the adapter, each holding the keys fav_id, id, title, teacher, price and path
	 * as built in get_data.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	/**
	 * isloading blocks overlapping fetches. pageno counts from 1 once initData runs, and pagesize
	 * asks for 10 rows per request.
	 */
	private boolean isloading = false;
	private int pageno = 0, pagesize = 10;
	private boolean hasnext = true;
	/**
	 * Maps course id to favourite record id. It is filled from userFavs so each course row can
	 * carry the fav_id the delete request needs.
	 */
	HashMap<String, String> collect_id = new HashMap<String, String>();
	// 获取用户收藏课程列表
	Runnable get_data = new Runnable() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.courses.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				// 第一步.addRequest 添加一个请求
				ActionRequest req = arh.addRequest("cos.memberFav.list");

				Map<String, Object> mapQry = new HashMap<String, Object>();

				// Asks for the favourites of the user id stored under userdate, with course
				// details included, for the current pageno.
				mapQry.put("userId", spinfo.loadString("userdate"));
				mapQry.put("getCourse", "true");
				mapQry.put("pageNo", pageno);
				mapQry.put("pageSize", pagesize);

				req.addParam("qry", mapQry);
				// 第二步、arh.execute 开始执行
				arh.execute();
				// 第三步、获取响应
				ActionResponse res = req.response();

				if (res == null) {
					handler.sendEmptyMessage(2);
				} else {
					ActionResult rslistAttr = res.getResult("listAttr");
					// Reads the listAttr paging block. A page past pagesCount or a zero item count
					// means there is nothing to add. A missing key or non-numeric value throws and
					// ends in message 2.
					if (!(Integer.parseInt(rslistAttr.getMap(0).get("pageNo")
							.toString()) > Integer
							.parseInt(rslistAttr.getMap(0).get("pagesCount")
									.toString())
							|| Integer.parseInt(rslistAttr.getMap(0)
									.get("itemsCount").toString()) <= 0)) {
						ActionResult rsuserFavs = res.getResult("userFavs");
						for (int i = 0; i < rsuserFavs.count(); i++) {
							collect_id
									.put(rsuserFavs.getMap(i).get("courseId")
											.toString(), rsuserFavs.getMap(i)
											.get("id").toString());
						}
						ActionResult rscourses = res.getResult("courses");
						ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < rscourses.count(); i++) {
							HashMap<String, String> hashmap = new HashMap<String, String>();
							// fav_id is looked up in collect_id by courseId, so a course absent
							// from userFavs throws here and ends in message 2.
							hashmap.put(
									"fav_id",
									collect_id.get(
											rscourses.getMap(i)
													.get("courseId").toString())
											.toString());
							hashmap.put("id", rscourses.getMap(i)
									.get("courseId").toString());
							hashmap.put("title", rscourses.getMap(i)
									.get("title").toString());
							hashmap.put("teacher", rscourses.getMap(i)
									.get("instrName").toString());
							// Rounds to two decimals: 9.999 becomes 999.9, rounds to 1000 and
							// divides back to 10.0. The currency label is then put in front.
							double price = Math
									.round(Double.parseDouble(rscourses
											.getMap(i).get("price").toString()) * 100) / 100.0;
							hashmap.put("price", getResources().getString(R.string.code_coin)
									+ price);
							hashmap.put("path", GetApplicationMessage
									.CreatCourseImageUrl(rscourses.getMap(i)
											.get("courseId").toString(), 353,
											279, 1));
							page.add(hashmap);
						}
						// Counts the rows that would be shown: on page 1 only the new page,
						// otherwise the existing rows plus the new ones. Zero rows is treated as a
						// failed load.
						if ((pageno == 1 ? 0 : data.size()) + page.size() == 0) {
							handler.sendEmptyMessage(2);
						} else {
							// arg1 of 1 marks a first page so the handler replaces data instead of
							// appending.
							handler.obtainMessage(1, pageno == 1 ? 1 : 0, 0, page)
									.sendToTarget();
						}
					} else {
						// With nothing loaded yet, message 1 without a payload shows the
						// empty-state view. Otherwise paging is over and message 3 stops further
						// fetches.
						if (data.size() == 0) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(3);
						}
					}
				}

			} catch (Exception e) {
				// Network, parse and missing-key errors all end here and are reported as a failed
				// load.
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Comma-separated favourite record ids to delete, built by the dialog's delete button before
	 * del_collect starts.
	 */
	private String delPo = "";
	private List<HashMap<String, Object>> rsResult = new ArrayList<HashMap<String, Object>>();
	// 删除收藏课程
	Runnable del_collect = new Runnable() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				CourseApi courseApi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("ids", delPo);
				// Deletes through the CourseApi client with the stored token. A null response or a
				// null result entry counts as failure (6); any other result counts as success (5).
				ApiResponse res = courseApi.deleteMemberFav(mapQry,
						spinfo.loadString("token"));
				if (res == null) {
					handler.sendEmptyMessage(6);
				} else {
					rsResult = (List<HashMap<String, Object>>) res
							.getResult("result");
					if (rsResult == null) {
						handler.sendEmptyMessage(6);
					} else {
						handler.sendEmptyMessage(5);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(6);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		// Setup is deferred to the handler's code 0 instead of running inline here.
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
		pb_loading = (ProgressBar) findViewById(R.id.pb_collect);
		tv_edit = (TextView) findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		layout_nodata = findViewById(R.id.layout_nodata);
		layout_button_bar = findViewById(R.id.layout_button_bar);
		bt_delete = (Button) findViewById(R.id.bt_delete);
		bt_delete.setOnClickListener(this);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(this);
	}

	private void initDalroTor() {
		listview = (ListView) findViewById(R.id.googlecardslv_collect);
		// Card images take 28% of the screen width at 0.76 of that for height, e.g. a 1080-pixel
		// screen gives 302 by 229.
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);
		mGoogleCardsAdapter = new TeacherPriceSAdapter(this, data, image_width,
				image_height, handler);

		// The card adapter is wrapped first for swipe dismissal, reporting to this activity, then
		// for the slide-in animation, which gets the list view before being attached.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				new SwipeDismissAdapter(mGoogleCardsAdapter, this));
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fetches the next page only when scrolling stops with the last row in view, no
				// load is running and the end has not been reported.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& (firstItem_collect == lastItem_collect)) {
					if (!isloading && hasnext) {
						isloading = true;
						pb_loading.setVisibility(View.VISIBLE);
						pageno++;
						// The fetch thread starts a second later while the progress bar shows.
						// isloading is already set, so further scroll stops in that second are
						// ignored.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								new Thread(get_data).start();
							}
						}, 1000);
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
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The text of tv_edit is the mode flag. The edit label means browsing, so a tap
				// opens the course. Any other label means selection mode, and the tap toggles that
				// card.
				if (tv_edit.getText().toString()
						.equals(getResources().getString(R.string.edit))) {
					// Positions at or past data.size() are ignored.
					if (position < data.size()) {
						Intent intent = new Intent(CollectActivity.this,
								DetailActivity.class);
						intent.putExtra("id",
								data.get(position).get("id").toString());
						// Request code 5. onActivityResult reloads the list when DetailActivity
						// returns result code 5.
						startActivityForResult(intent, 5);
					}
				} else {
					mGoogleCardsAdapter.checkOne(position);
				}
			}

		});

		// Hands the adapter the indices of whatever is already in data, which is empty on first
		// creation.
		mGoogleCardsAdapter.addAll(getItems());
	}

	private void initData() {
		// Without a connection nothing is fetched and only a toast is shown.
		if (new NetworkState(this).isNetworkConnected()) {
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// Restarts from page 1, so a reload after returning from the detail screen replaces
			// the list through arg1.
			pageno = 1;
			new Thread(get_data).start();
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Returns 0 to data.size()-1, or an empty list when data is empty.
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
			this.finish();
			break;
		case R.id.tv_edit:
			// Editing is refused when there are no rows. The first tap switches to selection mode
			// and shows the delete bar. In that mode the same control reads check-all and checks
			// every card.
			if (data.size() == 0) {
				Toast.makeText(this,
						getResources().getString(R.string.hint_no_edit),
						Toast.LENGTH_SHORT).show();
			} else {

				if (tv_edit.getText().toString()
						.equals(getResources().getString(R.string.edit))) {
					tv_edit.setText(getResources().getString(R.string.checkall));
					layout_button_bar.setVisibility(View.VISIBLE);
					mGoogleCardsAdapter.showCheckBox();
				} else if (tv_edit.getText().toString()
						.equals(getResources().getString(R.string.checkall))) {
					mGoogleCardsAdapter.checkAll(true);
				}
			}
			break;
		case R.id.bt_delete:
			// Nothing is confirmed when no card is checked. Otherwise a dialog with a custom
			// layout asks before deleting.
			if (mGoogleCardsAdapter.getSelectedCount() <= 0) {
				Toast.makeText(this,
						getResources().getString(R.string.hint_check_one),
						Toast.LENGTH_SHORT).show();
			} else {
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.create();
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
				one.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delPo = "";
						if (new NetworkState(CollectActivity.this)
								.isNetworkConnected()) {
							// Walks the adapter items from last to first and joins each checked
							// row's fav_id with commas. For example, checked rows 0 (fav 7) and 1
							// (fav 3) give "3,7," before the trailing comma is cut.
							for (int i = mGoogleCardsAdapter.getAll().size() - 1; i > -1; i--) {
								if (((TeacherPriceSAdapter.MyMessage) mGoogleCardsAdapter.getAll().get(i)).is_check) {
									delPo += ((TeacherPriceSAdapter.MyMessage) mGoogleCardsAdapter.getAll()
											.get(i)).hashmap.get("fav_id").toString()
											+ ",";
								}
							}
							// Strips the final comma. There is at least one checked id because the
							// count check before the dialog required one.
							delPo = delPo.substring(0, delPo.length() - 1);
							isloading = true;
							pb_loading.setVisibility(View.VISIBLE);
							new Thread(del_collect).start();
						} else {
							Toast.makeText(
									CollectActivity.this,
									getResources()
											.getString(
													R.string.hint_network),
									Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});
				Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
				two.setText(getResources().getString(R.string.cancel));
				two.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			break;
		case R.id.bt_cancel:
			// Leaves selection mode by restoring the edit label, which onItemClick and tv_edit use
			// as the mode flag, then hides the bar and clears every check.
			tv_edit.setText(getResources().getString(R.string.edit));
			layout_button_bar.setVisibility(View.GONE);
			mGoogleCardsAdapter.hideCheckBox();
			mGoogleCardsAdapter.checkAll(false);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 5:
			// Only result code 5 from the detail screen triggers a full reload from page 1.
			if (resultCode == 5) {
				initData();
			}
			break;
		}
	}

	public void onResume() {  
        super.onResume();  
        // Both analytics agents are told of resume here and of pause in onPause, matching their
        // session timing.
        StatService.onResume(this);
    	MobclickAgent.onResume(this);
    }  
    public void onPause() {  
        super.onPause();  
        StatService.onPause(this);
    	MobclickAgent.onPause(this);
    }  
}
