/*
 * Lists questions with their title, category name, answer count and creation date, and each row
 * offers a tap target and a delete button. Both report to the supplied handler with the row's "id"
 * string as obj: what 14 for opening the row and 11 for deleting it. Rows are inflated once, with
 * their views cached in a ViewHolder. The list is a copy that refresh replaces.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AskCenterQueAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<HashMap<String, String>> data;
	// 异步加载图片类
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
	private Context context;
	private Handler handler;

	
	public AskCenterQueAdapter(Context context, ArrayList<HashMap<String, String>> data,Handler handler) {
		inflater = LayoutInflater.from(context);
		this.data = new ArrayList<HashMap<String, String>>(data);
		this.context = context;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return data.size();

	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final int position_in = position;
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_ask_center_que_item,parent, false);
			viewHolder = new ViewHolder();
			viewHolder.layout_item = convertView.findViewById(R.id.layout_item);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.type = (TextView) convertView.findViewById(R.id.tv_type);
			viewHolder.ans_num = (TextView) convertView.findViewById(R.id.tv_ans);
			viewHolder.created = (TextView) convertView.findViewById(R.id.tv_create);
			viewHolder.ibt_delete = (ImageButton) convertView.findViewById(R.id.ibt_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Listeners are set again on every bind, so a recycled row reports the position it now
		// shows rather than the one it was inflated for.
		viewHolder.layout_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 14;
				// The id is read at tap time from the current data list, so after a refresh the
				// same position can yield a different id.
				msg.obj = data.get(position_in).get("id").toString();
				handler.sendMessage(msg);			}
		});
		
		viewHolder.title.setText(data.get(position).get("title").toString());
		
		viewHolder.type.setText(data.get(position).get("cat_name").toString());
		
		viewHolder.ans_num.setText(data.get(position).get("ans_num").toString());
		
		// Only the first ten characters of "created" are shown; shorter values throw
		// StringIndexOutOfBoundsException.
		viewHolder.created.setText(data.get(position).get("created").toString().substring(0, 10));;
		
		viewHolder.ibt_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 11;
				// Same id lookup as the row tap; the handler tells the two apart only by what.
				msg.obj = data.get(position_in).get("id").toString();
				handler.sendMessage(msg);
				
			}
		});
		return convertView;
	}

	// 通过ViewHolder把每个item的多个widgets缓存起来
	private static class ViewHolder {
		TextView title;
		TextView type;
		TextView ans_num;
		TextView created;
		View layout_item;
		ImageButton ibt_delete;
	}
	
	// 存副本：界面在工作线程填它的列表，只有主线程的 refresh 改变列表所见的内容
	public void refresh(ArrayList<HashMap<String, String>> data) {
		this.data = new ArrayList<HashMap<String, String>>(data);
		this.notifyDataSetChanged();
	}
}
