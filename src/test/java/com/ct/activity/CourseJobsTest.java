/*
 * Drives the course screens under Robolectric against the local server: tests log in with the
 * inherited helpers, open DetailActivity and the review, favourites, history and player screens
 * with an "id" extra, and poll until the asynchronous loads have filled the views. Assertions then
 * read view text, toasts, result codes and the intents a screen started. detail and shown build
 * the detail screen and wait for its title. tap presses one of its bottom buttons and returns what
 * that opened. week and viewed ask the server, through VideoApi, which courses the user's history
 * holds. The tests rely on the server's fixed courses, users and reviews.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.calnovan.TempMediaUtil_A;
import com.cn.welrolor.PODownload;
import com.cn.zenvatro.DbHelper;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ys.sdk.BaseApi;
import ys.sdk.video.VideoApi;

/** Course detail, reviews, favourites, play from the detail and the player. */
public class CourseJobsTest extends AppCase {

	/**
	 * setup() runs create, start and resume. shown then blocks until the course title is filled,
	 * so callers can read detail views at once.
	 */
	private DetailActivity detail(String id) {
		return shown(Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("id", id)).setup().get());
	}

	/** The detail once its course is shown. */
	private static DetailActivity shown(DetailActivity a) {
		// Each poll advances the main looper by 20 ms. The title view can still be absent, so the
		// null check comes before text(), which would otherwise throw a NullPointerException.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));// 翻页视图的各页在布局时才加入
			return a.findViewById(R.id.tv_title_tabvideo) != null && text(a, R.id.tv_title_tabvideo).length() > 0;
		});
		return a;
	}

	/**
	 * Casts to TextView, so an id that names another kind of view throws ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for a new row view with no recycled view, so it reads the data at any
	 * position, whether or not the list has laid that row out.
	 */
	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Any history entry with a matching course_id is enough. An entry that lacks course_id would
	 * throw NullPointerException from toString().
	 */
	private boolean viewed(String course) {
		return week().stream().anyMatch(h -> h.get("course_id").toString().equals(course));
	}

	/** The user's history of the last week, as the server now holds it. */
	private List<Map<String, Object>> week() {
		// The server keys history by the value saved under "userdate". type 1 selects the week
		// range named in the Javadoc.
		Map<String, Object> q = new HashMap<>();
		q.put("userid", prefs.loadString("userdate"));
		q.put("type", 1);
		try {
			// The session token goes as a separate argument, and the "video" part of the response
			// is the list of entries. Checked failures are rethrown as AssertionError so the test
			// fails rather than reporting an error elsewhere.
			return new BaseApi().<VideoApi>createApiClient(VideoApi.class).getHistory(q, prefs.loadString("token")).getResult("video");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void detailShowsCourseEpisodesReviewsAndRecordsTheView() {
		login("teacher", "t123456");
		DetailActivity a = detail("101");
		assertEquals("Java编程入门", text(a, R.id.tv_title_tabvideo));
		assertEquals("张伟", text(a, R.id.tv_teacher_tabvideo));
		assertEquals("¥99.0", text(a, R.id.tv_price_tabvideo));
		assertTrue(text(a, R.id.tv_introduce_tabdesc).startsWith("Java编程入门，由张伟老师主讲"));
		ListView eps = a.findViewById(R.id.lvfsv_episode_detail), reviews = a.findViewById(R.id.lvfsv_review_tabreview);
		// Course 101 has five episodes: the guide at index 0, then lectures 1 to 4, so index 2 is
		// lecture 2. The review count uses >= so that extra reviews on the server do not break the
		// wait.
		waitFor(() -> eps.getAdapter().getCount() == 5 && reviews.getAdapter().getCount() >= 2);
		assertEquals("第2讲 基础概念", row(eps, 2, R.id.tv_title));
		assertEquals("11分钟", row(eps, 2, R.id.tv_time));
		// The last row is checked because new reviews are listed first (row 0 in the next test),
		// which leaves the oldest review at the end.
		assertEquals("讲得很清楚，适合入门。", row(reviews, reviews.getAdapter().getCount() - 1, R.id.tv_content_review));
		// Opening the detail records the view on the server without blocking the screen, so the
		// history is polled rather than read once.
		waitFor(() -> viewed("101"));
		assertEquals("免费", text(detail("103"), R.id.tv_price_tabvideo));
	}

	@Test
	public void reviewIsSentToastedAndListed() {
		login("helper", "h123456");
		DetailActivity a = detail("120");
		a.findViewById(R.id.bt_input_tabreview).performClick();
		DetailReview r = next(a, DetailReview.class);
		assertEquals("120", r.getIntent().getStringExtra("id"));
		EditText input = r.findViewById(R.id.et_input);
		// nanoTime makes the text unique, so the row-0 match below cannot be satisfied by a review
		// left by an earlier run.
		String say = "评论" + System.nanoTime();
		input.setText(say);
		r.findViewById(R.id.bt_submit).performClick();
		waitFor(r::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// Result code 11 tells the detail screen that a review was added.
		assertEquals(11, shadowOf(r).getResultCode());
		// Robolectric does not hand the finished activity's result back by itself, so it is
		// delivered by hand. The detail then reloads its reviews, and the new one must appear at
		// row 0 with the logged-in user's name.
		shadowOf(a).receiveResult(r.getIntent(), 11, null);
		ListView reviews = a.findViewById(R.id.lvfsv_review_tabreview);
		waitFor(() -> reviews.getAdapter().getCount() > 0 && row(reviews, 0, R.id.tv_content_review).equals(say));
		assertEquals("助教小李", row(reviews, 0, R.id.tv_username_review));
	}

	@Test
	public void reviewRules() {
		// No login here: the two length checks fail before any request is made.
		DetailReview r = Robolectric.buildActivity(DetailReview.class,
				new Intent(app, DetailReview.class).putExtra("id", "120").putExtra("fenlei_id", "106")).setup().get();
		EditText input = r.findViewById(R.id.et_input);
		// Whitespace alone counts as empty, so the input is trimmed before the check.
		input.setText("  ");
		r.findViewById(R.id.bt_submit).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// new char[201] yields 201 '\0' characters. Replacing them gives 201 copies of one
		// character, one over the 200 limit.
		input.setText(new String(new char[201]).replace('\0', '好'));
		r.findViewById(R.id.bt_submit).performClick();
		assertEquals("内容不能超过200字", ShadowToast.getTextOfLatestToast());
		// A rejected input leaves the field editable.
		assertTrue(input.isEnabled());
		// the server refuses a review of a course it does not have
		r = Robolectric.buildActivity(DetailReview.class,
				new Intent(app, DetailReview.class).putExtra("id", "999").putExtra("fenlei_id", "106")).setup().get();
		((EditText) r.findViewById(R.id.et_input)).setText("好课");
		r.findViewById(R.id.bt_submit).performClick();
		// The refusal arrives asynchronously, so the toast is polled. Afterwards the field is
		// enabled again and the screen stays open.
		waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(r.findViewById(R.id.et_input).isEnabled());
		assertFalse(r.isFinishing());
	}

	@Test
	public void favouriteAddsAndRemovesAndTheListReloads() {
		DetailActivity[] added = { detail("105"), detail("106") };// 登录前打开，收藏状态的加载不与点击竞争
		login("vipuser", "vip888");
		for (DetailActivity a : added) {
			// Each click must select the button, toast, and set result code 5 on that detail
			// screen.
			a.findViewById(R.id.ibt_collect).performClick();
			waitFor(() -> a.findViewById(R.id.ibt_collect).isSelected());
			assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
			assertEquals(5, shadowOf(a).getResultCode());
		}
		CollectActivity c = Robolectric.buildActivity(CollectActivity.class).setup().get();
		ListView list = c.findViewById(R.id.googlecardslv_collect);
		// Exactly 2 assumes vipuser had no favourites before this test.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Row order in the favourites list is not fixed, so the row is chosen by its title.
		int pos = row(list, 0, R.id.tv_title).equals("C语言程序设计") ? 0 : 1;
		shadowOf(list).performItemClick(pos);
		DetailActivity a = shown(next(c, DetailActivity.class));
		waitFor(() -> a.findViewById(R.id.ibt_collect).isSelected());
		a.findViewById(R.id.ibt_collect).performClick();
		waitFor(() -> !a.findViewById(R.id.ibt_collect).isSelected());
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		a.finish();
		// The detail's result code is passed to the favourites screen. That result makes the list
		// reload, dropping the removed course and leaving 1 row.
		shadowOf(c).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(row(list, 0, R.id.tv_title).equals("C语言程序设计"));
	}

	@Test
	public void favouriteAndPlayAskForLoginWhenLoggedOutOrExpired() {
		DetailActivity a = detail("105");
		a.findViewById(R.id.ibt_collect).performClick();
		// getNextStartedActivity consumes the intent, so the play check below reads the intent
		// that the play click started.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.ibt_detail_bottom_play).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// a session the server no longer knows
		String key = login("teacher", "t123456");
		localserver.Store.expireSession(key);
		DetailActivity b = detail("105");
		b.findViewById(R.id.ibt_collect).performClick();
		// The server's rejection of the stale session clears the saved "is_login" flag before the
		// login screen opens.
		waitFor(() -> !prefs.loadBoolean("is_login"));
		assertEquals(LoginActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	private Intent play(String user, String password, String course) {
		return tap(user, password, course, R.id.ibt_detail_bottom_play);
	}

	/** What a tap on the detail's play or download button opens, once the episodes are shown. */
	private Intent tap(String user, String password, String course, int button) {
		login(user, password);
		DetailActivity a = detail(course);
		waitFor(() -> ((ListView) a.findViewById(R.id.lvfsv_episode_detail)).getAdapter().getCount() > 0);
		a.findViewById(button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void accessLetsBoughtFreeAndVipCoursesPlay() {
		Intent bought = play("student", "123456", "101");
		assertEquals(MediaPlayActivity.class.getName(), bought.getComponent().getClassName());
		assertEquals("101", bought.getStringExtra("id"));
		assertEquals("cc10100", bought.getStringExtra("videoId"));
		assertEquals("新手指导", bought.getStringExtra("videoTitle"));
		assertEquals("http://srt.videosite.example/files/1010/1010.srt", bought.getStringExtra("videourl"));
		// The default is true, so assertFalse proves the screen set the extra to false.
		assertFalse(bought.getBooleanExtra("isLocalPlay", true));
		// Courses 103 (free) and 104 (for VIP) start at their first lecture, with no guide
		// episode.
		assertEquals("cc10301", play("student", "123456", "103").getStringExtra("videoId"));
		assertEquals("cc10401", play("vipuser", "vip888", "104").getStringExtra("videoId"));
	}

	@Test
	public void accessRefusalShowsTheServersMessage() {
		// student has not bought 104, so no activity starts and the server's refusal text is
		// shown.
		assertNull(play("student", "123456", "104"));
		assertEquals("您还没有购买该课程，购买后可下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadButtonOpensThePopup() {
		Intent bought = tap("student", "123456", "101", R.id.ibt_download_bottom);
		assertEquals(Activity_DownloadPopupWindow.class.getName(), bought.getComponent().getClassName());
		// Course 101 sends all 5 episodes, guide included. The "isfree" default is true so the
		// assertion needs the extra to be false.
		assertFalse(bought.getBooleanExtra("isfree", true));
		assertEquals("2030-05-01T10:00:00", bought.getStringExtra("endtime"));
		assertEquals(5, ((List<?>) bought.getSerializableExtra("downloadlist")).size());
		Intent free = tap("student", "123456", "103", R.id.ibt_download_bottom);
		assertTrue(free.getBooleanExtra("isfree", false));
		// A free course carries "0" as its end time.
		assertEquals("0", free.getStringExtra("endtime"));
	}

	@Test
	public void detailWithoutNetwork() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// The network check runs during setup, so the toast is already shown when setup returns
		// and no wait is needed.
		Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("id", "101")).setup();
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the player as the study plan does; every source plays for 10 s. */
	private MediaPlayActivity player(Intent intent, ShadowMediaPlayer[] shadow) {
		// Every source reports a 10 000 ms duration and 0 ms preparation delay. The create
		// listener stores the player's shadow in shadow[0]; an array is used because a lambda can
		// only capture an effectively final variable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, s) -> shadow[0] = s);
		MediaPlayActivity p = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	@Test
	public void playerPlaysUrlStoresProgressAndOffersTheNextEpisode() {
		ShadowMediaPlayer[] shadow = new ShadowMediaPlayer[1];
		MediaPlayActivity p = player(new Intent(app, MediaPlayActivity.class).putExtra("id", "101").putExtra("position", 1)
				.putExtra("isLocalPlay", false).putExtra("videoTitle", "第2讲 基础概念").putExtra("videoId", "cc10102")
				.putExtra("videourl", "http://srt.videosite.example/files/1012/1012.srt"), shadow);
		assertEquals(DataSource.toDataSource("http://srt.videosite.example/files/1012/1012.srt"), shadow[0].getDataSource());
		// The player saves the episode it plays under "course" plus the course id.
		assertEquals("cc10102", prefs.loadString("course101"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		int half = prefs.loadInt("progresscc10102");
		// After 5 s of the 10 s clip the saved progress should be about 50; the 30 to 60 range
		// leaves room for timing.
		assertTrue(half >= 30 && half <= 60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// At 11 s the clip has ended. Progress is stored as 100 and a dialog offers the next
		// episode. Its positive button finishes the player with result code 2.
		assertEquals(100, prefs.loadInt("progresscc10102"));
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
		assertEquals(2, shadowOf(p).getResultCode());
	}

	@Test
	public void playerPlaysDownloadedAndOrphanFiles() {
		// Local play reads from external storage, which must be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File downloaded = TempMediaUtil_A.createFile("cc10101");
		ShadowMediaPlayer[] shadow = new ShadowMediaPlayer[1];
		player(new Intent(app, MediaPlayActivity.class).putExtra("videoId", "cc10101").putExtra("isLocalPlay", true)
				.putExtra("videoTitle", "第1讲 课程介绍").putExtra("videourl", ""), shadow);
		// For a downloaded video the player reads the file made for its videoId.
		assertEquals(DataSource.toDataSource(downloaded.getPath()), shadow[0].getDataSource());
		// With videoId "0" the player falls back to CCdownload/ plus the title as the file name.
		player(new Intent(app, MediaPlayActivity.class).putExtra("videoId", "0").putExtra("isLocalPlay", true)
				.putExtra("videoTitle", "old.tm").putExtra("videourl", ""), shadow);
		assertEquals(DataSource.toDataSource(new File(Environment.getExternalStorageDirectory(), "CCdownload/old.tm").getPath()),
				shadow[0].getDataSource());
	}

	/** The rows of one history section (0 week, 1 month) as the screen shows them. */
	private static ListView section(HistoryActivity h, int i) {
		ListView outer = h.findViewById(R.id.phlv_history);
		// Each section of the outer list is a row that holds its own inner ListView.
		return outer.getAdapter().getView(i, null, outer).findViewById(R.id.lv_history);
	}

	private static int find(ListView rows, String title) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (row(rows, i, R.id.item_title).equals(title))
				return i;
		// Returns -1 when no row has the title.
		return -1;
	}

	private static HistoryActivity history() {
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// A hidden progress bar marks the end of the history load.
		waitFor(() -> h.findViewById(R.id.pb_history).getVisibility() == View.GONE);
		return h;
	}

	@Test
	public void historyShowsWeekAndMonthAndOpensTheCourse() {
		login("student", "123456");
		HistoryActivity h = history();
		ListView week = section(h, 0), month = section(h, 1);
		int java = find(week, "Java编程入门");
		assertTrue(java >= 0 && find(week, "Python零基础") >= 0);
		assertTrue(row(week, java, R.id.item_time).startsWith("观看时间："));
		assertEquals(0, find(month, "Photoshop从入门到精通"));
		// Reads the pinned-header list's private mHeaderView field. A width above 0 shows that the
		// header was laid out, not just created.
		View pinned = ReflectionHelpers.getField(h.findViewById(R.id.phlv_history), "mHeaderView");
		assertTrue(pinned.findViewById(R.id.header_text).getWidth() > 0); // the top section's title is laid out
		shadowOf(week).performItemClick(java);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking a week row opens the course detail with that course's id.
		assertEquals("101", shadowOf(h).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void deleteTickedHistoryThenAll() {
		login("vipuser", "vip888");
		// Viewing 107 and 108 puts two entries in this user's week history.
		detail("107");
		detail("108");
		waitFor(() -> viewed("107") && viewed("108"));
		HistoryActivity h = history();
		h.findViewById(R.id.bt_delete).performClick();
		// Delete with nothing ticked only shows a toast.
		assertEquals("请至少选择一项", ShadowToast.getTextOfLatestToast());
		TextView edit = h.findViewById(R.id.tv_edit);
		edit.performClick();
		// The first click enters edit mode and turns the label into select-all.
		assertEquals("全选", edit.getText().toString());
		ListView week = section(h, 0);
		week.getAdapter().getView(find(week, "Linux命令行"), null, week).findViewById(R.id.cb_collect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Ticking one row puts the count in the delete button's label.
		assertEquals("删除(1)", ((TextView) h.findViewById(R.id.bt_delete)).getText().toString());
		confirmDelete(h);
		assertTrue(find(section(h, 0), "Linux命令行") < 0 && find(section(h, 0), "MySQL数据库基础") >= 0);
		// This click must tick every remaining row, since the delete that follows has to empty
		// both sections and the server's week history.
		edit.performClick();
		confirmDelete(h);
		assertEquals(0, section(h, 0).getAdapter().getCount() + section(h, 1).getAdapter().getCount());
		assertEquals(View.VISIBLE, h.findViewById(R.id.layout_nodata).getVisibility());
		assertTrue(week().isEmpty());
		edit.performClick();
		// With no rows left, the edit view refuses with a toast.
		assertEquals("没有可编辑的内容", ShadowToast.getTextOfLatestToast());
	}

	private static void confirmDelete(HistoryActivity h) {
		h.findViewById(R.id.bt_delete).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("确定删除所选内容吗？", ((TextView) d.findViewById(R.id.tv_desc_alertdialog)).getText().toString());
		d.findViewById(R.id.bt_one_alertdialog).performClick();
		// Waits for the success toast and for the reload to finish. The toasts are then reset so
		// that a later wait for the same text cannot match this stale one.
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && h.findViewById(R.id.pb_history).getVisibility() == View.GONE);
		ShadowToast.reset();
	}
}
