/*
 * Lists answers, each with the answerer's badge, name and rounded avatar, a creation date, and
 * either a text body or a voice bar whose width and label come from the clip length. Tapping a
 * voice bar sends a message carrying the row position to the handler and starts the speaker
 * animation on that row. currentViewHolder and currentPosition track the playing row, so a tap on
 * another row stops the previous animation, and stopAnimation lets the screen stop it from
 * outside. The row list is a copy, taken on construction and on refresh.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.cn.renmeto.GetApplicationMessage;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AnswerAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<HashMap<String, String>> data;
	// 异步加载图片类
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
	private Context context;
	private AnimationDrawable animation_drawable; 
	private Handler handler;
	/**
	 * Pixel widths of the voice bar: the first for a zero-second clip, the second for a clip of
	 * one minute or more.
	 */
	private int audio_width_min;
	private int audio_width_max;
	// AskCenterAnsAdapter 换用自己的行布局和消息号
	int layout = R.layout.activity_ask_ans_item;
	int what = 14;
	
	public AnswerAdapter(Context context, ArrayList<HashMap<String, String>> data, int audio_width_min, int audio_width_max,Handler handler) {
		inflater = LayoutInflater.from(context);
		this.data = new ArrayList<HashMap<String, String>>(data);
		this.context = context;
		this.handler = handler;
		this.audio_width_min = audio_width_min;
		this.audio_width_max = audio_width_max;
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
			convertView = inflater.inflate(layout,parent, false);
			viewHolder = new ViewHolder();
			viewHolder.face = (ImageView) convertView.findViewById(R.id.iv_face);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.create = (TextView) convertView.findViewById(R.id.tv_create);
			viewHolder.type = (ImageView) convertView.findViewById(R.id.iv_type);
			viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.layout_audio = convertView.findViewById(R.id.layout_audio);
			viewHolder.tv_audio_time = (TextView) convertView.findViewById(R.id.tv_audio_time);
			viewHolder.iv_loudspeaker = (ImageView) convertView.findViewById(R.id.iv_loudspeaker);
			viewHolder.iv_audio_state = (ImageView) convertView.findViewById(R.id.iv_audio_state);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		bindUser(viewHolder, position);
		
		if(Boolean.parseBoolean(data.get(position).get("isaudio").toString())){//语音
			viewHolder.content.setVisibility(View.GONE);
			viewHolder.layout_audio.setVisibility(View.VISIBLE);
			viewHolder.iv_loudspeaker.setImageResource(R.drawable.loudspeaker4);
			String str_time = "";
			// For 75 seconds the label is 1′15″; for 45 seconds it is only 45″, because the minute
			// part is skipped when it is zero.
			int audio_time = Integer.parseInt(data.get(position).get("audioduration").toString());
			if (audio_time / 60 != 0) {
				str_time += audio_time / 60 + "′";
			}
			str_time += audio_time % 60 + "″";
			viewHolder.tv_audio_time.setText(str_time);
			
			ViewGroup.LayoutParams params = viewHolder.layout_audio.getLayoutParams();
			// Width grows linearly over the first minute. With min 100 and max 400, a 30-second
			// clip gets 300 * 0.5 + 100 = 250, and any clip of 60 seconds or more gets 400.
			if (audio_time / 60 >= 1) {
				params.width = audio_width_max;
			} else {
				params.width = (int) ((audio_width_max - audio_width_min) * ((audio_time % 60) / 60.0))+ audio_width_min;
			}
			viewHolder.layout_audio.setLayoutParams(params);
			
			final ViewHolder holder = viewHolder;
			
			viewHolder.layout_audio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler receives the row position in obj, under the what number set on
					// this adapter.
					Message msg = new Message();
					msg.what = what;
					msg.obj = position_in;
					handler.sendMessage(msg);	

					holder.iv_loudspeaker.setImageResource(R.drawable.loudspeaker_animation);
					animation_drawable = (AnimationDrawable) holder.iv_loudspeaker.getDrawable();
					animation_drawable.start();
					
					holder.tv_audio_time.setTextColor(context.getResources().getColor(R.color.white));
					holder.iv_audio_state.setImageDrawable(context.getResources().getDrawable(R.drawable.roundness_white));
					
					// The first tap only starts tracking; a tap on the position already tracked
					// leaves tracking unchanged.
					if(currentViewHolder == null){
						currentViewHolder = holder;
						currentPosition = position_in;
					}else if(currentPosition != position_in){
						// A recycled view can be the same holder now showing a new position; its
						// icon was just set to the running animation, so it is not stopped.
						if(currentViewHolder != holder){
							currentViewHolder.iv_loudspeaker.setImageResource(R.drawable.loudspeaker_animation);
							animation_drawable = (AnimationDrawable) currentViewHolder.iv_loudspeaker.getDrawable();
							animation_drawable.stop();
							currentViewHolder.iv_loudspeaker.setImageResource(R.drawable.loudspeaker0);
						}
						
						currentViewHolder = holder;
						currentPosition = position_in;
					}
				}
			});
		}else{//文本
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.layout_audio.setVisibility(View.GONE);
			viewHolder.content.setText(data.get(position).get("content").toString());
		}
		
		// Keeps the first ten characters of "created", which must be at least that long.
		viewHolder.create.setText(data.get(position).get("created").toString().substring(0, 10));
		return convertView;
	}

	/**
	 * 答者身份、名字和头像；AskCenterAnsAdapter 的行（我的回答）没有这些
	 */
	void bindUser(ViewHolder viewHolder, int position) {
		//用户身份
		String group = data.get(position).get("group_id").toString();
		// Groups "9" and "4" get their own badge; any other group clears the badge, so a recycled
		// row does not keep an old one.
		if(group.equals("9")){
			viewHolder.type.setImageResource(R.drawable.ask_ans_9);
		}else if(group.equals("4")){
			viewHolder.type.setImageResource(R.drawable.ask_ans_4);
		}else{
			viewHolder.type.setImageBitmap(null);
		}
		
		viewHolder.name.setText(data.get(position).get("username").toString());
		
		//设置头像
		String sppicture = data.get(position).get("path").toString();
		// The callback rounds the bitmap it receives; a bitmap returned at once is rounded below,
		// and null shows the userface_my default.
		Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.face,sppicture, new AsyncBitmapLoader.ImageCallBack() {
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(GetApplicationMessage.toRoundCorner(bitmap, 1f));
					}
				});
		if (bitmap == null) {
			viewHolder.face.setImageResource(R.drawable.userface_my);
		} else {
			viewHolder.face.setImageBitmap(GetApplicationMessage.toRoundCorner(bitmap, 1f));
		}
	}


	// 通过ViewHolder把每个item的多个widgets缓存起来
	static class ViewHolder {
		ImageView face;
		TextView name;
		TextView create;
		ImageView type;
		TextView content;
		View layout_audio;
		TextView tv_audio_time;
		ImageView iv_loudspeaker;
		ImageView iv_audio_state;
	}
	/**
	 * Holder and position of the row whose animation was last started; stopAnimation resets both.
	 */
	ViewHolder currentViewHolder = null;
	int currentPosition = 0;
	
	/**
	 * Stops the tracked holder's speaker animation only if its image is still the animation
	 * drawable. Afterwards the tracking is cleared.
	 */
	public void stopAnimation(){
		if(currentViewHolder != null){
			if(currentViewHolder.iv_loudspeaker.getDrawable() instanceof AnimationDrawable){
				animation_drawable = (AnimationDrawable) currentViewHolder.iv_loudspeaker.getDrawable();
				animation_drawable.stop();
				currentViewHolder.iv_loudspeaker.setImageResource(R.drawable.loudspeaker0);
			}
			currentViewHolder = null;
			currentPosition = 0;
		}
	}
	
	// 存副本：界面在工作线程填它的列表，只有主线程的 refresh 改变列表所见的内容
	public void refresh(ArrayList<HashMap<String, String>> data) {
		this.data = new ArrayList<HashMap<String, String>>(data);
		this.notifyDataSetChanged();
	}
}
