/*
 * Holds one statistics row: a title, an icon resource and a stats text that starts empty and
 * hidden until it is set.
 */
package com.beldenix.ereader.listItem;

public class StatItem {
	private String title;
	private int icon;
	private String stats;
	private boolean statsVisible = false;
	
	
	public StatItem(String title, int icon)
	{
		this.title = title;
		this.icon = icon;
		this.statsVisible = false;
		// The text starts as an empty string rather than null, so callers can read it before any
		// setStats.
		this.stats = "";
	}
	
	
	public int getIcon()
	{
		return icon;
	}
	
	
	public String getStats()
	{
		return stats;
	}
	
	
	public String getTitle()
	{
		return title;
	}
	
	
	public void setIcon(int icon)
	{
		this.icon = icon;
	}
	
	
	public void setStats(String stats)
	{
		this.stats = stats;
	}
	
	
	public boolean areStatsVisible()
	{
		return statsVisible;
	}
	
	
	public void setStatsVisibility(boolean setTo)
	{
		this.statsVisible = setTo;
	}

}
