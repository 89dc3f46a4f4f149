/*
 * Drives a question home screen with four parts: a timed carousel of up to five featured
 * questions, a category list, a panel that differs for logged-in and logged-out users, and a
 * keyword search whose results load one page at a time as the user scrolls. Each network request
 * runs as a Runnable on its own worker thread. It fills a shared list or counter field and then
 * sends an integer code to handler, which updates the views on the main thread. Startup runs as a
 * chain: onCreateView posts code 0, which builds the views and requests the featured questions.
 * Code 1 then builds the carousel and requests the categories, and code 3 shows them and may
 * replay a stored search. The fields isloading, hasnext, mEnableFlag and pageno decide when
 * another search page may be requested.
 */
package com.ct.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.configdata.Fileconfig;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.AskHomeAdapter;
import com.cn.melritra.control.AskScrollView;
import com.cn.melritra.control.AskSearchDetailAdapter;
import com.cn.melritra.control.ListViewForScrollView;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.update.NetworkState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

/**
 * Implements OnClickListener for the search, clear and panel views wired in init, and TextWatcher
 * for the search box.
 */
public class FragmentAsk extends Fragment implements View.OnClickListener,
		TextWatcher
{
	/**
	 * The inflated layout is kept across onCreateView calls, so the views and the lists already
	 * loaded are reused instead of being built again.
	 */
	private View fragmentview;
	private ViewGroup parent;
	/**
	 * Holds the login flag, the token sent by get_user_info, and the one-time guide flag.
	 */
	private SharedPreferencesInfo spinfo;
	private ProgressBar pb_loading;
	private View layout_state_login;
	private View layout_state_logout;
	/**
	 * Runs on the main thread and receives the codes sent by the worker Runnables: 0 starts setup,
	 * 1 to 4 report carousel and category loading, 5, 6 and 10 report the user counts, and 7 to 9
	 * report search pages.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// init must run first, because it resolves pb_loading and the other views that
			// initData and the later codes use.
			case 0:
				init();
				initListView();
				initData();
				break;
			// The featured list is not empty here, so initViewPager can size the carousel from
			// data_ad. The category request is started only from this case, so when the featured
			// request fails, no categories are requested.
			case 1:
				if (AskHomeActivity.is_search)
				{
					layout_ask_home_content.setVisibility(View.GONE);
				} else
				{
					layout_ask_home_content.setVisibility(View.VISIBLE);
				}
				initViewPager();
				new Thread(get_fenlei).start();
				break;
			case 2:
				// Background requests can finish after the fragment is detached, and getResources
				// would then throw, so the toast is skipped.
				if (!isAdded())
					break;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:// 分类信息加载成功
				pb_loading.setVisibility(View.GONE);
				adapter_fenlei.refresh(data_fenlei);
				// When the host opens in search mode, the saved key is typed in and the search
				// button is clicked, so it goes through the same checks and state reset as a
				// manual search.
				if (AskHomeActivity.is_search)
				{
					et_search_ask.setText(AskHomeActivity.search_key);
					ibt_search.performClick();
				}
				break;
			case 4:// 分类信息加载失败
				if (!isAdded())
					break;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.hint_get_catname_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// Clearing both flags stops onActivityResult code 0 from refreshing again until
				// something sets them once more.
				Fileconfig.IS_ASK_HOME = false;
				Fileconfig.IS_ANS_HOME = false;
				tv_my_ask_count.setText(new StringBuilder().append(user_que_num).toString());
				tv_my_answer_count.setText(new StringBuilder().append(user_ans_num).toString());
				break;
			case 6:
				if (!isAdded())
					break;
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.hint_get_askinfo_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				if (!isAdded())
					break;
				// Compares the total accumulated rows, not just this page, with pagesize. For
				// example, 7 rows hide the footer, and 10 or more keep it visible.
				if (data_search.size() < pagesize)
				{
					footer.setVisibility(View.GONE);
				} else
				{
					footer.setVisibility(View.VISIBLE);
				}
				tv_loading_type.setText(getResources()
						.getString(R.string.ask_footer_pull));
				tv_loading_time
				.setText(getResources().getString(
						R.string.ask_footer_time)
						+ system_date);
				// Re-arms the scroll trigger and releases the loading lock so the next scroll to
				// the bottom can request another page.
				mEnableFlag = true;
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				adapter_search.refresh(data_search);// 刷新列表

				if (data_search.size() != 0)
				{
					iv_nodata.setVisibility(View.GONE);
				}

				break;
			case 8:
				if (!isAdded())
					break;
				if (data_search.size() < pagesize)
				{
					footer.setVisibility(View.GONE);
				} else
				{
					footer.setVisibility(View.VISIBLE);
				}
				tv_loading_type.setText(getResources()
						.getString(R.string.ask_footer_pull));
				tv_loading_time
				.setText(getResources().getString(
						R.string.ask_footer_time)
						+ system_date);
				mEnableFlag = true;
				// Undoes the increment made before the request, so the next scroll asks for the
				// same page again. For example, a failed page 3 sets pageno back to 2.
				pageno = pageno - 1;//修正页码
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				if (data_search.size() == 0)
				{
					iv_nodata.setVisibility(View.VISIBLE);
				}
				break;
			case 9:
				if (!isAdded())
					break;
				footer.setVisibility(View.GONE);
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				// With hasnext false and mEnableFlag still false, scrolling requests nothing more
				// until a new search resets both.
				hasnext = false;
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;

			case 10:
				if (isAdded())
					Toast.makeText(
							getActivity(),
							getResources()
							.getString(R.string.hint_get_askinfo_fail)
							+ getResources().getString(
									R.string.hint_login_again),
									Toast.LENGTH_SHORT).show();
				// A null response for the user request is treated as a lost login: the flag is
				// cleared and the login screen is opened with request code 9, whose result
				// refreshes the panel.
				spinfo.saveBoolean("is_login", false);
				if (isAdded())
					startActivityForResult(new Intent(getActivity(),
							LoginActivity.class), 9);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The first call inflates the view and posts code 0, so setup runs from the message queue
	 * after this method returns. Later calls only refresh the login panel on the cached view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		if (fragmentview == null)
		{
			fragmentview = inflater.inflate(R.layout.fragment_ask, container,
					false);
			spinfo = new SharedPreferencesInfo(getActivity());
			handler.sendEmptyMessage(0);
		} else
		{
			refreshDisplay();
		}
		parent = (ViewGroup) fragmentview.getParent();
		// A view can have only one parent, so the cached view is detached from its previous
		// container before it is returned again.
		if (parent != null)
		{
			parent.removeView(fragmentview);
		}

		// 引导页
		if (!spinfo.loadBoolean("has_run_askhome_210"))
		{
			// The flag is saved before the guide starts, so the guide opens only on the first
			// creation with these preferences.
			spinfo.saveBoolean("has_run_askhome_210", true);
			Intent intent_guidance = new Intent(getActivity(),
					Guidance3Activity.class);
			startActivity(intent_guidance);
		}
		return fragmentview;

	}

	public interface OnPageAskRefreshListener
	{
		public void onPageAskRefreshed();
	}

	private LinearLayout pagerLayout;

	/**
	 * Builds the carousel with a size scaled from the screen width in the ratio 689:280, wires
	 * every control, and adds the search footer. It starts with the home content hidden and the
	 * search list shown, then refreshes the panel.
	 */
	private void init()
	{
		pagerLayout = (LinearLayout) fragmentview
				.findViewById(R.id.view_pager_content);
		adViewPager = new ViewPager(getActivity());
		adViewPager.setBackgroundResource(R.drawable.ask_ad_back);
		int ad_width = 480;
		int ad_height = 240;
		// Example: a width of 1080 gives 280 × (1080 / 689) ≈ 438.9, which truncates to 438. When
		// the width is not positive, the 480×240 default stays.
		if (GetApplicationMessage.screenWidth(getActivity()) > 0)
		{
			ad_width = GetApplicationMessage.screenWidth(getActivity());
			ad_height = (int) (280.0f * (ad_width / 689.0f));
		}
		adViewPager.setLayoutParams(new ViewGroup.LayoutParams(ad_width, ad_height));
		pagerLayout.addView(adViewPager);
		pb_loading = (ProgressBar) fragmentview.findViewById(R.id.pb_ask);
		et_search_ask = (EditText) fragmentview.findViewById(R.id.et_search_ask);
		et_search_ask.addTextChangedListener(this);

		layout_ask_home_content = fragmentview
				.findViewById(R.id.layout_ask_home_content);
		ibt_search = (ImageButton) fragmentview.findViewById(R.id.ibt_search);
		ibt_search.setOnClickListener(this);
		ibt_clear_input = (ImageButton) fragmentview.findViewById(R.id.ibt_clear_input);
		ibt_clear_input.setOnClickListener(this);
		layout_state_logout = fragmentview
				.findViewById(R.id.layout_state_logout);
		layout_logout_ask = fragmentview.findViewById(R.id.layout_logout_ask);
		layout_logout_ask.setOnClickListener(this);
		layout_logout_answer = fragmentview
				.findViewById(R.id.layout_logout_answer);
		layout_logout_answer.setOnClickListener(this);
		layout_state_login = fragmentview
				.findViewById(R.id.layout_state_login);
		layout_login_ask = fragmentview.findViewById(R.id.layout_login_ask);
		layout_login_ask.setOnClickListener(this);
		layout_login_answer = fragmentview
				.findViewById(R.id.layout_login_answer);
		layout_login_answer.setOnClickListener(this);
		tv_my_ask_count = (TextView) fragmentview
				.findViewById(R.id.tv_my_ask_count);
		TextPaint tp_ask_count = tv_my_ask_count.getPaint();
		tp_ask_count.setFakeBoldText(true);//设置为粗体
		tv_my_answer_count = (TextView) fragmentview
				.findViewById(R.id.tv_my_answer_count);
		TextPaint tp_answer_count = tv_my_answer_count.getPaint();
		tp_answer_count.setFakeBoldText(true);//设置为粗体
		sv_ask_search = (AskScrollView) fragmentview
				.findViewById(R.id.sv_ask_search);
		sv_ask_search.setScrollChangedListener(mScrollChangedListener);
		lvfsv_ask_search = (ListViewForScrollView) fragmentview
				.findViewById(R.id.lvfsv_ask_search);
		adapter_search = new AskSearchDetailAdapter(getActivity(), data_search);

		footer = LayoutInflater.from(getActivity()).inflate(R.layout.layout_footer_loading,
				null);
		footer.setVisibility(View.GONE);
		tv_loading_type = (TextView) footer
				.findViewById(R.id.tv_loading_type);
		tv_loading_time = (TextView) footer
				.findViewById(R.id.tv_loading_time);
		// The footer is added as not selectable and before setAdapter, so it sits below every
		// result row.
		lvfsv_ask_search.addFooterView(footer, null, false);


		lvfsv_ask_search.setAdapter(adapter_search);
		lvfsv_ask_search.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The footer occupies position data_search.size(), so this check ignores taps on
				// it.
				if (position < data_search.size())
				{
					Intent intent = new Intent(getActivity(), AskDetailActivity.class);
					intent.putExtra("id", data_search.get(position).get("id")
							.toString());
					startActivityForResult(intent, 0);
				}
			}
		});
		iv_nodata = (ImageView) fragmentview.findViewById(R.id.iv_nodata);
		layout_ask_home_content.setVisibility(View.GONE);
		iv_nodata.setVisibility(View.GONE);
		lvfsv_ask_search.setVisibility(View.VISIBLE);

		refreshDisplay();
	}

	/**
	 * Binds the category list to data_fenlei, which get_fenlei fills later. Tapping a row opens
	 * AskComboActivity with that category's id and request code 0.
	 */
	private void initListView()
	{
		lvfsv_fenlei_ask = (ListViewForScrollView) fragmentview
				.findViewById(R.id.lvfsv_fenlei_ask);
		adapter_fenlei = new AskHomeAdapter(getActivity(), data_fenlei);
		lvfsv_fenlei_ask.setAdapter(adapter_fenlei);
		lvfsv_fenlei_ask.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				if (position < data_fenlei.size())
				{
					Intent intent = new Intent(getActivity(), AskComboActivity.class);
					intent.putExtra("id", data_fenlei.get(position).get("id")
							.toString());
					Log.v("0", data_fenlei.get(position).get("id").toString());
					startActivityForResult(intent, 0);
				}
			}
		});
	}

	private void initData()
	{
		// Without a connection only a toast appears. Because categories are requested only after
		// the featured list succeeds, neither list loads.
		if (new NetworkState(getActivity()).isNetworkConnected())
		{
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_askad).start();
		} else
		{
			Toast.makeText(getActivity(),
					getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Shows exactly one of the two panels. When logged in, it also starts a new background fetch
	 * of the user counts on every call.
	 */
	private void refreshDisplay()
	{
		if (spinfo.loadBoolean("is_login"))
		{
			layout_state_login.setVisibility(View.VISIBLE);
			new Thread(get_user_info).start();
			layout_state_logout.setVisibility(View.GONE);
		} else
		{
			layout_state_login.setVisibility(View.GONE);
			layout_state_logout.setVisibility(View.VISIBLE);
		}
	}

	AskHomeAdapter adapter_fenlei;
	ListViewForScrollView lvfsv_fenlei_ask;
	/**
	 * The trimmed query captured when search is pressed, so later pages keep using it even if the
	 * box is edited while paging.
	 */
	private String keyword;
	private boolean isloading = false;
	/**
	 * Set to 1 by a new search, then raised by each scroll-triggered page and lowered again by
	 * code 8.
	 */
	private int pageno = 0;
	/**
	 * Used both as the requested page size and as the threshold that decides whether the footer is
	 * shown.
	 */
	private int pagesize = 10;
	private boolean hasnext = true;
	private EditText et_search_ask;//et编辑框
	private TextView tv_my_ask_count;//主页中显示我提问的内容,后台传递过来的
	private TextView tv_my_answer_count;//主页中显示我回答的内容,后台传过来的
	private ImageView iv_nodata;
	private ImageButton ibt_search;
	/**
	 * Static, so it refers to the view from the most recent init call.
	 */
	public static ImageButton ibt_clear_input;
	public static View layout_ask_home_content;
	private AskSearchDetailAdapter adapter_search;//listview的填配器
	private View footer;
	private TextView tv_loading_type;
	private TextView tv_loading_time;
	private ListViewForScrollView lvfsv_ask_search;
	private AskScrollView sv_ask_search;
	/**
	 * Date set by get_keyword with the pattern yyyy-MM-dd and shown in the footer after each page.
	 */
	private String system_date;

	// 请求接口

	Runnable get_keyword = new Runnable()
	{

		// Runs on a worker thread. It requests page pageno of size pagesize for keyword, appends
		// the rows to data_search under the keys id, title, created and ans_num, and then reports
		// 7, 8 or 9.
		@Override
		public void run()
		{
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 设置服务地址
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try
			{
				ActionRequest req = arh.addRequest("ask.question.list");
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("pageSize", pagesize);
				mapQry.put("pageNo", pageno);
				mapQry.put("keyword", keyword);
				req.addParam("qry", mapQry);
				arh.execute();
				ActionResponse res = req.response();
				if (res == null)
				{
					handler.sendEmptyMessage(8);
				} else
				{
					ActionResult rsQues = res.getResult("ques");
					// An empty page while rows already exist means the end of the results (9). An
					// empty first page falls through with an empty list and ends as 8.
					if (rsQues.count() == 0 && data_search.size() != 0)
					{
						handler.sendEmptyMessage(9);

					} else
					{
						// Page 1 replaces the list, so a fresh search never keeps rows from an
						// earlier one.
						if (pageno == 1)
						{
							data_search.clear();
						}

						for (int i = 0; i < rsQues.count(); i++)
						{
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("id", rsQues.getMap(i).get("queId")
									.toString());
							hashmap.put("title", rsQues.getMap(i).get("title")
									.toString());
							hashmap.put("created", rsQues.getMap(i)
									.get("created").toString());
							hashmap.put("ans_num", rsQues.getMap(i)
									.get("ansNum").toString());
							data_search.add(hashmap);
						}
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						system_date = sDateFormat
								.format(new Date());
						if (data_search.size() == 0)
						{
							handler.sendEmptyMessage(8);
						} else
						{
							handler.sendEmptyMessage(7);
						}

					}
				}

			} catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, including a missing field whose toString throws, is reported like
				// an empty result.
				handler.sendEmptyMessage(8);
			}
		}
	};

	Runnable get_user_info = new Runnable()
	{

		// Sends the stored token with the request and parses the question and answer counts from
		// the first row into the fields shown by code 5. A null response gives 10, and no rows or
		// any exception gives 6.
		@Override
		public void run()
		{
			// 1、设置ApiInfo变量的属性(具体参见API文档)
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 设置服务地址
			apiInfo.setUrl("https://api.service.example/Handler.ashx");
			// 2、创建ActReqHandler对象
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try
			{
				ActionRequest req = arh.addRequest("ask.askUser.get");
				arh.execute(spinfo.loadString("token"));
				ActionResponse res = req.response();
				if (res == null)
				{
					handler.sendEmptyMessage(10);
				} else
				{
					ActionResult rsaskUsers = res.getResult("askUsers");
					if (rsaskUsers.count() > 0)
					{
						user_que_num = Integer.parseInt(rsaskUsers.getMap(0)
								.get("queNum").toString());
						user_ans_num = Integer.parseInt(rsaskUsers.getMap(0)
								.get("ansNum").toString());
						handler.sendEmptyMessage(5);
					} else
					{
						handler.sendEmptyMessage(6);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(6);
			}
		}
	};

	Runnable get_fenlei = new Runnable()
	{

		// Requests categories with parentId 0. For each one it stores the result of
		// getHttpOriginalBitmap for an image URL built from the category id, along with the id and
		// name. The images are fetched one after another in this loop, before any message is sent.
		@Override
		public void run()
		{
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 设置服务地址
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try
			{
				ActionRequest req = arh.addRequest("ask.category.list");
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("parentId", 0);
				req.addParam("qry", kv);
				arh.execute();
				ActionResponse res = req.response();
				if (res != null)
				{
					ActionResult rsCats = res.getResult("cats");
					for (int i = 0; i < rsCats.count(); i++)
					{
						HashMap<String, Object> hashmap = new HashMap<String, Object>();
						hashmap.put(
								"img",
								GetApplicationMessage
								.getHttpOriginalBitmap(GetApplicationMessage
										.CreatCourseImageUrl(rsCats.getMap(i)
												.get("catId").toString(), 0, 0, 7)));
						hashmap.put("id", rsCats.getMap(i).get("catId")
								.toString());
						hashmap.put("name", rsCats.getMap(i).get("catName")
								.toString());
						data_fenlei.add(hashmap);
					}
					// An empty list and a null response are both reported as failure (4).
					if (data_fenlei.size() == 0)
					{
						handler.sendEmptyMessage(4);
					} else
					{
						handler.sendEmptyMessage(3);
					}
				} else
				{
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
		}
	};
	private ArrayList<HashMap<String, Object>> data_fenlei = new ArrayList<HashMap<String, Object>>();
	private int user_que_num = 0;
	private int user_ans_num = 0;

	private View layout_login_ask;//主页中我提问的布局框
	private View layout_login_answer;//主页中我回答的布局框
	public static View layout_logout_ask;
	public static View layout_logout_answer;
	private ArrayList<HashMap<String, String>> data_search = new ArrayList<HashMap<String, String>>();
	/**
	 * A one-shot latch: reaching the bottom clears it, and only codes 7 and 8 set it again, so one
	 * scroll gesture starts at most one page request.
	 */
	boolean mEnableFlag = true;
	/**
	 * Latest scroll offset received by mScrollChangedListener.
	 */
	private int SCROLL_Y = 0;//其值是scrollview滑动过的高度

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ibt_search:
			// While a page is loading, a new search is refused so the two requests cannot both
			// write data_search.
			if (isloading)
			{
				Toast.makeText(getActivity(),
						getResources().getString(R.string.hint_loading),
						Toast.LENGTH_SHORT).show();
			} else
			{
				if (et_search_ask.getText().toString().trim().equals(""))
				{
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.hint_feedback_miss_content),
									Toast.LENGTH_SHORT).show();
				} else
				{
					// All search state is reset before the thread starts: the list and adapter are
					// emptied, paging restarts at page 1, and hasnext is set to true.
					layout_ask_home_content.setVisibility(View.GONE);
					iv_nodata.setVisibility(View.GONE);
					lvfsv_ask_search.setVisibility(View.VISIBLE);
					footer.setVisibility(View.GONE);
					data_search.clear();
					adapter_search.refresh(data_search);
					keyword = et_search_ask.getText().toString()
							.trim();
					hasnext = true;
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					pageno = 1;
					new Thread(get_keyword).start();
				}
			}

			break;
		case R.id.ibt_clear_input:
			// Emptying the field triggers afterTextChanged with length 0, which restores the home
			// view.
			et_search_ask.setText(null);
			break;
		case R.id.layout_login_ask://主页我的提问框
			// Both logged-in panels open the same activity with request code 1, whose result may
			// switch tabs in the host.
			Intent intent_up = new Intent(getActivity(), AskCenterActivity.class);
			startActivityForResult(intent_up, 1);//启动activity

			break;
		case R.id.layout_login_answer://主页我回答的页面框
			Intent intent_an = new Intent(getActivity(), AskCenterActivity.class);
			startActivityForResult(intent_an, 1);
			break;

		case R.id.layout_logout_ask:// 未登录时跳转登录页
			// Both logged-out panels open login with request code 2, whose result refreshes the
			// panel.
			Intent intent_l = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent_l, 2);
			break;
		case R.id.layout_logout_answer:// 未登录时跳转登录页
			Intent intent_r = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent_r, 2);
			break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)// 定义回调方法
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 comes from the detail and category screens and refreshes only when a Fileconfig
		// flag is set. Code 1 with result 11 or 12 clicks the matching tab button in the host
		// activity.
		switch (requestCode)
		{
		case 0:
			if (Fileconfig.IS_ASK_HOME || Fileconfig.IS_ANS_HOME)
			{
				refreshDisplay();
			}
			break;
		case 1://点击主页我提问或我回答的页面
			refreshDisplay();
			if (resultCode == 11)
			{
				getActivity().findViewById(R.id.bt_tab_ask).performClick();
			} else if (resultCode == 12)
			{
				getActivity().findViewById(R.id.bt_tab_new).performClick();
			}
			break;
		case 2:
			refreshDisplay();
			break;
		case 9:
			refreshDisplay();
			break;
		default:
			break;

		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Clearing the text undoes a search view: the results are emptied and hidden and the home
		// content is shown again. Typing alone never starts a search.
		if (s.length() == 0)
		{
			data_search.clear();
			adapter_search.refresh(data_search);
			ibt_clear_input.setVisibility(View.GONE);
			layout_ask_home_content.setVisibility(View.VISIBLE);
			iv_nodata.setVisibility(View.GONE);
			lvfsv_ask_search.setVisibility(View.GONE);

		} else
		{
			ibt_clear_input.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Bottom detection: y plus the visible height reaching the content height. For example,
	 * content 2000, visible 800 and y 1200 give 2000 ≥ 2000, which triggers. It then raises pageno
	 * and starts get_keyword after a one-second delay.
	 */
	private AskScrollView.ScrollChangedListener mScrollChangedListener = new AskScrollView.ScrollChangedListener()
	{

		@Override
		public void onScrollChanged(int y)
		{
			int sv_ask_search_h = sv_ask_search.getHeight();// scrollview显示的高
			int sv_ask_search_h_c = sv_ask_search.getChildAt(0).getMeasuredHeight();//filelayout的高即scrollview中的内容高
			SCROLL_Y = y;
			// It also requires the search list to be visible, at least one row, and the latch
			// still set.
			if ((y + sv_ask_search_h) >= sv_ask_search_h_c&& lvfsv_ask_search.getVisibility() == View.VISIBLE&& data_search.size()>0 && mEnableFlag)
			{
				// The latch is cleared even when loading or hasnext blocks the request, and only
				// codes 7 and 8 set it again.
				mEnableFlag = false;
				if (!isloading && hasnext)
				{
					footer.setVisibility(View.VISIBLE);
					tv_loading_type.setText(getResources()
							.getString(R.string.ask_footer_loading));
					isloading = true;
					pb_loading.setVisibility(View.VISIBLE);
					pageno = pageno + 1;
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							new Thread(get_keyword).start();
						}
					}, 1000);

				}

			}
		}

	};

	// ViewPager部分
	private ViewPager adViewPager;
	private AdPageAdapter adapter;
	private ImageView[] points;
	/**
	 * Index of the next carousel page. It is advanced by the ticker thread and overwritten by
	 * onPageSelected when the user swipes.
	 */
	private AtomicInteger atomicInteger = new AtomicInteger(0);
	/**
	 * Volatile, so the false written by onDestroy on the main thread is seen by the ticker loop.
	 */
	private volatile boolean isContinue = true;
	private ArrayList<HashMap<String, String>> data_ad = new ArrayList<HashMap<String, String>>();
	/**
	 * Requests the featured questions with pageSize 5 and keeps at most five rows, because
	 * initPageAdapter indexes the five-entry point_ids array by row.
	 */
	Runnable get_askad = new Runnable()
	{
		@Override
		public void run()
		{
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			// 设置服务地址
			apiInfo.setUrl("http://api.service.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try
			{
				ActionRequest req = arh.addRequest("ext.view.display");
				Map<String, Object> kv_viewqry = new HashMap<String, Object>();
				Map<String, Object> kv_qry = new HashMap<String, Object>();
				kv_viewqry.put("viewCode", "YS_WDSY_TJWT");
				kv_qry.put("pageNo", 1);
				kv_qry.put("pageSize", 5);
				req.addParam("viewQry", kv_viewqry);
				req.addParam("qry", kv_qry);
				arh.execute();
				ActionResponse res = req.response();
				if (res == null)
				{
					handler.sendEmptyMessage(2);
				} else
				{
					ActionResult rsQues = res.getResult("ques");
					//取出前5条数据
					for (int i = 0; i < rsQues.count() && i < 5; i++)
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("id", rsQues.getMap(i).get("queId")
								.toString());
						hashmap.put("title", rsQues.getMap(i).get("title")
								.toString());
						hashmap.put("ans_num", rsQues.getMap(i).get("ansNum")
								.toString());
						data_ad.add(hashmap);//加入集合
					}
					if (data_ad.size() == 0)
					{
						handler.sendEmptyMessage(2);
					} else
					{
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	final Handler viewHandler = new Handler()
	{
		// 接收到消息后处理
		@Override
		public void handleMessage(Message msg)
		{
			// msg.what carries the page index sent by the ticker thread.
			adViewPager.setCurrentItem(msg.what);// what中保持的事圆点位置
			super.handleMessage(msg);
		}
	};

	/**
	 * Sets the adapter and indicator dots, then starts a thread that posts the current index,
	 * advances it, and sleeps three seconds each round, until isContinue turns false. If setup
	 * throws, the exception is caught and the thread is not started.
	 */
	private void initViewPager()
	{
		try
		{
			initPageAdapter();
			initCirclePoint();
			adViewPager.setAdapter(adapter);
			adViewPager.setOnPageChangeListener(new AdPageChangeListener());
			// new初始化一个线程并且线程开始
			new Thread(new Runnable()
			{
				public void run()
				{
					while (isContinue)
					{
						viewHandler.sendEmptyMessage(atomicInteger.get());
						atomicOption();//原子计数，控制图片的切换频率
					}
				}
			}).start();
		} catch (Exception e)
		{

		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The ticker loop sees this flag only after its current three-second sleep ends.
		isContinue = false;
	}

	// 原子性累计1
	private void atomicOption()
	{
		// Wraps around at the last dot. For example, with three ads the index cycles 0, 1, 2, 0.
		atomicInteger.incrementAndGet();
		if (atomicInteger.get() > points.length - 1)
		{
			atomicInteger.set(0);
		}
		try
		{
			Thread.sleep(3000);//viewPager滚动的时间间隔
		} catch (InterruptedException e)
		{
		}
	}

	// 圆点指示器
	private void initCirclePoint()
	{
		// Adds one 15×15 dot with 5-pixel side margins for each featured row and highlights the
		// first dot.
		ViewGroup group = (ViewGroup) fragmentview
				.findViewById(R.id.viewGroup);
		this.points = new ImageView[data_ad.size()];

		for (int i = 0; i < data_ad.size(); i++)
		{
			ImageView imageView = new ImageView(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15, 15);
			lp.setMargins(5, 0, 5, 0);
			imageView.setLayoutParams(lp);
			points[i] = imageView;
			if (i == 0)
			{
				points[i].setBackgroundResource(R.drawable.feature_point_cur);
			} else
			{
				points[i].setBackgroundResource(R.drawable.feature_point);
			}
			group.addView(points[i]);
		}
	}

	// 填充ViewPager的页面适配器
	private void initPageAdapter()
	{
		// Inflates one page per featured row and highlights that page's own indicator image
		// point_ids[i]. Each page is filled with the row's title and answer count.
		LayoutInflater mLi = LayoutInflater.from(getActivity());
		View[] view_all = new View[data_ad.size()];
		for (int i = 0; i < view_all.length; i++)
		{
			view_all[i] = mLi.inflate(
					R.layout.activity_ask_viewpager_item, null);
		}
		ImageView[] view_points = new ImageView[view_all.length];
		int[] point_ids = { R.id.ask_point_01, R.id.ask_point_02,
				R.id.ask_point_03, R.id.ask_point_04, R.id.ask_point_05 };
		for (int i = 0; i < view_all.length; i++)
		{
			view_points[i] = (ImageView) view_all[i]
					.findViewById(point_ids[i]);
			view_points[i]
					.setImageDrawable(getResources().getDrawable(R.drawable.feature_point_cur));
		}

		// 给适配器传递List<View>
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < view_all.length; i++)
		{
			views.add(view_all[i]);
		}

		View[] items = new View[view_all.length];
		TextView[] titles = new TextView[view_all.length];
		TextView[] counts = new TextView[view_all.length];
		for (int i = 0; i < view_all.length; i++)
		{
			items[i] = view_all[i].findViewById(R.id.layout_vp_item);
			items[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Uses now_page instead of the loop index, so a tap opens the question on the
					// page currently selected.
					if (now_page < data_ad.size())
					{
						Intent intent = new Intent(getActivity(),
								AskDetailActivity.class);
						intent.putExtra("id", data_ad.get(now_page).get("id")
								.toString());
						startActivityForResult(intent, 0);
					}
				}
			});
			titles[i] = (TextView) view_all[i]
					.findViewById(R.id.tv_title_viewpager);
			if (i < data_ad.size())
			{
				titles[i].setText(data_ad.get(i).get("title").toString());
			}
			counts[i] = (TextView) view_all[i]
					.findViewById(R.id.tv_count_viewpager);
			if (i < data_ad.size())
			{
				counts[i].setText(data_ad.get(i).get("ans_num").toString());
			}
		}

		adapter = new AdPageAdapter(views);
	}

	/**
	 * The carousel page last reported by onPageSelected, starting at 0.
	 */
	private int now_page = 0;

	// 页面适配器
	private final class AdPageAdapter extends PagerAdapter
	{
		/**
		 * Holds the fixed list of page views built in initPageAdapter.
		 */
		private List<View> views = null;

		public AdPageAdapter(List<View> views)
		{
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public int getCount()
		{
			return views.size();
		}

		/**
		 * Returns the page view itself as the key, which is why isViewFromObject compares by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewGroup) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}
	}

	// 页面切换监听
	private final class AdPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{

		}

		/**
		 * Copies the selected page into atomicInteger, so automatic advancing continues from a
		 * page the user swiped to. It then highlights that page's dot and resets every other dot.
		 */
		@Override
		public void onPageSelected(int arg0)
		{
			now_page = arg0;
			atomicInteger.getAndSet(arg0);
			for (int i = 0; i < points.length; i++)
			{
				points[arg0]
						.setBackgroundResource(R.drawable.feature_point_cur);
				if (arg0 != i)
				{
					points[i]
							.setBackgroundResource(R.drawable.feature_point);
				}
			}

		}

	}

}
