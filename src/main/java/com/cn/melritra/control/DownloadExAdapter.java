/*
 * Expandable list adapter for downloads: each group row shows a title and an indicator image that
 * rotates on expand and collapse, and each child row shows a picture, a title and an optional
 * checkbox. The group list and child list are passed in as parallel lists. The constructor and
 * refresh build checkstate with the same group/child shape, one MyMessage per child, to hold each
 * row's checked flag. Row and checkbox clicks toggle that flag and report to the handler, or open
 * the item when checkboxes are hidden. The bulk methods change shared state and then call
 * notifyDataSetChanged so visible rows rebind.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DownloadExAdapter extends BaseExpandableListAdapter {
	private Context context;
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
	ArrayList<HashMap<String, String>> groupArray = new ArrayList<HashMap<String, String>>();
	ArrayList<List<HashMap<String, Object>>> childArray = new ArrayList<List<HashMap<String, Object>>>();
	/**
	 * Mirrors childArray index for index; getChildView reads checkstate.get(g).get(c), so new
	 * child data must come in through refresh to keep the two shapes aligned.
	 */
	private ArrayList<List<MyMessage>> checkstate = new ArrayList<List<MyMessage>>();
	private Handler handler;
	/**
	 * Read both when binding and on row click; it switches a row between selection mode and
	 * opening the item.
	 */
	private boolean is_show_checkbox = false;
	private Animation rotateAnimation;
	private Animation resetRotateAnimation;
	private final int DEFAULT_ROTATION_ANIMATION_DURATION = 200;

	@SuppressWarnings("unchecked")
	public DownloadExAdapter(Context context,
			ArrayList<HashMap<String, String>> groupArray,
			ArrayList<List<HashMap<String, Object>>> childArray, Handler handler) {

		this.context = context;
		this.groupArray = groupArray;
		this.childArray = childArray;
		this.handler=handler;
		// Each MyMessage starts with is_check false, the boolean default, and keeps a reference to
		// its child map.
		for (int i = 0; i < childArray.size(); i++) {
			List<MyMessage> child = new ArrayList<MyMessage>();
			for (int j = 0; j < childArray.get(i).size(); j++) {
				child.add(new MyMessage((HashMap<String, Object>) childArray
						.get(i).get(j)));
			}
			checkstate.add(child);
		}

		Interpolator interpolator = new LinearInterpolator();
		// Turns from 0 to -180 degrees about the image's own centre (0.5 of its width and height)
		// over 200 ms; fillAfter keeps the final angle instead of snapping back.
		rotateAnimation = new RotateAnimation(0f, -180f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(interpolator);
		rotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		rotateAnimation.setFillAfter(true);

		// Reverse turn from -180 back to 0, used for collapsed groups.
		resetRotateAnimation = new RotateAnimation(-180f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		resetRotateAnimation.setInterpolator(interpolator);
		resetRotateAnimation
				.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		resetRotateAnimation.setFillAfter(true);

	}

	@Override
	public int getGroupCount() {
		return groupArray.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// getGroupCount counts groupArray but this indexes childArray, so both lists must have the
		// same length or this throws.
		return childArray.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupArray.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childArray.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so child ids repeat across groups; hasStableIds returning false
		// keeps the list from relying on them after data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	/**
	 * Sums child counts across all groups, e.g. groups with 2 and 3 children give 5.
	 */
	public int getCount(){
		int child_all=0;
		for (int i = 0; i < childArray.size(); i++) {
			child_all=child_all+childArray.get(i).size();
		}
		return child_all;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Recycled rows reuse the holder stored in the tag, avoiding repeated findViewById calls.
		View view = convertView;
		GroupViewHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.fragment_download_main_fin_item, parent, false);
			viewHolder = new GroupViewHolder();
			viewHolder.tv_group_title = (TextView) view
					.findViewById(R.id.tv_course_title);
			viewHolder.iv_group_image = (ImageView) view
					.findViewById(R.id.iv_course_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) view.getTag();
		}
		// The group map must hold a non-null "title", otherwise toString throws.
		viewHolder.tv_group_title.setText(groupArray.get(groupPosition).get("title")
				.toString());
		// The animation restarts on every bind, so each rebind of a group replays the 200 ms turn
		// toward its current state.
		if (isExpanded) {
			viewHolder.iv_group_image.clearAnimation();
			viewHolder.iv_group_image.startAnimation(rotateAnimation);
		} else {
			viewHolder.iv_group_image.clearAnimation();
			viewHolder.iv_group_image.startAnimation(resetRotateAnimation);
		}
		return view;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		ChildViewHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.fragment_download_main_fin_item_item, parent, false);
			viewHolder = new ChildViewHolder();
			viewHolder.item = view.findViewById(R.id.layout_downloaded);
			viewHolder.checkbox = (CheckBox) view
					.findViewById(R.id.cb_downloaded);
			viewHolder.title = (TextView) view
					.findViewById(R.id.tv_title_download);
			viewHolder.iv_download = (ImageView) view
					.findViewById(R.id.iv_pic_download);
			viewHolder.tv_endtime = (TextView) view
					.findViewById(R.id.tv_endtime);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) view.getTag();
		}
		
		//判断checkbox是否选中
		final int cb_groupPosition=groupPosition;
		final int cb_childPosition=childPosition;
		// Listeners capture this flag object; a recycled view gets fresh listeners on each bind,
		// so clicks always reach the row now shown.
		final MyMessage msg = checkstate.get(groupPosition).get(childPosition);
		// Setting the state here does not trigger the click listener, so binding sends no handler
		// message.
		viewHolder.checkbox.setChecked(msg.is_check);
		viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled itself on screen, so only the flag and the
				// handler report are updated here.
				if (msg.is_check) {
					msg.is_check = false;
					selectedCheckBox(false);
				} else {
					msg.is_check = true;
					selectedCheckBox(true);
				}
			}
		});
		if(is_show_checkbox){
			viewHolder.checkbox.setVisibility(View.VISIBLE);
		}else{
			viewHolder.checkbox.setVisibility(View.GONE);
		}
		
		//加载图片及文字
		if((childArray.get(groupPosition).get(childPosition).get("videoId").toString()).equals("0")){
			viewHolder.title.setText("课程信息丢失");
			viewHolder.iv_download.setImageResource(R.drawable.pic_downloaded_erro);
			asyncLoader.forget(viewHolder.iv_download);
		}else{
			viewHolder.title.setText(childArray.get(groupPosition).get(childPosition).get("title").toString());
			String sppicture=childArray.get(groupPosition).get(childPosition).get("path").toString();
			// A null return is treated as not yet loaded: a blank image is shown now, and the
			// callback sets the bitmap on the ImageView later.
			Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.iv_download,sppicture, new AsyncBitmapLoader.ImageCallBack() {
				
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
			if (bitmap == null) {
				viewHolder.iv_download.setImageResource(R.drawable.videoblank);
			} else {
				viewHolder.iv_download.setImageBitmap(bitmap);
			}
		}
		
		// In selection mode a click on the row body toggles the flag, and notifyDataSetChanged
		// redraws the checkbox because the box itself was not clicked.
		viewHolder.item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(is_show_checkbox){
					if (msg.is_check) {
						msg.is_check = false;
						selectedCheckBox(false);
					} else {
						msg.is_check = true;
						selectedCheckBox(true);
					}
					notifyDataSetChanged();
				}else{
					// This local msg shadows the captured MyMessage; it sends what 5 with the
					// child's map, using positions captured at bind time.
					Message msg = new Message();
					msg.what = 5;
					msg.obj = childArray.get(cb_groupPosition).get(cb_childPosition);
					handler.sendMessage(msg);
				}
			}
		});
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public class MyMessage {
		// 用于记录复选框的状态，也可以通过map来获取其他的数据
		public boolean is_check;
		/**
		 * The same map object that sits in childArray for this row.
		 */
		public HashMap<String, Object> map;

		public MyMessage(HashMap<String, Object> map) {
			this.map = map;
		}
	}
	/**
	 * Sends what 2 when a row becomes checked and 3 when it is unchecked; the message carries no
	 * row, only the direction.
	 */
	public void selectedCheckBox(boolean state) {
        Message msgback = new Message();
        if (state)
        {
            msgback.what=2;
        }
        else
        {
            msgback.what=3;
        }
        handler.sendMessage(msgback);
    }
	/**
	 * Sets every flag without sending any handler messages, then rebinds so visible boxes show it.
	 */
	public void checkAll(){
		for (int i = 0; i < checkstate.size(); i++) {
			Iterator<MyMessage> iterator = checkstate.get(i).iterator();
			while (iterator.hasNext()) {
				iterator.next().is_check = true;
			}
		}
		notifyDataSetChanged();
	}
	public void noCheckAll(){
		for (int i = 0; i < checkstate.size(); i++) {
			Iterator<MyMessage> iterator = checkstate.get(i).iterator();
			while (iterator.hasNext()) {
				iterator.next().is_check = false;
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Returns the live list, so changes made by callers alter the adapter's selection state.
	 */
	public ArrayList<List<MyMessage>> getAll(){
		return checkstate;
	}
	public void showCheckBox(){
		is_show_checkbox=true;
		notifyDataSetChanged();
	}
	public void hideCheckBox(){
		is_show_checkbox=false;
		notifyDataSetChanged();
	}
	/**
	 * Replaces both list references and rebuilds checkstate from scratch, so every checked flag
	 * resets to false.
	 */
	@SuppressWarnings("unchecked")
	public void refresh(ArrayList<HashMap<String, String>> groupArray,
			ArrayList<List<HashMap<String, Object>>> childArray) {
		this.groupArray = groupArray;
		this.childArray = childArray;
		checkstate.clear();
		for (int i = 0; i < childArray.size(); i++) {
			List<MyMessage> child = new ArrayList<MyMessage>();
			for (int j = 0; j < childArray.get(i).size(); j++) {
				child.add(new MyMessage((HashMap<String, Object>) childArray
						.get(i).get(j)));
			}
			checkstate.add(child);
		}
		notifyDataSetChanged();
	}
	

	private static class GroupViewHolder {
		TextView tv_group_title;
		ImageView iv_group_image;
	}

	private static class ChildViewHolder {
		CheckBox checkbox;
		TextView title;
		TextView tv_endtime;
		ImageView iv_download;
		View item;
	}
}
