/*
 * Shows a paged list of questions, loading the category list first and then question pages from a
 * remote API on background threads. All view changes go through the handler. Message 0 builds the
 * views and starts loading. get_fenlei fills data_fenlei and posts 9 or 10, and 9 resets to page 1
 * and runs get_data. get_data appends a page to data and posts 1, 2 or 3. When the list is
 * scrolled to its end while idle, pageno is raised and get_data runs again after one second, so
 * data and data_fenlei are written on worker threads and read on the main thread.
 */
package com.ct.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.dalrotor.AskQueAdapter;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.update.NetworkState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

/**
 * 新问题
 */
public class FragmentNew extends Fragment implements OnDismissCallback {

	/**
	 * Works on the same data list object that get_data appends to, and is wrapped by the
	 * swipe-dismiss and animation adapters built in initDalroTor.
	 */
	private AskQueAdapter mGoogleCardsAdapter;
	private ViewGroup parent;
	private View fragmentview;

	private ProgressBar pb_loading;
	private View footer;
	private TextView tv_loading_type;
	private TextView tv_loading_time;

	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment; the worker threads only post message codes here and never touch views themselves.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 初始化
				// init must run first because initData shows pb_loading, and initDalroTor creates
				// the footer and adapter that messages 1 to 3 use.
				init();
				initDalroTor();
				initData();
				break;
			case 1:// 获取新问题成功
				// The footer shows only once the list holds at least a full page; with pagesize 10
				// and 7 loaded rows it stays hidden.
				if (data.size() < pagesize) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setVisibility(View.VISIBLE);
				}
				// getResources throws on a fragment that is no longer attached, so text and toasts
				// are skipped in that case.
				if (FragmentNew.this.isAdded()) {
					tv_loading_type.setText(getResources().getString(
							R.string.ask_footer_pull));
					tv_loading_time.setText(getResources().getString(
							R.string.ask_footer_time)
							+ system_date);
				}
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				mGoogleCardsAdapter.refresh(data);
				mGoogleCardsAdapter.addAll(getItems());
				break;
			case 2:// 获取新问题失败
				if (data.size() < pagesize) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setVisibility(View.VISIBLE);
				}
				if (FragmentNew.this.isAdded()) {
					tv_loading_type.setText(getResources().getString(
							R.string.ask_footer_pull));
					tv_loading_time.setText(getResources().getString(
							R.string.ask_footer_time)
							+ system_date);
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.hint_get_message_fail),
							Toast.LENGTH_SHORT).show();
				}
				// Undoes the increment made by the scroll listener so the next scroll asks for the
				// same page again; a failed page 3 goes back to 2 and is requested as 3 next time.
				pageno--;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				break;
			case 3:// 已加载全部问题
				footer.setVisibility(View.GONE);
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// With hasnext false, the scroll listener never starts another load for the life
				// of this fragment instance.
				hasnext = false;
				if (FragmentNew.this.isAdded()) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.hint_all_load),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 9:
				// pageno starts at 0, so the first question request after the categories load
				// always asks for page 1.
				pageno = 1;
				data.clear();
				new Thread(get_data).start();
				break;
			case 10:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (FragmentNew.this.isAdded()) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.hint_get_catname_fail),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	private ListView listview;
	private String system_date;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	// 获取全部分类
	Runnable get_fenlei = new Runnable() {
		// Posts 10 on a null response, an empty category list or any exception, and posts 9
		// otherwise, so questions load only once category names are known.
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.category.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				arh.execute();
				ActionResponse res = req.response();
				if (res == null) {
					handler.sendEmptyMessage(10);
				} else {
					ActionResult rsCats = res.getResult("cats");
					// Cleared first so that a repeated run does not keep categories from an
					// earlier response.
					data_fenlei.clear();
					for (int i = 0; i < rsCats.count(); i++) {
						data_fenlei.put(rsCats.getMap(i).get("catId")
								.toString(), rsCats.getMap(i).get("catName")
								.toString());
					}
					if (data_fenlei.size() == 0) {
						handler.sendEmptyMessage(10);
					} else {
						handler.sendEmptyMessage(9);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(10);
			}

		}
	};

	private HashMap<String, String> data_fenlei = new HashMap<String, String>();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view is cached and reused across onCreateView calls; the init message
		// posted below runs only after this method has returned the view.
		if (fragmentview == null) {
			fragmentview = inflater.inflate(R.layout.fragment_new, container,
					false);
		}
		// 缓存的rootView需要判断是否已经被加过parent
		// 如果有parent需要从parent删除
		// 要不然会发生这个rootview已经有parent的错误
		parent = (ViewGroup) fragmentview.getParent();
		if (parent != null) {
			parent.removeView(fragmentview);
		}
		// 初始化
		handler.sendEmptyMessage(0);
		return fragmentview;
	}

	// 初始化
	private void init() {
		pb_loading = (ProgressBar) fragmentview.findViewById(R.id.pb_ask_new);
	}

	private void initDalroTor() {
		listview = (ListView) fragmentview
				.findViewById(R.id.googlecardslv_ask_new);
		// Because the adapter holds the same list reference, rows that get_data appends become
		// visible once message 1 refreshes the adapter.
		mGoogleCardsAdapter = new AskQueAdapter(getActivity(), data);
		SwipeDismissAdapter mSwipeDismissAdapter = new SwipeDismissAdapter(
				mGoogleCardsAdapter, this);
		SwingBottomInAnimationAdapter mAnimationAdapter = new SwingBottomInAnimationAdapter(
				mSwipeDismissAdapter);
		mAnimationAdapter.setAbsListView(listview);

		// 下部加载布局
		if (footer != null) {
			// The list view comes from the cached fragmentview, so on a second pass the old footer
			// is still attached and must go before a new one is added.
			listview.removeFooterView(footer);
		}
		footer = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_footer_loading, null);
		footer.setVisibility(View.GONE);
		tv_loading_type = (TextView) footer.findViewById(R.id.tv_loading_type);
		tv_loading_time = (TextView) footer.findViewById(R.id.tv_loading_time);
		// Passing false makes the footer row not selectable, so item clicks on it are ignored by
		// the list.
		listview.addFooterView(footer, null, false);

		listview.setAdapter(mAnimationAdapter);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// firstItem_collect holds totalItemCount and lastItem_collect holds the first
				// visible position plus the visible count, so equality means the last row, footer
				// included, is on screen; with 10 rows plus footer, 11 == 5 + 6.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& firstItem_collect == lastItem_collect&&!isloading&&hasnext) {
					footer.setVisibility(View.VISIBLE);
					if (FragmentNew.this.isAdded()) {
						tv_loading_type.setText(getResources().getString(
								R.string.ask_footer_loading));
					}
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					// Raised before the request is sent; message 2 lowers it again if the page
					// fails.
					pageno++;
					handler.postDelayed(new Runnable() {

							public void run() {
								new Thread(get_data)
								.start();
							
						}
					}, 1000);
					
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Stored only for onScrollStateChanged, which decides on loading when scrolling
				// stops.
				lastItem_collect = firstVisibleItem + visibleItemCount;
				firstItem_collect = totalItemCount;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Positions at or past data.size() are the footer, which has no question id.
				if (pos < data.size()) {
					Intent intent = new Intent(getActivity(),
							AskDetailActivity.class);
					intent.putExtra("id", data.get(pos).get("id").toString());
					startActivity(intent);
				}
			}
		});

		mGoogleCardsAdapter.addAll(getItems());
	}

	// 初始化获取全部问题
	private void initData() {
		//无网络时提示
		if(!(new NetworkState(getActivity())).isNetworkConnected()){  
			if (FragmentNew.this.isAdded()) {
				Toast.makeText(getActivity(),
						getResources().getString(
								R.string.hint_network),
								Toast.LENGTH_SHORT).show();
			}
		}else{
		// isloading blocks the scroll listener from starting a second load while the categories
		// and the first page are still pending.
		isloading = true;
		pb_loading.setVisibility(View.VISIBLE);
		new Thread(get_fenlei).start();
		}
	}

	// 获取全部问题列表
	private boolean isloading = false;
	private int firstItem_collect;
	private int lastItem_collect;
	private int pageno = 0;
	/**
	 * Also the threshold messages 1 and 2 use to decide whether the footer is shown.
	 */
	private int pagesize = 10;
	private boolean hasnext = true;
	Runnable get_data = new Runnable() {
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ask.question.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				// The page number is read when the thread runs, after the scroll listener has
				// already incremented it.
				mapQry.put("pageSize", pagesize);
				mapQry.put("pageNo", pageno);
				mapQry.put("getUser", true);
				req.addParam("qry", mapQry);
				arh.execute();
				ActionResponse res = req.response();
				if (res == null) {
					handler.sendEmptyMessage(2);
				} else {
					// An empty page while rows are already loaded means the end of the list
					// (message 3); an empty first page leaves data empty and so posts 2.
					ActionResult rsQues = res.getResult("ques");
					ActionResult rsUsers = res.getResult("users");
					
					HashMap<String, String> user_hashmap=new HashMap<String, String>();
					// Builds a userId to userName lookup; a question whose user is not listed gets
					// a null username.
					if(rsUsers!=null){
						for (int i = 0; i < rsUsers.count(); i++) {
							user_hashmap.put(rsUsers.getMap(i).get("userId")
									.toString(),rsUsers.getMap(i).get("userName").toString());
						}
					}
						
					
						//有新数据或列表为空时处理，否则表示已全部加载
						if(rsQues.count()!=0||data.size()==0){
						for (int i = 0; i < rsQues.count(); i++) {
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("username",
									user_hashmap.get(rsQues.getMap(i).get("userId")
											.toString()));
							// The image URL is built from the question's userId by
							// GetApplicationMessage.
							hashmap.put("path", GetApplicationMessage.CreatCourseImageUrl(rsQues.getMap(i).get("userId")
											.toString(), 150, 150, 6));
							hashmap.put("id", rsQues.getMap(i).get("queId")
									.toString());
							hashmap.put("title", rsQues.getMap(i).get("title")
									.toString());
							hashmap.put("created", rsQues.getMap(i)
									.get("created").toString());
							hashmap.put("ans_num", rsQues.getMap(i)
									.get("ansNum").toString());
							hashmap.put("cat_id", rsQues.getMap(i).get("catId")
									.toString());
							// Null when the question's catId is not in the category map loaded by
							// get_fenlei.
							hashmap.put("cat_name", data_fenlei.get(rsQues.getMap(i)
									.get("catId").toString()));
							data.add(hashmap);
						}
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						// Today's date, which messages 1 and 2 append to the footer's time label.
						system_date = sDateFormat.format(new Date());
						if (data.size() == 0) {
							handler.sendEmptyMessage(2);
						} else {
							handler.sendEmptyMessage(1);
						}
					}else{
						handler.sendEmptyMessage(3);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or network exception is treated like a failed page, so pageno is
				// rolled back.
				handler.sendEmptyMessage(2);
			}

		}
	};

	/**
	 * Does nothing, so a swipe-dismiss leaves data unchanged.
	 */
	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
	}

	/**
	 * Returns the positions 0 to size minus 1 of data, or an empty list when data is empty.
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			items.add(i);
		}
		return items;
	}

	public interface OnPageNewRefreshListener {
		void onPageNewRefreshed();
	}
}
