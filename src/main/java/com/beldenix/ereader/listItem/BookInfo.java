/*
 * Holds the details of one downloadable book: its links, text metadata and an optional cover
 * bitmap that is set after construction. Instances sort by title, ignoring case.
 */
package com.beldenix.ereader.listItem;

import android.graphics.Bitmap;

/**
 * Helper class for FindOnInternetAdapter.java, a book of the free books list in FreeBooksFragment.java
 * 
 *
 */
public class BookInfo implements Comparable<BookInfo> {
	private String bookLink, title, author, description, tags, publisher, date, coverLink, coverName;
	/**
	 * The constructor does not set this, so it stays null until setCover is called.
	 */
	private Bitmap cover;
	
	
	/**
	 * Constructor for BookInfo class
	 */
	public BookInfo(String bookLink, String title, String author, String description, String tags, String publisher, String date, String coverLink, String coverName)
	{
		this.bookLink = bookLink;
		this.title = title;
		this.author = author;
		this.description = description;
		this.tags = tags;
		this.publisher = publisher;
		this.date = date;
		this.coverLink = coverLink;
		this.coverName = coverName;
	}
	
	
	public String getAuthor()
	{
		return author;
	}
	
	
	public String getBookLink()
	{
		return bookLink;
	}
	
	
	public Bitmap getCover()
	{
		return cover;
	}
	
	
	public String getCoverLink()
	{
		return coverLink;
	}
	
	
	public String getCoverName()
	{
		return coverName;
	}
	
	
	public String getDate()
	{
		return date;
	}
	
	
	public String getDescription()
	{
		return description;
	}
	
	
	public String getPublisher()
	{
		return publisher;
	}
	
	
	public String getTags()
	{
		return tags;
	}
	
	
	public String getTitle()
	{
		return title;
	}
	
	
	public void setCover(Bitmap cover)
	{
		this.cover = cover;
	}


	@Override
	public int compareTo(BookInfo another)
	{
		// Both titles are lowercased, so abc and ABC compare as 0. A null title on this side
		// throws IllegalArgumentException, while a null title on the other side throws
		// NullPointerException.
		if(this.title != null)
			return this.title.toLowerCase().compareTo(another.getTitle().toLowerCase()); 
		else 
			throw new IllegalArgumentException();
	}
}
