package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;


import com.cn.configdata.SharedPreferencesInfo;
import com.cn.update.UserInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Base of the job tests: the app under Robolectric, against the local server that surefire's listener starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected final SharedPreferencesInfo prefs = new SharedPreferencesInfo(app);

	/** Runs the main looper, where the screens' worker threads post their results, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not reached");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Logs a listed user in as the login screen does: the SSO page's answer gives the session key, then the app's own
	 * UserInfo stores the user. Returns the session key.
	 */
	protected String login(String user, String password) {
		String title = Browser.post("http://sso.example/login.aspx?t=c", "username", user, "password", password).title;
		assertEquals("OK", title.substring(0, 2));
		String key = title.substring(3);
		prefs.saveString("token", key);
		prefs.saveBoolean("is_login", true);
		int[] done = {-1};
		new UserInfo(app, key, new Handler(Looper.getMainLooper(), m -> {
			done[0] = m.what;
			return true;
		})).getuserInfoBack();
		waitFor(() -> done[0] >= 0);
		return key;
	}

	/** A scroll that stops with the list's last row in sight, then the 1 s the list screens wait before the next page. */
	protected static void scrollToEnd(AbsListView list) {
		AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
		int n = list.getAdapter().getCount();
		l.onScroll(list, 0, n, n);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The activity that {@code from} started last, checked for its class, then created and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** The intent of the activity that {@code from} started last, checked for its class. */
	protected static Intent started(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The main screen, launched as Welcome launches it. */
	protected static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("is_login", false)).setup().get();
	}

	/** Waits for a shown dialog that holds the given view. */
	protected static Dialog dialog(int viewId) {
		Dialog[] found = {null};
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(viewId) != null)
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}
}
