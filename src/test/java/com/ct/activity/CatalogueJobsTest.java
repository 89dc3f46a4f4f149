/*
 * Drives the app's search, search-result, category, hot, new and free-course screens under
 * Robolectric and checks what they show and start. Each test builds an activity, uses waitFor to
 * let its data arrive, then checks list rows, saved preferences, toasts, button labels and the
 * extras of the next started intent. The last two tests cover the no-result, unknown-category and
 * no-network cases.
 */
package com.ct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.melritra.control.KeywordsFlow;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Search, search results, category, hot, new and free course lists. */
public class CatalogueJobsTest extends ListCase {

	@Test
	public void searchShowsHotKeywordsAndOpensResults() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		KeywordsFlow flow = a.findViewById(R.id.kwf_search);
		// The words arrive asynchronously, so nothing is read until all 15 word views exist; only
		// then are the fetched keywords and their modification time expected in preferences.
		waitFor(() -> flow.getChildCount() == 15);
		assertEquals("Java,Python,Android,Excel,Photoshop,英语,会计,Linux,设计模式,面试", prefs.loadString("string_keywords"));
		assertEquals("2015-05-20 10:00:00", prefs.loadString("string_keyword_modified"));
		TextView word = (TextView) flow.getChildAt(3);
		word.performClick();
		// Tapping a word starts the next activity with that word's text as its "key" extra.
		assertEquals(word.getText().toString(), shadowOf(a).getNextStartedActivity().getStringExtra("key"));

		EditText input = a.findViewById(R.id.et_input);
		Button go = a.findViewById(R.id.bt_search);
		// The padded input is expected to reach the results screen trimmed, as "Java".
		input.setText("  Java ");
		assertEquals("搜索", go.getText().toString());
		go.performClick();
		assertEquals("Java", next(a, SearchDetailActivity.class).getIntent().getStringExtra("key"));
	}

	@Test
	public void searchResultsPageAndOpenACourse() {
		SearchDetailActivity a = Robolectric.buildActivity(SearchDetailActivity.class,
				new Intent(app, SearchDetailActivity.class).putExtra("key", "Java")).setup().get();
		ListView list = a.findViewById(R.id.googlecardslv_search_detail);
		// Waiting for exactly three rows also proves the first page has no more than that.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Java", ((TextView) a.findViewById(R.id.tv_title_search_detail)).getText().toString());
		assertEquals("Java编程入门|讲师：|张伟|学员：|3250人学习|", row(list, 0));
		// A scroll past the last row asks for another page; with none left the screen only shows
		// the 已全部加载 toast.
		scrollToEnd(list);
		waitFor(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(list).performItemClick(1);
		// Index 1 is the second row, whose course id is 102.
		assertEquals("102", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
	}
	@Test
	public void drawerCategoryPagesItsCourses() {
		MainActivity main = main();
		main.findViewById(R.id.tv_menu_combo01).performClick();
		SideslipComboActivity a = next(main, SideslipComboActivity.class);
		assertEquals("106", a.getIntent().getStringExtra("id"));
		assertEquals(app.getString(R.string.slidingmenu_president), ((TextView) a.findViewById(R.id.tv_title_combo)).getText().toString());
		ListView list = a.findViewById(R.id.googlecardslv_combo);
		// The first page brings 10 courses and the next scroll adds 2, so row 11 is the last one
		// and a third scroll finds nothing more.
		waitFor(() -> list.getAdapter().getCount() == 10);
		scrollToEnd(list);
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertTrue(row(list, 11).startsWith("设计模式精讲|"));
		scrollToEnd(list);
		waitFor(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(list).performItemClick(11);
		assertEquals("112", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void hotNewAndFreeCourses() {
		MainActivity main = main();
		main.findViewById(R.id.tv_menu_hot).performClick();
		SideslipHotActivity hot = next(main, SideslipHotActivity.class);
		ListView hl = hot.findViewById(R.id.googlecardslv_hot);
		waitFor(() -> hl.getAdapter().getCount() == 10);
		assertTrue(row(hl, 0), row(hl, 0).startsWith("Excel高效办公|"));
		main.findViewById(R.id.tv_menu_new).performClick();
		SideslipNewActivity fresh = next(main, SideslipNewActivity.class);
		ListView nl = fresh.findViewById(R.id.googlecardslv_new);
		waitFor(() -> nl.getAdapter().getCount() == 10);
		assertTrue(row(nl, 0), row(nl, 0).startsWith("项目管理实务|"));
		// The free list is opened from the home page's link whose address contains view=freemore.
		FreeMoreActivity free = fromHome("view=freemore", FreeMoreActivity.class);
		ListView fl = free.findViewById(R.id.googlecardslv_free_more);
		waitFor(() -> fl.getAdapter().getCount() == 8);
		// The clicks come after all three screens are open; each expected id is read from the
		// activity that owns the clicked list.
		shadowOf(hl).performItemClick(0);
		assertEquals("118", shadowOf(hot).getNextStartedActivity().getStringExtra("id"));
		shadowOf(nl).performItemClick(0);
		assertEquals("120", shadowOf(fresh).getNextStartedActivity().getStringExtra("id"));
		shadowOf(fl).performItemClick(0);
		assertEquals("103", shadowOf(free).getNextStartedActivity().getStringExtra("id"));
	}
	@Test
	public void searchRules() {
		// The stored modification time equals the one the first test saved from the server, so the
		// stored keyword "旧词" is expected to stay even though the flow still fills with 15 words.
		prefs.saveString("string_keyword_modified", "2015-05-20 10:00:00");
		prefs.saveString("string_keywords", "旧词");
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		KeywordsFlow flow = a.findViewById(R.id.kwf_search);
		waitFor(() -> flow.getChildCount() == 15);
		assertEquals("旧词", prefs.loadString("string_keywords"));
		EditText input = a.findViewById(R.id.et_input);
		Button go = a.findViewById(R.id.bt_search);
		// Typing and then leaving only spaces turns the button into 取消, and its click finishes the
		// screen without starting another one.
		input.setText("x");
		input.setText("   ");
		assertEquals("取消", go.getText().toString());
		go.performClick();
		assertTrue(a.isFinishing());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		// A key that matches no course shows the no-data layout.
		SearchDetailActivity none = Robolectric.buildActivity(SearchDetailActivity.class,
				new Intent(app, SearchDetailActivity.class).putExtra("key", "没有这门课")).setup().get();
		waitFor(() -> none.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
	}

	@Test
	public void listFailures() {
		// Id 999 names no category, so the failure toast appears and the list stays empty.
		SideslipComboActivity empty = Robolectric.buildActivity(SideslipComboActivity.class,
				new Intent(app, SideslipComboActivity.class).putExtra("id", "999").putExtra("title", "无")).setup().get();
		waitFor(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) empty.findViewById(R.id.googlecardslv_combo)).getAdapter().getCount());

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (Class<? extends Activity> c : List.of(SearchActivity.class, SearchDetailActivity.class, SideslipComboActivity.class,
				SideslipHotActivity.class, SideslipNewActivity.class, FreeMoreActivity.class))
			Robolectric.buildActivity(c).setup();
		// shownToastCount also counts the earlier 获取数据失败 toast, so 7 means six more toasts after
		// it, the last of them the no-network message.
		waitFor(() -> ShadowToast.shownToastCount() == 7);
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
	}
}
