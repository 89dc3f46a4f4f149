/*
 * A scratch-card view: a prize text drawn on white sits under a cover image held in an off-screen
 * bitmap. Touches build one path, and once hasSign(true) is set, onDraw erases that path out of
 * the cover with DST_OUT. onMeasure sizes the view from the screen width and creates the cover
 * bitmap, so drawing the cover depends on measure having run. On each lift, a worker thread counts
 * transparent pixels and, past 40 percent, marks the card complete and redraws without the cover;
 * showPrize reveals it directly.
 */
package com.cn.melritra.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cn.renmeto.GetApplicationMessage;
import com.ct.activity.R;

public class GuaGuaKa extends View {
	private Paint mOutterPaint = new Paint();
	private Path mPath = new Path();
	private Paint mBackPint = new Paint();
	private Rect mTextBound = new Rect();
	private int mLastX;
	private int mLastY;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Read on the UI thread and set from the worker thread; markComplete is synchronized so only
	 * one caller flips it.
	 */
	private boolean isComplete;
	/**
	 * Until true, touches still extend mPath but nothing is erased; once true, the whole path,
	 * including earlier strokes, is erased on the next draw.
	 */
	private boolean hasSign=false;
	private int ViewWidth;
	private int ViewHeight;
	private String drawPrize="";
	private Handler handler;

	public GuaGuaKa(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GuaGuaKa(Context context) {
		this(context, null);
	}

	public GuaGuaKa(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		mPath = new Path();
		setUpOutPaint();
		setUpBackPaint();
	}

	/**
	 * 设置画笔的绘制属性
	 */
	private void setUpBackPaint() {
		mBackPint.setStyle(Paint.Style.FILL);
		mBackPint.setTextScaleX(2f);
		mBackPint.setColor(Color.DKGRAY);
		mBackPint.setTextSize(32);
		// Measures the current drawPrize; setPrize calls this again so centring uses the new
		// text's bounds.
		mBackPint.getTextBounds(drawPrize, 0, drawPrize.length(), mTextBound);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception ends the draw silently, e.g. if the cover bitmap has not yet been created
		// by onMeasure.
		try{
		Paint paint_prize_bg=new Paint();
		paint_prize_bg.setColor(getResources().getColor(R.color.white));
		paint_prize_bg.setAntiAlias(true);
		paint_prize_bg.setDither(true);
		paint_prize_bg.setStyle(Paint.Style.STROKE);
		paint_prize_bg.setStrokeJoin(Paint.Join.ROUND);
		paint_prize_bg.setStrokeCap(Paint.Cap.ROUND);
		paint_prize_bg.setStyle(Paint.Style.FILL);
		canvas.drawRect(new RectF(0, 0, ViewWidth, ViewHeight), paint_prize_bg);
		// Centres the text: with width 340 and a text width of 100, x = 170 - 50 = 120; the
		// baseline is half the text height below the middle.
		canvas.drawText(drawPrize, ViewWidth / 2 - mTextBound.width() / 2,
				ViewHeight / 2 + mTextBound.height() / 2, mBackPint);
		// Once complete, the cover is skipped so only the prize shows.
		if (!isComplete) {
			if(hasSign)drawPath();
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		}catch(Exception e){};
	}

	public void hasSign(boolean hasSign){
		this.hasSign=hasSign;
	}
	public void setPrize(String prize){
		drawPrize=prize;
		setUpBackPaint();
	}
	public void showPrize() {
		isComplete = true;
		postInvalidate();
	}
	public void sendHandler(Handler handler) {
		this.handler=handler;
	}
	private synchronized boolean markComplete() {
		if (isComplete) return false;
		isComplete = true;
		return true;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		try {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			// Requires the context to be an Activity, else the cast throws and the catch leaves
			// the sizes unset. Example: if the screen is 1080 px and dip2px gives 300, (780) / 540
			// * 340 = 491.1, so the width is 491 and the height is 491 * 0.15294118 = 75.
			ViewWidth = (int) ((float) (GetApplicationMessage
					.screenWidth((Activity) this.getContext()) - GetApplicationMessage
					.dip2px(this.getContext(), 100)) / 540 * 340);
			ViewHeight = (int) (ViewWidth * 0.15294118f);
			setMeasuredDimension(ViewWidth, ViewHeight);
			// A new cover is made on each measure pass, but mPath persists and is erased again on
			// the next draw while hasSign is true.
			mBitmap = Bitmap.createBitmap(ViewWidth, ViewHeight,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			// The cover image is scaled to fill the whole bitmap.
			mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.prize_front), null, new RectF(0, 0, ViewWidth,
					ViewHeight), null);
		} catch (Exception e) {
		}
	}


	/**
	 * 初始化画笔
	 */
	private void setUpOutPaint() {
		mOutterPaint.setColor(Color.parseColor("#c0c0c0"));
		mOutterPaint.setAntiAlias(true);
		mOutterPaint.setDither(true);
		mOutterPaint.setStyle(Paint.Style.STROKE);
		mOutterPaint.setStrokeJoin(Paint.Join.ROUND);
		mOutterPaint.setStrokeCap(Paint.Cap.ROUND);
		mOutterPaint.setStrokeWidth(20);
	}

	private void drawPath() {
		mOutterPaint.setStyle(Paint.Style.STROKE);
		// DST_OUT clears destination alpha under the stroke, leaving those pixels at 0, which the
		// worker counts as wiped.
		mOutterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		mCanvas.drawPath(mPath, mOutterPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastX = x;
			mLastY = y;
			mPath.moveTo(mLastX, mLastY);
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = Math.abs(x - mLastX);
			int dy = Math.abs(y - mLastY);
			// Moves of 3 px or less add no segment, yet the last point still updates, so a drag
			// made of tiny steps draws nothing.
			if (dx > 3 || dy > 3)
				mPath.lineTo(x, y);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			// Each lift starts a new thread; markComplete keeps several threads from reporting
			// completion twice.
			new Thread(mRunnable).start();
			break;
		}
		invalidate();
		return true;
	}

	private Runnable mRunnable = new Runnable() {
		private int[] mPixels;
		@Override
		public void run() {
			Bitmap bitmap = mBitmap;
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			float wipeArea = 0;
			float totalArea = w * h;
			mPixels = new int[w * h];
			bitmap.getPixels(mPixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < w; i++) {
				for (int j = 0; j < h; j++) {
					// Row-major index into the pixel array; 0 is a fully transparent pixel.
					int index = i + j * w;
					if (mPixels[index] == 0) {
						wipeArea++;
					}
				}
			}
			if (wipeArea > 0 && totalArea > 0) {
				// Integer truncation: 40,500 cleared of 100,000 pixels gives 40, which does not
				// pass; the count must reach 41 percent.
				int percent = (int) (wipeArea * 100 / totalArea);
				Log.e("TAG", percent + "");
				if (percent > 40 && markComplete()) {
					Log.e("TAG", "清除区域达到40%，下面自动清除");
					// postInvalidate is used because this runs off the UI thread.
					postInvalidate();
					// handler must be set through sendHandler first. Only the lift that reveals the
					// card sends 9.
					handler.sendEmptyMessage(9);
				}
			}
		}
	};


}
