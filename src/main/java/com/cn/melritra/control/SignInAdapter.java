/*
 * Shows sign-in records, each a map whose time is shown as it is and whose object message has part
 * of its text colored #ff6600. Which part is colored depends on whether the message contains 周VIP.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SignInAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> data;
	private Context context;
	
	public SignInAdapter(Context context,ArrayList<HashMap<String, Object>> data) {
		super();
		this.context=context;
		this.inflater=LayoutInflater.from(context);
		// The caller's list is copied here too, for the reason given at refresh.
		this.data=new ArrayList<HashMap<String, Object>>(data);
	}
	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	private class ViewHolder {
		TextView tv_time;//签到时间
		TextView tv_object;//签到对象
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.activity_signin_history_item, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			viewHolder.tv_object=(TextView)view.findViewById(R.id.tv_object);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.tv_time.setText(data.get(position).get("time").toString());
		String message=data.get(position).get("object").toString();
		// If 周VIP is present, the color runs from its first occurrence to the end. Otherwise it
		// spans from index 2 to length minus 2, so the first two and last two characters stay
		// plain; a 10-character message, for example, colors indices 2 through 7. That branch
		// needs at least four characters, since a span may not end before it starts.
		int vip_index=message.indexOf("周VIP");
		SpannableString light=new SpannableString(message);
		if(vip_index>=0){
			light.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6600")), vip_index, light.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}else{
			light.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6600")), 2, light.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		viewHolder.tv_object.setText(light);
		return view;
	}
	// Keeps a copy: the screen fills its list on a worker thread, so only this call (main thread) changes what the list shows.
	public void refresh(ArrayList<HashMap<String, Object>> data){
		this.data=new ArrayList<HashMap<String, Object>>(data);
		this.notifyDataSetChanged();
	}
}
