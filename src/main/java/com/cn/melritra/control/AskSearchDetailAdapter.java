/*
 * Binds the title, creation date and answer count from each string row map into the search result
 * layout.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.view.View;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 问题搜索结果：标题、提问日期、回答数
 */
public class AskSearchDetailAdapter extends MapListAdapter<String> {

	public AskSearchDetailAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		super(context, data, R.layout.activity_ask_search_item);
	}

	@Override
	void bind(View view, HashMap<String, String> row, int position) {
		// A missing title or ans_num just shows empty text. created, however, must be present with
		// at least 10 characters, or substring throws.
		setText(view, R.id.tv_title, row.get("title"));
		// created 形如 yyyy-MM-dd HH:mm:ss，只显示日期
		setText(view, R.id.tv_create, row.get("created").substring(0, 10));
		setText(view, R.id.tv_ans, row.get("ans_num"));
	}
}
