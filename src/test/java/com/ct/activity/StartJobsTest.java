/*
 * Robolectric tests covering launch to exit: the splash delay and first-run intro, the update
 * check and its download, the side drawer, the bottom tabs, back handling and the main screen's
 * start-up file and database work. Timed steps are advanced on the paused main looper with idle,
 * while asynchronous ones are polled with waitFor. The main, dialog, started and next helpers open
 * MainActivity and pick up dialogs and started activities. Tests that need no network null the
 * active network info, which stays that way for the rest of that test.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.melritra.control.DrawerLayout;
import com.cn.update.UpdateService;
import com.cn.welrolor.PODownload;
import com.cn.zenvatro.DbHelper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start-up jobs: splash, version check, drawer, bottom tabs, exit and the main screen's housekeeping. */
public class StartJobsTest extends AppCase {

	/**
	 * idleFor moves the main looper's clock forward and runs every task posted to fall due within
	 * that span.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Dialog and Activity share no type with findViewById, so the argument is tested; anything
	 * that is not a Dialog is cast to Activity and throws if it is neither.
	 */
	private static String text(Object in, int id) {
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The drawer's slide after its animation time, as the next frame draws it. */
	private static void settle(DrawerLayout drawer) {
		idle(500);
		drawer.computeScroll();
	}

	/**
	 * Only the first fragment of the type counts; false when none is added, and isVisible is also
	 * false while it is hidden or detached.
	 */
	private static boolean shown(MainActivity main, Class<? extends Fragment> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return f.isVisible();
		return false;
	}

	/**
	 * Calls onKeyDown directly; true means the screen consumed the back press.
	 */
	private static boolean back(MainActivity main) {
		return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The UpdateService start among the started services, or null. */
	private Intent update() {
		// Drains the queue of started services, so non-matching starts read before the match are
		// lost to later calls.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(UpdateService.class.getName()))
				return i;
		return null;
	}

	@Test
	public void splashShowsVersionThenIntroPagesOnFirstRunElseTheMainScreen() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertEquals("版本 2.1.8", text(welcome, R.id.tv_version));
		// Nothing has started at 900 ms but something has by 1000 ms, which pins the splash delay
		// between the two.
		idle(900);
		assertNull(shadowOf(welcome).getNextStartedActivity());
		idle(100);
		PageActivity intro = next(welcome, PageActivity.class);
		assertTrue(prefs.loadBoolean("first_run"));
		((ViewPager) intro.findViewById(R.id.vp_page)).setCurrentItem(2);
		View go = intro.findViewById(R.id.layout_page_button);
		assertTrue(go.isShown());
		go.performClick();
		// The default is true, so a missing is_login extra fails this check.
		assertFalse(started(intro, MainActivity.class).getBooleanExtra("is_login", true));
		assertTrue(intro.isFinishing());

		// first_run is now saved, so this launch skips the intro and goes straight to the main
		// screen.
		Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
		idle(1000);
		assertFalse(started(again, MainActivity.class).getBooleanExtra("is_login", true));
	}

	@Test
	public void newerVersionOffersTheUpdateWhichDownloadsAndOffersTheApk() {
		main();
		Dialog update = dialog(R.id.tv_desc_alertdialog);
		assertEquals("发现新版本", text(update, R.id.tv_title_alertdialog));
		assertEquals("1.新增签到抽奖\n2.修复已知问题", text(update, R.id.tv_desc_alertdialog));
		// The first button accepts the update; it must close the dialog and start UpdateService
		// for item 12.
		update.findViewById(R.id.bt_one_alertdialog).performClick();
		assertFalse(update.isShowing());
		Intent service = update();
		assertEquals("12", service.getStringExtra("itemId"));

		// Runs the service with the captured intent, flags 0 and start id 1, as the system would
		// after startService.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// A one-element array lets the lambda store the intent, since captured locals must be
		// effectively final.
		Intent[] install = {null};
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The installer is handed the downloaded file, expected to be exactly 20 KiB (20480
		// bytes).
		assertEquals(20 * 1024, new File(install[0].getData().getPath()).length());
	}

	@Test
	public void laterClosesTheUpdateDialogAndWithoutNetworkNoCheckIsMade() {
		main();
		Dialog update = dialog(R.id.tv_desc_alertdialog);
		// The second button postpones: the dialog closes and no update service starts.
		update.findViewById(R.id.bt_two_alertdialog).performClick();
		assertFalse(update.isShowing());
		assertNull(update());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Forgets the dialogs already shown so only those from the offline launch are checked.
		ShadowDialog.reset();
		main();
		idle(1000);
		// Passes when no dialog is shown, and fails if any shown dialog is the update prompt.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull(d.findViewById(R.id.tv_desc_alertdialog));
	}

	@Test
	public void drawerOpensFromTheMenuButtonAndOpensLoginAndTheCourseLists() {
		MainActivity main = main();
		DrawerLayout drawer = main.findViewById(R.id.layout_drawer);
		View menu = main.findViewById(R.id.layout_menu_left);
		// The menu button opens the drawer; settle lets its slide finish before visibility is
		// read.
		main.findViewById(R.id.ibt_menu_home).performClick();
		settle(drawer);
		assertTrue(drawer.isDrawerVisible(menu));
		assertEquals("未登录", text(main, R.id.tv_menu_login));
		// Tapping the logged-out label opens login and closes the drawer.
		main.findViewById(R.id.tv_menu_login).performClick();
		started(main, LoginActivity.class);
		settle(drawer);
		assertFalse(drawer.isDrawerVisible(menu));

		main.findViewById(R.id.tv_menu_new).performClick();
		started(main, SideslipNewActivity.class);
		main.findViewById(R.id.tv_menu_hot).performClick();
		started(main, SideslipHotActivity.class);
		int[] views = { R.id.tv_menu_combo01, R.id.tv_menu_combo02, R.id.tv_menu_combo03, R.id.tv_menu_combo04,
				R.id.tv_menu_combo05, R.id.tv_menu_combo06, R.id.tv_menu_combo07, R.id.tv_menu_combo08,
				R.id.tv_menu_combo09, R.id.tv_menu_combo10 };
		// Course list ids in the same order as the entries above; each tap must pass its id and
		// its own label as the title.
		String[] ids = { "106", "119", "110", "109", "108", "107", "105", "103", "102", "101" };
		assertEquals("总裁", text(main, views[0]));
		for (int i = 0; i < views.length; i++) {
			main.findViewById(views[i]).performClick();
			Intent list = started(main, SideslipComboActivity.class);
			assertEquals(ids[i], list.getStringExtra("id"));
			assertEquals(text(main, views[i]), list.getStringExtra("title"));
		}
	}

	@Test
	public void loggedInDrawerShowsAvatarAndNameAndItsEntryOpensTheMyTab() {
		login("student", "123456");
		MainActivity main = main();
		// The label changes once the user's profile has loaded, so this polls.
		waitFor(() -> text(main, R.id.tv_menu_login).equals("小明"));
		ImageView face = main.findViewById(R.id.iv_menu_face);
		// An 8-pixel-wide bitmap shows the account's avatar was fetched, decoded and set.
		assertEquals(8, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
		main.findViewById(R.id.tv_menu_login).performClick();
		idle(100);
		// Tapping the name switches the main screen to the My tab, flag 3.
		assertEquals(3, FragmentMain.now_flag);
		assertTrue(shown(main, FragmentMy.class));
	}

	@Test
	public void bottomTabsSwitchFragmentsTheFirstMyTapClearsItsDotAndAskOpensQandA() {
		MainActivity main = main();
		View dot = main.findViewById(R.id.tv_message_person);
		// The dot on the My tab is visible until that tab is first opened.
		assertTrue(dot.isShown());
		assertTrue(shown(main, FragmentHome.class));
		main.findViewById(R.id.bt_download).performClick();
		// Idling lets the fragment switch commit before visibility is read.
		idle(100);
		assertTrue(shown(main, FragmentDownload.class));
		assertFalse(shown(main, FragmentHome.class));
		main.findViewById(R.id.bt_my).performClick();
		idle(100);
		assertTrue(shown(main, FragmentMy.class));
		assertFalse(shown(main, FragmentDownload.class));
		assertFalse(dot.isShown());
		// Opening My hides the dot and records it in the has_run_213 pref so it stays hidden.
		assertTrue(prefs.loadBoolean("has_run_213"));
		main.findViewById(R.id.bt_home).performClick();
		idle(100);
		assertTrue(shown(main, FragmentHome.class));
		assertFalse(shown(main, FragmentMy.class));
		main.findViewById(R.id.bt_ask).performClick();
		assertEquals("new", started(main, AskHomeActivity.class).getStringExtra("to"));
		// Ask starts a separate screen, so the tab flag stays on home (1).
		assertEquals(1, FragmentMain.now_flag);
	}

	@Test
	public void backGoesBackInTheHomePageElseExitsOnASecondPressWithinTwoSeconds() {
		MainActivity main = main();
		WebView home = main.findViewById(R.id.wv_home);
		waitFor(() -> home.getUrl() != null);
		// Records the first page so going back can be checked against it.
		String first = Browser.open(home).url;
		// Following a link gives the web view a history entry to go back to.
		Browser.click(home, "http://m.mediaapp.example/ext-Vipexperience.htm");
		Browser.open(home);
		// The first back steps back in the web history and shows no toast.
		assertTrue(back(main));
		assertEquals(first, home.getUrl());
		assertNull(ShadowToast.getTextOfLatestToast());
		// With no web history left, back only warns; the clock is not advanced, so the third press
		// is within the two seconds.
		assertTrue(back(main));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertTrue(back(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backWithDownloadsRunningAsksFirstAndYesExits() {
		// Status 200 marks the row as a running download, which makes back ask before exiting.
		PODownload running = new PODownload();
		running.videoId = "cc10101";
		running.title = "第1讲 课程介绍";
		running.status = 200;
		new DbHelper<PODownload>(app).create(running);
		// The splash is opened first to check that exiting also finishes activities opened
		// earlier.
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		MainActivity main = main();
		back(main);
		Dialog ask = dialog(R.id.tv_des_dialog);
		assertEquals("退出APP，将会停止所有课程下载任务，是否继续?", text(ask, R.id.tv_des_dialog));
		// The second button cancels: the dialog closes and the app stays open.
		ask.findViewById(R.id.btn_alertdialog_two).performClick();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());
		back(main);
		Dialog again = dialog(R.id.tv_des_dialog);
		again.findViewById(R.id.btn_alertdialog_one).performClick();
		assertTrue(main.isFinishing());
		assertTrue(welcome.isFinishing());
		// Exiting leaves the stored download row's status as it was.
		assertEquals(200, new DbHelper<PODownload>(app).queryForAll(PODownload.class).get(0).status);
	}

	@Test
	public void startCreatesFoldersHidesVideosRebuildsDownloadRowsAndBindsTheDownloadService() throws Exception {
		login("student", "123456");
		// The start-up work uses external storage only when it reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory(), dir = new File(ext, "CCdownload");
		dir.mkdirs();
		File mp4 = new File(dir, "lesson.mp4");
		assertTrue(mp4.createNewFile());
		main();
		assertTrue(new File(ext, "yingsheng2.0/micro").isDirectory());
		// Video files are renamed to .tm in the background, so this polls for the new name.
		waitFor(() -> new File(dir, "lesson.tm").exists());
		assertFalse(mp4.exists());
		// The hidden file is recorded as a finished download (status 400) for the logged-in user,
		// titled with its file name and with videoId 0.
		List<PODownload> rows = new DbHelper<PODownload>(app).queryForAll(PODownload.class);
		assertEquals(1, rows.size());
		assertEquals("lesson.mp4", rows.get(0).title);
		assertEquals("0", rows.get(0).videoId);
		assertEquals(400, rows.get(0).status);
		assertEquals("1001", rows.get(0).userid);
		// Start-up binds exactly one service connection, the download service.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}
}
