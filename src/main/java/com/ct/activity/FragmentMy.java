/*
 * Builds the personal-center screen from values saved in SharedPreferencesInfo. Logged in, it
 * shows a header with avatar, name, balance, coin count, VIP expiry and cart badge; logged out, it
 * shows a header with a login button. onCreateView keeps one inflated view and posts init through
 * handler; init wires the click listeners and then runs UserLogin or UserLogout according to the
 * stored is_login flag. Features that need an account go through LoginState.checkLoginState with a
 * numeric code, and action_handler, which LoginState receives, maps codes 0 to 10 to screens.
 * Results from the screens come back to onActivityResult by request code, which refreshes only the
 * affected parts.
 */
package com.ct.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.configdata.SharedPreferencesInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.welrolor.POCart;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.update.LoginState;
import com.cn.update.NetworkState;
import com.cn.zxing.CaptureActivity;

import java.util.ArrayList;

/**
 * 个人中心页
 * 
 */

public class FragmentMy extends Fragment implements View.OnClickListener {
	/** 登陆状态|检查登陆状态*/
	private LoginState loginState;
	/** 个人中心Fragment对象*/
	private View fragmentview;
	/** 缓存对象*/
	private SharedPreferencesInfo spinfo;
	/** 父布局容器*/
	private ViewGroup parent;
	/** 菜单按钮*/
	private ImageButton ibt_menu_my;
	/** 扫描二维码*/
	private ImageButton ibt_scan;
	/** 登陆布局*/
	private View layout_mybar_login;
	/** 未登陆布局*/
	private View layout_mybar_logout;
	/** 背景布局*/
	private View layout_login_background;
	/** 功能布局组*/
	private View layout_sign_in, layout_exchange, layout_vip, layout_shopcart, layout_order, layout_set, layout_feedback;
	/** 用户头像*/
	private ImageView iv_face_login;
	/** 完全已付费未查看状态*/
	private ImageView iv_payed_new;
	/** 登录按钮*/
	private Button bt_login;
	/** 用户昵称*/
	private TextView tv_username;
	/** Vip标签|退出*/
	private Button bt_vip, bt_logout;
	/** 用户Vip结束时间*/
	private TextView tv_vip_end_time;
	/** 用户余额*/
	private TextView tv_money;
	/** 用户Y币*/
	private TextView tv_ycoin;
	/** 购物车中商品数量*/
	private TextView tv_cart_count;
	/** 商品列表*/
	private ArrayList<POCart> POCarts;
	/** 功能按钮组*/
	private ImageButton ibt_my_course, ibt_my_collect, ibt_my_history, ibt_my_push;
	/** 本地数据库对象*/
	private DbHelper<POCart> mCartDbHelper;
	/** 用户头像*/
	private Bitmap face_bitmap;
	
	/** 个人信息刷新*/
	public static Button bt_refresh_userinfo;
	/** 退出信息刷新*/
	public static Button bt_refresh_logout;
	/** 头像刷新*/
	public static Button bt_refresh_face;
	/** Y币刷新*/
	public static Button bt_refresh_ycoin;
	/** VIP刷新*/
	public static Button bt_refresh_vip;
	/** 余额刷新*/
	public static Button bt_refresh_money;
	
	//刷新个人中心页接口
	public interface OnPageMyRefreshListener {
		public void onPageMyRefreshed();
	}
	
	/**
	 * Runs on the thread that created the fragment, so the background avatar loader can hand its
	 * result over here before any view is touched. Case 0 is the deferred init posted from
	 * onCreateView.
	 */
	Handler handler = new Handler()	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				init();
				break;
			// Case 1 comes from get_face when a bitmap was produced. The same bitmap also goes to
			// MainActivity.refreshDisplay together with the stored login flag and name.
			case 1:
				iv_face_login.setImageBitmap(face_bitmap);
				MainActivity.refreshDisplay(spinfo.loadBoolean("is_login"), 
											spinfo.loadString("username"), 
											face_bitmap);
				break;
			// Case 2 is the failure path of get_face. It falls back to the bundled default face,
			// and MainActivity gets null instead of a bitmap.
			case 2:
				iv_face_login.setImageDrawable(getResources().getDrawable(R.drawable.userface_my214));
				MainActivity.refreshDisplay(spinfo.loadBoolean("is_login"), 
											spinfo.loadString("username"),
											null);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Handed to LoginState in onCreateView. Cases 1 to 10 match the codes that onClick passes to
	 * checkLoginState; for example, code 9 opens the scanner and code 10 opens sign-in.
	 */
	Handler action_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Case 0 resets the saved login flag to false and sends the user to LoginActivity with
			// the not-logged-in hint. The other stored user fields are left as they are.
			case 0:
				spinfo.saveBoolean("is_login", false);
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
				break;
			// Cases that use startActivityForResult pass request codes 0, 4, 3 and 2.
			// onActivityResult relies on these exact numbers, so change both places together.
			case 1:
				startActivityForResult(new Intent(getActivity(),PersonalActivity.class),0);
				break;
			case 2:
				startActivity(new Intent(getActivity(),ExchangeActivity.class));
				break;
			case 3:
				startActivityForResult(new Intent(getActivity(),PurchasedActivity.class),4);
				break;
			case 4:
				startActivity(new Intent(getActivity(),HistoryActivity.class));
				break;
			case 5:
				startActivity(new Intent(getActivity(),CollectActivity.class));
				break;
			case 6:
				startActivityForResult(new Intent(getActivity(),ShopCartActivity.class),3);
				break;
			case 7:
				startActivity(new Intent(getActivity(),OrderActivity.class));
				break;
			case 8:
				startActivity(new Intent(getActivity(),Activity_Feedback.class));
				break;
			case 9:
				Intent vt = new Intent(getActivity(),CaptureActivity.class);
				startActivity(vt);
				// Must follow startActivity so the slide animation applies to the transition that
				// was just started.
				getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				break;
			case 10:
				startActivityForResult(new Intent(getActivity(),SignInActivity.class),2);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused when the fragment's view is recreated.
		// Because of this, views and listeners survive between visits.
		if (fragmentview == null) {
			fragmentview = inflater.inflate(R.layout.fragment_my, container, false);
		}
		// A reused view may still be attached to its previous container, and Android refuses to
		// add a view that already has a parent. It is detached here before it is returned.
		parent = (ViewGroup) fragmentview.getParent();
		if(parent != null) {
			parent.removeView(fragmentview);
		}
		spinfo = new SharedPreferencesInfo(getActivity());
		ProgressBar pb_my = (ProgressBar) fragmentview.findViewById(R.id.pb_my);
		// A new LoginState is built on every view creation, capturing the token as it is stored at
		// that moment together with this fragment's progress bar and action_handler.
		loginState = new LoginState(getActivity(),pb_my,spinfo.loadString("token"),action_handler);
		// init is posted rather than called directly, so it runs after onCreateView has returned
		// the view.
		handler.sendEmptyMessage(0);
		return fragmentview;
	}
	//初始化界面
	private void init() {
		ibt_menu_my = (ImageButton) fragmentview.findViewById(R.id.ibt_menu_my);
		ibt_menu_my.setOnClickListener(this);
		ibt_scan = (ImageButton) fragmentview.findViewById(R.id.ibt_scan);
		ibt_scan.setOnClickListener(this);
		
		layout_mybar_login = fragmentview.findViewById(R.id.layout_mybar_login);
		layout_mybar_logout = fragmentview.findViewById(R.id.layout_mybar_logout);
		
		layout_login_background = fragmentview.findViewById(R.id.layout_login_background);
		layout_login_background.setOnClickListener(this);
		iv_face_login = (ImageView) fragmentview.findViewById(R.id.iv_face_login);
		iv_face_login.setOnClickListener(this);
		bt_login = (Button) fragmentview.findViewById(R.id.bt_login);
		bt_login.setOnClickListener(this);
		tv_username = (TextView) fragmentview.findViewById(R.id.tv_username);
		bt_vip = (Button) fragmentview.findViewById(R.id.bt_my_vip);
		bt_vip.setOnClickListener(this);
		
		ibt_my_course = (ImageButton) fragmentview.findViewById(R.id.ibt_my_course);
		ibt_my_course.setOnClickListener(this);
		ibt_my_collect = (ImageButton) fragmentview.findViewById(R.id.ibt_my_collect);
		ibt_my_collect.setOnClickListener(this);
		ibt_my_history = (ImageButton) fragmentview.findViewById(R.id.ibt_my_history);
		ibt_my_history.setOnClickListener(this);
		ibt_my_push = (ImageButton) fragmentview.findViewById(R.id.ibt_my_push);
		ibt_my_push.setOnClickListener(this);
		
		layout_sign_in = fragmentview.findViewById(R.id.layout_sign_in);
		layout_sign_in.setOnClickListener(this);
		ImageView hint_signin = (ImageView) fragmentview.findViewById(R.id.hint_signin);
		Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_circulation);
		hint_signin.setAnimation(mAnimation);
		mAnimation.start();
		layout_vip = fragmentview.findViewById(R.id.layout_vip);
		tv_vip_end_time = (TextView) fragmentview.findViewById(R.id.tv_vip_end_time);
		tv_money = (TextView) fragmentview.findViewById(R.id.tv_money);
		tv_ycoin = (TextView) fragmentview.findViewById(R.id.tv_ycoin);
		layout_exchange = fragmentview.findViewById(R.id.layout_exchange);
		layout_exchange.setOnClickListener(this);
		iv_payed_new = (ImageView) fragmentview.findViewById(R.id.iv_payed_new);
		// The paid-course marker stays visible until the has_run_scheduled_213 flag is true. It is
		// hidden again only from the request code 4 result.
		if (!spinfo.loadBoolean("has_run_scheduled_213")) {
			iv_payed_new.setVisibility(View.VISIBLE);
		}
		
		layout_shopcart = fragmentview.findViewById(R.id.layout_shopcart);
		layout_shopcart.setOnClickListener(this);
		layout_order = fragmentview.findViewById(R.id.layout_order);
		layout_order.setOnClickListener(this);
		layout_set = fragmentview.findViewById(R.id.layout_set);
		layout_set.setOnClickListener(this);
		layout_feedback = fragmentview.findViewById(R.id.layout_feedback);
		layout_feedback.setOnClickListener(this);
		tv_cart_count = (TextView) fragmentview.findViewById(R.id.tv_cart_count);
		bt_logout = (Button) fragmentview.findViewById(R.id.bt_logout);
		bt_logout.setOnClickListener(this);
		
		// These static fields are reassigned on every init, so they always point at the buttons of
		// the latest inflated view. A click on each one runs the matching refresh method below.
		bt_refresh_userinfo = (Button) fragmentview.findViewById(R.id.bt_refresh_userinfo);
		bt_refresh_userinfo.setOnClickListener(this);
		bt_refresh_logout = (Button) fragmentview.findViewById(R.id.bt_refresh_logout);
		bt_refresh_logout.setOnClickListener(this);
		bt_refresh_face = (Button) fragmentview.findViewById(R.id.bt_refresh_face);
		bt_refresh_face.setOnClickListener(this);
		bt_refresh_ycoin = (Button) fragmentview.findViewById(R.id.bt_refresh_ycoin);
		bt_refresh_ycoin.setOnClickListener(this);
		bt_refresh_vip = (Button) fragmentview.findViewById(R.id.bt_refresh_vip);
		bt_refresh_vip.setOnClickListener(this);
		bt_refresh_money = (Button) fragmentview.findViewById(R.id.bt_refresh_money);
		bt_refresh_money.setOnClickListener(this);
		
		// init ends by applying the saved login state, so the header layouts are always switched
		// after every listener is in place.
		if (spinfo.loadBoolean("is_login")) {
			UserLogin();
		} else {
			UserLogout();
		}
	}
	
	@Override
	public void onClick(View v) {
		// For features behind a login, the local is_login flag is checked first. Only when it is
		// true is LoginState asked with the feature's action code; otherwise LoginActivity opens
		// directly with a hint.
		switch (v.getId()) {
		case R.id.layout_sign_in://签到
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(10, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibt_menu_my://显示菜单
			MainActivity.controlMenu();
			break;
		case R.id.ibt_scan://扫一扫
			// Scanning checks connectivity before login, so an offline user only sees the network
			// hint, whatever their login state.
			NetworkState ns = new NetworkState(getActivity());
			if (ns.isNetworkConnected()) {
				if (spinfo.loadBoolean("is_login")) {
					loginState.checkLoginState(9, spinfo.loadString("token"));
				} else {
					startActivity(new Intent(getActivity(),LoginActivity.class));
					Toast.makeText(getActivity(), 
								   getResources().getString(R.string.hint_nologin),
								   Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), 
						   getResources().getString(R.string.hint_network),
						   Toast.LENGTH_SHORT).show();
			}
			break;
		// Same target as the avatar click (action code 1), except that no hint is shown when the
		// user is logged out.
		case R.id.layout_login_background:
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(1, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
			}
			break;
		case R.id.iv_face_login://头像
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(1, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
						   getResources().getString(R.string.hint_nologin),
						   Toast.LENGTH_SHORT).show();
			}
			break;
		// The VIP badge, the message screen and the settings screen open without any login check.
		case R.id.bt_my_vip://会员标识
			startActivityForResult(new Intent(getActivity(),VipActivity.class),5);
			break;
		case R.id.bt_login://立即登陆
			startActivity(new Intent(getActivity(),LoginActivity.class));
			break;
		case R.id.ibt_my_course://用户课程-其实是用户的已购课程
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(3, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibt_my_collect://用户收藏
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(5, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibt_my_history://学习历史
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(4, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibt_my_push://用户消息
			// Request code 1; onActivityResult switches FragmentMain to tab 1 when this screen
			// returns result code 10.
			startActivityForResult(new Intent(getActivity(),PushActivity.class),1);
			break;
		case R.id.layout_exchange://兑换中心
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(2, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.layout_shopcart://用户购物车
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(6, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.layout_order://用户订单
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(7, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.layout_set://用户设置
			startActivity(new Intent(getActivity(),SettingActivity.class));
			break;
		case R.id.layout_feedback://用户反馈
			if (spinfo.loadBoolean("is_login")) {
				loginState.checkLoginState(8, spinfo.loadString("token"));
			} else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
				Toast.makeText(getActivity(), 
							   getResources().getString(R.string.hint_nologin),
							   Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_logout://确认操作-退出操作
			// show is called before the window content is replaced, because AlertDialog installs
			// its own layout when it is first shown, and that layout would otherwise overwrite
			// this one.
			final AlertDialog dialog_logout = new AlertDialog.Builder(getActivity()).create();
			dialog_logout.show();
			Window window_logout= dialog_logout.getWindow();
			window_logout.setContentView(R.layout.alert_dialog_style_01);
			TextView tv_title_logout = (TextView) window_logout.findViewById(R.id.tv_title_alertdialog);
			tv_title_logout.setText(getResources().getString(R.string.set_logout));
			TextView tv_desc_logout = (TextView) window_logout.findViewById(R.id.tv_desc_alertdialog);
			tv_desc_logout.setText(getResources().getString(R.string.hint_logout_message));
			Button one_logout = (Button) window_logout.findViewById(R.id.bt_one_alertdialog);
			one_logout.setText(getResources().getString(R.string.hint_yes));
			one_logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the confirm button clears the session. The other button just dismisses
					// the dialog.
					UserLogout();
					dialog_logout.dismiss();
				}
			});
			Button two_logout = (Button) window_logout.findViewById(R.id.bt_two_alertdialog);
			two_logout.setText(getResources().getString(R.string.hint_no));
			two_logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_logout.dismiss();
				}
			});
			break;
		// Handlers for the static refresh buttons; each one reruns a single part of the display
		// from stored values.
		case R.id.bt_refresh_userinfo:
			UserLogin();
			break;
		case R.id.bt_refresh_logout:
			UserLogout();
			break;
		case R.id.bt_refresh_face:
			GetUserFace();
			break;
		case R.id.bt_refresh_ycoin:
			GetUserYCoin();
			break;
		case R.id.bt_refresh_vip:
			GetUserVipInfo();
			break;
		case R.id.bt_refresh_money:
			GetUserMoney();
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request codes come from the startActivityForResult calls in action_handler and
		// onClick. Each case reloads only what that screen could have changed.
		switch (requestCode) {
		case 0://编辑用户信息回调
			GetUserFace();
			GetUserVipInfo();
			break;
		case 1://用户通知回调
			// Only result code 10 moves to another tab; any other result from the message screen
			// is ignored.
			if (resultCode == 10) {
				FragmentMain.selectedFragment(1);
			}
			break;
		case 2://签到回调
			GetUserYCoin();
			GetUserVipInfo();
			break;
		case 3://购物车回调
			refreshShopCart();
			break;
		case 4://已购课程回调
			// The marker is hidden only once the flag has been set while the purchased screen was
			// open, and only if it is currently visible.
			if (spinfo.loadBoolean("has_run_scheduled_213") && iv_payed_new.getVisibility() == View.VISIBLE) {
				iv_payed_new.setVisibility(View.GONE);
			}
			GetUserYCoin();
			break;
		case 5://VIP回调
			GetUserVipInfo();
			break;
		default:
			break;
		}
	}
	//执行一系列登录操作
	private void UserLogin() {
		// Switches the header to the logged-in layout, then fills every part from stored values.
		// The avatar comes from a network thread; the rest is set synchronously.
		ibt_scan.setVisibility(View.VISIBLE);
		layout_mybar_login.setVisibility(View.VISIBLE);
		layout_mybar_logout.setVisibility(View.GONE);
		
		tv_username.setText(spinfo.loadString("username"));
		bt_logout.setVisibility(View.VISIBLE);
		
		GetUserFace();
		GetUserYCoin();
		GetUserMoney();
		GetUserVipInfo();
		refreshShopCart();
	}
	//获取用户头像
	private void GetUserFace() {
		new Thread(get_face).start();
	}
	
	/**
	 * Runs on a worker thread started by GetUserFace, so it only sets face_bitmap and signals
	 * handler instead of touching views.
	 */
	Runnable get_face = new Runnable(){
		@Override
		public void run() {
			// Builds the image address from the stored userdate value with the arguments 150, 150
			// and 6. The downloaded bitmap then passes through toRoundCorner with 1f.
			String face_path = GetApplicationMessage.CreatCourseImageUrl(spinfo.loadString("userdate"),150, 150, 6);
			face_bitmap = GetApplicationMessage.toRoundCorner(GetApplicationMessage.getHttpOriginalBitmap(face_path),1f);
			if (face_bitmap != null) {
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(2);
			}
		}
	};
	//获取用户Y币值
	private void GetUserYCoin() {
		// The coin text is the localized label followed directly by the stored userfen string; no
		// network call is made.
		tv_ycoin.setText(getResources().getString(R.string.my_y_coin) + spinfo.loadString("userfen"));
	}
	//获取用户余额
	private void GetUserMoney() {
		// Balance reads as label, stored usermoney value, then the currency string, all joined
		// without separators.
		tv_money.setText(getResources().getString(R.string.my_balance) + spinfo.loadString("usermoney") + getResources().getString(R.string.code_rmb));
	}
	//获取Vip会员有效期
	private void GetUserVipInfo() {
		// A GroupID equal to "5", ignoring case, selects the member badge. Any other value shows
		// the open-VIP badge and hides the expiry row.
		if (spinfo.loadString("GroupID").equalsIgnoreCase("5")) {
			bt_vip.setBackgroundResource(R.drawable.isvip);
			// When GroupID is "5" but is_login is false, the expiry row keeps whatever visibility
			// it already had.
			if (spinfo.loadBoolean("is_login")) {
				layout_vip.setVisibility(View.VISIBLE);
				String vip_end_time;
				// Only the first 10 characters of usertime are shown; a 19-character value keeps
				// characters 0 to 9, and a value of 10 or fewer is shown whole.
				if (spinfo.loadString("usertime").length() > 10) {
					vip_end_time = spinfo.loadString("usertime").substring(0, 10);
				} else {
					vip_end_time = spinfo.loadString("usertime");
				}
				tv_vip_end_time.setText(vip_end_time);
			}
		} else {
			bt_vip.setBackgroundResource(R.drawable.openvip);
			layout_vip.setVisibility(View.GONE);
		}
		
	}
	//执行退出登录操作
	private void UserLogout() {
		// Switches the header to the logged-out layout before the stored data is cleared.
		ibt_scan.setVisibility(View.GONE);
		layout_mybar_login.setVisibility(View.GONE);
		layout_mybar_logout.setVisibility(View.VISIBLE);
		bt_logout.setVisibility(View.GONE);
		
		layout_vip.setVisibility(View.GONE);
		
		refreshShopCart();
		
		//数据清除及缓存
		CookieSyncManager.createInstance(getActivity().getApplicationContext());
		CookieManager.getInstance().removeAllCookie();
		// Every per-user field is reset to an empty string, so GetUserYCoin, GetUserMoney and
		// GetUserVipInfo show blank values until the next login.
		spinfo.saveString("token", "");
		spinfo.saveString("userdate", "");
		spinfo.saveString("username", "");
		spinfo.saveString("GroupID", "");
		spinfo.saveString("usertime", "");
		spinfo.saveString("usermoney", "");
		spinfo.saveString("userfen", "");
		spinfo.saveBoolean("is_login", false);
		// Runs after is_login has become false, so it takes the logged-out branch and hides the
		// cart badge.
		refreshShopCart();
		
		// Reads back the values just cleared, so MainActivity receives false, the cleared name and
		// no avatar.
		MainActivity.refreshDisplay(spinfo.loadBoolean("is_login"), 
									spinfo.loadString("username"), 
									null);
	}
	
	//更新购物车列表
	private void refreshShopCart() {
		// The badge is shown only for a logged-in user; when logged out it is hidden without
		// touching the database.
		if (spinfo.loadBoolean("is_login")) {
			mCartDbHelper = new DbHelper<POCart>(getActivity());
			// Looks up cart rows whose userid column equals the stored userdate value, so each
			// account sees only its own items.
			POCarts = (ArrayList<POCart>) mCartDbHelper.queryForEq(POCart.class,"userid",spinfo.loadString("userdate"));
			// An empty result hides the badge; for example, three matching rows show "3".
			if (POCarts.size() == 0) {
				tv_cart_count.setVisibility(View.GONE);
			} else {
				tv_cart_count.setVisibility(View.VISIBLE);
				tv_cart_count.setText("" + POCarts.size());
			}
		} else {
			tv_cart_count.setVisibility(View.GONE);
		}
	}
}
