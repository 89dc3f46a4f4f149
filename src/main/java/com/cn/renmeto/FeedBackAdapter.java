/*
 * Shows feedback messages as chat rows: the user's comment with its date and, once handled, the
 * service reply with its own date. Dates are cut from the first ten characters of the time
 * strings. Consecutive messages from the same day share one date header, shown only on the first
 * of them.
 */
package com.cn.renmeto;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.welrolor.FeedBackMsg;
import com.ct.activity.R;

import java.util.List;

/**
 * 帮助与反馈的对话内容适配器
 */
public class FeedBackAdapter extends BaseAdapter
{
	
	private List<FeedBackMsg> mDatas;
	private LayoutInflater mInflater;
	
	public FeedBackAdapter(Context context, List<FeedBackMsg> mDatas)
	{
		mInflater = LayoutInflater.from(context);
		this.mDatas = mDatas;
		
		Log.v("adapter里面数据的大小", mDatas.size() + "");
	}

	@Override
	public int getCount()
	{
		return mDatas.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		final FeedBackMsg feedBackMsg = mDatas.get(position);
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.item_from_msg, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.mAddtime = (TextView) convertView.findViewById(R.id.tv_date_user);
			viewHolder.mComment = (TextView) convertView.findViewById(R.id.tv_msg_user);
			viewHolder.mUpdatetime = (TextView) convertView.findViewById(R.id.tv_date_service);
			viewHolder.mFback_content = (TextView) convertView.findViewById(R.id.tv_msg_service);
			
			convertView.setTag(viewHolder);
		} 
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		String Addtime = feedBackMsg.getAddtime();
		// Assumes a yyyy-MM-dd prefix: characters 0-4 give the year, 5-7 the month, 8-10 the day;
		// a string shorter than ten characters throws StringIndexOutOfBoundsException.
		String Addtime_year = Addtime.substring(0, 4); 
		String Addtime_mouth = Addtime.substring(5, 7); 
		String Addtime_day = Addtime.substring(8, 10);
		String Addtime_time = Addtime.substring(0, 10); 
		
		int Is_deal = feedBackMsg.getIs_deal();
		// Is_deal 0 shows only the user's side; values other than 0 and 1 match neither branch and
		// leave the recycled row's texts as they were.
		if (Is_deal == 0)
		{
			viewHolder.mAddtime.setText(Addtime_year + "年" + Addtime_mouth + "月" + Addtime_day + "日");
			viewHolder.mComment.setText("我 : " + feedBackMsg.getComment());
			viewHolder.mUpdatetime.setVisibility(View.GONE);
			viewHolder.mFback_content.setVisibility(View.GONE);
			
		} 
		else if (Is_deal == 1)
		{
			String Updatetime = feedBackMsg.getUpdatetime();
			String Updatetime_year = Updatetime.substring(0, 4); 
			String Updatetime_mouth = Updatetime.substring(5, 7); 
			String Updatetime_day = Updatetime.substring(8, 10);
			String Updatetime_time = Updatetime.substring(0, 10); 
			
			// Made visible first because a recycled row may have hidden them in an earlier bind.
			viewHolder.mUpdatetime.setVisibility(View.VISIBLE);
			viewHolder.mFback_content.setVisibility(View.VISIBLE);

			viewHolder.mAddtime.setText(Addtime_year + "年" + Addtime_mouth + "月" + Addtime_day + "日");
			viewHolder.mComment.setText("我 : " + feedBackMsg.getComment());
			// A reply on the same day as the comment gets no second date line.
			if (Updatetime_time.equals(Addtime_time))
			{
				viewHolder.mUpdatetime.setVisibility(View.GONE);
			} 
			else
			{
				viewHolder.mUpdatetime.setText(Updatetime_year + "年" + Updatetime_mouth + "月" + Updatetime_day + "日");
			}
			viewHolder.mFback_content.setText("客服 : " + feedBackMsg.getFback_content());
		}
		
		// The date header rule runs after both branches and sets mAddtime visibility on every row;
		// it is hidden when the previous message has the same day.
		if (position == 0)
		{
			viewHolder.mAddtime.setVisibility(View.VISIBLE);
		}
		
		if (position > 0)
		{
			if (mDatas.get(position - 1).getAddtime().substring(0, 10).equals(Addtime_time))
			{
				viewHolder.mAddtime.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.mAddtime.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
	private final class ViewHolder
	{
		TextView mAddtime;
		TextView mComment;
		TextView mUpdatetime;
		TextView mFback_content;
	}
}
