package com.beldenix.ereader.listItem;

import android.graphics.Bitmap;

import com.beldenix.ereader.Global;

import org.jsoup.nodes.Element;

/**
 * Helper class for LibraryAdapter.java, used as list items in MyLibraryFragment.java
 * 
 *
 */
public class LibraryItem implements Comparable<LibraryItem> {
	/**
	 * In-memory cover that LibraryAdapter sets after loading the book; while null, the adapter
	 * falls back to the cached JPEG named by the UID.
	 */
	private Bitmap cover;
	private Global.NodeType nodeType;
	private boolean selected;
	/**
	 * Kept so moves and copies can act on the element this item was built from.
	 */
	private Element node;
	/**
	 * id and uid differ: id is the library's own, while uid comes from the book and names the
	 * cover cache file, so items sharing a uid share a cover.
	 */
	private String title, author, path, imageLeft, imageRight, id, uid;
	
	
	/**
	 * Constructor for LibraryItem
	 * @param Element node where this book came from, needed for moving/copying book/collections
	 * @param String title
	 * @param String author
	 * @param String path - path of book (null if its a collection)
	 * @param String imageLeft - name of image resource to use as left image (indicates collection,book, etc.)
	 * @param String imageRight - name of image resource to use as right image (indicates collection,book, etc.)
	 * @param NodeType nodeType 
	 * @param String id - id of book (own format) genrated by library
	 * @param String uid - uid of book (from epub info)
	 */
	public LibraryItem(Element node, String title, String author,String path, String imageLeft, String imageRight, Global.NodeType nodeType, String id, String uid)
	{
		this.title = title;
		this.node = node;
		this.author = author;
		this.path = path;
		this.imageLeft = imageLeft;
		this.imageRight = imageRight;
		this.nodeType = nodeType;
		this.id = id;
		this.uid = uid;
		// Items always start unselected, whatever their node type.
		this.selected = false;
	}
	
	
	
	/**
	 * If itemType is a book it will have an author, otherwise not (null)
	 * @return String author
	 */
	public String getAuthor()
	{
		return author;
	}
	
	
	public Bitmap getCover()
	{
		return cover;
	}
	
	
	/**
	 * Get id of this book, only books have id
	 * @return String id of book (or null if collection)
	 */
	public String getID()
	{
		return id;
	}
	
	
	/**
	 * ImageLeft should be a resource name found in in drawable folder (dynamically loaded)
	 * @return String name of image
	 */
	public String getImageLeft()
	{
		return imageLeft;
	}
	
	
	/**
	 * ImageRight should be a resource name found in in drawable folder (dynamically loaded)
	 * @return String name of image
	 */
	public String getImageRight()
	{
		return imageRight;
	}
	
	
	/**
	 * Element where this Item came from (needed for moving/copying things around at a later point)
	 * @return Element node
	 */
	public Element getNode()
	{
		return node;
	}
	
	
	/**
	 * Get type of Item (will be a book, or a collection, or Action item)
	 * @return NodeType
	 */
	public Global.NodeType getNodeType()
	{
		return nodeType;
	}
	
	
	/**
	 * Get path of ePub, only books will have a path, collections will always have path as null
	 * @return String path (or null if collection)
	 */
	public String getPath()
	{
		return path;
	}
	
	
	public boolean getSelected()
	{
		return selected;
	}
	
	
	public String getTitle()
	{
		return title;
	}
	
	
	/**
	 * UID should be uid found in epub.info file (used for covers)
	 * @return String uid of book
	 */
	public String getUID()
	{
		return uid;
	}

	
	public void setCover(Bitmap image)
	{
		this.cover = image;
	}
	
	
	public void setSelected(boolean newSelect)
	{
		this.selected = newSelect;
	}



	
	/**
	 * Used for sorting LibraryItems by title
	 */
	@Override
	public int compareTo(LibraryItem another) {
		// A null title here throws IllegalArgumentException; a null title on the other item throws
		// NullPointerException. Case is ignored using the default locale.
		if(this.title != null)
			return this.title.toLowerCase().compareTo(another.getTitle().toLowerCase()); 
		else 
			throw new IllegalArgumentException();
	}

}
