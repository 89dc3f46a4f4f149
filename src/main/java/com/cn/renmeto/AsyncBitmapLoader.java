/*
 * Finds a picture for an ImageView in three places in turn: an in-memory map of soft references
 * keyed by URL, a file in the SD card's imgcache2.0 folder named after the URL's last segment, and
 * a background download. The first two return the bitmap at once. A download returns null and
 * later hands the bitmap to the ImageCallBack through a Handler on the calling thread, unless the
 * view has since asked for another URL.
 */
package com.cn.renmeto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.cn.configdata.Fileconfig;
import com.cn.calnovan.AndroidTools;
import com.cn.calnovan.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * 异步图片加载：内存缓存、SD卡缓存、网络
 */
public class AsyncBitmapLoader {

	/**
	 * Keyed by the full URL and locked on itself, because download threads write to it while
	 * loadBitmap reads it.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;

	/**
	 * The URL each view asked for last. A list reuses its row views, so a download that ends after
	 * the view was given another URL is not handed to the callback.
	 */
	private final WeakHashMap<ImageView, String> latestURL = new WeakHashMap<ImageView, String>();

	/**
	 * Both fields are shared by every load started on this instance; the download threads keep
	 * their own copies.
	 */
	Bitmap bitmap;

	File bitmapFile;

	public AsyncBitmapLoader() {
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack) {
		latestURL.put(imageView, imageURL);

		// 如果缓存过就会从缓存中取出数据
		SoftReference<Bitmap> softReference;
		synchronized (imageCache) {
			softReference = imageCache.get(imageURL);
		}
		// A cleared soft reference, or one holding null, skips the SD card check and goes straight
		// to a new download.
		if (softReference != null) {
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}else{
			
			// The cache file name is the text after the last slash: .../476/1500/1500_353_279.jpg
			// gives 1500_353_279.jpg, so two URLs that end the same way share one file.
			String bitmapName = imageURL.substring(imageURL.lastIndexOf("/")+1);
			File bitfile = new File(Fileconfig.sdrootpath+"imgcache2.0/"+bitmapName);
			//删除创建失败留下的空文件
			if(bitfile.length() == 0){
				// A missing file also reports length 0, so this runs for pictures not cached yet
				// too. An empty file is what the writer leaves when decoding yielded no bitmap.
				AndroidTools.deleteFileOnSD("imgcache2.0/"+bitmapName);
			}
			
			File file = new File(Fileconfig.sdrootpath+"imgcache2.0/");

			File[] files = file.listFiles();
			if (files != null) {
				int index = 0;
				// Scans the folder listing. index ends equal to files.length when no entry has the
				// name, and the check below relies on that.
				for (int i = 0; i < files.length; i++) {
					if (bitmapName.equals(files[i].getName())) {
						break;
					}
					index++;
				}
				Fileconfig.bmpcount++;
				// 缓存中没有图片则从sd卡中读取 无优化
				if (index < files.length) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						options.inJustDecodeBounds = false;
						// Decodes at full size. An OutOfMemoryError here is caught, and the method
						// falls through to downloading.
						Bitmap bitmap1 = BitmapFactory.decodeFile(Fileconfig.sdrootpath
								+ "imgcache2.0/" + bitmapName, options);

						return bitmap1;
					} catch (OutOfMemoryError error) {
						error.printStackTrace();
					}

				}
			}
		}
	
			// 缓存中没有在网络中加载 //handler:从子线程内向主线程发送消息
			final Handler handler = new Handler() {
				// Runs on the Looper of the thread that called loadBitmap. The bitmap is null if
				// decoding failed, and it is dropped if the view has since been given another URL
				// or forgotten.
				public void handleMessage(Message message) {

					Bitmap bitmap = (Bitmap) message.obj;
					if (imageURL.equals(latestURL.get(imageView)))
						imageCallBack.imageLoad(imageView, bitmap);
				}
			};
			
			// The thread downloads, caches and writes the file. A decode that yields null is still
			// cached and sent, so the callback must accept null.
			new Thread(){

				@Override
				public void run() {
					Bitmap bitmap = null;
					File bitmapFile = null;
					try {
						InputStream inputStream = HttpUtils.getStreamFromURL(imageURL);
						try {
							bitmap = BitmapFactory.decodeStream(inputStream);
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						//加入缓存软引用 bitmap转换赋值软引用类型imageCache
						synchronized (imageCache) {
							imageCache.put(imageURL,new SoftReference<Bitmap>(bitmap));
						}
						//使用回调方法使用异步图片加载	
						Message message = handler.obtainMessage(0, bitmap);
						// Sent before the disk write, so the view updates without waiting for the
						// PNG encoding.
						handler.sendMessage(message);		
						File urlpath = new File(Fileconfig.sdrootpath+"imgcache2.0/");
						if(!urlpath.exists()){
							urlpath.mkdirs(); 
						}
						bitmapFile = new File(Fileconfig.sdrootpath +"imgcache2.0/"+ imageURL.substring(imageURL.lastIndexOf("/")+1));
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					
					if (bitmapFile != null && !bitmapFile.exists()) {
						// 如果 没有创建文件 需要创建文件
						try {
							bitmapFile.createNewFile();
						} catch (IOException e) {

							e.printStackTrace();
						}

						try {
							FileOutputStream fos = new FileOutputStream(bitmapFile);
							if (bitmap != null && fos != null) {
								bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
							}
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();

		
		// Null means the picture will come later through the callback, if it comes at all.
		return null;
	}

	/** For a view that shows a fixed picture instead: a download it asked for earlier is dropped. */
	public void forget(ImageView imageView) {
		latestURL.remove(imageView);
	}

	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}
}
