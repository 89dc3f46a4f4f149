/*
 * Shows a list of courses from the "ext.view.display" request for a fixed view code, using the
 * same flow as the category list. onCreate posts message 0 so the handler runs init, initDalroTor
 * and initData in that order on the main thread. initData starts get_data on a worker thread for
 * page 1, and no scroll listener is set, so that is the only load. get_data appends each course to
 * data and answers with message 1 when rows exist and 2 otherwise, including on any exception.
 * Tapping a row opens DetailActivity with that row's course id.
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

public class SideslipHotActivity extends Activity implements
		OnDismissCallback, View.OnClickListener {

	private ListView listview;
	/**
	 * Rows shared by the adapter and get_data, each with the string keys id, title, teacher,
	 * student and path.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private TeacherStudentAdapter mGoogleCardsAdapter;
	private View layout_back;
	private ProgressBar pb_loading;
	private boolean isloading = false;
	/**
	 * Page sent in the request; initData sets it to 1, and message 2 lowers it by one.
	 */
	private int pageno = 0;
	private int pagesize = 10;
	private boolean hasnext = true;

	private int firstItem_collect = 0;
	private int lastItem_collect = 0;
	private int image_width, image_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sideslip_hot);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		handler.sendEmptyMessage(0);
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar)findViewById(R.id.pb_hot);
	}

	private void initDalroTor() {

		listview = (ListView) findViewById(R.id.googlecardslv_hot);
		// Thumbnail width is 28% of the screen width and its height is 76% of that, for example
		// 302 × 229 on a 1080 px screen.
		image_width = (int) (GetApplicationMessage
				.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);
		mGoogleCardsAdapter = new TeacherStudentAdapter(this, data,
				image_width, image_height);
		// The card adapter is wrapped for swipe dismissal and then for animation, and the outer
		// wrapper is given the list before it becomes the list's adapter.
		SwipeDismissAdapter mSwipeDismissAdapter = new SwipeDismissAdapter(mGoogleCardsAdapter, this);
		SwingBottomInAnimationAdapter mAnimTopInAdapter = new SwingBottomInAnimationAdapter(mSwipeDismissAdapter);
		mAnimTopInAdapter.setAbsListView(listview);
		listview.setAdapter(mAnimTopInAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions backed by a loaded row open the detail screen.
				if(position<data.size()){
					Intent intent = new Intent(SideslipHotActivity.this,DetailActivity.class);
					intent.putExtra("id", data.get(position).get("id").toString());
					startActivity(intent);
				}
				
			}
			
		});
		// Registers one position per row already in data; none have loaded at this point.
		mGoogleCardsAdapter.addAll(getItems());

	}

	private void initData() {
		NetworkState ns=new NetworkState(this);
		if(ns.isNetworkConnected()){
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			pageno=1;
			new Thread(get_data).start();
		}else{
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
			
		}
		

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Returns the positions 0 to data.size() − 1 in order, as the adapter's item list.
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}
	
	/**
	 * Runs off the main thread and reports back only through handler messages.
	 */
	Runnable get_data=new Runnable() {
		
		@Override
		public void run() {
			ApiInfo apiInfo=new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.example/Handler.ashx");
			ActReqHandler arh =new ActReqHandler(apiInfo);
			try {
				// The request carries two parameter maps: viewQry selects the view by its code,
				// and qry carries the page number and page size.
				ActionRequest req=arh.addRequest("ext.view.display");
				Map<String,Object> kv_viewqry=new HashMap<String,Object>();
				Map<String,Object> kv_qry=new HashMap<String,Object>();
				kv_viewqry.put("viewCode", "YS_SY_RMKCTJ");		 
				kv_qry.put("pageNo", pageno);
				kv_qry.put("pageSize", pagesize);
				req.addParam("viewQry", kv_viewqry);
				req.addParam("qry", kv_qry);
				arh.execute();
				ActionResponse res=req.response(); 
				if(res!=null){
					ActionResult rsVersions=res.getResult("courses");
					// Each returned course becomes one row; rsVersions.count() of zero adds
					// nothing.
					for (int i=0;i<rsVersions.count();i++){
						
						HashMap<String,String> hashmap =new HashMap<String,String>();

						hashmap.put("id", rsVersions.getMap(i).get("courseId").toString());
						hashmap.put("title", rsVersions.getMap(i).get("title").toString());
						hashmap.put("teacher", rsVersions.getMap(i).get("instrName").toString());
						// The student text is the views count followed by the people unit string.
						hashmap.put("student", rsVersions.getMap(i).get("views").toString()+getResources().getString(R.string.unit_people));
						hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(rsVersions.getMap(i).get("courseId").toString(),353,279,1));
						
						data.add(hashmap);
						
					}
					
					// With no rows at all, the empty result is shown as a failed load.
					if(data.size()==0)
						handler.sendEmptyMessage(2);
					else
						handler.sendEmptyMessage(1);
				}else{
					
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				// Any exception while requesting or reading fields is reported as message 2.
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
			
			
		}
	};
	
	/**
	 * Built during activity construction on the main thread, so the worker's messages are handled
	 * on the main thread.
	 */
	Handler handler =new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initDalroTor();
				initData();
				break;
			case 1:
				isloading=false;
				pb_loading.setVisibility(View.GONE);
				// Passes the grown data list to the adapter, then registers each of its positions.
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				break;
			case 2:
				
				// Returns pageno to the page before the failed request.
				pageno--;
				isloading=false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SideslipHotActivity.this, getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();		
				break;
			case 3:
				isloading=false;
				pb_loading.setVisibility(View.GONE);
				hasnext=false;
				Toast.makeText(SideslipHotActivity.this, getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT).show();
				break;

			}
			
			
		}
		
	};

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;

		default:
			break;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Opens the analytics sessions that onPause closes.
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
