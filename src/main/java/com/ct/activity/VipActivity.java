/*
 * Runs a screen that sells three membership plans: monthly, quarterly and yearly. Each plan has a
 * quantity stepper and a buy button. When the stored flag says the user is logged in, a buy click
 * asks LoginState to check the stored token, passing the plan code 1, 2 or 3; otherwise it opens
 * the login screen. action_handler matches those codes and opens PayActivity with the plan's
 * title, price, ids and the current quantity. When the payment screen returns, the user info is
 * reloaded, and userhandler hides the progress bar afterwards.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.LoginState;
import com.cn.update.UserInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Acts as the single click listener for the back area and all nine stepper and buy buttons, and
 * tells them apart by view id in onClick.
 */
public class VipActivity extends Activity implements View.OnClickListener {

	private View layout_back;
	private ImageView iv_vip_top;
	private ImageView iv_vip_center;

	private Button bt_buy_month;
	private Button bt_buy_season;
	private Button bt_buy_year;
	private Button bt_minus_mouth;
	private Button bt_minus_season;
	private Button bt_minus_year;
	private TextView tv_show_month;
	private TextView tv_show_season;
	private TextView tv_show_year;
	private Button bt_add_mouth;
	private Button bt_add_season;
	private Button bt_add_year;

	private ProgressBar pb_loading;

	private LoginState loginState;
	private SharedPreferencesInfo spinfo;
	/**
	 * Receives the result of the login-state check; what 0 means not logged in, and 1 to 3 pick
	 * the plan that matches the code given to checkLoginState.
	 */
	Handler action_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent buyintent;
			Bundle mBundle;
			switch (msg.what) {
			case 0:
				// 用户未登录
				startActivity(new Intent(VipActivity.this, LoginActivity.class));
				Toast.makeText(VipActivity.this,
						getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT)
						.show();
				break;

			case 1:
				// 开通月卡
				buyintent = new Intent(VipActivity.this, PayActivity.class);
				mBundle = new Bundle();
				mBundle.putString("title", "月卡会员");
				mBundle.putString("price", "980.00");
				mBundle.putString("courseId", "1");
				mBundle.putString("courseType", "d");
				// The quantity is read when the message is handled, so it is whatever the stepper
				// shows at that moment, never below 1.
				mBundle.putInt("courseCount", count_month);
				mBundle.putString("from", "normal");
				buyintent.putExtras(mBundle);
				// Request code 0 is the value onActivityResult switches on to refresh user info
				// after the payment screen closes.
				startActivityForResult(buyintent, 0);
				break;

			case 2:
				// 开通季卡
				buyintent = new Intent(getApplicationContext(), PayActivity.class);
				mBundle = new Bundle();
				mBundle.putString("title", "季卡会员");
				mBundle.putString("price", "2500.00");
				mBundle.putString("courseId", "2");
				mBundle.putString("courseType", "d");
				mBundle.putInt("courseCount", count_season);
				mBundle.putString("from", "normal");
				buyintent.putExtras(mBundle);
				startActivityForResult(buyintent, 0);
				
				break;

			case 3:
				// 开通年卡
				buyintent = new Intent(getApplicationContext(), PayActivity.class);
				mBundle = new Bundle();
				mBundle.putString("title", "年卡会员");
				mBundle.putString("price", "9800.00");
				mBundle.putString("courseId", "3");
				mBundle.putString("courseType", "d");
				mBundle.putInt("courseCount", count_year);
				mBundle.putString("from", "normal");
				buyintent.putExtras(mBundle);
				startActivityForResult(buyintent, 0);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		// Registers this screen with the application object, which keeps its own record of
		// activities.
		MyApplication.getInstance().addActivity(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		// spinfo and pb_loading must exist before LoginState is built, because both the stored
		// token and the progress bar are passed to it.
		spinfo = new SharedPreferencesInfo(VipActivity.this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_vip);
		// The token given here is read once at creation; each buy click also passes a freshly
		// loaded token.
		loginState = new LoginState(VipActivity.this, pb_loading,
				spinfo.loadString("token"), action_handler);
		init();
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		iv_vip_top = (ImageView) findViewById(R.id.iv_vip_top);
		ViewGroup.LayoutParams params = iv_vip_top.getLayoutParams();
		params.width = GetApplicationMessage.screenWidth(this);
		// Keeps the banner at a 480:210 ratio of screen width; for example, a width of 1080 gives
		// 1080*210/480 = 472 after integer division.
		params.height = GetApplicationMessage.screenWidth(this) * 210 / 480;
		iv_vip_top.setLayoutParams(params);

		iv_vip_center = (ImageView) findViewById(R.id.iv_vip_center);
		ViewGroup.LayoutParams params2 = iv_vip_center.getLayoutParams();
		params2.width = GetApplicationMessage.screenWidth(this);
		params2.height = GetApplicationMessage.screenWidth(this) * 210 / 480;
		iv_vip_center.setLayoutParams(params2);

		bt_buy_month = (Button) findViewById(R.id.bt_buy_month);
		bt_buy_month.setOnClickListener(this);
		bt_buy_season = (Button) findViewById(R.id.bt_buy_season);
		bt_buy_season.setOnClickListener(this);
		bt_buy_year = (Button) findViewById(R.id.bt_buy_year);
		bt_buy_year.setOnClickListener(this);

		bt_minus_mouth = (Button) findViewById(R.id.bt_minus_mouth);
		bt_minus_mouth.setOnClickListener(this);
		bt_minus_season = (Button) findViewById(R.id.bt_minus_season);
		bt_minus_season.setOnClickListener(this);
		bt_minus_year = (Button) findViewById(R.id.bt_minus_year);
		bt_minus_year.setOnClickListener(this);

		tv_show_month = (TextView) findViewById(R.id.tv_show_month);
		tv_show_season = (TextView) findViewById(R.id.tv_show_season);
		tv_show_year = (TextView) findViewById(R.id.tv_show_year);

		bt_add_mouth = (Button) findViewById(R.id.bt_add_mouth);
		bt_add_mouth.setOnClickListener(this);
		bt_add_season = (Button) findViewById(R.id.bt_add_season);
		bt_add_season.setOnClickListener(this);
		bt_add_year = (Button) findViewById(R.id.bt_add_year);
		bt_add_year.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Purchase quantities for each plan; they start at 1 and the minus handlers clamp them so they
	 * never drop below 1.
	 */
	private int count_month = 1;
	private int count_season = 1;
	private int count_year = 1;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			this.finish();
			break;

		case R.id.bt_minus_mouth:
			// 月卡购买数量减少
			count_month--;
			if (count_month > 1) {
				bt_minus_mouth.setEnabled(true);
			} else {
				count_month = 1;
				bt_minus_mouth.setEnabled(false);
			}
			tv_show_month.setText(count_month + "");
			break;

		case R.id.bt_add_mouth:
			// 月卡购买数量增加
			count_month++;
			if (count_month > 1) {
				bt_minus_mouth.setEnabled(true);
			}
			tv_show_month.setText(count_month + "");
			break;

		case R.id.bt_buy_month:
			//开通月卡
			if (spinfo.loadBoolean("is_login")) {
				// 如果token失效，登录跳转到刷新界面
				loginState.checkLoginState(1, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(VipActivity.this, LoginActivity.class));
				Toast.makeText(VipActivity.this,
						getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT)
						.show();
			}
			break;

		case R.id.bt_minus_season:
			// 季卡购买数量减少
			count_season--;
			if (count_season > 1) {
				bt_minus_season.setEnabled(true);
			} else {
				count_season = 1;
				bt_minus_season.setEnabled(false);
			}
			tv_show_season.setText(count_season + "");

			break;

		case R.id.bt_add_season:
			// 季卡购买数量增加
			count_season++;
			if (count_season > 1) {
				bt_minus_season.setEnabled(true);
			}
			tv_show_season.setText(count_season + "");
			break;

		case R.id.bt_buy_season:
			//开通季卡
			if (spinfo.loadBoolean("is_login")) {
				// 如果token失效，登录跳转到刷新界面
				loginState.checkLoginState(2, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(VipActivity.this, LoginActivity.class));
				Toast.makeText(VipActivity.this,
						getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.bt_minus_year:
			// 年卡购买数量减少
			count_year--;
			if (count_year > 1) {
				bt_minus_year.setEnabled(true);
			} else {
				count_year = 1;
				bt_minus_year.setEnabled(false);
			}
			tv_show_year.setText(count_year + "");
			break;

		case R.id.bt_add_year:
			// 年卡购买数量增加
			count_year++;
			if (count_year > 1) {
				bt_minus_year.setEnabled(true);
			}
			tv_show_year.setText(count_year + "");

			break;

		case R.id.bt_buy_year:
			//开通年卡
			if (spinfo.loadBoolean("is_login")) {
				// 如果token失效，登录跳转到刷新界面
				loginState.checkLoginState(3, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(VipActivity.this, LoginActivity.class));
				Toast.makeText(VipActivity.this,
						getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0, sent by all three purchase launches, triggers a refresh, and it
		// does so whatever the result code or data.
		switch (requestCode) {
		case 0:
			// 支付方式选择返回
			UserInfo userinfo = new UserInfo(VipActivity.this, 
				spinfo.loadString("token"), pb_loading, userhandler);
			userinfo.getUserInfo();
			break;


		default:
			break;
		}
	}


	/**
	 * Handles the user-info reload started after payment; both outcomes hide the progress bar, and
	 * only a failure shows a message asking the user to log in again.
	 */
	Handler userhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 0:
				// 获取用户信息成功
				pb_loading.setVisibility(View.GONE);
				break;

			case 1:
				// 获取用户信息失败
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(VipActivity.this, "更新用户信息失败,请重新登录", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Both analytics agents are notified here and again in onPause, so each visit to this
		// screen is recorded between the two calls.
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
