package com.beldenix.ereader;

class ProgressRunnable implements Runnable {
    final ProgressThread t;
    ProgressRunnable(ProgressThread t) {
        this.t = t;
    }
    public void run() {
        Global.pageNumberText.setText(t.progress + "/" + Global.pageSeekBar.getMax());
        Global.pageSeekBar.setProgress(t.progress);
    }
}
