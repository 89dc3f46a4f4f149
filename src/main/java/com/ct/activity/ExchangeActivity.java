/*
 * Lets a user redeem a code or activate a study card, each on one page of a two-page swiper with a
 * sliding tab underline. A button click checks the input, the network and is_loading, stores the
 * trimmed input in fields, and starts one of two Runnables on a new thread. Each Runnable builds a
 * signed parameter map from stored preferences, calls the order API, and reports back by sending a
 * numbered message to the handler, which updates the UI on the main thread. Message 0 builds the
 * views, so init, initViewPager and initView run in that order once onCreate has posted it. Course
 * and combo redemptions open a chooser screen with request code 1, and its result code picks a
 * self-closing success dialog.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.order.OrderApi;

public class ExchangeActivity extends Activity implements View.OnClickListener {

	private View layout_back;
	private TextView tv_record;
	private TextView tv_tab_conversion,tv_tab_activate;
	private ViewPager vp_exchange;
	private View layout_tab_line;
	/**
	 * The underline's x position, recorded while the pager scrolls from position 0 and added as an
	 * offset when it scrolls from position 1.
	 */
	private int temp;
	private View view_conversion,view_activate;

	private EditText et_conversion;
	private Button bt_exchange;

	private EditText et_card_id,et_card_pw;
	private Button bt_activate;

	private ProgressBar pb_loading;

	/**
	 * Set true by a click that starts a request and reset by the handler case that handles the
	 * reply; while it is true, further clicks show the network hint instead of starting another
	 * thread.
	 */
	private boolean is_loading;
	private SharedPreferencesInfo spinfo;

	/**
	 * Response maps, written by the worker threads before they send a message, then read in the
	 * handler.
	 */
	private HashMap<String, Object> user_exchange;
	private HashMap<String, Object> card_activated;
	/**
	 * Index of the page on screen: 0 for redeem, 1 for activate. It decides which record screen
	 * tv_record opens.
	 */
	private int now_page = 0;

	/**
	 * The "obj" result for redeem types 2 and 3, read by handler cases 3 and 4 for the ids and
	 * count extras.
	 */
	private HashMap<String, Object> getobj;
	/**
	 * Created as an instance field on the main thread, so handleMessage runs on the main looper.
	 * The message codes are: 0 build views, 1 redeem failed, 2 points, 3 course, 4 combo, 5
	 * activation failed, 6 VIP success, 7 card used, 8 wrong card or password.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The order matters. init binds pb_loading and the tabs, and initViewPager
				// inflates view_conversion and view_activate. initView finds widgets inside those
				// inflated views, so it must run last.
				init();
				initViewPager();
				initView();
				break;
			//兑换失败
			case 1:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				String my_msg = (String) msg.obj;
				// msg.obj is null when the worker sent an empty message 1, after a failed call or
				// an exception, so a generic text is shown; otherwise the server's own msg is
				// shown.
				if(my_msg == null || my_msg.equals("")){
					Toast.makeText(ExchangeActivity.this, "界面加载失败", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ExchangeActivity.this, my_msg, Toast.LENGTH_SHORT).show();
				}
				break;
			//兑换智点
			case 2:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				et_conversion.setText(null);
				int Integral = Integer.parseInt(user_exchange.get("Integral").toString());
				AlertDialog dialog = new AlertDialog.Builder(ExchangeActivity.this).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.dialog_duihang);
				TextView tv_value = (TextView) window.findViewById(R.id.tv_value_duihuang);
				tv_value.setText(Integral+"");
				TextView tv_money = (TextView) window.findViewById(R.id.tv_money_duihuang);
				// Integer division turns points into money at ten points per unit: 250 gives 25,
				// and 255 also gives 25 because the remainder is dropped.
				tv_money.setText(",购买课程可抵"+Integral/10+"元");

				Button btn_tosee = (Button) window.findViewById(R.id.btn_tosee_duihuang);
				btn_tosee.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog's only button closes both the dialog and this activity.
						dialog.dismiss();
						finish();	
					}
				});
				dialog.setCanceledOnTouchOutside(true);
				break;
				//兑换课程
			case 3:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				et_conversion.setText(null);
				Intent tocourse = new Intent(ExchangeActivity.this, Activity_Exchang_Course.class);
				// input_code still holds the code that was sent, because it is reassigned only on
				// the next accepted click.
				tocourse.putExtra("ids", getobj.get("ids").toString());
				tocourse.putExtra("count", Integer.parseInt(getobj.get("count").toString()));
				tocourse.putExtra("code", input_code);
				// Request code 1 matches case 1 in onActivityResult, which reads the chooser's
				// result code.
				startActivityForResult(tocourse, 1);
				break;
				//兑换系统班
			case 4:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				et_conversion.setText(null);
				Intent tocombo = new Intent(ExchangeActivity.this, Activity_Exchang_Combo.class);
				tocombo.putExtra("ids", getobj.get("ids").toString());
				tocombo.putExtra("count", Integer.parseInt(getobj.get("count").toString()));
				tocombo.putExtra("code", input_code);
				startActivityForResult(tocombo, 1);
				break;
				//激活学习卡失败
			case 5:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				String my_msg2 = (String) msg.obj;
				if(my_msg2 == null || my_msg2.equals("")){
					Toast.makeText(ExchangeActivity.this, "界面加载失败", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ExchangeActivity.this, my_msg2, Toast.LENGTH_SHORT).show();
				}
				break;
				//激活VIP成功
			case 6:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				AlertDialog dialog2 = new AlertDialog.Builder(ExchangeActivity.this).create();
				dialog2.show();
				Window window2 = dialog2.getWindow();
				window2.setContentView(R.layout.alert_dialog_style_01);
				TextView tv_title2 = (TextView) window2.findViewById(R.id.tv_title_alertdialog);
				tv_title2.setText("开卡成功");
				TextView tv_desc2 = (TextView) window2.findViewById(R.id.tv_desc_alertdialog);
				tv_desc2.setText("恭喜你成为VIP用户");
				Button one2 = (Button) window2.findViewById(R.id.bt_one_alertdialog);
				one2.setText("确定");
				one2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog2.dismiss();
					}
				});
				View layout_button_middle = window2.findViewById(R.id.layout_button_middle);
				layout_button_middle.setVisibility(View.GONE);
				Button two2 = (Button) window2.findViewById(R.id.bt_two_alertdialog);
				two2.setVisibility(View.GONE);
				
				//清空输入框
				et_card_id.setText(null);
				et_card_pw.setText(null);
				// After a successful activation, the user's group id "5" is written to
				// preferences.
				spinfo.saveString("GroupID", "5");
				break;
	         //激活码已被使用
			case 7:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(ExchangeActivity.this, "该激活码已经被使用", Toast.LENGTH_SHORT).show();
				break;
          //卡号或密码错误
			case 8:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(ExchangeActivity.this, "卡号或密码错误，请检查后重试", Toast.LENGTH_SHORT).show();
				
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The redeem kind from the response's "type" field: 1 points, 2 course, 3 combo.
	 */
	private int type = 0;
	/**
	 * Runs on a worker thread started by the redeem button and reads input_code, which the click
	 * set before start().
	 */
	Runnable add_conversion = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				
				
				// The user id is stored as a string under "userdate". If it does not parse, the
				// exception goes to the catch below, which posts message 1.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("code", input_code);
				params.put("session_key", spinfo.loadString("token"));
				params.put("username", spinfo.loadString("username"));
				params.put("app_id", "100003");
				// The sign is computed from the entries already in the map, so it has to be put
				// after all of them.
				params.put("sign", baseApi.generateSignWithChinese(params));
				ApiResponse res = orderApi.UserExchange(params,spinfo.loadString("token"));

				// When actSucc is false, an empty message 1 is sent, so the generic failure text
				// appears.
				if(res.actSucc()){
					user_exchange = (HashMap<String, Object>) res.getResult("UserExchange");
					// A result of 1 means the code was accepted; any other value forwards the
					// server's msg as the text of message 1.
					if(Integer.parseInt(user_exchange.get("result").toString()) == 1){
						//兑换智点或者课程或者系统班
						type = Integer.parseInt(user_exchange.get("type").toString());
						if(type == 1){
							handler.sendEmptyMessage(2);
						}else if(type == 2){
							// getobj is assigned before the message is sent, because handler case
							// 3 (and case 4 below) reads it.
							getobj = (HashMap<String, Object>) res.getResult("obj");
							handler.sendEmptyMessage(3);
						}else if(type == 3){
							getobj = (HashMap<String, Object>) res.getResult("obj");
							handler.sendEmptyMessage(4);
						}
					}else{
						Message msg = new Message();
						msg.what = 1;
						msg.obj = user_exchange.get("msg").toString();
						handler.sendMessage(msg);
					}
				}else{
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}
	};
	/**
	 * Works like add_conversion but sends the card id and password. Result 1 posts message 6, -1
	 * posts 7, 0 posts 8, and any other value posts 5 with the server's msg. A failed call or an
	 * exception posts an empty message 5.
	 */
	Runnable add_activate = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
					
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("key", input_card_pw);
				params.put("key_id", input_card_id);
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("username", spinfo.loadString("username"));
				params.put("app_id", "100003");
				params.put("sign", baseApi.generateSignWithChinese(params));
				ApiResponse res = orderApi.CardActivated(params,spinfo.loadString("token"));

				if(res.actSucc()){
					card_activated = (HashMap<String, Object>) res.getResult("CardActivated");
					// For example, a result of "-1" fails this test and parses to -1 in the next
					// branch, which sends message 7.
					if(Integer.parseInt(card_activated.get("result").toString()) == 1){
						//提示激活成功
						handler.sendEmptyMessage(6);
					}else if(Integer.parseInt(card_activated.get("result").toString()) == -1){
						//提示该激活码已经被使用
						handler.sendEmptyMessage(7);
					}else if(Integer.parseInt(card_activated.get("result").toString()) == 0){
						//提示卡号或密码错误
						handler.sendEmptyMessage(8);
					}else{
						Message msg = new Message();
						msg.what = 5;
						msg.obj = card_activated.get("msg").toString();
						handler.sendMessage(msg);
					}
				}else{
					handler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}
	};
	/**
	 * Filled in by onActivityResult from the chooser's result code, just before the dialog shows
	 * them.
	 */
	private String result_title = "";
	private String result_desc = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		// Posting message 0 instead of calling init directly makes view setup run on a later pass
		// of the main looper, after onCreate returns.
		handler.sendEmptyMessage(0);
	}

	private void init() {
		pb_loading = (ProgressBar) findViewById(R.id.pb_exchange);
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		tv_record = (TextView) findViewById(R.id.tv_record);
		tv_record.setOnClickListener(this);
		tv_tab_conversion = (TextView) findViewById(R.id.tv_tab_conversion);
		tv_tab_conversion.setOnClickListener(this);
		tv_tab_conversion.setSelected(true);
		tv_tab_activate = (TextView) findViewById(R.id.tv_tab_activate_card);
		tv_tab_activate.setOnClickListener(this);
	}

	private void initViewPager() {
		vp_exchange = (ViewPager) findViewById(R.id.vp_exchange);
		layout_tab_line = findViewById(R.id.layout_tab_line);
		ViewGroup.LayoutParams params = layout_tab_line.getLayoutParams();
		// The underline is half the screen wide because there are two tabs; a 1080 px screen gives
		// 540 px.
		params.width = GetApplicationMessage.screenWidth(this)/2;
		layout_tab_line.setLayoutParams(params);
		LayoutInflater mLi = LayoutInflater.from(this);
		view_conversion = mLi.inflate(R.layout.activity_exchange_conversion, null);
		view_activate = mLi.inflate(R.layout.activity_exchange_activate_card, null);

		final ArrayList<View> views = new ArrayList<View>();
		views.add(view_conversion);
		views.add(view_activate);

		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Each page's key is its View itself, so identity comparison is enough.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				// Returns the same view object as its key, which keeps isViewFromObject's identity
				// check true.
				return views.get(position);
			}
		};
		vp_exchange.setAdapter(mPagerAdapter);
		vp_exchange.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					now_page = 0;
					selectedButton(arg0);
					break;
				case 1:
					now_page = 1;
					selectedButton(arg0);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// 下划线随页面滑动移动半个偏移量
				if(positionOffsetPixels!=0&&position==0){
					// The underline moves half the page offset because one tab is half as wide as
					// one page. A swipe 540 px into a 1080 px page shifts it 270 px.
					layout_tab_line.setTranslationX(positionOffsetPixels/2.0F);
					// getX includes the translation just set, so temp holds the underline's
					// current screen position.
					temp = (int) layout_tab_line.getX();
					System.out.println("temp: "+temp);
				}else if(positionOffsetPixels!=0&&position==1){
					// Scrolling from position 1 adds temp to the offset, so the underline starts
					// from the position recorded earlier.
					layout_tab_line.setTranslationX(positionOffsetPixels/2.0F+temp);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});

	}

	private void initView() {
		// These widgets live inside the pager pages, so they are looked up on the inflated views
		// rather than on the activity.
		et_conversion = (EditText) view_conversion.findViewById(R.id.et_input_conversion);
		bt_exchange = (Button) view_conversion.findViewById(R.id.bt_exchange);
		bt_exchange.setOnClickListener(this);

		et_card_id = (EditText) view_activate.findViewById(R.id.et_card_id);
		et_card_pw = (EditText) view_activate.findViewById(R.id.et_card_pw);
		bt_activate = (Button) view_activate.findViewById(R.id.bt_activate);
		bt_activate.setOnClickListener(this);


	}

	/**
	 * 改变按钮状态
	 * @param index 选中的页面
	 */
	public void selectedButton(int index){
		// Keeps exactly one tab label selected. It is called from onPageSelected, so both swipes
		// and tab clicks, which go through setCurrentItem, update the labels.
		switch (index) {
		case 0:
			tv_tab_conversion.setSelected(true);
			tv_tab_activate.setSelected(false);
			break;
		case 1:
			tv_tab_conversion.setSelected(false);
			tv_tab_activate.setSelected(true);

			break;

		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private String input_card_id,input_card_pw;
	private String input_code;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.tv_record:
			// The record screen shown depends on the current page: exchange records for page 0,
			// opened-card records for page 1.
			if(now_page == 0){
				Intent intent = new Intent(this, Activity_Record_Exchang.class);
				startActivity(intent);
			}else if(now_page == 1){
				Intent tocard = new Intent(this, Activity_Record_OpenCard.class);
				startActivity(tocard);
			}
			break;
		case R.id.tv_tab_conversion:
			vp_exchange.setCurrentItem(0);
			break;
		case R.id.tv_tab_activate_card:
			vp_exchange.setCurrentItem(1);
			break;
			//激活
		case R.id.bt_activate:
			// The text is trimmed first, so input that is only spaces counts as empty.
			if(et_card_id.getText().toString().trim().equals("")){
				Toast.makeText(this, R.string.hint_exchange_input_card_id, Toast.LENGTH_SHORT).show();
			}else if(et_card_pw.getText().toString().trim().equals("")){
				Toast.makeText(this, R.string.hint_exchange_input_card_pw, Toast.LENGTH_SHORT).show();
			}else if(new NetworkState(this).isNetworkConnected() && !is_loading){
				// The trimmed inputs go into fields that add_activate reads on its thread, so they
				// must be set before the thread starts.
				input_card_id = et_card_id.getText().toString().trim();
				input_card_pw = et_card_pw.getText().toString().trim();
				is_loading = true;
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(add_activate).start();
			}else{
				Toast.makeText(this, R.string.hint_network, Toast.LENGTH_SHORT).show();
			}
			break;
			//兑换
		case R.id.bt_exchange:
			if(et_conversion.getText().toString().trim().equals("")){
				Toast.makeText(this, R.string.hint_exchange_conversion, Toast.LENGTH_SHORT).show();
			}else if(new NetworkState(this).isNetworkConnected() && !is_loading){
				// input_code is read by add_conversion and later by handler cases 3 and 4, which
				// put it into the chooser intent.
				input_code = et_conversion.getText().toString().trim();
				is_loading = true;
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(add_conversion).start();
			}else{
				Toast.makeText(this, R.string.hint_network, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume calls here are paired with the pause calls in onPause.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes other than 2 or 3 (the chooser was left) show no dialog.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 2:
				result_title = "兑换课程成功";
				result_desc = "您可以到【"+getResources().getString(R.string.purchased)+"】查看已兑换的课程。";
				break;
			case 3:
				result_title = "兑换系统班成功";
				result_desc = "您可以到【"+getResources().getString(R.string.purchased)+"】查看已兑换的系统班课程。";
				break;
			default:
				return;
			}
			final AlertDialog dialog = new AlertDialog.Builder(ExchangeActivity.this).create();
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alertdialog);

			TextView tv_title = (TextView) window.findViewById(R.id.tv_title_dialog);
			TextView tv_des = (TextView) window.findViewById(R.id.tv_des_dialog);
			tv_title.setText(result_title);
			tv_des.setText(result_desc);
			View line = window.findViewById(R.id.ll_line_dialog);
			// The divider and both buttons are hidden, leaving just the title and the description.
			line.setVisibility(View.GONE);
			Button one = (Button) window.findViewById(R.id.btn_alertdialog_one);
			one.setVisibility(View.GONE);
			Button two = (Button) window.findViewById(R.id.btn_alertdialog_two);
			two.setVisibility(View.GONE);
			// This Handler is made on the main thread, so the dismiss runs there 3000 ms after the
			// dialog is shown.
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	dialog.dismiss();
			    }  
			}, 3000);
			break;

		default:
			break;
		}
	}

}
