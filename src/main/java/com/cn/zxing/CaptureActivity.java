/*
 * Once the preview surface exists, initCamera opens the camera and asks for one preview frame.
 * onPreviewFrame hands that frame to a decode thread, which posts success or failure back to
 * handler on the main thread. A failure asks for the next frame, so frames are decoded one at a
 * time. A success beeps and either opens a web link and finishes, or waits two seconds and
 * resumes. onPause releases the camera and onDestroy stops the decode thread.
 */
package com.cn.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.cn.renmeto.MyApplication;
import com.ct.activity.R;
import com.ct.activity.WebViewActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * 扫一扫：相机预览帧逐帧交给 ZXing 解码；读到 http(s) 链接就用 WebViewActivity 打开
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, OnClickListener {
	private Camera camera;
	/**
	 * Whether the preview surface is alive; onResume uses it to open the camera at once or wait
	 * for surfaceCreated.
	 */
	private boolean hasSurface;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Used only on the decode thread, which handles one frame at a time.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	/**
	 * Created as a field while the activity is built, so it runs on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case R.id.decode_succeeded:
				handleDecode((String) msg.obj);
				break;
			case R.id.decode_failed:
			case R.id.restart_preview:
				// 取下一帧再解
				if (camera != null) {
					// The camera is checked because a result can arrive after onPause has released
					// it.
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		MyApplication.getInstance().addActivity(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(this);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				byte[] data = (byte[]) msg.obj;
				// Treats the whole frame as the crop, with width arg1 and height arg2. Only the
				// leading luminance plane of the preview bytes is read.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
						data, msg.arg1, msg.arg2, 0, 0, msg.arg1, msg.arg2, false);
				try {
					String text = reader.decode(
							new BinaryBitmap(new HybridBinarizer(source))).getText();
					handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
				} catch (NotFoundException e) {
					handler.sendEmptyMessage(R.id.decode_failed);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops a pending delayed restart so scanning does not resume from a stale message.
		handler.removeMessages(R.id.restart_preview);
		if (camera != null) {
			// The callback is cleared before stopPreview and release so no further frame reaches
			// this activity.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Queued decode messages are discarded when the looper quits.
		decodeThread.quit();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			// Opens the first back-facing camera and returns null if there is none. The null then
			// fails on getParameters and lands in the catch.
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Rotates only the on-screen preview for portrait; frames passed to onPreviewFrame
			// keep the sensor orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// One-shot, so only the next frame is delivered; handler re-arms it after each failed
			// decode.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// 没有相机、相机被占用或没有权限
			e.printStackTrace();
			if (camera != null) {
				camera.release();
				camera = null;
			}
			Toast.makeText(this, R.string.hint_zxing_fail, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Sends the frame bytes as obj with width in arg1 and height in arg2, the layout the
		// decode handler reads.
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	private void handleDecode(String text) {
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
		}
		// Text without a scheme gives null, which fails both tests and is treated as unsupported.
		String scheme = Uri.parse(text).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", text);
			startActivity(intent);
			Toast.makeText(this, R.string.hint_zxing_success, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// 不支持的内容：提示后稍等再接着扫
			Toast.makeText(this, R.string.hint_zxing_nonsupport, Toast.LENGTH_SHORT).show();
			// The 2000 ms delay gives the user time to move the code away before scanning resumes.
			handler.sendEmptyMessageDelayed(R.id.restart_preview, 2000);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps initCamera to one call per surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is reset; the camera itself is released in onPause.
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		// btn_cancel_scan
		finish();
	}
}
