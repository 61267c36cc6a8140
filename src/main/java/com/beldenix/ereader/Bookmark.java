/*
 * Bookmark data: a book character offset plus page, title and date text.
 */
package com.beldenix.ereader;

public class Bookmark {
    public long charOffset = 0;
    public String pageNumber = "", title = "", date = "";

}
