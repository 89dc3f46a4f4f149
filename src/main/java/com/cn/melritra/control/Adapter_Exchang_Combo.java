/*
 * Reuses Adapter_GridView and points its id and title lookups at the jobPosId and name keys by
 * overwriting inherited fields.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

/**
 * 可兑换系统班的网格（行来自 ys.jobPosition.list：jobPosId、name、imgPath），最多选 count 个
 */
public class Adapter_Exchang_Combo extends Adapter_GridView {

	public Adapter_Exchang_Combo(Context context, List<HashMap<String, Object>> datas, int image_width, int image_height, int count, Handler handler) {
		super(context, datas, image_width, image_height, count, handler);
		// These are assigned after super returns, so anything the parent constructor does with the
		// keys still sees the parent's values.
		idKey = "jobPosId";
		titleKey = "name";
	}
}
