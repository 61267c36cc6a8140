/*
 * List of per-year statistics whose getMinutes adds up every year's monthly totals; an empty list
 * gives 0.
 */
package com.beldenix.statistics;

import java.util.ArrayList;

public class YearlyReadingStatisticsList extends ArrayList<YearStatistics> {
	
	private static final long serialVersionUID = 1L;
	
	public int getMinutes() {
		int minutes = 0;
		if (this.size()!=0) {
			for (int i=0; i<this.size(); i++)
				minutes += this.get(i).getMinutes();
		}
		return minutes;
	}
}
