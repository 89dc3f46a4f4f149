/*
 * Binds each category map's icon bitmap and name into the category row layout through
 * MapListAdapter.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 问答首页的分类：图标（"img"，已下载的 Bitmap，下载失败时为 null）和名称
 */
public class AskHomeAdapter extends MapListAdapter<Object> {

	public AskHomeAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super(context, data, R.layout.activity_ask_fenlei_item);
	}

	@Override
	void bind(View view, HashMap<String, Object> row, int position) {
		((ImageView) view.findViewById(R.id.iv_img)).setImageBitmap((Bitmap) row.get("img"));
		// name must be non-null, since toString is called on it.
		setText(view, R.id.tv_title_fenlei, row.get("name").toString());
	}
}
