/*
 * Shows a grid of child entries for the parent id passed in the launching intent, each with a name
 * and course count, and opens SystematicActivity when one is picked. onCreate stores the intent's
 * id and title and posts message 0, so view setup runs through the handler on the main thread.
 * initData then starts get_data on a worker thread, but only if the network is up. get_data fills
 * the shared data list that the adapter was built over and reports back by message 1 (refresh) or
 * 2 (failure toast).
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.melritra.control.SystematicListAdapter;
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

public class SystematicListActivity extends Activity implements View.OnClickListener{
	private View layout_back;
	private TextView tv_title;
	private ProgressBar pb_loading;
	private GridView gridview;
	private SystematicListAdapter adapter;
	private String id;
	private String title;
	/**
	 * Runs on the thread that created the activity, so every view change here happens on the UI
	 * thread even when the message comes from get_data.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what)
			{
			// Order matters: init must find pb_loading before initData shows it, and initGridView
			// must build adapter before message 1 can refresh it.
			case 0:
				init();
				initGridView();
				initData();
				break;
			case 1:
				pb_loading.setVisibility(View.GONE);
				// data is the same list the adapter was built over, filled in place by get_data,
				// so refresh only has to redraw.
				adapter.refresh(data);
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SystematicListActivity.this, getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// an item was picked in the grid; msg.obj carries its tag
				Intent intent=new Intent(SystematicListActivity.this,SystematicActivity.class);
				intent.putExtra("tag", (String)msg.obj);
				startActivity(intent);
				break;
			}
		}
	};
	/**
	 * Written by get_data on the worker thread and read by the adapter; it starts empty, so the
	 * grid stays empty until message 1 arrives.
	 */
	private ArrayList<HashMap<String,String>> data=new ArrayList<HashMap<String, String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systematic_list);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		id=this.getIntent().getStringExtra("id");
		title=this.getIntent().getStringExtra("title");
		// Setup is queued through the handler rather than called directly, so it runs after
		// onCreate returns, still on the main thread.
		handler.sendEmptyMessage(0);
	}
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	private void init(){
		layout_back=this.findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		tv_title=(TextView)this.findViewById(R.id.tv_title);
		tv_title.setText(title);
		pb_loading=(ProgressBar)this.findViewById(R.id.pb_systematic_list);
	}
	private void initData(){
		// Without a connection no request is made and the user only sees a toast; the grid keeps
		// its empty list.
		if(new NetworkState(this).isNetworkConnected()){
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_data).start();
		}else{
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}
	private void initGridView(){
		gridview=(GridView)this.findViewById(R.id.gv_systematic_list);
		adapter=new SystematicListAdapter(this, data, handler);
		gridview.setAdapter(adapter);
	}
	/**
	 * Runs off the main thread and reaches the UI only through handler messages.
	 */
	Runnable get_data=new Runnable(){
		@Override
		public void run() {
			ApiInfo api = new ApiInfo();
			api.setAppKey("YOUR_APP_KEY");
			api.setAppSecret("YOUR_APP_SECRET");
			api.setUrl("http://api.course-service.example/Handler.ashx");
			ActReqHandler requestHandler = new ActReqHandler(api);

			ActionRequest req;
			try {
				// Asks for the children of the parent id with course counts but without courses;
				// only page 1 with at most 100 entries is fetched, so a parent with 150 children
				// shows 100.
				req = requestHandler.addRequest("cos.systemClass.JobList");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("parentIds", id);
				params.put("getCourse", false);
				params.put("getCourseNum", true);
				params.put("pageNo", "1");
				params.put("pageSize", "100");

				req.addParam("qry", params);
				requestHandler.execute();
				ActionResponse res = req.response();
				if (res != null) {
					ActionResult jobs = res.getResult("jobs");  
					// Each result row becomes a map with keys id, name and count; a missing field
					// makes toString throw, which the catch below reports as message 2.
					for(int i=0;i<jobs.count();i++)
					{
						HashMap<String,String> hashmap=new HashMap<String,String>();
						hashmap.put("id", jobs.getMap(i).get("jobPosId").toString());
						hashmap.put("name", jobs.getMap(i).get("name").toString());
						hashmap.put("count", jobs.getMap(i).get("courseNum").toString());
						data.add(hashmap);
					}
					// An empty result counts as failure, so the user sees the failure toast
					// instead of an empty grid.
					if(data.size()==0){
						handler.sendEmptyMessage(2);
					}else{
						handler.sendEmptyMessage(1);
					}
				}else{
					handler.sendEmptyMessage(2);
				}

			} catch (Exception e) {
				handler.sendEmptyMessage(2);
			}
		}
	};
	@Override
	public void onClick(View v) {
		// Only the back layout is registered with this listener, in init.
		switch(v.getId()){
		case R.id.layout_back:
			finish();
			break;
		}

	}
	/**
	 * The analytics calls are paired: each onResume call here matches an onPause call below.
	 */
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
