/*
 * Exercises MainActivity's home tab and the screens reached from it under Robolectric. The tests
 * cover the home WebView and its openapp links routed to native screens, the sign-in and event
 * dialogs, the in-app browser and About. Pages are read, clicked and submitted through Browser,
 * and started screens are checked by their intents. Where a test follows a started screen further,
 * it builds that activity from the same intent. Network loss is simulated by clearing the active
 * network in the ConnectivityManager shadow and restoring it later.
 */
package com.ct.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Home tab jobs: the home page and its links, sign-in hint, history, event page, in-app browser and About. */
public class HomeJobsTest extends AppCase {
	/**
	 * Home page address; the tab loads it with a query appended, so tests compare by prefix.
	 */
	private static final String HOME = "http://m.videoapp.example/main-indexapp.htm";

	/**
	 * The application's ConnectivityManager, whose shadow lets tests switch the active network off
	 * and back on.
	 */
	private final ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	private static WebView web(Activity a) {
		// MainActivity keeps its page in wv_home, while the browser screens use wv_webview.
		return a.findViewById(a instanceof MainActivity ? R.id.wv_home : R.id.wv_webview);
	}

	/** The home page, once the tab has checked and loaded it. */
	private static Browser home(MainActivity main) {
		// The URL stays null until the tab's network check passes and the load begins.
		waitFor(() -> web(main).getUrl() != null);
		return Browser.open(web(main));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/**
	 * For screens started by posted work after the click rather than inside it.
	 */
	private static Intent waitStarted(Activity from, Class<? extends Activity> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return started(from, type);
	}

	/** A tap on the page's link containing {@code part} opens {@code type} with the extras given ("?p": the link's p). */
	private static void opens(MainActivity main, Browser page, String part, Class<? extends Activity> type, String... extras) {
		String href = page.link(part);
		assertNull(Browser.click(web(main), href));
		Intent intent = started(main, type);
		// Extras come in pairs of name and expected value. A value starting with ? names a query
		// parameter of the link, and its decoded value is expected: "id", "?classid" with href
		// ...&classid=12&x=1 expects extra id to be 12.
		for (int i = 0; i < extras.length; i += 2) {
			String want = extras[i + 1];
			if (want.startsWith("?")) {
				Matcher m = Pattern.compile("[?&]" + want.substring(1) + "=([^&]*)").matcher(href);
				assertTrue(m.find());
				want = URLDecoder.decode(m.group(1), UTF_8);
			}
			// String.valueOf lets numeric or boolean extras match their text; the link fragment
			// serves as the failure message.
			assertEquals(part, want, String.valueOf(intent.getExtras().get(extras[i])));
		}
	}

	@Test
	public void homeTabChecksAndLoadsTheHomePage() {
		MainActivity main = main();
		Browser page = home(main);
		// The appended query makes each load's URL differ, which the reload check in homeLinks
		// relies on.
		assertTrue(page.url.startsWith(HOME + "?"));
		assertEquals("首页", page.title);
		assertFalse(shown(main, R.id.pb_home));
		assertFalse(shown(main, R.id.layout_error));
	}

	@Test
	public void noNetworkOrAFailedPageShowsTheErrorOverlayAndATapRetries() {
		NetworkInfo online = net.getActiveNetworkInfo();
		ShadowConnectivityManager shadow = shadowOf(net);
		// With no active network the tab never loads: iv_network shows, the URL stays null, and a
		// tap on the overlay retries and fails the same way.
		shadow.setActiveNetworkInfo(null);
		MainActivity main = main();
		assertTrue(shown(main, R.id.iv_network));
		assertNull(web(main).getUrl());
		main.findViewById(R.id.layout_error).performClick();
		assertTrue(shown(main, R.id.iv_network));

		// Restoring the saved network lets the next retry load the page and show the event banner.
		shadow.setActiveNetworkInfo(online);
		main.findViewById(R.id.layout_error).performClick();
		home(main);
		assertFalse(shown(main, R.id.layout_error));
		waitFor(() -> shown(main, R.id.iv_activity_520));

		// A load error reported through the WebViewClient switches the overlay to its iv_data
		// image; the change is posted, so the looper is drained before the check.
		shadowOf(web(main)).getWebViewClient().onReceivedError(web(main), -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main, R.id.iv_data));
	}

	@Test
	public void homeLinksOpenTheirScreensWithTheirExtras() {
		MainActivity main = main();
		Browser page = home(main);
		// Links are matched by a URL fragment; the trailing & keeps view=combo& from matching
		// view=combohome or view=combolist.
		opens(main, page, "view=class&", DetailActivity.class, "id", "?classid");
		opens(main, page, "view=combo&", SystematicActivity.class, "tag", "?tag");
		opens(main, page, "view=fav&", LimitActivity.class, "id", "?id");
		// For view=web the expected url extra is the whole link.
		opens(main, page, "view=web", WebViewActivity.class, "url", page.link("view=web"));
		opens(main, page, "view=combohome", SystematicHomeActivity.class);
		opens(main, page, "view=combolist&", SystematicListActivity.class, "id", "?id", "title", "?title");
		opens(main, page, "view=freemore", FreeMoreActivity.class);
		opens(main, page, "view=favmore", LimitMoreActivity.class);
		opens(main, page, "view=vip", VipActivity.class);
		opens(main, page, "view=new", SideslipNewActivity.class);
		opens(main, page, "view=hot", SideslipHotActivity.class);
		// Ask links are checked against fixed to values, not link parameters.
		opens(main, page, "view=askhome", AskHomeActivity.class, "to", "ask");
		opens(main, page, "view=asknew", AskHomeActivity.class, "to", "new");
		opens(main, page, "view=askdetail&", AskDetailActivity.class, "id", "?queid");
		opens(main, page, "view=askcat&", AskComboActivity.class, "id", "?id");
		opens(main, page, "view=asksearch&", AskHomeActivity.class, "to", "ask", "search", "true", "search_key", "?key");
		opens(main, page, "view=classcat&", SideslipComboActivity.class, "id", "?id", "title", "?title");
		opens(main, page, "view=search&", SearchDetailActivity.class, "key", "?key");
		opens(main, page, "view=push", PushActivity.class);
		opens(main, page, "view=appset", SettingActivity.class);
		opens(main, page, "view=about", AboutActivity.class);

		// Logged out, each of these views opens LoginActivity; after login each opens the screen
		// at the same index in screens, so the two arrays must stay in step.
		String[] gated = { "askcenter", "askadd", "signin", "alreadybuy", "collection", "history", "exchange", "shopcart",
				"order", "feedback" };
		for (String view : gated)
			opens(main, page, "view=" + view, LoginActivity.class);
		login("student", "123456");
		Class<?>[] screens = { AskCenterActivity.class, AskWriteActivity.class, SignInActivity.class,
				PurchasedActivity.class, CollectActivity.class, HistoryActivity.class, ExchangeActivity.class,
				ShopCartActivity.class, OrderActivity.class, Activity_Feedback.class };
		for (int i = 0; i < gated.length; i++)
			opens(main, page, "view=" + gated[i], screens[i].asSubclass(Activity.class));

		// view=main reloads the home page in the tab, and the new query makes its URL differ from
		// the first load.
		assertNull(Browser.click(web(main), page.link("view=main")));
		assertTrue(web(main).getUrl().startsWith(HOME + "?"));
		assertNotEquals(page.url, web(main).getUrl());
	}

	@Test
	public void unknownLinksAskForAnUpdateAndPlainLinksOpenInTheHomePage() {
		MainActivity main = main();
		home(main);
		// Dismisses the dialog shown on first open, so the next lookup finds the one raised by the
		// unknown view.
		dialog(R.id.tv_title_alertdialog).dismiss();
		assertNull(Browser.click(web(main), HOME + "?adaction=openapp&view=livecourse&id=9"));
		assertEquals("发现新版本", ((TextView) dialog(R.id.tv_title_alertdialog).findViewById(R.id.tv_title_alertdialog)).getText().toString());
		// An empty key reaches the search screen as an empty extra.
		assertNull(Browser.click(web(main), HOME + "?adaction=openapp&view=search&key="));
		assertEquals("", started(main, SearchDetailActivity.class).getStringExtra("key"));
		// With the network off, a share link gets the unsupported-version toast. A plain http link
		// still loads in the home WebView and returns its titled page, without the data-error
		// overlay and without starting any screen.
		shadowOf(net).setActiveNetworkInfo(null);
		assertNull(Browser.click(web(main), HOME + "?adaction=share&id=9"));
		assertEquals("当前版本不支持，请升级到最新版本", ShadowToast.getTextOfLatestToast());
		assertEquals("VIP体验周", Browser.click(web(main), "http://m.mediaapp.example/ext-Vipexperience.htm").title);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown(main, R.id.iv_data));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void firstHomeShowAsksToSignInAndLeadsThroughLoginToSignIn() {
		MainActivity main = main();
		// The sign-in hint is recognised by its bt_exit button.
		Dialog hint = dialog(R.id.bt_exit);
		hint.findViewById(R.id.bt_enter).performClick();
		assertFalse(hint.isShowing());
		// bt_enter closes the hint and, while logged out, starts LoginActivity.
		Intent toLogin = started(main, LoginActivity.class);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		WebView sso = login.findViewById(R.id.wv_login);
		waitFor(() -> sso.getUrl() != null);
		Browser.open(sso);
		// Login goes through a web form in wv_login, and the login screen finishing marks success.
		Browser.submit(sso, "username", "teacher", "password", "t123456");
		waitFor(login::isFinishing);
		// Even with a canceled result code, MainActivity moves on to SignInActivity.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		started(main, SignInActivity.class);
	}

	@Test
	public void signInHintShowsOnceLeadsStraightToSignInWhenLoggedInAndCloses() {
		login("student", "123456");
		MainActivity main = main();
		Dialog hint = dialog(R.id.bt_exit);
		// Showing the hint sets has_run_218, which keeps it from appearing again until the flag is
		// cleared below.
		assertTrue(prefs.loadBoolean("has_run_218"));
		hint.findViewById(R.id.bt_enter).performClick();
		started(main, SignInActivity.class);
		ShadowDialog.reset();
		main();
		// Gives any delayed dialog a second to appear before checking that none of them is the
		// hint.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull(d.findViewById(R.id.bt_exit));
		prefs.saveBoolean("has_run_218", false);
		main();
		// After bt_exit, no hint dialog may still be showing.
		dialog(R.id.bt_exit).findViewById(R.id.bt_exit).performClick();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.findViewById(R.id.bt_exit) != null && d.isShowing());
	}

	@Test
	public void historyButtonOpensHistoryWhenLoggedInElseLoginWithAToast() {
		MainActivity main = main();
		main.findViewById(R.id.ibt_history).performClick();
		started(main, LoginActivity.class);
		// Logged out, the button starts LoginActivity and toasts at once; logged in,
		// HistoryActivity starts later, hence waitStarted.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		login("student", "123456");
		main.findViewById(R.id.ibt_history).performClick();
		waitStarted(main, HistoryActivity.class);
	}

	@Test
	public void eventBannerAndItsOneTimeDialogOpenTheEventPageWhoseWebLoginUpdatesTheDrawer() {
		// Marks the sign-in hint as already shown, so the dialog found below is the event one.
		prefs.saveBoolean("has_run_218", true);
		MainActivity main = main();
		View banner = main.findViewById(R.id.iv_activity_520);
		waitFor(banner::isShown);
		Dialog event = dialog(R.id.bt_enter);
		// The event dialog sets has_activity520_show, and the second MainActivity at the end must
		// not show it again.
		assertTrue(prefs.loadBoolean("has_activity520_show"));
		// The banner and the dialog's bt_enter each start WebViewActivity520 for the event page.
		banner.performClick();
		assertEquals("VIP体验周", started(main, WebViewActivity520.class).getStringExtra("title"));
		event.findViewById(R.id.bt_enter).performClick();
		assertFalse(event.isShowing());
		WebViewActivity520 page = next(main, WebViewActivity520.class);
		assertEquals("http://m.mediaapp.example/ext-Vipexperience.htm", page.getIntent().getStringExtra("url"));
		assertEquals("VIP体验周", text(page, R.id.tv_webview));

		WebView web = web(page);
		Browser eventPage = Browser.open(web);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "OK会员周");
		// The run starts logged out, with an empty token.
		assertEquals("", prefs.loadString("token"));
		// The page's login link leads to a web form in the same WebView, and submitting it logs
		// the app in, setting is_login and userdate.
		assertNull(Browser.click(web, eventPage.link("login.aspx")));
		Browser.open(web);
		Browser.submit(web, "username", "student", "password", "123456");
		waitFor(() -> !shown(page, R.id.pb_webview));
		assertTrue(prefs.loadBoolean("is_login"));
		assertEquals("1001", prefs.loadString("userdate"));
		// The drawer's login label keeps its old text while the event page is open and changes
		// only after layout_back finishes that page.
		assertEquals("未登录", text(main, R.id.tv_menu_login));
		page.findViewById(R.id.layout_back).performClick();
		waitFor(page::isFinishing);
		assertEquals("小明", text(main, R.id.tv_menu_login));

		ShadowDialog.reset();
		MainActivity again = main();
		waitFor(() -> shown(again, R.id.iv_activity_520));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull(d.findViewById(R.id.bt_enter));
	}

	@Test
	public void inAppBrowserShowsThePageTitleFollowsAppLinksAndGoesBack() {
		MainActivity main = main();
		// The home page's view=web link opens WebViewActivity, whose title bar shows the loaded
		// page's title once the looper runs.
		Browser.click(web(main), home(main).link("view=web"));
		WebViewActivity browser = next(main, WebViewActivity.class);
		WebView web = web(browser);
		Browser page = Browser.open(web);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("VIP体验周", text(browser, R.id.tv_webview));
		assertNull(Browser.click(web, page.link("view=vip")));
		started(browser, VipActivity.class);
		// view=vip opens VipActivity with or without an empty from parameter added.
		assertNull(Browser.click(web, page.link("view=vip") + "&from="));
		started(browser, VipActivity.class);
		// The login link loads inside this WebView, so its title replaces the previous one.
		assertNull(Browser.click(web, page.link("login.aspx")));
		Browser.open(web);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("用户登录", text(browser, R.id.tv_webview));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press steps back in the WebView history and keeps the activity; the
		// second, with no history left, finishes it.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(page.url, web.getUrl());
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndPlaysTheIntroVideo() throws Exception {
		MainActivity main = main();
		Browser.click(web(main), home(main).link("view=about"));
		AboutActivity about = next(main, AboutActivity.class);
		assertEquals("V2.1.8", text(about, R.id.tv_version));
		about.findViewById(R.id.layout_about_video).performClick();
		Intent play = waitStarted(about, MediaPlayActivity.class);
		// isLocalPlay is read with a default of true, so the check also fails if the extra is
		// missing.
		assertEquals("1010", play.getStringExtra("videoId"));
		assertFalse(play.getBooleanExtra("isLocalPlay", true));
		assertEquals("介绍视频", play.getStringExtra("videoTitle"));
		assertEquals("", play.getStringExtra("videourl"));

		String video = "http://srt.videosite.example/files/1010/1010.srt";
		// The .srt URL for video 1010 must answer 200 before the player is opened.
		assertEquals(200, ((HttpURLConnection) new URL(video).openConnection()).getResponseCode());
		// Registers that URL with ShadowMediaPlayer, 200000 ms long with no preparation delay, so
		// the player can prepare it instead of failing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(200000, 0));
		MediaPlayActivity player = Robolectric.buildActivity(MediaPlayActivity.class, play).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.isFinishing());

		// With no network, the About video button only shows a toast.
		shadowOf(net).setActiveNetworkInfo(null);
		about.findViewById(R.id.layout_about_video).performClick();
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
	}
}
