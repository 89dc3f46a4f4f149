/*
 * Shows the user's opened-card records as a paged list that loads the next page when the list is
 * scrolled to its end. readDatas checks the network and starts GetUserExchangeLog_2 on a
 * background thread. That runnable bumps pageNo, requests one page, stores the rows and page count
 * in shared fields, then sends handler a code: 0 empty, 1 first page, 2 later page, 3 failure.
 * handler updates the views on the main thread. onScroll records the last visible index, and
 * onScrollStateChanged uses it to start the next request.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.Adapter_OpenCard;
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

public class Activity_Record_OpenCard extends Activity implements View.OnClickListener,AbsListView.OnScrollListener{

	private LinearLayout ll_back;
	private ProgressBar pb_record;
	private TextView norecord;
	private ListView lv_opencard;
	private List<HashMap<String, Object>> datas_all;
	private List<HashMap<String, Object>> datas_record;
	private SharedPreferencesInfo spinfo;
	private Adapter_OpenCard mAdapter;
	// 加载更多 视图
		private View loadMoreView;

		private TextView loadMoreTextView, tv_norecord;;
		// 加载Loading
		private ProgressBar pblow;
	
		/**
		 * onScroll writes these two values and the footer check in onScrollStateChanged reads
		 * them; they also restore the scroll position after a page is appended.
		 */
		private int visibleLastIndex = 0; //最后的可视项索引
		private int visibleItemCount; // 当前窗口可见项总数
		/**
		 * isloading blocks a second request while one page is in flight; is_loading_finish stops
		 * requests once the last page has arrived.
		 */
		private boolean isloading = false;
		private int pageNo = 0;
		// 总页数
		private int pagesCount = 0;
		// 总的条目条数
		private int itemsCount = 0;

		// 每页大小
		private int page_size = 10;
		// 分页信息
		private Map<String, Object> map_pages;
		private View ll_middle, ll_nonetwork;
		private ImageView iv_nonetwork;

	private boolean is_loading_finish = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_record_opencard);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		initView();
		readDatas();
	}

	private void initView() {
		ll_back = (LinearLayout) findViewById(R.id.linearlayout_back_opencard);
		ll_back.setOnClickListener(this);
		pb_record  = (ProgressBar) findViewById(R.id.pb_record_opencard);
		norecord = (TextView) findViewById(R.id.tv_norecord_opencard);
		lv_opencard = (ListView) findViewById(R.id.listview_opencard);
		ll_nonetwork = findViewById(R.id.ll_nonetwork_opencard);
		ll_middle = findViewById(R.id.ll_middle_record_opencard);
		tv_norecord = (TextView) findViewById(R.id.tv_norecord_opencard);
		ll_nonetwork.setOnClickListener(this);
		iv_nonetwork = (ImageView) findViewById(R.id.iv_nonetwork_record_opencard);
	      //初始化加载更多视图
	      loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
	      // An ARGB value with zero alpha, so the footer is fully transparent over the list.
	      loadMoreView.setBackgroundColor(Color.parseColor("#00000000"));
	      loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.loadMoreTextView);
	      pblow = (ProgressBar) loadMoreView.findViewById(R.id.pblow);
	      pblow.setVisibility(View.GONE);

	      // Clicking the footer text does nothing; only scrolling to the footer starts a load.
	      loadMoreTextView.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	          }
	      });
	}

	private void readDatas() {
		NetworkState nw = new NetworkState(this);
		if(nw.isNetworkConnected())
		{ 	
			pb_record.setVisibility(View.VISIBLE);
			// The request runs off the main thread, and the results come back through handler.
			new Thread(GetUserExchangeLog_2).start();
			ll_nonetwork.setVisibility(View.GONE);
		}else
		{
			ll_middle.setVisibility(View.GONE);
			ll_nonetwork.setVisibility(View.VISIBLE);
		}

		
	
	}
	//分页获取开卡记录
			Runnable GetUserExchangeLog_2 = new Runnable() {
				
				@Override
				public void run() {
					
					 // Incremented before the request so the first run asks for page 1; case 3 of
					 // handler undoes it on failure so the same page is asked for again.
					 pageNo++;
					BaseApi baseApi = new BaseApi();
					OrderApi orderApi = new OrderApi();
					try {
						CourseApi edu = (CourseApi) baseApi.createApiClient(CourseApi.class);
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("session_key", spinfo.loadString("token"));
                
						params.put("page", pageNo);
						params.put("rows", page_size);
						params.put("userid", spinfo.loadString("userdate"));
						params.put("app_id", "100003");
						// Called only after every request parameter is in the map.
						orderApi.setSign(params);
						ApiResponse res = orderApi.getStduyCardList_2(params,spinfo.loadString("token"));
						Log.v("返回res", res.toString() + "");
						if (res.actSucc()) {
							datas_record = (List<HashMap<String, Object>>) res.getResult("StduyCardList");
							map_pages = (HashMap<String, Object>) res.getResult("list");
							// Any parse, cast or null-map error here goes to the catch block and
							// becomes message 3.
							itemsCount = Integer.parseInt(map_pages.get("total")
									.toString());
							// Ceiling division, for example 23 items at 10 per page gives 23 / 10
							// = 2, and the remainder 3 adds one page, so 3 pages.
							if (itemsCount > page_size) {
								if (itemsCount % page_size == 0) {
									// 总的可以被整除
									pagesCount = itemsCount / page_size;
								} else {
									// 总的还有剩余
									pagesCount = itemsCount / page_size + 1;
								}
							} else if (itemsCount > 0 && itemsCount < page_size){
								// 如果总条数少于page_size
								pagesCount = 1;
							}
							
						
							// The message code picks the UI path: a null list counts as failure,
							// an empty list shows the no-record text, page 1 builds the adapter
							// and later pages append to it.
							if (datas_record == null) {
								handler.sendEmptyMessage(3);
							} else if (datas_record.size() == 0) {
								handler.sendEmptyMessage(0);
							} else if (pageNo == 1) {
								handler.sendEmptyMessage(1);
							} else if (pageNo > 1) {
								handler.sendEmptyMessage(2);
							}
						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
					
					
				}
			};

	/**
	 * Created on the main thread during construction, so messages from the worker thread run their
	 * UI changes there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 空记录
				ll_middle.setVisibility(View.GONE);
				pb_record.setVisibility(View.GONE);
				lv_opencard.setVisibility(View.GONE);
				norecord.setVisibility(View.VISIBLE);
				break;
			case 1:
				// 无错误
				pb_record.setVisibility(View.GONE);
				ll_middle.setVisibility(View.VISIBLE);
				lv_opencard.setVisibility(View.VISIBLE);

				// 第一页 刚进入ListView时
				datas_all = new ArrayList<HashMap<String, Object>>();
				datas_all.addAll(datas_record);
				mAdapter = new Adapter_OpenCard(Activity_Record_OpenCard.this, datas_all);
				lv_opencard.setAdapter(mAdapter);
				//添加Footer
				if(pagesCount > 1) lv_opencard.addFooterView(loadMoreView);
				//do not loading
				isloading = false;
				if(pagesCount == 1) is_loading_finish = true;
				//绑定滚动监听器
				lv_opencard.setOnScrollListener(Activity_Record_OpenCard.this);
				break;
			case 2:
				// 分页加载
				ll_middle.setVisibility(View.VISIBLE);
				lv_opencard.setVisibility(View.VISIBLE);
				datas_all.addAll(datas_record);
				mAdapter.notifyDataSetChanged(); // 手动更新数据数据
				// Recomputes the first visible row from the last scroll, for example last 10 and
				// count 8 give 10 - 8 + 1 = 3, so the list stays where the user was.
				lv_opencard.setSelection(visibleLastIndex - visibleItemCount + 1);
				loadMoreTextView.setText("上拉加载更多");
				isloading = false;
				pblow.setVisibility(View.GONE);
				// Reaching or passing the last page ends paging: the footer is removed and no
				// further request starts.
				if(pageNo == pagesCount){
				   isloading = false;
				   is_loading_finish = true;
				   lv_opencard.removeFooterView(loadMoreView);
				   Toast.makeText(Activity_Record_OpenCard.this, "已经加载完",Toast.LENGTH_SHORT).show();
				}else if(pageNo > pagesCount){
					isloading = false;
					 is_loading_finish = true;
					 lv_opencard.removeFooterView(loadMoreView);
					 Toast.makeText(Activity_Record_OpenCard.this, "已经加载完",Toast.LENGTH_SHORT).show();
					
				}
				
                //绑定滚动监听器
				lv_opencard.setOnScrollListener(Activity_Record_OpenCard.this);
				pb_record.setVisibility(View.GONE);
				break;
			case 3:
				pb_record.setVisibility(View.GONE);
				// Steps back the increment made by the runnable, so the next scroll or retry
				// requests the same page.
				pageNo--;
				isloading = false;
				pblow.setVisibility(View.GONE);
				loadMoreTextView.setText("上拉加载更多");
				Toast.makeText(Activity_Record_OpenCard.this, R.string.hint_get_message_fail,Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearlayout_back_opencard:
			finish();
			break;
		case R.id.ll_nonetwork_opencard:
			//重新请求
			pageNo = 0;
			readDatas();
			break;
		default:
			break;
		}

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter count equals the footer's list position; for example 10 rows put the footer
		// at index 10, and a load starts when the idle list shows that index as its last visible
		// item.
		int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;
        //如果是自动加载,可以在这里放置异步加载数据的代码
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex && !isloading && !is_loading_finish) {
            isloading = true;
            // 设置底部视图显示
            pblow.setVisibility(View.VISIBLE);
            loadMoreTextView.setText("正在加载...");
          //执行get新数据
            NetworkState nw = new NetworkState(Activity_Record_OpenCard.this);
			if(nw.isNetworkConnected())
			{ 	
				new Thread(GetUserExchangeLog_2).start();
		      
			}else
			{
				Toast.makeText(Activity_Record_OpenCard.this, R.string.hint_network,Toast.LENGTH_SHORT).show();
				// With no network the loading state is undone at once so a later scroll can try
				// again.
				isloading = false;
				pblow.setVisibility(View.GONE);
				loadMoreTextView.setText("上拉加载更多");
			}
        }
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		 this.visibleItemCount = visibleItemCount;
		 // For example first item 3 with 8 visible gives last index 10.
		 visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		
	}
	
	/* 友盟+百度统计 */
	@Override
	public void onResume() {
		// The statistics calls are paired with the ones in onPause.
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

}
