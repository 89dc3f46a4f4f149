/*
 * Shows course cards. Each row map is bound into an inflated card layout, and recycled rows are
 * reused through a ViewHolder stored as the view's tag. The image view is handed to the inherited
 * setImageSize and loadImage.
 */
package com.cn.dalrotor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程卡片：图片、标题、讲师和学员数（键 title、teacher、student、path）
 */
public class TeacherStudentAdapter extends PriceEndtimeAdapter {

	public TeacherStudentAdapter(Context context, ArrayList<HashMap<String, String>> data, int image_width, int image_height) {
		super(context, data, image_width, image_height);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.googlecards_item_01, parent, false);
			holder = new ViewHolder(convertView);
			// setImageSize is called only when a row is inflated; recycled rows skip it.
			setImageSize(holder.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// data and mContext come from PriceEndtimeAdapter. A missing key gives setText a null,
		// which leaves that text view empty.
		HashMap<String, String> row = data.get(position);
		holder.title.setText(row.get("title"));
		holder.teacher.setText(row.get("teacher"));
		holder.student.setText(row.get("student"));
		loadImage(holder.image, row.get("path"));
		return convertView;
	}

	/**
	 * Holds the four view lookups so that binding a recycled row needs no findViewById calls.
	 */
	private static class ViewHolder {
		final TextView title, teacher, student;
		final ImageView image;

		ViewHolder(View row) {
			title = (TextView) row.findViewById(R.id.tv_title);
			teacher = (TextView) row.findViewById(R.id.tv_teacher);
			student = (TextView) row.findViewById(R.id.tv_student);
			image = (ImageView) row.findViewById(R.id.iv_imageview);
		}
	}
}
