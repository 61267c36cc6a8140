/*
 * List of monthly minute counts that sums them and prints them as a bare array.
 */
package com.beldenix.statistics;

import java.util.ArrayList;

public class MinutesPerMonthList extends ArrayList<MonthMinutes> {

	private static final long serialVersionUID = 1L;
	
	public int getMinutes() {
		int minutes = 0;
		if (this.size()!=0) {
			for (int i=0; i<this.size(); i++)
				minutes += this.get(i).getMinutes();
		}
		return minutes;
	}
	
	/**
	 * Prefixes each value with a comma, then drops the first: "[,5,0,12]" becomes [5,0,12]; empty
	 * gives [].
	 */
	public String toString() {
		String str = "";
		str += "["; 
		if (this.size()!=0) {
			for (int i=0; i<this.size(); i++)
				str += ","+this.get(i).getMinutes();			
		}
		str += "]";
		return str.replaceFirst(",", "");
	}
}
