/*
 * Lets page JavaScript schedule a HideActionBarTask after a delay; each call cancels the previous
 * timer, so only the latest request runs.
 */
package com.beldenix.statistics;

import android.webkit.JavascriptInterface;

import com.beldenix.ereader.HideActionBarTask;

import java.util.Timer;

public class ActionBarHider {
	
	Timer timer;
	HideActionBarTask task;
	
	@JavascriptInterface
	public void hideActionBar(long millis) {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		task = new HideActionBarTask(); 
		timer.schedule(task, millis);
	}
	
	public void stopTimer() {
		if (timer != null)
			timer.cancel();
	}
}
