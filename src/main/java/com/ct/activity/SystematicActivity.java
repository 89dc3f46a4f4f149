/*
 * Shows one course package: title, old and new price, course count and a list of its courses, plus
 * one of three bottom bars (unpaid, paid, vip) picked from the user's access. onCreate stores the
 * package id and posts message 0, so handler builds the views and the adapter and then starts
 * get_data on a worker thread. get_data writes the fields and the data list, then posts 1 or 2.
 * Case 1 fills the views and, for a logged-in user, starts GetVideoAccess, which posts 3, 4 or 5.
 * Buying goes through LoginState and action_handler to the pay screen, and a return from login or
 * pay runs the access query again.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.dalrotor.TeacherStudentAdapter;
import com.cn.welrolor.POCart;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.LoginState;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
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
 * 系统课程详情页面
 */
public class SystematicActivity extends Activity implements OnDismissCallback,
		View.OnClickListener {

	/** The ListView */
	private ListView listview;
	/** The Adapter */
	private TeacherStudentAdapter mGoogleCardsAdapter;
	private ProgressBar pb_loading;
	private View layout_back;
	private TextView tv_title;
	private ImageButton ibt_share;

	/**
	 * Bar for users without access. It holds the prices and the buy and add-to-cart buttons.
	 */
	private View layout_state_normal;
	private TextView tv_price_normal;
	// 原价
	private TextView tv_old_price_normal;
	private TextView tv_course_count_normal;
	private Button bt_buy, bt_addcart;

	/**
	 * Bar shown when getUserAccessType returns ACCESS_TYPE_ALLOW_BUY.
	 */
	private View layout_state_payed;
	private TextView tv_price_payed;
	// 原价
	private TextView tv_old_price_payed;
	private TextView tv_course_count_payed;

	/**
	 * Bar shown when getUserAccessType returns ACCESS_TYPE_ALLOW_VIP.
	 */
	private View layout_state_vip;

	/**
	 * Package id, taken from the launching intent's "tag" extra. It is sent to the course list
	 * query, the access query, the pay screen, the cart row and the share links.
	 */
	private String id;
	/**
	 * Set only by get_data. It is used only in the share URL.
	 */
	private String parentid;
	private String title;
	/**
	 * Course count text exactly as the server sent it. It is shown with a unit suffix and also
	 * stored in the cart row's instrName.
	 */
	private String course_count;
	/** 课程列表适配器初始化数据 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	private SharedPreferencesInfo spinfo;
	private int image_width;
	private int image_height;

	/**
	 * Both prices are rounded to two decimals in get_data and stay 0 until that succeeds.
	 */
	private double old_price = 0;

	private double price = 0;

	/**
	 * Created on the main thread without an explicit Looper, so messages posted from the worker
	 * runnables are handled on the UI thread. This is the only place their results reach the
	 * views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// Order matters. init must bind pb_loading before initData shows it, and initDalroTor
			// must create the adapter before case 1 refreshes it.
			case 0:
				init();
				initDalroTor();
				initData();
				break;

			// Reached only after get_data has filled the fields and added at least one row to
			// data.
			case 1:
				tv_old_price_normal.setText(getResources().getString(
						R.string.code_coin)
						+ old_price);
				tv_old_price_payed.setText(getResources().getString(
						R.string.code_coin)
						+ old_price);
				tv_price_normal.setText(getResources().getString(
						R.string.code_coin)
						+ price);
				tv_price_payed.setText(getResources().getString(
						R.string.code_coin)
						+ price);
				tv_course_count_normal.setText(course_count
						+ getResources().getString(R.string.code_course));
				tv_course_count_payed.setText(course_count
						+ getResources().getString(R.string.code_course));
				tv_title.setText(title);

				// Index list sent to the adapter: one entry per row, 0 to data.size()-1.
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());

				// A guest never gets an access query, so the unpaid bar is shown at once.
				if (spinfo.loadBoolean("is_login")) {
					// 获取用户权限
					new Thread(GetVideoAccess).start();
				} else {
					pb_loading.setVisibility(View.GONE);
					layout_state_normal.setVisibility(View.VISIBLE);
				}
				break;

			case 2:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(
						SystematicActivity.this,
						getResources().getString(
								R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;

			// All three bars are hidden first, so exactly one is visible afterwards. An access
			// type of 0 or 6 falls through to the unpaid bar.
			case 3:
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

			case 4:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(
						SystematicActivity.this,
						getResources().getString(
								R.string.hint_get_access_right_fail),
						Toast.LENGTH_SHORT).show();
				break;

			// Server asked for a new login. The stored flag is cleared and login opens with
			// request 9, so its return runs the access query again.
			case 5:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(
						SystematicActivity.this,
						getResources().getString(
								R.string.hint_get_access_right_fail)
								+ getResources().getString(
										R.string.hint_login_again),
						Toast.LENGTH_SHORT).show();
				spinfo.saveBoolean("is_login", false);
				startActivityForResult(new Intent(SystematicActivity.this,
						LoginActivity.class), 9);
				break;

			default:
				break;
			}
		}
	};
	private LoginState loginState;
	/**
	 * The access types; 0 and 1 are also the message codes matched in action_handler.
	 */
	private static final int ACCESS_TYPE_NOLOGIN = 0;
	private static final int ACCESS_TYPE_ALLOW_BUY = 1;
	private static final int ACCESS_TYPE_ALLOW_VIP = 5;
	private static final int ACCESS_TYPE_OTHER = 6;
	/**
	 * Passed to LoginState in init, which is constructed with it. Code 0 forces a new login, and
	 * code 1 opens PayActivity with request 10.
	 */
	Handler action_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case ACCESS_TYPE_NOLOGIN:
				spinfo.saveBoolean("is_login", false);
				startActivityForResult(new Intent(SystematicActivity.this,
						LoginActivity.class), 9);
				Toast.makeText(SystematicActivity.this,
						getResources().getString(R.string.hint_nologin),
						Toast.LENGTH_SHORT).show();
				break;

			case ACCESS_TYPE_ALLOW_BUY:
				Intent intent = new Intent(SystematicActivity.this,
						PayActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("title", title);
				// The price travels as text, for example 12.35 becomes "12.35".
				mBundle.putString("price", price + "");
				mBundle.putString("courseId", id);
				mBundle.putString("courseType", "b");
				mBundle.putString("from", "normal");
				intent.putExtras(mBundle);
				startActivityForResult(intent, 10);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Runs on a worker thread. It fills the fields and the shared data list that the adapter also
	 * holds, then hands off to handler: 1 when at least one course came back, 2 when none did. An
	 * exception is printed and also posts 2.
	 */
	Runnable get_data = new Runnable() {
		@Override
		public void run() {
			// Request setup is rebuilt on every run. The jobs result is read as one map at index
			// 0, and courses as a list.
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.courses.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);

			try {
				ActionRequest req = arh.addRequest("cos.courseJob.jobCourseList");
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("jobIds", id);
				req.addParam("qry", kv);
				arh.execute();
				ActionResponse res = req.response();

				Map<String, Object> map_all = res.getResult("jobs").getMap(0);
				parentid = map_all.get("parentId").toString();
				title = map_all.get("name").toString();
				// The cast applies to the rounded long before the division, so decimals survive.
				// For example, 12.3456 becomes 1234.56, rounds to 1235, and ends as 12.35.
				old_price = (double) Math
						.round(Double.parseDouble(map_all.get("oldPrice")
								.toString()) * 100) / 100;
				price = (double) Math.round(Double.parseDouble(map_all.get(
						"newPrice").toString()) * 100) / 100;
				course_count = map_all.get("courseNum").toString();

				ActionResult rsVersions = res.getResult("courses");
				// Each course becomes a map of text values keyed id, title, teacher, student,
				// path. The student value carries the localized people unit.
				for (int i = 0; i < rsVersions.count(); i++) {
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("id", rsVersions.getMap(i).get("courseId")
							.toString());
					hashmap.put("title", rsVersions.getMap(i).get("title")
							.toString());
					hashmap.put("teacher", rsVersions.getMap(i)
							.get("instrName").toString());
					hashmap.put("student", rsVersions.getMap(i).get("views")
							.toString() + getResources().getString(R.string.unit_people));
					hashmap.put("path", GetApplicationMessage
							.CreatCourseImageUrl(
									rsVersions.getMap(i).get("courseId")
											.toString(), 353, 279, 1));
					// Rows are appended to the same list the adapter holds. A second run without
					// clearing data would add to the rows already there.
					data.add(hashmap);
				}
				if (data.size() == 0) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}

		}
	};

	private int video_access = 0;
	private int video_access_code = 10000;
	private String video_access_msg = "";
	/**
	 * Runs on a worker thread and writes video_access, video_access_code and video_access_msg,
	 * which getUserAccessType later reads on the UI thread.
	 */
	Runnable GetVideoAccess = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {
				CourseApi courseapi = (CourseApi) baseApi
						.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// userdate must hold an integer string. A parse failure lands in the catch, which
				// only prints, so no message is posted.
				params.put("userid",
						Integer.parseInt(spinfo.loadString("userdate")));
				params.put("tid", id);
				params.put("from", 1);
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "YOUR_APP_ID");

				// 获取签名
				orderApi.setSign(params);

				ApiResponse res = courseapi.GetPackagesVideoAccess(params,
						spinfo.loadString("token"));
				// A null response posts 4, the access-right failure toast.
				if (res == null) {
					handler.sendEmptyMessage(4);
				} else {
					if (res.actSucc()) {
						// 填充数据
						HashMap<String, Object> videoAccessList = (HashMap<String, Object>) res
								.getResult("PackagesVideoAccess");
						// When the call fails or the map is absent, the three fields keep their
						// earlier values; on a first run these are 0 and 10000.
						if (videoAccessList != null) {
							Log.v("videoAccessList", videoAccessList.toString());
							video_access_msg = videoAccessList.get("msg")
									.toString();
							video_access = (Integer) videoAccessList
									.get("result");
							video_access_code = (Integer) videoAccessList
									.get("code");
						}
					}
					// Decision on the values above. result 0 with code 10009 posts 5 (login
					// again), any other code posts 3. result 1 posts 3. Any other result, for
					// example 2, posts 4.
					if (video_access == 0) {
						if (video_access_code == 10009) {
							handler.sendEmptyMessage(5);// 提示重新登录
						} else {
							// 不允许观看状态
							handler.sendEmptyMessage(3);
						}
					} else if (video_access == 1) {
						// 允许观看状态
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(4);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private ArrayList<POCart> POCarts;
	DbHelper mCartDbHelper;
	private POCart pcart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systematic);
		MyApplication.getInstance().addActivity(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		spinfo = new SharedPreferencesInfo(this);
		// Read before message 0 is posted, so get_data and every click already have the package
		// id.
		id = getIntent().getStringExtra("tag");

		// The rest of the setup runs when the handler takes message 0, after onCreate has
		// returned.
		handler.sendEmptyMessage(0);
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		ibt_share = (ImageButton) findViewById(R.id.ibt_share);
		ibt_share.setOnClickListener(this);

		pb_loading = (ProgressBar) findViewById(R.id.pb_systematic);
		// 用户登录状态检测
		loginState = new LoginState(this, pb_loading, spinfo
				.loadString("token"), action_handler);

		// 状态一：未付款
		layout_state_normal = findViewById(R.id.layout_state_normal);
		tv_price_normal = (TextView) findViewById(R.id.tv_price_normal);
		tv_old_price_normal = (TextView) findViewById(R.id.tv_old_price_normal);
		// Old prices are drawn struck through. The flag is added to the paint's existing flags.
		tv_old_price_normal.getPaint().setFlags(
				tv_old_price_normal.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tv_course_count_normal = (TextView) findViewById(R.id.tv_course_count_normal);
		bt_buy = (Button) findViewById(R.id.bt_buy);
		bt_addcart = (Button) findViewById(R.id.bt_addcart);
		bt_buy.setOnClickListener(this);
		bt_addcart.setOnClickListener(this);
		// 状态二：已付款
		layout_state_payed = findViewById(R.id.layout_state_payed);
		tv_price_payed = (TextView) findViewById(R.id.tv_price_payed);
		tv_old_price_payed = (TextView) findViewById(R.id.tv_old_price_payed);
		tv_old_price_payed.getPaint().setFlags(
				tv_old_price_payed.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tv_course_count_payed = (TextView) findViewById(R.id.tv_course_count_payed);
		// 状态三：专属vip
		layout_state_vip = findViewById(R.id.layout_state_vip);
	}

	private void initDalroTor() {

		listview = (ListView) findViewById(R.id.googlecardslv_systematic);
		// Card image size comes from screen width. For example, a width of 1080 gives 302 px wide
		// and (int)(302*0.76) = 229 px high.
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * (0.76));
		mGoogleCardsAdapter = new TeacherStudentAdapter(SystematicActivity.this, data, image_width, image_height);
		// The card adapter is wrapped twice, swipe-dismiss then swing-in animation, and the list
		// views only the outer wrapper. Dismiss callbacks go to this activity's empty onDismiss.
		SwipeDismissAdapter mSwipeDismissAdapter = new SwipeDismissAdapter(mGoogleCardsAdapter,
						(OnDismissCallback) this);
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mSwipeDismissAdapter);
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past data's size are ignored, so data.get never goes out of
				// range.
				if (position < data.size()) {
					Intent intent = new Intent(SystematicActivity.this,
							DetailActivity.class);
					intent.putExtra("id",
							data.get(position).get("id").toString());
					startActivity(intent);
				}
			}
		});
		// At this point data is usually still empty, so this adds no indices; case 1 adds them
		// later.
		mGoogleCardsAdapter.addAll(getItems());
	}

	/**
	 * 按数据条数生成列表项索引
	 * 
	 * @return 从0开始的列表项索引
	 */
	private ArrayList<Integer> getItems() {
		// For example, three rows in data give [0, 1, 2].
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {

	}

	private void initData() {

		NetworkState networkstate = new NetworkState(this);
		// Offline, only a toast is shown and the progress bar stays as the layout has it. No fetch
		// starts.
		if (networkstate.isNetworkConnected()) {
			// 联网获取最新数据信息
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_data).start();
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取当前用户的权限1：可购买，5：专属vip
	 */
	public int getUserAccessType() {
		// The starting value is always replaced. For a logged-in user, GroupID "5" gives 5
		// whatever video_access is; otherwise video_access 1 gives 1 and anything else gives 6.
		int result = ACCESS_TYPE_ALLOW_BUY;
		if (spinfo.loadBoolean("is_login")) {// 已经登录
			// 判断用户专属vip权限
			if (spinfo.loadString("GroupID").equalsIgnoreCase("5")) // 专属vip
			{
				result = ACCESS_TYPE_ALLOW_VIP;
			} else if (video_access == 1) // 可购买
			{
				result = ACCESS_TYPE_ALLOW_BUY;
			} else {
				result = ACCESS_TYPE_OTHER;
			}
		} else {
			result = ACCESS_TYPE_NOLOGIN;
		}
		return result;
	}

	public void addShoppingCart() {
		// Login starts without a request code here, so returning from it triggers no access query.
		if (!spinfo.loadBoolean("is_login")) {
			startActivity(new Intent(SystematicActivity.this,
					LoginActivity.class));
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.hint_nologin),
					Toast.LENGTH_SHORT).show();
		} else {
			mCartDbHelper = new DbHelper<POCart>(this.getApplicationContext());

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("userid", spinfo.loadString("userdate"));
			map.put("title", title);
			// Duplicate check is by user id and title, not course id. A matching row shows the
			// failure toast and writes nothing.
			ArrayList<POCart> currCart = (ArrayList<POCart>) mCartDbHelper
					.queryForEq(POCart.class, map);
			if (currCart.size() > 0) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.hint_addshopcart_fail),
						Toast.LENGTH_SHORT).show();
			} else {
				pcart = new POCart();
				pcart.imgPath = GetApplicationMessage
						.CreatCourseImageUrl(id, 182, 152, 3);
				pcart.userid = spinfo.loadString("userdate");
				pcart.title = title;
				// The cart row's instrName field holds the course count text.
				pcart.instrName = course_count;
				pcart.price = price + "";
				pcart.courseType = "b";
				pcart.courseId = id;
				mCartDbHelper.create(pcart);
				POCarts = (ArrayList<POCart>) mCartDbHelper
						.queryForAll(POCart.class);
				int size = POCarts.size();
				Toast.makeText(
						this,
						getResources().getString(
								R.string.hint_addshopcart_success),
						Toast.LENGTH_SHORT).show();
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
			// 跳转购买界面
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(1, spinfo
						.loadString("token"));
			} else {
				startActivityForResult(new Intent(SystematicActivity.this,
						LoginActivity.class), 9);
				Toast.makeText(SystematicActivity.this,
						getResources().getString(R.string.hint_nologin),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibt_share:
			// 分享
			ShareSDK.initSDK(this);

			OnekeyShare oks = new OnekeyShare();
			// 关闭sso授权
			oks.disableSSOWhenAuthorize();
			oks.setTitle(title);
			oks.setTitleUrl("http://www.courses.example/performance/list-" + id);
			oks.setText(title + "\n" + "http://www.courses.example/performance/list-" + id);
			// The mobile share URL uses parentid, which only a successful get_data sets.
			oks.setUrl("http://m.courses.example/gangwei-" + parentid
					+ "/setMeal-" + id);
			oks.setComment("示例网-提升你的职场能力");
			oks.setSite(getResources().getString(R.string.app_name));
			oks.setSiteUrl("http://www.courses.example");
			oks.setImageUrl(GetApplicationMessage
					.CreatCourseImageUrl(id, 182, 152, 3));
			oks.show(this);
			break;
		case R.id.bt_addcart:
			// 加入购物车,并toast提示
			addShoppingCart();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentResult) {
		super.onActivityResult(requestCode, resultCode, intentResult);
		// Both returns run the access query again whatever resultCode is. Other request codes are
		// ignored.
		switch (requestCode) {
		case 9:// 登录页面返回
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(GetVideoAccess).start();
			break;
		case 10:// 付款页面返回
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(GetVideoAccess).start();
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
		// Page tracking is paired: each resume call here has a matching pause call in onPause.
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
