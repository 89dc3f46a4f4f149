/*
 * Drives the exchange centre under Robolectric against the seeded accounts, codes and cards of the
 * local server. The tests cover points codes, course and class codes that open a chooser, study
 * cards, refused input and the record screens. Each test logs in and builds a fresh
 * ExchangeActivity. It then fills fields and clicks through press, and reads the toast or the
 * latest dialog. The chooser flow calls chooser, pick and redeem in that order. redeem needs the
 * result code that the chooser's confirmation dialog sets, and it hands that result back to the
 * exchange centre by hand.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import localserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ExchangeJobsTest extends AppCase {

	/**
	 * Reads a TextView's text under any root view, such as a dialog's decor view or a grid cell
	 * built by an adapter.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Blocks until some dialog has been shown and returns the newest one; press resets the shadow
	 * first, so after press this is the dialog that the click raised.
	 */
	private static Dialog dialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Runs queued main-looper work first, so a toast posted after a click is recorded; returns
	 * null if no toast was shown.
	 */
	private static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the fields (id, text …) and presses the button; waits for a toast or a dialog. */
	private static void press(Activity a, int button, Object... fields) {
		// Fields come in pairs of view id and text, and an odd trailing id throws on fields[i +
		// 1]. With no pairs the form keeps its earlier text, which the refusal tests rely on to
		// resubmit earlier input.
		for (int i = 0; i < fields.length; i += 2)
			((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		// Clearing both shadows means the wait below ends only on output from this click.
		ShadowToast.reset();
		ShadowDialog.reset();
		a.findViewById(button).performClick();
		// Also ends when the click starts another activity, which is how a code that opens a
		// chooser is noticed.
		waitFor(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null
				|| shadowOf(a).peekNextStartedActivity() != null);
	}

	private static ExchangeActivity exchange() {
		// setup takes the activity through create, start and resume, so its views and listeners
		// are live.
		return Robolectric.buildActivity(ExchangeActivity.class).setup().get();
	}

	/** Sends a code from the exchange centre and returns the chooser it opens. */
	private static <T extends Activity> T chooser(ExchangeActivity exchange, String code, Class<T> type) {
		press(exchange, R.id.bt_exchange, R.id.et_input_conversion, code);
		return next(exchange, type);
	}

	/** Taps cells of the chooser's grid once it shows {@code cells} choices. */
	private static void pick(Activity chooser, int cells, int... positions) {
		GridView grid = chooser.findViewById(R.id.gv_exchang_course);
		// The grid fills asynchronously; waiting for the exact count also checks how many choices
		// the code offers.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == cells);
		for (int p : positions)
			grid.getAdapter().getView(p, null, grid).findViewById(R.id.ll_item_gridview).performClick();
		// Lets toasts and counter updates posted by the taps run before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the chooser's choice and hands its result back to the exchange centre. */
	private static void redeem(ExchangeActivity exchange, Activity chooser) {
		chooser.findViewById(R.id.btn_choose_exchang_course).performClick();
		// The confirm button raises a dialog, and its bt_one_alertdialog button completes the
		// redemption and finishes the chooser.
		dialog().findViewById(R.id.bt_one_alertdialog).performClick();
		waitFor(chooser::isFinishing);
		// Robolectric does not pass results between activities, so the chooser's intent and
		// recorded result code go straight to the exchange centre's onActivityResult, with null
		// data.
		shadowOf(exchange).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), null);
	}

	@Test
	public void aPointsCodeAddsThePointsAndShowsThem() {
		login("buyer", "b123456");
		// userfen is read after login, so the final check sees exactly the code's 100 points
		// added.
		long before = Long.parseLong(prefs.loadString("userfen"));
		ExchangeActivity exchange = exchange();
		press(exchange, R.id.bt_exchange, R.id.et_input_conversion, "JF2015A");
		Dialog shown = dialog();
		assertEquals("100", text(shown.getWindow().getDecorView(), R.id.tv_value_duihuang));
		assertEquals(",购买课程可抵10元", text(shown.getWindow().getDecorView(), R.id.tv_money_duihuang));
		// Tapping btn_tosee_duihuang finishes the exchange centre; logging in again reloads
		// userfen from the server, which shows that the points were stored.
		shown.findViewById(R.id.btn_tosee_duihuang).performClick();
		assertTrue(exchange.isFinishing());
		login("buyer", "b123456");
		assertEquals(before + 100, Long.parseLong(prefs.loadString("userfen")));
	}

	@Test
	public void aCourseCodeOffersItsCoursesAndRedeemsTheChoice() {
		login("buyer", "b123456");
		ExchangeActivity exchange = exchange();
		Activity_Exchang_Course courses = chooser(exchange, "KC2015B", Activity_Exchang_Course.class);
		// The chooser gets the code's course ids as one comma-separated extra; four ids mean four
		// grid cells.
		assertEquals("101,102,104,106", courses.getIntent().getStringExtra("ids"));
		// The first pass picks nothing and cancels, and a cancel must raise no dialog on the
		// exchange centre.
		pick(courses, 4);
		courses.finish();
		shadowOf(exchange).receiveResult(courses.getIntent(), Activity.RESULT_CANCELED, null);
		assertNull(ShadowDialog.getLatestDialog());

		courses = chooser(exchange, "KC2015B", Activity_Exchang_Course.class);
		// Only one of the two required cells is picked, so confirming is refused with a toast.
		pick(courses, 4, 0);
		press(courses, R.id.btn_choose_exchang_course);
		assertEquals("请先选择2个课程", toast());
		// Cell 0 is still chosen, so tapping 2 fills the second slot and tapping 3 goes over the
		// limit; the limit toast shows and the counter stays at 2/2.
		pick(courses, 4, 2, 3);
		assertEquals("只能选2个哦!", toast());
		assertEquals("2/2", text(courses.getWindow().getDecorView(), R.id.tv_choose_exchang_course));
		redeem(exchange, courses);
		assertEquals("兑换课程成功", text(dialog().getWindow().getDecorView(), R.id.tv_title_dialog));

		// Sending the same code again is refused as unknown or used, so redemption consumes it.
		press(exchange, R.id.bt_exchange, R.id.et_input_conversion, "KC2015B");
		assertEquals("兑换码不存在或已被使用", toast());
	}

	@Test
	public void aClassCodeOffersItsClassesAndRedeemsTheChoice() {
		login("buyer", "b123456");
		ExchangeActivity exchange = exchange();
		Activity_Exchang_Combo classes = chooser(exchange, "XT2015C", Activity_Exchang_Combo.class);
		// A class code offers three cells and takes a single one, so no limit toast comes up
		// before redeem.
		pick(classes, 3, 2);
		assertEquals("UI设计师", text(((GridView) classes.findViewById(R.id.gv_exchang_course)).getAdapter()
				.getView(2, null, null), R.id.tv_title_exchang_course));
		redeem(exchange, classes);
		assertEquals("兑换系统班成功", text(dialog().getWindow().getDecorView(), R.id.tv_title_dialog));
	}

	@Test
	public void emptyOrUsedCodesAndALostSessionAreRefused() {
		// The session key returned by login is expired on the server while the app still holds it.
		Store.expireSession(login("buyer", "b123456"));
		ExchangeActivity exchange = exchange();
		// With no text, the empty-code hint comes before any server call, so the dead session is
		// not noticed yet.
		press(exchange, R.id.bt_exchange);
		assertEquals(app.getString(R.string.hint_exchange_conversion), toast());
		press(exchange, R.id.bt_exchange, R.id.et_input_conversion, "JF2014Z");
		assertEquals("登录已失效，请重新登录", toast());
		login("buyer", "b123456");
		// After a fresh login the same code is refused as unknown or used.
		press(exchange, R.id.bt_exchange, R.id.et_input_conversion, "JF2014Z");
		assertEquals("兑换码不存在或已被使用", toast());
	}

	@Test
	public void aStudyCardMakesTheUserVip() {
		login("newbie", "n123456");
		// newbie starts in group 1; after activation both the local value and a fresh login read
		// 5, and usertime is no longer 0.
		assertEquals("1", prefs.loadString("GroupID"));
		ExchangeActivity exchange = exchange();
		// Switches to the card tab, whose activate button and card fields are used below.
		exchange.findViewById(R.id.tv_tab_activate_card).performClick();
		press(exchange, R.id.bt_activate, R.id.et_card_id, "88880001", R.id.et_card_pw, "123456");
		View shown = dialog().getWindow().getDecorView();
		assertEquals("开卡成功", text(shown, R.id.tv_title_alertdialog));
		assertEquals("恭喜你成为VIP用户", text(shown, R.id.tv_desc_alertdialog));
		assertEquals("5", prefs.loadString("GroupID"));
		login("newbie", "n123456");
		assertEquals("5", prefs.loadString("GroupID"));
		assertNotEquals("0", prefs.loadString("usertime"));
	}

	@Test
	public void cardsNeedBothFieldsAndAFreeCardWithItsPasswordAndASession() {
		// The group is kept so the end can check that no refused attempt changed it.
		String key = login("buyer", "b123456"), group = prefs.loadString("GroupID");
		ExchangeActivity exchange = exchange();
		// With both fields empty, the card-id hint comes first.
		press(exchange, R.id.bt_activate);
		assertEquals(app.getString(R.string.hint_exchange_input_card_id), toast());
		press(exchange, R.id.bt_activate, R.id.et_card_id, "88880002");
		assertEquals(app.getString(R.string.hint_exchange_input_card_pw), toast());
		// Card 88880002 stays in its field, and a wrong password gets the generic card-or-password
		// error.
		press(exchange, R.id.bt_activate, R.id.et_card_pw, "000000");
		assertEquals("卡号或密码错误，请检查后重试", toast());
		// Card 88880003 with its own password is already activated, so it is refused as used.
		press(exchange, R.id.bt_activate, R.id.et_card_id, "88880003", R.id.et_card_pw, "111111");
		assertEquals("该激活码已经被使用", toast());
		Store.expireSession(key);
		// This resubmits card 88880003 after the session expired; the session error replaces the
		// used-card one, so the session is checked first.
		press(exchange, R.id.bt_activate);
		assertEquals("登录已失效，请重新登录", toast());
		assertEquals(group, prefs.loadString("GroupID"));
	}

	/** The record screen that "records" opens on the exchange centre's current tab, once its list holds the rows. */
	private static ListView records(ExchangeActivity exchange, Class<? extends Activity> type, int listId, int rows) {
		// The records button opens the record screen for whichever tab is selected, so the card
		// tab must be chosen before the second call.
		exchange.findViewById(R.id.tv_record).performClick();
		ListView list = next(exchange, type).findViewById(listId);
		// Waits on the row count because the list loads asynchronously.
		waitFor(() -> list.getCount() == rows);
		return list;
	}

	@Test
	public void exchangeRecordsArePagedAndCardRecordsListed() {
		login("vipuser", "vip888");
		ExchangeActivity exchange = exchange();
		// vipuser has 12 exchange records, and the first page shows 11 of them.
		ListView list = records(exchange, Activity_Record_Exchang.class, R.id.listview_exchang, 11);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("50个Y币 2014-12-20 50", text(first, R.id.tv_title_code) + " " + text(first, R.id.tv_time_code) + " "
				+ text(first, R.id.tv_fen_code));
		// Scrolling to the end fetches the next page; the count is checked only after the
		// all-loaded toast, so the twelfth row is in by then.
		scrollToEnd(list);
		waitFor(() -> "已经加载完".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, list.getCount());

		exchange.findViewById(R.id.tv_tab_activate_card).performClick();
		ListView cards = records(exchange, Activity_Record_OpenCard.class, R.id.listview_opencard, 1);
		View card = cards.getAdapter().getView(0, null, cards);
		assertEquals("88880003 2015-03-01 2015-03-31", text(card, R.id.tv_cardnum) + " " + text(card, R.id.tv_activitytime) + " "
				+ text(card, R.id.tv_endtime));

		// teacher has no exchange records, so a record screen built directly must show its empty
		// view.
		login("teacher", "t123456");
		Activity_Record_Exchang none = Robolectric.buildActivity(Activity_Record_Exchang.class).setup().get();
		waitFor(() -> none.findViewById(R.id.tv_norecord_exchang).getVisibility() == View.VISIBLE);
	}
}
