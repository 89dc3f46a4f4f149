/*
 * Binds a list of string-map rows into cards whose layout depends on each row's type value.
 * getView picks one of six branches, either loading the row's picture through the shared
 * AsyncBitmapLoader or showing a fixed drawable, and fills or hides the teacher and end-time text
 * pairs. The adapter keeps its own copy of the list, replaced only through refresh, and getCount
 * reports that copy's size.
 */
package com.cn.dalrotor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TeacherEndtimeAdapter extends ArrayAdapter<Integer> {

	private Context mContext;
	private int image_width;
	private int image_height;
	/**
	 * Needs a type and title in every map and, depending on the branch, path, teacher, count and
	 * endtime, since a missing key makes toString throw.
	 */
	private ArrayList<HashMap<String, String>> data = null;
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();

	public TeacherEndtimeAdapter(Context context, ArrayList<HashMap<String, String>> data, int image_width, int image_height) {
		mContext = context;
		// Copies the list so later changes to the caller's list do not show until refresh; the
		// maps themselves are shared.
		this.data = new ArrayList<HashMap<String, String>>(data);
		this.image_width = image_width;
		this.image_height = image_height;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		// Views are looked up and the image sized only on inflation; recycled rows keep that size
		// and reuse the holder from their tag.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.googlecards_item_02, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.tv_cooclecardsitem2_title);
			viewHolder.teacher_label = (TextView)view.findViewById(R.id.tv_teacher_label);
			viewHolder.teacher = (TextView)view.findViewById(R.id.tv_teacher);
			viewHolder.endtime_label = (TextView)view.findViewById(R.id.tv_endtime_label);
			viewHolder.endtime = (TextView)view.findViewById(R.id.tv_endtime);
			viewHolder.imageView = (ImageView)view.findViewById(R.id.iv_imageview);
			ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
			params.width = image_width;
			params.height = image_height;
			viewHolder.imageView.setLayoutParams(params);
			view.setTag(viewHolder);
		}
		else 
			viewHolder = (ViewHolder) view.getTag();
			
		// Type comparison is case-sensitive. A "c" row comes here only when its count parses to 1,
		// and the short-circuit parses count only for "c" rows: type "c" with count "3" falls to
		// the next branch, and a non-numeric count throws.
		if(data.get(position).get("type").equals("a") || (data.get(position).get("type").equals("c") && Integer.parseInt(data.get(position).get("count").toString()) == 1)) {
			String sppicture = data.get(position).get("path").toString();
			// On a null return the videoblank placeholder is shown, and the callback sets the
			// bitmap it is later handed; the other picture branches repeat this pattern.
			Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.imageView, sppicture, new AsyncBitmapLoader.ImageCallBack() {					
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);					
				}
			});
			if(bitmap == null) {
				viewHolder.imageView.setImageResource(R.drawable.videoblank);
			}
			else 
				viewHolder.imageView.setImageBitmap(bitmap);
			
			viewHolder.title.setText(data.get(position).get("title").toString());
			// Every branch sets the gravity and the visibility of all four text views, because a
			// recycled row may come from a branch that hid them or centred the title.
			viewHolder.title.setGravity(Gravity.TOP);
			viewHolder.teacher_label.setVisibility(View.VISIBLE);
			viewHolder.teacher_label.setText(mContext.getResources().getString(R.string.googlecards_item_teacher));
			viewHolder.teacher.setVisibility(View.VISIBLE);
			viewHolder.teacher.setText(data.get(position).get("teacher").toString());
			viewHolder.endtime_label.setVisibility(View.VISIBLE);
			viewHolder.endtime_label.setText(mContext.getResources().getString(R.string.googlecards_item_endtime));
			viewHolder.endtime.setVisibility(View.VISIBLE);
			viewHolder.endtime.setText(data.get(position).get("endtime").toString());
		}
		else if(data.get(position).get("type").equals("b") || data.get(position).get("type").equals("c")) {
			String sppicture = data.get(position).get("path").toString();
			Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.imageView, sppicture, new AsyncBitmapLoader.ImageCallBack() {					
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);					
				}
			});
			if(bitmap == null) {
				viewHolder.imageView.setImageResource(R.drawable.videoblank);
			}
			else 
				viewHolder.imageView.setImageBitmap(bitmap);
						
			viewHolder.title.setText(data.get(position).get("title").toString());
			viewHolder.title.setGravity(Gravity.TOP);
			viewHolder.teacher_label.setVisibility(View.VISIBLE);
			viewHolder.teacher_label.setText(mContext.getResources().getString(R.string.googlecards_item_course));
			viewHolder.teacher.setVisibility(View.VISIBLE);
			viewHolder.teacher.setText(data.get(position).get("count").toString());
			viewHolder.endtime_label.setVisibility(View.VISIBLE);
			viewHolder.endtime_label.setText(mContext.getResources().getString(R.string.googlecards_item_endtime));
			viewHolder.endtime.setVisibility(View.VISIBLE);
			viewHolder.endtime.setText(data.get(position).get("endtime").toString());						
		}
		else if(data.get(position).get("type").equals("free")) {
			// Fixed drawable with no remote picture; forget is called on the image view only here
			// and in the fallback branch, after the drawable is set.
			viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.payedtofree));
			asyncLoader.forget(viewHolder.imageView);
			viewHolder.title.setText(data.get(position).get("title").toString());
			viewHolder.title.setGravity(Gravity.CENTER_VERTICAL);
			viewHolder.teacher_label.setVisibility(View.GONE);
			viewHolder.teacher.setVisibility(View.GONE);
			viewHolder.endtime_label.setVisibility(View.GONE);
			viewHolder.endtime.setVisibility(View.GONE);
		}
		else if(data.get(position).get("type").equals("free_item"))
		{
			String sppicture = data.get(position).get("path").toString();
			Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.imageView, sppicture, new AsyncBitmapLoader.ImageCallBack() {					
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);					
				}
			});
			if(bitmap == null) {
				viewHolder.imageView.setImageResource(R.drawable.videoblank);
			}
			else 
				viewHolder.imageView.setImageBitmap(bitmap);
			// Like the first branch, except that the endtime value sits under the student label.
			viewHolder.title.setText(data.get(position).get("title").toString());
			viewHolder.title.setGravity(Gravity.TOP);
			viewHolder.teacher_label.setVisibility(View.VISIBLE);
			viewHolder.teacher_label.setText(mContext.getResources().getString(R.string.googlecards_item_teacher));
			viewHolder.teacher.setVisibility(View.VISIBLE);
			viewHolder.teacher.setText(data.get(position).get("teacher").toString());
			viewHolder.endtime_label.setVisibility(View.VISIBLE);
			viewHolder.endtime_label.setText(mContext.getResources().getString(R.string.googlecards_item_student));
			viewHolder.endtime.setVisibility(View.VISIBLE);
			viewHolder.endtime.setText(data.get(position).get("endtime").toString());
		}
		else if(data.get(position).get("type").equals("e")) 
		{
			String sppicture = data.get(position).get("path").toString();
			Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.imageView, sppicture, new AsyncBitmapLoader.ImageCallBack() {					
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);					
				}
			});
			if(bitmap == null) {
				viewHolder.imageView.setImageResource(R.drawable.videoblank);
			}
			else 
				viewHolder.imageView.setImageBitmap(bitmap);
			viewHolder.title.setText(data.get(position).get("title").toString());
			// Picture and centred title only, with the four detail views hidden.
			viewHolder.title.setGravity(Gravity.CENTER);
			viewHolder.teacher_label.setVisibility(View.GONE);
			viewHolder.teacher.setVisibility(View.GONE);
			viewHolder.endtime_label.setVisibility(View.GONE);
			viewHolder.endtime.setVisibility(View.GONE);
		}
		else {
			// Any other type, including unknown ones, gets the free layout but with a centred
			// title instead of CENTER_VERTICAL.
			viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.payedtofree));
			asyncLoader.forget(viewHolder.imageView);
			viewHolder.title.setText(data.get(position).get("title").toString());
			viewHolder.title.setGravity(Gravity.CENTER);
			viewHolder.teacher_label.setVisibility(View.GONE);
			viewHolder.teacher.setVisibility(View.GONE);
			viewHolder.endtime_label.setVisibility(View.GONE);
			viewHolder.endtime.setVisibility(View.GONE);
		}
		return view;
	}

	private static class ViewHolder {
		TextView title;
		TextView teacher_label;
		TextView teacher;
		TextView endtime_label;
		TextView endtime;
		ImageView imageView;
    }
	
	/**
	 * Keeps a copy: the screen fills its list on a worker thread, so only this call (main thread) changes what the list shows.
	 */
	public void refresh(ArrayList<HashMap<String, String>> data)
	{
		this.data = new ArrayList<HashMap<String, String>>(data);
		this.notifyDataSetChanged();
	}
}
