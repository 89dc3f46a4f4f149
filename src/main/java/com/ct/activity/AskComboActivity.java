/*
 * Shows the questions of one category on two swipeable pages, unanswered and answered. Each page
 * is a card list that loads ten more questions when scrolled to its end. Start-up runs through
 * handler messages: message 0 builds the views and starts the category-name request, message 9
 * then loads the first unanswered page, and the first unanswered result also fetches the
 * sub-categories offered in the title popup. Each request runs on a new worker thread and reports
 * back as a handler message code, and the two question lists change only on the main thread. The
 * isloading flag is shared by both lists, the popup and the reloads, and it keeps scroll and
 * page-select loads from starting while a request runs.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.AskComboPopupAdapter;
import com.cn.dalrotor.AskQueAdapter;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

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
 * Handles its own button and tab clicks, and serves as the swipe-dismiss callback for both list
 * adapters.
 */
public class AskComboActivity extends Activity implements View.OnClickListener,OnDismissCallback{
			
	/**
	 * Shows the current sub-category name, set on message 4 from the first sub-category and again
	 * from each popup choice.
	 */
	private TextView tv_title;
	/**
	 * Background behind the title, shown on message 4 and made transparent when there is at most
	 * one sub-category, because the popup then never opens.
	 */
	private View layout_spinner_bg;
	
	/**
	 * One progress bar shared by every request; it is shown wherever isloading is set and hidden
	 * wherever isloading is cleared.
	 */
	private ProgressBar pb_loading;
	
    private ImageButton ibt_back;
    private ImageButton ibt_write;
	
	/**
	 * Write button in the unanswered page; like the header write button, it sends users who are
	 * not logged in to the login screen.
	 */
	private Button bt_write;
	
	// Tabs: unanswered and answered questions
	private TextView tv_tab_que_new;
	private TextView tv_tab_que_ans;
	
	/**
	 * Page 0 holds the unanswered list and page 1 the answered list; page changes drive tab
	 * selection and the first answered load.
	 */
	private ViewPager vp_ask_combo;
	// Indicator line under the tabs
	private View layout_tab_line;
	
	// Pages of the ViewPager
	private View view_new;
	/**
	 * Both pages inflate the same layout, so each looks up its own list, footer and views by the
	 * same ids.
	 */
	private View view_ans;
	
	// Unanswered questions list
	private AskQueAdapter mGoogleCardsAdapter_new;
	private ListView listview_new;
	
	// Scroll position of the unanswered list, used to detect reaching the end
	private int lastItem_collect_new;
	/**
	 * onScroll stores totalItemCount here and first visible plus visible count in lastItem, so
	 * equal values mean the last row, footer included, is on screen.
	 */
	private int firstItem_collect_new;
	
	/**
	 * Footer row with loading text and last-load date; after a load it is hidden while data_new
	 * holds fewer rows than pagesize_new.
	 */
	private View footer_new;
	private TextView tv_loading_type_new;
	private TextView tv_loading_time_new;
	
	// Answered questions list
	private AskQueAdapter mGoogleCardsAdapter_ans;
	private ListView listview_ans;
	
	// Scroll position of the answered list, used to detect reaching the end
	private int lastItem_collect_ans;
	/**
	 * Same roles as the unanswered scroll fields, for the answered list.
	 */
	private int firstItem_collect_ans;
		
	private View footer_ans;
	private TextView tv_loading_type_ans;
	private TextView tv_loading_time_ans;
	
	/**
	 * Preference store read for the is_login flag and the one-time guide flag.
	 */
	private SharedPreferencesInfo spinfo;
		
	// Date of the last successful load
	private String system_date;
	
	// Category id passed in by the caller
	private String intent_id;
		
	// True while a request is running
	private boolean isloading=false;
	
	// Category selection popup
    private View layout_popup;	
	/**
	 * Built on the first showCombo call and reused; its list adapter reads data_fenlei_child
	 * directly.
	 */
	private PopupWindow popup_window;
	private View view_combo;
	private ListView lv_popup_item;
	private AskComboPopupAdapter adapter_combo;
	     
    /**
     * No-data view in the unanswered page; message 2 shows it when data_new ends empty, and
     * message 1 hides it once rows arrive.
     */
    private View layout_nodata;
    
    // Category id currently shown
 	private String get_data_id;
     
     // Indicator line position after scrolling past the first page
     private int temp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_combo);		
		MyApplication.getInstance().addActivity(this);					
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();		
		spinfo=new SharedPreferencesInfo(this);
		
		// Category id from the caller; it seeds get_data_id and is the cids value sent in the
		// sub-category request.
		intent_id=this.getIntent().getStringExtra("id");
		
		get_data_id=intent_id;
		// View set-up and the first request run from handler message 0, which is queued on the
		// main looper and runs after onCreate returns.
		handler.sendEmptyMessage(0);
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Binds the title-bar controls and tab labels to this activity's click handler; the unanswered
	 * tab starts selected to match page 0.
	 */
	private void init()
	{				
		ibt_back=(ImageButton)findViewById(R.id.ibt_back);
		ibt_back.setOnClickListener(this);
		ibt_write=(ImageButton)findViewById(R.id.ibt_write);
		ibt_write.setOnClickListener(this);
		
		layout_popup=findViewById(R.id.layout_popup);
		layout_popup.setOnClickListener(this);
		tv_title = (TextView)findViewById(R.id.bt_title);
		layout_spinner_bg=findViewById(R.id.layout_spinner_bg);
		
		pb_loading=(ProgressBar)findViewById(R.id.pb_ask_combo);
		
	    tv_tab_que_new=(TextView)findViewById(R.id.tv_tab_que_new);
		tv_tab_que_new.setOnClickListener(this);
		tv_tab_que_new.setSelected(true);
		
		tv_tab_que_ans=(TextView)findViewById(R.id.tv_tab_que_ans);
		tv_tab_que_ans.setOnClickListener(this);
	}
	
	
	/**
	 * Builds the two-page pager over view_new and view_ans and moves the tab indicator as the
	 * pages scroll.
	 */
	private void initViewPager()
	{
		vp_ask_combo=(ViewPager)findViewById(R.id.vp_ask_combo);
		
		layout_tab_line=findViewById(R.id.layout_tab_line);
		ViewGroup.LayoutParams params=layout_tab_line.getLayoutParams();
		// The indicator spans half the screen, one tab width; on a 1080-pixel screen it is 540
		// pixels wide.
		params.width=GetApplicationMessage.screenWidth(this) / 2;
		layout_tab_line.setLayoutParams(params);
		
		LayoutInflater mLi = LayoutInflater.from(this);
		view_new = mLi.inflate(R.layout.activity_ask_combo_tab_item, null);
		view_ans = mLi.inflate(R.layout.activity_ask_combo_tab_item, null);
		
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view_new);
		views.add(view_ans);
				
		// The adapter adds and removes the same two view instances from a fixed list, so the pages
		// are never inflated again.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return views.size();
			}
			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}
			
			@Override
			public Object instantiateItem(View container, int position) {

				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		
		vp_ask_combo.setAdapter(mPagerAdapter);
		vp_ask_combo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				switch (position) {
				case 0:
	
					selectedButton(position);
					
					break;
				case 1:

				// Load the answered list the first time its page is shown
				if(data_ans.size()==0 && !isloading)
				{
					// Without a network only a toast shows, and isloading stays false, so a later
					// visit to this page can try again.
					if(new NetworkState(AskComboActivity.this).isNetworkConnected())
					{
						pageno_ans=1;
						
						isloading=true;
						pb_loading.setVisibility(View.VISIBLE);
						
						new Thread(get_data_ans).start();
					}
					else
					{
						Toast.makeText(AskComboActivity.this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
					}
				}
			
				selectedButton(position);
						
					break;
				default:
					break;
				}

	
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		
				// The indicator moves half the drag distance because it spans half the width:
				// dragging 540 of 1080 pixels shifts it 270.
				if(positionOffsetPixels != 0 && position == 0)
				{
					layout_tab_line.setTranslationX((float)positionOffsetPixels/2);
					// temp keeps the indicator's resulting x, which later drags reported against
					// page 1 add to their own shift.
					temp=(int) layout_tab_line.getX();
					System.out.println("temp: "+temp);
				}
				else if(positionOffsetPixels != 0 && position == 1)
				{
					layout_tab_line.setTranslationX((float)positionOffsetPixels/2 + temp);
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}
	
	// Marks the tab at the given index as selected
	public void selectedButton(int index) {

		// An index other than 0 or 1 leaves both tabs unchanged.
		switch (index) {
		case 0:		
			tv_tab_que_new.setSelected(true);
			tv_tab_que_ans.setSelected(false);
			
			break;
		case 1:
			
			tv_tab_que_new.setSelected(false);
			tv_tab_que_ans.setSelected(true);
			
			break;
		}

	}
	
	/**
	 * Wires the unanswered page: the write button, the card list wrapped in swipe-dismiss and
	 * bottom-in animation adapters, the loading footer, end-of-list paging and item clicks.
	 */
	private void initDalroTor_new() {

		layout_nodata=view_new.findViewById(R.id.layout_nodata);
		
		bt_write=(Button)view_new.findViewById(R.id.bt_write);
		bt_write.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Logged-in users get the write screen with request code 0, which onActivityResult
				// answers; other users go to login.
				if(spinfo.loadBoolean("is_login"))
				{
					Intent intent_write=new Intent(AskComboActivity.this,AskWriteActivity.class);
					startActivityForResult(intent_write, 0);
				}
				else
				{
					startActivity(new Intent(AskComboActivity.this, LoginActivity.class));
				}
				
			}
		});
						
		listview_new = (ListView) view_new.findViewById(R.id.googlecardslv_ask_combo);

		// Set the adapter
		mGoogleCardsAdapter_new = new AskQueAdapter(this,	data_new);
		// The card adapter is wrapped first for swipe dismissal and then for bottom-in animation,
		// and the list shows the outer wrapper.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter_new = new SwingBottomInAnimationAdapter(	new SwipeDismissAdapter(mGoogleCardsAdapter_new, this));
		swingBottomInAnimationAdapter_new.setAbsListView(listview_new);
		
		footer_new = LayoutInflater.from(this).inflate(R.layout.layout_footer_loading, null);
		footer_new.setVisibility(View.GONE);

		tv_loading_type_new = (TextView) footer_new.findViewById(R.id.tv_loading_type);
		tv_loading_time_new = (TextView) footer_new.findViewById(R.id.tv_loading_time);
		
		// The footer is added before setAdapter and is not selectable, so it sits at position
		// data_new.size(); the item click handler filters that position out.
		listview_new.addFooterView(footer_new, null, false);
		listview_new.setAdapter(swingBottomInAnimationAdapter_new);

		// Load the next page when the list stops at its end
		listview_new.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With ten cards plus the footer, totalItemCount is 11, and a first visible row of
				// 5 with 6 rows visible also gives 11, so the next page loads once scrolling
				// stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& (firstItem_collect_new == lastItem_collect_new)) {

					// isloading is shared with the answered list, so neither list pages while any
					// request runs; message 3 sets hasnext_new to false.
					if (isloading == false && hasnext_new) {
						footer_new.setVisibility(View.VISIBLE);
						tv_loading_type_new.setText(getResources().getString(R.string.ask_footer_loading));

						isloading = true;
						pb_loading.setVisibility(View.VISIBLE);

						// The page number goes up before the request, and failure message 2 lowers
						// it again, so the next scroll asks for the same page.
						pageno_new++;

						// The worker starts after a one-second delay posted on the handler, and
						// the footer shows its loading text meanwhile.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								new Thread(get_data_new).start();
							}
						}, 1000);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				lastItem_collect_new = firstVisibleItem + visibleItemCount;
				firstItem_collect_new = totalItemCount;

			}
		});

		listview_new.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {

				// A position at or past data_new.size() is the footer, which has no question id.
				if (position < data_new.size()) {

					Intent intent_detail = new Intent(AskComboActivity.this,AskDetailActivity.class);
					intent_detail.putExtra("id",data_new.get(position).get("id").toString());
					startActivity(intent_detail);

				}

			}
		});

		// data_new is still empty at set-up, so the adapter starts with an empty index list.
		mGoogleCardsAdapter_new.addAll(getItems_new());

	}
	
	/**
	 * Same wiring as initDalroTor_new for the answered page, without the write button or no-data
	 * view, using the _ans fields and get_data_ans.
	 */
	private void initDalroTor_ans() {
						
		listview_ans = (ListView) view_ans.findViewById(R.id.googlecardslv_ask_combo);

		// Set the adapter
		mGoogleCardsAdapter_ans = new AskQueAdapter(this,	data_ans);
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter_ans = new SwingBottomInAnimationAdapter(	new SwipeDismissAdapter(mGoogleCardsAdapter_ans, this));
		swingBottomInAnimationAdapter_ans.setAbsListView(listview_ans);
		
		footer_ans = LayoutInflater.from(this).inflate(R.layout.layout_footer_loading, null);
		footer_ans.setVisibility(View.GONE);

		tv_loading_type_ans = (TextView) footer_ans.findViewById(R.id.tv_loading_type);
		tv_loading_time_ans = (TextView) footer_ans.findViewById(R.id.tv_loading_time);
		
		listview_ans.addFooterView(footer_ans, null, false);
		listview_ans.setAdapter(swingBottomInAnimationAdapter_ans);

		// Load the next page when the list stops at its end
		listview_ans.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& (firstItem_collect_ans == lastItem_collect_ans)) {

					// Uses the same check as the unanswered list; message 8 sets hasnext_ans to
					// false, and a popup choice sets it back to true.
					if (isloading == false && hasnext_ans) {
						footer_ans.setVisibility(View.VISIBLE);
						tv_loading_type_ans.setText(getResources().getString(R.string.ask_footer_loading));

						isloading = true;
						pb_loading.setVisibility(View.VISIBLE);

						// Message 7 lowers this again if the request fails.
						pageno_ans++;

						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								new Thread(get_data_ans).start();
							}
						}, 1000);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				lastItem_collect_ans = firstVisibleItem + visibleItemCount;
				firstItem_collect_ans = totalItemCount;

			}
		});

		listview_ans.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {

				if (position < data_ans.size()) {

					Intent intent_detail = new Intent(AskComboActivity.this,AskDetailActivity.class);
					intent_detail.putExtra("id",data_ans.get(position).get("id").toString());
					startActivity(intent_detail);

				}

			}
		});

		mGoogleCardsAdapter_ans.addAll(getItems_ans());

	}
	

	/**
	 * This is the OnDismissCallback given to both SwipeDismissAdapter wrappers; its empty body
	 * changes neither data list.
	 */
	@Override
	public void onDismiss(AbsListView listView, final int[] reverseSortedPositions) {

	}
	
	/**
	 * Builds the index list 0 to data_new.size()-1 that the adapter's addAll takes: three rows
	 * give [0, 1, 2], and no rows give an empty list.
	 */
	private ArrayList<Integer> getItems_new() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data_new.size(); ++i) {
			items.add(i);
		}
		return items;
	}
	
	private ArrayList<Integer> getItems_ans() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data_ans.size(); ++i) {
			items.add(i);
		}
		return items;
	}
	
	// Category id to category name
	private HashMap<String, String> data_fenlei = new HashMap<String, String>();

	/**
	 * Worker that fetches every category id and name for the cat_name field of question rows, then
	 * sends 9 to load the first unanswered page, or 10 when no categories came back, the response
	 * was null or the call threw.
	 */
	Runnable get_fenlei = new Runnable() {

		@Override
		public void run() {
			
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.askapp.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh
						.addRequest("ask.category.list");

				Map<String, Object> qry = new HashMap<String, Object>();

				arh.execute();

				ActionResponse res = req.response();

				if (res != null) {

					ActionResult rsCats = res.getResult("cats");					
	
					// Cleared before refilling, so a repeated fetch holds only the latest names.
					data_fenlei.clear();
					
					for (int i = 0; i < rsCats.count(); i++) {
						
						data_fenlei
						.put(rsCats.getMap(i)
								.get("catId")
								.toString(),
								rsCats.getMap(i)
										.get("catName")
										.toString());
					}					
					
					if (data_fenlei.size() == 0) {
						
						handler.sendEmptyMessage(10);
					} else {
						
						handler.sendEmptyMessage(9);
					}
				} else {
					handler.sendEmptyMessage(10);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(10);
			}
		}
	};	
	
	// Paging of the unanswered list
	private int pageno_new = 0;
	/**
	 * Page size sent to the server, and the row count below which message 1 or 2 hides the footer.
	 */
	private int pagesize_new = 10;
	
	/**
	 * Set to false by message 3 when a later page comes back empty, which stops scroll paging
	 * until a popup choice sets it back to true.
	 */
	private boolean hasnext_new = true;
	
	/**
	 * Rows of the unanswered list, keyed username, path, id, title, created, ans_num, cat_id and
	 * cat_name; only postPage changes them, on the main thread.
	 */
	private ArrayList<HashMap<String, String>> data_new = new ArrayList<HashMap<String, String>>();
			
	/**
	 * Worker that requests page pageno_new of unanswered questions for get_data_id and reports
	 * through postPage; a null response or an exception sends 2, and an empty later page sends 3.
	 */
	Runnable get_data_new = new Runnable() {
		
		@Override
		public void run() {

			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.askapp.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh
						.addRequest("ask.question.list");

				Map<String, Object> mapQry = new HashMap<String, Object>();
				
				mapQry.put("hasAns", false);
				mapQry.put("catId", get_data_id);
				mapQry.put("pageSize", pagesize_new);
				mapQry.put("pageNo", pageno_new);
				mapQry.put("getUser", true);
				
				req.addParam("qry", mapQry);

				arh.execute();

				ActionResponse res = req.response();

				if (res == null) {
					handler.sendEmptyMessage(2);
				} else {
					
					ActionResult rsQues = res.getResult("ques");
					// An empty later page ends paging. An empty page 1 (first load, another
					// sub-category, a reload) goes to message 2 and shows the no-data view.
					if (rsQues.count() != 0 || data_new.size() == 0 || pageno_new == 1) {					
						
						// User id to user name
						ActionResult rsUsers = res.getResult("users");					
						HashMap<String, String> user_hashmap = new HashMap<String, String>(); 
						
						// Without a users result, every row gets a null username.
						if(rsUsers != null)
						{
							for (int i = 0; i < rsUsers.count(); i++) {

								user_hashmap.put(rsUsers.getMap(i)
										.get("userId")
										.toString(),
										rsUsers.getMap(i)
										.get("userName")
										.toString());
							}
						}
							
						// The first page replaces the existing data
						ArrayList<HashMap<String, String>> page_new = new ArrayList<HashMap<String, String>>();

						for (int i = 0; i < rsQues.count(); i++) {

							HashMap<String, String> hashmap = new HashMap<String, String>();
							
							hashmap.put(
									"username",
									user_hashmap.get(rsQues.getMap(i)
											.get("userId")
											.toString()));
					
							// Avatar path built from the asker's user id and fixed size arguments.
							hashmap.put(
									"path",
									GetApplicationMessage
											.CreatCourseImageUrl(
													rsQues.getMap(i)
															.get("userId")
															.toString(),
													150, 150, 6));
							hashmap.put("id", rsQues.getMap(i)
									.get("queId").toString());
							hashmap.put(
									"title",
									rsQues.getMap(i)
											.get("title")
											.toString());
							hashmap.put(
									"created",
									rsQues.getMap(i)
											.get("created")
											.toString());
							hashmap.put(
									"ans_num",
									rsQues.getMap(i)
											.get("ansNum")
											.toString());	
						
							hashmap.put(
									"cat_id",
									rsQues.getMap(i)
											.get("catId")
											.toString());	
							// Name looked up in data_fenlei; it is null if the id was not in the
							// category list.
							hashmap.put(
									"cat_name",
									data_fenlei.get(rsQues.getMap(i)
											.get("catId")
											.toString()));
							
							page_new.add(hashmap);
							
						}	
						
						// Date of this load in yyyy-MM-dd form; messages 1 and 2 show it in the
						// footer.
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						system_date = sDateFormat.format(new Date());
						
						// A page number of 1 makes postPage replace data_new rather than append to
						// it, and an empty result makes it send 2.
						postPage(data_new, pageno_new == 1, page_new, 2, 1);
					} else {
						// A later page came back empty while rows exist, so message 3 ends paging.
						handler.sendEmptyMessage(3);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	/**
	 * Hands a page read by a worker to the main thread: the first page replaces the list, a later
	 * one is appended, then emptyWhat or dataWhat is sent as the list is empty or not.
	 */
	private void postPage(final ArrayList<HashMap<String, String>> list, final boolean firstPage,
			final ArrayList<HashMap<String, String>> page, final int emptyWhat, final int dataWhat) {
		// Posted to the handler rather than run on the worker, so data_new and data_ans change
		// only on the main thread, where the adapters read them. For example, a first page of 4
		// rows on a list of 10 leaves 4 rows and sends dataWhat, while appending 0 rows to an
		// empty list sends emptyWhat.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (firstPage) {
					list.clear();
				}
				list.addAll(page);
				handler.sendEmptyMessage(list.size() == 0 ? emptyWhat : dataWhat);
			}
		});
	}

	// Paging of the answered list
	private int pageno_ans = 0;
	private int pagesize_ans = 10;
	
	/**
	 * Set to false by message 8 and set back to true by a popup choice.
	 */
	private boolean hasnext_ans = true;
	
	/**
	 * Rows of the answered list, with the same keys as data_new; showCombo clears it, and
	 * otherwise only postPage changes it.
	 */
	private ArrayList<HashMap<String, String>> data_ans = new ArrayList<HashMap<String, String>>();
			
	/**
	 * Same steps as get_data_new, but with hasAns true, pageno_ans, data_ans and message codes 6,
	 * 7 and 8.
	 */
	Runnable get_data_ans = new Runnable() {
		
		@Override
		public void run() {

			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.askapp.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh
						.addRequest("ask.question.list");

				Map<String, Object> mapQry = new HashMap<String, Object>();
				
				mapQry.put("hasAns", true);
				mapQry.put("catId", get_data_id);
				mapQry.put("pageSize", pagesize_ans);
				mapQry.put("pageNo", pageno_ans);
				mapQry.put("getUser", true);
				
				req.addParam("qry", mapQry);

				arh.execute();

				ActionResponse res = req.response();

				if (res == null) {
					handler.sendEmptyMessage(7);
				} else {
					
					ActionResult rsQues = res.getResult("ques");
					// Unlike the unanswered worker, there is no page-1 test: an empty result goes
					// to message 8 whenever data_ans already has rows.
					if (rsQues.count() != 0 || data_ans.size() == 0) {					
						
						// User id to user name
						ActionResult rsUsers = res.getResult("users");					
						HashMap<String, String> user_hashmap = new HashMap<String, String>(); 
						
						if(rsUsers != null)
						{
							for (int i = 0; i < rsUsers.count(); i++) {

								user_hashmap.put(rsUsers.getMap(i)
										.get("userId")
										.toString(),
										rsUsers.getMap(i)
										.get("userName")
										.toString());
							}
						}
							
						// The first page replaces the existing data
						ArrayList<HashMap<String, String>> page_ans = new ArrayList<HashMap<String, String>>();

						for (int i = 0; i < rsQues.count(); i++) {

							HashMap<String, String> hashmap = new HashMap<String, String>();
							
							hashmap.put(
									"username",
									user_hashmap.get(rsQues.getMap(i)
											.get("userId")
											.toString()));
					
							hashmap.put(
									"path",
									GetApplicationMessage
											.CreatCourseImageUrl(
													rsQues.getMap(i)
															.get("userId")
															.toString(),
													150, 150, 6));
							hashmap.put("id", rsQues.getMap(i)
									.get("queId").toString());
							hashmap.put(
									"title",
									rsQues.getMap(i)
											.get("title")
											.toString());
							hashmap.put(
									"created",
									rsQues.getMap(i)
											.get("created")
											.toString());
							hashmap.put(
									"ans_num",
									rsQues.getMap(i)
											.get("ansNum")
											.toString());	
							hashmap.put(
									"cat_id",
									rsQues.getMap(i)
											.get("catId")
											.toString());	
							hashmap.put(
									"cat_name",
									data_fenlei.get(rsQues.getMap(i)
											.get("catId")
											.toString()));
							
							page_ans.add(hashmap);
							
						}	
						
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						system_date = sDateFormat.format(new Date());
						
						// Page 1 replaces data_ans; an empty result sends 7, which also lowers
						// pageno_ans.
						postPage(data_ans, pageno_ans == 1, page_ans, 7, 6);
					} else {
						handler.sendEmptyMessage(8);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(7);
			}
		}
	};
	

	
	// Sub-categories of the category passed in
	private ArrayList<HashMap<String, String>> data_fenlei_child = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Worker that asks for the sub-categories of intent_id and appends each id and name to
	 * data_fenlei_child; it sends 4 if the list then holds any, otherwise 5. Messages 1 and 2
	 * start it only while that list is empty.
	 */
	Runnable get_fenlei_child = new Runnable() {

		@Override
		public void run() {
			
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.askapp.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh
						.addRequest("ask.category.list");

				Map<String, Object> qry = new HashMap<String, Object>();

				qry.put("cids", intent_id);
				qry.put("getChildren", true);
				qry.put("parentId", 0);
				
				req.addParam("qry", qry);
				
				arh.execute();

				ActionResponse res = req.response();

				if (res != null) {

					ActionResult rsCats = res.getResult("cats");					
	
					for (int i = 0; i < rsCats.count(); i++) {

						HashMap<String, String> hashmap = new HashMap<String, String>();

						hashmap.put("id", rsCats.getMap(i)
								.get("catId").toString());
						hashmap.put(
								"name",
								rsCats.getMap(i)
										.get("catName").toString());

						data_fenlei_child.add(hashmap);
					}									
					
					if (data_fenlei_child.size() == 0) {						
						handler.sendEmptyMessage(5);
					} else {						
						handler.sendEmptyMessage(4);
					}					
					
				}else
				{
					handler.sendEmptyMessage(5);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}
	};
	
	// 0: set up views; 1-3: unanswered list results; 4-5: sub-category results;
	// 6-8: answered list results; 9-10: category results
	Handler handler = new Handler() {

		// Runs on the main thread. Every branch that ends a request clears isloading and hides
		// pb_loading, except 1 and 2 while the sub-category fetch is still pending, and 9, which
		// chains into the unanswered request.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				
				init();
				initViewPager();	
				
				initDalroTor_new();
				initDalroTor_ans();
				
				// initData runs last because its results use the footers and adapters built above.
				initData();				
				
				break;
			case 1:
				
				// With fewer rows than one page the footer stays hidden: 7 rows hide it, while 10
				// or 20 rows show it for paging.
				if(data_new.size() < pagesize_new)
				{
					footer_new.setVisibility(View.GONE);
				}
				else
				{
					footer_new.setVisibility(View.VISIBLE);
				}
				
				tv_loading_time_new.setText(getResources().getString(R.string.ask_footer_time)+system_date);
				tv_loading_type_new.setText(getResources().getString(R.string.ask_footer_pull));
				
				// After each change the adapter gets the list again together with its full index
				// list.
				mGoogleCardsAdapter_new.refresh(data_new);
				mGoogleCardsAdapter_new.addAll(getItems_new());

				if(data_new.size() > 0)
				{
					layout_nodata.setVisibility(View.GONE);
				}
				
				
				// The first load also fetches sub-categories and leaves isloading set until
				// message 4 or 5 clears it; later loads finish here.
				if(data_fenlei_child.size()==0)
				{
					new Thread(get_fenlei_child).start();					
				}
				else
				{	
					isloading = false;
					pb_loading.setVisibility(View.GONE);
				}
				
				break;
			case 2:
				if(data_new.size() < pagesize_new)
				{
					footer_new.setVisibility(View.GONE);
				}
				else
				{
					footer_new.setVisibility(View.VISIBLE);
				}
				
				tv_loading_time_new.setText(getResources().getString(R.string.ask_footer_time)+system_date);
				tv_loading_type_new.setText(getResources().getString(R.string.ask_footer_pull));
				// Undoes the scroll increment, so a failed page 3 is asked for again as page 3 on
				// the next scroll.
				pageno_new--;
				// An empty list shows the no-data view; a failure while rows exist keeps those
				// rows and only shows a toast.
				if (data_new.size() == 0) {
					mGoogleCardsAdapter_new.refresh(data_new);
					layout_nodata.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(AskComboActivity.this,
							getResources().getString(R.string.hint_get_message_fail),
							Toast.LENGTH_SHORT).show();
				}
				
				if(data_fenlei_child.size()==0)
				{
					new Thread(get_fenlei_child).start();					
				}
				else
				{	
					isloading = false;
					pb_loading.setVisibility(View.GONE);
				}			
				
				break;
			case 3:
				footer_new.setVisibility(View.GONE);
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				hasnext_new = false;
				Toast.makeText(AskComboActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				
				if(data_fenlei_child.size()>0)
				{
					// The title takes the first sub-category's name, but get_data_id stays
					// intent_id until a popup choice changes it.
					tv_title.setText(data_fenlei_child.get(0).get("name").toString());
				}
				layout_spinner_bg.setVisibility(View.VISIBLE);
				
				
				// Show the guide once when there are sub-categories to choose from
				if(data_fenlei_child.size()>1)
				{
					// The saved flag lets the guide open only once while the preference stays set.
					if(!spinfo.loadBoolean("has_run_askcombo_210"))
					{
						spinfo.saveBoolean("has_run_askcombo_210", true);
						
						Intent intent_guidance=new Intent(AskComboActivity.this,Guidance2Activity.class);
						startActivity(intent_guidance);
					}
				}
				else
				{
					// With a single sub-category the popup never opens, so the title background is
					// made transparent.
					layout_spinner_bg.setBackgroundColor(getResources().getColor(R.color.transparency));
				}
			
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				
				break;		
			case 5:
				
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				
				Toast.makeText(AskComboActivity.this, getResources().getString(R.string.hint_get_catname_fail),Toast.LENGTH_SHORT).show();
				break;
			case 6:
				
				if(data_ans.size() < pagesize_ans)
				{
					footer_ans.setVisibility(View.GONE);
				}
				else
				{
					footer_ans.setVisibility(View.VISIBLE);
				}
				
				tv_loading_type_ans.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time_ans.setText(getResources().getString(R.string.ask_footer_time)+system_date);
				
				mGoogleCardsAdapter_ans.refresh(data_ans);
				mGoogleCardsAdapter_ans.addAll(getItems_ans());
				
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				
				break;
			case 7:
				
				if(data_ans.size() < pagesize_ans)
				{
					footer_ans.setVisibility(View.GONE);
				}
				else
				{
					footer_ans.setVisibility(View.VISIBLE);
				}
				
				tv_loading_type_ans.setText(getResources().getString(R.string.ask_footer_pull));
				tv_loading_time_ans.setText(getResources().getString(R.string.ask_footer_time)+system_date);
				
				// Undoes the scroll increment, so the next scroll asks for the failed page again.
				pageno_ans--;
				
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskComboActivity.this,
						getResources().getString(R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				footer_ans.setVisibility(View.GONE);
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				hasnext_ans = false;
				Toast.makeText(AskComboActivity.this,
						getResources().getString(R.string.hint_all_load),
						Toast.LENGTH_SHORT).show();
				break;
			case 9:	
				
				// The category names are now loaded, so the unanswered list starts at page 1 and
				// replaces any existing rows.
				pageno_new=1;				
				
				new Thread(get_data_new).start();
				
				break;
			case 10:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(AskComboActivity.this, getResources().getString(R.string.hint_get_catname_fail),Toast.LENGTH_SHORT).show();
				break;
		}
		}

	};
	
	/**
	 * Starts the chain of category names, then the first unanswered page, then sub-categories,
	 * keeping isloading set throughout; without a network only a toast shows and nothing loads.
	 */
	private void initData()
	{		
		if(new NetworkState(AskComboActivity.this).isNetworkConnected())
		{		
			isloading=true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_fenlei).start();
		}
		else
		{
			Toast.makeText(AskComboActivity.this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	
	}
	
	/**
	 * Shows the sub-category popup under the anchor view and builds it on the first call.
	 */
	private void showCombo(View parent)
	{
		if (popup_window == null) 
		{
			view_combo = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_ask_combo_popup, null);
			  
			lv_popup_item=(ListView)view_combo.findViewById(R.id.lv_popup_item);
			adapter_combo=new AskComboPopupAdapter(AskComboActivity.this,data_fenlei_child);
			lv_popup_item.setAdapter(adapter_combo);
			lv_popup_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					if (position < data_fenlei_child.size()) {
						
						// Picking the category already shown, compared without case, only closes
						// the popup.
						if(data_fenlei_child.get(position)
								.get("id").toString().equalsIgnoreCase(get_data_id))
						{
							if(popup_window!=null)
							{
								popup_window.dismiss();
							}							
						}
						else
						{
							tv_title.setText(data_fenlei_child.get(position)
									.get("name").toString());
							get_data_id=data_fenlei_child.get(position)
									.get("id").toString();
							
							// Switches to page 0 so that the unanswered list being reloaded is the
							// one in view.
							vp_ask_combo.setCurrentItem(0);
							
							footer_ans.setVisibility(View.GONE);
							// Clear the answered list; it reloads when its tab is shown
							data_ans.clear();
							// The adapter gets the emptied list and an empty index list together,
							// so the old answered cards go before any reload.
							mGoogleCardsAdapter_ans.refresh(data_ans);
							mGoogleCardsAdapter_ans.addAll(getItems_ans());
							footer_ans.setVisibility(View.GONE);
							
							isloading = true;
							pb_loading.setVisibility(View.VISIBLE);
							
							// Both pages restart at 1: pageno_new 1 makes postPage replace
							// data_new, and the answered list reloads through onPageSelected
							// because data_ans is now empty.
							pageno_new=1;
							pageno_ans=1;							
							
							hasnext_new=true;
							hasnext_ans=true;
							
							// The popup opens only when data_fenlei_child holds more than one
							// entry, so message 1 or 2 clears isloading here rather than fetching
							// sub-categories again.
							new Thread(get_data_new).start();
					
							
							if(popup_window!=null)
							{
								popup_window.dismiss();
							}
						}					
														
					}
				}
			});
			
			
						
			int pop_width=GetApplicationMessage.screenWidth(AskComboActivity.this) / 3;
			int pop_height=GetApplicationMessage.screenHeight(AskComboActivity.this) / 2;
			// On a 1080 by 1920 screen the popup is 360 wide and 860 tall.
			popup_window = new PopupWindow(view_combo, pop_width, pop_height-100);
		}
		
		popup_window.setFocusable(true);
		// Dismiss on touches outside the popup
		popup_window.setOutsideTouchable(true);
		// A background is required for outside touches to dismiss the popup
		BitmapDrawable drawable = new BitmapDrawable();
		popup_window.setBackgroundDrawable(drawable);
		
		int parent_width = parent.getWidth();
		int popup_width = popup_window.getWidth();
		int xPos = 0;
		
		// Center the popup horizontally under the anchor
		if(parent_width > popup_width)
		{
			// A 600-wide anchor with a 360-wide popup gives 120, a 300-wide anchor gives -30 and
			// moves the popup left, and equal widths keep 0.
			xPos = (parent_width - popup_width) / 2;
		}
		else if(parent_width < popup_width)
		{
			xPos = (parent_width - popup_width) / 2;
		}
		
		popup_window.showAsDropDown(parent, xPos, 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibt_back:
			
			finish();
			break;
		case R.id.ibt_write:
			
			if(spinfo.loadBoolean("is_login"))
			{
				Intent intent_write=new Intent(AskComboActivity.this,AskWriteActivity.class);
				startActivityForResult(intent_write, 0);
			}
			else
			{
				startActivity(new Intent(AskComboActivity.this, LoginActivity.class));
			}
			
			break;
		case R.id.layout_popup:
			
			// Only offer the popup when there is more than one sub-category
			if(data_fenlei_child.size()>1)
			{
				showCombo(v);		
			}
		
			break;	
		case R.id.tv_tab_que_new:
			
			vp_ask_combo.setCurrentItem(0);
			
			break;
		case R.id.tv_tab_que_ans:
			
			vp_ask_combo.setCurrentItem(1);
			
			break;	
		}
	}
    
    @Override
	public void onResume() {
		super.onResume();
		// Both analytics agents are paused and resumed together with the activity.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 0 comes from either write button, and request 1 from the detail page opened
		// below.
		switch (requestCode) {
		case 0:
			
			// A question was posted: open its detail page
			if(resultCode == 11)
			{
				// Result 11 carries the new question's id in the id extra, and the detail page
				// opens with request code 1 so that its return reloads the list.
				Intent intent_detail = new Intent(AskComboActivity.this,AskDetailActivity.class);
				intent_detail.putExtra("id",data.getStringExtra("id"));
				startActivityForResult(intent_detail, 1);
			}
			
			break;
		case 1:
				
				// Back from the detail page: reload the unanswered list
				isloading = true;
				pb_loading.setVisibility(View.VISIBLE);
				
				// The reload happens for any result code from the detail page, and page 1 replaces
				// the existing rows of data_new.
				pageno_new=1;
				new Thread(get_data_new).start();	
			
			break;
		}
	}
}
