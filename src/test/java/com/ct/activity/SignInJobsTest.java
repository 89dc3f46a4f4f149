/*
 * Robolectric tests that drive the daily sign-in screen, its scratch card and the prize history
 * against the test server, checking views, toasts and saved prefs. Each test logs an account in
 * with login, whose return value is the session key, opens a screen, then polls with waitFor
 * because loads and posts finish off the main thread. The assertions rely on fixed server data for
 * each account. signedElsewhere and the direct lottery post act on the server without going
 * through the app, and prize reads the card's drawn result by reflection.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.melritra.control.GuaGuaKa;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Daily sign-in (SignInActivity), its scratch card (GuaGuaKa) and the prize history (SignInHistoryActivity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobsTest extends AppCase {

	/**
	 * Base of the server endpoints the tests post to directly; the service path is appended.
	 */
	private static final String FORMS = "http://api.learnhub.example/";
	/**
	 * Toast shown when fetching the prize fails; the second scratch must not produce it.
	 */
	private static final String FAIL = "获取奖品失败,请检查网络,返回重试";

	/**
	 * Casts the found view, so an id that is not a TextView throws ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the card's private drawPrize field; tests treat a non-empty value as the sign that the
	 * lottery result reached the card.
	 */
	private static String prize(SignInActivity a) {
		return ReflectionHelpers.getField(a.findViewById(R.id.ggk_sign), "drawPrize");
	}

	/** The sign-in screen as the My tab opens it (no extras), loaded. */
	private static SignInActivity signIn() {
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// Loading ends off the main thread, so this polls until the spinner is gone and the streak
		// title has been filled.
		waitFor(() -> a.findViewById(R.id.pb_sign_in).getVisibility() == View.GONE && text(a, R.id.tv_combo_title).length() > 0);
		return a;
	}

	/** Signing in from elsewhere (another device) today. */
	private static void signedElsewhere(String key) {
		// Adds the daily sign-in points for this session on the server, so the account counts as
		// signed in today although the app never asked.
		Browser.post(FORMS + "MemberJiFen.asmx/AddUserJiFen", "jifen_id", "2", "sessionkey", key);
	}

	/** A finger scratching the card row by row, the screen drawing the strokes, then the lift. */
	private static void scratch(GuaGuaKa card) {
		long t = SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Sweeps in 8-pixel steps, both edges included, as a zigzag: rows where y is a multiple of
		// 16 run left to right, the rest right to left. On a 100-wide card, y=0 visits x=0..96 and
		// y=8 visits 100 down to 4.
		for (int y = 0; y <= card.getHeight(); y += 8)
			for (int x = 0; x <= card.getWidth(); x += 8)
				card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, y % 16 == 0 ? x : card.getWidth() - x, y, 0));
		// Real drawing onto this card-sized bitmap depends on the NATIVE graphics mode set on the
		// class.
		card.draw(new Canvas(Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888)));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, card.getWidth(), card.getHeight(), 0));
	}

	/**
	 * getNextStartedActivity consumes the recorded start, so each call checks the next one, and it
	 * throws NullPointerException when nothing was started.
	 */
	private static void assertOpened(Activity from, Class<?> screen) {
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInPageShowsStreakLadderAndRules() {
		login("sign1", "123456");
		SignInActivity a = signIn();
		assertEquals("10", text(a, R.id.tv_fen));
		assertEquals("今天签到将获得7Y币", text(a, R.id.tv_combo_title));
		assertEquals("+7", text(a, R.id.tv_combo01));
		assertTrue(a.findViewById(R.id.tv_combo01).isSelected());
		assertEquals("4天", text(a, R.id.tv_combo_count01));
		assertEquals("+9", text(a, R.id.tv_combo02));
		assertFalse(a.findViewById(R.id.tv_combo02).isSelected());
		assertEquals("+19", text(a, R.id.tv_combo07));
		assertEquals("1、连续签到25天的积分依次为:5Y币、7Y币、9Y币、11Y币、13Y币、15Y币、17Y币、19Y币、21Y币。\n"
				+ "2、连续签到第26天起，每天可获积分都是21Y币。\n3、签到若有中断，则积分重新从5Y币起计算。", text(a, R.id.tv_rule_content));
		// Not signed in yet, so the sign-in row stays enabled.
		assertEquals("今天还没有签到", text(a, R.id.tv_signin_title));
		assertTrue(a.findViewById(R.id.layout_sign_in).isEnabled());
		// Scratching before signing in is refused with a toast instead of a draw.
		scratch(a.findViewById(R.id.ggk_sign));
		assertEquals("请先签到再刮奖", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * One click adds 5 to the 10 shown, saves the total to the userfen pref, disables the row and
	 * resets the streak count to 1 day.
	 */
	@Test
	public void signInAddsTheDaysPointsAndDrawsTheCardPrize() throws Exception {
		String key = login("sign2", "123456");
		SignInActivity a = signIn();
		a.findViewById(R.id.layout_sign_in).performClick();
		waitFor(() -> prize(a).length() > 0);
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		assertEquals("15", text(a, R.id.tv_fen));
		assertEquals("15", prefs.loadString("userfen"));
		assertEquals("今天已签到", text(a, R.id.tv_signin_title));
		assertFalse(a.findViewById(R.id.layout_sign_in).isEnabled());
		assertEquals("1天", text(a, R.id.tv_combo_count01));
		assertEquals("明天签到将获得5Y币", text(a, R.id.tv_combo_title));
		// Asks the lottery again for the same session; the test expects the day's prize already
		// drawn, which must match what the card holds.
		String drawn = new JSONObject(Browser.post(FORMS + "YSActivity.asmx/SignInLottery", "sessionkey", key).html).getString("msg");
		assertEquals(drawn, prize(a));
		assertEquals(View.GONE, a.findViewById(R.id.bt_prize_fin).getVisibility());
	}

	@Test
	public void scratchingRevealsThePrizeConfirmsItOnceAndRefreshesThePoints() throws Exception {
		// Signing in on the server first makes the screen open already signed in and draw the
		// prize without a click.
		signedElsewhere(login("sign3", "123456"));
		SignInActivity a = signIn();
		waitFor(() -> prize(a).length() > 0);
		assertEquals("今天已签到", text(a, R.id.tv_signin_title));
		assertFalse(a.findViewById(R.id.layout_sign_in).isEnabled());
		// Still 10 although the server added 5; the total is refreshed only after the scratch.
		assertEquals("10", text(a, R.id.tv_fen));
		GuaGuaKa card = a.findViewById(R.id.ggk_sign);
		scratch(card);
		waitFor(() -> a.findViewById(R.id.bt_prize_fin).getVisibility() == View.VISIBLE);
		// matches() needs the whole prize text to be a coin prize; any other prize takes the
		// non-coin branches below.
		Matcher coins = Pattern.compile("(\\d+)个Y币").matcher(prize(a));
		// 15 is the 10 shown plus the 5 for signing in; a 10-coin prize makes 25, a non-coin prize
		// leaves 15.
		String fen = String.valueOf(15 + (coins.matches() ? Integer.parseInt(coins.group(1)) : 0));
		assertEquals(fen, text(a, R.id.tv_fen));
		// matches() runs the same match again; a coin prize gives GroupID 1, any other 5.
		assertEquals(coins.matches() ? "1" : "5", prefs.loadString("GroupID"));
		scratch(card);
		// Lets a request started by the scratch show the spinner before the wait for it to hide.
		Thread.sleep(300);
		waitFor(() -> a.findViewById(R.id.pb_sign_in).getVisibility() == View.GONE);
		assertNotEquals(FAIL, ShadowToast.getTextOfLatestToast());
		assertEquals(fen, text(a, R.id.tv_fen));
		a.findViewById(R.id.bt_prize_fin).performClick();
		assertOpened(a, SystematicHomeActivity.class);
	}

	@Test
	public void prizeHistoryShowsPrizesWonAndCoinsUsedPageByPage() {
		login("student", "123456");
		SignInActivity sign = signIn();
		sign.findViewById(R.id.tv_prize_history).performClick();
		SignInHistoryActivity h = next(sign, SignInHistoryActivity.class);
		ListView prized = h.findViewById(R.id.lv_prized);
		waitFor(() -> prized.getCount() == 20);
		assertEquals("2015-04-21 08:21:00|抽到10个Y币|", row(prized, 0));
		assertEquals("2015-04-19 08:19:00|抽到周VIP|", row(prized, 2));
		// scrollToEnd pulls the next page, here a single row; the scroll after it finds none and
		// toasts.
		scrollToEnd(prized);
		waitFor(() -> prized.getCount() == 21);
		assertEquals("2015-04-01 08:01:00|抽到周VIP|", row(prized, 20));
		scrollToEnd(prized);
		waitFor(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		h.findViewById(R.id.tv_tab_used).performClick();
		ListView used = h.findViewById(R.id.lv_used);
		waitFor(() -> used.getCount() == 1);
		// SimpleDateFormat uses the default time zone, so the expected text follows the zone the
		// test runs in.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1430445600000L) + "|使用30个Y币|", row(used, 0));
	}

	@Test
	public void noHistoryShowsNoDataAndItsButtonOpensThePackageHome() {
		login("teacher", "t123456");
		SignInHistoryActivity h = Robolectric.buildActivity(SignInHistoryActivity.class).setup().get();
		ViewPager pages = h.findViewById(R.id.vp_signin);
		// Each ViewPager page has its own layout_nodata, so it is looked up within that page; the
		// activity's findViewById would return only one.
		View prizedEmpty = pages.getChildAt(0).findViewById(R.id.layout_nodata);
		waitFor(() -> prizedEmpty.getVisibility() == View.VISIBLE);
		h.findViewById(R.id.tv_tab_used).performClick();
		View usedEmpty = pages.getChildAt(1).findViewById(R.id.layout_nodata);
		waitFor(() -> usedEmpty.getVisibility() == View.VISIBLE);
		h.findViewById(R.id.bt_nodata).performClick();
		assertOpened(h, SystematicHomeActivity.class);
	}

	/**
	 * The screen loaded before the server-side sign-in, so its row is still enabled and the
	 * refusal arrives as the server's toast.
	 */
	@Test
	public void signInElsewhereFirstIsRefusedWithTheServersMessage() {
		String key = login("sign4", "123456");
		SignInActivity a = signIn();
		signedElsewhere(key);
		a.findViewById(R.id.layout_sign_in).performClick();
		waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.pb_sign_in).getVisibility());
		assertEquals("10", text(a, R.id.tv_fen));
	}

	@Test
	public void anExpiredSessionGetsTheServersMessageAndNoNetworkItsHint() {
		localserver.Store.expireSession(login("vipuser", "vip888"));
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.pb_sign_in).getVisibility());

		// A null active network is how Robolectric reports no connection; it stays so for the rest
		// of the test.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (Class<? extends Activity> screen : List.of(SignInActivity.class, SignInHistoryActivity.class)) {
			// Cleared per screen so the wait matches this screen's toast, not the previous one.
			ShadowToast.reset();
			Robolectric.buildActivity(screen).setup();
			waitFor(() -> "网络不可用，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		}
		// The first screen, still open: offline, the click toasts at once, with no wait, and keeps
		// the spinner hidden.
		a.findViewById(R.id.layout_sign_in).performClick();
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.pb_sign_in).getVisibility());
	}

	/**
	 * Builds a fresh row with no recycled view and joins its time and object texts, each followed
	 * by a bar.
	 */
	private static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.tv_time)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_object)).getText() + "|";
	}
}
