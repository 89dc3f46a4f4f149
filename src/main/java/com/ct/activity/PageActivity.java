/*
 * Shows a three-page introduction in a ViewPager, with a row of dots marking the current page and
 * a button replacing the dots on the last page. Both the initial page and every later page change
 * go through showPage, which keeps the dots and the button in step. Tapping the button records
 * that the introduction has run, stores the current version name, and opens the main screen as not
 * logged in. Back from here exits the whole application.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 首次运行的介绍页，最后一页进入主界面
 */
public class PageActivity extends Activity implements View.OnClickListener {

	/**
	 * The page count comes from this array, and showPage assumes it matches the three dot views in
	 * points.
	 */
	private static final int[] PAGE_LAYOUTS = { R.layout.activity_page_01, R.layout.activity_page_02, R.layout.activity_page_03 };

	private View layout_point_bar, layout_page_button;
	private ImageView[] points;

	private SharedPreferencesInfo spinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);

		layout_point_bar = findViewById(R.id.layout_point_bar);
		layout_page_button = findViewById(R.id.layout_page_button);
		layout_page_button.setOnClickListener(this);
		points = new ImageView[] { (ImageView) findViewById(R.id.page0), (ImageView) findViewById(R.id.page1),
				(ImageView) findViewById(R.id.page2) };

		ViewPager vp_page = (ViewPager) findViewById(R.id.vp_page);
		vp_page.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGE_LAYOUTS.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Inflated without attaching so the page is added exactly once below; returning
				// the view itself lets isViewFromObject compare by identity.
				View page = getLayoutInflater().inflate(PAGE_LAYOUTS[position], container, false);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vp_page.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// The change listener does not report the page shown at start, so the first page is marked
		// directly.
		showPage(0);
	}

	// 圆点标出当前页；最后一页以按钮代替圆点
	private void showPage(int position) {
		for (int i = 0; i < points.length; i++) {
			points[i].setImageResource(i == position ? R.drawable.page_now : R.drawable.page);
		}
		// With three pages only position 2 counts as last; there the dot bar is hidden and the
		// button shown, and on other pages the reverse.
		boolean last = position == PAGE_LAYOUTS.length - 1;
		layout_point_bar.setVisibility(last ? View.GONE : View.VISIBLE);
		layout_page_button.setVisibility(last ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// 介绍页只显示一次
		spinfo.saveBoolean("has_run_216", true);
		// The version name is saved with the run flag, tying the stored state to the installed
		// version.
		spinfo.saveString("version_name", GetApplicationMessage.getVersionName(this));
		Intent tomain = new Intent(PageActivity.this, MainActivity.class);
		tomain.putExtra("is_login", false);
		startActivity(tomain);
		// Finishing removes the introduction from the back stack, so Back from the main screen
		// cannot return to it.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.getInstance().exit();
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
