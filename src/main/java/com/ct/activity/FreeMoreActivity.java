/*
 * Shows a list of free courses fetched from a remote course service. onCreate posts message 0,
 * whose handler finds the views, builds the animated card adapter over data and starts a
 * background fetch if the network is up. The worker thread fills data with one map per course and
 * posts 1 on success or 2 when the result is empty, missing or throws. Message 1 hides the spinner
 * and refreshes the adapter; tapping a row opens DetailActivity with that course id. Resume and
 * pause are reported to two analytics services.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.dalrotor.TeacherStudentAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

/**
 * 提供免费课程的的“更多”界面
 */
public class FreeMoreActivity extends Activity implements OnDismissCallback, View.OnClickListener {
	
	private View layout_back;
	private ListView listview;
	private ProgressBar pb_loading;
	private int image_height,image_width;
	private TeacherStudentAdapter mGoogleCardsAdapter;
	/**
	 * Created on the main thread, so the worker's messages are handled there and view updates
	 * happen on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 sets up the screen, 1 shows loaded courses, 2 shows a failure toast.
			switch (msg.what) {
			case 0:
				init();
				initDalroTor();
				initData();
				break;
			case 1:
				pb_loading.setVisibility(View.GONE);
				// Hands the filled list to the adapter, then adds one index per row.
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(FreeMoreActivity.this, getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * Filled only by the worker thread and read by the adapter after message 1 arrives.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	Runnable get_data=new Runnable(){
		public void run(){
			// Client configured with key, secret and endpoint before any request is added.
			ApiInfo api = new ApiInfo();
			api.setAppKey("YOUR_APP_KEY");
			api.setAppSecret("YOUR_APP_SECRET");
			api.setUrl("http://api.courses.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(api);
			try {
				// 请求
				ActionRequest req = arh.addRequest("cos.course.list");
				Map<String, Object> kv = new HashMap<String, Object>();
				// Query asks for displayed, free courses with grade "main", sent under the single
				// parameter "qry".
				kv.put("display", 1);
				kv.put("isFree", true);
				kv.put("grade", "main");
				req.addParam("qry", kv);
				// 执行
				arh.execute();
				// 解析结果
				ActionResponse res = req.response();
				if (res != null) {
					ActionResult rsVersions = res.getResult("courses");
					// Each course becomes a map with keys id, title, teacher, student (the view
					// count) and path.
					for (int i = 0; i < rsVersions.count(); i++) {
						HashMap<String, String> hashmap=new HashMap<String, String>();
						hashmap.put("id", rsVersions.getMap(i).get("courseId").toString());
						hashmap.put("title", rsVersions.getMap(i).get("title").toString());
						hashmap.put("teacher", rsVersions.getMap(i).get("instrName").toString());
						hashmap.put("student", rsVersions.getMap(i).get("views").toString());
						// Image address built from the course id with the fixed arguments 353, 279
						// and 1.
						hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(rsVersions.getMap(i).get("courseId").toString(),353,279,1));
						data.add(hashmap);
					}
					// An empty result is reported the same way as a failure.
					if (data.size() == 0)
						handler.sendEmptyMessage(2);
					else 
						handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				// Any exception, such as a missing field in a course, is reported as message 2.
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_more);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		// Defers all setup until the main looper processes the message, after onCreate returns.
		handler.sendEmptyMessage(0);
	}
	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_free_more);
	}
	
	private void initDalroTor() {
		listview = (ListView) findViewById(R.id.googlecardslv_free_more);
		// Example: a 1080-pixel screen gives width 302 (302.4 truncated) and height 229 (229.52
		// truncated).
		image_width = (int) (GetApplicationMessage.screenWidth(this)* 0.28);
		image_height = (int) (image_width * 0.76);
		mGoogleCardsAdapter = new TeacherStudentAdapter(this, data, image_width, image_height);
		
		// Wraps the card adapter with swipe-to-dismiss and then a swing-in animation, with this
		// activity as dismiss callback.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(new SwipeDismissAdapter(mGoogleCardsAdapter, this));
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Taps on rows past the end of data are ignored.
				if(position<data.size()){
					Intent intent = new Intent(FreeMoreActivity.this,DetailActivity.class);
					intent.putExtra("id",data.get(position).get("id").toString());
					startActivity(intent);
				}
			}
		});
		// Runs before the fetch, while data is still empty, so no indices are added here.
		mGoogleCardsAdapter.addAll(getItems());
	}

	private void initData() {
		NetworkState state=new NetworkState(this);
		if(state.isNetworkConnected()){
			pb_loading.setVisibility(View.VISIBLE);
			// Starts a new worker thread on each call.
			new Thread(get_data).start();
		}else{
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

	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		// Produces the indices 0 to size minus one, e.g. 3 courses give [0, 1, 2].
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}



	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calls finish after the default back handling.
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
