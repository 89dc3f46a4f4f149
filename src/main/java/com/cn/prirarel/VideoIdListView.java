/*
 * A list row with single-line black video id text on the left and an icon at the right edge, both
 * vertically centered. The icon is sized by ParamsUtil.dpToPx(context, 25), and the row's minimum
 * height comes from ParamsUtil.dpToPx(context, 48).
 */
package com.cn.prirarel;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.player.ParamsUtil;

public class VideoIdListView extends RelativeLayout {
	private TextView videoIdView;
	private ImageView imageView;
	/**
	 * Fixed id set on the text view; every row gets the same value.
	 */
	private final int VIDEOIDVIEW_ID = 5000001;
	
	public VideoIdListView(Context context, String videoIdViewT,
			int image_resource) {
		super(context);
		videoIdView = new TextView(context);
		videoIdView.setText(videoIdViewT);
		videoIdView.setId(VIDEOIDVIEW_ID);
		videoIdView.setTextSize(16);
		videoIdView.setTextColor(Color.BLACK);
		videoIdView.setPadding(0, 10, 0, 0);
		videoIdView.setSingleLine();
		imageView = new ImageView(context);
		imageView.setImageResource(image_resource);
		imageView.setPadding(0, 10, 10, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		addView(videoIdView, params);
		RelativeLayout.LayoutParams params_image = new RelativeLayout.LayoutParams(
				ParamsUtil.dpToPx(context, 25), ParamsUtil.dpToPx(context, 25));
		params_image.addRule(ALIGN_PARENT_RIGHT);
		params_image.addRule(CENTER_VERTICAL);
		addView(imageView, params_image);
		setMinimumHeight(ParamsUtil.dpToPx(context, 48));
		// These values, like the child paddings above, are raw pixels, unlike the sizes passed
		// through ParamsUtil.dpToPx.
		setPadding(10, 10, 10, 10);
	}
}
