/*
 * UI-thread step: shows the thread's percentage times 100 when Global.showProgress is set.
 */
package com.beldenix.ereader;

class PercentageRunnable implements Runnable {
    final PercentageThread t;
    PercentageRunnable(PercentageThread t) {
        this.t = t;
    }
    public void run() {
        if (Global.showProgress) Global.progressView.setPercentage(t.percentage * 100);
    }
}
