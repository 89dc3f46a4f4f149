/*
 * Robolectric tests that drive the cart, order list, payment, purchased and VIP screens against a
 * local server, then check what each screen shows, starts and stores. Each test logs in, builds an
 * activity, waits with waitFor for lists and pages that fill after loading, taps rows or buttons,
 * and follows the activity started next. Payment is followed through the cashier WebView. cashier
 * reads the order code from the URL the payment screen loaded. TestBilling.payOrder then marks
 * that order paid on the server, and back hands the finished payment screen's result to the screen
 * that started it. Cart rows are written straight to the local database by addToCart, under the
 * user id held in prefs.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.welrolor.POCart;
import com.cn.zenvatro.DbHelper;
import com.unionpay.APKActivity;
import com.unionpay.UPPayPluginActivity;

import localserver.Store;
import localserver.TestBilling;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderJobsTest extends AppCase {

	/**
	 * Searches the activity's whole window; the cast throws if id names a view that is not a
	 * TextView.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Taking a View lets rows made by the adapter, which are not attached to any window, be read
	 * the same way as whole screens.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the tasks already queued on the main looper, so posted clicks, dialogs, toasts and
	 * adapter updates take effect before the next assertion reads them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Row i of a list, as its adapter draws it. */
	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row view that is not a child of the
		// list, so its inner views are reached with findViewById on it.
		return list.getAdapter().getView(i, null, list);
	}

	/** The position of the last (oldest) row of a list, once it holds any. */
	private static int last(ListView list) {
		// Waits first because the lists fill only after their data arrives; with 3 rows the result
		// is 2, and with none the wait does not end.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list.getAdapter().getCount() - 1;
	}

	/**
	 * Writes a cart row directly, without going through any screen; the row belongs to whatever
	 * user id prefs hold under "userdate", so call it after login.
	 */
	private void addToCart(String type, String id, String title, String price) {
		POCart p = new POCart();
		p.courseType = type;
		p.courseId = id;
		p.title = title;
		p.price = price;
		// Detail screens store a course count in instrName (see PackageJobsTest.cart); these rows
		// leave it empty.
		p.instrName = "";
		p.userid = prefs.loadString("userdate");
		new DbHelper<POCart>(app).create(p);
	}

	/** Hands the result the started activity finished with to the activity that started it for a result. */
	private static void back(Activity caller, Activity started) {
		// Checks that the started screen called finish, so its result code and intent are final
		// before they are handed on.
		assertTrue(started.isFinishing());
		// The started screen's own intent is passed so Robolectric can match it to the request the
		// caller made and deliver the result there.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	/** The order code of the cashier page the payment screen loads, once the order is created. */
	private static String cashier(Activity pay, int webId) {
		WebView web = pay.findViewById(webId);
		// The order is created before the page loads, so the URL is read only once one has been
		// loaded.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Returns null if the loaded URL has no orderCode parameter.
		return Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("orderCode");
	}

	/** The cashier page of an order as its owner's payment screen loads it: titled "STATUS=2" once paid, "订单不存在" once deleted. */
	private static Browser cashierPage(String orderCode, String key) {
		// Fetched directly from the local server with the owner's session key, independent of any
		// WebView, so it shows the order's current server state.
		return Browser.get("http://pay.coursepay.example/pay.aspx?orderCode=" + orderCode + "&sessionkey=" + key);
	}

	/** A pending order's cashier page shows its amount. */
	private static void assertPending(String orderCode, String key) {
		// "收银台" as title and "应付金额" in the body are what a still-unpaid order's page holds; a paid
		// order's page is titled "STATUS=2" instead.
		Browser page = cashierPage(orderCode, key);
		assertEquals("收银台", page.title);
		assertTrue(page.html, page.html.contains("应付金额"));
	}

	private PayActivity buy(String type, String id, String title, String price) {
		// The extras describe a single item; "from" is "normal" here, while a purchase started
		// from the cart carries "cart".
		Intent i = new Intent(app, PayActivity.class).putExtra("from", "normal").putExtra("title", title)
				.putExtra("courseId", id).putExtra("courseType", type).putExtra("price", price);
		// setup runs create, start and resume, so the payment screen begins creating the order at
		// once.
		return Robolectric.buildActivity(PayActivity.class, i).setup().get();
	}

	@Test
	public void cartTotalsTheSelectionPaysItAndDropsThePaidItems() {
		login("buyer", "b123456");
		addToCart("a", "102", "Java Web开发实战", "199.0");
		addToCart("c", "302", "办公效率套餐", "99.0");
		ShopCartActivity cart = Robolectric.buildActivity(ShopCartActivity.class).setup().get();
		ListView list = cart.findViewById(R.id.googlecardslv_shopcart);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Checks only row 0 (199.0), so the total is 199.0 and the button count is (1), not 298.0
		// and (2) for both rows.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(app.getString(R.string.code_coin) + "199.0", text(cart, R.id.tv_price_pay));
		assertEquals("(1)" + app.getString(R.string.pay), text(cart, R.id.bt_pay));

		cart.findViewById(R.id.bt_pay).performClick();
		// The pay button starts the payment screen only after its own work, so the test waits for
		// a started intent.
		waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
		PayActivity pay = next(cart, PayActivity.class);
		assertEquals("cart", pay.getIntent().getStringExtra("from"));
		String order = cashier(pay, R.id.wv_pay);
		assertEquals("收银台", Browser.open(pay.findViewById(R.id.wv_pay)).title);
		// The payment screen stays open while its order is unpaid.
		assertFalse(pay.isFinishing());
		TestBilling.payOrder(order);
		// Reopening the page after the server has marked the order paid is what lets the screen
		// see the paid state and show the success toast.
		Browser.open(pay.findViewById(R.id.wv_pay));
		assertEquals(app.getString(R.string.hint_play_success), ShadowToast.getTextOfLatestToast());
		back(cart, pay);
		// On return the cart reloads and keeps only the unpaid row, leaving 302 as the single
		// database row.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("302", new DbHelper<POCart>(app).queryForAll(POCart.class).get(0).courseId);
	}

	@Test
	public void ordersShowThePendingOnesThePaidOnesOnTheirTabAndOpenTheirItems() {
		login("student", "123456");
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
		ListView pending = orders.findViewById(R.id.lv_view_standby);
		// The oldest pending order of this user is YS100002 at 699.0.
		View row = row(pending, last(pending));
		assertEquals(app.getString(R.string.order_code) + "YS100002", text(row, R.id.tv_order_code));
		assertEquals("699.0", text(row, R.id.tv_order_price));
		((ListView) row.findViewById(R.id.lv_order_item)).performItemClick(null, 0, 0);
		idle();
		assertEquals("201", started(orders, SystematicActivity.class).getStringExtra("tag"));

		orders.findViewById(R.id.tv_tab_payed).performClick();
		ListView paid = orders.findViewById(R.id.lv_view_payed);
		row = row(paid, last(paid));
		assertEquals(app.getString(R.string.order_code) + "YS100001", text(row, R.id.tv_order_code));
		// A paid order's row hides its pay button.
		assertEquals(View.GONE, row.findViewById(R.id.bt_pay).getVisibility());
		((ListView) row.findViewById(R.id.lv_order_item)).performItemClick(null, 0, 0);
		idle();
		// A course item opens DetailActivity with its id under "id", unlike the package item
		// above.
		assertEquals("101", started(orders, DetailActivity.class).getStringExtra("id"));
	}

	@Test
	public void aPendingOrderIsDeletedAfterTheConfirmation() {
		// This user has no pending order before the purchase, so the list is expected to hold
		// exactly the new one.
		String key = login("newbie", "n123456");
		String order = cashier(buy("b", "206", "平面设计师", "299.00"), R.id.wv_pay);
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
		ListView pending = orders.findViewById(R.id.lv_view_standby);
		waitFor(() -> pending.getAdapter().getCount() == 1);
		row(pending, 0).findViewById(R.id.bt_cancel).performClick();
		// Idling lets the confirmation dialog appear before it is looked up.
		idle();
		// This button confirms the deletion; without it the order stays.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_one_alertdialog).performClick();
		waitFor(() -> orders.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.hint_delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pending.getCount());
		// The server no longer knows the order, so its cashier page reports that it does not
		// exist.
		assertTrue(cashierPage(order, key).html.contains("订单不存在"));
	}

	@Test
	public void payingAPendingOrderKeepsItPendingAndItsUnionPayChoiceOpensThePlugin() {
		String key = login("student", "123456");
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
		ListView pending = orders.findViewById(R.id.lv_view_standby);
		row(pending, last(pending)).findViewById(R.id.bt_pay).performClick();
		idle();
		OrderPayActivity pay = next(orders, OrderPayActivity.class);
		WebView web = pay.findViewById(R.id.wv_order_pay);
		String url = shadowOf(web).getLastLoadedUrl();
		// The parameters run in alphabetical order with sign last, so this prefix and the contains
		// checks below pin each value with its neighbours; the title is percent-encoded, and the
		// amount carries two decimals (699.00) while the list shows 699.0.
		assertTrue(url, url.startsWith("https://checkout.example/pay.aspx?action=Pay&charset=utf-8&orderCode=YS100002&orderTitle=" + Uri.encode("Java工程师") + "&"));
		assertTrue(url, url.contains("&sessionkey=" + key + "&") && url.contains("&totalMoney=699.00&uid=1001&sign="));
		// The session key is also set as the __t cookie for the checkout address, besides being a
		// URL parameter.
		assertTrue(CookieManager.getInstance().getCookie("https://checkout.example/pay.aspx").contains("__t=" + key));

		assertEquals("收银台", Browser.open(web).title);
		// Choosing BANK returns a page saying the order is still pending, and the screen stays
		// open.
		assertTrue(Browser.submit(web, "orderCode", "YS100002", "payway", "BANK").html.contains("订单仍为待支付"));
		assertFalse(pay.isFinishing());
		// Choosing YINLIAN makes the screen start the payment plugin with the order code and a
		// 20-digit tn instead.
		Browser.submit(web, "orderCode", "YS100002", "payway", "YINLIAN");
		Intent plugin = started(pay, APKActivity.class);
		assertEquals("YS100002", plugin.getStringExtra("ordercode"));
		assertTrue(plugin.getStringExtra("tn").matches("\\d{20}"));
		// Starting the plugin pays nothing, so the order is still pending on the server.
		assertPending("YS100002", key);
	}

	@Test
	public void buyingAPackageCreatesTheOrderAndOpensItsCashier() {
		String key = login("buyer", "b123456");
		PayActivity pay = buy("b", "202", "Python工程师", "599.00");
		String order = cashier(pay, R.id.wv_pay);
		Browser page = Browser.open(pay.findViewById(R.id.wv_pay));
		// The cashier page lists the package with its quantity and the 599.00 amount.
		assertTrue(page.html, page.html.contains("Python工程师 ×1") && page.html.contains("应付金额 599.00 元"));
		assertPending(order, key);
	}

	@Test
	public void unionPayAnswersUnpaidAndOnlyAnOrderThatIsPaidClosesIt() throws Exception {
		String key = login("buyer", "b123456");
		PayActivity pay = buy("c", "303", "设计入门礼包", "39.00");
		String order = cashier(pay, R.id.wv_pay);
		Browser.submit(pay.findViewById(R.id.wv_pay), "orderCode", order, "payway", "YINLIAN");
		APKActivity apk = next(pay, APKActivity.class);
		// APKActivity hands the payment on to UPPayPluginActivity, whose start intent is reused
		// below.
		Intent plugin = started(apk, UPPayPluginActivity.class);
		// The plugin activity must finish during create for back's isFinishing check to pass.
		back(apk, Robolectric.buildActivity(UPPayPluginActivity.class, plugin).create().get());
		// A "success" answer while the server still has the order unpaid must not close
		// APKActivity.
		shadowOf(apk).receiveResult(plugin, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		// The sleep gives any work not queued on the main looper real time to reach the server
		// before idle; waitFor cannot be used because the expected outcome is that nothing
		// changes.
		Thread.sleep(1000);
		idle();
		assertFalse(apk.isFinishing());
		assertPending(order, key);

		TestBilling.payOrder(order);
		// The server state is confirmed before the second answer, so a failure below points at the
		// screen and not at the billing call.
		assertEquals("STATUS=2", cashierPage(order, key).title);
		shadowOf(apk).receiveResult(plugin, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		// With the order now paid, the same "success" answer makes APKActivity finish.
		waitFor(apk::isFinishing);
	}

	@Test
	public void purchasedListsWhatWasBoughtAndAPackageOpensItsCourses() {
		login("buyer", "b123456");
		// The flag is stored before PurchasedActivity is built, as in the next test, so the screen
		// starts with it already true.
		prefs.saveBoolean("has_run_purchased_213", true);
		// Buys package 205 and pays it on the server, so it appears among the purchases.
		TestBilling.payOrder(cashier(buy("b", "205", "UI设计师", "399.00"), R.id.wv_pay));
		PurchasedActivity bought = Robolectric.buildActivity(PurchasedActivity.class).setup().get();
		ListView list = bought.findViewById(R.id.googlecardslv_new);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// A package row's title is its name followed by the xtb string.
		assertEquals("UI设计师" + app.getString(R.string.xtb), text(row(list, 0), R.id.tv_cooclecardsitem2_title));
		list.performItemClick(null, 0, 0);
		PurchasedSystematicActivity courses = next(bought, PurchasedSystematicActivity.class);
		assertEquals("205", courses.getIntent().getStringExtra("jobid"));
		// A package opens its course list with its id as "jobid" and "0" as "thid".
		assertEquals("0", courses.getIntent().getStringExtra("thid"));
		ListView cs = courses.findViewById(R.id.googlecardslv_systematic);
		waitFor(() -> cs.getAdapter().getCount() == 2);
		cs.performItemClick(null, 1, 1);
		// Row 1 of the package's two courses opens its plan with course id 117.
		assertEquals("117", started(courses, ScheduledPlanActivity.class).getStringExtra("id"));
	}

	@Test
	public void purchasedFiltersByTypeAndOffersFreeCoursesWhenNothingWasBought() {
		login("student", "123456");
		prefs.saveBoolean("has_run_purchased_213", true);
		PurchasedActivity bought = Robolectric.buildActivity(PurchasedActivity.class).setup().get();
		ListView list = bought.findViewById(R.id.googlecardslv_new);
		// The oldest purchase of this user is course 101.
		int bought101 = last(list);
		list.performItemClick(null, bought101, bought101);
		Intent plan = started(bought, ScheduledPlanActivity.class);
		assertEquals("101", plan.getStringExtra("id"));
		// The default of true makes the assertion fail when the extra is missing, not only when it
		// is true.
		assertFalse(plan.getBooleanExtra("free", true));
		bought.findViewById(R.id.layout_popup).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup_item))
				.performItemClick(null, 4, 4);
		waitFor(() -> app.getString(R.string.hint_fenlei_nodata).equals(ShadowToast.getTextOfLatestToast()));
		// With no data for the chosen type, the title keeps showing the unfiltered "全部课程".
		assertEquals("全部课程", text(bought, R.id.bt_title));

		login("newbie", "n123456");
		PurchasedActivity none = Robolectric.buildActivity(PurchasedActivity.class).setup().get();
		ListView free = none.findViewById(R.id.googlecardslv_new);
		// A user with no purchases gets a list of 9 free courses instead.
		waitFor(() -> free.getAdapter().getCount() == 9);
		free.performItemClick(null, 0, 0);
		// Row 0 only toasts hint_free2, while row 1 opens course 103 as a free plan.
		assertEquals(app.getString(R.string.hint_free2), ShadowToast.getTextOfLatestToast());
		free.performItemClick(null, 1, 1);
		plan = started(none, ScheduledPlanActivity.class);
		assertEquals("103", plan.getStringExtra("id"));
		// The default of false makes a missing extra fail the check, as above.
		assertTrue(plan.getBooleanExtra("free", false));
	}

	@Test
	public void vipCardsGoWithTheirQuantityToPaymentAndTheUserIsReadAgainOnReturn() {
		login("buyer", "b123456");
		VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
		vip.findViewById(R.id.bt_add_mouth).performClick();
		vip.findViewById(R.id.bt_add_mouth).performClick();
		// The quantity starts at 1, so two taps give 3.
		assertEquals("3", text(vip, R.id.tv_show_month));
		vip.findViewById(R.id.bt_buy_month).performClick();
		waitFor(() -> shadowOf(vip).peekNextStartedActivity() != null);
		PayActivity pay = next(vip, PayActivity.class);
		assertEquals("月卡会员", pay.getIntent().getStringExtra("title"));
		assertEquals(3, pay.getIntent().getIntExtra("courseCount", 0));
		String order = cashier(pay, R.id.wv_pay);
		// 3 months at 980.00 each give the 2940.00 total carried in the URL.
		assertTrue(shadowOf((WebView) pay.findViewById(R.id.wv_pay)).getLastLoadedUrl().contains("&totalMoney=2940.00&"));
		assertTrue(Browser.open(pay.findViewById(R.id.wv_pay)).html.contains("月卡会员 ×3"));

		// GroupID is 1 before the purchase, so the 5 read after the return shows the user was
		// fetched again.
		assertEquals("1", prefs.loadString("GroupID"));
		TestBilling.payOrder(order);
		Browser.open(pay.findViewById(R.id.wv_pay));
		back(vip, pay);
		waitFor(() -> "5".equals(prefs.loadString("GroupID")));
	}

	@Test
	public void buyingNeedsALiveLoginTheUserNameAndANetwork() {
		VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
		// Without a login, the buy button starts LoginActivity and toasts hint_nologin.
		vip.findViewById(R.id.bt_buy_year).performClick();
		started(vip, LoginActivity.class);
		assertEquals(app.getString(R.string.hint_nologin), ShadowToast.getTextOfLatestToast());
		// The session is expired on the server while prefs still hold the login, so only the
		// screen's server check can send the user to log in.
		Store.expireSession(login("buyer", "b123456"));
		vip.findViewById(R.id.bt_buy_season).performClick();
		// This check runs after the server answers, hence the wait.
		waitFor(() -> shadowOf(vip).peekNextStartedActivity() != null);
		started(vip, LoginActivity.class);

		login("buyer", "b123456");
		// The username is emptied after login, so the session itself stays valid.
		prefs.saveString("username", "");
		PayActivity pay = buy("c", "301", "春季编程特惠", "199.00");
		// The order step is run again on the test thread, then the looper idled, so a null URL
		// shows it stopped on the empty name rather than having not run yet.
		pay.AddUsersOrder.run();
		idle();
		assertNull(shadowOf((WebView) pay.findViewById(R.id.wv_pay)).getLastLoadedUrl());

		// Reporting no active network affects every screen built later in this test.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertNull(shadowOf((WebView) buy("c", "301", "春季编程特惠", "199.00").findViewById(R.id.wv_pay)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.hint_network), ShadowToast.getTextOfLatestToast());
		// The order list also only toasts hint_network when there is no network.
		Robolectric.buildActivity(OrderActivity.class).setup();
		assertEquals(app.getString(R.string.hint_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cartEditModeDeletesTheCheckedItemsAndAnEmptyCartSettles() {
		login("buyer", "b123456");
		ShopCartActivity empty = Robolectric.buildActivity(ShopCartActivity.class).setup().get();
		// The empty cart shows its no-data layout once loading ends, and edit mode is refused with
		// hint_no_edit.
		waitFor(() -> empty.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
		empty.findViewById(R.id.tv_edit).performClick();
		assertEquals(app.getString(R.string.hint_no_edit), ShadowToast.getTextOfLatestToast());

		addToCart("a", "104", "Python数据分析", "159.0");
		addToCart("b", "206", "平面设计师", "299.0");
		ShopCartActivity cart = Robolectric.buildActivity(ShopCartActivity.class).setup().get();
		ListView list = cart.findViewById(R.id.googlecardslv_shopcart);
		waitFor(() -> list.getAdapter().getCount() == 2);
		cart.findViewById(R.id.bt_pay).performClick();
		// Paying with no row checked only toasts hint_check_one.
		assertEquals(app.getString(R.string.hint_check_one), ShadowToast.getTextOfLatestToast());
		cart.findViewById(R.id.tv_edit).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_state_edit).getVisibility());
		cart.findViewById(R.id.tv_edit).performClick();
		idle();
		// After the two taps on tv_edit both rows are checked: 159.0 + 299.0 = 458.0.
		assertEquals(app.getString(R.string.code_coin) + "458.0", text(cart, R.id.tv_price_pay));
		cart.findViewById(R.id.bt_delete).performClick();
		// Confirms the deletion dialog; both checked rows are removed from the list and the
		// database.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_one_alertdialog).performClick();
		waitFor(() -> cart.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getCount());
		assertTrue(new DbHelper<POCart>(app).queryForAll(POCart.class).isEmpty());
	}
}
