/*
 * Draws a horizontal progress bar anchored to the bottom of the view, optionally with a circular
 * percentage label above the end of the fill. The stored percentage is a fraction from 0 to 1: the
 * float setter takes a percent, and the four-argument setter derives the fraction from pageset and
 * page counts. Each setter invalidates the view so onDraw repaints through the inner drawers,
 * which read the view's current size and fraction on every draw. When a setter reaches exactly
 * 1.0, a background thread waits 500 ms, then resets the fraction to 0 on the UI thread of the
 * Activity held in Global.activity.
 */
package com.beldenix.ereader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBarView extends View
{
    /**
     * labelDrawer is only created when showLabel is set, so it stays null otherwise; onDraw uses
     * it only under the same flag.
     */
    LabelDrawer     labelDrawer;
    BarDrawer       barDrawer;

    /**
     * Fraction from 0 to 1, not a percent.
     */
    float           percentage;
    int             fillColor;
    int             backgroundColor;

    /**
     * Zero means the bar takes the full view height.
     */
    int             barHeight;

    boolean         showLabel;
    int             labelTextSize;
    int             padding;

    int             accentColor;
    int             accentBackgroundColor;

    public ProgressBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Each call starts its own thread; after 500 ms it sets the fraction to 0 regardless of any
     * value set in between.
     */
    private void resetAfterDelay()
    {
        try
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // wait off the UI thread so the full bar stays visible for a moment
                        Thread.sleep(500);
                        Global.activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                percentage = 0.0f;
                                invalidate();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Defaults are set first and overridden by XML attributes when present. The drawers are built
     * last and copy the colors and sizes, so later changes to these fields do not reach them. The
     * bar uses the accent colors; the label uses backgroundColor for its circle and fillColor for
     * its text.
     */
    private void init(Context context, AttributeSet attrs)
    {
        percentage = 0.0f;
        barHeight = 0;
        showLabel = false;
        padding = 0;
        labelTextSize = 30;

        Resources resources = this.getContext().getResources();
        fillColor = resources.getColor(R.color.progress_blue);
        backgroundColor = resources.getColor(R.color.white);
        accentColor = resources.getColor(R.color.progress_blue);
        accentBackgroundColor = resources.getColor(R.color.white);

        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressBarView, 0, 0);

            showLabel = a.getBoolean(R.styleable.ProgressBarView_showLabel, showLabel);
            padding = a.getDimensionPixelSize(R.styleable.ProgressBarView_progressPadding, padding);
            labelTextSize = a.getDimensionPixelSize(R.styleable.ProgressBarView_labelTextSize, labelTextSize);
            fillColor = a.getColor(R.styleable.ProgressBarView_fillColor, fillColor);
            backgroundColor = a.getColor(R.styleable.ProgressBarView_backgroundColor, backgroundColor);
            accentColor = a.getColor(R.styleable.ProgressBarView_progressColor, accentColor);
            accentBackgroundColor = a.getColor(R.styleable.ProgressBarView_progressBackgroundColor, accentBackgroundColor);
            barHeight = a.getDimensionPixelSize(R.styleable.ProgressBarView_progressHeight, barHeight);
            // The TypedArray is recycled only after every attribute has been read from it.
            a.recycle();
        }

        barDrawer = new BarDrawer(accentColor, accentBackgroundColor, barHeight, padding);
        if (showLabel)
            labelDrawer = new LabelDrawer(backgroundColor, fillColor, labelTextSize);
    }

    /**
     * Returns the right edge of the text bounds, left bearing included, rather than just their
     * width.
     */
    int measureTextWidth(String text, Paint paint)
    {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.left + rect.width();
    }

    /**
     * Truncates toward zero: a fraction of 0.567 gives 56.
     */
    public int getPercentage()
    {
        return (int) (percentage * 100.0f);
    }

    /**
     * At a fraction of exactly 0 nothing is drawn, not even the empty track.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (percentage != 0.0f)
        {
            if (showLabel)
            {
                // We draw the track first and then the label over it
                RectF track = barDrawer.draw(canvas); labelDrawer.draw(canvas, track, String.valueOf((int) (percentage * 100.0f)));
            }
            else
            {
                // We draw only the track
                barDrawer.draw(canvas);
            }
        }
    }

    /**
     * Takes a percent: 45 becomes 0.45. An input of 100 gives exactly 1.0 and starts the delayed
     * reset; a value such as 99.9 does not.
     */
    public void setPercentage(float p)
    {
        percentage = p / 100.0f;

        invalidate();

        if (percentage == 1.0f)
        {
            resetAfterDelay();
        }
    }

    /**
     * Adds pageSetIndex / pageSetCount as a fraction of a page to pagesCompleted, then divides by
     * totalPageCount. With index 1 of 4, 30 pages completed and 120 in all: (30 + 0.25) / 120 ≈
     * 0.252. The division is in floats, so a zero count gives Infinity or NaN instead of throwing.
     * Scaling by 100 and back cancels out.
     */
    public void setPercentage(int pageSetIndex, int pageSetCount, int pagesCompleted, int totalPageCount)
    {
        float p = 100.0f * (pagesCompleted + (float) pageSetIndex / pageSetCount) / totalPageCount;

        p = p / 100.0f;

        percentage = p;

        invalidate();

        if (p == 1.0f)
        {
            resetAfterDelay();
        }
    }

    // Used for drawing the progress bar
    class BarDrawer
    {
        int         width;
        int         barHeight;
        int         top;
        Paint       trackPaint;
        Paint       fillPaint;

        RectF       fillRect;
        RectF       trackRect;
        int         horizontalPadding;

        public BarDrawer(int accentColor, int accentBackgroundColor, int height, int padding)
        {
            barHeight = height;
            horizontalPadding = padding;

            fillPaint = new Paint();
            fillPaint.setColor(accentColor);
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillRect = new RectF();

            trackPaint = new Paint();
            trackPaint.setColor(accentBackgroundColor);
            trackPaint.setAntiAlias(true);
            trackPaint.setStyle(Paint.Style.FILL);
            trackRect = new RectF();
        }

        /**
         * Recomputes the geometry on every draw. A zero barHeight is replaced by the view height
         * on the first draw and kept afterwards. With a 300 px view, 10 px padding and 0.25: width
         * 280, fill from 10 to 80, track from 80 to 290. The track is returned so the label can
         * anchor at its left edge, the end of the fill.
         */
        public RectF draw(Canvas canvas)
        {
            width = getWidth() - 2 * horizontalPadding;
            barHeight = (barHeight == 0) ? getHeight() : barHeight;
            top = getHeight() - barHeight;

            fillRect.set(horizontalPadding, top, horizontalPadding + width * percentage, top + barHeight);
            trackRect.set(horizontalPadding + width * percentage, top, horizontalPadding + width, top + barHeight);

            canvas.drawRect(fillRect, fillPaint);
            canvas.drawRect(trackRect, trackPaint);

            return trackRect;
        }
    }

    // Used for drawing the bar text
    class LabelDrawer
    {
        Paint textPaint;
        Paint circlePaint;
        public int labelPadding = 10;
        public int labelMargin = 10;
        public int radius;

        /**
         * The radius is sized for "100", the longest label, plus padding, so the circle keeps one
         * size for every value.
         */
        public LabelDrawer(int backgroundColor, int fillColor, int textSize)
        {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(Global.typeface);
            textPaint.setColor(fillColor);
            textPaint.setTextSize(textSize);

            circlePaint = new Paint();
            circlePaint.setColor(backgroundColor);

            radius = measureTextWidth("100", textPaint) / 2 + labelPadding;
        }

        /**
         * Centers the circle on the fill end, labelMargin plus radius above the bar, and centers
         * the text horizontally on the same x.
         */
        public void draw(Canvas canvas, RectF track, String percentage)
        {
            canvas.drawCircle(track.left, track.top - labelMargin - radius, radius, circlePaint);
            canvas.drawText(percentage, track.left - (measureTextWidth(percentage, textPaint) / 2f), track.top - labelMargin - labelPadding - radius / 2f, textPaint);
        }
    }
}
