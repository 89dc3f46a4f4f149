/*
 * A SimpleAdapter that binds each map's "name" value into tv_name of the combo item layout; other
 * keys are ignored.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下拉菜单的分类列表，每行显示 "name"
 */
public class AskComboPopupAdapter extends SimpleAdapter {

	public AskComboPopupAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		super(context, data, R.layout.activity_ask_combo_item, new String[] { "name" }, new int[] { R.id.tv_name });
	}
}
