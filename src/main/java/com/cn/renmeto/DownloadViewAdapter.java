/*
 * Feeds a ListView with DownloadView rows, one per DownloadInfo, building each view from the
 * item's video id, status, progress text and progress.
 */
package com.cn.renmeto;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cn.configdata.DownloadInfo;
import com.cn.prirarel.DownloadView;

import java.util.List;

/**
 * 把DownloadView作为ListView的条目
 */
public class DownloadViewAdapter extends BaseAdapter
{

	private Context context;
	private List<DownloadInfo> downloadInfos;

	public DownloadViewAdapter(Context context, List<DownloadInfo> downloadInfos)
	{
		this.context = context;
		this.downloadInfos = downloadInfos;
	}

	@Override
	public int getCount()
	{
		return downloadInfos.size();
	}

	@Override
	public Object getItem(int position)
	{
		return downloadInfos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DownloadView view;

		// The item is read before the branch because every path except a non-DownloadView recycle
		// uses it.
		DownloadInfo downloadInfo = downloadInfos.get(position);

		if (convertView == null)
		{
			// 创建DownloadView
			view = new DownloadView(context, downloadInfo.getVideoId(),
					downloadInfo.getStatusInfo(),
					downloadInfo.getProgressText(),
					downloadInfo.getProgress());
			// The tag carries the video id the view was built for.
			view.setTag(downloadInfo.getVideoId());
		} else
		{
			// Only a DownloadView can be checked against the current video; any other recycled
			// view is returned unbound.
			if (convertView instanceof DownloadView)
			{
				view = (DownloadView) convertView;

				// A view is reused only for the same video, and then its status, progress and
				// progress text are updated. Any other video gets a new view.
				if (view.getVideoId().equals(downloadInfo.getVideoId()))
				{
					// 设置状态、进度和文字
					view.setStatusInfo(downloadInfo.getStatusInfo());
					view.setProgress(downloadInfo.getProgress());
					view.setProgressText(downloadInfo.getProgressText());
				} else
				{
					// 创建DownloadView
					view = new DownloadView(context, downloadInfo.getVideoId(),
							downloadInfo.getStatusInfo(),
							downloadInfo.getProgressText(),
							downloadInfo.getProgress());
					view.setTag(downloadInfo.getVideoId());
				}

			} else
			{
				return convertView;
			}

		}

		return view;
	}

}
