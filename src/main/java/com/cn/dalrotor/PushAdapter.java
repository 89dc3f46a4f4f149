/*
 * Lists push messages from string maps in the googlecards_item_push layout, grouped by day. A date
 * header shows on the first row and on any row whose day differs from the row before it, so the
 * list must be ordered by creation time for the groups to form. Each row also shows a title, the
 * content and a time label whose form depends on how the creation time compares with the current
 * device date. The constructor and refresh keep a copy of the list, which getCount and getView
 * read.
 */
package com.cn.dalrotor;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 推送消息列表的适配器
 */
public class PushAdapter extends ArrayAdapter<Integer>  {

    private Context mContext;
    private ArrayList<HashMap<String, String>> data;
    private Handler handler;
    private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();//加载网络上的图片到ImageView  


    public PushAdapter(Context context, ArrayList<HashMap<String , String>> data, Handler handler) {
        this.mContext = context;
        this.data = new ArrayList<HashMap<String, String>>(data);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return data.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.googlecards_item_push, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layout_header = convertView.findViewById(R.id.layout_header);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.layout_detail = convertView.findViewById(R.id.layout_to_detail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The created string is cut at fixed positions: year 0-4, month 5-7, day 8-10, hour 11-13,
        // minute 14-16. It must therefore follow a year-month-day hour:minute layout of at least
        // 16 characters, or substring throws. A non-numeric day makes parseInt throw.
        String date = data.get(position).get("created").toString();
        String year = date.substring(0, 4);
        String mon = date.substring(5, 7);
        // Parsing the day to an int drops a leading zero in the header and labels, so "09" is
        // shown as 9.
        int day = Integer.parseInt(date.substring(8, 10));
        String hor = date.substring(11, 13);
        String min = date.substring(14, 16);

		/*  
		 * 获取系统时间  
		 */
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        // The current time is formatted with separators in the same places, so its year, month and
        // day sit at the same positions as in created and can be compared piece by piece.
        String system = sDateFormat.format(new java.util.Date());
        String system_year = system.substring(0, 4);
        String system_mon = system.substring(5, 7);
        int system_day = Integer.parseInt(system.substring(8, 10));
        viewHolder.date.setText(year + "年" + mon + "月" + day + "日");
        // A row compares the first ten characters of its own created value with the previous
        // entry's and hides the header when they are equal. Visibility is set on every branch
        // because a recycled row may still carry the other state. Row 0 always shows the header.
        if (position > 0) {
            String today = data.get(position).get("created").toString().substring(0, 10);
            String lastday = data.get(position - 1).get("created").toString().substring(0, 10);
            if (today.equals(lastday)) {
                viewHolder.layout_header.setVisibility(View.GONE);
            } else {
                viewHolder.layout_header.setVisibility(View.VISIBLE);
            }

        } else {
            viewHolder.layout_header.setVisibility(View.VISIBLE);
        }

        viewHolder.title.setText(data.get(position).get("title").toString());
        viewHolder.content.setText(data.get(position).get("content").toString());
        String output_date = "";
        // Year and month are compared as strings and the day as an int. Same day gives 今天 with the
        // time; same month but another day gives 本月 with the day; same year but another month
        // gives the month and day; another year gives the full date. For example, a message from
        // day 9 viewed on day 12 of the same month shows 本月9日 followed by the hour and minute.
        if (year.equals(system_year)) {
            if (mon.equals(system_mon)) {
                if (day == system_day) {
                    output_date = "今天" + "  " + hor + ":" + min;
                } else {
                    output_date = "本月" + day + "日" + "  " + hor + ":" + min;
                }
            } else {
                output_date = mon + "月" + day + "日" + "  " + hor + ":" + min;
            }
        } else {
            output_date = year + "年" + mon + "月" + day + "日" + "  " + hor + ":" + min;
        }
        viewHolder.time.setText(output_date);

        return convertView;
    }


    // Keeps a copy: the screen fills its list on a worker thread, so only this call (main thread) changes what the list shows.
    public void refresh(ArrayList<HashMap<String, String>> data) {
        this.data = new ArrayList<HashMap<String, String>>(data);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        View layout_header;
        TextView date;
        TextView title;
        TextView time;
        TextView content;
        View layout_detail;
    }
}
