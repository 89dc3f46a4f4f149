/*
 * Shows one grid of job positions fetched in a single request from a remote view API, with no
 * paging or filtering. onCreateView posts message 0 on every call. Each time the view is created,
 * the handler therefore rebuilds the grid adapter and, when a connection is present, clears the
 * list and starts get_data on a worker thread. That runnable fills data and posts 1 to refresh the
 * adapter or 2 to report failure.
 */
package com.ct.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cn.melritra.control.SystemHotAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.update.NetworkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

public class FragmentSystemHot extends Fragment
{
	private View fragmentview;
	private GridView gridview;
	private SystemHotAdapter adapter;
	private ProgressBar pb_loading;
	
	public interface OnSystemHotRefreshListener
	{
		void onSystemHotRefreshed();
	}
	
	/**
	 * Runs on the thread that creates the fragment. Message 1 shows the loaded rows; message 2
	 * hides the progress bar and shows a failure toast if the fragment is still attached.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0:
					init();
					initGridView();
					initData();
					break;
				case 1:
					isloading = false;
					pb_loading.setVisibility(View.GONE);
					adapter.refresh(data);
					break;
				case 2:
					isloading = false;
					pb_loading.setVisibility(View.GONE);
					if (isAdded())
						Toast.makeText(getActivity(), getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The inflated view is reused, but message 0 is still posted on each call, so the view
		// lookup, a new adapter and a new request happen every time the view is created.
		if (fragmentview == null)
		{
			fragmentview = inflater.inflate(R.layout.fragment_system_hot, container, false);
		}
		parent = (ViewGroup) fragmentview.getParent();
		if (parent != null)
		{
			parent.removeView(fragmentview);
		}
		handler.sendEmptyMessage(0);
		return fragmentview;
	}
	
	private void init()
	{
		pb_loading = (ProgressBar) fragmentview.findViewById(R.id.pb_system_hot);
	}
	
	private void initGridView()
	{
		gridview = (GridView) fragmentview.findViewById(R.id.gv_system_hot);
		
		adapter = new SystemHotAdapter(getActivity(), data);
		gridview.setAdapter(adapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The grid has no header, so a position maps straight to an index in data.
				if (position < data.size())
				{
					Intent intent = new Intent(getActivity(), SystematicActivity.class);
					intent.putExtra("tag", data.get(position).get("id").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	private void initData()
	{
		if (new NetworkState(getActivity()).isNetworkConnected())
		{
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			// Emptying the list before the request keeps get_data's appends from duplicating rows
			// from an earlier load.
			data.clear();
			adapter.refresh(data);
			new Thread(get_data).start();
		}
		else
		{
			Toast.makeText(getActivity(), getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	private ViewGroup parent;
	private boolean isloading = false;
	
	Runnable get_data = new Runnable()
	{
		@Override
		public void run()
		{
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://apiv3.vendor.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			
			try
			{
				ActionRequest req = arh.addRequest("odv.view.display");
				Map<String, Object> kv_viewqry = new HashMap<>();
				Map<String,Object> kv_qry=new HashMap<>();
				kv_viewqry.put("viewCode", "YS_APP_GWXTB_RMTJ");
				req.addParam("view", kv_viewqry);
				req.addParam("qry", kv_qry);
				arh.execute();
				ActionResponse res = req.response();
				if (res != null)
				{
					// A missing "jobs" result or field throws inside the try and is reported as
					// message 2.
					ActionResult rsVersions = res.getResult("jobs");
					if (rsVersions.count() > 0)
					{
						Log.v("rsVersions",rsVersions.getMap(0).toString());
					}
					for (int i = 0; i < rsVersions.count(); i++)
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("id", rsVersions.getMap(i).get("jobPosId").toString());
						hashmap.put("title", rsVersions.getMap(i).get("name").toString());
						hashmap.put("count", rsVersions.getMap(i).get("courseNum").toString() + "个课程");
						// newPrice is shown as the server returns it, with no rounding.
						hashmap.put("price", getResources().getString(R.string.code_coin) + rsVersions.getMap(i).get("newPrice").toString());
						hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(rsVersions.getMap(i).get("jobPosId").toString(), 182, 152, 3));
						data.add(hashmap);
					}
					// An empty response counts as a failure, so the progress bar is hidden and a
					// failure toast is shown.
					if (data.size() == 0)
					{
						handler.sendEmptyMessage(2);
						return;
					}
					handler.sendEmptyMessage(1);
				}
				else
				{
					handler.sendEmptyMessage(2);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	/**
	 * Job rows for the grid, each with id, title, count, price and path. The list is shared with
	 * adapter and appended to by get_data.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<>();
}
