package com.beldenix.ereader.listItem;

/**
 * Helper class for BookmarkAdapter.java, represents one line in bookmark dialog
 * 
 *
 */
public class BookmarkItem
{
	private String title;
	private String date;
	/**
	 * The page is kept as text, not a number; BookmarkAdapter appends it to the page label
	 * unchanged.
	 */
	private String page;
	
	
	public BookmarkItem()
	{
	}


	/**
	 * Constructor for class
	 * @param String unique identifier of item
	 * @param String title
	 * @param String date
	 * @param String page number where item should navigate to
	 */
	public BookmarkItem(String id, String title, String date, String page)
	{
		this.title = title;
		this.date = date;
		this.page = page;
	}


	public String getDate()
	{
		return date;
	}


	public String getPage()
	{
		return page;
	}


	public String getTitle()
	{
		return title;
	}
}
