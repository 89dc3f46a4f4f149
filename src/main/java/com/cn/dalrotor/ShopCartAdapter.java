/*
 * Backs a checkable shopping-cart list: each row of the caller's list of string maps gets a
 * MyMessage in checkstate, in the same order, holding its check flag and rounded price. Row
 * clicks, checkOne, checkAll and refresh change those flags and keep selected_count and
 * total_price in step. Each change then posts a what = 1 message with no data to the host's
 * Handler, and the new totals are available from getSelectedCount and getTotalPrice. Prices are
 * summed through BigDecimal in doubleAdd and doubleSub.
 */
package com.cn.dalrotor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ShopCartAdapter extends ArrayAdapter<Integer> {

	private Context mContext;
	private int image_width;
	private int image_height;
	private Handler handler;
	/**
	 * The caller's list itself, not a copy; every map needs title, teacher, type, price and path
	 * keys, since a missing one makes a toString call throw.
	 */
	private ArrayList<HashMap<String, String>> data = null;
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
	/**
	 * One entry per row of data at the same index; getView, checkOne and the totals rely on that
	 * pairing, which the constructor and refresh rebuild.
	 */
	private ArrayList<MyMessage> checkstate = new ArrayList<MyMessage>();
	private int selected_count = 0;
	/**
	 * Sum of the rounded prices of checked rows, changed only through doubleAdd and doubleSub.
	 */
	private double total_price = 0.00;
	
	public ShopCartAdapter(Context context, ArrayList<HashMap<String, String>> data, int image_width, int image_height, Handler handler) {
		mContext = context;
		this.data = data;
		this.image_width = image_width;
		this.image_height = image_height;
		this.handler = handler;
		for(int i = 0; i < data.size(); i++) {
			this.checkstate.add(new MyMessage(data.get(i)));
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.googlecards_item_shopcart, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.cb_shopcart);
			viewHolder.title = (TextView) view.findViewById(R.id.tv_title_shopcart);
			viewHolder.teacher_label = (TextView) view.findViewById(R.id.tv_teacher_label);
			viewHolder.teacher = (TextView) view.findViewById(R.id.tv_teacher);
			viewHolder.type = (TextView)view.findViewById(R.id.tv_type_shopcart);
			viewHolder.price = (TextView)view.findViewById(R.id.tv_price);
			viewHolder.tv_endtime = (TextView)view.findViewById(R.id.tv_endtime);
			view.setTag(viewHolder);
			viewHolder.imageView = (ImageView)view.findViewById(R.id.iv_imageview);
			ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
			params.width = image_width;
			params.height = image_height;
			viewHolder.imageView.setLayoutParams(params);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// setChecked fires no OnClickListener, so rebinding a row never changes the totals.
		if(position < this.checkstate.size()) {
			final MyMessage msg = this.checkstate.get(position);
			viewHolder.checkbox.setChecked(msg.is_check);
			// A fresh listener on each bind ties a recycled checkbox to the current row's
			// MyMessage; the checkbox has already toggled itself on screen, so unlike checkOne no
			// redraw is requested here.
			viewHolder.checkbox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(msg.is_check) {
						msg.is_check = false;
						selected_count--;
						Log.v("total_price", total_price + "");
						Log.v("msg.price", msg.price + "");
						total_price = doubleSub(total_price, msg.price);
						Log.v("total_price -= msg.price", total_price + "");
					}
					else {
						msg.is_check = true;
						selected_count++;
						Log.v("total_price", total_price + "");
						Log.v("msg.price", msg.price + "");
						total_price = doubleAdd(total_price, msg.price);
						Log.v("total_price += msg.price", total_price + "");
					}
					// tell the host that the selection changed
					Message msghandler = new Message();
					msghandler.what = 1;
					handler.sendMessage(msghandler);
				}
				
			});
		}
		viewHolder.title.setText(data.get(position).get("title").toString());
		viewHolder.teacher.setText(data.get(position).get("teacher").toString());
		// Type matching ignores case, so "A" and "a" pick the same label set; types a and c share
		// the shopcart_3 end-time text while b uses shopcart_12.
		if(data.get(position).get("type").toString().equalsIgnoreCase("a")) {
			viewHolder.tv_endtime.setText(mContext.getResources().getString(R.string.shopcart_3));
			viewHolder.teacher_label.setText(mContext.getResources().getString(R.string.googlecards_item_teacher));
			viewHolder.type.setText(mContext.getResources().getString(R.string.shopcart_course));
		}
		else if(data.get(position).get("type").toString().equalsIgnoreCase("b")) {
			viewHolder.tv_endtime.setText(mContext.getResources().getString(R.string.shopcart_12));
			viewHolder.teacher_label.setText(mContext.getResources().getString(R.string.googlecards_item_course));
			viewHolder.type.setText(mContext.getResources().getString(R.string.shopcart_xtb));
		}
		else if(data.get(position).get("type").toString().equalsIgnoreCase("c")) {
			viewHolder.tv_endtime.setText(mContext.getResources().getString(R.string.shopcart_3));
			viewHolder.teacher_label.setText(mContext.getResources().getString(R.string.googlecards_item_course));
			viewHolder.type.setText(mContext.getResources().getString(R.string.shopcart_limit));
		}
		// Shows the raw price string with the code_coin prefix, not the rounded MyMessage price
		// used for the totals.
		viewHolder.price.setText(mContext.getResources().getString(R.string.code_coin) + data.get(position).get("price").toString());
		String sppicture = data.get(position).get("path").toString();
		// A non-null return is shown at once; on null the videoblank placeholder stands, and the
		// callback sets whatever bitmap it is later handed.
		Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.imageView, sppicture, new AsyncBitmapLoader.ImageCallBack() {					
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);					
			}
		});		
		if (bitmap == null) {
			viewHolder.imageView.setImageResource(R.drawable.videoblank);
		}
		else 
			viewHolder.imageView.setImageBitmap(bitmap);
		return view;
	}

	private static class ViewHolder {
		CheckBox checkbox;
		TextView title;
		TextView teacher_label;
		TextView teacher;
		TextView tv_endtime;
		TextView type;
		TextView price;
		ImageView imageView;
    }
	
	/**
	 * Rebuilds total_price from zero instead of adjusting it, so rows already checked are not
	 * counted twice: prices 1.5 and 2.25 give 3.75 on checking all, and unchecking all gives 0.
	 */
	public void checkAll(boolean state) {
		this.total_price = 0.00;
		for(MyMessage msg : this.checkstate) {
			msg.is_check = state;
			if(state)
				this.total_price = doubleAdd(this.total_price, msg.price);
		}
		if(state)
			this.selected_count = data.size();
		else
			this.selected_count = 0;
		Message msghandler = new Message();
		msghandler.what = 1;
		handler.sendMessage(msghandler);
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return selected_count;
	}
	
	public double getTotalPrice() {
		return total_price;
	}
	
	/**
	 * Returns the live list; flag changes made through it do not update selected_count or
	 * total_price.
	 */
	public ArrayList<MyMessage> getAll() {
		return this.checkstate;
	}
	
	/**
	 * Same toggle and totals update as the row click listener, plus notifyDataSetChanged so the
	 * checkbox is redrawn; position must index checkstate or get throws.
	 */
	public void checkOne(int position) {
		MyMessage msg = this.checkstate.get(position);
		if(msg.is_check) {
			msg.is_check = false;
			selected_count--;
			Log.v("total_price", total_price + "");
			Log.v("msg.price", msg.price + "");
			total_price = doubleSub(total_price, msg.price);
			Log.v("total_price -= msg.price", total_price + "");
		}
		else {
			msg.is_check = true;
			selected_count++;
			Log.v("total_price", total_price + "");
			Log.v("msg.price", msg.price + "");
			total_price = doubleAdd(total_price, msg.price);
			Log.v("total_price += msg.price", total_price + "");
		}
		Message msghandler = new Message();
		msghandler.what = 1;
		handler.sendMessage(msghandler);
		notifyDataSetChanged();
	}
	
	/**
	 * Swaps in the new list, zeroes both totals and posts what = 1 before the row states are
	 * rebuilt, all unchecked.
	 */
	public void refresh(ArrayList<HashMap<String, String>> data) {
		this.data = data;
		selected_count = 0;
		total_price = 0.00;
		Message msghandler = new Message();
		msghandler.what = 1;
		handler.sendMessage(msghandler);
		checkstate.clear();
		for(int i = 0; i < this.data.size(); i++) {
			this.checkstate.add(new MyMessage(this.data.get(i)));
		}
		notifyDataSetChanged();
	}
	
	public class MyMessage
	{
		public HashMap<String, String> hashmap;
		public boolean is_check;
		public double price;
		public MyMessage(HashMap<String, String> hashmap) {
			this.hashmap = hashmap;
			// Rounds to two decimals: "19.999" gives 1999.9, rounded to 2000, so 20.0; a missing
			// or non-numeric price throws.
			this.price = Math.round(Double.parseDouble(hashmap.get("price").toString())*100.0)/100.0;
		}
	}
	
	/**
	 * Going through Double.toString lets BigDecimal see the short decimal form, so 0.1 plus 0.2
	 * gives 0.3 here, where plain double addition gives 0.30000000000000004.
	 */
	public Double doubleAdd(Double value01, Double value02)
	{
		BigDecimal bd01=new BigDecimal(value01.toString());
		BigDecimal bd02=new BigDecimal(value02.toString());
		return bd01.add(bd02).doubleValue();
	}
	
	/**
	 * Subtraction counterpart of doubleAdd: unchecking a 2.25 row from a 3.75 total yields exactly
	 * 1.5.
	 */
	public Double doubleSub(Double value01, Double value02)
	{
		BigDecimal bd01=new BigDecimal(value01.toString());
		BigDecimal bd02=new BigDecimal(value02.toString());
		return bd01.subtract(bd02).doubleValue();
	}
}
