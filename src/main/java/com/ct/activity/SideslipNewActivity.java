/*
 * Shows a list of courses loaded from a remote view API, and opening a row starts DetailActivity
 * with that course's id. onCreate posts message 0, and the handler then wires the views, builds
 * the adapter chain and, when the network is up, starts get_data on a background thread. That
 * runnable appends rows to the shared data list and reports back with message 1 (loaded), 2
 * (failed or empty) or 3 (an empty page after earlier rows). The handler then clears isloading,
 * hides the progress bar and refreshes the adapter or shows a toast.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class SideslipNewActivity extends Activity implements OnDismissCallback,View.OnClickListener{
	private TeacherStudentAdapter mGoogleCardsAdapter;  
	private ListView listview;
	private int image_width,image_height;
	private View layout_back;
	private ProgressBar pb_loading;
	/**
	 * Shared between the fetch thread, which appends rows, and the main thread, which reads them.
	 * Each row holds the keys id, title, teacher, student and path.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String,String>>();
	private boolean isloading = false;
	/**
	 * Starts at 0. initData sets it to 1 before the fetch, and message 2 decrements it again.
	 */
	private int pageno = 0;
	private int pagesize = 10;
	private boolean hasnext = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sideslip_new);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		// View setup runs later on the main thread, when the handler processes message 0, not
		// directly inside onCreate.
		handler.sendEmptyMessage(0);
	}
	private void init()
	{
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar)findViewById(R.id.pb_new);
	}
	private void initDalroTor() {
		listview = (ListView) findViewById(R.id.googlecardslv_new);
		// The thumbnail is 28% of the screen width, and its height is 76% of that width. For a
		// 1080 px screen, 302.4 is cast to 302, and 302 × 0.76 = 229.52 is cast to 229.
		image_width = (int) (GetApplicationMessage.screenWidth(SideslipNewActivity.this)*0.28);
		image_height = (int) ((int) image_width*0.76);
		mGoogleCardsAdapter = new  TeacherStudentAdapter(this,data,image_width,image_height);
		// The card adapter is wrapped for swipe-to-dismiss, with this activity as the callback,
		// and then wrapped again for the bottom-in animation. The outermost wrapper is the one
		// given to the list view.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(new SwipeDismissAdapter(mGoogleCardsAdapter, this));
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions that index into data open the detail screen. Any other position
				// is ignored.
				if(position<data.size())
				{
					Intent intent = new Intent(SideslipNewActivity.this,DetailActivity.class);
				    intent.putExtra("id", data.get(position).get("id").toString());
					startActivity(intent);
				}
			}
			
		});
		// Seeds the adapter with the indexes of the rows already present, which is none before the
		// first fetch completes.
		mGoogleCardsAdapter.addAll(getItems());
	}
	private void initData()
	{
		if(new NetworkState(SideslipNewActivity.this).isNetworkConnected())
		{
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// The request asks for page 1, with pagesize rows per page.
			pageno = 1;
			new Thread(get_data).start();
		}
		else
		{
			Toast.makeText(this,getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();	
	}
	/**
	 * Builds the index list 0 to size−1 that the card adapter takes as its items. For example, 3
	 * rows give [0, 1, 2].
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}

	/**
	 * Rows are not removed from data here, so a dismissed card's row stays in the list.
	 */
	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		
	}
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.layout_back:
			finish();
			break;
		}
	}
	//Http is for getting message
			Runnable get_data = new Runnable() {
				
				@Override
				public void run() {
					ApiInfo apiInfo = new ApiInfo();  
					apiInfo.setAppKey("YOUR_APP_KEY");  
					apiInfo.setAppSecret("YOUR_APP_SECRET");  
					apiInfo.setUrl("http://api.courses.example/Handler.ashx");  

					ActReqHandler arh = new ActReqHandler(apiInfo); 
					try {
						ActionRequest req = arh.addRequest("ext.view.display");  
						
						Map<String, Object> kv_viewqry = new HashMap<String, Object>();  
						Map<String, Object> kv_qry = new HashMap<String, Object>();  
						kv_viewqry.put("viewCode", "YS_SY_ZXKCTJ"); 
						Log.v("pageNo", pageno+"");
						kv_qry.put("pageNo", pageno);  
						kv_qry.put("pageSize", pagesize);  
						req.addParam("viewQry", kv_viewqry);  
						req.addParam("qry", kv_qry);  
                        
				        arh.execute(); 
				          
						ActionResponse res = req.response();  
						// A missing response is treated as a failure.
						if(res==null)
						{
							handler.sendEmptyMessage(2);
						}
						else
						{
							ActionResult rsVersions = res.getResult("courses");  
							// An empty page when rows already exist means everything has been
							// loaded. An empty page with no rows at all falls through to the size
							// check below and reports a failure.
							if(rsVersions.count()==0&&data.size()!=0)
							{
								handler.sendEmptyMessage(3);
							}
							else
							{
								for(int i = 0 ; i < rsVersions.count();i++)
						        {
									HashMap<String,String> map = new HashMap<String, String>();
									map.put("id", rsVersions.getMap(i).get("courseId").toString());
									map.put("title", rsVersions.getMap(i).get("title").toString());
									map.put("teacher", rsVersions.getMap(i).get("instrName").toString());
									// The student text is the view count followed by the unit
									// string.
									map.put("student", rsVersions.getMap(i).get("views").toString()+getResources().getString(R.string.unit_people));
									map.put("path", GetApplicationMessage.CreatCourseImageUrl(rsVersions.getMap(i).get("courseId").toString(), 353, 279,1));
									data.add(map);
			        				
						        }
								// Size 0 here means the first page came back empty.
								if(data.size()==0)
								{
									handler.sendEmptyMessage(2);
								}
								else
								{
									handler.sendEmptyMessage(1);
								}
							}
						}
					} catch (Exception e) {
						// Any exception is reported as message 2, including a missing field in a
						// course map.
						handler.sendEmptyMessage(2);
					}
				}
			};
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					// The handler is created while the activity is being constructed, so these
					// cases run on the main thread, where touching views is allowed.
					switch(msg.what)
					{
					case 0:
						init();
						initDalroTor();
						initData();
						break;
					case 1 :
						isloading = false;
						pb_loading.setVisibility(View.GONE);
						// The adapter gets the full row list, followed by its refreshed index
						// list.
						mGoogleCardsAdapter.refresh(data);
						mGoogleCardsAdapter.addAll(getItems());
						break;
					case 2:
						// Rolls back the page number set before the request, so a failed first
						// page leaves it at 0.
						pageno--;
						isloading = false;
						pb_loading.setVisibility(View.GONE);
						Toast.makeText(SideslipNewActivity.this,getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
						break;
					case 3:
						isloading = false;
						pb_loading.setVisibility(View.GONE);
						hasnext = false;
						Toast.makeText(SideslipNewActivity.this,getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT).show();
						break;     //have all load
					}
				}
			};
			@Override
			public void onResume() {
				super.onResume();
				// The two analytics services are resumed here and paused together in onPause.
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
