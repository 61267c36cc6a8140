/*
 * Pairs a month number with minutes read; the statistics code fills months 1 to 12, and
 * MonthReadingTimer uses -1 for unset.
 */
package com.beldenix.statistics;

public class MonthMinutes {
	
	private int minutes;
	private int month;

	public MonthMinutes(int month, int minutes) {
		super();
		this.month = month;
		this.minutes = minutes;
	}
	
	public int getMinutes() {
		return this.minutes;
	}
	
	public int getMonth() {
		return this.month;
	}
	
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	
	public void setMonth(int month) {
		this.month = month;
	}
}
