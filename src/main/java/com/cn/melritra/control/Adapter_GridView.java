/*
 * Shows a grid of course rows, each with an image loaded asynchronously, a title converted to
 * half-width characters and a tap-to-select toggle. Selection is kept in two places: a MyMessage
 * per row whose is_check flag follows the row's position, and the public mSelectedIds list of
 * course ids. getView consults mSelectedIds last, and that list outlives refreshList. Each tap
 * that changes selection updates both, recolours the row and sends a message to the supplied
 * handler through selectedCheckBox. At most count ids can be selected, and a tap that would go
 * past that shows a toast instead.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ys.util.StringUtil;

public class Adapter_GridView extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<HashMap<String,Object>> datas;
	private int image_width;
	private int image_height;
	/**
	 * Upper limit on mSelectedIds; for count 3 a third selection is accepted, and a fourth tap on
	 * an unselected row only shows the toast.
	 */
	private int count;
	private Context context;
	private Handler handler;
	/**
	 * One entry per row in the same order as datas, rebuilt by the constructor and by refreshList;
	 * is_check starts false, so only mSelectedIds carries selection across a refresh.
	 */
	private ArrayList<MyMessage> checkstate = new ArrayList<MyMessage>();  
	/**
	 * Course ids in the order they were selected; getView and the click handler both read it, and
	 * remove drops only the first matching id.
	 */
	public List<String> mSelectedIds = new LinkedList<String>(); 
	// 异步加载图片类
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
	// 行的 id 与名称的键；Adapter_Exchang_Combo 换成系统班的键
	String idKey = "courseId";
	String titleKey = "title";
	
	public Adapter_GridView(Context context, List<HashMap<String,Object>> datas,int image_width,int image_height,int count,Handler handler) {
		inflater = LayoutInflater.from(context);
		this.datas = datas; 
		this.image_width = image_width;
		this.image_height = image_height;
		this.count = count;
		this.handler = handler;
		this.context = context;
		// datas must be non-null here; each row gets its own MyMessage wrapping the same map the
		// list holds.
		for (int i = 0; i < datas.size(); i++) {
			checkstate.add(new MyMessage(datas.get(i)));
		}
	}

	@Override
	public int getCount() {
		return null == datas ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Map<String,Object> map = new HashMap<String,Object>();
		map = datas.get(position);
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_gridview_exchangcourse,null);
			
			viewHolder = new ViewHolder();
			viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.iv_exchange_course);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title_exchang_course);
			viewHolder.iv_checkbox = (ImageView) convertView.findViewById(R.id.iv_checkbox);
			viewHolder.tv_checktext = (TextView) convertView.findViewById(R.id.tv_checktext);
			viewHolder.ll_item = convertView.findViewById(R.id.ll_item_gridview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MyMessage msg = checkstate.get(position);
		final ViewHolder holder = viewHolder;
		// The row map must hold non-null values for idKey, titleKey and "imgPath", since toString
		// is called on each.
		final String courseId = map.get(idKey).toString();
		
		String coursename = map.get(titleKey).toString();
		//全角转半角
		coursename = StringUtil.ToDBC(coursename);
		viewHolder.tv_title.setText(coursename);
		// 防止图片重复添加
		viewHolder.iv_image.setImageBitmap(null);
		// Sizes the image only when both dimensions are positive; otherwise the size from the
		// layout stays.
		if (image_width > 0 && image_height > 0) {
			ViewGroup.LayoutParams params = viewHolder.iv_image.getLayoutParams();
			params.width = image_width;
			params.height = image_height;
			viewHolder.iv_image.setLayoutParams(params);
		}
		String picurl = map.get("imgPath").toString();
		// 通过tag来防止图片错位
		viewHolder.iv_image.setTag(picurl); 
		// 异步加载图片
		Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.iv_image,picurl,new AsyncBitmapLoader.ImageCallBack() {
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				});
		// A null return shows the videoblank placeholder in the meantime.
		if (bitmap == null)
			viewHolder.iv_image.setImageResource(R.drawable.videoblank);
		else
			viewHolder.iv_image.setImageBitmap(bitmap);
		// 设置check的状态
		if (msg.is_check) {
			holder.ll_item.setBackgroundColor(Color.parseColor("#538cff"));
			holder.iv_checkbox.setImageResource(R.drawable.pic_checkbox_choosed);
			holder.tv_checktext.setText("已选择");
			holder.tv_checktext.setTextColor(0xffffffff);
			holder.tv_title.setTextColor(0xffffffff);
		} else {
			holder.ll_item.setBackgroundColor(0xffffffff);
			holder.iv_checkbox.setImageResource(R.drawable.pic_checkbox);
			holder.tv_checktext.setText("选择");
			holder.tv_checktext.setTextColor(Color.parseColor("#333333"));
			holder.tv_title.setTextColor(Color.parseColor("#333333"));
		}
		// 设置点击事件
		holder.ll_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row can be in mSelectedIds while its flag is false, for example after
				// refreshList resets the flags; marking it checked first makes this tap deselect
				// it instead of adding its id a second time.
				if (!msg.is_check && mSelectedIds.contains(courseId)) {
					msg.is_check = true;
				}
				// Below the limit a tap toggles freely, at the limit it may only deselect, and
				// above the limit nothing happens.
				if(mSelectedIds.size() < count){
					if (msg.is_check) {
						msg.is_check = false;
						selectedCheckBox(false);
						Adapter_GridView.this.mSelectedIds.remove(courseId);
						holder.ll_item.setBackgroundColor(0xffffffff);
						holder.iv_checkbox
								.setImageResource(R.drawable.pic_checkbox);
						holder.tv_checktext.setText("选择");
						holder.tv_checktext.setTextColor(Color.parseColor("#333333"));
						holder.tv_title.setTextColor(Color.parseColor("#333333"));
					} else {
						msg.is_check = true;
						selectedCheckBox(true);
						Adapter_GridView.this.mSelectedIds.add(courseId);
						holder.ll_item.setBackgroundColor(Color.parseColor("#538cff"));
						holder.iv_checkbox
								.setImageResource(R.drawable.pic_checkbox_choosed);
						holder.tv_checktext.setText("已选择");
						holder.tv_checktext.setTextColor(0xffffffff);
						holder.tv_title.setTextColor(0xffffffff);
					}

				}else if(mSelectedIds.size() == count){
					if (msg.is_check) {
						msg.is_check = false;
						selectedCheckBox(false);
						Adapter_GridView.this.mSelectedIds.remove(courseId);
						holder.ll_item.setBackgroundColor(0xffffffff);
						holder.iv_checkbox
								.setImageResource(R.drawable.pic_checkbox);
						holder.tv_checktext.setText("选择");
						holder.tv_checktext.setTextColor(Color.parseColor("#333333"));
						holder.tv_title.setTextColor(Color.parseColor("#333333"));
					}else{
						// Shown when count rows are already selected and the tapped row is not one
						// of them.
						Toast.makeText(context, "只能选"+count+"个哦!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Runs after the flag-based styling, so an id found in mSelectedIds renders as selected
		// even when the recycled row's flag is false.
		if (mSelectedIds.contains(courseId)) {
			viewHolder.ll_item.setBackgroundColor(Color.parseColor("#538cff"));
			viewHolder.iv_checkbox.setImageResource(R.drawable.pic_checkbox_choosed);
			viewHolder.tv_checktext.setText("已选择");
			viewHolder.tv_checktext.setTextColor(0xffffffff);
			viewHolder.tv_title.setTextColor(0xffffffff);
			
		} 

		return convertView;
	}
	
	/**
	 * Row wrapper pairing a data map with its selection flag; getAll hands out the live list of
	 * these.
	 */
	public class MyMessage {
		public HashMap<String,Object> map;
		public boolean is_check;

		public MyMessage(HashMap<String,Object> map) {
			this.map = map;
		}
	}
	
	private class ViewHolder {
		ImageView iv_image;
		TextView tv_title;
		ImageView iv_checkbox;
		TextView tv_checktext;
		View ll_item;
		
	}

	// 通知选中状态变化：选中发送0，取消发送1
	public void selectedCheckBox(boolean f){
		Message msgback = new Message();
		if(f){
			msgback.what = 0;
		}else{
			msgback.what = 1;
		}
		handler.sendMessage(msgback);
	}

	/**
	 * Replaces the rows and rebuilds checkstate with every flag false; mSelectedIds is left as it
	 * is, so earlier picks still show as selected wherever their ids appear.
	 */
	public void refreshList(List<HashMap<String,Object>> datas){
		
		this.datas = datas; 
		
		checkstate.clear();
		for(int i = 0; i<this.datas.size(); i++){
			HashMap<String,Object> map =  datas.get(i);
			checkstate.add(new MyMessage(map));
		}

		this.notifyDataSetChanged();
	}
	
	public ArrayList<MyMessage> getAll(){
		return this.checkstate;
	}
}
