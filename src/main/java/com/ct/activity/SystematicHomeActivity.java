/*
 * Hosts two tab fragments in one container and switches between them by hiding and showing, so
 * each keeps its view and state. onCreate reuses fragments the manager already holds under the
 * tags "hot" and "combo", creates only the missing ones, and always starts on the hot tab.
 * switchFragment keeps fragment_now and the tab selection in step with what is visible.
 */
package com.ct.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 系统班首页：“热门”和“套餐”两个标签，各自一个Fragment，切换时只隐藏不销毁
 */
public class SystematicHomeActivity extends FragmentActivity implements View.OnClickListener,
		FragmentSystemHot.OnSystemHotRefreshListener, FragmentSystemCombo.OnSystemComboRefreshListener {

	private TextView tv_tab_hot, tv_tab_combo;
	private Fragment fragment_hot, fragment_combo, fragment_now;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systematic_home);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();

		findViewById(R.id.layout_back).setOnClickListener(this);
		tv_tab_hot = (TextView) findViewById(R.id.tv_tab_hot);
		tv_tab_hot.setOnClickListener(this);
		tv_tab_combo = (TextView) findViewById(R.id.tv_tab_combo);
		tv_tab_combo.setOnClickListener(this);

		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the manager restores added fragments, and looking them up by tag
		// reuses them instead of adding a second copy.
		fragment_hot = fm.findFragmentByTag("hot");
		fragment_combo = fm.findFragmentByTag("combo");
		if (fragment_hot == null) {
			fragment_hot = new FragmentSystemHot();
		}
		if (fragment_combo == null) {
			fragment_combo = new FragmentSystemCombo();
		}
		fragment_now = fragment_hot;
		tv_tab_hot.setSelected(true);
		FragmentTransaction ft = fm.beginTransaction();
		// A restored hot fragment may be hidden, so it is shown; otherwise it is added with the
		// tag looked up above.
		if (fragment_hot.isAdded()) {
			ft.show(fragment_hot);
		} else {
			ft.add(R.id.fragment_container, fragment_hot, "hot");
		}
		// A restored combo fragment may have been visible; a new one stays unadded until its tab
		// is first chosen.
		if (fragment_combo.isAdded()) {
			ft.hide(fragment_combo);
		}
		ft.commit();
	}

	private void switchFragment(Fragment to) {
		// Choosing the tab already shown does nothing.
		if (to != fragment_now) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction().hide(fragment_now);
			if (to.isAdded()) {
				ft.show(to);
			} else {
				// The tag must match the one onCreate looks up, or a recreation would not find
				// this fragment.
				ft.add(R.id.fragment_container, to, to == fragment_hot ? "hot" : "combo");
			}
			ft.commit();
			fragment_now = to;
			tv_tab_hot.setSelected(to == fragment_hot);
			tv_tab_combo.setSelected(to == fragment_combo);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.tv_tab_hot:
			switchFragment(fragment_hot);
			break;
		case R.id.tv_tab_combo:
			switchFragment(fragment_combo);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSystemHotRefreshed() {

	}

	@Override
	public void onSystemComboRefreshed() {

	}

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
}
