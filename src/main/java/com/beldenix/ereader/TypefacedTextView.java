/*
 * Builds a text view in the app typeface and falls back to the normalText dimension when no
 * textSize is declared. Under night mode the night text color is set unless keepCustomColor is
 * true.
 */
package com.beldenix.ereader;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TypefacedTextView extends TextView {
	
	public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Global.typeface);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefacedTextView, 0, 0);

        // The size is set in pixels because getDimension already returns pixels.
        if(!isInEditMode() && attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textSize") == null)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normalText));

        if (Global.nightMode) {
            boolean keepCustomColor = a.getBoolean(R.styleable.TypefacedTextView_keepCustomColor, false);
            if (!keepCustomColor) {
                setTextColor(context.getResources().getColor(R.color.textColorPrimaryNight));
            }
        }
        // The array is returned to the pool only after every flag has been read.
        a.recycle();
    }
	



}
