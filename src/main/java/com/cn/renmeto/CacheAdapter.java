/*
 * Binds the downloaded-video list. Each row comes from a map with videoId, title and courseId, and
 * shows the title, the size of the local video file and a course thumbnail fetched through
 * AsyncBitmapLoader. A parallel list, checkstate, holds one selection flag per row in the same
 * order as data, so the two must be rebuilt together through refreshList. In selection mode a tap
 * toggles the row's flag; otherwise it asks the owner to play that row. Events go to the owner's
 * Handler: what 0 or 1 when a row is checked or unchecked, and what 10 with the position for
 * playback.
 */
package com.cn.renmeto;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.calnovan.FileSizeUtil;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ys.util.StringUtil;

/**
 * @Description 已下载列表适配器
 */

public class CacheAdapter extends BaseAdapter {
	
	
	private LayoutInflater inflater;	
	// 是否显示checkbox  默认不显示
	private boolean is_show_checkbox = false;
	/**
	 * Indexed by list position. getView reads checkstate.get(position), so there must be an entry
	 * for each item in data.
	 */
	private ArrayList<MyMessage> checkstate = new ArrayList<MyMessage>();
	private Handler handler;

	List<HashMap<String,Object>> data;
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
	private Context context;
	
	 public class MyMessage {
		public HashMap<String, Object> map;
		public boolean is_check;
		public MyMessage(HashMap<String, Object> map) {
			this.map = map;
		}
	 }
	
	public CacheAdapter(Context context, List<HashMap<String,Object>> data, Handler handler) {
		inflater = LayoutInflater.from(context);
		this.data = data;
		for(int i=0;i<data.size();i++){
			checkstate.add(new MyMessage(data.get(i)));
		}	
		
		this.handler=handler;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/*
	 * 先判断holder是否存在 不存在利用Holder暂存 findViewById方法来降低效率，防止卡顿
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_listview_downloaded, null);
			viewholder = new ViewHolder();
		}else{
			viewholder = (ViewHolder) convertView.getTag();
			// Clears the picture and texts first, so a reused row does not show the previous
			// item's values while the new ones load.
			resetViewHolder(viewholder);
		}
		
		final int cb_position = position;
		final MyMessage msg = checkstate.get(position);
		viewholder.checkbox = (CheckBox) convertView.findViewById(R.id.cb_downloaded);
		viewholder.checkbox.setChecked(msg.is_check);
		// Flips the flag and reports it. No redraw is needed, because the checkbox already shows
		// its own new state.
		viewholder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
			viewholder.checkbox.setVisibility(CheckBox.VISIBLE);
		}else{
			viewholder.checkbox.setVisibility(CheckBox.GONE);
		}
		viewholder.title = (TextView) convertView.findViewById(R.id.tv_title_download);
		viewholder.tv_playnum = (TextView) convertView.findViewById(R.id.tv_player_number);
		viewholder.tv_playsize = (TextView) convertView.findViewById(R.id.tv_download_memory);
		viewholder.iv_download = (ImageView) convertView.findViewById(R.id.iv_pic_download);
		viewholder.tv_filename = (TextView) convertView.findViewById(R.id.tv_filename_download);
		
		//处理当数据清空后，下载视频在等待中状态detailInfo对象取不到数据时，Videoid=0该视频为无效视频，不可播放
		if(data.get(position).get("videoId").toString().equals("0")){
			//Videoid=0 数据被清空，但视频已经下载成功    对应的视频名称
			String coursename =  data.get(position).get("title").toString();
			coursename = StringUtil.ToDBC(coursename);
			viewholder.title.setText("数据刚刚丢失，但视频仍然下载好了");
			viewholder.iv_download.setImageResource(R.drawable.pic_downloaded_erro);
			// Drops any download this reused view was waiting for, so a late picture cannot
			// replace the error image.
			asyncLoader.forget(viewholder.iv_download);
			viewholder.tv_filename.setVisibility(View.GONE);
		}else{
			String videoId = data.get(position).get("videoId").toString();// 获得videoId
			String md5videoId = StringUtil.md5(videoId);
			// The size comes from a file in the external CCdownload folder, named as the md5 of
			// the videoId plus .tm. When storage is not mounted, a toast appears on every bind of
			// such a row.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 查找存储卡是否存在
				viewholder.tv_playsize.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + "/CCdownload/"+ md5videoId + ".tm"));
			} else { // 如果存储卡不存在，弹出Toast提示
				Toast.makeText(context, "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
			}
			
			//设置课程名称
			String coursename =  data.get(position).get("title").toString(); 
			coursename = StringUtil.ToDBC(coursename);
			viewholder.title.setText(coursename);
			viewholder.tv_filename.setVisibility(View.GONE);
			//设置图片
			
			String courseId = data.get(position).get("courseId").toString();//获得courseId
			// parseInt throws NumberFormatException for a non-numeric courseId, and that fails the
			// whole bind.
			int iCourseId = Integer.parseInt(courseId);				
			// The folder number is the id modulo 1024: courseId 1500 gives 476, so the URL ends in
			// /476/1500/1500_353_279.jpg.
			int pNo = iCourseId % 1024;		
			String picurl = "http://vimg.example/files/" + pNo + "/" + courseId + "/"+ courseId + "_353_279.jpg";						
			Log.d(null, "picurl=================" + picurl);			
			
			// The callback sets the bitmap on the view it is given. The loader only calls it while
			// that view still wants this URL.
			Bitmap bitmap = asyncLoader.loadBitmap(viewholder.iv_download,picurl, new AsyncBitmapLoader.ImageCallBack() {
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
			// Null means the download is pending or failed, so the blank picture stays until the
			// callback replaces it.
			if(bitmap==null){
				viewholder.iv_download.setImageResource(R.drawable.videoblank);
			}else{
				viewholder.iv_download.setImageBitmap(bitmap);
			}
		}
			
		// holder暂存在tag中
		viewholder.item = convertView.findViewById(R.id.layout_downloaded);			
		viewholder.item.setOnClickListener(new View.OnClickListener() {	
		@Override
			public void onClick(View v) {	

				if(is_show_checkbox){
					if (msg.is_check) {
						// 原来是true 置为false
						msg.is_check = false;
						selectedCheckBox(false);
					} else {
						// 原来是false 置为true
						msg.is_check = true;
						selectedCheckBox(true);
					}
					// A redraw is needed here, unlike in the checkbox's own click, because the tap
					// lands on the row and the checkbox must be updated to match the flag.
					notifyDataSetChanged();
				}else{
					// 通知播放该位置的视频
					Message msg = new Message();
					// what 10 asks the owner to play, and obj carries the row position as an
					// Integer.
					msg.what = 10;
					msg.obj = cb_position;
					handler.sendMessage(msg);
				}
			}
		});
			
			
		 convertView.setTag(viewholder);
		 return convertView;
	}
	
	private static class ViewHolder {		
		private View item;
		private TextView title;
		private TextView tv_playnum;
		private TextView tv_playsize;
		private CheckBox checkbox;
		private ImageView iv_download;
		private TextView tv_filename;
	}
	public void resetViewHolder(ViewHolder temp) {

		temp.iv_download.setImageBitmap(null);
		temp.title.setText(null);
		temp.tv_playnum.setText(null);
		temp.tv_playsize.setText(null);
	}
	
	/**
	 * 
	* @Title: selectedCheckBox 
	* @Description: CheckBox选中状态变化时通知handler
	* @param @param state
	* @return void
	*/
	public void selectedCheckBox(boolean state){
		// what 0 reports a newly checked row and what 1 an unchecked one. The owner is not told
		// which row.
		Message msgback = new Message();
		if(state)
			msgback.what = 0;
		else
			msgback.what = 1;
		handler.sendMessage(msgback);
	}
	
	/**
	 * 
	* @Title: checkAll 
	* @Description: checkBox全选
	* @param 
	* @return void
	*/
	public void checkAll(){
		// Sets every flag and redraws, but sends no per-row 0 or 1 messages, so the owner must
		// update any count of its own.
		for(MyMessage msg:checkstate){
			msg.is_check=true;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 
	* @Title: noCheckAll 
	* @Description: checkBox全不选
	* @param 
	* @return void
	*/
	public void noCheckAll(){
		for(MyMessage msg:checkstate){
			msg.is_check=false;
		}
		notifyDataSetChanged();
	}
	
	public ArrayList<MyMessage> getAll(){
		// Returns the adapter's own list, not a copy, so flag changes made through it show on the
		// next redraw.
		return checkstate;
	}
	
	/**
	 * 
	* @Title: showCheckBox 
	* @Description: 显示CheckBox
	* @param 
	* @return void
	*/
	public void showCheckBox(){
		is_show_checkbox = true;
		notifyDataSetChanged();
	}
	
	/**
	 * 
	* @Title: hideCheckBox 
	* @Description: 隐藏CheckBox
	* @param 
	* @return void
	*/
	public void hideCheckBox(){
		is_show_checkbox = false;
		notifyDataSetChanged();
	}
	
	/**
	 * 
	* @Title: refreshList 
	* @Description: 删除选定item后刷新元素链表checkstate
	* @param @param data
	* @return void
	*/
	public void refreshList(List<HashMap<String,Object>> data){
		this.data = data;
		// Old selections are discarded, and every new entry starts unchecked.
		checkstate.clear();
		for(int i=0;i<this.data.size();i++){
			checkstate.add(new MyMessage(data.get(i)));
		}	
		
		notifyDataSetChanged();
	}
}
