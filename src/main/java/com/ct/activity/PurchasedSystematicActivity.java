/*
 * Lists the courses inside a purchased systematic class or time-limited offer and opens the course
 * plan on tap. onCreate sets up the list and, only when the network is connected, starts a worker.
 * The worker calls the order API, turns list.Items into row maps and posts them to a main-thread
 * Handler. The handler appends the rows to the shared data list and refreshes the adapter, or
 * shows a failure toast when the reply is empty or anything fails. The data list is written only
 * on the main thread, where the click listener also reads it.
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
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.dalrotor.TeacherEndtimeAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.order.OrderApi;

/**
 * 已购系统班（jobid）或限时特惠（thid）包含的课程，点击进入课程计划
 */
public class PurchasedSystematicActivity extends Activity implements View.OnClickListener {

	private ProgressBar pb_loading;
	private TeacherEndtimeAdapter adapter;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private SharedPreferencesInfo spinfo;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pb_loading.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				// Rows are appended rather than replacing data, which the adapter and the click
				// listener share; the worker starts once per onCreate, so rows are not doubled.
				data.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				adapter.refresh(data);
				break;
			case 2:
				Toast.makeText(PurchasedSystematicActivity.this, getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	Runnable get_data = new Runnable() {
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// A stored user id that is not a number throws here, and the catch below turns
				// that into the failure toast.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				// Whichever of jobid and thid the caller did not pass goes into the map as null.
				params.put("jobid", getIntent().getStringExtra("jobid"));
				params.put("thid", getIntent().getStringExtra("thid"));
				params.put("orderid", getIntent().getStringExtra("orderid"));
				params.put("app_id", "YOUR_APP_ID");
				params.put("sessionkey", spinfo.loadString("token"));
				// Signing runs after every parameter is in the map, so it sees the complete
				// request.
				baseApi.setSign(params);
				ApiResponse res = orderApi.getUsersBuySystematic(params, spinfo.loadString("token"));
				// 与已购课程列表同样的格式：list.Items，每项一门课程
				JSONArray items = new JSONObject(res.getResult("GetUsersCourseListV3").toString())
						.getJSONObject("list").getJSONArray("Items");
				ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					HashMap<String, String> hashmap = new HashMap<String, String>();
					// Fixed values the adapter receives with every row; each row is one course.
					hashmap.put("type", "a");
					hashmap.put("count", "1");
					hashmap.put("id", item.getString("course_id"));
					hashmap.put("title", item.getString("course_name"));
					hashmap.put("teacher", item.getString("InstructorName"));
					// Keeps the date part: a 19-character "yyyy-MM-dd HH:mm:ss" end time becomes
					// its first 10 characters, while a shorter value throws and the whole load
					// fails.
					hashmap.put("endtime", item.getString("EndTime").substring(0, 10));
					hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(item.getString("course_id"), 353, 279, 1));
					rows.add(hashmap);
				}
				// An empty list is reported as a failure, so the user sees the toast instead of a
				// blank screen.
				if (rows.size() == 0) {
					handler.sendEmptyMessage(2);
				} else {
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
		setContentView(R.layout.activity_purchasedsystematic);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);

		findViewById(R.id.layout_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		pb_loading = (ProgressBar) findViewById(R.id.pb_systematic);
		ListView listview = (ListView) findViewById(R.id.googlecardslv_systematic);
		// The thumbnail is 28% of the screen width with a 0.76 height ratio: on a 1080-pixel
		// screen 1080*0.28 = 302.4 is cut to 302, and 302*0.76 = 229.52 is cut to 229.
		int image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		adapter = new TeacherEndtimeAdapter(this, data, image_width, (int) (image_width * 0.76));
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions past the data rows, so a click on any extra list row cannot
				// index past the end.
				if (position < data.size()) {
					Intent intent = new Intent(PurchasedSystematicActivity.this, ScheduledPlanActivity.class);
					intent.putExtra("id", data.get(position).get("id"));
					intent.putExtra("free", false);
					intent.putExtra("title", data.get(position).get("title"));
					startActivity(intent);
				}
			}
		});

		// Offline no worker starts and the progress bar is not shown; only the network hint
		// appears.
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
