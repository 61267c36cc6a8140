package com.beldenix.ereader.listItem;

/**
 * Helper class for DrawerAdapter.java, used as list items in DrawerList when using NavigationDrawer
 * 
 *
 */
public class DrawerItem
{
	private boolean infoVisible;
	private boolean enabled;
	private int icon;
	private String title;
	private String info;
	
	
	/**
	 * Leaves enabled and infoVisible false and title and info null.
	 */
	public DrawerItem()
	{
	}
	
	
	/**
	 * Constructor for DrawerItem, title, icon, info and enabled is set in here
	 * @param String title
	 * @param int icon - for example R.drawable.test
	 * @param boolean infoVisible - is infoText visible or not
	 * @param String info - if infoVisibile is true it needs text 
	 */
	public DrawerItem(String title, int icon, boolean infoVisible,String info)
	{
		this.title = title;
		this.icon = icon;
		this.infoVisible = infoVisible;
		this.info = info;
		// New items always start enabled; DrawerAdapter only greys out disabled ones.
		this.enabled = true;
	}
	
	
	public int getIcon()
	{
		return icon;
	}
	
	
	public String getInfo()
	{
		return info;
	}
	
	
	public boolean getInfoVisibility()
	{
		return infoVisible;
	}
	
	
	public String getTitle()
	{
		return title;
	}


	public boolean isEnabled()
	{
		return enabled;
	}


	public void setEnabled(boolean b)
	{
		this.enabled = b;
	}
	
	
	/**
	 * Set info text of item
	 * @param String text to display
	 */
	public void setInfo(String text)
	{
		// The new text shows only once the adapter redraws its rows.
		this.info = text;
	}
}
