/*
 * Robolectric tests for the package and limited-time sale screens: their listings reached through
 * home page links with fromHome, their detail screens opened with an id extra, adding to the cart,
 * buying, sharing, and what happens without a login, with an expired session or with no network.
 * List rows are compared as the text ListCase.row joins from every TextView of a row, with a
 * trailing '|'. Started intents are popped one at a time with started, so each call sees the next
 * intent. cart reads back the row a detail screen stored in the local database, and buy checks the
 * payment intent's extras as one joined string.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.welrolor.POCart;
import com.cn.zenvatro.DbHelper;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job packages, limited-time sales, cart and share. */
public class PackageJobsTest extends ListCase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both read as false.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Intent started(Activity a) {
		// Pops the next started intent, so consecutive calls return different intents, and null
		// once none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The cart row of a user and title: type|id|price|course count. */
	private String cart(String user, String title) {
		// Both columns must match; get(0) throws when the pair has no row.
		POCart c = new DbHelper<POCart>(app).queryForEq(POCart.class, Map.of("userid", user, "title", title)).get(0);
		// instrName holds the course count here, as in "b|211|599.0|2" for a package of 2 courses.
		return c.courseType + "|" + c.courseId + "|" + c.price + "|" + c.instrName;
	}

	/** A tap on buy with a valid session: the payment screen's intent, and its Bundle as title|price|id|type|from. */
	private static Intent buy(Activity a, String expected) {
		a.findViewById(R.id.bt_buy).performClick();
		// The buy tap starts the payment screen only after a server check, so the intent appears
		// later.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent buy = started(a);
		assertEquals(PayActivity.class.getName(), buy.getComponent().getClassName());
		// For the package test this reads "网络工程师|599.0|211|b|normal": title, price, id, type and
		// origin.
		assertEquals(expected, buy.getStringExtra("title") + "|" + buy.getStringExtra("price") + "|"
				+ buy.getStringExtra("courseId") + "|" + buy.getStringExtra("courseType") + "|" + buy.getStringExtra("from"));
		return buy;
	}

	private <T extends Activity> T open(Class<T> type, String name, String id) {
		// setup runs create, start and resume, so the screen starts loading its data with the
		// given id at once.
		return Robolectric.buildActivity(type, new Intent(app, type).putExtra(name, id)).setup().get();
	}

	@Test
	public void comboHomeShowsHotAndFiltersPagedPackages() {
		SystematicHomeActivity a = fromHome("view=combohome", SystematicHomeActivity.class);
		GridView hot = a.findViewById(R.id.gv_system_hot);
		// The hot grid holds 6 packages; its last, at position 5, opens package 211.
		waitFor(() -> hot.getAdapter().getCount() == 6);
		assertEquals("Java工程师|4个课程|¥699.0|", row(hot, 0));
		shadowOf(hot).performItemClick(5);
		assertEquals("211", started(a).getStringExtra("tag"));

		a.findViewById(R.id.tv_tab_combo).performClick();
		// The combo grid is created only when its tab is shown, so the test waits for it to exist.
		waitFor(() -> a.findViewById(R.id.gv_system_combo) != null);
		GridView combo = a.findViewById(R.id.gv_system_combo);
		// The adapter holds 2 entries besides the packages: a first page of 10 gives 12, scrolling
		// to the end loads 2 more for 14, the third tag leaves 2 packages for 4, and tag 0 goes
		// back to the first page of 10.
		waitFor(() -> combo.getAdapter().getCount() == 2 + 10);
		scrollToEnd(combo);
		waitFor(() -> combo.getAdapter().getCount() == 2 + 12);
		GridView tags = a.findViewById(R.id.gv_combo);
		assertEquals(9, tags.getAdapter().getCount());
		// Clicks the tag's text view itself, which is what selects the tag and filters the grid.
		tags.getChildAt(2).findViewById(R.id.tv_combo).performClick();
		waitFor(() -> combo.getAdapter().getCount() == 2 + 2);
		assertEquals("UI设计师|2个课程|¥399.0|", row(combo, 2));
		// Position 3 is the second package after the 2 extra entries, so it opens package 206.
		shadowOf(combo).performItemClick(3);
		assertEquals("206", started(a).getStringExtra("tag"));
		assertTrue(tags.getChildAt(2).findViewById(R.id.tv_combo).isSelected());
		assertTrue(!tags.getChildAt(0).findViewById(R.id.tv_combo).isSelected());
		tags.getChildAt(0).findViewById(R.id.tv_combo).performClick();
		waitFor(() -> combo.getAdapter().getCount() == 2 + 10);
	}

	@Test
	public void comboListLinkShowsPackagesOfAParent() {
		SystematicListActivity a = fromHome("view=combolist", SystematicListActivity.class);
		assertEquals("IT互联网", text(a, R.id.tv_title));
		GridView grid = a.findViewById(R.id.gv_systematic_list);
		// Waits for laid-out children, not only the adapter count, because the next steps click a
		// child view.
		waitFor(() -> grid.getChildCount() == 4);
		assertEquals("Python工程师|课程数：|3|", row(grid, 1));
		grid.getChildAt(1).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("202", started(a).getStringExtra("tag"));
	}

	@Test
	public void packageDetailCartCoursesAndBuyUntilPaid() {
		// The cart row below is looked up under user id 1003, the one this login stores.
		login("teacher", "t123456");
		SystematicActivity a = open(SystematicActivity.class, "tag", "211");
		waitFor(() -> shown(a, R.id.layout_state_normal));
		assertEquals("网络工程师", text(a, R.id.tv_title));
		assertEquals("¥599.0", text(a, R.id.tv_price_normal));
		assertEquals("¥899.0", text(a, R.id.tv_old_price_normal));
		assertEquals("2门课程", text(a, R.id.tv_course_count_normal));
		AbsListView list = a.findViewById(R.id.googlecardslv_systematic);
		assertTrue(row(list, 1).startsWith("网络基础与TCP/IP|"));
		shadowOf(list).performItemClick(1);
		assertEquals("128", started(a).getStringExtra("id"));

		a.findViewById(R.id.bt_addcart).performClick();
		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.bt_addcart).performClick();
		// The second add is refused because the package is already in the cart, so only one row
		// exists.
		assertEquals("加入购物车失败", ShadowToast.getTextOfLatestToast());
		assertEquals("b|211|599.0|2", cart("1003", "网络工程师"));

		Intent buy = buy(a, "网络工程师|599.0|211|b|normal");
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, buy).setup().get();
		WebView cashier = pay.findViewById(R.id.wv_pay);
		waitFor(() -> cashier.getUrl() != null);
		assertTrue(cashier.getUrl().startsWith("https://pay.coursepay.example/"));
		// The regex keeps only the orderCode value, so "...?orderCode=X&..." gives X; a URL
		// without orderCode would be passed on unchanged.
		localserver.TestBilling.payOrder(cashier.getUrl().replaceAll(".*orderCode=([^&]*).*", "$1"));
		// Hands back result code 10 with an empty intent; the package is now paid on the server,
		// so the screen switches to its paid layout.
		shadowOf(a).receiveResult(buy, 10, new Intent());
		waitFor(() -> shown(a, R.id.layout_state_payed));
		assertEquals("¥599.0", text(a, R.id.tv_price_payed));
		assertTrue(!shown(a, R.id.layout_state_normal));
	}

	@Test
	public void saleListOpensASale() {
		LimitMoreActivity a = fromHome("view=favmore", LimitMoreActivity.class);
		AbsListView list = a.findViewById(R.id.googlecardslv_limit_more);
		// The sale list holds 3 sales; its row joins title, price, old price and expiry.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("春季编程特惠|¥199.0|¥446.0|到期：2030-12-31 23:59:59|", row(list, 0));
		shadowOf(list).performItemClick(2);
		LimitActivity sale = next(a, LimitActivity.class);
		waitFor(() -> "设计入门礼包".equals(text(sale, R.id.tv_limit_title)));
	}

	@Test
	public void saleDetailForAVipWithCartAndBuy() {
		login("vipuser", "vip888");
		LimitActivity a = open(LimitActivity.class, "id", "302");
		// For a VIP user the sale shows its VIP layout.
		waitFor(() -> shown(a, R.id.layout_state_vip));
		assertEquals("办公效率套餐", text(a, R.id.tv_content_title));
		assertEquals("¥69.0", text(a, R.id.tv_price));
		assertEquals("¥108.0", text(a, R.id.tv_old_price));
		// The remaining time reads as days, hours and minutes; the text is passed as the failure
		// message.
		assertTrue(text(a, R.id.tv_over_time), text(a, R.id.tv_over_time).matches("\\d+天\\d+小时\\d+分"));
		assertEquals("Excel、PPT与计算机二级一次掌握", text(a, R.id.tv_desc));
		assertTrue(((ImageView) a.findViewById(R.id.iv_limit_title)).getDrawable() != null);
		AbsListView list = a.findViewById(R.id.lvfsv_limit);
		assertEquals("PPT演示设计|讲师：|郑丽|学员：|3110|", row(list, 1));
		shadowOf(list).performItemClick(1);
		assertEquals("119", started(a).getStringExtra("id"));

		a.findViewById(R.id.bt_addshopcart).performClick();
		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
		// The cart stores the price this user sees, 69.0, and a course count of 3.
		assertEquals("c|302|69.0|3", cart("1002", "办公效率套餐"));
		a.findViewById(R.id.ibt_toshopcart).performClick();
		assertEquals(ShopCartActivity.class.getName(), started(a).getComponent().getClassName());
		buy(a, "办公效率套餐|69.0|302|c|normal");
	}

	@Test
	public void shareHandsPackageAndSaleToTheChooser() {
		SystematicActivity p = open(SystematicActivity.class, "tag", "205");
		waitFor(() -> shown(p, R.id.layout_state_normal));
		p.findViewById(R.id.ibt_share).performClick();
		// The share button starts a chooser whose wrapped send intent carries the data.
		Intent send = started(p).getParcelableExtra(Intent.EXTRA_INTENT);
		// A package share's text is its title, a newline and the full-site address.
		assertEquals("UI设计师|UI设计师\nhttp://www.courses.example/performance/list-205|http://m.courses.example/gangwei-2/setMeal-205",
				send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT) + "|" + send.getStringExtra("url"));
		assertEquals("http://vimg.videosite.example/tcfiles/205/205_182_152.jpg", send.getStringExtra("imageUrl"));

		LimitActivity s = open(LimitActivity.class, "id", "301");
		waitFor(() -> shown(s, R.id.layout_state_normal));
		s.findViewById(R.id.ibt_share).performClick();
		Intent chooser = started(s);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("春季编程特惠|http://www.courses.example/springsale/301.html|http://m.courses.example/springsale/301.html",
				send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra("titleUrl") + "|" + send.getStringExtra("url"));
		assertTrue(send.getStringExtra("imageUrl").endsWith("/sale301_480_345.jpg"));
	}
	@Test
	public void withoutLoginBuyCartAndCartButtonAskToLogIn() {
		SystematicActivity p = open(SystematicActivity.class, "tag", "201");
		waitFor(() -> shown(p, R.id.layout_state_normal));
		p.findViewById(R.id.bt_buy).performClick();
		// Buying without a login starts the login screen for a result with request code 9 and
		// toasts "请先登录".
		assertEquals(9, shadowOf(p).getNextStartedActivityForResult().requestCode);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.bt_addcart).performClick();
		assertEquals(LoginActivity.class.getName(), started(p).getComponent().getClassName());
		LimitActivity s = open(LimitActivity.class, "id", "303");
		waitFor(() -> shown(s, R.id.layout_state_normal));
		s.findViewById(R.id.ibt_toshopcart).performClick();
		assertEquals(LoginActivity.class.getName(), started(s).getComponent().getClassName());
		s.findViewById(R.id.bt_addshopcart).performClick();
		assertEquals(LoginActivity.class.getName(), started(s).getComponent().getClassName());
		// None of the refused adds wrote a cart row.
		assertEquals(0, new DbHelper<POCart>(app).queryForAll(POCart.class).size());
	}

	@Test
	public void expiredSessionAsksToLogInAgain() {
		localserver.Store.expireSession(login("student", "123456"));
		SystematicActivity p = open(SystematicActivity.class, "tag", "202");
		// Opening a package checks the user's viewing rights with the server; an expired session
		// starts login for a result and clears is_login.
		waitFor(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
		assertEquals(9, shadowOf(p).getNextStartedActivityForResult().requestCode);
		assertEquals("获取观看权限失败，请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(!prefs.loadBoolean("is_login"));

		String key = login("student", "123456");
		LimitActivity s = open(LimitActivity.class, "id", "301");
		waitFor(() -> shown(s, R.id.layout_state_normal));
		// The session is expired only after the sale has loaded, so the buy tap is what finds it.
		localserver.Store.expireSession(key);
		s.findViewById(R.id.bt_buy).performClick();
		waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(!prefs.loadBoolean("is_login"));
	}

	@Test
	public void withoutNetworkNothingIsFetched() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		SystematicHomeActivity home = Robolectric.buildActivity(SystematicHomeActivity.class).setup().get();
		home.findViewById(R.id.tv_tab_combo).performClick();
		SystematicActivity p = open(SystematicActivity.class, "tag", "201");
		LimitActivity s = open(LimitActivity.class, "id", "301");
		LimitMoreActivity more = Robolectric.buildActivity(LimitMoreActivity.class).setup().get();
		SystematicListActivity list = open(SystematicListActivity.class, "id", "1");
		// Six loads are started here (the home screen, its combo tab and the four screens opened
		// after it), and six no-network toasts are expected.
		waitFor(() -> ShadowToast.shownToastCount() == 6);
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
		// None of the screens shows a progress bar or content after the refused loads.
		assertTrue(!shown(p, R.id.pb_systematic) && !shown(s, R.id.layout_limit_content) && !shown(more, R.id.pb_limit_more));
	}
}
