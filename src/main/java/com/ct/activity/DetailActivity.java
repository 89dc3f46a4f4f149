/*
 * Shows one course, whose id arrives in the launching intent, on a three-page pager of episodes,
 * description and reviews, and drives favouriting, playback, download, cart, purchase and sharing
 * from it. onCreate only posts message 0, so init, initViewPager and initData run on the main
 * thread before any worker thread starts. The workers (get_data, get_review, get_fav, set_fav,
 * GetVideoAccess, add_history) write activity fields and then post a code to handler, which
 * applies their results to the views. Playback and download both pass through checkAccess, which
 * may start GetVideoAccess and pick up again in handler case 8 through play_position. Login flag,
 * user id and token are read from preferences on each use.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.ReviewAdapter;
import com.cn.melritra.control.VideoListAdapter;
import com.cn.melritra.control.ViewPagerForScrollView;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.LoginState;
import com.cn.update.NetworkState;
import com.cn.welrolor.POCart;
import com.cn.welrolor.PODownload;
import com.cn.zenvatro.DbHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.course.CourseApi;
import ys.sdk.video.VideoApi;

/**
 * 课程详情：视频、简介、评论三页，收藏、播放、下载、购物车、购买、分享
 */
public class DetailActivity extends Activity implements View.OnClickListener {

	private String id;// 课程id
	/**
	 * Preference store read for is_login, userdate (sent as the user id), token, username and the
	 * last played episode under "course"+id; it must exist before message 0 is handled because
	 * init and initData read it.
	 */
	private SharedPreferencesInfo spinfo;
	/**
	 * Built in init with the token held at that moment; its result comes back through
	 * action_handler.
	 */
	private LoginState loginState;
	private ProgressBar pb_loading;
	private View sv_detail, layout_bottom_all, layout_state_normal, ibt_collect;
	private ImageView iv_pic_detail;
	private TextView[] tabs;
	private TextView tv_title_tabvideo, tv_price_tabvideo, tv_teacher_tabvideo, tv_introduce_tabdesc;
	private ViewPagerForScrollView vpfsv_detail;
	private VideoListAdapter videoAdapter;
	private ReviewAdapter reviewAdapter;

	/**
	 * Course fields written by get_data on a worker and read by handler case 1 and by the cart,
	 * pay and share actions; until case 1 arrives the strings are null and price is 0.
	 */
	private String title, teacher, cat_id, desc;
	private double price = 0;
	private boolean free = false;
	private Bitmap bitmap_pic;
	/**
	 * Episode rows with string keys for the list adapter and play(); get_data replaces the whole
	 * list rather than filling this one, and list_videos holds the raw server maps at the same
	 * indexes for the download screen.
	 */
	private ArrayList<HashMap<String, String>> hashmap_video_msg = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, Object>> list_videos = new ArrayList<HashMap<String, Object>>();

	private String fav_id = null;// 收藏记录id，null为未收藏
	private int play_position = -1;// 等待权限的播放位置，-1为下载
	/**
	 * Result of the last access check: exactly 1 allows play or download, any other value shows
	 * video_access_msg, and a negative value from the server is sent to the login-expired case 9.
	 */
	private double video_access = -1;
	private String video_access_msg = "";
	/**
	 * End time handed to the download screen; taken from the access reply only when the result is
	 * 1, and reset to "0" for free downloads.
	 */
	private String endtime = "0";

	/**
	 * 0 初始化，1 课程信息，2 课程信息失败，3 视频列表，4 评论列表，5 收藏状态，6 收藏/取消成功，7 收藏操作失败，
	 * 8 观看权限结果，9 登录失效
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Order matters: init creates pb_loading and loginState, initViewPager creates both
			// adapters, and only then does initData start the workers that report into them.
			case 0:
				init();
				initViewPager();
				initData();
				break;
			case 1:
				pb_loading.setVisibility(View.GONE);
				sv_detail.setVisibility(View.VISIBLE);
				layout_bottom_all.setVisibility(View.VISIBLE);
				// The normal state bar is shown only for courses that are not free.
				layout_state_normal.setVisibility(free ? View.GONE : View.VISIBLE);
				if (bitmap_pic != null) {
					iv_pic_detail.setImageBitmap(bitmap_pic);
				}
				tv_title_tabvideo.setText(title);
				// Paid courses show the currency string followed by the double, e.g. a price of
				// 12.5 appears as that string plus "12.5", since string concatenation of a double
				// drops trailing zeros.
				tv_price_tabvideo.setText(free ? getResources().getString(R.string.detail_free)
						: getResources().getString(R.string.code_coin) + price);
				tv_teacher_tabvideo.setText(teacher);
				// fromHtml removes the markup of the server description; trim drops the leading
				// and trailing whitespace left around it.
				tv_introduce_tabdesc.setText(Html.fromHtml(desc).toString().trim());
				// 登录用户记录浏览历史
				if (spinfo.loadBoolean("is_login")) {
					new Thread(add_history).start();
				}
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(DetailActivity.this, getResources().getString(R.string.hint_get_class_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// The adapter was built with the earlier empty list, so it is handed the new list
				// object that get_data assigned.
				videoAdapter.refresh(hashmap_video_msg);
				break;
			case 4:
				reviewAdapter.refresh((ArrayList<HashMap<String, Object>>) msg.obj);
				break;
			case 5:
				// Selected state mirrors whether get_fav found a favourite record for this course.
				ibt_collect.setSelected(fav_id != null);
				break;
			case 6:
				pb_loading.setVisibility(View.GONE);
				ibt_collect.setSelected(fav_id != null);
				// fav_id was just flipped by set_fav, so non-null here means a favourite was added
				// and null means one was removed.
				Toast.makeText(DetailActivity.this, getResources().getString(fav_id != null ? R.string.hint_collect_success
						: R.string.hint_delete_collect_success), Toast.LENGTH_SHORT).show();
				// 收藏页面据此刷新
				setResult(5);
				break;
			case 7:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(DetailActivity.this, getResources().getString(R.string.hint_get_message_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				pb_loading.setVisibility(View.GONE);
				// Any result other than exactly 1, including the -1 set on failure, only shows the
				// message; otherwise play_position picks download (-1) or the episode index to
				// play.
				if (video_access != 1) {
					Toast.makeText(DetailActivity.this, video_access_msg, Toast.LENGTH_SHORT).show();
				} else if (play_position < 0) {
					toDownload();
				} else {
					play(play_position);
				}
				break;
			case 9:
				pb_loading.setVisibility(View.GONE);
				// Clearing the flag makes every later login-gated action go to the login screen.
				spinfo.saveBoolean("is_login", false);
				toLogin();
				break;
			}
		}
	};

	/**
	 * LoginState的结果：0 登录失效，1 去购买
	 */
	Handler action_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Login expired: reuse the main handler's case 9 so the flag is cleared and the
				// login screen opens.
				handler.sendEmptyMessage(9);
				break;
			case 1:
				// Opens payment for this single course with the fields get_data filled; price goes
				// as a string, e.g. 12.5 becomes "12.5".
				Intent intent = new Intent(DetailActivity.this, PayActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("title", title);
				mBundle.putString("price", price + "");
				mBundle.putString("courseId", id);
				mBundle.putString("courseType", "a");// 单个课程
				mBundle.putString("from", "normal");
				intent.putExtras(mBundle);
				startActivity(intent);
				break;
			}
		}
	};

	// 课程信息及视频列表
	Runnable get_data = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			// shown records whether case 1 was posted, so a failure while loading the video list
			// posts 7 instead of the course-load failure 2.
			boolean shown = false;
			try {
				CourseApi courseApi = baseApi.createApiClient(CourseApi.class);
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("courseId", id);
				List<HashMap<String, Object>> courses = courseApi.getCourse(kv, 353, 279).getResult("courses");
				// Only the first course of the reply is used; a missing or empty list posts 2 and
				// stops.
				if (courses == null || courses.size() == 0) {
					handler.sendEmptyMessage(2);
					return;
				}
				HashMap<String, Object> course = courses.get(0);
				title = course.get("title").toString();
				teacher = course.get("instrName").toString();
				cat_id = course.get("catId").toString();
				desc = course.get("desc").toString();
				// Rounds to two decimals: 19.999 gives Math.round(1999.9) = 2000, divided by 100.0
				// = 20.0.
				price = Math.round(Double.parseDouble(course.get("price").toString()) * 100) / 100.0;
				// Boolean.TRUE.equals treats a missing or non-Boolean isYSFree as not free.
				free = Boolean.TRUE.equals(course.get("isYSFree"));
				// The picture is downloaded on this worker before case 1 posts, so the page
				// appears with the image already set, or without one if the download returns null.
				bitmap_pic = GetApplicationMessage.getHttpOriginalBitmap(course.get("imgPath").toString());
				handler.sendEmptyMessage(1);
				shown = true;

				// The episode list comes from a second endpoint through ActReqHandler, using the
				// same courseId query map.
				ActReqHandler arh = coursesHandler();
				ActionRequest req = arh.addRequest("cos.video.list");
				req.addParam("qry", kv);
				arh.execute();
				ActionResult rsVideos = req.response().getResult("videos");
				ArrayList<HashMap<String, String>> videos = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, Object>> raw = new ArrayList<HashMap<String, Object>>();
				// Each raw map goes into raw at the same index as its converted row, so one list
				// position addresses both the playable row and the download data.
				for (int i = 0; i < rsVideos.count(); i++) {
					HashMap<String, Object> map_video = rsVideos.getMap(i);
					HashMap<String, String> video_msg = new HashMap<String, String>();
					video_msg.put("video_resid", map_video.get("videoResId").toString());
					video_msg.put("video_title", map_video.get("title").toString());
					video_msg.put("video_url", GetApplicationMessage.CreatVideoUrl(map_video.get("videoId").toString()));
					video_msg.put("video_time", map_video.get("videoTime").toString());
					video_msg.put("video_count", map_video.get("episodeNum").toString());
					videos.add(video_msg);
					raw.add(map_video);
				}
				// Assigned only after the loop completes; until then the earlier lists stay in
				// place for the main thread.
				hashmap_video_msg = videos;
				list_videos = raw;
				handler.sendEmptyMessage(3);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(shown ? 7 : 2);
			}
		}
	};

	/**
	 * Builds a new request handler for the courses endpoint on every call, so get_data and
	 * get_review each use their own instance.
	 */
	private static ActReqHandler coursesHandler() {
		ApiInfo apiInfo = new ApiInfo();
		apiInfo.setAppKey("YOUR_APP_KEY");
		apiInfo.setAppSecret("YOUR_APP_SECRET");
		apiInfo.setUrl("http://api.courses.example/Handler.ashx");
		return new ActReqHandler(apiInfo);
	}

	// 评论列表
	Runnable get_review = new Runnable() {
		@Override
		public void run() {
			ActReqHandler arh = coursesHandler();
			try {
				ActionRequest req = arh.addRequest("cos.courseReview.list");
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("courseId", id);
				// Only the first page, at most 20 reviews, is fetched.
				kv.put("pageNo", 1);
				kv.put("pageSize", 20);
				req.addParam("qry", kv);
				arh.execute();
				ActionResult rsReviews = req.response().getResult("cosReviews");
				ArrayList<HashMap<String, Object>> reviews = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < rsReviews.count(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Each reviewer's avatar is downloaded on this worker; a null result falls
					// back to the bundled default face.
					Bitmap face = GetApplicationMessage.getHttpOriginalBitmap(GetApplicationMessage.CreatCourseImageUrl(
							rsReviews.getMap(i).get("userId").toString(), 150, 150, 6));
					map.put("bitmap", face != null ? face : BitmapFactory.decodeResource(getResources(), R.drawable.userface_my));
					map.put("name", rsReviews.getMap(i).get("userName").toString());
					map.put("content", rsReviews.getMap(i).get("sayText").toString());
					map.put("time", rsReviews.getMap(i).get("created").toString());
					reviews.add(map);
				}
				// The rows travel in msg.obj rather than a field; on any exception the catch only
				// logs and the shown reviews stay as they were.
				handler.obtainMessage(4, reviews).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 是否已收藏该课程
	Runnable get_fav = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			// Locking on the activity makes get_fav and set_fav run one at a time, so a lookup
			// cannot rewrite fav_id in the middle of a toggle.
			synchronized (DetailActivity.this) {
			try {
				CourseApi courseApi = baseApi.createApiClient(CourseApi.class);
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("userId", spinfo.loadString("userdate"));
				mapQry.put("courseId", id);
				mapQry.put("pageNo", 1);
				mapQry.put("pageSize", 10);
				ApiResponse res = courseApi.memberFavList(mapQry, spinfo.loadString("token"));
				// Reset before the scan so no match means not favourited; if several records
				// match, the last one's id is kept.
				fav_id = null;
				if (res != null) {
					List<HashMap<String, Object>> favs = res.getResult("userFavs");
					for (HashMap<String, Object> fav : favs) {
						if (fav.get("courseId").toString().equals(id)) {
							fav_id = fav.get("id").toString();
						}
					}
				}
				handler.sendEmptyMessage(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		}
	};

	// 收藏或取消收藏
	Runnable set_fav = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			synchronized (DetailActivity.this) {
			try {
				CourseApi courseApi = baseApi.createApiClient(CourseApi.class);
				Map<String, Object> mapQry = new HashMap<String, Object>();
				ApiResponse res;
				boolean succ;
				// fav_id decides the direction: null adds a favourite, otherwise the record with
				// that id is deleted.
				if (fav_id == null) {
					mapQry.put("userId", spinfo.loadString("userdate"));
					mapQry.put("courseId", id);
					res = courseApi.addmemberFav(mapQry, spinfo.loadString("token"));
					List<HashMap<String, Object>> favs = res.getResult("favs");
					succ = favs != null && favs.size() > 0;
					if (succ) {
						fav_id = favs.get(0).get("id").toString();
					}
				} else {
					mapQry.put("ids", fav_id);
					res = courseApi.deleteMemberFav(mapQry, spinfo.loadString("token"));
					succ = res.getResult("result") != null;
					if (succ) {
						fav_id = null;
					}
				}
				// Success posts 6; a failure whose reply still reports apiSucc posts 7, and any
				// other failure is treated as an expired login (9).
				handler.sendEmptyMessage(succ ? 6 : res.apiSucc() ? 7 : 9);
			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions, including a null reply, post the general failure 7 so the spinner is
				// hidden.
				handler.sendEmptyMessage(7);
			}
			}
		}
	};

	// 观看（下载）权限
	Runnable GetVideoAccess = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				CourseApi courseapi = baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// parseInt throws if userdate is not numeric; the catch below turns that into a
				// failed check.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("vid", id);// 课程id
				params.put("from", 1);
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "YOUR_APP_ID");
				baseApi.setSign(params);
				ApiResponse res = courseapi.getVideoAccess(params, spinfo.loadString("token"));
				HashMap<String, Object> videoAccessList = res.getResult("VideoAccess");
				video_access_msg = videoAccessList.get("msg").toString();
				video_access = Double.parseDouble(videoAccessList.get("result").toString());
				if (video_access == 1) {
					endtime = videoAccessList.get("endtime").toString();
				}
				// A negative result means login expired (9); every other value goes to 8, which
				// plays or downloads only for exactly 1.
				handler.sendEmptyMessage(video_access < 0 ? 9 : 8);
			} catch (Exception e) {
				e.printStackTrace();
				// The failure path posts 8, not 9, so a network or parse error shows a message
				// instead of sending the user to login.
				video_access = -1;
				video_access_msg = getResources().getString(R.string.hint_get_access_right_fail);
				handler.sendEmptyMessage(8);
			}
		}
	};

	// 浏览历史
	Runnable add_history = new Runnable() {
		@Override
		public void run() {
			BaseApi api = new BaseApi();
			try {
				VideoApi videoApi = api.createApiClient(VideoApi.class);
				Map<String, Object> mapRequest = new HashMap<String, Object>();
				mapRequest.put("userid", spinfo.loadString("userdate"));
				mapRequest.put("username", spinfo.loadString("username"));
				mapRequest.put("app_id", "100003");
				mapRequest.put("sessionkey", spinfo.loadString("token"));
				mapRequest.put("courseid", id);
				api.setSign(mapRequest);
				// The reply is ignored and failures only log; history recording never affects the
				// page.
				videoApi.AddUsersCourseView(mapRequest, spinfo.loadString("token"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		id = getIntent().getStringExtra("id");
		// View setup waits for handler message 0, so spinfo and id must be set before this line.
		handler.sendEmptyMessage(0);
	}

	private void init() {
		pb_loading = (ProgressBar) findViewById(R.id.pb_detail);
		loginState = new LoginState(this, pb_loading, spinfo.loadString("token"), action_handler);
		sv_detail = findViewById(R.id.sv_detail);
		layout_bottom_all = findViewById(R.id.layout_bottom_all);
		layout_state_normal = findViewById(R.id.layout_state_normal);
		iv_pic_detail = (ImageView) findViewById(R.id.iv_pic_detail);
		ibt_collect = findViewById(R.id.ibt_collect);
		// All these views share onClick; bt_buy has no branch of its own and reaches the final
		// else there.
		int[] ids = { R.id.ibt_top_tab_back, R.id.ibt_collect, R.id.ibt_detail_bottom_play, R.id.ibt_download_bottom,
				R.id.ibt_share_bottom, R.id.ibt_shopcart_bottom, R.id.bt_addshopcart, R.id.bt_buy };
		for (int i : ids) {
			findViewById(i).setOnClickListener(this);
		}
	}

	private void initViewPager() {
		vpfsv_detail = (ViewPagerForScrollView) findViewById(R.id.vpfsv_detail);
		LayoutInflater mLi = LayoutInflater.from(this);
		// All three pages are inflated once and kept in views, so the adapter adds and removes the
		// same objects and the fields below can be looked up a single time.
		final View[] views = { mLi.inflate(R.layout.activity_detail_tab_video, null),
				mLi.inflate(R.layout.activity_detail_tab_desc, null), mLi.inflate(R.layout.activity_detail_tab_review, null) };
		vpfsv_detail.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(views[position]);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views[position]);
				return views[position];
			}
		});
		// With three pages a limit of 2 keeps every page attached, so no page is ever destroyed
		// while the user swipes.
		vpfsv_detail.setOffscreenPageLimit(2);
		vpfsv_detail.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		tabs = new TextView[] { (TextView) findViewById(R.id.tv_tab_video), (TextView) findViewById(R.id.tv_tab_desc),
				(TextView) findViewById(R.id.tv_tab_review) };
		for (int i = 0; i < tabs.length; i++) {
			final int page = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vpfsv_detail.setCurrentItem(page);
				}
			});
		}
		// The pager starts on page 0 without firing onPageSelected, so the first tab is
		// highlighted here.
		selectTab(0);

		tv_title_tabvideo = (TextView) views[0].findViewById(R.id.tv_title_tabvideo);
		tv_price_tabvideo = (TextView) views[0].findViewById(R.id.tv_price_tabvideo);
		tv_teacher_tabvideo = (TextView) views[0].findViewById(R.id.tv_teacher_tabvideo);
		tv_introduce_tabdesc = (TextView) views[1].findViewById(R.id.tv_introduce_tabdesc);
		ListView lvfsv_episode = (ListView) views[0].findViewById(R.id.lvfsv_episode_detail);
		videoAdapter = new VideoListAdapter(this, hashmap_video_msg);
		lvfsv_episode.setAdapter(videoAdapter);
		lvfsv_episode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A list tap passes its position, which is never negative, so checkAccess treats
				// it as play.
				checkAccess(position);
			}
		});
		ListView lvfsv_review = (ListView) views[2].findViewById(R.id.lvfsv_review_tabreview);
		reviewAdapter = new ReviewAdapter(this, new ArrayList<HashMap<String, Object>>());
		lvfsv_review.setAdapter(reviewAdapter);
		// The review button goes through the activity's onClick, where it requires login.
		views[2].findViewById(R.id.bt_input_tabreview).setOnClickListener(this);
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getResources().getColor(i == position ? R.color.detail_blue : R.color.detail_text_black));
		}
	}

	private void initData() {
		// Without network nothing is fetched and the spinner stays hidden, leaving the page empty.
		if (new NetworkState(this).isNetworkConnected()) {
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_data).start();
			new Thread(get_review).start();
			// Favourite state is only looked up for logged-in users; otherwise the collect button
			// stays unselected.
			if (spinfo.loadBoolean("is_login")) {
				new Thread(get_fav).start();
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	private void toLogin() {
		// Request code 9 lets onActivityResult reload the favourite state after a successful
		// login.
		startActivityForResult(new Intent(this, LoginActivity.class), 9);
		Toast.makeText(this, getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 播放（position>=0）或下载（-1）前检查权限；免费课程下载不需检查
	 */
	private void checkAccess(int position) {
		// Checks run in order: login, a non-empty episode list, the free download shortcut, then
		// network before the server access check.
		if (!spinfo.loadBoolean("is_login")) {
			toLogin();
		} else if (hashmap_video_msg.size() == 0) {
			Toast.makeText(this, getResources().getString(R.string.hint_no_video), Toast.LENGTH_SHORT).show();
		} else if (position < 0 && free) {
			// Free courses skip the server check for download, so endtime is reset to "0".
			endtime = "0";
			toDownload();
		} else if (new NetworkState(this).isNetworkConnected()) {
			// play_position carries the choice across the worker thread; handler case 8 reads it
			// back.
			play_position = position;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(GetVideoAccess).start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	private void toDownload() {
		Intent todownload = new Intent(this, Activity_DownloadPopupWindow.class);
		// list_videos is an ArrayList of HashMaps and so travels as a Serializable extra;
		// video_access is sent as true because this method is reached only after the free check or
		// a result of 1.
		todownload.putExtra("downloadlist", list_videos);
		todownload.putExtra("isfree", free);
		todownload.putExtra("endtime", endtime);
		todownload.putExtra("video_access", true);
		startActivity(todownload);
	}

	private void play(int position) {
		// position must index hashmap_video_msg; callers pass a list position or a result code
		// checked against the list size.
		String video_resid = hashmap_video_msg.get(position).get("video_resid");
		boolean local = false;// 已离线下载的视频本地播放
		// Any downloaded row for this video with status 400 switches to local playback; other rows
		// leave local false and the video streams.
		for (PODownload po : new DbHelper<PODownload>(this).queryForEq(PODownload.class, "videoId", video_resid)) {
			local = local || po.status == 400;
		}
		Intent intent = new Intent(this, MediaPlayActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("position", position);
		intent.putExtra("isLocalPlay", local);
		intent.putExtra("videoTitle", hashmap_video_msg.get(position).get("video_title"));
		intent.putExtra("videourl", hashmap_video_msg.get(position).get("video_url"));
		intent.putExtra("videoId", video_resid);
		// Request code 1: MediaPlayActivity may return position + 1 as the result code to chain to
		// the next episode.
		startActivityForResult(intent, 1);
	}

	private void addShoppingCart() {
		DbHelper<POCart> mCartDbHelper = new DbHelper<POCart>(getApplicationContext());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userid", spinfo.loadString("userdate"));
		map.put("courseId", id);
		// The duplicate check is per user and course in the local database; a second add only
		// shows the failure message.
		if (mCartDbHelper.queryForEq(POCart.class, map).size() > 0) {
			Toast.makeText(this, getResources().getString(R.string.hint_addshopcart_fail), Toast.LENGTH_SHORT).show();
		} else {
			POCart pcart = new POCart();
			pcart.imgPath = GetApplicationMessage.CreatCourseImageUrl(id, 353, 279, 1);
			pcart.userid = spinfo.loadString("userdate");
			pcart.title = title;
			pcart.instrName = teacher;
			pcart.price = price + "";
			pcart.courseType = "a";
			pcart.courseId = id;
			mCartDbHelper.create(pcart);
			Toast.makeText(this, getResources().getString(R.string.hint_addshopcart_success), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibt_top_tab_back:
			finish();
			break;
		case R.id.ibt_share_bottom:
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();
			oks.disableSSOWhenAuthorize();
			oks.setTitle(title);
			oks.setTitleUrl("http://www.courses.example/course/" + id + ".html");
			oks.setText(title + "\n" + "http://www.courses.example/course/" + id + ".html");
			oks.setUrl("http://m.courses.example/course/" + id + ".html");
			oks.setSite(getResources().getString(R.string.app_name));
			oks.setSiteUrl("http://www.courses.example");
			oks.setImageUrl(GetApplicationMessage.CreatCourseImageUrl(id, 353, 279, 1));
			oks.show(this);
			break;
		case R.id.ibt_detail_bottom_play:
			// 从上次播放的一集开始
			int position = 0;
			for (int i = 0; i < hashmap_video_msg.size(); i++) {
				if (hashmap_video_msg.get(i).get("video_resid").equals(spinfo.loadString("course" + id))) {
					position = i;
				}
			}
			checkAccess(position);
			break;
		case R.id.ibt_download_bottom:
			// -1 selects download both in checkAccess and in handler case 8.
			checkAccess(-1);
			break;
		default:// 以下操作需要登录
			// Reached by collect, review, cart, add-to-cart and buy, each of which needs a
			// logged-in user.
			if (!spinfo.loadBoolean("is_login")) {
				toLogin();
			} else if (v.getId() == R.id.ibt_collect) {
				// The spinner is hidden again by handler case 6, 7 or 9, one of which set_fav
				// always posts.
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(set_fav).start();
			} else if (v.getId() == R.id.bt_input_tabreview) {
				Intent intent = new Intent(this, DetailReview.class);
				intent.putExtra("id", id);
				intent.putExtra("fenlei_id", cat_id);
				// Request code 3; a result of 11 reloads the reviews.
				startActivityForResult(intent, 3);
			} else if (v.getId() == R.id.ibt_shopcart_bottom) {
				startActivity(new Intent(this, ShopCartActivity.class));
			} else if (v.getId() == R.id.bt_addshopcart) {
				addShoppingCart();
			} else {
				// Only bt_buy reaches this branch; LoginState answers through action_handler with
				// 1 to open payment or 0 for an expired login.
				loginState.checkLoginState(1, spinfo.loadString("token"));
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:// 播放页面返回下一集的位置
			// 0 is also RESULT_CANCELED, so leaving the player without choosing the next episode
			// plays nothing; the upper bound drops the "next" after the last episode.
			if (resultCode > 0 && resultCode < hashmap_video_msg.size()) {
				play(resultCode);
			}
			break;
		case 3:// 评论成功
			if (resultCode == 11) {
				new Thread(get_review).start();
			}
			break;
		case 9:// 登录页面
			// After login the favourite state is reloaded so the collect button matches the
			// account.
			if (spinfo.loadBoolean("is_login")) {
				new Thread(get_fav).start();
			}
			break;
		}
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
