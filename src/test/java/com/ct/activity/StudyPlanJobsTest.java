/*
 * Robolectric tests for the course study plan screen: listing a course's videos with the progress
 * saved in prefs under "progress" plus the video id, switching between list and grid, starting the
 * player, awarding points when the course is finished, and recovering from a failed play-access
 * check through the login screen. plan opens the screen as a purchased course and waits for
 * loading to end; loading finds the screen's own spinner by position because the rows reuse its
 * id. The player's return is simulated with receiveResult, which calls the screen's
 * onActivityResult.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.melritra.control.HoloCircularProgressBar;
import com.cn.welrolor.PODownload;
import com.cn.zenvatro.DbHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The course study plan: its videos and progress, playing, points for finishing, re-login on access failure. */
public class StudyPlanJobsTest extends AppCase {

	/** Opened as the purchased list opens it; returns once the list is shown and play access is checked. */
	private ScheduledPlanActivity plan(String id, String title) {
		// free=false opens the plan as a bought course, so the play-access check runs during
		// loading.
		ScheduledPlanActivity p = Robolectric.buildActivity(ScheduledPlanActivity.class, new Intent(app, ScheduledPlanActivity.class)
				.putExtra("id", id).putExtra("free", false).putExtra("title", title)).setup().get();
		waitFor(() -> !loading(p));
		return p;
	}

	/** The screen's spinner (the rows' progress bars share its id). */
	private static boolean loading(ScheduledPlanActivity p) {
		// The spinner is taken as the last child of the grid's parent frame, since a lookup by id
		// could return a row's progress bar.
		ViewGroup frame = (ViewGroup) p.findViewById(R.id.gv_scheduledplan).getParent();
		return frame.getChildAt(frame.getChildCount() - 1).getVisibility() == View.VISIBLE;
	}

	private static String cell(ListView list, int i, int id) {
		// Builds a fresh row view from the adapter and reads one TextView from it.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Consumes the next recorded start and requires it to be the player; throws if nothing was
	 * started.
	 */
	private static Intent played(ScheduledPlanActivity p) {
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(MediaPlayActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void planShowsVideosProgressAndRingInListOrGrid() {
		login("student", "123456");
		prefs.saveInt("progresscc10101", 100);
		prefs.saveInt("progresscc10102", 50);
		ScheduledPlanActivity p = plan("101", "Java编程入门");
		ListView list = p.findViewById(R.id.googlecardslv_scheduledplan);
		assertEquals(4, list.getAdapter().getCount());// 新手指导不在其中
		assertEquals("第1讲 课程介绍", cell(list, 0, R.id.tv_title));
		// Progress 100 shows as the finished label, other values as a percentage, and no saved
		// value as 0%.
		assertEquals("看完", cell(list, 0, R.id.tv_schedule));
		assertEquals("50%", cell(list, 1, R.id.tv_schedule));
		assertEquals("0%", cell(list, 3, R.id.tv_schedule));
		// Lets the progress ring's animation run to its end before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Overall progress is the sum over the total possible: (100 + 50 + 0 + 0) / (4 × 100) =
		// 0.375.
		assertEquals(150f / 400, ((HoloCircularProgressBar) p.findViewById(R.id.hcpb)).getProgress(), 0.001);
		GridView grid = p.findViewById(R.id.gv_scheduledplan);
		p.findViewById(R.id.ibt_style).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		View second = grid.getAdapter().getView(1, null, grid);
		// Grid cells number episodes from 1, so index 1 shows 2.
		assertEquals("2", ((TextView) second.findViewById(R.id.bt_count)).getText().toString());
		assertEquals("50%", ((TextView) second.findViewById(R.id.tv_schedule)).getText().toString());
	}

	@Test
	public void tapPlaysAfterTheAccessCheckAndTheNextEpisodeFollows() {
		login("student", "123456");
		PODownload done = new PODownload();
		done.videoId = "cc10102";
		// Status 400 marks this video as downloaded, so it plays from local storage.
		done.status = 400;
		new DbHelper<PODownload>(app).create(done);
		ScheduledPlanActivity p = plan("101", "Java编程入门");
		ListView list = p.findViewById(R.id.googlecardslv_scheduledplan);
		shadowOf(list).performItemClick(1);
		Intent i = played(p);
		assertEquals("101", i.getStringExtra("id"));
		assertEquals(1, i.getIntExtra("position", -1));
		assertEquals("cc10102", i.getStringExtra("videoId"));
		assertEquals("第2讲 基础概念", i.getStringExtra("videoTitle"));
		assertTrue(i.getBooleanExtra("isLocalPlay", false));
		GridView grid = p.findViewById(R.id.gv_scheduledplan);
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.bt_count).performClick();
		// Runs the work posted by the cell tap before the player start is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent cell = played(p);
		assertEquals("http://srt.videosite.example/files/1013/1013.srt", cell.getStringExtra("videourl"));
		assertFalse(cell.getBooleanExtra("isLocalPlay", true));
		// 播放页面看完第3集并返回下一集的位置
		prefs.saveInt("progresscc10103", 100);
		prefs.saveString("course101", "cc10103");
		// Delivers onActivityResult with the cell's request, result code 3 and no data.
		shadowOf(p).receiveResult(cell, 3, null);
		assertEquals("开始播放下一集", ShadowToast.getTextOfLatestToast());
		Intent next = played(p);
		assertEquals(3, next.getIntExtra("position", -1));
		assertEquals("cc10104", next.getStringExtra("videoId"));
		shadowOf(Looper.getMainLooper()).idle();
		// The returned progress is shown for the third row once the list is redrawn.
		assertEquals("看完", cell(list, 2, R.id.tv_schedule));
	}

	@Test
	public void finishingTheCourseAddsPointsOnce() {
		login("vipuser", "vip888");
		// Points are stored as a string in the userfen pref, so they are parsed for arithmetic.
		long fen = Long.parseLong(prefs.loadString("userfen"));
		for (String v : new String[] { "cc11001", "cc11002", "cc11003" })
			prefs.saveInt("progress" + v, 100);
		// The last video is left at 97, not 100; the test expects the course to count as finished
		// all the same.
		prefs.saveInt("progresscc11004", 97);
		ScheduledPlanActivity p = plan("110", "JavaScript进阶");
		shadowOf((ListView) p.findViewById(R.id.googlecardslv_scheduledplan)).performItemClick(3);
		Intent player = played(p);
		// Returning from the player triggers the completion check that awards the points.
		shadowOf(p).receiveResult(player, 0, null);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("学完本课，获得10Y币", ((TextView) d.findViewById(R.id.tv_desc_alertdialog)).getText().toString());
		assertEquals(fen + 10, Long.parseLong(prefs.loadString("userfen")));
		d.findViewById(R.id.bt_one_alertdialog).performClick();
		// A second return must not award again: after reloading, the total is unchanged and the
		// closed dialog is still the latest.
		shadowOf(p).receiveResult(player, 0, null);
		waitFor(() -> !loading(p));
		assertEquals(fen + 10, Long.parseLong(prefs.loadString("userfen")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void accessFailureOpensLoginAndChecksAgainAfterIt() {
		localserver.Store.expireSession(login("student", "123456"));
		ScheduledPlanActivity p = plan("101", "Java编程入门");
		// The failed check toasts, clears the is_login pref and opens the login screen.
		assertEquals("获取观看权限失败，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.loadBoolean("is_login"));
		Intent toLogin = shadowOf(p).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Logs in again before the return from login, so the repeated check finds a valid session.
		login("student", "123456");
		shadowOf(p).receiveResult(toLogin, 0, null);
		waitFor(() -> !loading(p));
		shadowOf((ListView) p.findViewById(R.id.googlecardslv_scheduledplan)).performItemClick(0);
		assertEquals("cc10101", played(p).getStringExtra("videoId"));
	}

	@Test
	public void secondAccessFailureOnlyToasts() {
		localserver.Store.expireSession(login("student", "123456"));
		ScheduledPlanActivity p = plan("101", "Java编程入门");
		Intent toLogin = shadowOf(p).getNextStartedActivity();
		shadowOf(p).receiveResult(toLogin, 0, null);// 未登录就返回
		// With the session still expired, the repeated check only toasts and opens no second login
		// screen.
		waitFor(() -> "获取观看权限失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(p).getNextStartedActivity());
		shadowOf((ListView) p.findViewById(R.id.googlecardslv_scheduledplan)).performItemClick(0);
		// Tapping a video with no access gives the session toast and starts nothing.
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void planWithoutNetworkOrVideos() {
		login("student", "123456");
		Robolectric.buildActivity(ScheduledPlanActivity.class,
				new Intent(app, ScheduledPlanActivity.class).putExtra("id", "999").putExtra("title", "")).setup();
		// Course 999 has no videos, so loading the list fails with a toast.
		waitFor(() -> "获取视频列表失败".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ScheduledPlanActivity.class,
				new Intent(app, ScheduledPlanActivity.class).putExtra("id", "101").putExtra("title", "")).setup();
		// Offline, the toast is shown during setup, so no wait is needed.
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
	}
}
