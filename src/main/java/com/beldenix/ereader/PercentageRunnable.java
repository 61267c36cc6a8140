package com.beldenix.ereader;

class PercentageRunnable implements Runnable {
    final PercentageThread t;
    PercentageRunnable(PercentageThread t) {
        this.t = t;
    }
    public void run() {
        if (Global.showPercentage) Global.percentageView.setPercentage(t.percentage * 100);
    }
}
