/*
 * Shows product cards from a list of string maps in the googlecards_item_03 layout. Each card has
 * a title, a current price, an old price drawn struck through, an end time and a picture sized to
 * the width and height passed to the constructor. The constructor and refresh store a copy of the
 * list, getCount returns its size, and getView reads the entry at each position. A row is inflated
 * and sized only when no recycled view is passed in. getView then fills the texts and hands the
 * picture path to loadImage.
 */
package com.cn.dalrotor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PriceEndtimeAdapter extends ArrayAdapter<Integer> {

    Context mContext;
    ArrayList<HashMap<String, String>> data;
    private int image_width, image_height; //图像显示大小  
    private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();//加载网络上的图片到ImageView  

    /**
     * @param image_width  显示图像宽度
     * @param image_height 显示图像高度
     */
    public PriceEndtimeAdapter(Context context, ArrayList<HashMap<String, String>> data, int image_width, int image_height) {
        this.mContext = context;
        // Taking a copy means later edits to the caller's list show only after refresh is called.
        this.data = new ArrayList<HashMap<String, String>>(data);
        this.image_width = image_width;
        this.image_height = image_height;
    }

    @Override
    public int getCount() {
        return data.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.googlecards_item_03, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
            viewHolder.old_price = (TextView) convertView.findViewById(R.id.tv_old_price);
            // The strike-through flag is ORed into the existing paint flags, so the others stay
            // set. It is set only at inflation, because recycled rows keep their paint.
            viewHolder.old_price.getPaint().setFlags(viewHolder.old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //文字中间加一根线
            viewHolder.endtime = (TextView) convertView.findViewById(R.id.tv_end_time);
            convertView.setTag(viewHolder);
            // Sizing runs once per inflated row. setImageSize writes into the view's existing
            // layout params, so the layout must already give the ImageView some.
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_imageview);
            setImageSize(viewHolder.imageView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Values go from the map to the views as they are, with no toString call, so a missing key
        // does not throw here the way it does in AskQueAdapter.
        viewHolder.title.setText(data.get(position).get("title"));
        viewHolder.price.setText(data.get(position).get("price"));
        viewHolder.old_price.setText(data.get(position).get("oldprice"));
        viewHolder.endtime.setText(data.get(position).get("endtime"));

        loadImage(viewHolder.imageView, data.get(position).get("path"));
        return convertView;
    }

    /**
     * Overwrites width and height on the ImageView's current layout params, then sets them back so
     * the next layout pass uses the pixel sizes given to the constructor.
     */
    void setImageSize(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = image_width;
        params.height = image_height;
        imageView.setLayoutParams(params);
    }

    /**
     * If loadBitmap returns null, the videoblank placeholder is shown; otherwise the returned
     * bitmap is set at once. The callback sets whatever bitmap it receives, unchanged, on the view
     * the loader passes back.
     */
    void loadImage(ImageView imageView, String sppicture) {
        Bitmap bitmap = asyncLoader.loadBitmap(imageView, sppicture,
                new AsyncBitmapLoader.ImageCallBack() {
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.videoblank);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }


    // Keeps a copy: the screen fills its list on a worker thread, so only this call (main thread) changes what the list shows.
    public void refresh(ArrayList<HashMap<String, String>> data) {
        this.data = new ArrayList<HashMap<String, String>>(data);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView title;
        TextView price;
        TextView old_price;
        TextView endtime;
        ImageView imageView;
    }
}
