package com.beldenix.ereader;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Class that is used when we want to display text in a text view and we want to auto adjust the font size to fit in the text view
 */
public class SizeAdjustingTextView extends TextView {
	private boolean needsResize = false;
	private float originalTextSize;
	private float lineSpacingExtra = 0.0f;
	private float lineSpacingMultiplier = 1.0f;
	private float minTextSize = 10.0f;
	private float maxTextSize = 0.0f;
	private boolean addEllipsis = true;




    /**
     * Calls super.setTextSize so the fitted size does not overwrite originalTextSize, then
     * reapplies the stored line spacing.
     */
    private void applyTextSize(float textSize) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
    }


    /**
     * If there is text, resizes it to the largest size that fits the given area, not going below the minimum
     * text size (only if the width and height are greater than 0).
     *
     * @param availableSpaceWidth The width used to layout the text
     * @param availableSpaceHeight The height the text has to fit in
     */
    public void resizeText(int availableSpaceWidth, int availableSpaceHeight) {
        CharSequence text = getText();

        // Do not resize if the view does not have dimensions or there is no text
        // or if the original text size has not been initialized
        if (text == null || text.length() == 0 || availableSpaceHeight <= 0 || availableSpaceWidth <= 0 || originalTextSize
                == 0)
            return;
        // Find A Text Size That Fits
        float fittingTextSize = findFittingTextSize(availableSpaceWidth, availableSpaceHeight, text);
        applyTextSize(fittingTextSize);
        needsResize = false;
    }
	/**
	 * Creates an instance of {@link SizeAdjustingTextView} with default values:
	 * <ul>
	 * <li>addEllipsis = TRUE</li>
	 * <li>maxTextSize = 0</li>
	 * <li>minTextSize = 10</li>
	 * <li>lineSpacingMultiplier = 1.0f</li>
	 * <li>lineSpacingExtra = 0.0f</li>
	 * </ul>
	 * <p>
	 * These values can be changed after the view instantiated.
	 *
	 * @param context A {@link Context} object.
	 */
	public SizeAdjustingTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		loadStyleAttributes(context,attrs);
	}
	private float findFittingTextSize(int availableSpaceWidth, int availableSpaceHeight, CharSequence text) {
        // Works on a copy so measuring at trial sizes leaves the view's own paint unchanged.
        TextPaint paint = new TextPaint(getPaint());

        // Get the required text height

        float fittingTextSize = paint.getTextSize();
        int textHeight = measureTextHeight(text, paint, availableSpaceWidth, fittingTextSize);
        while (textHeight > availableSpaceHeight && fittingTextSize > minTextSize) {
            fittingTextSize = Math.max(fittingTextSize - 1, minTextSize);
            textHeight = measureTextHeight(text, paint, availableSpaceWidth, fittingTextSize);
        }
        return fittingTextSize;
    }


    private int measureTextHeight(CharSequence text, TextPaint paint, int availableSpaceWidth, float textSize) {
        paint.setTextSize(textSize);
        // Uses the same line spacing as the view so the measured height matches what is drawn.
        StaticLayout layout = new StaticLayout(text, paint, availableSpaceWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return layout.getHeight();
    }

    private void loadStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SizeAdjustingTextView, 0, 0);
        setTypeface(Global.typeface);
        // Read after the super constructor has applied any XML textSize, so this is the size in
        // pixels.
        originalTextSize = getTextSize();

        if (Global.nightMode) {
            boolean keepCustomColor = a.getBoolean(R.styleable.SizeAdjustingTextView_keepCustomColor, false);
            if (!keepCustomColor) {
                setTextColor(context.getResources().getColor(R.color.textColorPrimaryNight));
            }
        }
        a.recycle();
    }

    public boolean getAddEllipsis() {
        return addEllipsis;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses compound padding so drawables beside the text are excluded. The resize runs before
        // super.onLayout so layout uses the new size.
        if (changed || needsResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only flags the resize. The next onLayout does it.
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Going back to the original size first means the fit starts from full size each time.
        // Otherwise every text change could only shrink the text further.
        needsResize = true;
        // reset the text size to the original size
        resetTextSize();

    }

    /**
     * Resets the text size to the original size
     */
    public void resetTextSize() {
        if(originalTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            maxTextSize = originalTextSize;
        }
    }

    /**
     * Resize the text size with default width and height
     */

    public void resizeText() {
        // Before the first layout the width and height are 0, so this returns early and onLayout
        // does the work.
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    /**
     * Set addEllipsis to user defined value
     *
     * @param addEllipsis the new value
     */
    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }

    /**
     * Records the values because measureTextHeight and applyTextSize need them.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    /**
     * Set the upper text size limit and invalidate the view
     *
     * @param maxTextSize the upper text size limit
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Set the lower text size limit and invalidate the view
     *
     * @param minTextSize the lower text size limit
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        resizeText();
    }

    @Override
    public void setTextSize(float size) {
        // getTextSize is in pixels, which matches the COMPLEX_UNIT_PX size that resetTextSize
        // restores.
        super.setTextSize(size);
        originalTextSize = getTextSize();
    }

    /**
     * 	Creates the view and applies the typeface and style attributes.
     */
    public SizeAdjustingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadStyleAttributes(context,attrs);
    }
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }
}
