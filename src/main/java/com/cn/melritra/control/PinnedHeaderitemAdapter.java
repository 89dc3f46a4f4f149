/*
 * Lists the items of one section map, where item i's fields sit under keys suffixed with i, such
 * as item_title0, item_time0 and item_bitmap0. Each row's checkbox shows and toggles the
 * HistoryMessage at the same index of the shared checkstate list. The static
 * HistoryActivity.is_show_checkbox decides whether checkboxes are visible. A toggle updates
 * HistoryActivity.selected_count and sends what 3 to the handler.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.HistoryActivity;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PinnedHeaderitemAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	HashMap<String, Object> data;
	private AsyncBitmapLoader asyncLoader=new AsyncBitmapLoader();
	private int image_width;
	private int image_height;
	private Handler handler;
	/**
	 * Owned by PinnedHeaderAdapterMy; this adapter only reads and flips its entries.
	 */
	private ArrayList<HistoryMessage> checkstate;
	
	public PinnedHeaderitemAdapter(Context context,HashMap<String, Object> data,int image_width,int image_height,Handler handler,ArrayList<HistoryMessage> checkstate) {
		super();
		this.inflater=LayoutInflater.from(context);
		this.data=data;
		this.image_width=image_width;
		this.image_height=image_height;
		this.handler=handler;
		this.checkstate=checkstate;
	}
	/**
	 * The row count comes from item_size in the section map, not from checkstate's size.
	 */
	public int getCount() {
		return Integer.parseInt(data.get("item_size").toString());
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	private static class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
		TextView tv_item_title;
		TextView tv_item_time;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.activity_history_item_item, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.checkbox = (CheckBox) view
					.findViewById(R.id.cb_collect);
			viewHolder.tv_item_title = (TextView) view.findViewById(R.id.item_title);
			viewHolder.tv_item_time = (TextView) view.findViewById(R.id.item_time);
			view.setTag(viewHolder);
			// The image size is set once, when the row is inflated, and recycled rows keep it.
			viewHolder.imageview=(ImageView)view.findViewById(R.id.iv_imageview);
			ViewGroup.LayoutParams layoutParams = viewHolder.imageview.getLayoutParams();
			layoutParams.width = image_width;
			layoutParams.height = image_height;
			viewHolder.imageview.setLayoutParams(layoutParams);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		if(HistoryActivity.is_show_checkbox){
			viewHolder.checkbox.setVisibility(View.VISIBLE);
		}else{
			viewHolder.checkbox.setVisibility(View.GONE);
		}
		// Rows past the end of checkstate get no flag binding or click listener here.
		if(position<checkstate.size()){
			final HistoryMessage msg=checkstate.get(position);
			viewHolder.checkbox.setChecked(msg.is_check);
			viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The model flag is toggled instead of reading the checkbox; the CheckBox has
					// already flipped its own checked state on click, so no rebind is needed to
					// show it.
					if(msg.is_check){
						msg.is_check=false;
						HistoryActivity.selected_count--;
					}else{
						msg.is_check=true;
						HistoryActivity.selected_count++;
					}
					Message msghandler=new Message();
					msghandler.what=3;
					handler.sendMessage(msghandler);
				}
			});
		}
		// Values are fetched by position-suffixed keys, so position 4 reads item_title4, and the
		// bitmap entry is cast directly.
		viewHolder.tv_item_title.setText(data.get("item_title"+position).toString());
		viewHolder.tv_item_time.setText(data.get("item_time"+position).toString());
		viewHolder.imageview.setImageBitmap((Bitmap)data.get("item_bitmap"+position));
		return view;
	}
}
