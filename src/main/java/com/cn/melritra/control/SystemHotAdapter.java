/*
 * Binds each system-class card and loads its image through AsyncBitmapLoader. A bitmap returned at
 * once is shown immediately; otherwise the placeholder shows until imageLoad delivers one.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 系统班（职位套餐）格子：图片、名称、课程数、价格
 */
public class SystemHotAdapter extends MapListAdapter<String> implements AsyncBitmapLoader.ImageCallBack {

	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();

	public SystemHotAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		super(context, data, R.layout.fragment_system_grid_item);
	}

	@Override
	void bind(View view, HashMap<String, String> row, int position) {
		ImageView image = (ImageView) view.findViewById(R.id.iv_system_item);
		// The adapter itself is passed as the callback, so a later load arrives through imageLoad
		// with this ImageView.
		Bitmap bitmap = asyncLoader.loadBitmap(image, row.get("path"), this);
		// 未加载到时先显示占位图，免得复用的格子留着别的图片
		if (bitmap == null) {
			image.setImageResource(R.drawable.videoblank);
		} else {
			image.setImageBitmap(bitmap);
		}
		setText(view, R.id.tv_title, row.get("title"));
		// count and price are shown exactly as stored, with no formatting.
		setText(view, R.id.tv_count, row.get("count"));
		setText(view, R.id.tv_price, row.get("price"));
	}

	@Override
	public void imageLoad(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}
}
