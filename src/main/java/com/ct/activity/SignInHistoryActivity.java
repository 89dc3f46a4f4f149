/*
 * Shows two paged histories in a two-page ViewPager: prizes won on page 0 and Y coin usage on page
 * 1. Setup runs from handler message 0, posted in onCreate. Each page fetches rows through
 * OrderApi on a worker thread, appends them to its own list, and reports back through handler
 * codes 1 to 6. Those codes update the adapter, the spinner and the empty view on the main thread.
 * One isloading flag guards every fetch start on both pages, so a second request cannot begin
 * while one is running. The tab underline follows the swipe offset.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.SignInAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.order.OrderApi;

public class SignInHistoryActivity extends Activity implements
		View.OnClickListener {
	
	TextView tv_tab_prized, tv_tab_used;			// 标签
	private ViewPager vp_signin;				// 可滑动viewpager
	private Button bt_nodata;		// 无内容提示按钮
	private View layout_back, layout_nodata_prized, layout_nodata_used, layout_tab_line;
	private ListView listview_prized, listview_used;
	private ProgressBar pb_loading;
	private SignInAdapter adapter_prized, adapter_used;
	private SharedPreferencesInfo spinfo;		// 缓存对象
	private View view_prized, view_used;
	private TextView tv_nodata_prized;
	/**
	 * While swiping from page 0, this holds the underline's x position; the page-1 branch of
	 * onPageScrolled adds it to the offset.
	 */
	private int  temp;		// 移动viewpager页面，tab的位移距离
	// 消息机制，用于流程控制
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 0 runs setup: init binds the tabs and spinner, initViewPager inflates both
			// pages, and initView then looks up views inside those pages, so the order matters;
			// codes 1 and 4 refresh after a successful page, 2 and 5 report failure or no rows, 3
			// and 6 mark the end of the list.
			switch (msg.what) {
			case 0:
				init();
				initViewPager();
				initView();
				initData();
				break;
			case 1:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_prized.refresh(data_prized);
				break;
			case 2:
				// The failed page number is stepped back so the next bottom scroll asks for the
				// same page again; the empty view appears only when nothing has been loaded, so a
				// failure after earlier pages keeps the rows already shown.
				pageno_prized--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (data_prized.size() == 0) {
					layout_nodata_prized.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				// With hasnext_prized false, the scroll listener stops asking for more pages for
				// the rest of this activity's life.
				hasnext_prized = false;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SignInHistoryActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_used.refresh(data_used);
				break;
			case 5:
				pageno_used--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (data_used.size() == 0) {
					layout_nodata_used.setVisibility(View.VISIBLE);
				}
				break;
			case 6:
				hasnext_used = false;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SignInHistoryActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin_history);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(SignInHistoryActivity.this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		// Setup is queued as message 0 instead of called directly, so it runs on a later pass of
		// the main loop after onCreate returns.
		handler.sendEmptyMessage(0);	// 开始
	}

	/**
	 * Only the prize page loads at start; the usage page loads when it is first selected, in
	 * onPageSelected. Offline, nothing is fetched and pageno_prized keeps its previous value.
	 */
	protected void initData() {
		NetworkState networkState = new NetworkState(this);
		if (networkState.isNetworkConnected()) {
			pageno_prized = 1;	// 从1开始
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_prize_data).start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	// 初始化控件
	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_signin);	// 加载控件
		tv_tab_prized = (TextView) findViewById(R.id.tv_tab_prized);
		tv_tab_prized.setOnClickListener(this);
		tv_tab_prized.setSelected(true);
		tv_tab_used = (TextView) findViewById(R.id.tv_tab_used);
		tv_tab_used.setOnClickListener(this);
		
	}
	
	// viewpager设置及填充
	private void initViewPager() {
		vp_signin = (ViewPager) findViewById(R.id.vp_signin);
		layout_tab_line = findViewById(R.id.layout_tab_line);
		ViewGroup.LayoutParams params = layout_tab_line.getLayoutParams();
		// The underline is half the screen wide because there are two tabs; onPageScrolled moves
		// it by half the swipe pixels, so on a 1080 px screen a full 1080 px swipe moves the 540
		// px line by one tab.
		params.width = GetApplicationMessage.screenWidth(this)/2;
		layout_tab_line.setLayoutParams(params);
		LayoutInflater mLi = LayoutInflater.from(this);
		view_prized = mLi.inflate(R.layout.activity_signin_history_prized, null);
		view_used = mLi.inflate(R.layout.activity_signin_history_used, null);
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view_prized);
		views.add(view_used);
		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself as its key, so identity comparison
				// is enough here.
				return arg0 == arg1;
			}
			@Override
			public int getCount() {
				return views.size();
			}
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager)container).removeView(views.get(position));
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager)container).addView(views.get(position));
				return views.get(position);
			}
			
		};

		vp_signin.setAdapter(mPagerAdapter);
		vp_signin.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					selectedButton(position);
					break;
				case 1:
					// The usage history loads lazily only when it has no rows, its empty view is
					// still hidden and no fetch is running; after a failed or empty first load the
					// empty view is visible, so reselecting the tab does not retry.
					if (data_used.size() == 0 && layout_nodata_used.getVisibility() == View.GONE && !isloading) {
						NetworkState networkState = new NetworkState(SignInHistoryActivity.this);
						if (networkState.isNetworkConnected()) {
							pageno_used = 1;	// 从1开始 
							isloading = true;
							pb_loading.setVisibility(View.VISIBLE);
							new Thread(get_used_data).start();
						} else {
							Toast.makeText(SignInHistoryActivity.this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
						}
					}
					selectedButton(position);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// At position 0 the line is shifted by half the swipe offset, and its resulting x
				// is saved in temp for the position-1 branch.
				if (!(positionOffsetPixels == 0) && (position == 0)) {
					layout_tab_line.setTranslationX((positionOffsetPixels/2.0F));
					temp = (int) layout_tab_line.getX();
					System.out.println("temp: "+temp);
				} else if (!(positionOffsetPixels == 0) && (position == 1)) {
					layout_tab_line.setTranslationX((positionOffsetPixels/2.0F)+temp);
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	// 控件初始
	private void initView() {
		// 已中奖记录
		layout_nodata_prized = view_prized.findViewById(R.id.layout_nodata);
		tv_nodata_prized = (TextView) view_prized.findViewById(R.id.tv_nodata);
		tv_nodata_prized.getPaint().setFakeBoldText(true);
		listview_prized = (ListView) view_prized.findViewById(R.id.lv_prized);
		adapter_prized = new SignInAdapter(this, data_prized);
		listview_prized.setAdapter(adapter_prized);
		listview_prized.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动条状态处于空闲状态 && 已滚动到列表底部 && 获取信息时不忙碌 && 后期有数据
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstItem_prized == lastItem_prized && !isloading && hasnext_prized) {
					isloading = true;
					pageno_prized++;
					pb_loading.setVisibility(View.VISIBLE);
					// The page number is advanced and isloading is set before the one-second
					// delay, so further idle scrolls during the wait start no duplicate request.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							new Thread(get_prize_data).start();
						}
					}, 1000);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 更新最后可视位置和列表总项数
				lastItem_prized = firstVisibleItem + visibleItemCount;
				firstItem_prized = totalItemCount;
			}
		});
		
		
		// 已使用记录
		layout_nodata_used = view_used.findViewById(R.id.layout_nodata);
		bt_nodata = (Button) view_used.findViewById(R.id.bt_nodata);
		bt_nodata.setOnClickListener(this);
		listview_used = (ListView) view_used.findViewById(R.id.lv_used);
		adapter_used = new SignInAdapter(this, data_used);
		listview_used.setAdapter(adapter_used);
		listview_used.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动条状态处于空闲状态 && 已滚动到列表底部 && 获取信息时不忙碌 && 后期有数据
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstItem_used == lastItem_used && !isloading && hasnext_used) {
					isloading = true;
					pageno_used++;
					pb_loading.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							new Thread(get_used_data).start();
						}
					}, 1000);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 更新最后可视位置和列表总项数
				lastItem_used = firstVisibleItem + visibleItemCount;
				firstItem_used = totalItemCount;
			}
		});
	}
	// 执行切换viewpager操作
	@Override
	public void onClick(View v) {
		// Tab taps only change the page; the page listener then updates the tab selection and
		// starts the lazy load of the usage page.
		switch (v.getId()) {
		case R.id.layout_back:		// 返回
			finish();
			break;
		case R.id.tv_tab_prized:	// 切换已中奖记录
			vp_signin.setCurrentItem(0);
			break;
		case R.id.tv_tab_used:	// 切换已使用记录
			vp_signin.setCurrentItem(1);
			break;
		// bt_nodata sits in the usage page's empty view and opens the home screen instead of this
		// history.
		case R.id.bt_nodata:		// 无内容时跳转首页
			startActivity(new Intent(this, SystematicHomeActivity.class));
			break;
		}
	}

	// 选择按钮变化
	public void selectedButton(int index) {
		// The selected state drives the tab styling; any index other than 0 or 1 leaves both tabs
		// unchanged.
		switch (index) {
		case 0:	// 已中奖记录
			tv_tab_prized.setSelected(true);
			tv_tab_used.setSelected(false);
			break;
		case 1:	// 已使用记录
			tv_tab_prized.setSelected(false);
			tv_tab_used.setSelected(true);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired with the ones in onPause so each visible period
		// is counted.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	// ================================ 已中奖记录 =============================================
	private boolean isloading = false;		// 正在加载数据
	private ArrayList<HashMap<String, Object>> data_prized = new ArrayList<HashMap<String, Object>>();		// 数据集合
	private int firstItem_prized, lastItem_prized;	// 列表总项数，最后可视位置
	private boolean hasnext_prized = true;		// 是否有后期数据
	/**
	 * Twenty rows per request; page numbers start at 1 when a load begins and rise by one on each
	 * bottom scroll.
	 */
	private int  pageno_prized = 0, pagesize_prized = 20;
	private List<Map<String, Object>> signin_prized = new ArrayList<Map<String, Object>>();		// 数据
	// 获取已中奖记录
	Runnable get_prize_data = new Runnable() {
		
		@Override
		public void run() {
			// Runs on a worker thread and reaches the UI only through handler messages. A null
			// response or null result sends 2. An empty page after earlier rows sends 3. Otherwise
			// rows are appended, then 1 is sent, or 2 if the list is still empty. Any exception,
			// such as a missing field or a non-numeric stored user id, also sends 2.
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = baseApi.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("app_id", "100003");
				params.put("currentpage", pageno_prized);	// 当前页
				params.put("pagenum", pagesize_prized);		// 页大小
				params.put("sessionkey", spinfo.loadString("token"));	// 会话
				params.put("jfid", "-15623");
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));	// 用户id
				// Signing happens after the map holds every request parameter.
				baseApi.setSign(params);
				ApiResponse res = orderApi.getLotteryPage(params, spinfo.loadString("token"));
				if (res == null) {
					handler.sendEmptyMessage(2);
				} else {
					Log.v("获奖记录", String.valueOf((Object) res.getResult("GetLotteryPage")));
					signin_prized = (List<Map<String, Object>>) res.getResult("GetLotteryPage");
					if (signin_prized == null) {
						handler.sendEmptyMessage(2);
					} else {
						// An empty page while rows exist means the history has ended. An empty
						// first page instead runs through the empty loop and reaches the size
						// check, which shows the empty view.
						if (signin_prized.size() == 0 && data_prized.size() != 0) {
							handler.sendEmptyMessage(3);
						} else {
							for (int i = 0; i < signin_prized.size(); i++) {
								HashMap<String, Object> hashmap = new HashMap<String, Object>();
								String str_time = signin_prized.get(i).get("addtime").toString();
								// Keeps characters 0 to 9 and 11 to 18 joined by a space, which
								// replaces the character at index 10 and drops anything after
								// index 18; a string shorter than 19 characters throws and ends in
								// message 2.
								str_time = str_time.substring(0, 10) + " " + str_time.substring(11, 19);
								hashmap.put("time", str_time);
								int jifen = Integer.parseInt(signin_prized.get(i)
										.get("Jifen").toString());
								// A positive Jifen is shown as that many Y coins won; zero or a
								// negative value is shown as a weekly VIP prize.
								if (jifen > 0) {
									hashmap.put("object", "抽到" + jifen + "个Y币");
								} else {
									hashmap.put("object", "抽到周VIP");
								}
								data_prized.add(hashmap);
							}
							if (data_prized.size() == 0) {
								handler.sendEmptyMessage(2);
							} else {
								handler.sendEmptyMessage(1);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	// ================================ 已使用记录 =============================================
	private boolean hasnext_used = true;		// 是否有后期数据
	private int firstItem_used, lastItem_used;	// 列表总项数，最后可视位置
	private int  pageno_used = 0, pagesize_used = 20;
	private List<Map<String, Object>> signin_used = new ArrayList<Map<String, Object>>();		// 数据
	private ArrayList<HashMap<String, Object>> data_used = new ArrayList<HashMap<String, Object>>();		// 数据集合
	// 获取已使用记录
	Runnable get_used_data = new Runnable() {
		
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = baseApi.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("app_id", "100003");
				params.put("page", pageno_used);	// 当前页  
				params.put("rows", pagesize_used);		// 页大小
				params.put("type", 0);
				// Integer.parseInt throws if the stored user id is missing or not numeric. The
				// catch below then reports it as a failure.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));	// 用户id
				baseApi.setSign(params);
				ApiResponse res = orderApi.getUserYBLogByType(params, spinfo.loadString("token"));
				if (res == null) {
					handler.sendEmptyMessage(5);
				} else {
					Log.v("result", String.valueOf((Object) res.getResult("GetUserYBLogByType")));
					signin_used = (List<Map<String, Object>>) res.getResult("GetUserYBLogByType");
					if (signin_used == null) {
						handler.sendEmptyMessage(5);
					} else {
						// As on the prize page, an empty page after earlier rows marks the end; an
						// empty first page falls through to show the empty view.
						if (signin_used.size() == 0 && data_used.size() != 0) {
							handler.sendEmptyMessage(6);
						} else {
							for (int i = 0; i < signin_used.size(); i++) {
								HashMap<String, Object> hashmap = new HashMap<String, Object>();
								// 接口返回时间处理
								String str_date = signin_used.get(i).get("addtime").toString();
								// The digits between the first '(' and the first ')' are read as
								// milliseconds since the epoch, so "(1500)" gives 1500 ms. If
								// either bracket is missing, substring throws and the catch sends
								// 5.
								Long longtime = Long.parseLong(str_date.substring(str_date.indexOf("(")+1, str_date.indexOf(")")));
								Date date = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	// 设置输出格式
								date.setTime(longtime);
								String str_time = sdf.format(date);
								Log.v("time", str_time);
								hashmap.put("time", str_time);
								
								int jifen = Integer.parseInt(signin_used.get(i)
										.get("Jifen").toString());
								// Math.abs makes the label show the amount of coins used whatever
								// sign Jifen carries.
								hashmap.put("object", "使用" + Math.abs(jifen) + "个Y币");
								data_used.add(hashmap);
									
							}
							
							// If nothing has ever loaded, code 5 shows the empty view; otherwise
							// code 4 refreshes the list with the appended rows.
							if (data_used.size() == 0) {
								handler.sendEmptyMessage(5);
							} else {
								handler.sendEmptyMessage(4);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}
	};
	
	
}
