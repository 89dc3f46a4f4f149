/*
 * Binds question records, each a string map, to rows of the activity_ask_new_item layout. Each row
 * shows the user name, the date part of the creation time, the title, the category, the answer
 * count and an avatar. The constructor and refresh store a copy of the given list. getCount
 * returns the size of that copy, and getView reads the entry at the row's position from it.
 */
package com.cn.dalrotor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.cn.renmeto.GetApplicationMessage;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AskQueAdapter extends ArrayAdapter<Integer> {

    private Context mContext;
    private ArrayList<HashMap<String, String>> data;
    private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();//加载网络上的图片到ImageView  

    public AskQueAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.mContext = context;
        // Taking a copy means later edits to the caller's list reach this adapter only through
        // refresh.
        this.data = new ArrayList<HashMap<String, String>>(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its child views are looked up once. Recycled rows reuse the
        // holder stored in their tag, so the findViewById calls are skipped.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_ask_new_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.username = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_create);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.fenlei = (TextView) convertView.findViewById(R.id.tv_fenlei);
            viewHolder.ans = (TextView) convertView.findViewById(R.id.tv_ans);
            convertView.setTag(viewHolder);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_imageview);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every map must hold each key read below. A missing key yields null, and the toString
        // call then throws.
        viewHolder.username.setText(data.get(position).get("username").toString());
        // Keeps the first ten characters of the creation time, so a 16-character value is cut to
        // its first 10. A value shorter than ten characters makes substring throw.
        viewHolder.time.setText(data.get(position).get("created").toString().substring(0, 10));
        viewHolder.title.setText(data.get(position).get("title").toString());
        viewHolder.fenlei.setText(data.get(position).get("cat_name").toString());
        viewHolder.ans.setText(data.get(position).get("ans_num").toString());

		/**********************从网络上异步加载头像图片************************/
        String sppicture = data.get(position).get("path").toString();
        // The callback draws the bitmap with rounded corners on the view the loader hands to it,
        // whenever the loader invokes it.
        Bitmap bitmap = asyncLoader.loadBitmap(viewHolder.imageView, sppicture,
                new AsyncBitmapLoader.ImageCallBack() {
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {
                        imageView.setImageBitmap(GetApplicationMessage.toRoundCorner(bitmap, 1));
                    }


                });
        // A null result shows the default face until the callback supplies the picture. A non-null
        // result is rounded and shown at once.
        if (bitmap == null) {
            viewHolder.imageView.setImageResource(R.drawable.userface_my);
        } else {
            viewHolder.imageView.setImageBitmap(GetApplicationMessage.toRoundCorner(bitmap, 1));
        }


        return convertView;
    }


    /**
     * Keeps a copy (the screens fill their lists on worker threads), so getCount reads the new size after the notify.
     */
    public void refresh(ArrayList<HashMap<String, String>> data) {
        this.data = new ArrayList<HashMap<String, String>>(data);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView username;
        TextView time;
        TextView title;
        TextView fenlei;
        TextView ans;
        ImageView imageView;
    }
}
