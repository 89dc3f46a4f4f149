/*
 * Shows the signed-in user's past feedback as a list and opens either a call dialog or
 * Activity_Feedback_Dialog for writing new feedback. Each onResume calls readDatas, which resets
 * paging state and starts GetUserBackLogPage on a worker thread. That runnable posts a code to
 * handler, which updates the views on the main thread. Paging goes backwards: page 1 fills mDatas
 * and scrolls to the bottom. Stopping a scroll at the top row runs the runnable again, and handler
 * case 2 puts the older page in front. isloading and is_loading_finish gate those extra loads, and
 * case 3 steps pageNo back after a failure.
 */
package com.ct.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.welrolor.FeedBackMsg;
import com.cn.renmeto.FeedBackAdapter;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

@SuppressLint("HandlerLeak")
public class Activity_Feedback extends Activity implements OnClickListener,
		OnScrollListener {

	private LinearLayout ll_back;
	private ImageView iv_face;
	private TextView tv_say;
	private View layout_phone;
	private View ll_say;
	private ListView lv_msgs;
	private View nodata;
	private ProgressBar pb_feedback;
	private SharedPreferencesInfo spinfo;

	/**
	 * says and imgs are paired by index, and initView draws one random index for both, so the two
	 * arrays must keep the same length.
	 */
	private String[] says = {
			"⊙▽⊙谢谢亲又来帮小英改进产品！",
			"Σ( ° △ °)︴神马？又有意见？！快快说！",
			"┗｀O′┛尽管来吐槽吧！小英通通改掉！",
			"o(￣ヘ￣o＃)有什么意见，尽管说吧！",
			"(┳＿┳)有问题你就说吧，我改还不行么..." };
	private int[] imgs = new int[] { R.drawable.face1, R.drawable.face2,
			R.drawable.face3, R.drawable.face4, R.drawable.face5 };

	/**
	 * datas_feedback, map_pages, pagesCount, mDatas_Back and pageNo are written on the worker
	 * thread and read by handler after the matching message arrives.
	 */
	private List<Map<String, Object>> datas_feedback;
	private List<FeedBackMsg> mDatas_Back, mDatas;
	private FeedBackAdapter mAdapter;
	/**********************************************加载更多
	 * ****************************************************************/
	private TextView loadMoreTextView;
	private View loadMoreView;
	private ProgressBar pblow;
	/**
	 * pageNo is the last page requested; 0 means nothing has been fetched yet.
	 */
	private int pageNo = 0;
	private int pagesCount = 0;
	private int itemsCount = 0;

	/**
	 * isloading blocks a second page request while one is running; is_loading_finish stops further
	 * requests once the last page is shown.
	 */
	private boolean isloading = false;
	private boolean is_loading_finish = false;
	private HashMap<String, Object> map_pages;
	private int status;

	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Copied from onScroll. The load-more check needs it to be 0, and handler case 2 uses it to
	 * keep the scroll position after older rows are inserted.
	 */
	private int firstVisibleItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback2);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		initView();
		initDatas();
	}

	private void initView() {

		// Math.random() is in [0, 1), so with five images the index is 0 to 4.
		int random = (int) (Math.random() * imgs.length);
		Log.v("random", random + "");

		ll_back = (LinearLayout) findViewById(R.id.linearlayout_back_list);
		ll_back.setOnClickListener(this);

		tv_say = (TextView) findViewById(R.id.tv_say);
		tv_say.setText(says[random]);
		iv_face = (ImageView) findViewById(R.id.iv_face);
		iv_face.setImageResource(imgs[random]);

		layout_phone = findViewById(R.id.phone_feedback);
		layout_phone.setOnClickListener(this);
		ll_say = findViewById(R.id.ll_say);
		ll_say.setOnClickListener(this);

		lv_msgs = (ListView) findViewById(R.id.lv_msgs);

		nodata = findViewById(R.id.ll_nofeedback);

		pb_feedback = (ProgressBar) findViewById(R.id.feedback_pb);

		// This row becomes the list's header view in handler case 1, and only when there is more
		// than one page, so older entries are fetched from the top of the list.
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreView.setBackgroundColor(Color.parseColor("#00000000"));
		loadMoreTextView = (TextView) loadMoreView
				.findViewById(R.id.loadMoreTextView);
		loadMoreTextView.setText("下拉加载更多");
		pblow = (ProgressBar) loadMoreView.findViewById(R.id.pblow);
		pblow.setVisibility(View.GONE);
		loadMoreTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}

	private void initDatas() {

		mDatas = new ArrayList<FeedBackMsg>();
		mAdapter = new FeedBackAdapter(this, mDatas);

	}

	/**
	 * Each run fetches the next page: pageNo is bumped first, so after readDatas resets it to 0
	 * the first run asks for page 1. Results go to the handler as 0 (empty list), 1 (first page),
	 * 2 (a later page) or 3 (failed call or no list). An exception is logged and also sends
	 * message 3.
	 */
	Runnable GetUserBackLogPage = new Runnable() {

		@Override
		public void run() {
			pageNo++;
			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {
				CourseApi courseApi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("currentpage", pageNo);
				params.put("app_id", "100003");
				params.put("isdeal", "");
				params.put("orderby", "");
				// Five entries per page.
				params.put("pagenum", 5);
				params.put("userid", spinfo.loadString("userdate"));
				orderApi.setSign(params);
				ApiResponse res = orderApi.getUserBackLogPage(params,
						 spinfo.loadString("token"));
				Log.v("返回res", res.toString() + "");
				if (res.actSucc()) {
					datas_feedback = (List<Map<String, Object>>) res
							.getResult("UserBackLogPage");
					// TotalPages and TotalItems come from the "list" result; a missing key or a
					// non-numeric value throws and ends in message 3.
					map_pages = (HashMap<String, Object>) res.getResult("list");
					pagesCount = Integer.parseInt(map_pages.get("TotalPages")
							.toString());
					itemsCount = Integer.parseInt(map_pages.get("TotalItems")
							.toString());
					if (datas_feedback == null) {
						handler.sendEmptyMessage(3);
						return;
					}
					if (datas_feedback.size() == 0) {
						handler.sendEmptyMessage(0);
					} else {
						mDatas_Back = new ArrayList<FeedBackMsg>();
						Log.v("接口返回的大小", datas_feedback.size() + "");
						// Newest entries come first from the server; reverse them for display
						for (int i = datas_feedback.size() - 1; i > -1; i--) {
							FeedBackMsg feedbackmsg = new FeedBackMsg();
							// The time text has its "T" separator turned into a space and is cut
							// to 19 characters, the length of a "yyyy-MM-dd HH:mm:ss" form;
							// shorter text makes substring throw, which ends in message 3.
							feedbackmsg.Addtime = datas_feedback.get(i)
									.get("Addtime").toString();
							feedbackmsg.Addtime = feedbackmsg.Addtime.replace(
									"T", " ").substring(0, 19);
							feedbackmsg.Comment = datas_feedback.get(i)
									.get("Comment").toString();
							feedbackmsg.Fback_content = datas_feedback.get(i)
									.get("Fback_content").toString();
							feedbackmsg.Is_deal = Integer
									.parseInt(datas_feedback.get(i)
											.get("Is_deal").toString());
							feedbackmsg.Updatetime = datas_feedback.get(i)
									.get("Updatetime").toString();
							feedbackmsg.Updatetime = feedbackmsg.Updatetime
									.replace("T", " ").substring(0, 19);
							mDatas_Back.add(feedbackmsg);
						}
						if (pageNo == 1) {
							mDatas.addAll(mDatas_Back);
							Log.v("结果集的大小", mDatas.size() + "");
							handler.sendEmptyMessage(1);

						} else if (pageNo > 1) {
							// Older pages go in front of what is shown: case 2 inserts them on the
							// main thread, since the adapter holds mDatas.
							handler.sendEmptyMessage(2);

						}

					}
				} else {
					handler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				pb_feedback.setVisibility(View.GONE);
				lv_msgs.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
				break;
			// The first page builds a new adapter on the fresh mDatas from readDatas. With a
			// single page, is_loading_finish is set so that scrolling to the top never starts a
			// load.
			case 1:
				pb_feedback.setVisibility(View.GONE);
				lv_msgs.setVisibility(View.VISIBLE);
				nodata.setVisibility(View.GONE);
				if (pagesCount > 1) {
					lv_msgs.addHeaderView(loadMoreView);
				}
				isloading = false;
				if (pagesCount == 1) {
					is_loading_finish = true;
				}
				mAdapter = new FeedBackAdapter(Activity_Feedback.this, mDatas);
				lv_msgs.setAdapter(mAdapter);
				// Selecting the last row puts the newest entry in view, because each page is
				// stored oldest first.
				lv_msgs.setSelection(mAdapter.getCount() - 1);
				lv_msgs.setOnScrollListener(Activity_Feedback.this);
				break;
			// Example: firstVisibleItem 0 (the header), five new rows and the last page reached
			// give a selection of 0 + 5 - 1 = 4.
			case 2:
				lv_msgs.setVisibility(View.VISIBLE);
				nodata.setVisibility(View.GONE);
				// mDatas_Back is already oldest first, so inserting it at index 0 keeps the whole
				// list oldest first.
				mDatas.addAll(0, mDatas_Back);
				mAdapter.notifyDataSetChanged();
				loadMoreTextView.setText("下拉加载更多");
				isloading = false;
				pblow.setVisibility(View.GONE);
				// Once the loaded page reaches TotalPages, the header is removed and further loads
				// stop.
				if (pageNo == pagesCount || pageNo > pagesCount) {
					isloading = false;
					is_loading_finish = true;
					lv_msgs.removeHeaderView(loadMoreView);
					Toast.makeText(Activity_Feedback.this, "已经加载完", Toast.LENGTH_SHORT).show();
				}
				// Rows were inserted above (and the header may have been removed), so this moves
				// the view down by that many rows to keep the same rows on screen.
				lv_msgs.setSelection(firstVisibleItem + mDatas_Back.size()
						- (is_loading_finish ? 1 : 0));
				lv_msgs.setOnScrollListener(Activity_Feedback.this);
				pb_feedback.setVisibility(View.GONE);
				break;
			case 3:
				pb_feedback.setVisibility(View.GONE);
				// Stepping pageNo back makes the next attempt ask for the same page; a failed
				// first page leaves pageNo at 0.
				pageNo--;
				isloading = false;
				pblow.setVisibility(View.GONE);
				loadMoreTextView.setText("下拉加载更多");
				Toast.makeText(Activity_Feedback.this,
						R.string.hint_get_message_fail, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	private void readDatas() {
		if (new NetworkState(this).isNetworkConnected()) {
			// The header is removed here only while it can still be attached, meaning more than
			// one page exists and not all were loaded; case 2 removes it itself when the last page
			// arrives. Case 1 adds it again if needed.
			if (pagesCount > 1 && pageNo < pagesCount) {
				lv_msgs.removeHeaderView(loadMoreView);
			}
			pb_feedback.setVisibility(View.VISIBLE);
			pageNo = 0;
			// A new list, not a cleared one, is used; handler case 1 builds the new adapter on it.
			mDatas = new ArrayList<FeedBackMsg>();
			is_loading_finish = false;
			isloading = false;
			new Thread(GetUserBackLogPage).start();
		} else {
			Toast.makeText(this, R.string.hint_network, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearlayout_back_list:
			finish();
			break;
		case R.id.phone_feedback:
			// The custom layout is set on the dialog's window after show(), so its buttons and
			// texts are looked up through that window.
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alertdialog);
			TextView tvTitle = (TextView) window
					.findViewById(R.id.tv_title_dialog);
			TextView tvDes = (TextView) window.findViewById(R.id.tv_des_dialog);
			tvTitle.setText("拨打客服电话");
			tvDes.setText("您是否要拨打我们的客服电话？");

			Button btnOne = (Button) window
					.findViewById(R.id.btn_alertdialog_one);
			btnOne.setText("是");
			btnOne.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					String number = "4000000000";
					// ACTION_CALL places the call directly rather than opening the dialer, and it
					// needs the CALL_PHONE permission.
					startActivity(new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + number)));
				}
			});
			Button btnTwo = (Button) window
					.findViewById(R.id.btn_alertdialog_two);
			btnTwo.setText("否");
			btnTwo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});

			break;
		case R.id.ll_say:
			Intent tosay = new Intent(this, Activity_Feedback_Dialog.class);
			// The saved QQ number is passed along as an extra; the form also reads the same
			// preference key itself.
			tosay.putExtra("qq", spinfo.loadString("feedback_qq"));
			startActivity(tosay);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume restarts from page 1, so feedback sent from the form shows up
		// when the user comes back.
		readDatas();

		StatService.onResume(this);
		MobclickAgent.onResume(this);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// A load starts only when scrolling stops with the first row, the header, at the top,
			// no load is running and pages remain.
			if (firstVisibleItem == 0 && isloading == false
					&& is_loading_finish == false) {
				isloading = true;

				pblow.setVisibility(View.VISIBLE);
				loadMoreTextView.setText("正在加载...");
				if (new NetworkState(this).isNetworkConnected()) {
					new Thread(GetUserBackLogPage).start();
				} else {
					// Without a network, the flags and the header text are reset so that a later
					// scroll can try again.
					isloading = false;
					pblow.setVisibility(View.GONE);
					loadMoreTextView.setText("下拉加载更多");
					Toast.makeText(this, R.string.hint_network,
							Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
}
