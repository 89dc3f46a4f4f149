/*
 * Shows one limited-time course bundle and lets the user buy it, add it to the cart or share it.
 * Worker threads fetch the bundle details, then its course list, then the signed-in user's access
 * rights. They write shared fields and post numbered messages to handler, which does every view
 * update on the main thread. For a signed-in user the messages normally arrive as 0, 1, 3, 5, with
 * 2, 4, 6 and 7 as failure exits. Returning from login (request 9) or payment (request 10) runs
 * the access check again.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.ListViewForScrollView;
import com.cn.zenvatro.DbHelper;
import com.cn.dalrotor.TeacherStudentAdapter;
import com.cn.welrolor.POCart;
import com.cn.renmeto.AsyncBitmapLoader;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.LoginState;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

/**
 * 限时抢购
 * 
 */
public class LimitActivity extends Activity implements View.OnClickListener {
	private View layout_back;

	private ProgressBar pb_loading;
	private LoginState loginState;
	private View layout_limit_content;
	private TextView tv_limit_title;
	private ImageView iv_limit_title;
	private TextView tv_content_title;
	private TextView tv_price;
	private TextView tv_old_price;
	private TextView tv_over_time;
	private TextView tv_desc;
	private ImageButton ibt_share;
	private ImageButton ibt_toshopcart;

	private View layout_state_normal;
	private Button bt_buy;
	private Button bt_addshopcart;

	private View layout_state_payed;
	private View layout_state_vip;

	private ListViewForScrollView lvfsv_limit;

	/**
	 * Bundle id taken from the launching intent's "id" extra; used by the requests, payment, cart
	 * entry and share links.
	 */
	private String id;
	/**
	 * Written by get_data before it posts 1; get_course is started only from case 1, so it reads
	 * the value after it is set.
	 */
	private String course_ids;

	private TeacherStudentAdapter adapter;

	private int image_width;
	private int image_height;

	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();

	private SharedPreferencesInfo spinfo;

	private ArrayList<POCart> POCarts;
	private POCart pcart;
	private String title;
	/**
	 * Set from data.size() in case 3 and stored as text in the cart entry's instrName.
	 */
	private int course_count;
	/**
	 * Both prices are rounded to two decimals in get_data; price is sent to PayActivity and saved
	 * in the cart.
	 */
	private double oldprice = 0.0;
	private double price = 0.0;
	/**
	 * Downloaded on the worker thread so that case 1 only has to scale it; stays null if nothing
	 * was loaded, and case 1 then leaves the image empty.
	 */
	private Bitmap bitmap_title;

	/**
	 * Single main-thread dispatcher for all worker results; each what value is one loading stage
	 * or failure, so views are only touched here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Posted from onCreate, so view lookup, adapter setup and the first request run after
			// onCreate has returned.
			case 0:
				init();
				initListView();
				initData();
				break;
			case 1:
				layout_limit_content.setVisibility(View.VISIBLE);
				title = hashmap_data.get("title");
				tv_limit_title.setText(title);
				tv_content_title.setText(hashmap_data.get("title"));
				if (bitmap_title != null) {
					// Scales the title image to screen width while keeping its aspect ratio, e.g.
					// a 480×345 bitmap on a 1080-wide screen gives ratio 0.71875 and height
					// 776.25, truncated to 776.
					float ratio = (float) bitmap_title.getHeight()
							/ bitmap_title.getWidth();
					float width = GetApplicationMessage
							.screenWidth(LimitActivity.this);
					float height = ratio * width;
					iv_limit_title.setImageBitmap(Bitmap.createScaledBitmap(
							bitmap_title, (int) width, (int) height, true));
				}
				tv_price.setText(hashmap_data.get("newPrice"));
				tv_old_price.setText(hashmap_data.get("oldPrice"));
				tv_over_time.setText(hashmap_data.get("endtime"));
				tv_desc.setText(hashmap_data.get("summry"));
				// With no course ids the course list is not requested, and message 3 is sent directly
				// so the access check or buy panel still follows.
				if (!hashmap_data.get("course_ids").equals("")) {
					new Thread(get_course).start();
				} else {
					handler.sendEmptyMessage(3);
				}
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(LimitActivity.this,
						getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				break;
			// msg.obj is null when case 1 posts 3 directly, so data keeps its rows; otherwise it
			// holds the rows from get_course. Signed-out users get the buy panel without any
			// access request.
			case 3:
				if (msg.obj != null) {
					data.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				}
				course_count = data.size();
				adapter.refresh(data);
				if (spinfo.loadBoolean("is_login")) {
					new Thread(GetVideoAccess).start();
				}else{
					pb_loading.setVisibility(View.GONE);
					layout_state_normal.setVisibility(View.VISIBLE);
				}
				break;
			case 4:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(LimitActivity.this,
						getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				break;
			// Hides all three panels and then shows exactly one: 1 shows the purchased panel, 5
			// the VIP panel, and 0 or 6 the normal buy panel.
			case 5:
				pb_loading.setVisibility(View.GONE);
				layout_state_normal.setVisibility(View.GONE);
				layout_state_payed.setVisibility(View.GONE);
				layout_state_vip.setVisibility(View.GONE);
				if (getUserAccessType() == ACCESS_TYPE_ALLOW_BUY) {
					layout_state_payed.setVisibility(View.VISIBLE);
				} else if (getUserAccessType() == ACCESS_TYPE_ALLOW_VIP) {
					layout_state_vip.setVisibility(View.VISIBLE);
				} else {
					layout_state_normal.setVisibility(View.VISIBLE);
				}
				break;
			case 6:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(LimitActivity.this,
						getResources().getString(R.string.hint_get_access_right_fail), Toast.LENGTH_SHORT).show();
				break;
			// Posted when the server reports code 10009; the login flag is cleared and login opens
			// with request 9, so onActivityResult repeats the access check.
			case 7:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(LimitActivity.this,
						getResources().getString(R.string.hint_get_access_right_fail)+getResources().getString(R.string.hint_login_again), Toast.LENGTH_SHORT).show();
				spinfo.saveBoolean("is_login", false);
				startActivityForResult(new Intent(LimitActivity.this, LoginActivity.class), 9);
				break;
			}
		}
	};
	/**
	 * Receives results from the LoginState built in init: what 0 clears the login flag and reopens
	 * login, and what 1 opens PayActivity for this bundle.
	 */
	Handler action_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				spinfo.saveBoolean("is_login", false);
				startActivityForResult(new Intent(LimitActivity.this,
						LoginActivity.class), 9);
				Toast.makeText(LimitActivity.this,
						getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Intent intent1 = new Intent(LimitActivity.this,
						PayActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("title", title);
				// The price goes out as plain double text, e.g. 99.5 becomes "99.5", not "99.50".
				mBundle.putString("price", price + "");
				mBundle.putString("courseId", id);
				mBundle.putString("courseType", "c");// 课程包
				mBundle.putString("from", "normal");// 从普通购买
				intent1.putExtras(mBundle);
				// Request 10 makes onActivityResult run the access check again when payment
				// returns.
				startActivityForResult(intent1, 10);
				break;
			}
		}
	};
	/**
	 * Same list object the adapter receives in initListView; it is only changed in case 3, and
	 * item clicks read it by position.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * Written on the worker thread in get_data and read on the main thread in case 1, after
	 * message 1 has been posted.
	 */
	private HashMap<String, String> hashmap_data = new HashMap<String, String>();
	/**
	 * Runs on a worker thread. It fills hashmap_data, the prices and bitmap_title before posting
	 * 1, so the main thread reads them only after they are written. Any exception is printed
	 * and message 2 is posted.
	 */
	Runnable get_data = new Runnable() {

		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.courses.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("cos.courseFav.get");
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("id", id);
				kv.put("hasPrice", true);
				req.addParam("fav", kv);
				arh.execute();
				ActionResponse res = req.response();
				if (res == null) {
					handler.sendEmptyMessage(2);// 请求数据失败
				} else {
					ActionResult rsVersions = res.getResult("favs");
					// Only the first row of the "favs" result is read; an empty result throws here
					// and ends in message 2.
					course_ids = rsVersions.getMap(0).get("courseIds")
							.toString();
					hashmap_data.put("course_ids", rsVersions.getMap(0).get(
							"courseIds").toString());
					// The non-greedy pattern removes each tag, including tags spanning lines,
					// before entities are replaced. For example, "<p>A&nbsp;B</p>" becomes "A B".
					String summry = rsVersions.getMap(0).get("desc").toString()
							.replaceAll("<(.|\n)*?>", "")
							.replace("&ldquo;", "“").replace("&rdquo;", "”")
							.replace("&amp;", "&").replace("&mdash;", "-")
							.replace("&nbsp;", " ");
					hashmap_data.put("summry", summry);
					hashmap_data.put("title", rsVersions.getMap(0).get("title")
							.toString());
					hashmap_data.put("id", rsVersions.getMap(0).get("id")
							.toString());
					hashmap_data.put("startime", rsVersions.getMap(0).get(
							"startime").toString());
					// A malformed endtime throws ParseException, which the catch turns into
					// message 2.
					Date curDate = new Date(System.currentTimeMillis());
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					long l = simpleDateFormat.parse(
							rsVersions.getMap(0).get("endtime")
									.toString())
							.getTime()
							- curDate.getTime();
					// Splits the milliseconds until endtime by integer division, e.g. l =
					// 93,780,000 gives day 1, hour 26 - 24 = 2, min 1563 - 1440 - 120 = 3, shown
					// as "1天2小时3分". An end time in the past gives a negative l and negative parts.
					long day = l / (24 * 60 * 60 * 1000);
					long hour = (l / (60 * 60 * 1000) - day * 24);
					long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
					hashmap_data.put("endtime", day + "天" + hour + "小时" + min
							+ "分");
					// Rounds to two decimals, e.g. 19.999 becomes 1999.9, then 2000, then 20.0;
					// the shown text is the code_coin string followed by that number.
					oldprice = Math.round(Double.parseDouble(rsVersions
							.getMap(0).get("oldPrice").toString()) * 100) / 100.0;
					hashmap_data.put(
							"oldPrice",
							getResources().getString(R.string.code_coin)
									+ oldprice);
					price = Math.round(Double.parseDouble(rsVersions.getMap(0)
							.get("newPrice").toString()) * 100) / 100.0;
					hashmap_data
							.put("newPrice",
									getResources().getString(R.string.code_coin)
											+ price);
					hashmap_data.put("path", GetApplicationMessage
							.CreatCourseImageUrl(rsVersions.getMap(0)
									.get("id").toString(), 480, 345, 2));
					// Same 480×345 image URL as "path", fetched synchronously on this thread.
					bitmap_title=GetApplicationMessage.getHttpOriginalBitmap(GetApplicationMessage
							.CreatCourseImageUrl(rsVersions.getMap(0).get("id").toString(),
									480, 345, 2));

					if (hashmap_data.size() == 0) {
						handler.sendEmptyMessage(2);// 请求数据失败
					} else {
						handler.sendEmptyMessage(1);// 请求数据成功
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);// 请求数据失败
			}
		}
	};
	/**
	 * Rows are collected here and appended on the main thread to data, which the adapter also
	 * holds. An empty result counts as a failure
	 * (message 4).
	 */
	Runnable get_course = new Runnable() {

		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.courses.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("cos.course.list");
				Map<String, Object> kv = new HashMap<String, Object>();
				// The comma-free courseIds value from the bundle is passed on unchanged; display 1
				// is sent with it.
				kv.put("display", 1);
				kv.put("courseIds", course_ids);
				req.addParam("qry", kv);
				arh.execute();
				ActionResponse res = req.response();
				if (res != null) {
					ActionResult rsVersions = res.getResult("courses");
					ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < rsVersions.count(); i++) {
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("id", rsVersions.getMap(i)
									.get("courseId").toString());
							hashmap.put("title", rsVersions.getMap(i)
									.get("title").toString());
							hashmap.put("teacher", rsVersions.getMap(i)
									.get("instrName").toString());
							hashmap.put("student", rsVersions.getMap(i)
									.get("views").toString());
							// List thumbnails use the 353×279 image variant 1, unlike the 480×345
							// variant 2 used for the title image.
							hashmap.put("path", GetApplicationMessage
									.CreatCourseImageUrl(rsVersions.getMap(i)
											.get("courseId").toString(), 353,
											279, 1));
							rows.add(hashmap);
					}
					if (rows.size() == 0) {
						handler.sendEmptyMessage(4);// 请求数据失败
					} else {
						// The rows travel as msg.obj, so the worker never touches data itself.
						handler.obtainMessage(3, rows).sendToTarget();// 请求数据成功
					}
				} else {
					handler.sendEmptyMessage(4);// 请求数据失败
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);// 请求数据失败
			}
		}
	};

	/**
	 * These match the values getUserAccessType returns; ALLOW_BUY means the bundle is already
	 * purchased.
	 */
	private static final int ACCESS_TYPE_NOLOGIN = 0;// 未登录
	private static final int ACCESS_TYPE_ALLOW_BUY = 1;// 已购买
	private static final int ACCESS_TYPE_ALLOW_VIP = 5;// 是VIP
	private static final int ACCESS_TYPE_OTHER = 6;// 其他
	/**
	 * Written by GetVideoAccess on a worker thread and read by getUserAccessType after message 5.
	 * The defaults 0 and 10000 lead to message 5 when no SaleVideoAccess map arrives; values from
	 * an earlier check are kept if a later response lacks the map.
	 */
	private int video_access = 0;
	private int video_access_code = 10000;
	private String video_access_msg = "";

	/**
	 * Started from case 3 and from onActivityResult. The parameters are signed by orderApi.setSign
	 * before the call. The user id is parsed from the stored "userdate" string; any exception,
	 * including a non-numeric id, is printed and no message is posted.
	 */
	Runnable GetVideoAccess = new Runnable() {

		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {
				CourseApi courseapi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("userid",
						Integer.parseInt(spinfo.loadString("userdate")));
				params.put("tid", id);
				params.put("from", 1);
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "YOUR_APP_ID");
				orderApi.setSign(params);
				ApiResponse res = courseapi.GetSaleVideoAccess(params,
						spinfo.loadString("token"));
				if (res == null) {
					handler.sendEmptyMessage(6);// 获取权限失败
				} else {
					if (res.actSucc()) {
						HashMap<String, Object> videoAccessList = (HashMap<String, Object>) res
								.getResult("SaleVideoAccess");
						Log.v("videoAccessList", String.valueOf(videoAccessList));
						if (videoAccessList != null) {
							video_access_msg = videoAccessList.get("msg")
									.toString();
							video_access = (Integer) videoAccessList
									.get("result");
							video_access_code = (Integer) videoAccessList
									.get("code");
						}
					}
					// result 0 with code 10009 gives 7 (log in again), result 0 otherwise and
					// result 1 both give 5, and any other result gives 6.
					if (video_access == 0) {
						if (video_access_code == 10009) {
							handler.sendEmptyMessage(7);// 需要重新登录
						} else {
							handler.sendEmptyMessage(5);// 其他情况不可观看会员视频
						}
					} else if (video_access == 1) {
						handler.sendEmptyMessage(5);// 已购买该视频权限
					} else {
						handler.sendEmptyMessage(6);// 获取权限失败
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Created again on each successful add in addShoppingCart.
	 */
	DbHelper mCartDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_limit);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		id = getIntent().getStringExtra("id");
		handler.sendEmptyMessage(0);
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_limit);
		loginState = new LoginState(this, pb_loading, spinfo
				.loadString("token"), action_handler);
		layout_limit_content = findViewById(R.id.layout_limit_content);
		tv_limit_title = (TextView) findViewById(R.id.tv_limit_title);
		iv_limit_title = (ImageView) findViewById(R.id.iv_limit_title);
		tv_content_title = (TextView) findViewById(R.id.tv_content_title);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_old_price = (TextView) findViewById(R.id.tv_old_price);
		/** 增加中间横杠 **/
		tv_old_price.getPaint().setFlags(tv_old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tv_over_time = (TextView) findViewById(R.id.tv_over_time);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		ibt_share = (ImageButton) findViewById(R.id.ibt_share);
		ibt_share.setOnClickListener(this);
		layout_state_normal = findViewById(R.id.layout_state_normal);
		bt_buy = (Button) findViewById(R.id.bt_buy);
		bt_addshopcart = (Button) findViewById(R.id.bt_addshopcart);
		bt_buy.setOnClickListener(this);
		bt_addshopcart.setOnClickListener(this);
		ibt_toshopcart = (ImageButton) findViewById(R.id.ibt_toshopcart);
		ibt_toshopcart.setOnClickListener(this);
		layout_state_payed = findViewById(R.id.layout_state_payed);
		layout_state_vip = findViewById(R.id.layout_state_vip);
	}

	protected void initListView() {
		// Thumbnails are 28% of screen width with height 0.76 of that, e.g. 1080 gives 302 (302.4)
		// and 229 (229.52).
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);
		lvfsv_limit = (ListViewForScrollView) findViewById(R.id.lvfsv_limit);
		adapter = new TeacherStudentAdapter(this, data, image_width,
				image_height);
		lvfsv_limit.setAdapter(adapter);

		lvfsv_limit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions at or past data.size() are ignored, so only real course rows open
				// DetailActivity.
				if (position < data.size()) {
					Intent intent = new Intent(LimitActivity.this,
							DetailActivity.class);
					intent.putExtra("id",
							data.get(position).get("id").toString());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * With no network nothing is requested and the progress bar stays hidden; only the toast is
	 * shown.
	 */
	private void initData() {
		NetworkState networkState = new NetworkState(this);
		if (networkState.isNetworkConnected()) {
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_data).start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取用户的观看视频权限
	 * 
	 * @return 0（未登录）,1（已购买该视频权限）,5（是VIP）,6（其他情况不可观看会员视频）
	 */
	public int getUserAccessType() {
		// Starts at 1, so a signed-in, non-VIP user with video_access 1 keeps 1 through the empty
		// branch. GroupID "5" wins over a purchase, and a signed-out user gets 0 whatever
		// video_access holds.
		int access = 1;
		if (spinfo.loadBoolean("is_login")) {
			if (spinfo.loadString("GroupID").equalsIgnoreCase("5")) {
				access = ACCESS_TYPE_ALLOW_VIP;
			} else if (video_access == 1) {

			} else {
				access = ACCESS_TYPE_OTHER;
			}
		} else {
			access = ACCESS_TYPE_NOLOGIN;
		}
		return access;
	}

	public void addShoppingCart() {
		if (!spinfo.loadBoolean("is_login")) {
			startActivity(new Intent(LimitActivity.this, LoginActivity.class));
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT).show();
		} else {
			// An entry with the same userid and title blocks a second add for that user; otherwise
			// the bundle is stored as course type "c".
			mCartDbHelper = new DbHelper<POCart>(getApplicationContext());
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("userid", spinfo.loadString("userdate"));
			map.put("title", title);
			ArrayList<POCart> currCart = (ArrayList<POCart>) mCartDbHelper
					.queryForEq(POCart.class, map);
			if (currCart.size() > 0) {
				Toast.makeText(this, getResources().getString(R.string.hint_addshopcart_fail), Toast.LENGTH_SHORT)
						.show();
			} else {
				pcart = new POCart();
				pcart.imgPath = GetApplicationMessage.CreatCourseImageUrl(id,
						480, 345, 4);
				pcart.userid = spinfo.loadString("userdate");
				pcart.title = title;
				// instrName holds the course count as text, e.g. "4" for a bundle of four courses.
				pcart.instrName = course_count + "";
				pcart.price = price + "";
				pcart.courseType = "c";
				pcart.courseId = id;
				mCartDbHelper.create(pcart);
				POCarts = (ArrayList<POCart>) mCartDbHelper
						.queryForAll(POCart.class);
				POCarts.size();
				Toast.makeText(this, getResources().getString(R.string.hint_addshopcart_success), Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.bt_buy:
			// Signed-out users go to login with request 9. Signed-in users are checked by
			// LoginState with code 1, whose result arrives through action_handler.
			if (!spinfo.loadBoolean("is_login")) {
				startActivityForResult(new Intent(LimitActivity.this,
						LoginActivity.class), 9);
				Toast.makeText(LimitActivity.this,
						getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT).show();
			} else {
				loginState.checkLoginState(1, spinfo.loadString("token"));

			}
			break;
		case R.id.bt_addshopcart:
			addShoppingCart();
			break;
		case R.id.ibt_toshopcart:
			if (spinfo.loadBoolean("is_login")) {
				startActivity(new Intent(this, ShopCartActivity.class));
			} else {
				startActivity(new Intent(LimitActivity.this, LoginActivity.class));
				Toast.makeText(LimitActivity.this,
						getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibt_share:
			// The share sheet uses the bundle title, links built from id, and the same 480×345
			// image variant as the title image.
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();
			// 关闭sso授权
			oks.disableSSOWhenAuthorize();

			// 标题
			oks.setTitle(title);
			// 标题的网络链接
			oks.setTitleUrl("http://www.courses.example/springsale/" + id
					+ ".html");
			// 分享文本
			oks.setText(title + "\n"
					+ "http://www.courses.example/springsale/" + id + ".html");
			// 分享链接
			oks.setUrl("http://m.courses.example/springsale/" + id + ".html");
			// 对这条分享的评论
			oks.setComment("在线学堂-提升你的职场能力");
			// 分享此内容的网站名称
			oks.setSite(getResources().getString(R.string.app_name));
			// 分享此内容的网站地址
			oks.setSiteUrl("http://www.courses.example");
			oks.setImageUrl(GetApplicationMessage.CreatCourseImageUrl(id,
					480, 345, 2));

			// 启动分享GUI
			oks.show(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes show the progress bar and re-run the access check whatever resultCode
		// is, so cancelling login also triggers a check.
		switch (requestCode) {
		case 9:
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(GetVideoAccess).start();
			break;
		case 10:
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(GetVideoAccess).start();
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Both analytics agents get paired onResume and onPause calls, which keeps their session
		// timing balanced.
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
