/*
 * Feeds an outer list whose rows are sections, each holding a title header and an inner list
 * driven by PinnedHeaderitemAdapter. Row 0 is backed by checkstate1 and every later row by
 * checkstate2. The same list objects are handed to the inner adapters, so a flag flipped by a row
 * click here or by a checkbox click there is seen by both. Selection changes update the static
 * HistoryActivity.selected_count and send what 3 to the handler, while a plain row click sends
 * what 6 with the item id. The scroll callback passes the first visible position to
 * PinnedHeaderListView, and configurePinnedHeader records the pinned position in lastItem so that
 * section hides its own title.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ct.activity.HistoryActivity;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PinnedHeaderAdapterMy extends BaseAdapter implements
		PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {
	
	private int width;
	private int height;
	/**
	 * Position of the section whose title is drawn in the pinned header; getView hides that
	 * section's own title so it is not shown twice. Starts at 0, the top section.
	 */
	private int lastItem = 0;
	private ArrayList<HashMap<String, Object>> data;
	private LayoutInflater inflater;
	private Handler handler;
	private Context context;
	/**
	 * One flag holder per item of section 0, counted from its item_size; the same list object is
	 * passed to every inner adapter made for that section.
	 */
	private ArrayList<HistoryMessage> checkstate1=new ArrayList<HistoryMessage>();
	/**
	 * Same as checkstate1 but for section 1, and it also backs any row after it.
	 */
	private ArrayList<HistoryMessage> checkstate2=new ArrayList<HistoryMessage>();
	

	/**
	 * Expects data to hold at least two section maps, each with an item_size that parses as an
	 * int, because indices 0 and 1 are read unconditionally.
	 */
	public PinnedHeaderAdapterMy(Context context,ArrayList<HashMap<String, Object>> data,int item_image_width,int item_image_height,Handler handler) {
		super();
		this.context=context;
		this.inflater = LayoutInflater.from(context);
		// The list is copied, but the section maps inside it are still the caller's own objects.
		this.data = new ArrayList<HashMap<String, Object>>(data);
		this.width=item_image_width;
		this.height=item_image_height;
		this.handler=handler;
		for(int i=0;i<Integer.parseInt(data.get(0).get("item_size").toString());i++){
			checkstate1.add(new HistoryMessage(data.get(0)));
		}
		for(int i=0;i<Integer.parseInt(data.get(1).get("item_size").toString());i++){
			checkstate2.add(new HistoryMessage(data.get(1)));
		}
	}

	private static class ViewHolder {
		TextView tv_header;
		View header;
		ListViewForScrollView listview;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.activity_history_item, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.header = view.findViewById(R.id.header_parent);
			viewHolder.tv_header = (TextView) view
					.findViewById(R.id.header);
			viewHolder.listview=(ListViewForScrollView)view.findViewById(R.id.lv_history);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// A section with no items hides its whole header block, while the row and its empty inner
		// list still exist.
		if(Integer.parseInt(data.get(position).get("item_size").toString())==0){
			viewHolder.header.setVisibility(View.GONE);
		}else{
			viewHolder.header.setVisibility(View.VISIBLE);
		}
		viewHolder.tv_header.setText(data.get(position).get("title").toString());
		PinnedHeaderitemAdapter pinnedheaderitemadapter;
		// A new inner adapter is made on every bind; the flag list it receives, not the adapter,
		// carries check state across rebinds.
		if(position==0){
			pinnedheaderitemadapter=new PinnedHeaderitemAdapter(context, data.get(position),width,height,handler,checkstate1);
		}else{
			pinnedheaderitemadapter=new PinnedHeaderitemAdapter(context, data.get(position),width,height,handler,checkstate2);
		}
		final int cb_position=position;
		viewHolder.listview.setAdapter(pinnedheaderitemadapter);
		
		final int out_position=position;
		viewHolder.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View effectView,
					int insidePosition, long id) {
				// In checkbox mode a row click toggles the same HistoryMessage that the inner
				// checkbox reads and moves selected_count by one; notifyDataSetChanged then
				// rebinds the inner lists so the checkbox shows the new flag. Otherwise the click
				// sends what 6 with the id under key item_id plus the inner index, so inner row 2
				// reads item_id2.
				if(HistoryActivity.is_show_checkbox){
					HistoryMessage history_msg;
					if(cb_position==0){
						history_msg=checkstate1.get(insidePosition);
					}else{
						history_msg=checkstate2.get(insidePosition);
					}
					if(history_msg.is_check){
						history_msg.is_check=false;
						HistoryActivity.selected_count--;
					}else{
						history_msg.is_check=true;
						HistoryActivity.selected_count++;
					}
					Message msg=new Message();
					msg.what=3;
					handler.sendMessage(msg);
					notifyDataSetChanged();
				}else{
					Message msg=new Message();
					msg.what=6;
					msg.obj=data.get(out_position).get("item_id"+insidePosition).toString();
					handler.sendMessage(msg);
				}
			}
		});
		// INVISIBLE keeps the title's space, so the row height stays the same whether or not its
		// section is the pinned one.
		if(lastItem==position){
			viewHolder.tv_header.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.tv_header.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Returns the same constant state whatever the position is.
	 */
	public int getPinnedHeaderState(int position) {
		return 2;
	}

	public void configurePinnedHeader(View header, int position) {
		// A change of pinned section rebinds the rows, so the section that was hidden gets its
		// title back and the new one hides it. The rebind runs on a later layout pass and
		// therefore sees the lastItem set below.
		if (lastItem != position) {
			notifyDataSetChanged();
		}
		((TextView) header.findViewById(R.id.header_text)).setText(data.get(position).get("title").toString());
		lastItem = position;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// Only a PinnedHeaderListView gets the first visible position, and any exception from it
		// is dropped so scrolling goes on.
		try {
			if (view instanceof PinnedHeaderListView)
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		} catch (Exception e) {

		}
	}
	//显示checkbox选项
	public void showCheckBox(){
		// The flag is static on HistoryActivity, so every inner adapter reads it on its next bind,
		// which this notify triggers.
		HistoryActivity.is_show_checkbox=true;
		this.notifyDataSetChanged();
	}
	//隐藏checkbox
	public void hideCheckBox(){
		HistoryActivity.is_show_checkbox=false;
		this.notifyDataSetChanged();
	}
	//全选
	public void checkAll(boolean state){
		// selected_count is set from the item_size values, not counted from the lists; for
		// example, sizes 3 and 4 give 7. Every flag in both lists then takes the same state.
		if(state){
			int sum1=Integer.parseInt(data.get(0).get("item_size").toString());
			int sum2=Integer.parseInt(data.get(1).get("item_size").toString());
			HistoryActivity.selected_count=sum1+sum2;
		}else{
			HistoryActivity.selected_count=0;
		}
		for(HistoryMessage msg:checkstate1){
			msg.is_check=state;
		}
		for(HistoryMessage msg:checkstate2){
			msg.is_check=state;
		}
		Message msghandler=new Message();
		msghandler.what=3;
		handler.sendMessage(msghandler);
		notifyDataSetChanged();
	}
	/**
	 * Returns the live list, whose entries match section 0's items by index.
	 */
	public ArrayList<HistoryMessage> getCheckStateDay(){
		return checkstate1;
	}
	public ArrayList<HistoryMessage> getCheckStateMonth(){
		return checkstate2;
	}
	/**
	 * The check lists are cleared and refilled in place, so lists already returned by the getters,
	 * or held by inner adapters, see the new flags.
	 * Keeps a copy: the screen fills its list on a worker thread, so only this call (main thread) changes what the list shows.
	 */
	public void refresh(ArrayList<HashMap<String, Object>> data){
		this.data = new ArrayList<HashMap<String, Object>>(data);
		checkstate1.clear();
		// The earlier HistoryMessage objects are discarded, and the new ones are built from the
		// new section maps.
		for(int i=0;i<Integer.parseInt(data.get(0).get("item_size").toString());i++){
			checkstate1.add(new HistoryMessage(data.get(0)));
		}
		checkstate2.clear();
		for(int i=0;i<Integer.parseInt(data.get(1).get("item_size").toString());i++){
			checkstate2.add(new HistoryMessage(data.get(1)));
		}
		this.notifyDataSetChanged();
	}
}
