/*
 * Worker thread that posts a PercentageRunnable with the stored fraction to the UI thread; the
 * bridge argument isn't kept.
 */
package com.beldenix.ereader;

class PercentageThread extends Thread {
    final float percentage;
    PercentageThread(ReaderJsBridge bridge, float percentage) {
        this.percentage = percentage;
    }
    public void run() {
        try {
            Global.activity.runOnUiThread(new PercentageRunnable(this));
        } catch (Exception e) { e.printStackTrace(); }
    }
}
