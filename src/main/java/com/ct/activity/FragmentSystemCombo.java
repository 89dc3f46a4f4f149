/*
 * Shows a grid of job positions under a header menu of job classes. Both are loaded from a remote
 * API on worker threads, and more rows are paged in as the user scrolls. The runnables never touch
 * views. They fill the shared lists data_menu and data, then post a numbered message to handler,
 * which updates the adapters, the progress bar and the paging flags. The order is fixed: message 0
 * builds the views and requests the class menu. Its success (message 4) resets paging and requests
 * the first job page. Later pages come from the scroll listener, and message 6 restarts at page 1
 * with a class id filter.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cn.melritra.control.FitGridView;
import com.cn.melritra.control.HeaderGridView;
import com.cn.melritra.control.SGridViewAdapter;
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

public class FragmentSystemCombo extends Fragment
{
	private View fragmentview;
	private FitGridView gridview_menu;
	private HeaderGridView gridview;
	private SGridViewAdapter adapter_menu;
	private SystemHotAdapter adapter;
	private ProgressBar pb_loading;
	private int firstItem_collect;
	private int lastItem_collect;
	private View invis;
	
	public interface OnSystemComboRefreshListener
	{
		void onSystemComboRefreshed();
	}
	
	/**
	 * Message codes are: 0 set up, 1 job rows ready, 2 job load failed, 3 no more pages, 4 class
	 * menu ready, 5 class menu failed, and 6 filter by the class id in msg.obj. The handler is
	 * built without a Looper argument, so it handles messages on the thread that creates the
	 * fragment, and every view update happens there.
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
					// Undoes the pageno++ from the scroll listener, so the next bottom scroll asks
					// for the same page again.
					pageno--;
					isloading = false;
					pb_loading.setVisibility(View.GONE);
					// The fragment may have been detached while the request ran, and
					// getResources() fails on a detached fragment.
					if (isAdded())
						Toast.makeText(getActivity(), getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					isloading = false;
					pb_loading.setVisibility(View.GONE);
					// Stops the scroll listener from asking for more pages until message 4 or 6
					// sets hasnext again.
					hasnext = false;
					Toast.makeText(getActivity(), getResources().getString(R.string.hint_all_load), Toast.LENGTH_SHORT).show();
					break;
				case 4:
					adapter_menu.refresh(data_menu);
					// The first job page is requested only after the class menu has loaded. pageno
					// starts at 0, so this line makes the first request page 1.
					pageno = 1;
					hasnext = true;
					new Thread(get_data).start();
					break;
				case 5:
					isloading = false;
					pb_loading.setVisibility(View.GONE);
					if (isAdded())
						Toast.makeText(getActivity(), getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
					break;
				case 6:
					// msg.obj must be a String, or this cast throws ClassCastException. The id is
					// sent as parentIds on every later page request until another message 6
					// replaces it.
					job_cls_id = (String) msg.obj;
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					
					pageno = 1;
					hasnext = true;
					new Thread(get_data).start();
					break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The inflated view is kept across view re-creation, so setup and the first load (message
		// 0) run only once per fragment instance.
		if (fragmentview == null)
		{
			fragmentview = inflater.inflate(R.layout.fragment_system_combo, container, false);
			handler.sendEmptyMessage(0);
		}
		parent = (ViewGroup) fragmentview.getParent();
		// A View can have only one parent, so the cached view must leave its old container before
		// the framework adds it to the new one.
		if (parent != null)
		{
			parent.removeView(fragmentview);
		}
		return fragmentview;
	}
	
	private void initData()
	{
		// Without a connection nothing is requested and the progress bar stays hidden.
		if (new NetworkState(getActivity()).isNetworkConnected())
		{
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_jobmenu).start();
		}
		else
		{
			Toast.makeText(getActivity(), getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void init()
	{
		pb_loading = (ProgressBar) fragmentview.findViewById(R.id.pb_system_combo);
		invis = fragmentview.findViewById(R.id.invis);
		// invis is visible only once the grid has scrolled past position 0 (see onScroll), and
		// tapping it scrolls back to the top.
		invis.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				gridview.smoothScrollToPosition(0);
			}
		});
	}
	
	private void initGridView()
	{
		gridview = (HeaderGridView) fragmentview.findViewById(R.id.gv_system_combo);
		View header = View.inflate(getActivity(), R.layout.fragment_system_combo_head, null);
		
		gridview_menu = (FitGridView) header.findViewById(R.id.gv_combo);
		
		// The menu adapter is given handler, so it can post messages back to this fragment.
		adapter_menu = new SGridViewAdapter(getActivity(), data_menu, handler);
		gridview_menu.setAdapter(adapter_menu);
		
		gridview.addHeaderView(header);
		// Both adapters wrap the same list objects that the runnables fill, and refresh(...) is
		// called from the handler after each load.
		adapter = new SystemHotAdapter(getActivity(), data);
		gridview.setAdapter(adapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// the header takes the first two grid positions
				int real_position = position - 2;
				if (real_position < data.size() && real_position >= 0)
				{
					Intent intent = new Intent(getActivity(), SystematicActivity.class);
					intent.putExtra("tag", data.get(real_position).get("id").toString());
					startActivity(intent);
				}
			}
		});
		gridview.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// load the next page once scrolling stops at the bottom of the list
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstItem_collect == lastItem_collect && !isloading && hasnext)
				{
					// isloading stays true until message 1, 2, 3 or 5 clears it, so repeated idle
					// events cannot start overlapping page requests.
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					// pageno advances before the request; message 2 rolls it back if the page
					// fails.
					pageno++;
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							new Thread(get_data).start();
						}
					}, 1000);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Positions include the header, so any first position past 0 means the header has
				// started to scroll off.
				if (firstVisibleItem >= 1)
				{
					invis.setVisibility(View.VISIBLE);
				}
				else
				{
					invis.setVisibility(View.GONE);
				}
				// Whatever the names say, lastItem_collect holds the index just past the last
				// visible row and firstItem_collect holds the total count. They are equal when the
				// bottom is in view: first 14 plus 6 visible makes 20, out of 20 items.
				lastItem_collect = firstVisibleItem + visibleItemCount;
				firstItem_collect = totalItemCount;
			}
		});
	}
	
	private ViewGroup parent;
	
	/**
	 * Header menu entries, each with id, name and num; rebuilt by get_jobmenu and shown through
	 * adapter_menu.
	 */
	private ArrayList<HashMap<String, String>> data_menu = new ArrayList<>();
	
	/**
	 * Runs on a worker thread. It asks for job classes 1 to 8 with their job counts and rebuilds
	 * data_menu behind a leading entry whose id is empty, the same value get_data treats as no
	 * class filter. It then posts 4 on success, or 5 on a null response, too few entries or any
	 * exception.
	 */
	Runnable get_jobmenu = new Runnable()
	{
		@Override
		public void run()
		{
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.vendor.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			
			try
			{
				ActionRequest req = arh.addRequest("cos.systemClass.ClsList");
				String clsids = "";
				// Builds the id list: i runs from 1 to 8, giving "1,2,3,4,5,6,7,8,", and the
				// substring then drops the trailing comma.
				for (int i = 1; i < 9; i++)
				{
					clsids += i + ",";
				}
				clsids = clsids.substring(0, clsids.length() - 1);
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("jobClsIds", clsids);
				kv.put("getJobNum", true);
				kv.put("pageNo", 1);
				kv.put("pageSize", 20);
				req.addParam("qry", kv);
				arh.execute();
				ActionResponse res = req.response();
				if (res != null)
				{
					ActionResult rsVersions = res.getResult("clss");
					data_menu.clear();
					HashMap<String, String> hashmap_all = new HashMap<String, String>();
					hashmap_all.put("id", "");
					hashmap_all.put("name", "全部");
					hashmap_all.put("num", "");
					data_menu.add(hashmap_all);
					// A missing "clss" result or field throws inside the try and is reported as
					// message 5.
					for (int j = 0; j < rsVersions.count(); j++)
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("id", rsVersions.getMap(j).get("jobClsId").toString());
						hashmap.put("name", rsVersions.getMap(j).get("jobClsName").toString());
						hashmap.put("num", rsVersions.getMap(j).get("jobNum").toString());
						data_menu.add(hashmap);
					}
					// The leading entry counts toward the size, so fewer than 7 classes from the
					// server (size below 8) is treated as a failure and the menu is left as it
					// was.
					if (data_menu.size() == 0 || data_menu.size() < 8)
					{
						handler.sendEmptyMessage(5);
						return;
					}
					handler.sendEmptyMessage(4);
				}
				else
				{
					handler.sendEmptyMessage(5);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}
	};
	
	private boolean isloading = false;
	
	/**
	 * Page numbers sent to the API start at 1; the value is 0 only until message 4 or 6 sets it.
	 */
	private int pageno = 0;
	private int pagesize = 10;
	/**
	 * Cleared by message 3 when a page returns no rows, and set again by messages 4 and 6.
	 */
	private boolean hasnext = true;
	
	/**
	 * Empty means no class filter, and get_data then leaves parentIds out of the query.
	 */
	private String job_cls_id = "";
	
	/**
	 * Runs on a worker thread and fetches page pageno of pagesize jobs. It reads job_cls_id,
	 * pageno and data, which the handler thread writes.
	 */
	Runnable get_data = new Runnable()
	{
		@Override
		public void run()
		{
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.vendor.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			
			try
			{
				ActionRequest req = arh.addRequest("cos.systemClass.JobList");
				Map<String, Object> kv = new HashMap<String, Object>();
				if (!job_cls_id.equals(""))
				{
					kv.put("parentIds", job_cls_id);
				}
				kv.put("getJobPrice", true);
				kv.put("getCourse", false);
				kv.put("getCourseNum", true);
				kv.put("pageNo", pageno);
				kv.put("pageSize", pagesize);
				req.addParam("qry", kv);
				arh.execute();
				ActionResponse res = req.response();
				if (res != null)
				{
					ActionResult rsVersions = res.getResult("jobs");
					// Rows are appended when the page has rows or nothing is shown yet. Page 1
					// replaces the list, so a new filter or a reload starts fresh. If the list is
					// still empty afterwards the runnable posts 2, otherwise it posts 1.
					if (rsVersions.count() != 0 || data.size() == 0)
					{
						if (pageno == 1)
						{
							data.clear();
						}
						for (int i = 0; i < rsVersions.count(); i++)
						{
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("id", rsVersions.getMap(i).get("jobPosId").toString());
							hashmap.put("title", rsVersions.getMap(i).get("name").toString());
							hashmap.put("count", rsVersions.getMap(i).get("courseNum").toString() + "个课程");
							
							// Price is rounded to two decimals and prefixed with the code_coin
							// string. For example, newPrice 7.256 becomes 725.6, Math.round makes
							// 726, and dividing by 100.0 gives 7.26.
							hashmap.put("price", getResources().getString(R.string.code_coin) + Math.round(Double.parseDouble(rsVersions.getMap(i).get("newPrice").toString()) * 100) / 100.0);
							hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(rsVersions.getMap(i).get("jobPosId").toString(), 182, 152, 3));
							data.add(hashmap);
							
							Log.v("id" + i, rsVersions.getMap(i).get("jobPosId").toString());
							Log.v("title" + i, rsVersions.getMap(i).get("name").toString());
							Log.v("path" + i, GetApplicationMessage.CreatCourseImageUrl(rsVersions.getMap(i).get("jobPosId").toString(), 182, 152, 3));
						}
						if (data.size() == 0)
						{
							handler.sendEmptyMessage(2);
							return;
						}
						handler.sendEmptyMessage(1);
					}
					else
					{
						// A later page with no rows keeps the list, and message 3 ends paging. On
						// page 1 the list is first cleared and shown empty, so a filter with no
						// jobs empties the grid.
						if (pageno == 1)
						{
							data.clear();
							handler.sendEmptyMessage(1);
						}
						handler.sendEmptyMessage(3);
					}
				}
				else
				{
					handler.sendEmptyMessage(2);
				}
			}
			catch (Exception e)
			{
				// Any exception, including a missing field or an unparsable price, becomes message
				// 2, which also rolls pageno back.
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	/**
	 * Job rows for the grid, each with id, title, count, price and path. The list is shared with
	 * adapter and filled by get_data.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<>();
}
