/*
 * Builds a switch in the app typeface, sized from normalText when the layout gives no textSize.
 * Night mode replaces the text color with the night color unless keepCustomColor is set.
 */
package com.beldenix.ereader;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Switch;

public class TypefacedSwitch extends Switch {

	public TypefacedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Global.typeface);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefacedSwitch, 0, 0);

        // The editor preview keeps the default size and skips this resource lookup.
        if(!isInEditMode() && attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textSize") == null)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normalText));

        if (Global.nightMode) {
            boolean keepCustomColor = a.getBoolean(R.styleable.TypefacedSwitch_keepCustomColor, false);
            if (!keepCustomColor) {
                setTextColor(context.getResources().getColor(R.color.textColorPrimaryNight));
            }
        }
        // Recycled last because keepCustomColor is read from it above.
        a.recycle();
    }



}
