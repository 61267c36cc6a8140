/*
 * On the UI thread, shows progress as "progress/max" text, for example 12/300, and moves the book
 * progress bar to it.
 */
package com.beldenix.ereader;

class ProgressRunnable implements Runnable {
    final ProgressThread t;
    ProgressRunnable(ProgressThread t) {
        this.t = t;
    }
    public void run() {
        Global.bookProgressTextView.setText(t.progress + "/" + Global.bookProgressBar.getMax());
        Global.bookProgressBar.setProgress(t.progress);
    }
}
