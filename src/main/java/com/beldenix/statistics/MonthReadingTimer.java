/*
 * Times one reading session within a month, using -1 for unset start, stop, year, month and
 * minutes.
 */
package com.beldenix.statistics;

import java.util.Calendar;

public class MonthReadingTimer extends MonthMinutes {

	private long startTime = -1;
	private long	 stopTime = -1;
	private int year = -1;
	
	public MonthReadingTimer() {
		super(-1, -1);
	}
	
	/**
	 * Before stop, returns whole minutes elapsed since start, or 0 if never started; after stop,
	 * the stored count.
	 */
	public long getMinutes(boolean includeCurrentlyRunningCounter) {
		long rvMinutes = 0;
		if (getMinutes() != -1) {
			rvMinutes = getMinutes();
		} else if (startTime != -1) {
			long currentTime = System.currentTimeMillis();
			rvMinutes = (int)Math.floor((currentTime-startTime)/(1000.f*60.f)); 
		}
		return rvMinutes;
	}
	
	public int getYear() {
		return year;
	}
	
	public void startMinutesCount() {
		startTime = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		this.year = cal.get(Calendar.YEAR);
		super.setMonth(cal.get(Calendar.MONTH)+1);
	}
	
	/**
	 * Only the first call records a stop time; later calls change nothing.
	 */
	public MonthReadingTimer stopMinutesCount() {		
		if (stopTime == -1)
			stopTime = System.currentTimeMillis();			
		return this;
	}
	
	/**
	 * Computes and caches whole minutes once both times exist: 150,000 ms gives 2.5, floored to 2.
	 * Until then it returns -1.
	 */
	@Override
	public int getMinutes() {
		if (super.getMinutes() == -1 && startTime != -1 && stopTime != -1) {
			super.setMinutes((int)Math.floor((stopTime-startTime)/(1000.f*60.f)));
		}
		return super.getMinutes();		
	}
}
