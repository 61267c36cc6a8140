package com.beldenix.ereader.listItem;

/**
 * One row of the file browser. Sorting is by name only, ignoring case, so folders and files are
 * mixed together by name.
 */
public class FileItem implements Comparable<FileItem>
{
	/**
	 * BACK is the row that moves one level up; FileAdapter gives it a content description and
	 * never a checkbox.
	 */
	public enum ITEM_TYPE { FOLDER, FILE, BACK };
	private String name;
	private String data;
	private String path;
	private String imageLeft;
	private ITEM_TYPE itemType;
	private boolean selected;
	private boolean checkBoxVisible;
	
	
	/**
	 * Constructor for FileItem, used in file browser<br>
	 * Initially when item is created it will never be selected and checkBox will be hidden
	 * @param String name - Name of this item
	 * @param String data - displayed below name 
	 * @param String path - full path to this item
	 * @param String imageLeft - resource name of image used for left image
	 * @param ITEM_TYPE type - Type of this item
	 */
	public FileItem(String name,String data,String path, String imageLeft, ITEM_TYPE type)
	{
		this.name = name;
		this.data = data;
		this.path = path;
		this.imageLeft = imageLeft;
		this.itemType = type;
		this.selected = false;
		this.checkBoxVisible = false;
	}
	
	
	/**
	 * Constructor for FileItem, used in file browser
	 * @param String name - Name of this item
	 * @param String data - displayed below name 
	 * @param String path - full path to this item
	 * @param String imageLeft - resource name of image used for left image
	 * @param ITEM_TYPE type - Type of this item
	 * @param boolean newSelected - state of item when creating (usually false when initially creating, but if moving an item to another list it maybe true)
	 * @param boolean checkBoxVisible - If checkbox is currently visible
	 */
	public FileItem(String name,String data,String path, String imageLeft, ITEM_TYPE type, boolean newSelected, boolean checkBoxVisible)
	{
		this.name = name;
		this.data = data;
		this.path = path;
		this.imageLeft = imageLeft;
		this.itemType = type;
		this.selected = newSelected;
		this.checkBoxVisible = checkBoxVisible;
	}
	
	
	/**
	 * FileAdapter shows the checkbox when this is true or while books are being added, except on
	 * BACK items.
	 */
	public boolean getCheckBoxVisibility()
	{
		return checkBoxVisible;
	}
	
	public String getData()
	{
		return data;
	}
	
	
	public String getImageLeft()
	{
		return imageLeft;
	}
	
	
	/**
	 * Type of this item, can be FOLDER, FILE, BACK (Back is to navigate one file up, when implementing a custom Listview you may choose what data you want back)
	 * @return ITEM_TYPE - FOLDER, FILE, or BACK
	 */
	public ITEM_TYPE getItemType()
	{
		return itemType;
	}
	
	
	/**
	 * Name of this item, used for main text of item
	 * @return String text for this item
	 */
	public String getName()
	{
		return name;
	}
	
	
	/**
	 * Path of this item
	 * @return String path of this item
	 */
	public String getPath()
	{
		return path;
	}


	/**
	 * Selected state of this item, when adding a checkbox to listitem you may check if it's item is selected or not
	 * @return boolean true if item is currently selected
	 */
	public boolean getSelected()
	{
		return selected;
	}


	/**
	 * Sets special select of this item, maybe used with checkbox inside listitems
	 * @param newSelect boolean is item selected?
	 */
	public void setSelected(boolean newSelect)
	{
		// Only stores the flag; a visible checkbox reflects it after the adapter redraws.
		this.selected = newSelect;
	}


	/**
	 * A null name here throws IllegalArgumentException; a null name on the other item throws
	 * NullPointerException. toLowerCase uses the default locale.
	 */
	@Override
	public int compareTo(FileItem o) {
		if(this.name != null)
			return this.name.toLowerCase().compareTo(o.getName().toLowerCase()); 
		else 
			throw new IllegalArgumentException();
	}

}
