/*
 * Base for single-screen guides: a subclass passes a layout and the id of a view inside it,
 * onCreate shows that layout and makes tapping the view close the screen, and the lifecycle hooks
 * report to analytics.
 */
package com.ct.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * 引导页的共同部分：显示引导图，点击任意处关闭
 */
public abstract class GuidanceActivity extends Activity implements View.OnClickListener {

	private final int layout_id, guidance_id;

	/**
	 * Subclasses call this from a public no-argument constructor, which Android needs in order to
	 * create the activity.
	 */
	protected GuidanceActivity(int layout_id, int guidance_id) {
		this.layout_id = layout_id;
		this.guidance_id = guidance_id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout_id);
		MyApplication.getInstance().addActivity(this);
		findViewById(guidance_id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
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
