/*
 * Shows the user's orders in two swipeable lists, pending payment and paid, and loads them page by
 * page from the order API on background threads. Each fetch runnable builds signed parameters,
 * asks for one page of orders, then makes one detail request per order. It flattens each order and
 * its items into a HashMap row and appends that row to data_standby or data_payed. Results come
 * back to handler as numbered messages, and handler updates the adapters, the progress bar and the
 * empty-state layouts on the main thread. A single isloading flag is shared by both tabs and by
 * deletion, so only one request runs at a time.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.OrderAdapter;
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
import ys.sdk.order.OrderApi;

/**
 * 基础课程--订单--OrderActivity
 */
public class OrderActivity extends Activity implements View.OnClickListener {

	/**
	 * 返回按钮
	 */
	private View layout_back;

	/**
	 * 待付款 tab
	 */
	private TextView tv_tab_standby;
	/**
	 * 待付款 layout
	 */
	private View view_standby;
	/**
	 * 无订单 layout
	 */
	private View layout_nodata_standby;
	/**
	 * 已付款 tab
	 */
	private TextView tv_tab_payed;
	/**
	 * 已付款 layout
	 */
	private View view_payed;
	/**
	 * 无订单 layout
	 */
	private View layout_nodata_payed;
	/**
	 * 准备数据
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Codes 0 to 3 belong to the pending list, 11 to 13 to the paid list, 14 and 15 to
			// deletion, and 4 to 9 to navigation and the delete prompt.
			switch (msg.what) {
			case 0:
				// The order matters: init finds pb_loading, which initData shows, and
				// initViewPager inflates view_standby and view_payed, which initView searches for
				// the lists and empty layouts.
				init();
				initViewPager();
				initView();
				initData();
				break;
			case 1:// 加载下一页成功
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_standby.refresh(data_standby);
				break;
			case 2:// 加载下一页失败
				// This undoes the increment made by the scroll listener, so the next idle scroll
				// asks for the same page again; the empty layout appears only when no rows have
				// loaded at all.
				pageno_standby--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_standby.refresh(data_standby);
				if (data_standby.size() == 0) {
					layout_nodata_standby.setVisibility(View.VISIBLE);
				}
				break;
			case 3:// 全部记录加载完成
				// Sent when a page comes back empty while rows already exist; clearing
				// hasnext_standby stops the scroll listener from asking for more pages.
				hasnext_standby = false;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(OrderActivity.this, getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT).show();
				break;
			case 4:// 跳转页--详情页
				Intent intent_detail = new Intent(OrderActivity.this,DetailActivity.class);
				// For cases 4, 5, 6 and 9 msg.obj must be a String, or the cast throws.
				intent_detail.putExtra("id", (String) msg.obj);
				startActivity(intent_detail);
				break;
			case 5:// 跳转页--体系课程页
				Intent intent_systematic = new Intent(OrderActivity.this,SystematicActivity.class);
				intent_systematic.putExtra("tag", (String) msg.obj);
				startActivity(intent_systematic);
				break;
			case 6:// 跳转页--专题课程页
				Intent intent_limit = new Intent(OrderActivity.this,LimitActivity.class);
				intent_limit.putExtra("id", (String) msg.obj);
				startActivity(intent_limit);
				break;
			case 7:// 跳转页--畅听卡页面
				startActivity(new Intent(OrderActivity.this, VipActivity.class));
				break;
			case 8:// 跳转页--订单支付页
				// Here msg.obj is an Integer row index into data_standby, and an index at or past
				// the list size is ignored. The row's order_id, first item title (order_title0)
				// and rounded total are passed on, and request code 10 brings the outcome back to
				// onActivityResult.
				if ((Integer)msg.obj < data_standby.size()) {
					Intent intent = new Intent(OrderActivity.this,OrderPayActivity.class);
					intent.putExtra("orderCode",data_standby.get((Integer)msg.obj).get("order_id").toString());
					intent.putExtra("orderTitle",data_standby.get((Integer)msg.obj).get("order_title0").toString());
					intent.putExtra("totalMoney",data_standby.get((Integer)msg.obj).get("order_price").toString());
					startActivityForResult(intent, 10);
				}
				break;
			case 9:// 删除订单确认框
				// The id is kept in a field because delete_order later reads it on a worker
				// thread.
				delete_order_id = (String) msg.obj;
				final AlertDialog dialog = new AlertDialog.Builder(OrderActivity.this).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_dialog_style_01);
				TextView tv_title = (TextView) window.findViewById(R.id.tv_title_alertdialog);
				tv_title.setText(getResources().getString(R.string.hint));
				TextView tv_desc = (TextView) window.findViewById(R.id.tv_desc_alertdialog);
				tv_desc.setText(getResources().getString(R.string.hint_delete));
				Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
				one.setText(getResources().getString(R.string.delete));
				one.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The network is checked when the button is tapped; without a network only
						// a toast shows, and the dialog closes either way.
						if (new NetworkState(OrderActivity.this).isNetworkConnected()) {//有网
							pb_loading.setVisibility(View.VISIBLE);
							// isloading stays true until message 14's reload reports back or
							// message 15 clears it.
							isloading = true;
							new Thread(delete_order).start();
						}else{//无网
							Toast.makeText(OrderActivity.this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});
				Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
				two.setText(getResources().getString(R.string.cancel));
				two.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				break;
			// Codes 11 to 13 mirror 1 to 3 for the paid list, using pageno_payed, hasnext_payed
			// and layout_nodata_payed.
			case 11:// 加载下一页成功
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_payed.refresh(data_payed);
				break;
			case 12:// 加载下一页失败
				pageno_payed--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_payed.refresh(data_payed);
				if (data_payed.size() == 0) {
					layout_nodata_payed.setVisibility(View.VISIBLE);
				}
				break;
			case 13:// 全部订单加载完成
				hasnext_payed = false;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(OrderActivity.this, getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT).show();
				break;
			case 14:// 删除订单成功
				Toast.makeText(OrderActivity.this, getResources().getString(R.string.hint_delete_success), Toast.LENGTH_SHORT).show();
				// The pending list restarts from page 1, and clearing data_standby first keeps the
				// reload from appending to old rows. isloading is still true from the tap, so
				// scroll loads stay blocked until this reload answers.
				hasnext_standby = true;
				pageno_standby = 1;
				data_standby.clear();
				new Thread(get_order_standby).start();
				break;
			case 15:// 删除订单失败
				// msg.obj is the server's message text, or the hint_delete_fail string when the
				// call threw.
				Toast.makeText(OrderActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * viewpager 模块
	 */
	private ViewPager vp_order;
	/**
	 * tab标志
	 */
	private View layout_tab_line;
	/**
	 * X position of the tab line, recorded while page 0 scrolls and added to the offset when
	 * position is 1.
	 */
	private int temp;

	/**
	 * 控件模块
	 */
	private boolean isloading = false;
	private ListView listview_standby;
	private OrderAdapter adapter_standby;
	/**
	 * Rows appended by get_order_standby and handed to adapter_standby; each row holds order_id,
	 * order_price, order_status, order_count and indexed item keys.
	 */
	private ArrayList<HashMap<String, Object>> data_standby = new ArrayList<HashMap<String, Object>>();
	private ListView listview_payed;
	private OrderAdapter adapter_payed;
	private ArrayList<HashMap<String, Object>> data_payed = new ArrayList<HashMap<String, Object>>();
	private ProgressBar pb_loading;
	private SharedPreferencesInfo spinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		
		MyApplication.getInstance().addActivity(this);// 添加Activity
		PushAgent.getInstance(this).onAppStart();// 友盟推送

		spinfo = new SharedPreferencesInfo(this);// 本地数据存储类
		
		// Setup runs in handler case 0, so the views are wired on a later pass of the main looper
		// rather than inside onCreate.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	};

	/**
	 * 获取数据-获取待付款订单pageno_standby=1
	 */
	protected void initData() {
		// Only page 1 of the pending list is loaded here; without a network a toast shows, and the
		// list and its empty layout both stay hidden.
		if (new NetworkState(this).isNetworkConnected()) {// 有网
			pageno_standby = 1;
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_order_standby).start();
		}else{// 无网
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 初始化viewpager
	 */
	private void initViewPager() {
		// viewpager
		vp_order = (ViewPager) findViewById(R.id.vp_order);
		// 初始化tab标志位置
		layout_tab_line = findViewById(R.id.layout_tab_line);
		ViewGroup.LayoutParams params = layout_tab_line.getLayoutParams();
		// The tab line is one tab wide, half the screen, so it can slide under either of the two
		// tabs.
		params.width = GetApplicationMessage.screenWidth(this) / 2;
		layout_tab_line.setLayoutParams(params);
		// viewpager view模块
		LayoutInflater mLi = LayoutInflater.from(this);
		view_standby = mLi.inflate(R.layout.activity_order_view_standby, null);// 待付款模块
		view_payed = mLi.inflate(R.layout.activity_order_view_payed, null);// 已付款模块
		// viewpager 设置view集合
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view_standby);
		views.add(view_payed);
		// viewpager adapter
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			// viewpager中的组件数量
			@Override
			public int getCount() {
				return views.size();
			}

			// 滑动切换的时候销毁当前的组件
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			// 每次滑动的时候生成的组件
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			// 判断view与对象是否对应
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns each page view as its own key, so an identity comparison
				// is enough.
				return arg0 == arg1;
			}
		};

		vp_order.setAdapter(mPagerAdapter);

		vp_order.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					selectedButton(position);
					break;
				case 1:// 已付款订单
					// The paid list loads only on a visit when it is empty, its empty layout is
					// still hidden and no request is running; once a failed load has shown the
					// empty layout, later visits do not retry.
					if (data_payed.size() == 0 && layout_nodata_payed.getVisibility() == View.GONE && !isloading) {
						if (new NetworkState(OrderActivity.this).isNetworkConnected()) {//有网
							pageno_payed = 1;
							isloading = true;
							pb_loading.setVisibility(View.VISIBLE);
							new Thread(get_order_payed).start();
						}else{//无网
							Toast.makeText(OrderActivity.this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
						}
					}
					selectedButton(position);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The line moves half as far as the page: on a 1080px screen, dragging page 0 by
				// 540px gives translationX 270, which is half the line's 540px width.
				if (positionOffsetPixels != 0 && position == 0) {
					layout_tab_line.setTranslationX(positionOffsetPixels / 2.0F);
					temp = (int) layout_tab_line.getX();
					System.out.println("temp: " + temp);
				} else if (positionOffsetPixels != 0 && position == 1) {
					layout_tab_line.setTranslationX(positionOffsetPixels / 2.0F
							+ temp);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 初始化views
	 */
	private void initView() {
		// 待付款模块
		layout_nodata_standby = view_standby.findViewById(R.id.layout_nodata);
		listview_standby = (ListView) view_standby.findViewById(R.id.lv_view_standby);
		adapter_standby = new OrderAdapter(this, data_standby, handler);
		listview_standby.setAdapter(adapter_standby);
		listview_standby.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// firstItem_standby holds totalItemCount and lastItem_standby holds first visible
				// plus visible count, so equality means the last row is on screen. A page loads
				// only once scrolling stops, no request is running and more pages remain.
				if (scrollState == SCROLL_STATE_IDLE && firstItem_standby == lastItem_standby && !isloading && hasnext_standby) {
					// The flag and page number are set at once, so idle events during the
					// one-second delay cannot queue a second request.
					isloading = true;
					pageno_standby++;
					pb_loading.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(get_order_standby).start();
						}
					}, 1000);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem_standby = firstVisibleItem + visibleItemCount;
				firstItem_standby = totalItemCount;
			}
		});
		// 已付款模块
		layout_nodata_payed = view_payed.findViewById(R.id.layout_nodata);
		listview_payed = (ListView) view_payed.findViewById(R.id.lv_view_payed);
		adapter_payed = new OrderAdapter(this, data_payed, handler);
		listview_payed.setAdapter(adapter_payed);
		listview_payed.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Same rule as the pending list, using the paid counters and hasnext_payed.
				if (scrollState == SCROLL_STATE_IDLE && firstItem_payed == lastItem_payed && !isloading && hasnext_payed) {
					isloading = true;
					pageno_payed++;
					pb_loading.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(get_order_payed).start();
						}
					}, 1000);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem_payed = firstVisibleItem + visibleItemCount;
				firstItem_payed = totalItemCount;
			}
		});
	}

	/**
	 * 数据初始化
	 */
	private void init() {
		pb_loading = (ProgressBar) findViewById(R.id.pb_order);
		// 返回按钮
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		// tab待付款
		tv_tab_standby = (TextView) findViewById(R.id.tv_tab_standby);
		tv_tab_standby.setOnClickListener(this);
		// The pending tab starts selected to match page 0 of the pager.
		tv_tab_standby.setSelected(true);
		// tab已付款
		tv_tab_payed = (TextView) findViewById(R.id.tv_tab_payed);
		tv_tab_payed.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:// 返回按钮
			finish();
			break;
		case R.id.tv_tab_standby:// tab--待付款
			// setCurrentItem fires onPageSelected, which updates the tab highlight and may start
			// the paid list's first load.
			vp_order.setCurrentItem(0);
			break;
		case R.id.tv_tab_payed:// tab--已付款
			vp_order.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	/**
	 * tab
	 * 
	 * @param index
	 */
	public void selectedButton(int index) {
		// Only indexes 0 and 1 change the highlight; any other index leaves both tabs as they are.
		switch (index) {
		case 0:
			tv_tab_standby.setSelected(true);
			tv_tab_payed.setSelected(false);
			break;
		case 1:
			tv_tab_standby.setSelected(false);
			tv_tab_payed.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 待付款
	 */
	private int firstItem_standby;
	private int lastItem_standby;
	private boolean hasnext_standby = true;
	/**
	 * It starts at 0, but initData sets it to 1 before the first request; it is sent as
	 * currentpage.
	 */
	private int pageno_standby = 0;
	/**
	 * Sent as pagenum, so each request asks for up to 10 orders.
	 */
	private int pagesize_standby = 10;
	/**
	 * Both lists are replaced on each request: order_standby holds the latest order page, and
	 * order_item_standby holds the items of the order being processed.
	 */
	private List<Map<String, Object>> order_standby = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> order_item_standby = new ArrayList<Map<String, Object>>();
	/**
	 * 获取待付款订单
	 */
	Runnable get_order_standby = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
				// 获取用户订单
				Map<String, Object> params = new HashMap<String, Object>();// 入参
				params.put("app_id","100003");
				params.put("sessionkey",spinfo.loadString("token"));
				params.put("field", "");
				// userid comes from the stored "userdate" string. A non-numeric value throws, and
				// the catch below reports it as a failed page.
				params.put("userid",Integer.parseInt(spinfo.loadString("userdate")));
				params.put("order_id", "");
				// Status filter 1 for the pending list; get_order_payed sends 2.
				params.put("order_zt", 1);
				params.put("sdate", "");
				params.put("edate", "");
				params.put("currentpage", pageno_standby);
				params.put("pagenum", pagesize_standby);
				baseApi.setSign(params);
				ApiResponse res_order = orderApi.getUsersOrderPage(params,spinfo.loadString("token"));
				// A null response and a null page both report failure through message 2.
				if (res_order == null) {
					handler.sendEmptyMessage(2);
				} else {
					order_standby = (List<Map<String, Object>>) res_order.getResult("UsersOrderPage");
					if (order_standby == null) {
						handler.sendEmptyMessage(2);
					} else {

						// An empty page with rows already shown marks the end. An empty first page
						// falls through instead: the loop is skipped and the size check below
						// sends 2, which shows the empty layout.
						if (order_standby.size() == 0
								&& data_standby.size() != 0) {
							handler.sendEmptyMessage(3);
							return;
						}

						// 获取对应订单项目
						for (int i = 0; i < order_standby.size(); i++) {
							Map<String, Object> params_item = new HashMap<String, Object>();// 入参
							params_item.put("userid",Integer.parseInt(spinfo.loadString("userdate")));
							params_item.put("order_id",order_standby.get(i).get("order_id").toString());
							params_item.put("sessionkey",spinfo.loadString("token"));
							params_item.put("app_id","100003");
							baseApi.setSign(params_item);
							ApiResponse res_item = orderApi.getOrderDetailList(params_item,spinfo.loadString("token"));
							// A null res_item throws on this call, and the catch reports failure.
							order_item_standby = (List<Map<String, Object>>) res_item.getResult("OrderDetailList");
							if (order_item_standby == null) {
								// The rest of the page is dropped, but rows already appended from
								// it stay, and case 2 redraws the list with them.
								handler.sendEmptyMessage(2);
								return;
							} else {
								HashMap<String, Object> hashmap_order = new HashMap<String, Object>();
								hashmap_order.put("order_id",order_standby.get(i).get("order_id").toString());
								// The total is rounded to two decimals: "12.3456" gives 1234.56,
								// Math.round gives 1235, and dividing gives 12.35, stored as the
								// string "12.35"; a total of "10" becomes "10.0".
								double totalprice = Math.round(Double.parseDouble(order_standby.get(i).get("alltotal").toString()) * 100) / 100.0;
								hashmap_order.put("order_price", totalprice+"");
								hashmap_order.put("order_status",order_standby.get(i).get("Order_zt").toString());
								// order_count records how many indexed keys follow; two items give
								// order_title0 and order_title1, and so on for each item key.
								hashmap_order.put("order_count",order_item_standby.size());
								for (int j = 0; j < order_item_standby.size(); j++) {
									hashmap_order.put("order_sourse_id"+ j,order_item_standby.get(j).get("Obj_id").toString());
									hashmap_order.put("order_type"+ j,order_item_standby.get(j).get("Obj_type").toString());
									hashmap_order.put("order_title"+ j,order_item_standby.get(j).get("Obj_title").toString());
									double price = Math.round(Double.parseDouble(order_item_standby.get(j).get("Obj_price").toString()) * 100) / 100.0;
									hashmap_order.put("order_price" + j,price+"");
								}
								data_standby.add(hashmap_order);
							}
						}

						// Rows from earlier pages count too, so a later page only reports failure
						// here when the whole list is still empty.
						if (data_standby.size() == 0) {
							handler.sendEmptyMessage(2);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				}

			} catch (Exception e) {
				// Any exception, such as a non-numeric userdate, a missing key or a bad price
				// string, is reported as a failed page.
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * 已付款
	 */
	private int firstItem_payed;
	private int lastItem_payed;
	private boolean hasnext_payed = true;
	private int pageno_payed = 0;
	private int pagesize_payed = 10;
	/**
	 * Raw order page and per-order item list for the paid fetch; both are replaced on each
	 * request.
	 */
	private List<Map<String, Object>> order_payed = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> order_item_payed = new ArrayList<Map<String, Object>>();
	/**
	 * 获取已付款订单
	 */
	Runnable get_order_payed = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
				// 获取用户订单
				Map<String, Object> params = new HashMap<String, Object>();// 入参
				params.put("app_id","100003");
				params.put("sessionkey",spinfo.loadString("token"));
				params.put("field", "");
				params.put("userid",Integer.parseInt(spinfo.loadString("userdate")));
				params.put("order_id", "");
				// Status filter 2 for the paid list; the rest of this runnable mirrors
				// get_order_standby, with failure sent as 12, end of list as 13 and success as 11.
				params.put("order_zt", 2);
				params.put("sdate", "");
				params.put("edate", "");
				params.put("currentpage", pageno_payed);
				params.put("pagenum", pagesize_payed);
				baseApi.setSign(params);
				ApiResponse res_order = orderApi.getUsersOrderPage(params,spinfo.loadString("token"));
				if (res_order == null) {
					handler.sendEmptyMessage(12);
				} else {
					order_payed = (List<Map<String, Object>>) res_order.getResult("UsersOrderPage");
					if (order_payed == null) {
						handler.sendEmptyMessage(12);
					} else {

						// As in the pending fetch, an empty first page falls through, and the size
						// check below turns it into message 12 and the empty layout.
						if (order_payed.size() == 0
								&& data_payed.size() != 0) {
							handler.sendEmptyMessage(13);
							return;
						}

						// 获取对应订单项目
						for (int i = 0; i < order_payed.size(); i++) {
							Map<String, Object> params_item = new HashMap<String, Object>();// 入参
							params_item.put("userid",Integer.parseInt(spinfo.loadString("userdate")));
							params_item.put("order_id",order_payed.get(i).get("order_id").toString());
							params_item.put("sessionkey",spinfo.loadString("token"));
							params_item.put("app_id","100003");
							baseApi.setSign(params_item);
							ApiResponse res_item = orderApi.getOrderDetailList(params_item,spinfo.loadString("token"));
							order_item_payed = (List<Map<String, Object>>) res_item.getResult("OrderDetailList");
							if (order_item_payed == null) {
								handler.sendEmptyMessage(12);
								return;
							} else {
								HashMap<String, Object> hashmap_order = new HashMap<String, Object>();
								hashmap_order.put("order_id",order_payed.get(i).get("order_id").toString());
								double totalprice = Math.round(Double.parseDouble(order_payed.get(i).get("alltotal").toString()) * 100) / 100.0;
								hashmap_order.put("order_price", totalprice+"");
								hashmap_order.put("order_status",order_payed.get(i).get("Order_zt").toString());
								hashmap_order.put("order_count",order_item_payed.size());
								for (int j = 0; j < order_item_payed.size(); j++) {
									hashmap_order.put("order_sourse_id"+ j,order_item_payed.get(j).get("Obj_id").toString());
									hashmap_order.put("order_type"+ j,order_item_payed.get(j).get("Obj_type").toString());
									hashmap_order.put("order_title"+ j,order_item_payed.get(j).get("Obj_title").toString());
									double price = Math.round(Double.parseDouble(order_item_payed.get(j).get("Obj_price").toString()) * 100) / 100.0;
									hashmap_order.put("order_price" + j,price+"");
								}
								data_payed.add(hashmap_order);
							}
						}

						if (data_payed.size() == 0) {
							handler.sendEmptyMessage(12);
						} else {
							handler.sendEmptyMessage(11);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(12);
			}
		}
	};

	/**
	 * 删除订单
	 */
	private String delete_order_id;
	/**
	 * Deletes the order whose id is in delete_order_id and reports through message 14 on success
	 * or 15 with a text on failure.
	 */
	Runnable delete_order = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
				// 删除用户订单
				Map<String, Object> params = new HashMap<String, Object>();// 入参
				params.put("userid",Integer.parseInt(spinfo.loadString("userdate")));
				params.put("orderid", delete_order_id);
				params.put("sessionkey",spinfo.loadString("token"));
				params.put("app_id","100003");
				baseApi.setSign(params);
				ApiResponse res = orderApi.DeleteUsersOrder(params,spinfo.loadString("token"));
				// A null response is reported as failure with no message text.
				if (res == null) {
					handler.sendEmptyMessage(15);
				} else {
					res.actMessage();
					HashMap<String, Object> rsresult = (HashMap<String, Object>) res.getResult("result");
					// The check is on text: success only when the result's string form is exactly
					// "1.0"; anything else sends 15 with the server's msg.
					if (rsresult.get("result").toString().equals("1.0")) {
						Message msg = new Message();
						msg.what = 14;
						msg.obj = rsresult.get("msg").toString();
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 15;
						msg.obj = rsresult.get("msg").toString();
						handler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// obtainMessage sets what and obj in one step, like the Message objects built
				// above.
				handler.obtainMessage(15, getResources().getString(R.string.hint_delete_fail)).sendToTarget();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10:
			// Only request code 10 with result code 10 triggers a reload; any other result leaves
			// both lists as they are.
			if (resultCode == 10) {
				hasnext_standby = true;
				pageno_standby = 1;
				data_standby.clear();
				// The paid list is cleared and its empty layout hidden, so onPageSelected's
				// lazy-load condition holds again and the paid tab reloads on its next selection;
				// only the pending list is fetched now.
				hasnext_payed = true;
				pageno_payed = 1;
				data_payed.clear();
				adapter_payed.refresh(data_payed);
				layout_nodata_payed.setVisibility(View.GONE);
				isloading = true;
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(get_order_standby).start();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Both statistics SDKs get paired calls, resume here and pause in onPause.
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
