/*
 * Shows a user's exchange records as a paged list that loads ten rows per page. On create it
 * checks connectivity and starts a worker thread running GetUserExchangeLog_2. That runnable
 * advances pageNo, requests one page with the stored token and user id, derives pagesCount from
 * the returned total, and posts a message code to handler. On the main thread, handler shows the
 * empty state, builds the adapter for page one, appends later pages, or rolls pageNo back on
 * failure. Scrolling idle onto the footer requests the next page, while isloading and
 * is_loading_finish stop overlapping requests and requests past the last page.
 */
package com.ct.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.Adapter_Exchang;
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
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

public class Activity_Record_Exchang extends Activity implements
		View.OnClickListener, AbsListView.OnScrollListener
{
	private ProgressBar pb_record;
	private LinearLayout ll_back;
	private ListView lv_exchang;
	private List<HashMap<String, Object>> datas_record;
	private List<HashMap<String, Object>> datas_all;
	private Adapter_Exchang mAdapter;
	private SharedPreferencesInfo spinfo;
	private TextView norecord, loadMoreTextView;

	private View ll_nonetwork, ll_middle, loadMoreView;
	private TextView tv_norecord;
	/**
	 * pageNo is the last requested page: it starts at 0 and the runnable increments it before each
	 * request, so the first request asks for page 1. visibleItemCount and visibleLastIndex are
	 * refreshed by onScroll and read when deciding whether to load more.
	 */
	private int pageNo = 0, pagesCount = 0, visibleItemCount;
	private int itemsCount = 0, visibleLastIndex = 0;
	private ProgressBar pblow;
	private Map<String, Object> map_pages;
	/**
	 * Set when a next-page request starts and cleared by every handler outcome, so a second idle
	 * scroll cannot start a parallel request.
	 */
	private boolean isloading = false;
	private int page_size = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_exchang);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(Activity_Record_Exchang.this);
		initView();
		readDatas();
	}

	private void initView()
	{
		ll_back = (LinearLayout) findViewById(R.id.linearlayout_back_exchang);
		ll_back.setOnClickListener(this);
		pb_record = (ProgressBar) findViewById(R.id.pb_record_exchang);
		norecord = (TextView) findViewById(R.id.tv_norecord_exchang);
		lv_exchang = (ListView) findViewById(R.id.listview_exchang);

		ll_nonetwork = findViewById(R.id.ll_nonetwork);
		ll_middle = findViewById(R.id.ll_middle_record_exchang);
		tv_norecord = (TextView) findViewById(R.id.tv_norecord_exchang);// 暂无数据
		ll_nonetwork.setOnClickListener(this);

		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreView.setBackgroundColor(Color.parseColor("#00000000"));
		loadMoreTextView = (TextView) loadMoreView
				.findViewById(R.id.loadMoreTextView);
		pblow = (ProgressBar) loadMoreView.findViewById(R.id.pblow);
		pblow.setVisibility(View.GONE);
		loadMoreTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}
		});
	}

	/**
	 * When offline, the list area is hidden and the no-network view is shown; tapping that view
	 * resets pageNo and calls this again.
	 */
	private void readDatas()
	{
		NetworkState network = new NetworkState(Activity_Record_Exchang.this);
		if (network.isNetworkConnected())
		{
			pb_record.setVisibility(View.VISIBLE);
			Thread threadResult = new Thread(GetUserExchangeLog_2);
			threadResult.start();
			ll_nonetwork.setVisibility(View.GONE);
		} else
		{
			ll_middle.setVisibility(View.GONE);
			ll_nonetwork.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.linearlayout_back_exchang:
			finish();
			break;

		case R.id.ll_nonetwork:
			// Resetting to 0 makes the retry request page 1, so the handler takes the first-page
			// branch and rebuilds the adapter.
			pageNo=0;
			readDatas();
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	Runnable GetUserExchangeLog_2 = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the worker thread and changes the shared field; handler case 3 decrements it
			// so the next attempt asks for the same page again.
			pageNo++;
			BaseApi mbaseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try
			{
				CourseApi courseApi = (CourseApi) mbaseApi
						.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("session_key", spinfo.loadString("token"));
				params.put("page_index", pageNo);
				params.put("page_size", page_size);
				params.put("userid", spinfo.loadString("userdate"));
				params.put("app_id", "100003");
				// The parameters are signed only after all five entries are in the map.
				orderApi.setSign(params);
				ApiResponse res = orderApi.getUserExchangeLog_2(params,spinfo.loadString("token"));
				Log.v("返回res", "" + res.toString());
				if (res.actSucc())
				{
					datas_record = (List<HashMap<String, Object>>) res.getResult("UserExchangeLog");// 兑换记录
					map_pages = (HashMap<String, Object>) res.getResult("list");// 分页信息
					itemsCount = Integer.parseInt(map_pages.get("total")	.toString());
					// pagesCount is total divided by page_size, rounded up: a total of 25 gives 2
					// with remainder 5, so 3 pages; 20 gives exactly 2; 7 gives 1. A total of 0
					// leaves pagesCount unchanged.
					if (itemsCount > page_size)
					{
						if (itemsCount % page_size == 0)
						{
							pagesCount = itemsCount / page_size;
						} else
						{
							pagesCount = itemsCount / page_size + 1;
						}

					} else if (itemsCount > 0 && itemsCount <= page_size)
					{
						pagesCount = 1;
					}
					// A missing record list counts as a failure (3) and an empty one as no data
					// (0). Otherwise the code is 1 for the first page and 2 for any later page.
					if (datas_record == null)
					{
						handler.sendEmptyMessage(3);// 获取记录失败
					} else if (datas_record.size() == 0)
					{
						handler.sendEmptyMessage(0);// 暂无数据
					} else
					{
						if (pageNo == 1)
						{
							handler.sendEmptyMessage(1);// 加载第一页数据
						} else if (pageNo > 1)
						{
							handler.sendEmptyMessage(2);// 加载第N页数据
						}

					}
				} else
				{
					handler.sendEmptyMessage(3);// 获取记录失败
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(3);// 获取记录失败
			}
		}
	};
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 0:// 暂无数据
				ll_middle.setVisibility(View.GONE);
				pb_record.setVisibility(View.GONE);
				lv_exchang.setVisibility(View.GONE);
				norecord.setVisibility(View.VISIBLE);
				break;
			case 1:// 加载第一页数据
				pb_record.setVisibility(View.GONE);
				ll_middle.setVisibility(View.VISIBLE);
				lv_exchang.setVisibility(View.VISIBLE);
				// Page one always gets a fresh list and adapter, so a retry after the no-network
				// view replaces any rows shown earlier.
				datas_all = new ArrayList<HashMap<String, Object>>();
				datas_all.addAll(datas_record);
				mAdapter = new Adapter_Exchang(Activity_Record_Exchang.this,
						datas_all);
				lv_exchang.setAdapter(mAdapter);
				// The footer is added only when more pages exist; with a single page,
				// is_loading_finish blocks any further loading.
				if (pagesCount > 1)
				{
					lv_exchang.addFooterView(loadMoreView);// 设置列表底部视图
				}
				isloading = false;
				if (pagesCount == 1)
				{
					is_loading_finish = true;
				}
				// The scroll listener is registered only here and in case 2, after mAdapter
				// exists, because onScrollStateChanged reads mAdapter.
				lv_exchang.setOnScrollListener(Activity_Record_Exchang.this);
				break;
			case 2:// 加载第N页数据
				ll_middle.setVisibility(View.VISIBLE);
				lv_exchang.setVisibility(View.VISIBLE);
				datas_all.addAll(datas_record);
				mAdapter.notifyDataSetChanged();
				// Keeps the rows the user was viewing: with visibleLastIndex 10 and
				// visibleItemCount 8, position 3 is selected, which was the first visible row
				// before the append.
				lv_exchang.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
				loadMoreTextView.setText("上拉加载更多");
				isloading = false;
				pblow.setVisibility(View.GONE);
				// Once the loaded page reaches the page count, the footer is removed and
				// is_loading_finish stops further scroll-triggered loads.
				if (pageNo == pagesCount || pageNo > pagesCount)
				{
					isloading = false;
					is_loading_finish = true;
					lv_exchang.removeFooterView(loadMoreView);// 移除底部加载更多视图
					Toast.makeText(Activity_Record_Exchang.this, "已经加载完",
							Toast.LENGTH_SHORT).show();
				}
				lv_exchang.setOnScrollListener(Activity_Record_Exchang.this);
				pb_record.setVisibility(View.GONE);
				break;
			case 3:// 获取记录失败
				pb_record.setVisibility(View.GONE);
				// Undoes the increment made in the runnable, so the next scroll or retry requests
				// the page that failed.
				pageNo--;
				isloading = false;
				pblow.setVisibility(View.GONE);
				loadMoreTextView.setText("上拉加载更多");
				Toast.makeText(Activity_Record_Exchang.this,
						R.string.hint_get_message_fail, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	private boolean is_loading_finish = false;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// lastIndex equals the adapter's row count, which is the footer's position. With 10 rows
		// the footer sits at 10, so a load starts only when the list is idle with position 10 as
		// the last visible row.
		int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !isloading
				&& !is_loading_finish)
		{
			isloading = true;
			pblow.setVisibility(View.VISIBLE);
			loadMoreTextView.setText("正在加载...");
			NetworkState network = new NetworkState(Activity_Record_Exchang.this);
			if (network.isNetworkConnected())
			{
				Thread threadResult = new Thread(GetUserExchangeLog_2);
				threadResult.start();
			} else
			{
				Toast.makeText(Activity_Record_Exchang.this,
						R.string.hint_network, Toast.LENGTH_SHORT).show();
				isloading = false;
				pblow.setVisibility(View.GONE);
				loadMoreTextView.setText("上拉加载更多");
			}

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		this.visibleItemCount = visibleItemCount;
		// Last visible position is first plus count minus one: first 3 with 8 visible gives 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Analytics session hooks; each resume call is paired with the matching pause call in
		// onPause.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

}
