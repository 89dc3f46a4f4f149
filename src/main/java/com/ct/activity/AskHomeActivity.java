/*
 * Hosts two tab fragments, Ask and New, in one container, and swaps between them by hiding one and
 * showing or adding the other. The Intent picks the starting tab and search mode, and fragments
 * found by tag after recreation are reused. Static buttons, now_flag and the search fields let
 * other classes read the current tab or switch it through selectedFragment. The back and write
 * actions defer to static views of FragmentAsk when that fragment is added.
 */
package com.ct.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;

public class AskHomeActivity extends FragmentActivity implements View.OnClickListener,FragmentAsk.OnPageAskRefreshListener, FragmentNew.OnPageNewRefreshListener {
	/**
	 * Set from the Intent in initFragment; search_key is only replaced when search is true.
	 */
	public static boolean is_search = false;
	public static String search_key = "";
	private ImageButton ibt_back, ibt_write;

	SharedPreferencesInfo spinfo;

	public static Button bt_tab_ask, bt_tab_new;
	private Button bt_last = null;

	private HashMap<String, Fragment> fragments;
	/**
	 * Key of the fragment now shown; switchFragment uses it as the fragment to hide.
	 */
	private String str_fragment_key = "Ask";
	/**
	 * 1 means the Ask tab and 2 the New tab.
	 */
	public static int now_flag = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_home);

		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);

		// init and initFragment run from the message queue, after onCreate has returned.
		handler.sendEmptyMessage(0);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initFragment();
				break;
			default:
				break;
			}
		}
	};

	private void init() {
		ibt_back = (ImageButton) findViewById(R.id.ibt_back);
		ibt_back.setOnClickListener(this);
		ibt_write = (ImageButton) findViewById(R.id.ibt_write);
		ibt_write.setOnClickListener(this);
		
		bt_tab_ask = (Button) findViewById(R.id.bt_tab_ask);
		bt_tab_ask.setOnClickListener(this);
		bt_last = bt_tab_ask;
		
		bt_tab_new = (Button) findViewById(R.id.bt_tab_new);
		bt_tab_new.setOnClickListener(this);
	}

	private void initFragment() {
		fragments = new HashMap<String, Fragment>();
		// Tags are class names, the same ones addFragment and switchFragment use, so fragments the
		// system restored are reused instead of being added twice.
		Fragment restoredAsk = getSupportFragmentManager().findFragmentByTag(FragmentAsk.class.getName());
		Fragment restoredNew = getSupportFragmentManager().findFragmentByTag(FragmentNew.class.getName());
		fragments.put("Ask", restoredAsk != null ? restoredAsk : Fragment.instantiate(this,FragmentAsk.class.getName()));
		fragments.put("New", restoredNew != null ? restoredNew : Fragment.instantiate(this,FragmentNew.class.getName()));
		
		String to = getIntent().getStringExtra("to");
		is_search = getIntent().getBooleanExtra("search", false);
		
		if (is_search) search_key = getIntent().getStringExtra("search_key");

		// After recreation Ask is chosen when it exists and is not hidden; otherwise New is
		// chosen.
		if (restoredAsk != null || restoredNew != null) {
			if (restoredAsk != null && !restoredAsk.isHidden()) {
				str_fragment_key = "Ask";
				now_flag = 1;
				selectButton(1);
			} else {
				str_fragment_key = "New";
				now_flag = 2;
				selectButton(2);
			}
		} else if (to.equals("ask")) {
			str_fragment_key = "Ask";
			now_flag = 1;
			selectButton(1);
			addFragment(fragments.get("Ask"));
		} else if (to.equals("new")) {
			str_fragment_key = "New";
			now_flag = 2;
			selectButton(2);
			addFragment(fragments.get("New"));
		}
	}

	private void addFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_container, fragment, fragment.getClass().getName()).commit();
	}

	/**
	 * When the target is not yet added it is added, otherwise shown; the key changes only when the
	 * two fragments differ.
	 */
	public void switchFragment(Fragment from, Fragment to, String key) {
		if (from != to) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (!to.isAdded()) {
				ft.hide(from).add(R.id.fragment_container, to, to.getClass().getName()).commit();
			} else {
				ft.hide(from).show(to).commit();
			}
			str_fragment_key = key;
		}
	}

	// 跳转
	public static void selectedFragment(int count) {
		if (bt_tab_ask == null || bt_tab_new == null)
			return;
		switch (count) {
		case 1:
			if (now_flag != 1)
				bt_tab_ask.performClick();
			break;
		case 2:
			if (now_flag != 2)
				bt_tab_new.performClick();
			break;
		}
	}

	// 标签颜色改变
	public void selectButton(int i) {
		// bt_last must already be set, which init does; a value other than 1 or 2 selects the
		// previous button again.
		bt_last.setSelected(false);
		switch (i) {
		case 1:
			bt_last = bt_tab_ask;
			break;
		case 2:
			bt_last = bt_tab_new;
			break;
		}
		bt_last.setSelected(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// When the Ask content is hidden, the key clears FragmentAsk's input and is
				// consumed instead of closing the screen.
				if (!fragments.get("Ask").isAdded()) {
					finish();
				} else {
					if (FragmentAsk.layout_ask_home_content.getVisibility() == View.GONE) {
						FragmentAsk.ibt_clear_input.performClick();
						return true;
					} else {
						finish();
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibt_back:
			if (!fragments.get("Ask").isAdded()) {
				finish();
			} else {
				if (FragmentAsk.layout_ask_home_content.getVisibility() == View.GONE) {
					FragmentAsk.ibt_clear_input.performClick();
				} else {
					finish();
				}
			}
			break;
		case R.id.ibt_write:
			if (spinfo.loadBoolean("is_login")) {
				Intent intent = new Intent(this, AskWriteActivity.class);
				startActivityForResult(intent, 0);
			} else {
				// On the Ask tab the logout layout of FragmentAsk is clicked without checking that
				// Ask is added; on the New tab it is clicked only when Ask is added, otherwise the
				// login screen opens.
				if (now_flag == 1) {
					FragmentAsk.layout_logout_ask.performClick();
				} else {
					if (fragments.get("Ask").isAdded()) {
						FragmentAsk.layout_logout_ask.performClick();
					} else {
						Intent intent_login = new Intent(this,LoginActivity.class);
						startActivity(intent_login);
					}
				}
			}
			break;
		case R.id.bt_tab_ask:
			now_flag = 1;
			selectButton(1);
			switchFragment(fragments.get(str_fragment_key),fragments.get("Ask"), "Ask");
			break;
		case R.id.bt_tab_new:
			now_flag = 2;
			selectButton(2);
			switchFragment(fragments.get(str_fragment_key),fragments.get("New"), "New");
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageAskRefreshed() {
		
	}

	@Override
	public void onPageNewRefreshed() {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Result code 11 from the write screen opens the detail screen for the returned id.
			if (resultCode == 11) {
				Intent intent = new Intent(AskHomeActivity.this,
						AskDetailActivity.class);
				intent.putExtra("id", data.getStringExtra("id"));
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/* 友盟+百度统计 */
	@Override
	public void onResume() {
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static buttons only when they belong to this instance, so a newer instance
		// keeps its buttons.
		if (bt_tab_ask != null && bt_tab_ask.getContext() == this) {
			bt_tab_ask = null;
			bt_tab_new = null;
		}
	}
}
