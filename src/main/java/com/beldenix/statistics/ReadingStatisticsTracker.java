/*
 * Tracks reading time as a list of MonthReadingTimer sessions, one per start call plus one per
 * month change while running. start appends and starts a timer and listens for date changes. stop
 * removes the listener and stops the current timer. The running flag turns repeated start or stop
 * calls into no-ops.
 */
package com.beldenix.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Calendar;

public class ReadingStatisticsTracker {

	private Context context;
	private boolean running;
	private ArrayList<MonthReadingTimer> sessions;
	private int currentIndex;
	private BroadcastReceiver receiver;
	
	private void registerDateReceiver() {
		this.receiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
    	        	Calendar cal = Calendar.getInstance();
    	        	int year = cal.get(Calendar.YEAR);
    	        	int month = cal.get(Calendar.MONTH)+1;
    	        	
    	        	// A new day in another month or year closes the current timer and starts a
    	        	// fresh one, so each timer's minutes fall in one calendar month; a session
    	        	// begun on 31 January splits when the date becomes 1 February.
    	        	if (year!=sessions.get(currentIndex).getYear() || 
    	        		month!=sessions.get(currentIndex).getMonth()) {
    	        		//when we change month, spawn a new timer
    	        		sessions.get(currentIndex).stopMinutesCount();
    	        		sessions.add(new MonthReadingTimer());
    	        		++currentIndex;
    	        		sessions.get(currentIndex).startMinutesCount();
    	        	}
    	        }
    	    }
    	};
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_DATE_CHANGED);
    	context.registerReceiver(receiver, filter);
	}
	
	private void unregisterDateReceiver() {
		context.unregisterReceiver(receiver);
	}
	
	public ReadingStatisticsTracker(Context context) {
		this.sessions = new ArrayList<MonthReadingTimer>();
		this.running = false;
		this.context = context;
	}
	
	/**
	 * Sums stopped sessions plus the running one's minutes so far.
	 */
	public int getMinutes() {
		int rv = 0;
		if (sessions.size()!=0) {
			for (int i=0; i<sessions.size(); i++)
				rv += sessions.get(i).getMinutes(true); //include the last one if running
		}
		return rv;
	}
	
	/**
	 * Returns the tracker's own list, so callers see and affect live sessions.
	 */
	public ArrayList<MonthReadingTimer> getReadingStatistics() {
		return this.sessions;
	}
	
	public void start() {
		if (running)
			return;
		
		sessions.add(new MonthReadingTimer());
		currentIndex = sessions.size()-1;
		// The receiver must be registered here for stop's unregister to succeed, which the running
		// flag keeps paired.
		this.registerDateReceiver();
		this.sessions.get(this.currentIndex).startMinutesCount();
		running = true;
	}
	
	public void stop() {
		if (!running)
			return;
		
		this.unregisterDateReceiver();
		this.sessions.get(this.currentIndex).stopMinutesCount();
		running = false;
	}

}
