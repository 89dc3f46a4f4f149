/*
 * Acts as a bottom-tab shell that shows one of three child fragments (Home, Download, My) in
 * fragment_container. A fourth tab, Ask, opens AskHomeActivity instead. The children live in a map
 * keyed by name and are swapped by hiding the current one and showing or adding the target, while
 * str_fragment_key tracks which one is visible. now_flag and the tab buttons are static, so
 * selectedFragment can switch tabs from outside by simulating a click. Choosing My also clears a
 * one-time badge and starts a user-info request whose replies reach userhandler and trigger
 * FragmentMy's refresh buttons.
 */
package com.ct.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cn.configdata.SharedPreferencesInfo;
import com.cn.update.UserInfo;

import java.util.HashMap;

public class FragmentMain extends Fragment implements View.OnClickListener, FragmentHome.OnPageHomeRefreshListener, FragmentMy.OnPageMyRefreshListener {
	
	private View fragmentview;
	private ViewGroup parent;
	
	private static Button bt_tab_home;
	private static Button bt_tab_download;
	private static Button bt_tab_my;
	private static Button bt_tab_ask;
	private ImageView tv_message_person;
	// 当前选中的标签：1首页，2下载，3我
	public static int now_flag = 1;
	/**
	 * Holds the currently selected tab button so that selectButton can unmark it. It must be
	 * non-null before any selectButton call.
	 */
	private Button bt_last = null;
	
	private HashMap<String, Fragment> fragments;
	/**
	 * Key of the visible child in fragments; every switch uses it as the "from" side.
	 */
	private String str_fragment_key = "Home";
	
	private SharedPreferencesInfo spinfo;  // 个人信息
	
	public interface OnPageMainRefreshListener {
		public void onPageMainRefreshed();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (fragmentview == null) {
			fragmentview = inflater.inflate(R.layout.fragment_main, container, false);
		}
		
		parent = (ViewGroup) fragmentview.getParent();
		if (parent != null) {
			parent.removeView(fragmentview);
		}
		spinfo = new SharedPreferencesInfo(getActivity());
		
		// initTab must run first, because it sets bt_last, which the selectButton calls inside
		// initFragment dereference.
		initTab();
		initFragment();
		
		return fragmentview;
	}
	
	private void initTab() {
		// 底部标签栏
		bt_tab_home = (Button) fragmentview.findViewById(R.id.bt_home);
		bt_tab_download = (Button) fragmentview.findViewById(R.id.bt_download);
		bt_tab_my = (Button) fragmentview.findViewById(R.id.bt_my);
		bt_tab_ask = (Button) fragmentview.findViewById(R.id.bt_ask);
		bt_last = bt_tab_home;
		bt_tab_home.setOnClickListener(this);
		bt_tab_download.setOnClickListener(this);
		bt_tab_my.setOnClickListener(this);
		bt_tab_ask.setOnClickListener(this);
				
		// 未读提示
		tv_message_person = (ImageView) fragmentview.findViewById(R.id.tv_message_person);
		// The badge stays visible until the My tab is first tapped, which saves has_run_213 as
		// true.
		if (!spinfo.loadBoolean("has_run_213")) {
			tv_message_person.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_home:
			now_flag = 1;
			selectButton(1);
			switchFragment(fragments.get(str_fragment_key), fragments.get("Home"), "Home");
			break;
		case R.id.bt_download:
			now_flag = 2;
			selectButton(2);
			switchFragment(fragments.get(str_fragment_key), fragments.get("Download"), "Download");
			break;
		case R.id.bt_ask:
			Intent intent_askhome = new Intent(getActivity(), AskHomeActivity.class);
			intent_askhome.putExtra("to", "new");
			startActivity(intent_askhome);
			break;
		case R.id.bt_my:
			if (!spinfo.loadBoolean("has_run_213")) {
				spinfo.saveBoolean("has_run_213", true);
				tv_message_person.setVisibility(View.GONE);
			}
			now_flag = 3;
			selectButton(3);
			// The refresh runs only when My was already added, that is, on later visits; on the
			// first visit switchFragment below adds it. With no stored token, the login flag is
			// cleared and FragmentMy's logout refresh is clicked. Otherwise user info is requested
			// and its reply arrives at userhandler.
			if(fragments.get("My").isAdded()){
				if(spinfo.loadString("token").equals("")){
					spinfo.saveBoolean("is_login", false);
					FragmentMy.bt_refresh_logout.performClick();
				} else {
					UserInfo userinfo = new UserInfo(getActivity(), spinfo.loadString("token"), userhandler);
					userinfo.getuserInfoBack();
				}
			}
			switchFragment(fragments.get(str_fragment_key), fragments.get("My"), "My");
			break;
		}
	}
	
	// 我
	@Override
	public void onPageMyRefreshed() {
		
	}
	// 主页
	@Override
	public void onPageHomeRefreshed() {
		
	}

	private void initFragment() {
		if (fragments == null) {
			fragments = new HashMap<String, Fragment>();
			// A fragment the manager already holds is found by its class-name tag, which is the
			// same tag used when adding it, so no second copy is created.
			fragments.put("Home", findOrInstantiate(FragmentHome.class.getName()));
			fragments.put("Download", findOrInstantiate(FragmentDownload.class.getName()));
			fragments.put("My", findOrInstantiate(FragmentMy.class.getName()));
		}
		String[] keys = {"Home", "Download", "My"};
		// The first child that is added and not hidden decides the current tab, so a restored
		// state keeps its tab. If Download is visible, for example, str_fragment_key becomes
		// "Download" and now_flag becomes 2. If no child is visible, Home is added and selected.
		for (int i = 0; i < keys.length; i++) {
			Fragment f = fragments.get(keys[i]);
			if (f.isAdded() && !f.isHidden()) {
				str_fragment_key = keys[i];
				now_flag = i + 1;
				selectButton(now_flag);
				return;
			}
		}
		str_fragment_key = "Home";
		now_flag = 1;
		selectButton(1);
		addFragment(fragments.get("Home"));
	}
	
	private Fragment findOrInstantiate(String className) {
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(className);
		return f != null ? f : Fragment.instantiate(getActivity(), className);
	}
	
	private void addFragment(Fragment fragment) {
		getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, fragment.getClass().getName()).commit();
	}
	
	// Fragment切换方法
	public void switchFragment(Fragment from, Fragment to, String key) {
		// Switching to the fragment already shown does nothing. A child not yet added is added
		// under its class-name tag, which findOrInstantiate relies on; one already added is only
		// shown, so its state is kept.
		if (from != to) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			if (!to.isAdded()) {
				transaction.hide(from).add(R.id.fragment_container, to, to.getClass().getName()).commit();
			} else {
				transaction.hide(from).show(to).commit();
			}
			str_fragment_key = key;
		}
	}
	
	/**
	 * Static, so callers without this instance can switch tabs; it goes through performClick, so
	 * onClick runs the same path. Counts outside 1 to 3 do nothing, and the static buttons must
	 * already be set by initTab.
	 */
	public static void selectedFragment(int count) {
		switch (count) {
		case 1:
			if (now_flag != 1) {
				bt_tab_home.performClick();
			}
			break;
		case 2:
			if (now_flag != 2) {
				bt_tab_download.performClick();
			}
			break;
		case 3:
			if (now_flag != 3) {
				bt_tab_my.performClick();
			}
			break;
		}
    }
	
    // 选中Button切换
	public void selectButton(int i) {
		// A value outside 1 to 3 leaves bt_last unchanged, so that same button is marked selected
		// again.
		bt_last.setSelected(false);
		switch (i) {
		case 1:
			bt_last = bt_tab_home;
			break;
		case 2:
			bt_last = bt_tab_download;
			break;
		case 3:
			bt_last = bt_tab_my;
			break;
		}
		bt_last.setSelected(true);
	}
	
	// 用户信息设置
			Handler userhandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Message 0 clicks FragmentMy's user-info refresh, and message 1 clicks its
					// coin, vip and money refreshes. Each acts only when My is added and is_login
					// is true.
					switch (msg.what) {
					case 0:
						if (fragments.get("My").isAdded()) {
							if (spinfo.loadBoolean("is_login")) {
								FragmentMy.bt_refresh_userinfo.performClick();
							}
						}
						break;
					case 1:
						if (fragments.get("My").isAdded()) {
							if (spinfo.loadBoolean("is_login")) {
								FragmentMy.bt_refresh_ycoin.performClick();
								FragmentMy.bt_refresh_vip.performClick();
								FragmentMy.bt_refresh_money.performClick();
							}
						}
						break;
					}
				}
			};
}
