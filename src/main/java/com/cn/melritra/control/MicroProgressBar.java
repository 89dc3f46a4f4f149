/*
 * Draws a square circular progress ring: an arc that starts at 12 o'clock and sweeps clockwise by
 * the progress fraction, plus an optional short marker line placed by a separate marker fraction.
 * The constructor feeds styled attributes through the setters, then rebuilds the paints once the
 * screen width is known and decodes two bitmaps. onMeasure fixes the square size, radius, arc
 * bounds and a translation that onDraw applies first, so all drawing happens around an origin at
 * the ring's centre. Progress, overdraw, marker, colours and both visibility flags round-trip
 * through a Bundle on save and restore.
 */
package com.cn.melritra.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.cn.renmeto.GetApplicationMessage;
import com.ct.activity.R;

public class MicroProgressBar extends View {

    /**
     * 最外层圆圈边框宽度
     */
    private int mCircleStrokeWidth = 10;
    /**
     * Gravity that computeInsets uses to place the square when the parent offers more room on one
     * axis; read from styled attribute index 0.
     */
    private int mGravity = Gravity.CENTER;
    /***
     * 水平偏移
     */
    private int mHorizontalInset = 0;
    /**
     * Stays true until the constructor ends so that setProgress, called while reading attributes,
     * skips invalidate(); the update* methods invalidate regardless.
     */
    private boolean mIsInitializing = true;
    /**
     * 是否显示小时线
     */
    private boolean mIsMarkerEnabled = false;
    /**
     * 是否显示拖动圆点
     */
    private boolean mIsThumbEnabled = true;
    /**
     * 小时圆点的偏移位置
     */
    private float mMarkerProgress = 0.0F;
    /**
     * Set by setProgress for values above 1 so that onDraw sweeps a full 360 degrees even though
     * mProgress has been wrapped to its fractional part.
     */
    private boolean mOverrdraw = false;
    /**
     * 当前进度
     */
    private float mProgress = 0.3F;
    /**
     * 拖动圆点的颜色（同前景色）
     */
    private Paint mThumbColorPaint = new Paint();
    /**
     * 拖动圆点的半径
     */
    private int mThumbRadius = 20;
    /**
     * 拖动圆点的X方向偏移
     */
    private float mThumbPosX;
    /**
     * 拖动圆点的Y方向偏移
     */
    private float mThumbPosY;
    /**
     * 半径
     */
    private float mRadius;
    /**
     * Vertical share of leftover space chosen by computeInsets and added to the translation in
     * onMeasure.
     */
    private int mVerticalInset = 0;

    /*****
     * 表盘数字的宽度
     */
    private int simpleNumberWidth = 10;
    /******
     * 表盘数字的高度
     */
    private int simpleNumberHeight = 10;
    /**
     * Full size of mWord, set in updateBitmap; DrawWord copies the whole bitmap.
     */
    private int mWordWidth = 10;
    private int mWordHeight = 10;
    /**
     * 表盘数字的总图片
     */
    private Bitmap mNumber;
    /**
     * Decoded from R.drawable.scheduled in updateBitmap and drawn by DrawWord.
     */
    private Bitmap mWord;
    /***
     * 左上角x方向偏移
     */
    private float mTranslationOffsetX;
    /***
     * 左上角y方向偏移
     */
    private float mTranslationOffsetY;

    /**
     * 外层圆
     */
    private final RectF mCircleBounds = new RectF();

    //边框
    private final RectF mSquareRect = new RectF();

    /**
     * 最外层背景颜色的画刷
     */
    private Paint mBackgroundColorPaint = new Paint();

    private static final String INSTANCE_STATE_MARKER_PROGRESS = "marker_progress";
    private static final String INSTANCE_STATE_MARKER_VISIBLE = "marker_visible";
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    private static final String INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR = "progress_background_color";
    private static final String INSTANCE_STATE_PROGRESS_COLOR = "progress_color";
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
    private static final String INSTANCE_STATE_THUMB_VISIBLE = "thumb_visible";
    
    private static final String TAG = HoloCircularProgressBar.class.getSimpleName();
    
    /**
     * 外层圆的颜色,颜色生成
     */
    private int mProgressBackgroundColor;
    /**
     * Built by updateMarkerColor in the background colour, with a stroke as wide as
     * mCircleStrokeWidth.
     */
    private Paint mMarkerColorPaint;


    /**
     * 进度条颜色画刷
     */
    private Paint mProgressColorPaint;
    private int mProgressColor;
    /**
     * Replaced in the constructor by the real screen width; updateProgressColor scales the
     * progress stroke from it.
     */
    private int ScreenWidth = 480;

    public MicroProgressBar(Context context) {
        // Passing null attrs means every attribute read below falls back to its default or the
        // default style.
        this(context, null);
    }

    public MicroProgressBar(Context context, AttributeSet attrs) {
        // Uses R.attr.circularProgressBarStyle as the default style attribute for values not set
        // in XML.
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public MicroProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HoloCircularProgressBar, defStyle, 0);
        if (attributes != null) {
            try {
                // Attributes are read by index into the styleable array; the colour defaults are
                // packed ARGB ints. These setters run before ScreenWidth is set, so the progress
                // stroke is first computed from the 480 default.
                setProgressColor(attributes.getColor(4, -16711681));
                setProgressBackgroundColor(attributes.getColor(5, -16711936));
                setProgress(attributes.getFloat(2, 0.0F));
                setMarkerProgress(attributes.getFloat(3, 0.0F));
                setWheelSize((int) attributes.getDimension(1, 10.0F));
                setThumbEnabled(attributes.getBoolean(6, true));
                setMarkerEnabled(attributes.getBoolean(7, true));
                mGravity = attributes.getInt(0, Gravity.CENTER);
            } finally {
                // Recycled in finally so the TypedArray is returned even if a setter throws.
                attributes.recycle();
            }
        }
        // An Activity context supplies the screen width; any other context uses the display metrics.
        ScreenWidth = context instanceof Activity ? GetApplicationMessage.screenWidth((Activity) context)
                : getResources().getDisplayMetrics().widthPixels;
        mThumbRadius = mCircleStrokeWidth;
        // Rebuilding the paints here is what applies the real ScreenWidth to the progress stroke.
        updateBackgroundColor();
        updateMarkerColor();
        updateProgressColor();
        // Decodes resources, so it needs getResources(), which is available once super() has run.
        updateBitmap();
        // From here on, setProgress invalidates the view on every change.
        mIsInitializing = false;
    }

    /*
     * 真正绘制的地方
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the ring's centre plus gravity insets, matching the origin-centred
        // mCircleBounds.
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
        float start_draw_angle;
        float rotation = getCurrentRotation();
        //	 绘制进度条
        start_draw_angle = mOverrdraw ? 360.0F : rotation;
        // 270 degrees is 12 o'clock and the third argument is the sweep. For example, progress
        // 0.25 gives a 90-degree sweep that ends at 3 o'clock, and overdraw forces a full circle.
        canvas.drawArc(mCircleBounds, 270.0F, start_draw_angle, false, mProgressColorPaint);
        if (mIsMarkerEnabled) {
            //小时点的偏移量
            float markerRotation = getMarkerRotation();
            // save and restore keep the marker's rotation from affecting anything drawn later.
            canvas.save();

            // Subtracting 90 puts marker fraction 0 at 12 o'clock. For example, 0.5 rotates by 90
            // degrees, which moves the point (mRadius, 0) to 6 o'clock.
            canvas.rotate(markerRotation - 90.0F);
            // A segment centred on the point at radius mRadius, lying along the radius in the
            // rotated frame. Its half-length uses integer division first, so a thumb radius of 10
            // or 11 both give 5 * 1.4 = 7, making a 14 px line.
            canvas.drawLine((float) (mThumbPosX + mThumbRadius / 2 * 1.4), mThumbPosY, (float) (mThumbPosX - mThumbRadius / 2 * 1.4), mThumbPosY, mMarkerColorPaint);
            canvas.restore();
        }
    }

    /***
     * 单独添加一个方法为绘制文字
     */
    private void DrawWord(Canvas canvas, double position_x, double position_y, double draw_width, double draw_height) {
        canvas.save();
        Rect src = new Rect();
        Rect dst = new Rect();
        src.left = 0;
        src.top = 0;
        // Source is the whole word bitmap, scaled into the destination rectangle.
        src.right = +mWordWidth;
        src.bottom = mWordHeight;
        dst.left = (int) position_x;
        dst.top = (int) position_y;
        dst.right = (int) (position_x + draw_width);
        dst.bottom = (int) (position_y + draw_height);
        canvas.drawBitmap(mWord, src, dst, null);
        canvas.restore();
    }

    /***
     * 在画布上画出数字图片中第 number 个数字
     */
    private void DrawPercent(Canvas canvas, int number, double position_x, double position_y, double draw_width, double draw_height) {
        canvas.save();
        Rect src = new Rect();
        Rect dst = new Rect();
        // Picks cell number from the strip. For example, with 20 px cells, number 3 copies x 60 to
        // 80; number must be 0 to 10 for the cell to lie inside the 11-cell strip.
        src.left = simpleNumberWidth * (number);
        src.top = 0;
        src.right = simpleNumberWidth * (number) + simpleNumberWidth;
        src.bottom = simpleNumberHeight;
        dst.left = (int) position_x;
        dst.top = (int) position_y;
        dst.right = (int) (position_x + draw_width);
        dst.bottom = (int) (position_y + draw_height);
        canvas.drawBitmap(mNumber, src, dst, null);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获取高度
        int height = getDefaultSize(getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        //获取宽度
        int width = getDefaultSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int size;
        //圆的外接方框
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = width;
            computeInsets(0, 0);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = height;
            computeInsets(0, 0);
        } else {
            // With both axes constrained the smaller side wins. For example, 600 x 400 gives size
            // 400, dx 200 and, with centred gravity, a horizontal inset of 100.
            size = Math.min(width, height);
            computeInsets(width - size, height - size);
        }

        setMeasuredDimension(size, size);
        float halfWidth = size * 0.5F;
        float drawedWith;

        // The margin taken off the half-width depends on what is visible: 5/6 of the thumb radius,
        // 1.4 stroke widths for the marker, or half a stroke. For example, size 400 with thumb
        // radius 10 gives mRadius 200 - 8.33 = 191.67.
        if (isThumbEnabled()) {
            drawedWith = mThumbRadius * 0.8333333F;
        } else if (isMarkerEnabled()) {
            drawedWith = mCircleStrokeWidth * 1.4F;
        } else {
            drawedWith = mCircleStrokeWidth / 2.0F;
        }
        mRadius = halfWidth - drawedWith;	//半径

        // The arc sits at 84.5% of mRadius, inside the marker's position at mRadius; with mRadius
        // 191.67 the bounds are about plus or minus 161.96.
        mCircleBounds.set(-(mRadius * 0.845F), -(mRadius * 0.845F), mRadius * 0.845F, mRadius * 0.845F);
        // cos 0 = 1 and sin 0 = 0, so the marker base point is (mRadius, 0) before rotation.
        mThumbPosX = (float) (mRadius * Math.cos(0.0D));
        mThumbPosY = (float) (mRadius * Math.sin(0.0D));
        mTranslationOffsetX = mHorizontalInset + halfWidth;
        mTranslationOffsetY = mVerticalInset + halfWidth;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle gets unpacked; any other Parcelable goes straight to the superclass.
        if ((state instanceof Bundle)) {
            Bundle bundle = (Bundle) state;
            setProgress(bundle.getFloat("progress"));
            // Read after setProgress because setProgress recomputes mOverrdraw from the wrapped
            // value it is given; reading the saved flag afterwards makes the saved flag win.
            mOverrdraw = bundle.getBoolean("overdraw");
            setMarkerProgress(bundle.getFloat("marker_progress"));
            int progressColor = bundle.getInt("progress_color");
            // Paints are rebuilt only when the restored colour differs from the current one.
            if (progressColor != mProgressColor) {
                mProgressColor = progressColor;
                updateProgressColor();
            }
            int progressBackgroundColor = bundle.getInt("progress_background_color");
            if (progressBackgroundColor != mProgressBackgroundColor) {
                mProgressBackgroundColor = progressBackgroundColor;
                updateBackgroundColor();
            }

            mIsThumbEnabled = bundle.getBoolean("thumb_visible");
            mIsMarkerEnabled = bundle.getBoolean("marker_visible");
            // Hands back the superclass state that onSaveInstanceState nested under "saved_state".
            super.onRestoreInstanceState(bundle.getParcelable("saved_state"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is stored inside the Bundle so the restore step can return it
        // unchanged.
        bundle.putParcelable("saved_state", super.onSaveInstanceState());
        bundle.putFloat("progress", mProgress);
        bundle.putBoolean("overdraw", mOverrdraw);
        bundle.putFloat("marker_progress", mMarkerProgress);
        bundle.putInt("progress_color", mProgressColor);
        bundle.putInt("progress_background_color", mProgressBackgroundColor);
        bundle.putBoolean("thumb_visible", mIsThumbEnabled);
        bundle.putBoolean("marker_visible", mIsMarkerEnabled);
        return bundle;
    }

    public int getCircleStrokeWidth() {
        return mCircleStrokeWidth;
    }

    public float getMarkerProgress() {
        return mMarkerProgress;
    }

    public float getProgress() {
        return mProgress;
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public boolean isMarkerEnabled() {
        return mIsMarkerEnabled;
    }

    public boolean isThumbEnabled() {
        return mIsThumbEnabled;
    }

    public void setMarkerEnabled(boolean enabled) {
        mIsMarkerEnabled = enabled;

    }

    public void setMarkerProgress(float progress) {
        mMarkerProgress = progress;
    }

    public void setProgress(float progress) {
        // An unchanged value returns early without invalidating.
        if (progress != mProgress) {
            // Exactly 1 is kept as 1 so the arc sweeps 360 degrees without overdraw. Above 1, the
            // overdraw flag is set and the fraction is kept: 1.25 becomes 0.25 with a full circle
            // drawn, and 2.0 becomes 0. Java's float % keeps the sign, so -0.25 stays -0.25 and
            // sweeps counter-clockwise.
            if (progress == 1.0F) {
                mOverrdraw = false;
                mProgress = 1.0F;
            } else {
                if (progress >= 1.0F) {
                    mOverrdraw = true;
                } else {
                    mOverrdraw = false;
                }
                mProgress = progress % 1.0F;
            }
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    /***
     * 设置进度条的背景颜色
     */
    public void setProgressBackgroundColor(int color) {
        // The background colour also colours the marker, so both paints are rebuilt.
        mProgressBackgroundColor = color;
        updateMarkerColor();
        updateBackgroundColor();
    }

    /**
     * 设置进度条的压带颜色
     *
     * @param color
     */
    public void setProgressColor(int color) {
        mProgressColor = color;
        updateProgressColor();
    }

    public void setThumbEnabled(boolean enabled) {
        mIsThumbEnabled = enabled;
    }

    /**
     * Sets the stroke width of the outer progress bar in pixels.
     *
     * @param dimension
     */
    public void setWheelSize(int dimension) {
        // Among the paints, only the marker paint takes its stroke from this value; mRadius and
        // the thumb radius pick up nothing until the next onMeasure.
        mCircleStrokeWidth = dimension;
        updateBackgroundColor();
        updateMarkerColor();
        updateProgressColor();
    }

    /**
     * Calculate left and top offset depending on gravity.
     *
     * @param dx
     * @param dy
     */
    @SuppressLint("NewApi")
    private void computeInsets(int dx, int dy) {
        // START and END are resolved to LEFT and RIGHT from the layout direction before the masks
        // are applied.
        int absoluteGravity = mGravity;
        // Support for auto-mirroring of Gravity.START/END
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            absoluteGravity = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection());
        }
        // Lateral gravity.
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT: {
                mHorizontalInset = 0;
                break;
            }
            case Gravity.RIGHT: {
                mHorizontalInset = dx;
                break;
            }
            // Centred gravity, or no horizontal gravity, splits the leftover space; integer
            // division makes dx 201 give 100.
            case Gravity.CENTER_HORIZONTAL:
            default: {
                mHorizontalInset = dx / 2;
                break;
            }
        }
        // Vertical gravity.
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP: {
                mVerticalInset = 0;
                break;
            }
            case Gravity.BOTTOM: {
                mVerticalInset = dy;
                break;
            }
            case Gravity.CENTER_VERTICAL:
            default: {
                mVerticalInset = dy / 2;
                break;
            }
        }
    }


    /**
     * 当前进度对应的角度
     *
     * @return
     */
    private float getCurrentRotation() {
        // Converts the fraction to degrees, for example 0.25 to 90.
        return 360.0F * mProgress;
    }

    private float getMarkerRotation() {
        return 360.0F * mMarkerProgress;
    }

    /**
     * 更新背景颜色
     */
    private void updateBackgroundColor() {
        // Each update builds a fresh Paint and invalidates, so a colour change shows on the next
        // frame.
        mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColorPaint.setColor(mProgressBackgroundColor);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        // The background stroke is a fixed 20 px, independent of the wheel size.
        mBackgroundColorPaint.setStrokeWidth(20.0F);
        invalidate();
    }

    /***
     * 生成小时小线
     */
    private void updateMarkerColor() {
        mMarkerColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerColorPaint.setColor(mProgressBackgroundColor);
        mMarkerColorPaint.setStyle(Paint.Style.STROKE);
        mMarkerColorPaint.setStrokeWidth(mCircleStrokeWidth);
        invalidate();
    }

    /***
     * 更新压带颜色
     */
    private void updateProgressColor() {
        mProgressColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressColorPaint.setColor(mProgressColor);
        mProgressColorPaint.setStyle(Paint.Style.STROKE);
        // 这里是设置前景的区域宽度
        mProgressColorPaint.setStrokeWidth((int) (ScreenWidth * 0.0291));

        // The thumb paint shares the progress colour and is rebuilt with it.
        mThumbColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbColorPaint.setColor(mProgressColor);
        mThumbColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        invalidate();
    }

    private void updateBitmap() {
        mNumber = BitmapFactory.decodeResource(getResources(), R.drawable.number);
        // Integer division drops any remainder pixels; for example, a 550 px strip gives 50 px
        // cells.
        simpleNumberWidth = mNumber.getWidth() / 11;
        simpleNumberHeight = mNumber.getHeight();
    /*最后添加的文字的*/
        mWord = BitmapFactory.decodeResource(getResources(), R.drawable.scheduled);
        mWordWidth = mWord.getWidth();
        mWordHeight = mWord.getHeight();
    }
}
