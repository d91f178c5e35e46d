/*
 * Draws a horizontal progress bar that fills its whole view: a translucent white track with a
 * white bar over it from the left. The bar's width is the stored percentage of the view width.
 */
package vc.foodie.zmsoft.cashier.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 启动页进度条：底色轨道 + 已完成部分
 */
public class MyProgress extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   //轨道画笔
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//进度画笔
    /**
     * Only updateProgress changes this value, so it always stays within 0-100.
     */
    private int mProgress = 0;                                            //当前进度 0-100

    public MyProgress(Context context) {
        this(context, null);
    }

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        //启动页蓝底上：半透明白色轨道，白色进度（同colors.xml的splash_text）
        mTrackPaint.setColor(Color.parseColor("#66FFFFFF"));
        mProgressPaint.setColor(Color.parseColor("#FFFFFFFF"));
    }

    /**
     * 更新进度
     *
     * @param percent 百分比 0-100
     */
    public void updateProgress(int percent) {
        // Values outside 0-100 are clamped, so 130 becomes 100 and -5 becomes 0; invalidate then
        // schedules onDraw.
        mProgress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The track is drawn first so the progress bar paints over it.
        canvas.drawRect(0, 0, width, height, mTrackPaint);
        // Float division keeps partial pixels: a width of 300 and progress 40 give a bar 120 wide.
        canvas.drawRect(0, 0, width * mProgress / 100f, height, mProgressPaint);
    }
}
