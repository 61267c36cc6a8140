package com.beldenix.ereader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * a class that is used to show a pie like progress view
 */
public class ProgressPieView extends View {

    private Paint borderPaint;
    private Paint fillPaint;
    /**
     * Fraction from 0 to 1. setPercentage divides by 100, so 50 becomes 0.5, and getPercentage
     * truncates back, so 0.999 reads as 99.
     */
    private float progress = 0f; // the progress as a fraction of one

    // margins for the progress view
    private int margin = 20;
    private int ringThickness = 6;

    // rectangles for the progress view
    private RectF pieRect;
    private RectF backgroundRect;


    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * here we reset the progress to zero after some idle time
     */
    private void resetProgressLater()
    {
        // Waits 500 ms on a background thread, then sets progress to zero on the UI thread,
        // because invalidate must run there. The reset ignores any progress set during the wait.
        try {
            Thread t = new Thread() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        Global.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress = 0;
                                invalidate();
                            }
                        });
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            t.start();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Initialize the paint
     */
    private void initPaints()
    {
        borderPaint = new Paint();
        borderPaint.setColor(getContext().getResources().getColor(R.color.white));
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(getContext().getResources().getColor(R.color.LightBlue));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        pieRect = new RectF();
        backgroundRect = new RectF();
    }


    /**
     * get the progress in percentage
     * @return the progress in percentage
     */
    public int getPercentage()
    {
        return (int)(progress*100);
    }

    /**
     * the override method that draws the progress view and the pie
     * @param canvas the canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the shorter side, which centres a square. For a 400x300 view, edge is 150 and
        // pieRect is (70, 20, 330, 280), a 260-pixel square.
        float edge = min(getWidth(), getHeight()) / 2f;
        float left   = (getWidth() / 2f) - edge + margin;
        float top    = (getHeight() / 2f) - edge + margin;
        float right  = ((getWidth() / 2f) + edge) - margin;
        float bottom = ((getHeight() / 2f) + edge) - margin;
        pieRect.set(left, top, right, bottom);


        // Same square grown by ringThickness on every side, so the filled circle shows a 6-pixel
        // rim around the pie.
        float backgroundleft   = (getWidth() / 2f) - edge + margin - ringThickness;
        float backgroundtop    = (getHeight() / 2f) - edge + margin - ringThickness;
        float backgroundright  = ((getWidth() / 2f) + edge) - margin + ringThickness;
        float backgroundbottom = ((getHeight() / 2f) + edge) - margin + ringThickness;
        backgroundRect.set(backgroundleft, backgroundtop, backgroundright, backgroundbottom);

        // Nothing is drawn at zero, so the view is blank until progress starts and again after the
        // reset.
        if (progress != 0) {
            // -90 starts at twelve o'clock and the sweep runs clockwise. The fill goes first so
            // the stroked wedge is drawn on top of it.
            canvas.drawArc(backgroundRect, -90, 360, true, fillPaint);
            canvas.drawArc(pieRect, -90, 360 * progress, true, borderPaint);
        }
    }

    /**
     * set the new progress in percentage
     * @param percentage the progress in percentage
     */
    public void setPercentage(float percentage)
    {
        progress = percentage/100;
        invalidate();
        // Exact float compare. Only a percentage of exactly 100 schedules the reset.
        if (progress == 1)
        {
            resetProgressLater();
        }
    }

    // returns the smaller of the two values, so the pie fits in both width and height
    int min(final int x, final int y) {
        if (x > y)
            return y;
        return x;
    }
}
