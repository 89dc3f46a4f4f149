/*
 * Shows a list of videos with a count, a title and a watch progress bar, read by key from string
 * maps. The row whose video_resid equals last_video_id gets the progressbar_style drawable, and
 * every other row gets progressbar_style0.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.dalrotor.ArrayAdapter;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduledListAdapter extends ArrayAdapter<Integer> {

	private Context mContext;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Compared with each row's video_resid to choose which progress drawable that row uses.
	 */
	private String last_video_id="";
	
    /**
     * The caller's list is kept without copying, here and in refresh.
     */
    public ScheduledListAdapter(Context context, ArrayList<HashMap<String, String>> data,String last_video_id) {
        mContext = context;
        this.data = data;
        this.last_video_id=last_video_id;
    }

    @Override
    public int getCount() {
        return data.size();
    }
    private static class ViewHolder {
		TextView count;
		TextView title;
		TextView schedule;
		ProgressBar pb_scheduled;
	}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.activity_scheduledplan_listitem, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.count = (TextView) view.findViewById(R.id.tv_count);
			viewHolder.title = (TextView) view
					.findViewById(R.id.tv_title);
			viewHolder.schedule = (TextView) view.findViewById(R.id.tv_schedule);
			viewHolder.pb_scheduled = (ProgressBar) view.findViewById(R.id.pb_scheduled);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.count.setText(data.get(position).get("video_count").toString());
		viewHolder.title.setText(data.get(position).get("video_title").toString());
		// The drawable is set on every bind, so a recycled bar never keeps the style of its
		// previous row.
		if(data.get(position).get("video_resid").equals(last_video_id)){
			viewHolder.pb_scheduled.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar_style));
		}else{
			viewHolder.pb_scheduled.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar_style0));
		}
		// video_progress must parse as an int, and both the bar and the label use it. For example,
		// 45 sets progress 45 and the text 45%, and exactly 100 shows 看完 (finished watching).
		viewHolder.pb_scheduled.setProgress(Integer.parseInt(data.get(position).get("video_progress").toString()));
		if(Integer.parseInt(data.get(position).get("video_progress").toString())==100){
			viewHolder.schedule.setText("看完");
		}else{
			viewHolder.schedule.setText(Integer.parseInt(data.get(position).get("video_progress").toString())+"%");
		}
		return view;
    }
    /**
     * This does not notify, so the new id shows only on rows bound afterwards, for example after
     * the next refresh.
     */
    public void setLastVideoId(String last_video_id){
    	this.last_video_id=last_video_id;
    }
    public void refresh(ArrayList<HashMap<String, String>> data){
    	this.data=data;
    	this.notifyDataSetChanged();
    }
}
