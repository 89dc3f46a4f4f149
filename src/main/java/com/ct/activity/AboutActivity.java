/*
 * Shows the about screen with the app version and, when the video row is tapped, fetches a video
 * list on a worker thread and opens the player with the chosen video. onCreate queues message 0 so
 * that init looks up views and attaches listeners on the main looper. A tap on the video row runs
 * initData, which starts get_data; get_data answers only through handler messages 1 or 2, which
 * hide the spinner and either launch MediaPlayActivity or toast a failure.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.cn.calnovan.JsonData;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 关于页面
 *
 */
public class AboutActivity extends Activity implements View.OnClickListener{
	private View                             layout_back,layout_about_video;//返回键
	private ProgressBar 					 pb_loading;
	private TextView                         tv_version;
	/**
	 * Replaced wholesale by get_data on each fetch, so it only ever holds the latest list, whose
	 * final entry is metadata.
	 */
	private List<Map<String, String>> list_video = new ArrayList<Map<String,String>>();
	private String about_video_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		// Views such as pb_loading stay null until message 0 is handled, since init runs here only
		// through the handler.
		handler.sendEmptyMessage(0);
	}
	
	private void init(){
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_version.setText("V" + GetApplicationMessage.getVersionName(this)); // 版本号		
		pb_loading = (ProgressBar)findViewById(R.id.pb_about);
		layout_about_video = findViewById(R.id.layout_about_video);
		layout_about_video.setOnClickListener(this);
	}
	
	protected void initData() {
		   // Without a connection only the toast appears; the spinner stays hidden and no thread
		   // starts.
		   if((new NetworkState(this)).isNetworkConnected()){
			   pb_loading.setVisibility(View.VISIBLE);			      
			   // Each tap starts a separate thread, so repeated taps can run several fetches at
			   // once.
			   new Thread(get_data).start();		   
		   }else{
			   Toast.makeText(AboutActivity.this,
						getResources().getString(R.string.hint_network),
						Toast.LENGTH_SHORT).show();
		   }			
	}
	/**
	 * Runs on a worker thread and reports only through handler: 1 opens the player, 2 shows the
	 * failure toast. Any exception, such as an empty list or an entry without "type", is
	 * printed and reported with message 2.
	 */
	Runnable get_data = new Runnable(){
		@Override
		public void run() {
			try {
				String videoId = "";
				list_video = new JsonData().getVideoInfo("http://app-host.example/app/video.json");
				// the last entry holds the list metadata, not a video
				String modifyTime = list_video.get(list_video.size() - 1).get("modified");
				// The bound stops before the metadata entry, and a later match overwrites an
				// earlier one: if entries 0 and 2 both have type "0", entry 2's resId is used.
				for(int i = 0;i < list_video.size() -1;i++){
					if(list_video.get(i).get("type").equalsIgnoreCase("0")){
						videoId = list_video.get(i).get("resId");
					}
				}
				// An empty id means no entry had type "0", which is reported as a failure just
				// like an exception.
				if(!videoId.equals(""))
					handler.obtainMessage(1, videoId).sendToTarget();
				else
					handler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
			
		}		
	};
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what)
			{
			// Message 0 comes only from onCreate, so init runs once per activity instance.
			case 0:
				init();
				break;
			case 1:
				pb_loading.setVisibility(View.GONE);
				Intent intent = new Intent(AboutActivity.this,MediaPlayActivity.class);
				about_video_id = (String) msg.obj;
				intent.putExtra("videoId", about_video_id);
				intent.putExtra("isLocalPlay", false);
				intent.putExtra("videoTitle", getResources().getString(R.string.about_video_title));
				intent.putExtra("videourl", "");
				startActivity(intent);
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AboutActivity.this,
						getResources().getString(R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}		
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layout_back:
			finish();
			break;
		case R.id.layout_about_video:
			initData();
			break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Both analytics agents get resume here and pause in onPause, so their counts stay paired.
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
