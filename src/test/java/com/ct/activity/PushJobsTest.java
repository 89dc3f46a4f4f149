/*
 * Tests that deliver push broadcasts to the app's receiver and check what it stores, logs and
 * opens, and that drive the message centre, PushActivity, through its pages. push sends each
 * broadcast only to this app's package and then idles the main looper, so the receiver has
 * finished before any assertion runs. messages builds the centre from a given intent and waits for
 * its first page of 4 rows. row reads four fixed TextViews of a row, and tap clicks a row with a
 * freshly built view.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.zenvatro.SQLiteHelperOrm;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Push messages through MessageReceiver (the push stand-in's broadcasts) and the message centre (PushActivity). */
public class PushJobsTest extends AppCase {

	private void push(String action, Intent extras) {
		// setPackage limits delivery to this app's receivers; the action is the fixed prefix plus
		// the event name.
		app.sendBroadcast(extras.setAction("com.tencent.android.tpush.action." + action).setPackage(app.getPackageName()));
		// Idling runs the receiver before the test reads the database, log or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message centre started by the intent (the My tab's has no extras), its first page loaded. */
	private static PushActivity messages(Intent intent) {
		PushActivity a = Robolectric.buildActivity(PushActivity.class, intent).setup().get();
		waitFor(() -> list(a).getAdapter().getCount() == 4);
		return a;
	}

	private static ListView list(PushActivity a) {
		return a.findViewById(R.id.googlecardslv_push);
	}

	private static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		StringBuilder out = new StringBuilder();
		for (int id : new int[] { R.id.tv_date, R.id.tv_title, R.id.tv_time, R.id.tv_content })
			out.append(((TextView) v.findViewById(id)).getText()).append('|');
		return out.toString();
	}

	private static void tap(ListView list, int position) {
		// A freshly built row is passed as the clicked view, so a listener that reads the view
		// gets one with the row's data.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aShownPushIsStoredAndATextMessageLogged() {
		push("PUSH_MESSAGE", new Intent().putExtra("type", "notification").putExtra("msg_id", 9001L).putExtra("title", "新课上线")
				.putExtra("content", "Android网络编程已上线").putExtra("notification_action_type", 1).putExtra("activity", "com.ct.activity.Welcome"));
		SQLiteHelperOrm db = new SQLiteHelperOrm(app);
		Cursor c = db.getReadableDatabase().rawQuery("select msg_id, title, content, notificationActionType, activity, update_time from notification", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("9001|新课上线|Android网络编程已上线|1|com.ct.activity.Welcome", c.getLong(0) + "|" + c.getString(1) + "|"
				+ c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(4));
		// update_time starts with today's date in yyyy-MM-dd form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), c.getString(5).substring(0, 10));
		db.close();
		// Index 1 because index 0 is the broadcast the test itself sent; the receiver then asks
		// lists to refresh.
		assertEquals("com.qq.xgdemo.activity.UPDATE_LISTVIEW", shadowOf(app).getBroadcastIntents().get(1).getAction());

		push("PUSH_MESSAGE", new Intent().putExtra("type", "text").putExtra("title", "t").putExtra("content", "c")
				.putExtra("custom_content", "{\"key\":\"v42\"}"));
		// A text message's custom_content JSON is parsed and its "key" value logged.
		assertEquals("get custom value:v42", ShadowLog.getLogsForTag("TPushReceiver").get(0).msg);
	}

	@Test
	public void aTappedPushOpensItsTargetInANewTask() {
		// Each entry is the "to" value, the screen it opens, the extra to check and its value; a
		// null extra name means only the screen and the flag are checked.
		Object[][] targets = { { "course", DetailActivity.class, "id", "101" }, { "combo", SystematicActivity.class, "tag", "201" },
				{ "fav", LimitActivity.class, "id", "301" }, { "web", WebViewActivity.class, "url", "http://m.videoapp.example/main-indexapp.htm" },
				{ "search", SearchDetailActivity.class, "key", "Java" }, { "hot", SideslipHotActivity.class, null, "0" },
				{ "new", SideslipNewActivity.class, null, "0" }, { "freevoid", FreeMoreActivity.class, null, "0" },
				{ "combohome", SystematicHomeActivity.class, null, "0" }, { "favlist", LimitMoreActivity.class, null, "0" },
				{ "main", MainActivity.class, null, "0" }, { "asknew", AskHomeActivity.class, "to", "new" },
				{ "askdetail", AskDetailActivity.class, "id", "501" } };
		for (Object[] t : targets) {
			push("FEEDBACK", new Intent().putExtra("type", "clicked").putExtra("action_type", 0L)
					.putExtra("custom_content", "{\"to\":\"" + t[0] + "\",\"id\":\"" + t[3] + "\"}"));
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) t[1]).getName(), opened.getComponent().getClassName());
			// A screen started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, since that
			// context is not an activity.
			assertTrue(t[0].toString(), (opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			if (t[2] != null)
				assertEquals(t[3], opened.getStringExtra(t[2].toString()));
		}
	}

	@Test
	public void messageCentreListsPastPushesPageByPageAndATapOpensTheTarget() {
		PushActivity a = messages(new Intent(app, PushActivity.class));
		ListView list = list(a);
		assertEquals("2015年05月21日|欢迎回来|2015年05月21日  09:00|首页有新的推荐|", row(list, 0));
		assertEquals("2015年05月20日|新课上线|2015年05月20日  09:00|Android网络编程已上线|", row(list, 1));
		scrollToEnd(list);
		// The second page adds 3 rows, for 7 in all.
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals("2015年04月28日|热门课程|2015年04月28日  10:00|本周最热课程|", row(list, 6));
		scrollToEnd(list);
		// A third scroll finds no more data, toasts "已全部加载" and leaves the count at 7.
		waitFor(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(7, list.getAdapter().getCount());
		tap(list, 1);
		assertEquals("113", next(a, DetailActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void mainInTheMessageCentreReturnsToTheHomeTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_my).performClick();
		waitFor(() -> main.findViewById(R.id.ibt_my_push) != null);
		// now_flag is a static field shared by the whole app: 3 while the My tab is shown.
		assertEquals(3, FragmentMain.now_flag);
		main.findViewById(R.id.ibt_my_push).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		PushActivity a = messages(started);
		// Row 0's target is the main screen, so the centre finishes instead of starting a new
		// screen.
		tap(list(a), 0);
		assertTrue(a.isFinishing());
		shadowOf(main).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		// The centre's result makes MainActivity switch back to tab 1 and select the home button.
		assertEquals(1, FragmentMain.now_flag);
		assertTrue(main.findViewById(R.id.bt_home).isSelected());
	}

	@Test
	public void withoutNetworkTheMessageCentreLoadsNothing() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		PushActivity a = Robolectric.buildActivity(PushActivity.class).setup().get();
		waitFor(() -> "网络不可用，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list(a).getAdapter().getCount());
		// Only VISIBLE is ruled out, so the progress bar may be GONE or INVISIBLE.
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.pb_push).getVisibility());
	}
}
