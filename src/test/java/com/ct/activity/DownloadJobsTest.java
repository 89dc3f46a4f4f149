/*
 * Follows videos from queueing to playback: the study plan's or detail's popup writes PODownload
 * rows and starts DownloadService, the service writes each file under CCdownload, and the Download
 * tab lists finished and in-progress videos. One service instance is made before each test, and
 * every bind returns its binder. await feeds each start intent to that instance by hand and then
 * idles the looper, which is what lets queued downloads run. Tests wait on the stored status of
 * each row: 100 after queueing, 300 after a pause or failure, 400 when finished.
 * Store.setVideoPace slows the server, and @After restores it and cancels the binder.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.welrolor.PODownload;
import com.cn.zendezo.DownloadService;
import com.cn.zenvatro.DbHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import localserver.Store;
import ys.util.StringUtil;

/** Queueing videos, the download service, and the Download tab's finished and in-progress pages. */
public class DownloadJobsTest extends AppCase {

	/**
	 * 48 KiB = 49 152 bytes, the length of every finished file. 49 152 / 1 048 576 ≈ 0.047, shown
	 * as "0.05 M", and three files total 144.00KB.
	 */
	private static final int SIZE = 48 * 1024;
	/**
	 * The one instance that both binds and await's start commands reach.
	 */
	private DownloadService service;

	/** The device: mounted storage, and one DownloadService that every bind reaches and every start command is given to. */
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only created, never started through Robolectric; start commands reach it through await.
		service = Robolectric.buildService(DownloadService.class).create().get();
		// Every bindService call for DownloadService is answered with this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
	}

	@After
	public void stop() {
		// Pace 0 restores full speed for the next test, and cancel stops any download still
		// running.
		Store.setVideoPace(0);
		binder().cancel();
	}

	private void await(BooleanSupplier condition) {
		waitFor(() -> {
			// Robolectric records startService intents without running the service, so each poll
			// drains them and calls onStartCommand itself, with start id 1 each time. The poll
			// then advances the looper by 20 ms.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				if (i.hasExtra("videoId")) // bindService records its intent too
					service.onStartCommand(i, 0, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	private PODownload row(String videoId) {
		List<PODownload> rows = new DbHelper<PODownload>(app).queryForEq(PODownload.class, "videoId", videoId);
		// Returns null when the video was never queued or its row was deleted.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private int status(String videoId) {
		PODownload row = row(videoId);
		// 0 stands for "no row", which no stored status uses here.
		return row == null ? 0 : row.status;
	}

	private static File file(String videoId) {
		// The file name is the md5 of the videoId with ".tm" added.
		return new File(Environment.getExternalStorageDirectory(), "CCdownload/" + StringUtil.md5(videoId) + ".tm");
	}

	private void network(int type) {
		// Sets a connected network of the given type, so that with "only_wifi" on, WIFI downloads
		// at once and MOBILE asks first.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The shown row of a list whose text view {@code id} reads {@code text}, or null. */
	private static View item(ViewGroup list, int id, String text) {
		// Only children that are laid out are searched, so a row scrolled out of view yields null.
		// Children without the id are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(id);
			if (t != null && text.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The study plan as the purchased list opens it, its video list loaded. */
	private ScheduledPlanActivity plan(String course, boolean free) {
		Intent intent = new Intent(app, ScheduledPlanActivity.class).putExtra("id", course).putExtra("free", free).putExtra("title", "课程");
		ScheduledPlanActivity plan = Robolectric.buildActivity(ScheduledPlanActivity.class, intent).setup().get();
		ListView list = plan.findViewById(R.id.googlecardslv_scheduledplan);
		// The adapter is set only after the video list arrives, so it is checked for null first.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return plan;
	}

	/** The plan's download button, and the popup it opens. */
	private Activity_DownloadPopupWindow popup(String course, boolean free) {
		ScheduledPlanActivity plan = plan(course, free);
		plan.findViewById(R.id.ibt_download).performClick();
		// The access check runs asynchronously before the popup starts.
		waitFor(() -> shadowOf(plan).peekNextStartedActivity() != null);
		Activity_DownloadPopupWindow popup = next(plan, Activity_DownloadPopupWindow.class);
		// One poll is enough to run the looper work of the popup's bind.
		await(() -> true); // it binds the service
		return popup;
	}

	private static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idles so the work posted by the button's handler runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Activity_DownloadPopupWindow popup, int position) {
		ListView list = popup.findViewById(R.id.listview_download_window);
		// Passes the shown child for that position, so the row must be laid out. The id argument
		// is the position.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Queues one video of a course from the plan's popup and downloads it to the end. */
	private void downloaded(String course, boolean free, int position, String videoId) {
		tap(popup(course, free), position);
		await(() -> status(videoId) == 400);
	}

	/** The main screen with its Download tab shown. */
	private MainActivity downloadTab() {
		// fragmentList is static, so it is cleared first. Otherwise the wait below could be
		// satisfied by fragments left from an earlier test.
		FragmentDownload.fragmentList = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> main.findViewById(R.id.bt_download) != null);
		main.findViewById(R.id.bt_download).performClick();
		await(() -> FragmentDownload.fragmentList != null && FragmentDownload.fragmentList.get(1).getView() != null);
		return main;
	}

	private static View fin() {
		// Page 0 of the tab holds finished downloads, and page 1 holds those in progress.
		return FragmentDownload.fragmentList.get(0).getView();
	}

	private static View ing() {
		return FragmentDownload.fragmentList.get(1).getView();
	}

	// 1. Queue videos

	@Test
	public void queueVideosFromPlanAndDetail() {
		login("student", "123456");
		// With "only_wifi" on and a WIFI network, no confirmation dialog appears.
		prefs.saveBoolean("only_wifi", true);
		network(ConnectivityManager.TYPE_WIFI);
		Activity_DownloadPopupWindow popup = popup("101", false);
		Intent sent = popup.getIntent();
		assertEquals(4, ((List<?>) sent.getSerializableExtra("downloadlist")).size()); // the guide is left out
		assertFalse(sent.getBooleanExtra("isfree", true));
		assertEquals("2030-05-01T10:00:00", sent.getStringExtra("endtime"));
		assertEquals("视频(4)", ((TextView) popup.findViewById(R.id.btn_num)).getText().toString());
		ListView list = popup.findViewById(R.id.listview_download_window);
		assertEquals("点击下载", text(list.getChildAt(0), R.id.tv_isdownload));

		tap(popup, 0);
		assertEquals("已经开始下载喽", ShadowToast.getTextOfLatestToast());
		PODownload row = row("cc10101");
		// The tap writes the row at once with status 100 and the course, ids, user, free flag and
		// end time. isFree is stored as the string "false".
		assertEquals(100, row.status);
		assertEquals("101", row.courseId);
		assertEquals("1011", row.videooldId);
		assertEquals("1001", row.userid);
		assertEquals("false", row.isFree);
		assertEquals("2030-05-01T10:00:00", row.endtime);
		// The tap also started the service with the videoId and title. It is read here before any
		// await drains it.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		assertEquals("cc10101", start.getStringExtra("videoId"));
		assertEquals("第1讲 课程介绍", start.getStringExtra("title"));
		// Idles so that the list label changes to queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals("列队中", text(list.getChildAt(0), R.id.tv_isdownload));
		tap(popup, 0);
		// Tapping a queued video toasts and adds no row.
		assertEquals("已经在下载列表中了哦", ShadowToast.getTextOfLatestToast());

		// Download-all queues the rest and closes the popup. The total of 4 rows shows that
		// cc10101 was not queued twice.
		popup.findViewById(R.id.ll_all_download).performClick();
		assertTrue(popup.isFinishing());
		for (String id : new String[] { "cc10101", "cc10102", "cc10103", "cc10104" })
			assertEquals(id, 100, status(id));
		assertEquals(4, new DbHelper<PODownload>(app).queryForAll(PODownload.class).size());

		// a free course: the detail's download button opens the popup without the access check
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("id", "103"))
				.setup().get();
		ListView episodes = detail.findViewById(R.id.lvfsv_episode_detail);
		// Course 103 has 3 episodes, so position 2 is its third lecture, cc10303.
		waitFor(() -> episodes.getAdapter().getCount() == 3);
		detail.findViewById(R.id.ibt_download_bottom).performClick();
		Activity_DownloadPopupWindow free = next(detail, Activity_DownloadPopupWindow.class);
		assertTrue(free.getIntent().getBooleanExtra("isfree", false));
		assertEquals("0", free.getIntent().getStringExtra("endtime"));
		tap(free, 2);
		assertEquals("true", row("cc10303").isFree);
	}

	@Test
	public void queueingRules() {
		login("student", "123456");
		prefs.saveBoolean("only_wifi", true);
		network(ConnectivityManager.TYPE_MOBILE);
		Activity_DownloadPopupWindow popup = popup("101", false);
		// Discards the service intents recorded by the popup's setup.
		shadowOf(app).clearStartedServices();
		// on mobile data a confirmation comes first; 取消 queues nothing
		tap(popup, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("网络提示", shadowOf(ask).getTitle().toString());
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertNull(row("cc10102"));
		tap(popup, 1);
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(100, status("cc10102"));
		// download all: one confirmation per video not yet queued, each for its own video
		ShadowDialog.reset();
		popup.findViewById(R.id.ll_all_download).performClick();
		List<Dialog> asks = ShadowDialog.getShownDialogs();
		assertEquals(3, asks.size());
		for (Dialog d : asks)
			press(d, DialogInterface.BUTTON_POSITIVE);
		for (String id : new String[] { "cc10101", "cc10103", "cc10104" })
			assertEquals(id, 100, status(id));
		assertEquals(4, new DbHelper<PODownload>(app).queryForAll(PODownload.class).size());

		// a course not bought: the server's refusal, no popup
		ScheduledPlanActivity plan = plan("102", false);
		plan.findViewById(R.id.ibt_download).performClick();
		// The refusal comes from the server, so the toast is polled, and no popup starts.
		waitFor(() -> "您还没有购买该课程，购买后可下载".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(plan).getNextStartedActivity());
		// an expired session: log in again
		Store.expireSession(prefs.loadString("token"));
		// The list still loads with the stale session; only the download access check rejects it,
		// clears "is_login" and opens the login screen.
		ScheduledPlanActivity again = plan("101", false);
		again.findViewById(R.id.ibt_download).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals("获取观看权限失败，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.loadBoolean("is_login"));
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// no network
		offline();
		ScheduledPlanActivity none = Robolectric.buildActivity(ScheduledPlanActivity.class,
				new Intent(app, ScheduledPlanActivity.class).putExtra("id", "101")).setup().get();
		// Cleared after setup so the toast checked below comes from the click.
		ShadowToast.reset();
		none.findViewById(R.id.ibt_download).performClick();
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
	}

	// 2. Background download, one after another

	@Test
	public void downloadsQueueInBackground() {
		login("student", "123456");
		downloadTab();
		popup("101", false).findViewById(R.id.ll_all_download).performClick();
		String[] ids = { "cc10101", "cc10102", "cc10103", "cc10104" };
		// Waits for the last video only, then checks all four rows and files. Each row must show
		// progress 100 with the "0.05 M / 0.05 M" text worked out at SIZE.
		await(() -> status(ids[3]) == 400);
		for (String id : ids) {
			assertEquals(id, 400, status(id));
			assertEquals(100, row(id).progress);
			assertEquals("0.05 M / 0.05 M", row(id).progressText);
			assertEquals(SIZE, file(id).length());
		}
	}

	// 3. The tab's two pages

	@Test
	public void downloadTabPages() {
		MainActivity main = downloadTab();
		View tab = main.findViewById(R.id.vp_download).getRootView();
		ViewPager pages = tab.findViewById(R.id.vp_download);
		assertTrue(tab.findViewById(R.id.tv_tab_fin).isSelected());
		tab.findViewById(R.id.tv_tab_ing).performClick();
		// Clicking a tab moves the pager, and the tab selection follows in both directions;
		// setCurrentItem stands in for a swipe.
		assertEquals(1, pages.getCurrentItem());
		assertTrue(tab.findViewById(R.id.tv_tab_ing).isSelected());
		assertFalse(tab.findViewById(R.id.tv_tab_fin).isSelected());
		pages.setCurrentItem(0); // a swipe back
		assertTrue(tab.findViewById(R.id.tv_tab_fin).isSelected());
		assertEquals("编辑", text(tab, R.id.tv_edit));
		// nothing downloaded: both pages show their empty views, with the way to the new courses
		assertEquals(View.VISIBLE, fin().findViewById(R.id.layout_nodata).getVisibility());
		assertEquals(View.VISIBLE, ing().findViewById(R.id.rl_nodata_downloading).getVisibility());
		fin().findViewById(R.id.tv_newcourse_download).performClick();
		assertEquals(SideslipNewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// 4. Finished downloads

	/** The finished page with every group open. */
	private static ExpandableListView finished() {
		ExpandableListView list = fin().findViewById(R.id.lv_download_fin);
		// Groups start collapsed, so each is expanded. The 50 ms idle lays out the children so
		// getChildAt sees them.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			list.expandGroup(g);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list;
	}

	@Test
	public void finishedDownloadsByCourse() {
		login("student", "123456");
		downloaded("101", false, 1, "cc10102");
		downloaded("101", false, 0, "cc10101");
		downloaded("103", true, 2, "cc10303");
		downloadTab();
		assertEquals(View.VISIBLE, fin().findViewById(R.id.layout_download_list).getVisibility());
		ExpandableListView list = finished();
		// Queued in the order cc10102, cc10101, cc10303. The shown rows are: 0 header of course
		// 101, 1 lecture 2, 2 lecture 1, 3 header of course 103.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("第2讲 基础概念", text(list.getChildAt(0), R.id.tv_course_title)); // a course group bears its first video's title
		assertEquals("第1讲 课程介绍", text(list.getChildAt(2), R.id.tv_title_download));
		assertEquals("第3讲 环境准备", text(list.getChildAt(3), R.id.tv_course_title));
		ImageView cover = list.getChildAt(1).findViewById(R.id.iv_pic_download);
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 8);
		// Three finished files of 48 KiB each: 3 × 48 = 144.00KB in total.
		assertEquals("144.00KB", text(fin(), R.id.tv_allrate_download));
		assertTrue(text(fin(), R.id.tv_Capacity_download).matches("[0-9.]+[KMG]?B"));
	}

	// 5. Play offline

	private void play(String title) {
		// Throws NullPointerException if no shown row has the title.
		item(finished(), R.id.tv_title_download, title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playOffline() {
		login("student", "123456");
		downloaded("101", false, 0, "cc10101");
		MainActivity main = downloadTab();
		play("第1讲 课程介绍");
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaPlayActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("cc10101", player.getStringExtra("videoId"));
		assertTrue(player.getBooleanExtra("isLocalPlay", false));
		assertEquals("第1讲 课程介绍", player.getStringExtra("videoTitle"));
		// An empty URL together with isLocalPlay makes the player read the downloaded file.
		assertEquals("", player.getStringExtra("videourl"));
	}

	private static String started(MainActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		// The short class name starts with a dot when the class is in the app's package. Stripping
		// dots leaves the bare name. Consuming the intent means each call sees only the newest
		// start, or null.
		return next == null ? null : next.getComponent().getShortClassName().replace(".", "");
	}

	@Test
	public void offlinePlayRules() {
		login("student", "123456");
		downloaded("101", false, 0, "cc10101");
		downloaded("103", true, 2, "cc10303");
		MainActivity main = downloadTab();
		play("第3讲 环境准备"); // free: plays for 7 days from its download
		assertEquals("MediaPlayActivity", started(main));
		DbHelper<PODownload> db = new DbHelper<PODownload>(app);
		PODownload paid = row("cc10101"), free = row("cc10303");
		// Moves the paid video's end time into the past.
		paid.endtime = "2015-05-01T10:00:00";
		db.update(paid);
		// 8 days = 691 200 000 ms before now, one day past the 7-day window.
		free.createTime = new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		db.update(free);
		app.sendBroadcast(new Intent("demo.service.downloaded")); // the list reloads, as when a download finishes
		play("第3讲 环境准备");
		assertEquals("免费视频已过期，请删除后重新下载!", ShadowToast.getTextOfLatestToast());
		play("第1讲 课程介绍");
		assertEquals("该购买视频已过期", ShadowToast.getTextOfLatestToast());
		// Neither expired video starts the player.
		assertNull(started(main));
		prefs.saveString("GroupID", "5"); // VIP: no time limit
		// The VIP group plays the expired paid video, so this check comes before the expiry check.
		play("第1讲 课程介绍");
		assertEquals("MediaPlayActivity", started(main));
		prefs.saveString("userdate", "1002");
		// A different saved user id is refused even for VIP.
		play("第1讲 课程介绍");
		assertEquals("账号不一致", ShadowToast.getTextOfLatestToast());
		prefs.saveBoolean("is_login", false);
		// With "is_login" false the login prompt wins over the account check.
		play("第1讲 课程介绍");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals("LoginActivity", started(main));
		offline();
		// Offline, the network toast shows while "is_login" is still false, so the network check
		// comes before the login check.
		play("第1讲 课程介绍");
		assertEquals("需要联网获取用户信息，请先联网", ShadowToast.getTextOfLatestToast());
		assertNull(started(main));
	}

	// 6. Delete finished downloads

	@Test
	public void deleteFinished() {
		login("student", "123456");
		downloaded("101", false, 0, "cc10101");
		downloaded("101", false, 1, "cc10102");
		MainActivity main = downloadTab();
		View tab = main.findViewById(R.id.tv_edit).getRootView();
		tab.findViewById(R.id.tv_edit).performClick();
		// Edit mode turns the label into cancel and shows the bottom bar with select-all and
		// delete.
		assertEquals("取消", text(tab, R.id.tv_edit));
		assertEquals(View.VISIBLE, fin().findViewById(R.id.layout_download_fin_bar).getVisibility());
		Button delete = fin().findViewById(R.id.bt_delete);
		delete.performClick();
		assertEquals("请选择要删除的缓存", ShadowToast.getTextOfLatestToast());
		View checkbox = item(finished(), R.id.tv_title_download, "第2讲 基础概念").findViewById(R.id.cb_downloaded);
		assertEquals(View.VISIBLE, checkbox.getVisibility());
		checkbox.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除(1)", delete.getText().toString());
		fin().findViewById(R.id.bt_click_all).performClick();
		assertEquals("删除(2)", delete.getText().toString());
		delete.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定删除?", text(ask.getWindow().getDecorView(), R.id.tv_des_dialog));
		// The second button cancels, so the file is kept.
		ask.findViewById(R.id.btn_alertdialog_two).performClick(); // 取消
		assertTrue(file("cc10101").exists());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alertdialog_one).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		for (String id : new String[] { "cc10101", "cc10102" }) {
			assertFalse(file(id).exists());
			assertNull(row(id));
		}
		assertEquals(View.VISIBLE, fin().findViewById(R.id.layout_nodata).getVisibility());
		// After deletion the total size reads 0.0KB, and edit mode ends.
		assertEquals("0.0KB", text(fin(), R.id.tv_allrate_download));
		assertEquals("编辑", text(tab, R.id.tv_edit));
	}

	// 7-10. The in-progress page

	private static View downloading(String title) {
		return item(ing().findViewById(R.id.listview_downloading), R.id.tv_title_downloading, title);
	}

	private static String label(String title, int id) {
		View row = downloading(title);
		// Returns null when the row is gone, such as after a finish or delete.
		return row == null ? null : text(row, id);
	}

	private static void tapRow(String title) {
		downloading(title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DownloadService.DownloadBinder binder() {
		// Each call returns the binder of the same service instance.
		return (DownloadService.DownloadBinder) service.onBind(null);
	}

	/** The in-progress page, two videos of course 101 queued from the plan, the first one downloading slowly. */
	private MainActivity twoQueued() {
		login("student", "123456");
		// Slows the local server's video delivery so that the first video is still downloading
		// when the test checks it.
		Store.setVideoPace(1500);
		MainActivity main = downloadTab();
		// The in-progress page is shown before queueing, so its rows fill in as the two videos are
		// queued.
		main.findViewById(R.id.tv_tab_ing).performClick();
		Activity_DownloadPopupWindow popup = popup("101", false);
		tap(popup, 0);
		tap(popup, 1);
		await(() -> "下载中".equals(label("第1讲 课程介绍", R.id.tv_status)));
		return main;
	}

	@Test
	public void progressWhileDownloading() {
		twoQueued();
		// The second video waits behind the first, with 0% and a placeholder text.
		assertEquals("等待中", label("第2讲 基础概念", R.id.tv_status));
		assertEquals("0%", label("第2讲 基础概念", R.id.tv_progress));
		assertEquals("正在获取", label("第2讲 基础概念", R.id.tv_progresstext_downloading));
		await(() -> label("第1讲 课程介绍", R.id.tv_progress).matches("[1-9][0-9]%")); // the 5 s poll of the service
		// Partial progress reads between 0.01 and 0.05 M of the 0.05 M total.
		assertTrue(label("第1讲 课程介绍", R.id.tv_progresstext_downloading).matches("0\\.0[1-5] M / 0\\.05 M"));
		// The empty view returns only when both videos have finished.
		await(() -> ing().findViewById(R.id.rl_nodata_downloading).getVisibility() == View.VISIBLE);
		assertEquals(400, status("cc10102"));
	}

	@Test
	public void pauseAndResume() {
		twoQueued();
		Button pause = ing().findViewById(R.id.btn_pause);
		pause.performClick();
		assertEquals("继续", pause.getText().toString());
		await(() -> "暂停中".equals(label("第1讲 课程介绍", R.id.tv_status)));
		// Pausing stores status 300 and flips the button to resume.
		assertEquals(300, status("cc10101"));
		// Tapping the paused current row resumes it and sets the button back to pause.
		tapRow("第1讲 课程介绍"); // a tap on the current download
		assertEquals("继续下载", ShadowToast.getTextOfLatestToast());
		assertEquals("暂停", pause.getText().toString());
		long tapped = System.currentTimeMillis();
		// Waits for new progress and for more than 2 s of wall-clock time after the resume tap
		// before tapping the same row again.
		await(() -> label("第1讲 课程介绍", R.id.tv_progress).matches("[1-9][0-9]%") && System.currentTimeMillis() - tapped > 2000);
		tapRow("第1讲 课程介绍");
		assertEquals("暂停", ShadowToast.getTextOfLatestToast());
		assertEquals("继续", pause.getText().toString());
		await(() -> status("cc10101") == 300);
		pause.performClick();
		assertEquals("暂停", pause.getText().toString());
		// Resuming with the button runs the video to the end and writes a full-length file.
		await(() -> status("cc10101") == 400);
		assertEquals(SIZE, file("cc10101").length());
	}

	@Test
	public void switchToAnotherDownload() {
		twoQueued();
		tapRow("第2讲 基础概念"); // a queued one
		// Tapping a queued row starts it and pauses the current one. The paused video's partial
		// file stays on disk.
		await(() -> "cc10102".equals(binder().getVideoId()) && "下载中".equals(label("第2讲 基础概念", R.id.tv_status)));
		assertEquals("暂停中", label("第1讲 课程介绍", R.id.tv_status));
		assertTrue(file("cc10101").exists());
		long tapped = System.currentTimeMillis();
		await(() -> System.currentTimeMillis() - tapped > 2000);
		tapRow("第1讲 课程介绍"); // a paused one
		// Tapping the paused row makes it current again and pauses the other.
		await(() -> "cc10101".equals(binder().getVideoId()) && "下载中".equals(label("第1讲 课程介绍", R.id.tv_status)));
		assertEquals("暂停中", label("第2讲 基础概念", R.id.tv_status));
		Store.setVideoPace(0);
		// At full speed both finish, the switched-away one included.
		await(() -> status("cc10101") == 400 && status("cc10102") == 400);
		assertEquals(SIZE, file("cc10102").length());
	}

	@Test
	public void deleteInProgress() {
		MainActivity main = twoQueued();
		// A third video is queued behind the second.
		tap(popup("101", false), 2); // a third one queued behind the second
		assertEquals(100, status("cc10103"));
		assertFalse(file("cc10102").exists()); // queued, not started: no file yet
		TextView edit = main.findViewById(R.id.tv_edit);
		edit.performClick(); // pauses the download
		assertEquals("取消", edit.getText().toString());
		// Entering edit mode shows the delete bar and pauses the current download.
		assertEquals(View.VISIBLE, ing().findViewById(R.id.layout_downloading_bottom_deletebt).getVisibility());
		await(() -> "暂停中".equals(label("第1讲 课程介绍", R.id.tv_status)));
		Button delete = ing().findViewById(R.id.bt_downloading_delete);
		delete.performClick();
		assertEquals("请选择要删除的缓存", ShadowToast.getTextOfLatestToast());
		downloading("第1讲 课程介绍").findViewById(R.id.cb_downloading).performClick();
		downloading("第2讲 基础概念").findViewById(R.id.cb_downloading).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除(2)", delete.getText().toString());
		offline();
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alertdialog_one).performClick();
		// Offline, confirming only toasts and deletes nothing.
		assertEquals("请先连接网络哦！", ShadowToast.getTextOfLatestToast());
		assertTrue(file("cc10101").exists());
		network(ConnectivityManager.TYPE_WIFI);
		delete.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定删除?", text(ask.getWindow().getDecorView(), R.id.tv_des_dialog));
		ask.findViewById(R.id.btn_alertdialog_one).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		// Deleting the current download stops the service's work. The rows and list items of both
		// ticked videos go away, and the third still waits.
		assertTrue(binder().isStop());
		assertFalse(file("cc10101").exists());
		assertNull(row("cc10101"));
		assertNull(downloading("第1讲 课程介绍"));
		assertNull(row("cc10102"));
		assertNull(downloading("第2讲 基础概念"));
		assertEquals("等待中", label("第3讲 环境准备", R.id.tv_status));
		assertEquals("编辑", edit.getText().toString());
		Store.setVideoPace(0);
		// The remaining queued video still downloads when tapped.
		tapRow("第3讲 环境准备"); // the other queued one still downloads
		await(() -> status("cc10103") == 400);
	}

	// 11. Errors

	private static HashMap<String, Object> video(String resId, String title) {
		HashMap<String, Object> v = new HashMap<String, Object>();
		v.put("videoResId", resId);
		v.put("title", title);
		v.put("courseId", "101");
		// videoId is videoResId without its first two characters, so "cc10199" gives "10199".
		v.put("videoId", resId.substring(2));
		return v;
	}

	@Test
	public void downloadErrors() {
		login("student", "123456");
		ArrayList<HashMap<String, Object>> videos = new ArrayList<HashMap<String, Object>>();
		videos.add(video("cc10199", "已下架的一讲")); // no longer on the server
		videos.add(video("cc10101", "第1讲 课程介绍"));
		videos.add(video("cc10102", "第2讲 基础概念"));
		// Built directly with a hand-made list. video_access true lets it queue without a plan
		// screen or an access check.
		Activity_DownloadPopupWindow popup = Robolectric.buildActivity(Activity_DownloadPopupWindow.class,
				new Intent(app, Activity_DownloadPopupWindow.class).putExtra("downloadlist", videos).putExtra("isfree", false)
						.putExtra("endtime", "2030-05-01T10:00:00").putExtra("video_access", true)).setup().get();
		// One poll so that the bind's looper work runs.
		await(() -> true);
		tap(popup, 0);
		await(() -> "下载失败，请检查帐户信息".equals(ShadowToast.getTextOfLatestToast()));
		// A video the server no longer has fails with status 300 and an account toast.
		assertEquals(300, status("cc10199"));
		// The failure does not block the queue: the next video still finishes.
		tap(popup, 1); // later downloads still start
		await(() -> status("cc10101") == 400);
		// A directory now stands where the file would be written, so the write fails, the toast
		// asks for a retry, and the service stops.
		assertTrue(file("cc10102").mkdirs()); // the video's file can't be written
		tap(popup, 2);
		await(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(binder().isStop());
	}
}
