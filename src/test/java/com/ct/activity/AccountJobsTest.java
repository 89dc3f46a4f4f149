/*
 * Robolectric tests of the account screens, driven through their views as a user would drive them.
 * They cover logging in on the SSO web page, the My tab and its entries, logout, the profile,
 * password changes, settings, favourites, feedback and QR scanning. They use helpers from AppCase
 * such as login, next, waitFor, prefs, app and Browser. The session key that login returns can be
 * passed to localserver.Store.expireSession, after which the server refuses that session. Workers
 * run off the main thread, so results are awaited with waitFor, and the main looper is idled
 * before checks that must see posted work.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.welrolor.DataSet;
import com.cn.welrolor.POCart;
import com.cn.welrolor.PODownload;
import com.cn.zendezo.DownloadService;
import com.cn.zenvatro.DbHelper;
import com.cn.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;

public class AccountJobsTest extends AppCase {

	/**
	 * Set by myTab; my() and the calls to started(main) need myTab to have run first.
	 */
	private MainActivity main;

	/** The main screen with its My tab shown, as a tap on the tab bar shows it. */
	private View myTab() {
		// setup() drives the activity through create, start and resume before the tab is tapped.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_my).performClick();
		// Waits until FragmentMy is attached and has a view, and its static refresh button points
		// into that view, so the tab's views are ready to read and click.
		waitFor(() -> my() != null && my().getView() != null
				&& FragmentMy.bt_refresh_userinfo == my().getView().findViewById(R.id.bt_refresh_userinfo));
		return my().getView();
	}

	private Fragment my() {
		// Returns null while the fragment is not yet added, which the wait in myTab relies on.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentMy)
				return f;
		return null;
	}

	/** What the activity starts next, once its worker has started it. */
	private static Intent started(Activity from) {
		// A one-element array lets the lambda hand the intent out of the wait.
		Intent[] next = { null };
		// getNextStartedActivity removes the intent it returns, so each call sees only activities
		// started after the previous one.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void confirm(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private static boolean fetched(ImageView view) {
		// An image counts as fetched only when the view shows a bitmap exactly 8 pixels wide; any
		// other drawable or width fails the check.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 8;
	}

	/** Sets the device's network (null: none); returns the one it had. */
	private NetworkInfo network(NetworkInfo info) {
		// Returns the previous network so a test can restore it, as the tests do with the value
		// kept in on.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo had = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return had;
	}

	@Test
	public void login_throughTheSsoPage_storesTheUserAddsThePoints_andTheMyTabAndDrawerShowIt() {
		View my = myTab();
		assertEquals(View.VISIBLE, my.findViewById(R.id.layout_mybar_logout).getVisibility());
		my.findViewById(R.id.bt_login).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		WebView web = login.findViewById(R.id.wv_login);
		waitFor(() -> web.getUrl() != null);
		assertTrue(web.getUrl().startsWith("https://sso.example/"));
		// The loaded page must contain a password field before the form is submitted.
		assertTrue(Browser.open(web).html.contains("name=\"password\""));
		String title = Browser.submit(web, "username", "vipuser", "password", "vip888").title;
		// The login screen finishes itself after a successful submit, and waiting for that lets
		// the saved preferences be checked.
		waitFor(login::isFinishing);
		assertEquals("登录成功,首次登录获得20Y币", toast());
		assertTrue(prefs.loadBoolean("is_login"));
		// The token is the page title minus its first three characters: a title "OK:abc" stores
		// "abc". The password test checks that a successful login title starts with "OK:".
		assertEquals(title.substring(3), prefs.loadString("token"));
		assertEquals("1002", prefs.loadString("userdate"));
		// Group "5" is the member group, which PersonalActivity reads to show a member's expiry.
		assertEquals("5", prefs.loadString("GroupID"));
		assertEquals("2030-12-31 23:59:59", prefs.loadString("usertime"));
		// The same view object from before login now shows the logged-in bar, so the tab refreshes
		// in place.
		assertEquals(View.VISIBLE, my.findViewById(R.id.layout_mybar_login).getVisibility());
		assertEquals("会员小红", text(my, R.id.tv_username));
		assertEquals("Y币：" + prefs.loadString("userfen"), text(my, R.id.tv_ycoin));
		// The drawer menu in MainActivity shows the same user name as the tab.
		assertEquals("会员小红", text(main, R.id.tv_menu_login));
	}

	@Test
	public void login_wrongPasswordKeepsTheForm_noNetworkShowsTheErrorView_aTapRetries() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView web = login.findViewById(R.id.wv_login);
		waitFor(() -> web.getUrl() != null);
		Browser.open(web);
		assertTrue(Browser.submit(web, "username", "student", "password", "wrong").html.contains("用户名或密码错误"));
		// Idling runs any posted work, so a finish the login screen had scheduled would show
		// before the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertFalse(prefs.loadBoolean("is_login"));

		// The previous network is kept in on and restored before the retry tap.
		NetworkInfo on = network(null);
		LoginActivity away = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, away.findViewById(R.id.layout_error).getVisibility());
		assertEquals(View.VISIBLE, away.findViewById(R.id.iv_network).getVisibility());
		// Offline no page is loaded at all; only the error view with the network icon shows.
		assertNull(((WebView) away.findViewById(R.id.wv_login)).getUrl());
		network(on);
		// Tapping the error view retries the load now that the network is back, and the error view
		// is hidden once a page loads.
		away.findViewById(R.id.layout_error).performClick();
		waitFor(() -> ((WebView) away.findViewById(R.id.wv_login)).getUrl() != null);
		assertEquals(View.GONE, away.findViewById(R.id.layout_error).getVisibility());
	}

	@Test
	public void myTab_showsTheUser_andEachEntryOpensItsScreen() {
		login("vipuser", "vip888");
		// Two cart rows for user 1002, the user id stored for this login in the first test, give
		// the cart count "2".
		DbHelper<POCart> carts = new DbHelper<POCart>(app);
		for (String id : new String[] { "101", "102" }) {
			POCart c = new POCart();
			c.courseId = id;
			c.userid = "1002";
			carts.create(c);
		}
		View my = myTab();
		assertEquals("会员小红", text(my, R.id.tv_username));
		assertEquals("Y币：" + prefs.loadString("userfen"), text(my, R.id.tv_ycoin));
		assertEquals("余额：0.00元", text(my, R.id.tv_money));
		// Only the date part of the stored expiry is shown.
		assertEquals("2030-12-31", text(my, R.id.tv_vip_end_time));
		assertEquals(View.VISIBLE, my.findViewById(R.id.layout_vip).getVisibility());
		assertEquals("2", text(my, R.id.tv_cart_count));
		// The avatar loads on a worker, so its check waits.
		waitFor(() -> fetched(my.findViewById(R.id.iv_face_login)));

		// entries and screens are parallel arrays: clicking entries[i] must start screens[i]. Both
		// the background and the face open PersonalActivity.
		int[] entries = { R.id.layout_login_background, R.id.iv_face_login, R.id.layout_exchange, R.id.ibt_my_course,
				R.id.ibt_my_history, R.id.ibt_my_collect, R.id.layout_shopcart, R.id.layout_order, R.id.layout_feedback,
				R.id.ibt_scan, R.id.layout_sign_in, R.id.bt_my_vip, R.id.ibt_my_push, R.id.layout_set };
		Class<?>[] screens = { PersonalActivity.class, PersonalActivity.class, ExchangeActivity.class, PurchasedActivity.class,
				HistoryActivity.class, CollectActivity.class, ShopCartActivity.class, OrderActivity.class, Activity_Feedback.class,
				CaptureActivity.class, SignInActivity.class, VipActivity.class, PushActivity.class, SettingActivity.class };
		for (int i = 0; i < entries.length; i++) {
			my.findViewById(entries[i]).performClick();
			// started consumes each intent, so every iteration sees only the screen its own click
			// opened.
			assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
		}
	}

	@Test
	public void myTab_loggedOutOrExpired_entriesOpenTheLoginScreen_scanNeedsTheNetwork() {
		View my = myTab();
		assertEquals(View.GONE, my.findViewById(R.id.layout_mybar_login).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.bt_logout).getVisibility());
		for (int id : new int[] { R.id.layout_exchange, R.id.ibt_my_course, R.id.ibt_my_history, R.id.ibt_my_collect,
				R.id.layout_shopcart, R.id.layout_order, R.id.layout_feedback, R.id.ibt_scan, R.id.layout_sign_in, R.id.iv_face_login }) {
			// Resetting first means the toast read below can only come from this click.
			ShadowToast.reset();
			my.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
			assertEquals("请先登录", toast());
		}

		// The key login returns is kept so the session can be expired after the tab has shown a
		// logged-in user.
		String key = login("student", "123456");
		View again = myTab();
		localserver.Store.expireSession(key);
		// With the session expired on the server, the next entry sends the user to login and
		// clears the stored login flag.
		again.findViewById(R.id.ibt_my_collect).performClick();
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
		assertFalse(prefs.loadBoolean("is_login"));

		// Without a network the scan entry only shows the network hint; the null check proves no
		// screen was started.
		network(null);
		ShadowToast.reset();
		again.findViewById(R.id.ibt_scan).performClick();
		assertEquals(app.getString(R.string.hint_network), toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void logout_afterTheConfirmation_clearsTheUser_andShowsTheLoggedOutLayout() {
		login("student", "123456");
		View my = myTab();
		my.findViewById(R.id.bt_logout).performClick();
		// The logout takes effect only after the dialog's confirm button is pressed.
		confirm(R.id.bt_one_alertdialog);
		assertFalse(prefs.loadBoolean("is_login"));
		assertEquals("", prefs.loadString("token"));
		assertEquals("", prefs.loadString("userdate"));
		// The same tab view switches back to the logged-out bar without being rebuilt.
		assertEquals(View.VISIBLE, my.findViewById(R.id.layout_mybar_logout).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.layout_mybar_login).getVisibility());
		assertEquals("未登录", text(main, R.id.tv_menu_login));
	}

	@Test
	public void profile_showsTheUser_andOpensThePasswordChange() {
		login("vipuser", "vip888");
		View my = myTab();
		my.findViewById(R.id.iv_face_login).performClick();
		// peek leaves the intent in place, so next can still take it after the wait.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		PersonalActivity profile = next(main, PersonalActivity.class);
		assertEquals("会员小红", text(profile, R.id.tv_username));
		assertEquals(prefs.loadString("userfen"), text(profile, R.id.tv_userycoin));
		// PersonalActivity appends the currency string to the stored balance.
		assertEquals("0.00元", text(profile, R.id.tv_usermoney));
		// PersonalActivity joins the member label, a space and the first 10 characters of the
		// stored expiry.
		assertEquals("会员 2030-12-31", text(profile, R.id.tv_vipstate));
		waitFor(() -> fetched(profile.findViewById(R.id.iv_userface)));
		profile.findViewById(R.id.layout_modification_password).performClick();
		next(profile, ModifyPasswordActivity.class);
	}

	/** Changes the logged-in user's password on ModifyPasswordActivity; returns the screen. */
	private static ModifyPasswordActivity changePassword(String old, String pw, String again) {
		ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		type(screen, R.id.et_pw_original, old);
		type(screen, R.id.et_pw, pw);
		type(screen, R.id.et_pw_again, again);
		// Toasts are reset just before the submit, so the caller's toast() sees only this submit's
		// message.
		ShadowToast.reset();
		screen.findViewById(R.id.bt_submit).performClick();
		return screen;
	}

	@Test
	public void changePassword_sendsChangePwd_theNewPasswordLogsIn() {
		login("teacher", "t123456");
		ModifyPasswordActivity screen = changePassword("t123456", "t654321", "t654321");
		waitFor(screen::isFinishing);
		assertEquals("密码修改成功", toast());
		// Posting the form straight to the login page shows that the new password succeeds with an
		// "OK:" title, while the old one gets the login page back.
		assertTrue(Browser.post("http://sso.example/login.aspx?t=c", "username", "teacher", "password", "t654321").title.startsWith("OK:"));
		assertEquals("用户登录", Browser.post("http://sso.example/login.aspx?t=c", "username", "teacher", "password", "t123456").title);
		// The password is set back to the original, and that change must succeed too.
		waitFor(changePassword("t654321", "t123456", "t123456")::isFinishing);
	}

	@Test
	public void changePassword_checksItsFieldsInOrder_andShowsTheServersRefusal() {
		login("teacher", "t123456");
		// Each case holds the old password, the new one, the repeat and the expected toast. The
		// cases follow the order in which the screen checks its fields, so each passes the earlier
		// checks and fails exactly one.
		String[][] cases = { { "", "abcdef", "abcdef", "请输入原密码" }, { "t123456", "", "", "请输入新密码" },
				{ "t123456", "abc", "abc", "新密码不能少于6位" }, { "t123456", "abcdef", "", "请再次输入新密码" },
				{ "t123456", "t123456", "t123456", "新密码不能与原密码相同" }, { "t123456", "abcdef", "abcdeg", "两次输入的密码不一致" } };
		for (String[] c : cases) {
			ModifyPasswordActivity screen = changePassword(c[0], c[1], c[2]);
			// These checks run before any request, so the toast is already there without waiting,
			// and the screen stays open.
			assertEquals(c[3], toast());
			assertFalse(screen.isFinishing());
		}
		ModifyPasswordActivity wrong = changePassword("nottheold", "abcdef", "abcdef");
		// A wrong original password passes every local check and is refused by the server, so its
		// toast arrives later.
		waitFor(() -> "原密码错误".equals(toast()));
		assertFalse(wrong.isFinishing());
		network(null);
		changePassword("t123456", "abcdef", "abcdef");
		// Offline, valid fields end in the network hint at once.
		assertEquals(app.getString(R.string.hint_network), toast());
	}

	@Test
	public void settings_storeTheWifiSwitch_checkTheVersion_andOpenContactsAndAbout() {
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// A click flips the wifi-only switch and saves it immediately, and a fresh SettingActivity
		// reads it back as checked.
		set.findViewById(R.id.cb_setting_wifi).performClick();
		assertTrue(prefs.loadBoolean("only_wifi"));
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.cb_setting_wifi)).isChecked());

		again.findViewById(R.id.layout_version).performClick();
		// The version check finishes asynchronously; success is a dialog whose title is the update
		// hint.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_alertdialog) != null
				&& app.getString(R.string.hint_update_hint).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_alertdialog)).getText().toString()));

		again.findViewById(R.id.layout_email).performClick();
		confirm(R.id.bt_one_alertdialog);
		// The mail intent comes wrapped in a chooser, so the ACTION_SEND intent is read from its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(again).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.set_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		again.findViewById(R.id.layout_tel).performClick();
		confirm(R.id.bt_one_alertdialog);
		Intent call = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Calling also needs the dialog's confirmation, and then dials the fixed support number.
		assertEquals("tel:4001234567", call.getDataString());
		again.findViewById(R.id.layout_about).performClick();
		next(again, AboutActivity.class);
	}

	@Test
	public void settings_clearDownloads_deletesTheFilesAndTheRows_andCancelsTheRunningDownload() {
		// Storage must be mounted for the download directory to exist and for clearing to go
		// ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DbHelper<PODownload> rows = new DbHelper<PODownload>(app);
		PODownload d = new PODownload();
		d.videoId = "cc10101";
		rows.create(d);
		// Initialised before the service and the settings screen use it.
		DataSet.init(app);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.onBind(null);
		// Registering the binder makes any bindService call for DownloadService from the app
		// receive this same binder, so the settings screen talks to the download started here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
		service.onStartCommand(new Intent().putExtra("videoId", "cc10101").putExtra("title", "第1讲"), 0, 1);
		// Pausing leaves the download unfinished but not stopped, which the assertion below
		// confirms before clearing.
		binder.pause();
		File dir = new File(Environment.getExternalStorageDirectory(), "CCdownload");
		assertTrue(dir.exists() && !binder.isStop());

		SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Idling lets the screen finish binding to the service before the clear button is used.
		shadowOf(Looper.getMainLooper()).idle();
		set.findViewById(R.id.layout_clean_cache).performClick();
		confirm(R.id.btn_alertdialog_one);
		assertEquals("数据清除成功", toast());
		assertFalse(dir.exists());
		assertTrue(binder.isStop());
		assertTrue(rows.queryForAll(PODownload.class).isEmpty());
		assertTrue(DataSet.getDownloadInfos().isEmpty());
		assertTrue(SettingActivity.isclean);

		// A second clear finds nothing left and says so; with storage removed, the screen reports
		// the missing card instead.
		set.findViewById(R.id.layout_clean_cache).performClick();
		confirm(R.id.btn_alertdialog_one);
		assertEquals("无任何需要清除的数据", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		set.findViewById(R.id.layout_clean_cache).performClick();
		confirm(R.id.btn_alertdialog_one);
		assertEquals("储存卡去哪儿了？无法储存哦！", toast());
		// isclean is static, so it is reset here; otherwise later tests would start with it true.
		SettingActivity.isclean = false;
	}

	/** Adds favourites of the logged-in user through the app's client. */
	private void favourite(String key, int from, int to) throws Exception {
		CourseApi api = new BaseApi().createApiClient(CourseApi.class);
		for (int id = from; id <= to; id++) {
			Map<String, Object> fav = new HashMap<String, Object>();
			fav.put("courseId", String.valueOf(id));
			api.addmemberFav(fav, key);
		}
	}

	private static int rows(ListView list) {
		// Counts data rows only: the adapter count minus headers and footers, or 0 before an
		// adapter is set.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void favourites_listPaged_aRowOpensTheCourse_deleteReloads() throws Exception {
		favourite(login("teacher", "t123456"), 101, 111);
		CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
		ListView list = collect.findViewById(R.id.googlecardslv_collect);
		// With 11 favourites the first page holds 10 rows.
		waitFor(() -> rows(list) == 10);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reports the last row as visible and then idle, which is how the screen decides to fetch
		// the next page; the one-second idle lets delayed main-thread work run.
		scroll.onScroll(list, 0, 10, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> rows(list) == 11);

		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Java编程入门", text(first, R.id.tv_title));
		assertEquals("¥99.0", text(first, R.id.tv_price));
		// Outside edit mode a row click opens the course detail with its id.
		list.performItemClick(first, 0, 0);
		Intent detail = shadowOf(collect).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("101", detail.getStringExtra("id"));

		collect.findViewById(R.id.tv_edit).performClick();
		// In edit mode the same click ticks the row instead, and the delete button shows the tick
		// count.
		list.performItemClick(first, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除(1)", text(collect, R.id.bt_delete));
		collect.findViewById(R.id.bt_delete).performClick();
		confirm(R.id.bt_one_alertdialog);
		// After deletion the list reloads with 10 rows and the next course at the top.
		waitFor(() -> "删除成功".equals(toast()) && rows(list) == 10);
		assertEquals("Java Web开发实战", text(list.getAdapter().getView(0, null, list), R.id.tv_title));
	}

	@Test
	public void favourites_emptyListHasNothingToEdit_deleteNeedsATick_theServersRefusal_noNetwork() throws Exception {
		String key = login("helper", "h123456");
		CollectActivity empty = Robolectric.buildActivity(CollectActivity.class).setup().get();
		// An empty list shows the no-data layout, and edit then only shows a toast.
		waitFor(() -> empty.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
		empty.findViewById(R.id.tv_edit).performClick();
		assertEquals("没有可编辑的内容", toast());

		favourite(key, 105, 105);
		CollectActivity one = Robolectric.buildActivity(CollectActivity.class).setup().get();
		ListView list = one.findViewById(R.id.googlecardslv_collect);
		waitFor(() -> rows(list) == 1);
		one.findViewById(R.id.tv_edit).performClick();
		one.findViewById(R.id.bt_delete).performClick();
		// Delete with nothing ticked is refused locally, before any request.
		assertEquals("请至少选择一项", toast());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The session is expired after ticking, so the confirmed delete reaches the server and is
		// refused.
		localserver.Store.expireSession(key);
		one.findViewById(R.id.bt_delete).performClick();
		confirm(R.id.bt_one_alertdialog);
		waitFor(() -> "删除失败".equals(toast()));

		network(null);
		// Offline, opening the screen only shows the network hint.
		Robolectric.buildActivity(CollectActivity.class).setup();
		assertEquals(app.getString(R.string.hint_network), toast());
	}

	@Test
	public void feedbackHistory_showsMyMessagesAndTheReplies() {
		login("student", "123456");
		Activity_Feedback feedback = Robolectric.buildActivity(Activity_Feedback.class).setup().get();
		ListView list = feedback.findViewById(R.id.lv_msgs);
		waitFor(() -> rows(list) >= 1);
		View row = list.getAdapter().getView(0, null, list);
		// Dates are shown in year-month-day form with Chinese unit characters, and the user's
		// message and the service reply share one row.
		assertEquals("2015年05月02日", text(row, R.id.tv_date_user));
		assertEquals("我 : 视频能否倍速播放？", text(row, R.id.tv_msg_user));
		assertEquals("2015年05月03日", text(row, R.id.tv_date_service));
		assertEquals("客服 : 下个版本会支持，感谢反馈。", text(row, R.id.tv_msg_service));
	}

	/** Sends feedback of the logged-in user through the app's client. */
	private static void feedback(String key, int count) throws Exception {
		CourseApi api = new BaseApi().createApiClient(CourseApi.class);
		for (int i = 1; i <= count; i++) {
			Map<String, Object> log = new HashMap<String, Object>();
			log.put("comment", "反馈" + i);
			log.put("qq", "10001");
			api.sendLogs(log, key);
		}
	}

	@Test
	public void feedbackHistory_olderPagesOnScrollingUp_alsoAfterTheNetworkWasAway() throws Exception {
		feedback(login("helper", "h123456"), 6);
		Activity_Feedback screen = Robolectric.buildActivity(Activity_Feedback.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_msgs);
		// Six messages give one page of five rows, plus a header for loading older ones.
		waitFor(() -> rows(list) == 5);
		assertEquals(1, list.getHeaderViewsCount());
		// Row index 1 is the first data row after the header and holds message 2, so the page
		// holds messages 2 to 6 with the oldest at the top.
		assertEquals("我 : 反馈2", text(list.getAdapter().getView(1, null, list), R.id.tv_msg_user));
		NetworkInfo on = network(null);
		// The test calls the screen's own scroll callbacks: row 0 at the top, six of six visible,
		// then idle, which asks for the older page.
		screen.onScroll(list, 0, 6, 6);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Offline the request is not sent, and only the network hint shows.
		assertEquals(app.getString(R.string.hint_network), toast());
		network(on);
		// Another idle after the network is restored retries; the last message arrives, the header
		// is removed and the screen reports that everything is loaded.
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> rows(list) == 6);
		assertEquals("已经加载完", toast());
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals("我 : 反馈1", text(list.getAdapter().getView(0, null, list), R.id.tv_msg_user));
	}

	@Test
	public void sendFeedback_fromTheHistory_remembersTheQq_andTheHistoryReloads() {
		login("vipuser", "vip888");
		// A saved QQ number must reach the dialog as the qq extra and prefill the phone field.
		prefs.saveString("feedback_qq", "12345");
		ActivityController<Activity_Feedback> history = Robolectric.buildActivity(Activity_Feedback.class).setup();
		ListView list = history.get().findViewById(R.id.lv_msgs);
		waitFor(() -> history.get().findViewById(R.id.feedback_pb).getVisibility() == View.GONE);
		// The row count after the first load ends is the base the reload is compared with.
		int before = rows(list);
		history.get().findViewById(R.id.ll_say).performClick();
		assertEquals("12345", shadowOf(history.get()).peekNextStartedActivity().getStringExtra("qq"));
		Activity_Feedback_Dialog say = next(history.get(), Activity_Feedback_Dialog.class);
		assertEquals("12345", text(say, R.id.edittext_phone));
		// Pausing the history matches the dialog covering it, and resuming it later makes it
		// reload.
		history.pause();
		type(say, R.id.edittext_feedback, "希望增加夜间模式");
		type(say, R.id.edittext_phone, "67890");
		say.findViewById(R.id.bt_send).performClick();
		waitFor(say::isFinishing);
		assertEquals("吐槽成功", toast());
		// The QQ number typed in the dialog replaces the saved one.
		assertEquals("67890", prefs.loadString("feedback_qq"));
		history.resume();
		waitFor(() -> rows(list) == before + 1);
		assertEquals("我 : 希望增加夜间模式", text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), R.id.tv_msg_user));
	}

	@Test
	public void sendFeedback_checksTheTextAndQq_andShowsTheServersRefusal() {
		// The session is expired before the dialog opens, so only a request that passes the local
		// checks can fail.
		localserver.Store.expireSession(login("student", "123456"));
		Activity_Feedback_Dialog say = Robolectric.buildActivity(Activity_Feedback_Dialog.class).setup().get();
		// Each case holds the text, the QQ number and the expected toast: a blank text, an empty
		// QQ and an 11-digit QQ are each refused locally.
		String[][] cases = { { " ", "12345", "亲，你还什么都没写哦！" }, { "好用", "", "哎呀，QQ号码还没填哦！" },
				{ "好用", "12345678901", "QQ号码错误,请重新填写~" } };
		for (String[] c : cases) {
			type(say, R.id.edittext_feedback, c[0]);
			type(say, R.id.edittext_phone, c[1]);
			say.findViewById(R.id.bt_send).performClick();
			assertEquals(c[2], toast());
		}
		// The feedback text from the last case stays, so only the QQ needs fixing for the request
		// to go out.
		type(say, R.id.edittext_phone, "12345");
		say.findViewById(R.id.bt_send).performClick();
		waitFor(() -> "吐槽失败,登录已失效，请重新登录,请重试".equals(toast()));
		assertFalse(say.isFinishing());
	}

	/** A camera preview frame (Y plane, then chroma) showing the text as a QR code. */
	private static byte[] frame(String text) throws Exception {
		// The frame size follows the camera's preview size, so the scanner reads the buffer with
		// the dimensions it expects.
		Camera.Size size = Camera.open().getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// Holds width*height luminance bytes, then half as many chroma bytes left at zero; a
		// 640x480 preview gives 307200 plus 153600, which is 460800 bytes.
		byte[] yuv = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < size.width * size.height; i++)
			yuv[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 255;
		return yuv;
	}

	/** The scan screen as FragmentMy opens it, its preview surface created (the camera opens). */
	private static CaptureActivity scanner() {
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		SurfaceView preview = scan.findViewById(R.id.preview_view);
		// Each registered surface callback is told the surface was created, which is what opens
		// the camera.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		assertFalse(scan.isFinishing());
		return scan;
	}

	@Test
	public void scan_aReadLinkOpensInTheWebScreen() throws Exception {
		CaptureActivity scan = scanner();
		String url = "http://m.videoapp.example/main-indexapp.htm?adaction=openapp&view=vip";
		// The frame is fed straight to the preview callback, as the camera would deliver it.
		scan.onPreviewFrame(frame(url), Camera.open());
		waitFor(scan::isFinishing);
		assertEquals("扫描成功", toast());
		Intent web = shadowOf(scan).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
	}

	@Test
	public void scan_otherTextIsNotSupported_andScanningGoesOn_cancelCloses() throws Exception {
		CaptureActivity scan = scanner();
		scan.onPreviewFrame(frame("优惠码 JF2015A"), Camera.open());
		// Text that is not a link is refused with a toast, and the scanner stays open for another
		// code.
		waitFor(() -> "不支持的二维码".equals(toast()));
		assertFalse(scan.isFinishing());
		assertNull(shadowOf(scan).getNextStartedActivity());
		scan.findViewById(R.id.btn_cancel_scan).performClick();
		assertTrue(scan.isFinishing());
	}
}
