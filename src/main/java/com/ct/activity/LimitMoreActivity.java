/*
 * Lists every discounted course offer returned for hasPrice and opens LimitActivity for a tapped
 * row. onCreate builds the list over the empty data list and, if online, starts get_data on a
 * worker. get_data converts each server record into a row of display strings and posts them as
 * message 1, or posts 2 when none arrive or the call fails. The handler appends the rows to data
 * on the main thread, and the click listener reads ids from data.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.dalrotor.PriceEndtimeAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;

/**
 * 限时抢购的“更多”界面：全部限时特惠，点击进入LimitActivity
 */
public class LimitMoreActivity extends Activity implements View.OnClickListener {

	private ProgressBar pb_loading;
	private PriceEndtimeAdapter adapter;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every reply, rows or failure, ends the loading state.
			pb_loading.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				// 行在工作线程里收集，到主线程才放进列表
				data.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				adapter.refresh(data);
				break;
			case 2:
				Toast.makeText(LimitMoreActivity.this, getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	Runnable get_data = new Runnable() {
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				CourseApi courseApi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("hasPrice", true);
				ApiResponse res = courseApi.getcourseFav(kv);
				List<HashMap<String, Object>> favs = (List<HashMap<String, Object>>) res.getResult("favs");
				ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				if (favs != null) {
					for (HashMap<String, Object> fav : favs) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("id", fav.get("id").toString());
						hashmap.put("title", fav.get("title").toString());
						// 价格保留两位小数，同LimitActivity
						hashmap.put("price", getResources().getString(R.string.code_coin)
								+ Math.round(Double.parseDouble(fav.get("newPrice").toString()) * 100) / 100.0);
						// Same two-decimal rounding: an oldPrice of 99.999 gives
						// Math.round(9999.9) = 10000, divided by 100.0 = 100.0.
						hashmap.put("oldprice", getResources().getString(R.string.code_coin)
								+ Math.round(Double.parseDouble(fav.get("oldPrice").toString()) * 100) / 100.0);
						// The end time is shown as the label string followed by the server value
						// unchanged.
						hashmap.put("endtime", getResources().getString(R.string.googlecards_item_endtime) + fav.get("endtime").toString());
						hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(fav.get("id").toString(), 480, 345, 2));
						rows.add(hashmap);
					}
				}
				// An empty result is reported like a failure, with message 2.
				if (rows.size() == 0) {
					handler.sendEmptyMessage(2);
				} else {
					// Rows travel in msg.obj so data is only changed on the main thread.
					handler.obtainMessage(1, rows).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_limit_more);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();

		findViewById(R.id.layout_back).setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_limit_more);
		ListView listview = (ListView) findViewById(R.id.googlecardslv_limit_more);
		// 图片宽为屏幕的28%，高按活动图480x345的比例
		int image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		// Example: a 1080-pixel screen gives width (int) 302.4 = 302 and height 302 * 345 / 480 =
		// 217 in integer division.
		adapter = new PriceEndtimeAdapter(this, data, image_width, image_width * 345 / 480);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions past the end of data are ignored.
				if (position < data.size()) {
					Intent intent = new Intent(LimitMoreActivity.this, LimitActivity.class);
					intent.putExtra("id", data.get(position).get("id"));
					startActivity(intent);
				}
			}
		});

		// Without network nothing is fetched and the list stays empty.
		if (new NetworkState(this).isNetworkConnected()) {
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_data).start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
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
