/*
 * Splash screen: it shows the app version, enables push and analytics, and after a one-second
 * delay opens the next screen. If "has_run_216" is not stored as true, it goes to PageActivity
 * after resetting first-run, ad and wifi-only preferences. Otherwise it saves the version name and
 * opens MainActivity with "is_login" set to false.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Welcome extends Activity {

	private TextView tv_version;
	private String version_name;
	
	/**
	 * The delay is in milliseconds and is passed to postDelayed.
	 */
	private final static long SPLISH_DISPLAY_LENGTH = 1000; // 欢迎界面的显示 1秒

	private SharedPreferencesInfo spinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		MyApplication.getInstance().addActivity(this);

		//推送的设置
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(false);
		mPushAgent.enable();
		PushAgent.getInstance(this).onAppStart();

		MobclickAgent.updateOnlineConfig(this);

		version_name = GetApplicationMessage.getVersionName(this);
		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_version.setText(getResources().getString(R.string.ver)+version_name);
		
		spinfo = new SharedPreferencesInfo(this);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(!spinfo.loadBoolean("has_run_216")){
					// first_run becomes true only when "has_run" is not stored as true.
					if(!spinfo.loadBoolean("has_run")){
						spinfo.saveBoolean("first_run", true);
					}else{
						spinfo.saveBoolean("first_run", false);
					}
					spinfo.saveString("string_ad_modified", "");
					spinfo.saveBoolean("only_wifi", true);
					
					Intent topage = new Intent(Welcome.this,PageActivity.class);
					startActivity(topage);
					
				}else {
					// The version name is stored only on the MainActivity path.
					spinfo.saveString("version_name", version_name);
					Intent tomain = new Intent(Welcome.this,MainActivity.class);
					tomain.putExtra("is_login", false);
					startActivity(tomain);
				}
			}
		}, SPLISH_DISPLAY_LENGTH);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the application's exit is called as well.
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
