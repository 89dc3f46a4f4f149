/*
 * Drives the question-and-answer screens end to end under Robolectric: each test logs in through
 * the base class when it needs a user, opens a screen with an intent, lets the worker threads'
 * results run on the main looper through waitFor, then checks views, list rows, toasts and saved
 * preferences. The @Before hook sets up the media player shadow so voice sources resolve against
 * the server, and fills the two shared lists, played and players, which playsFromServer reads.
 * Small helpers read views and rows, fake scrolls, touches and recordings, and hand a finished
 * screen's result back to the screen that started it.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ApiInfo;

/** The Q&A jobs: home, new questions, search, category, detail, voice, ask, answer, delete, my centre, login. */
public class AskJobsTest extends AppCase {

	/** URLs the players were given that the server served, in order. */
	private final List<String> played = new ArrayList<>();
	/**
	 * Every MediaPlayer the app creates during the test, added by the create listener set in
	 * device(); the voice checks search it for one that is playing, since the screens hold their
	 * players themselves.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	/** The device's player: beeps from the app's raw files, voices streamed from the server (none if it has no file). */
	@Before
	public void device() {
		// Both guides count as seen, so home and category screens start no guide activity; only
		// the two tests that check a guide set their flag back to false before opening the screen.
		prefs.saveBoolean("has_run_askhome_210", true);
		prefs.saveBoolean("has_run_askcombo_210", true);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Decides per data source what the shadow player reports: a non-http source gets 100 ms,
		// an http source is requested once and only on status 200 gets 2000 ms and its URL
		// appended to played. A null return gives that source no media info.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The shadow's data source keeps its path in a field that is read here by reflection.
			String src = ReflectionHelpers.getField(ds, "dataSource");
			if (!src.startsWith("http"))
				return new MediaInfo(100, 0);
			try {
				// Only the status code is read; any other code and any failure to connect both
				// give null, so a voice the server lacks never reaches played.
				if (((HttpURLConnection) new URL(src).openConnection()).getResponseCode() != 200)
					return null;
			} catch (Exception e) {
				return null;
			}
			played.add(src);
			return new MediaInfo(2000, 0);
		});
	}

	/**
	 * Extras come in key/value pairs, so the count must be even: open(X, "id", "501") puts id=501.
	 * setup() takes the activity through create, start, resume and visible before it is returned.
	 */
	private <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent(app, type);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static ListView list(View v, int id) {
		return (ListView) v.findViewById(id);
	}

	/**
	 * The list's count includes footer views, so they are taken off: 10 items plus one footer
	 * gives getCount 11 and 10 rows. No adapter counts as 0, which lets waitFor poll before a
	 * screen has set one.
	 */
	private static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getCount() - lv.getFooterViewsCount();
	}

	/**
	 * Builds a fresh row from the adapter with no view to reuse, so it shows the adapter's current
	 * data, and clicks on it reach whatever listeners the adapter binds.
	 */
	private static View row(ListView lv, int row) {
		return lv.getAdapter().getView(row, null, lv);
	}

	private static String cell(ListView lv, int row, int id) {
		return ((TextView) row(lv, row).findViewById(id)).getText().toString();
	}

	/** An image from the server, not the default face. */
	private static boolean downloaded(ImageView v) {
		// True only for a bitmap drawable that holds a bitmap and was not made from the default
		// face resource; an image decoded from the server carries no resource id, so it differs
		// from the placeholder.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null
				&& shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.userface_my;
	}

	private String str(int id) {
		return app.getString(id);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due; idle(0) runs
		// only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The user lets the list rest at its end; the screen loads the next page a second later. */
	private static void scrollToEnd(ListView lv) {
		// Unlike the base version, the visible and total counts include footers: with 10 rows and
		// a footer, onScroll gets first 0, visible 11, total 11, so the last row is in sight.
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		l.onScroll(lv, 0, lv.getCount(), lv.getCount());
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle(1000);
	}

	/** Scrolls a screen's scroll view to its end; the screen loads the next page a second later. */
	private static void scrollToEnd(Activity a, int id) {
		// A y offset far past any content, so the scroll ends at the bottom; the paging then waits
		// the same one second before loading.
		a.findViewById(id).scrollTo(0, 100000);
		idle(1000);
	}

	/** The activity's result handed back to its caller, as Android does when it finishes. */
	private static void returnTo(Activity caller, Activity done) {
		// receiveResult matches the result to the request by done's own intent, so done must be
		// the activity built from the intent the caller started, as next() builds it.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static void touch(View v, int action) {
		// Down time and event time are the same instant and the point is 0,0; the event goes
		// straight to the view, not through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	/**
	 * Holds the record button until the screen's timer thread has counted so many seconds (it logs each under "add",
	 * needing no main looper), then lets go at once; the device's recorder leaves its file where the screen recorded.
	 */
	private static void record(View button, String path, int seconds) throws Exception {
		// Storage reads as mounted before the press, for any check the screen makes on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Ticks logged before the press are counted first, so the loop waits only for new ones:
		// with 3 logged and seconds 1 it stops at 4. With seconds 0 it stops at once and the
		// button is let go right after the press.
		int counted = ShadowLog.getLogsForTag("add").size();
		touch(button, MotionEvent.ACTION_DOWN);
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// Files.write throws when the folder is missing, so this step depends on the folder
		// existing once the press is handled; the bytes are what the screen later finds at that
		// path.
		Files.write(f.toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		// Polls every 5 ms without touching the main looper, which is why the timer's own log is
		// used as the clock. After 20 s it gives up silently, leaving the test's later checks to
		// fail.
		for (long end = System.currentTimeMillis() + 20000; ShadowLog.getLogsForTag("add").size() < counted + seconds
				&& System.currentTimeMillis() < end;)
			Thread.sleep(5);
		touch(button, MotionEvent.ACTION_UP);
	}

	/** Taps a voice bar, checks that the server's file plays with the speaker animated, then lets it end. */
	private void playsFromServer(View bar, ImageView speaker, String urlPart) {
		bar.performClick();
		// Only a player reporting 2000 ms counts, the length device() gives to a source the server
		// served.
		waitFor(() -> players.stream().anyMatch(p -> p.isPlaying() && p.getDuration() == 2000));
		// The newest entry in played is the URL just fetched; urlPart ties it to the expected
		// voice, e.g. "/QAUIDO/" plus the question id and a dash.
		assertTrue(played.get(played.size() - 1).contains(urlPart));
		waitFor(() -> speaker.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) speaker.getDrawable()).isRunning());
		// Each round moves the clock 100 ms so the shadow player can reach the end of its 2000 ms,
		// about twenty rounds; the wait ends once the speaker holds no running animation.
		waitFor(() -> {
			idle(100);
			return !(speaker.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) speaker.getDrawable()).isRunning());
		});
	}

	/** A question's detail screen, opened with its id and loaded. */
	private AskDetailActivity detail(String id) {
		AskDetailActivity d = open(AskDetailActivity.class, "id", id);
		// The spinner hides once loading ends, found or not, so this also serves a deleted
		// question whose screen only shows the no-question text.
		waitFor(() -> !shown(d, R.id.pb_ask_detail));
		return d;
	}

	/** The success toast with the points the server added, and the device's balance raised by them. */
	private void addedPoints(int success, long before, int points) {
		// The toast is the success text, a comma and the points hint with "$" replaced by the
		// count: points 2 turns "$" into "2". The saved balance must then be before plus points,
		// e.g. 100 becomes 102.
		assertEquals(str(success) + "," + str(R.string.hint_reply_jifen_success).replace("$", String.valueOf(points)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(before + points, Long.parseLong(prefs.loadString("userfen")));
	}

	/** A question of the session's user, sent as the write screen sends it (setup of the delete jobs). */
	private static String question(String key, String title) throws Exception {
		// Sends the add request straight through the SDK with the session key, with no screen
		// involved, so a delete test starts from a question owned by the logged-in user. The new
		// id is queId in the first map of the "ques" result.
		ApiInfo api = new ApiInfo();
		api.setAppKey("YOUR_APP_KEY");
		api.setAppSecret("YOUR_APP_SECRET");
		api.setUrl("http://api.service.example/Handler.ashx");
		ActReqHandler arh = new ActReqHandler(api);
		ActionRequest req = arh.addRequest("ask.question.add");
		req.addParam("que", Map.of("catId", "41", "title", title, "content", "内容"));
		arh.execute(key);
		return req.response().getResult("ques").getMap(0).get("queId").toString();
	}

	/** Picks 考试认证 › 计算机二级 in the write screen's two-level category popup. */
	private void pickCategory(AskWriteActivity w) {
		// The category data must have loaded before the popup opens. Row 3's title is checked
		// before the click, so a changed order fails here; idle(0) runs the click's work so the
		// second list has rows.
		waitFor(() -> !shown(w, R.id.pb_ask_write));
		w.findViewById(R.id.layout_type).performClick();
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView top = list(pop, R.id.lv_popup_combo);
		assertEquals("考试认证", cell(top, 3, R.id.tv_write_type));
		row(top, 3).performClick();
		idle(0);
		list(pop, R.id.lv_popup_combo2).performItemClick(null, 0, 0);
		assertEquals("计算机二级", text(w, R.id.tv_type));
	}

	@Test
	public void homeShowsRecommendedQuestionsCategoriesAndMyCountsAndItsGuideOnce() {
		// The guide shows only while this flag is false; the reopen at the end expects no started
		// activity, which shows the flag was saved again.
		prefs.saveBoolean("has_run_askhome_210", false);
		login("helper", "h123456");
		AskHomeActivity a = open(AskHomeActivity.class, "to", "ask");
		assertEquals(Guidance3Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The category list lives inside the tab's fragment, so it is found from the window's
		// decor view.
		ListView cats = list(a.getWindow().getDecorView(), R.id.lvfsv_fenlei_ask);
		waitFor(() -> !shown(a, R.id.pb_ask) && !text(a, R.id.tv_my_answer_count).isEmpty());
		assertTrue(shown(a, R.id.layout_ask_home_content));
		assertEquals("5", text(a, R.id.tv_my_ask_count));
		assertEquals("6", text(a, R.id.tv_my_answer_count));
		assertEquals(4, rows(cats));
		assertEquals("编程开发", cell(cats, 0, R.id.tv_title_fenlei));
		ViewPager pager = (ViewPager) ((ViewGroup) a.findViewById(R.id.view_pager_content)).getChildAt(0);
		assertEquals(5, pager.getAdapter().getCount());
		View page = null;
		// The visible page is the child whose left edge equals the pager's scroll offset; child
		// index and page index need not match, since the pager keeps only some of its 5 pages as
		// children.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				page = pager.getChildAt(i);
		String title = ((TextView) page.findViewById(R.id.tv_title_viewpager)).getText().toString();
		page.findViewById(R.id.layout_vp_item).performClick();
		AskDetailActivity d = next(a, AskDetailActivity.class);
		waitFor(() -> shown(d, R.id.layout_top));
		assertEquals(title, text(d, R.id.tv_top_title));
		// Category row 0 starts the category screen with id "1", the same id the category test
		// opens.
		cats.performItemClick(null, 0, 0);
		assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
		// The tab's view is made again: still one pager and the same categories.
		android.support.v4.app.Fragment ask = a.getSupportFragmentManager().findFragmentByTag(FragmentAsk.class.getName());
		// Detach then attach makes the fragment build its view again; each commit runs at once, so
		// the attach sees the detach finished.
		a.getSupportFragmentManager().beginTransaction().detach(ask).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		a.getSupportFragmentManager().beginTransaction().attach(ask).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !shown(a, R.id.pb_ask));
		// A second build of the view must not add a second pager to the container.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.view_pager_content)).getChildCount());
		assertEquals(4, rows(cats));
		assertNull(shadowOf(open(AskHomeActivity.class, "to", "ask")).getNextStartedActivity());
	}

	@Test
	public void newTabListsNewestQuestionsPagedAndOpensOne() {
		// The first page holds 10 rows and the scroll to the end loads the next 10; row 12
		// therefore comes from the second page.
		AskHomeActivity a = open(AskHomeActivity.class, "to", "new");
		ListView lv = list(a.getWindow().getDecorView(), R.id.googlecardslv_ask_new);
		waitFor(() -> rows(lv) == 10);
		assertFalse(cell(lv, 0, R.id.tv_username).isEmpty());
		assertFalse(cell(lv, 0, R.id.tv_fenlei).isEmpty());
		scrollToEnd(lv);
		waitFor(() -> rows(lv) == 20);
		lv.performItemClick(null, 12, 0);
		AskDetailActivity d = next(a, AskDetailActivity.class);
		waitFor(() -> shown(d, R.id.layout_top));
		assertEquals(cell(lv, 12, R.id.tv_title), text(d, R.id.tv_top_title));
		a.findViewById(R.id.bt_tab_ask).performClick();
		// idle(0) runs the tab switch the click posted before the category list is checked.
		idle(0);
		assertTrue(shown(a, R.id.lvfsv_fenlei_ask));
	}

	@Test
	public void searchGivesPagedResultsOrNoDataAndBackOrClearReturnsHome() {
		// The screen opens straight into search with the key from the intent, so the home content
		// stays hidden while results show.
		AskHomeActivity a = Robolectric.buildActivity(AskHomeActivity.class, new Intent(app, AskHomeActivity.class).putExtra("to", "ask")
				.putExtra("search", true).putExtra("search_key", "？")).setup().get();
		ListView lv = list(a.getWindow().getDecorView(), R.id.lvfsv_ask_search);
		waitFor(() -> rows(lv) == 10);
		assertFalse(shown(a, R.id.layout_ask_home_content));
		// These results sit inside a scroll view, so paging is triggered by scrolling that view
		// rather than the list.
		scrollToEnd(a, R.id.sv_ask_search);
		waitFor(() -> rows(lv) == 20);
		lv.performItemClick(null, 15, 0);
		assertEquals(AskDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		EditText box = (EditText) a.findViewById(R.id.et_search_ask);
		box.setText("Java");
		a.findViewById(R.id.ibt_search).performClick();
		waitFor(() -> !shown(a, R.id.pb_ask));
		// At least 6 results, and each title holds the searched word.
		assertTrue(rows(lv) >= 6);
		for (int i = 0; i < rows(lv); i++)
			assertTrue(cell(lv, i, R.id.tv_title).contains("Java"));
		box.setText("没有这样的问题");
		a.findViewById(R.id.ibt_search).performClick();
		waitFor(() -> !shown(a, R.id.pb_ask));
		assertTrue(shown(a, R.id.iv_nodata));
		// Back while results or the no-data image show returns to the home content without
		// finishing; back from the home content finishes. An empty search box only gives the
		// missing-content toast.
		a.findViewById(R.id.ibt_back).performClick();
		assertFalse(a.isFinishing());
		assertTrue(shown(a, R.id.layout_ask_home_content));
		assertFalse(shown(a, R.id.lvfsv_ask_search));
		box.setText("");
		a.findViewById(R.id.ibt_search).performClick();
		assertEquals(str(R.string.hint_feedback_miss_content), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.ibt_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void categoryShowsUnansweredAndAnsweredPagedAndSubCategoriesSwitchIt() {
		prefs.saveBoolean("has_run_askcombo_210", false);
		// Opened with the category id "1"; the title is read once loading ends.
		AskComboActivity a = open(AskComboActivity.class, "id", "1");
		waitFor(() -> !shown(a, R.id.pb_ask_combo));
		assertEquals("编程开发", text(a, R.id.bt_title));
		assertEquals(Guidance2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp_ask_combo);
		// Each tab's list lives inside its own pager page: child 0 holds questions with no
		// answers, so every answer count is "0", and child 1 holds answered ones.
		ListView news = list(vp.getChildAt(0), R.id.googlecardslv_ask_combo);
		assertTrue(rows(news) >= 5);
		for (int i = 0; i < rows(news); i++)
			assertEquals("0", cell(news, i, R.id.tv_ans));
		a.findViewById(R.id.tv_tab_que_ans).performClick();
		ListView anss = list(vp.getChildAt(1), R.id.googlecardslv_ask_combo);
		waitFor(() -> rows(anss) == 10);
		assertTrue(cell(anss, 0, R.id.tv_fenlei).matches("Java|Python|前端"));
		scrollToEnd(anss);
		waitFor(() -> !shown(a, R.id.pb_ask_combo));
		// The second page adds rows past the first 10.
		assertTrue(rows(anss) > 10);
		anss.performItemClick(null, 0, 0);
		assertEquals(AskDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.layout_popup).performClick();
		ListView pop = list(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.lv_popup_item);
		View anchor = a.findViewById(R.id.layout_popup);
		int[] at = new int[2];
		anchor.getLocationOnScreen(at);
		// The popup is centred under its anchor: x = anchor x + (anchor width − popup width) / 2,
		// so an anchor at 100 wide 300 with a popup wide 200 gives 150.
		assertEquals(at[0] + (anchor.getWidth() - shadowOf(app).getLatestPopupWindow().getWidth()) / 2,
				((WindowManager.LayoutParams) pop.getRootView().getLayoutParams()).x);
		assertEquals(4, rows(pop));
		// Sub-category row 2 switches the screen to it; its unanswered list is empty, so the
		// no-data layout shows.
		pop.performItemClick(null, 2, 0);
		waitFor(() -> !shown(a, R.id.pb_ask_combo));
		assertEquals("Python", text(a, R.id.bt_title));
		assertEquals(0, rows(news));
		assertTrue(shown(a, R.id.layout_nodata));
		a.findViewById(R.id.tv_tab_que_ans).performClick();
		waitFor(() -> rows(anss) > 0 && !shown(a, R.id.pb_ask_combo));
		for (int i = 0; i < rows(anss); i++)
			assertEquals("Python", cell(anss, i, R.id.tv_fenlei));
		// A second open of the category starts no guide, showing the flag was saved.
		assertNull(shadowOf(open(AskComboActivity.class, "id", "1")).getNextStartedActivity());
	}

	@Test
	public void detailShowsQuestionAndAnswersWithAvatarsAndBadges() {
		// Opened with no user logged in, so answering is offered and deleting is not; a text
		// question shows its content and hides the audio bar.
		AskDetailActivity d = detail("501");
		ListView lv = list(d.getWindow().getDecorView(), R.id.lvfsv_ask_detail);
		assertEquals("Java的接口和抽象类有什么区别？", text(d, R.id.tv_top_title));
		assertEquals("小明", text(d, R.id.tv_top_username));
		assertEquals("Java", text(d, R.id.tv_top_fenlei));
		assertEquals("2015-03-01", text(d, R.id.tv_top_time));
		assertTrue(shown(d, R.id.layout_ask_review));
		assertFalse(shown(d, R.id.layout_ask_delete));
		assertTrue(shown(d, R.id.tv_top_content));
		assertFalse(shown(d, R.id.layout_audio));
		assertEquals(2, rows(lv));
		View first = row(lv, 0);
		assertEquals("王老师", ((TextView) first.findViewById(R.id.tv_username)).getText().toString());
		// Each answer's badge comes from a resource, checked by the resource the drawable was made
		// from.
		assertEquals(R.drawable.ask_ans_9, shadowOf(((ImageView) first.findViewById(R.id.iv_type)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ask_ans_4, shadowOf(((ImageView) row(lv, 1).findViewById(R.id.iv_type)).getDrawable()).getCreatedFromResId());
		assertEquals("接口定义能力，抽象类复用代码。", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
		assertTrue(downloaded((ImageView) d.findViewById(R.id.iv_top_face)));
	}

	@Test
	public void askTextQuestionAddsPointsAndTheCallerOpensIt() {
		login("vipuser", "vip888");
		// The balance is read after login, which is when it is in preferences, and is the base
		// addedPoints compares against.
		long fen = Long.parseLong(prefs.loadString("userfen"));
		AskHomeActivity h = open(AskHomeActivity.class, "to", "ask");
		waitFor(() -> !shown(h, R.id.pb_ask));
		h.findViewById(R.id.ibt_write).performClick();
		AskWriteActivity w = next(h, AskWriteActivity.class);
		pickCategory(w);
		((EditText) w.findViewById(R.id.et_title)).setText("二级考试能带计算器吗？");
		((EditText) w.findViewById(R.id.et_content)).setText("考场上能不能用。");
		w.findViewById(R.id.bt_submit).performClick();
		waitFor(w::isFinishing);
		addedPoints(R.string.hint_write_success, fen, 2);
		// The write screen finishes with result code 11 and the new question's id; once returnTo
		// delivers it, home opens that question's detail.
		assertEquals(11, shadowOf(w).getResultCode());
		returnTo(h, w);
		AskDetailActivity d = next(h, AskDetailActivity.class);
		assertEquals(shadowOf(w).getResultIntent().getStringExtra("id"), d.getIntent().getStringExtra("id"));
		waitFor(() -> shown(d, R.id.layout_top));
		assertEquals("二级考试能带计算器吗？", text(d, R.id.tv_top_title));
		assertEquals("考场上能不能用。", text(d, R.id.tv_top_content));
		assertEquals("计算机二级", text(d, R.id.tv_top_fenlei));
		// The writer owns the question, so the delete option shows.
		assertTrue(shown(d, R.id.layout_ask_delete));
	}

	@Test
	public void voiceQuestionIsUploadedAndItsBarPlaysItFromTheServer() throws Exception {
		login("vipuser", "vip888");
		AskWriteActivity w = open(AskWriteActivity.class);
		pickCategory(w);
		((EditText) w.findViewById(R.id.et_title)).setText("二级的语音问题");
		// The microphone button switches the write screen to voice input before the record button
		// is held.
		w.findViewById(R.id.ibt_microphone).performClick();
		record(w.findViewById(R.id.ibt_record), "yingsheng2.0/micro/voice.amr", 1);
		// One counted second shows as "1″" on the write screen and again on the detail.
		assertEquals("1″", text(w, R.id.tv_recode_time));
		w.findViewById(R.id.bt_submit).performClick();
		waitFor(w::isFinishing);
		String id = shadowOf(w).getResultIntent().getStringExtra("id");
		AskDetailActivity d = detail(id);
		assertTrue(shown(d, R.id.layout_audio));
		assertFalse(shown(d, R.id.tv_top_content));
		assertEquals("1″", text(d, R.id.tv_audio_time));
		playsFromServer(d.findViewById(R.id.layout_audio), (ImageView) d.findViewById(R.id.iv_loudspeaker), "/QAUIDO/" + id + "-");
	}

	@Test
	public void answerOnAnotherUsersQuestionAddsPointsAndTheAnswersReload() {
		login("student", "123456");
		long fen = Long.parseLong(prefs.loadString("userfen"));
		AskDetailActivity d = detail("522");
		ListView lv = list(d.getWindow().getDecorView(), R.id.lvfsv_ask_detail);
		// The row count before answering is kept so the new answer can be found at that index
		// after the reload.
		int before = rows(lv);
		d.findViewById(R.id.layout_ask_review).performClick();
		AskDetailReview r = next(d, AskDetailReview.class);
		assertEquals("522", r.getIntent().getStringExtra("id"));
		((EditText) r.findViewById(R.id.et_input)).setText("先写教育背景，再写项目。");
		r.findViewById(R.id.bt_submit).performClick();
		waitFor(r::isFinishing);
		addedPoints(R.string.hint_reply_success, fen, 3);
		returnTo(d, r);
		// Returning the result makes the detail reload its answers, ending with one more row
		// appended at the end.
		waitFor(() -> rows(lv) == before + 1 && !shown(d, R.id.pb_ask_detail));
		assertEquals("先写教育背景，再写项目。", cell(lv, before, R.id.tv_content));
		assertEquals("小明", cell(lv, before, R.id.tv_username));
	}

	@Test
	public void voiceAnswerIsUploadedAndPlaysInTheQuestionAndInMyCentre() throws Exception {
		login("teacher", "t123456");
		AskDetailActivity d = detail("523");
		ListView lv = list(d.getWindow().getDecorView(), R.id.lvfsv_ask_detail);
		int before = rows(lv);
		d.findViewById(R.id.layout_ask_review).performClick();
		AskDetailReview r = next(d, AskDetailReview.class);
		// Switches the answer screen to voice input; submitting with nothing recorded only gives
		// the no-audio toast.
		r.findViewById(R.id.layout_input_way_review).performClick();
		r.findViewById(R.id.bt_submit).performClick();
		assertEquals(str(R.string.hint_review_noaudio), ShadowToast.getTextOfLatestToast());
		record(r.findViewById(R.id.ibt_record_review), "appdata2.0/micro/voice_ans.amr", 1);
		r.findViewById(R.id.bt_submit).performClick();
		waitFor(r::isFinishing);
		returnTo(d, r);
		waitFor(() -> rows(lv) == before + 1 && !shown(d, R.id.pb_ask_detail));
		View bar = row(lv, before);
		assertEquals("1″", ((TextView) bar.findViewById(R.id.tv_audio_time)).getText().toString());
		playsFromServer(bar.findViewById(R.id.layout_audio), (ImageView) bar.findViewById(R.id.iv_loudspeaker), "/AAUIDO/");
		// The same row view is bound again while it plays, as a reused list row would be; the wait
		// then needs every player idle, moving the clock 100 ms a round.
		bar.findViewById(R.id.layout_audio).performClick();
		waitFor(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
		lv.getAdapter().getView(before, bar, lv);
		waitFor(() -> {
			idle(100);
			return players.stream().noneMatch(MediaPlayer::isPlaying);
		});
		// The centre's answers tab lists the same voice answer, and its bar must play from the
		// server too.
		AskCenterActivity c = open(AskCenterActivity.class);
		waitFor(() -> !shown(c, R.id.pb_ask_center));
		c.findViewById(R.id.layout_login_answer).performClick();
		ListView mine = list(c.getWindow().getDecorView(), R.id.lvfsv_center_ans);
		waitFor(() -> rows(mine) > 0 && !shown(c, R.id.pb_ask_center));
		View my = row(mine, 0);
		playsFromServer(my.findViewById(R.id.layout_audio), (ImageView) my.findViewById(R.id.iv_loudspeaker), "/AAUIDO/");
	}

	@Test
	public void deleteMyQuestionFromTheDetailClosesIt() throws Exception {
		// login returns the session key, which question() needs to send the request as that user.
		String id = question(login("vipuser", "vip888"), "要从详情删除的问题");
		AskDetailActivity d = detail(id);
		d.findViewById(R.id.layout_ask_delete).performClick();
		// The dialog's second button leaves the screen open; only the first one deletes and
		// finishes it.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_two_alertdialog).performClick();
		assertFalse(d.isFinishing());
		d.findViewById(R.id.layout_ask_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_one_alertdialog).performClick();
		waitFor(d::isFinishing);
		assertEquals(str(R.string.hint_delete_success), ShadowToast.getTextOfLatestToast());
		// Opening the deleted id again shows the no-question text in place of answers.
		assertEquals(str(R.string.hint_no_que), text(detail(id), R.id.tv_no_answer));
	}

	@Test
	public void deleteMyQuestionInMyCentreReloadsTheList() throws Exception {
		String key = login("vipuser", "vip888");
		question(key, "要在中心删除的问题");
		AskCenterActivity c = open(AskCenterActivity.class);
		ListView lv = list(c.getWindow().getDecorView(), R.id.lvfsv_center_que);
		waitFor(() -> rows(lv) > 0 && !shown(c, R.id.pb_ask_center));
		int count = Integer.parseInt(text(c, R.id.tv_center_que_count));
		assertEquals("要在中心删除的问题", cell(lv, 0, R.id.tv_title));
		row(lv, 0).findViewById(R.id.ibt_delete).performClick();
		// idle(0) runs what the click posted, so the confirmation dialog exists before it is
		// fetched.
		idle(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_one_alertdialog).performClick();
		// The delete reloads the list and its count; the count must drop by one.
		waitFor(() -> text(c, R.id.tv_center_que_count).equals(String.valueOf(count - 1)) && !shown(c, R.id.pb_ask_center));
		assertEquals(str(R.string.hint_delete_success), ShadowToast.getTextOfLatestToast());
		// A reload shows one page of at most 10: a count of 4 leaves 3 rows, a count of 15 leaves
		// 10.
		assertEquals(Math.min(10, count - 1), rows(lv));
		assertFalse(cell(lv, 0, R.id.tv_title).equals("要在中心删除的问题"));
	}

	@Test
	public void myCentreShowsMeMyQuestionsAndAnswersPagedAndSendsTheCallerToATab() {
		login("teacher", "t123456");
		AskHomeActivity h = open(AskHomeActivity.class, "to", "ask");
		waitFor(() -> !text(h, R.id.tv_my_answer_count).isEmpty());
		h.findViewById(R.id.layout_login_answer).performClick();
		AskCenterActivity c = next(h, AskCenterActivity.class);
		waitFor(() -> !shown(c, R.id.pb_ask_center) && !text(c, R.id.tv_center_ans_count).isEmpty());
		assertEquals("王老师", text(c, R.id.tv_top_username));
		// This user has asked nothing, so the questions tab shows no data.
		assertEquals("0", text(c, R.id.tv_center_que_count));
		int answers = Integer.parseInt(text(c, R.id.tv_center_ans_count));
		assertTrue(downloaded((ImageView) c.findViewById(R.id.iv_top_face)));
		ViewPager vp = (ViewPager) c.findViewById(R.id.vpfsv_ask_center);
		assertTrue(vp.getChildAt(0).findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
		c.findViewById(R.id.layout_login_answer).performClick();
		ListView lv = list(c.getWindow().getDecorView(), R.id.lvfsv_center_ans);
		waitFor(() -> rows(lv) == 10 && !shown(c, R.id.pb_ask_center));
		scrollToEnd(c, R.id.sv_ask_center);
		waitFor(() -> rows(lv) > 10 && !shown(c, R.id.pb_ask_center));
		// After paging every answer is listed, so the row count matches the count shown in the
		// header.
		assertEquals(answers, rows(lv));
		lv.performItemClick(null, answers - 1, 0);
		assertEquals("501", shadowOf(c).getNextStartedActivity().getStringExtra("id"));
		c.findViewById(R.id.bt_tab_new).performClick();
		// The new-questions tab button finishes the centre with result code 12; once returned,
		// home shows its new-questions list.
		assertEquals(12, shadowOf(c).getResultCode());
		returnTo(h, c);
		idle(0);
		assertTrue(shown(h, R.id.googlecardslv_ask_new));
	}

	@Test
	public void loggedOutWriteAnswerAndCentreOpenTheLoginScreen() {
		// No login in this test, so home shows its logged-out state and each action that needs a
		// user opens the login screen.
		AskHomeActivity h = open(AskHomeActivity.class, "to", "ask");
		assertTrue(shown(h, R.id.layout_state_logout));
		h.findViewById(R.id.ibt_write).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		h.findViewById(R.id.layout_logout_answer).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		AskDetailActivity d = detail("502");
		d.findViewById(R.id.layout_ask_review).performClick();
		// Answering from the detail toasts the not-logged-in hint before opening the login screen.
		assertEquals(str(R.string.hint_nologin), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		AskComboActivity c = open(AskComboActivity.class, "id", "2");
		c.findViewById(R.id.ibt_write).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSessionTheServerNoLongerKnowsLogsOutAndOpensTheLoginScreen() {
		Store.expireSession(login("student", "123456"));
		// Left before the server answers: the session still ends, and the gone screen shows nothing.
		Store.unanswered(() -> Robolectric.buildActivity(AskHomeActivity.class, new Intent(app, AskHomeActivity.class).putExtra("to", "ask"))
				.setup().pause().stop().destroy());
		// The stale session still ends the login even though the screen is gone, and no login
		// screen is started for it.
		waitFor(() -> !prefs.loadBoolean("is_login"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Each screen is checked on its own, so the login flag is set back each time before
		// opening the next one.
		prefs.saveBoolean("is_login", true);
		AskHomeActivity h = open(AskHomeActivity.class, "to", "ask");
		waitFor(() -> !prefs.loadBoolean("is_login"));
		assertEquals(str(R.string.hint_get_askinfo_fail) + str(R.string.hint_login_again), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		prefs.saveBoolean("is_login", true);
		AskWriteActivity w = open(AskWriteActivity.class);
		pickCategory(w);
		((EditText) w.findViewById(R.id.et_title)).setText("过期后提问");
		w.findViewById(R.id.bt_submit).performClick();
		waitFor(() -> !prefs.loadBoolean("is_login"));
		assertEquals(str(R.string.hint_write_fail) + str(R.string.hint_login_again), ShadowToast.getTextOfLatestToast());
		// After the refusal the submit button is enabled again.
		assertTrue(w.findViewById(R.id.bt_submit).isEnabled());
		assertEquals(LoginActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		prefs.saveBoolean("is_login", true);
		AskCenterActivity c = open(AskCenterActivity.class);
		waitFor(() -> !prefs.loadBoolean("is_login"));
		assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void writeAndAnswerRefuseMissingOrTooLongFieldsAndTheServersRefusal() throws Exception {
		String key = login("student", "123456");
		AskWriteActivity w = open(AskWriteActivity.class);
		waitFor(() -> !shown(w, R.id.pb_ask_write));
		w.findViewById(R.id.bt_submit).performClick();
		assertEquals(str(R.string.ask_wirte_type), ShadowToast.getTextOfLatestToast());
		pickCategory(w);
		w.findViewById(R.id.bt_submit).performClick();
		assertEquals(str(R.string.hint_write_title), ShadowToast.getTextOfLatestToast());
		((EditText) w.findViewById(R.id.et_title)).setText("一二三四五六七八九十一二三四五六七八九十一二三四五六");
		w.findViewById(R.id.bt_submit).performClick();
		assertEquals(str(R.string.hint_write_title_over25), ShadowToast.getTextOfLatestToast());
		assertTrue(w.findViewById(R.id.bt_submit).isEnabled());
		w.findViewById(R.id.ibt_microphone).performClick();
		// Zero seconds lets the button go right after the press, so the recording is refused as
		// too short.
		record(w.findViewById(R.id.ibt_record), "yingsheng2.0/micro/voice.amr", 0);
		assertEquals("时间太短,录音失败", ShadowToast.getTextOfLatestToast());
		String id = question(key, "马上被删除的问题");
		AskDetailReview r = open(AskDetailReview.class, "id", id);
		((EditText) r.findViewById(R.id.et_input)).setText("长".repeat(2001));
		r.findViewById(R.id.bt_submit).performClick();
		assertEquals(str(R.string.hint_review_over2000), ShadowToast.getTextOfLatestToast());
		AskDetailActivity d = detail(id);
		// The question is deleted while the answer screen stays open, so the next submit reaches
		// the server for a question that no longer exists.
		d.findViewById(R.id.layout_ask_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_one_alertdialog).performClick();
		waitFor(d::isFinishing);
		((EditText) r.findViewById(R.id.et_input)).setText("回答一个已删除的问题");
		r.findViewById(R.id.bt_submit).performClick();
		// The button is enabled again once the server's refusal arrives; the screen shows the
		// server's message and stays open.
		waitFor(() -> r.findViewById(R.id.bt_submit).isEnabled());
		assertEquals("问题不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
	}

	@Test
	public void withoutNetworkTheScreensOnlySaySo() {
		// A null active network makes each screen only toast the network hint.
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(AskHomeActivity.class, "to", "ask");
		assertEquals(str(R.string.hint_network), ShadowToast.getTextOfLatestToast());
		// Toasts are cleared between screens so each check sees only the toast of the screen just
		// opened.
		ShadowToast.reset();
		open(AskDetailActivity.class, "id", "501");
		assertEquals(str(R.string.hint_network), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		open(AskComboActivity.class, "id", "1");
		assertEquals(str(R.string.hint_network), ShadowToast.getTextOfLatestToast());
	}
}
