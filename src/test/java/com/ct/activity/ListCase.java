package com.ct.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

/** Base of the list screens' tests: a row's texts, a link of the home page. */
public abstract class ListCase extends AppCase {

	/** The texts of a list row as the adapter draws it, each followed by '|'. */
	static String row(AbsListView list, int position) {
		StringBuilder out = new StringBuilder();
		texts(list.getAdapter().getView(position, null, list), out);
		return out.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('|');
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** The home page's link whose address holds the given text, tapped: the screen the home page opens. */
	static <T extends Activity> T fromHome(String view, Class<T> type) {
		MainActivity main = main();
		WebView home = main.findViewById(R.id.wv_home);
		waitFor(() -> home.getUrl() != null);
		Browser.click(home, Browser.open(home).link(view));
		return next(main, type);
	}
}
