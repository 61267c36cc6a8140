/*
 * One year's reading minutes, held as twelve MonthMinutes for months 1 to 12 that start at zero;
 * year stays -1 until setYear.
 */
package com.beldenix.statistics;

public class YearStatistics {
	
	private int		year = -1;
	private MinutesPerMonthList monthlyList;
	
	public YearStatistics() {
		monthlyList = new MinutesPerMonthList();
		for (int i=0; i<12; i++)
			monthlyList.add(new MonthMinutes(i+1, 0));
	}

	public int getMinutes() {
		int rv=0;
		if (monthlyList!=null && monthlyList.size()!=0) {
			rv = monthlyList.getMinutes();
			return rv;
		} else
			return 0;
	}

	public MinutesPerMonthList getMonthlyReadingStatisticsList() {
		return this.monthlyList;
	}
	
	public int getYear() {
		return this.year;
	}
	
	/**
	 * ArrayList.clone is shallow: later changes to the caller's list are not seen here, but the
	 * MonthMinutes objects are shared.
	 */
	public void setMinutesPerMonthList(MinutesPerMonthList minutesPerMonth) {
		monthlyList = (MinutesPerMonthList)minutesPerMonth.clone();
	}
	
	public void setYear(int year) {
		this.year = year;
	}

}
