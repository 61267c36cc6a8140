/*
 * Keeps one shared screen-brightness value, stored as a fraction from 0 to 1 but exchanged as a
 * 0–100 progress value, and applies it to the current activity's window or hands control back to
 * the system setting.
 */
package com.beldenix.ereader;

import android.view.Window;
import android.view.WindowManager;

public class BrightnessController {

    private float brightness = .3f;

    private static BrightnessController instance;

    public static BrightnessController getInstance(){
        if(instance == null)
            instance = new BrightnessController();
        return instance;
    }

    /**
     * Replaces the stored value without touching the window; for example 45 becomes 0.45, which
     * setScreenBrightness() later applies.
     */
    public static BrightnessController getInstance(int brightnessProgress){
        if(instance == null)
            instance = new BrightnessController();
        instance.brightness = (float)brightnessProgress / 100;
        return instance;
    }

    public int getScreenBrightness() {
        return (int) (brightness*100);
    }

    public void resetScreenBrightness(){
        Window window = Global.activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE lets the window follow the system brightness again.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(layoutParams);
    }

    public void setScreenBrightness(int brightness) {
        Window window = Global.activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        this.brightness = (float) brightness / 100;
        layoutParams.screenBrightness = this.brightness;
        window.setAttributes(layoutParams);
        Global.dataStore.SaveSettingsInfo(null);
    }

    public void setScreenBrightness() {
        this.setScreenBrightness((int) (brightness*100));
    }
}
