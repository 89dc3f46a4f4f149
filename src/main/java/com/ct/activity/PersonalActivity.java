/*
 * Shows the logged-in user's profile from values saved in SharedPreferencesInfo: name, Y coins,
 * balance with a currency suffix, and membership state. The avatar is fetched on a background
 * thread started in onCreate. That thread posts the rounded bitmap, or null on failure, to a
 * main-thread Handler that hides the progress bar either way. A tap on the password entry opens
 * ModifyPasswordActivity, and back finishes.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 个人资料：头像、用户名、Y币、余额、会员状态（取自保存的用户信息），修改密码入口
 */
public class PersonalActivity extends Activity implements View.OnClickListener {

	private ProgressBar pb_loading;
	private ImageView iv_userface;
	private SharedPreferencesInfo spinfo;

	/**
	 * Created with the activity on the main thread, so messages from the worker are handled on the
	 * UI thread, where views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pb_loading.setVisibility(View.GONE);
			if (msg.obj != null) {
				iv_userface.setImageBitmap((Bitmap) msg.obj);
			}
		}
	};

	// 头像同FragmentMy：下载后做成圆形，失败时保留默认头像
	Runnable get_face = new Runnable() {
		@Override
		public void run() {
			// The image address is built from the stored user id, so the avatar follows the saved
			// login.
			String face_path = GetApplicationMessage.CreatCourseImageUrl(spinfo.loadString("userdate"), 150, 150, 6);
			Bitmap face = GetApplicationMessage.getHttpOriginalBitmap(face_path);
			// Rounding is applied only to a real bitmap, which keeps null as the failure signal
			// for the handler.
			handler.obtainMessage(0, face == null ? null : GetApplicationMessage.toRoundCorner(face, 1f)).sendToTarget();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);

		findViewById(R.id.layout_back).setOnClickListener(this);
		findViewById(R.id.layout_modification_password).setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_personal);
		iv_userface = (ImageView) findViewById(R.id.iv_userface);
		((TextView) findViewById(R.id.tv_username)).setText(spinfo.loadString("username"));
		((TextView) findViewById(R.id.tv_userycoin)).setText(spinfo.loadString("userfen"));
		((TextView) findViewById(R.id.tv_usermoney)).setText(spinfo.loadString("usermoney") + getResources().getString(R.string.code_rmb));
		// 只有GroupID为"5"是会员，显示到期日（前10位）；非会员显示开通会员的提示
		String vipstate = getResources().getString(R.string.hint_experience);
		// Any other group value, including an empty one, keeps the hint for non-members.
		if (spinfo.loadString("GroupID").equalsIgnoreCase("5")) {
			String usertime = spinfo.loadString("usertime");
			// A full "yyyy-MM-dd HH:mm:ss" value of 19 characters is cut to its 10-character date
			// part; shorter values are shown whole.
			vipstate = getResources().getString(R.string.my_vip) + " " + (usertime.length() > 10 ? usertime.substring(0, 10) : usertime);
		}
		((TextView) findViewById(R.id.tv_vipstate)).setText(vipstate);

		// The progress bar is shown before the worker starts, so the handler's hide always comes
		// after it.
		pb_loading.setVisibility(View.VISIBLE);
		new Thread(get_face).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.layout_modification_password:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		}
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
