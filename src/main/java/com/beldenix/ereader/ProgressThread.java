/*
 * Worker thread that posts a ProgressRunnable carrying the page number to the UI thread;
 * exceptions are printed, not rethrown.
 */
package com.beldenix.ereader;

class ProgressThread extends Thread {
    final int progress;
    ProgressThread(ReaderJsBridge bridge, int progress) {
        this.progress = progress;
    }
    public void run() {
        try {
            Global.activity.runOnUiThread(new ProgressRunnable(this));
        } catch (Exception e) { e.printStackTrace(); }
    }
}
