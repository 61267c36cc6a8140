package com.beldenix.ereader.listItem;

/**
 * Helper class for AlertAdapter.java, basically one line in every alert dialog<br>
 * 
 *
 */
public class TextItem
{
	private String text;
	
	
	/**
	 * Leaves text null, which AlertAdapter passes to setText, showing an empty row.
	 */
	public TextItem()
	{
	}
	
	
	/**
	 * Constructor for TextItem class
	 * @param text - Text to display in alert dialog
	 */
	public TextItem(String text)
	{
		this.text = text;
	}
	
	public String getText()
	{
		return text;
	}
}
