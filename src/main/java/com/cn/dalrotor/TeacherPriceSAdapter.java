/*
 * Binds a list of string-map rows into cards with title, teacher, price and picture, plus a
 * checkbox whose visibility the host switches with showCheckBox and hideCheckBox. checkstate holds
 * one flag per row in the same order. Every change to the flags through a row click, checkOne,
 * checkAll or refresh updates selected_count and posts it to the host's Handler as a what = 4
 * message. The adapter works on its own copy of the list, replaced only by refresh.
 */
package com.cn.dalrotor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TeacherPriceSAdapter extends ArrayAdapter<Integer> {

	private Context mContext;
	private Handler handler;
	private int image_width;
	private int image_height;
	private ArrayList<HashMap<String, String>> data = null;
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
	/**
	 * Read on every getView, so showCheckBox and hideCheckBox call notifyDataSetChanged to reach
	 * rows already on screen.
	 */
	private boolean is_show_checkbox = false;
	private ArrayList<MyMessage> checkstate = new ArrayList<MyMessage>();
	/**
	 * Number of checked rows, kept in step with the flags and sent boxed as the message obj.
	 */
	private int selected_count = 0;

	public TeacherPriceSAdapter(Context context, ArrayList<HashMap<String, String>> data, int image_width, int image_height, Handler handler) {
		mContext = context;
		this.data = new ArrayList<HashMap<String, String>>(data);
		this.image_width = image_width;
		this.image_height = image_height;
		this.handler = handler;
		// Row states are built from the argument, whose maps are the same ones held in the copy,
		// so the indexes line up.
		for(int i = 0; i < data.size(); i++) {
			this.checkstate.add(new MyMessage(data.get(i)));
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.googlecards_item_04, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.cb_collect);
			viewHolder.title = (TextView) view.findViewById(R.id.tv_title);
			viewHolder.teacher = (TextView) view.findViewById(R.id.tv_teacher);
			viewHolder.price = (TextView)view.findViewById(R.id.tv_price);
			view.setTag(viewHolder);
			viewHolder.imageView = (ImageView)view.findViewById(R.id.iv_imageview);
			ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
			params.width = image_width;
			params.height = image_height;
			viewHolder.imageView.setLayoutParams(params);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}
		if(is_show_checkbox)
			viewHolder.checkbox.setVisibility(View.VISIBLE);
		else
			viewHolder.checkbox.setVisibility(View.GONE);
		// setChecked fires no OnClickListener, and the listener set next belongs to this row, so a
		// recycled checkbox toggles the current row's MyMessage; a hidden checkbox keeps its
		// state.
		if(position < this.checkstate.size()) {
			final MyMessage msg = this.checkstate.get(position);
			viewHolder.checkbox.setChecked(msg.is_check);
			viewHolder.checkbox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(msg.is_check) {
						msg.is_check = false;
						selected_count--;
					}
					else {
						msg.is_check = true;
						selected_count++;
					}
					// tell the host the new selection count
					Message msghandler = new Message();
					msghandler.what = 4;
					msghandler.obj = selected_count;
					handler.sendMessage(msghandler);
				}				
			});
		}
		// Values reach setText without toString, so a missing key shows empty text instead of
		// throwing.
		viewHolder.title.setText(data.get(position).get("title"));
		viewHolder.teacher.setText(data.get(position).get("teacher"));
		viewHolder.price.setText(data.get(position).get("price"));
		String sppicture = data.get(position).get("path");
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
		return view;
	}

	private static class ViewHolder {
		CheckBox checkbox;
		TextView title;
		TextView teacher;
		TextView price;
		ImageView imageView;
    }
	
	public void checkAll(boolean state) {
		for(MyMessage msg : this.checkstate) {
			msg.is_check = state;
		}
		// All flags were just set to the same state, so the count is the row count of data or
		// zero, not a tally of flags.
		if(state)
			this.selected_count = data.size();
		else
			this.selected_count = 0;
		Message msghandler = new Message();
		msghandler.what = 4;
		msghandler.obj = selected_count;
		handler.sendMessage(msghandler);
		notifyDataSetChanged();
	}
	
	/**
	 * The live list; flag changes made through it do not update selected_count.
	 */
	public ArrayList<MyMessage> getAll() {
		return this.checkstate;
	}
	
	public int getSelectedCount() {
		return this.selected_count;
	}
	
	public void showCheckBox() {
		this.is_show_checkbox = true;
		notifyDataSetChanged();
	}
	
	public void hideCheckBox() {
		this.is_show_checkbox = false;
		notifyDataSetChanged();
	}
	
	/**
	 * Same toggle as the row click listener, plus notifyDataSetChanged so the checkbox is redrawn;
	 * an out-of-range position throws from get.
	 */
	public void checkOne(int position) {
		MyMessage msg = this.checkstate.get(position);
		if(msg.is_check) {
			msg.is_check = false;
			selected_count--;
		}
		else {
			msg.is_check = true;
			selected_count++;
		}
		Message msghandler = new Message();
		msghandler.what = 4;
		msghandler.obj = selected_count;
		handler.sendMessage(msghandler);
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps a copy (the screen fills its list on a worker thread). Sends the zero count before rebuilding, then rebuilds
	 * with all rows unchecked.
	 */
	public void refresh(ArrayList<HashMap<String, String>> data) {
		this.data = new ArrayList<HashMap<String, String>>(data);
		selected_count = 0;
		Message msghandler = new Message();
		msghandler.what = 4;
		msghandler.obj = selected_count;
		handler.sendMessage(msghandler);
		this.checkstate.clear();
		for(int i = 0; i < this.data.size(); i++) {
			this.checkstate.add(new MyMessage(this.data.get(i)));
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Pairs a row's map with its check flag.
	 */
	public class MyMessage
	{
		public HashMap<String, String> hashmap;
		public boolean is_check;
		public MyMessage(HashMap<String, String> hashmap) {
			this.hashmap = hashmap;
		}
	}
}
