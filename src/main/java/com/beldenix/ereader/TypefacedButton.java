/*
 * Builds a button in the app typeface that uses the normalText dimension when the layout XML sets
 * no textSize. Unless keepCustomBackground is set, a touch listener swaps flat and pressed
 * drawables; in night mode the night text color applies unless keepCustomColor is set.
 */
package com.beldenix.ereader;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class TypefacedButton extends Button {

	public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Global.typeface);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefacedButton, 0, 0);

        // Skipped in the layout editor preview, where the dimension lookup is not wanted.
        if(!isInEditMode() && attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textSize") == null)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normalText));

        boolean keepCustomBackground = a.getBoolean(R.styleable.TypefacedButton_keepCustomBackground, false);
        if (!keepCustomBackground) {
            setOnTouchListener(this::handleTouch);
        }

        if (Global.nightMode) {
            boolean keepCustomColor = a.getBoolean(R.styleable.TypefacedButton_keepCustomColor, false);
            if (!keepCustomColor) {
                setTextColor(context.getResources().getColor(R.color.textColorPrimaryNight));
            }
        }
        a.recycle();
    }



    // shows the pressed background while the button is touched
    private boolean handleTouch(View v, MotionEvent event) {
        // UP or CANCEL ends the touch and restores the flat drawable; DOWN, MOVE and any other
        // action show the pressed one.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            v.setBackground(getResources().getDrawable(R.drawable.flat_button));
        else
            v.setBackground(getResources().getDrawable(R.drawable.flat_button_pressed));
        // Returning false leaves the event unconsumed, so normal press and click handling still
        // runs.
        return false;
    }

}
