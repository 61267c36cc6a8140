/*
 * WebView that loads the bundled sync.html asset page as soon as it is inflated from a layout,
 * over a transparent background.
 */
package com.beldenix.ereader.sync;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SyncWebView extends WebView {
    public SyncWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        loadUrl("file:///android_asset/www/sync.html");
        setBackgroundColor(Color.TRANSPARENT);
    }
}
