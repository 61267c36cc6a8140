/*
 * Holds a book's metadata and reading position, with the text split into pagesets that each cover
 * a character range (startChar, charCount) and a page range (startPage, pageCount).
 * getCurrentPageset and setCurrentPageset find the pageset containing a character offset or page
 * index, store its position in currentPagesetIndex, and return the position relative to that
 * pageset's start. nbOfPages sums page counts and pagesetsUpdated reports whether every pageset is
 * loaded. Clear returns the object to its freshly constructed state for reuse.
 */
package com.beldenix.ereader;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Book
{
    /**
     * Tells setCurrentPageset whether its value is a character offset or a page index.
     */
    public enum OFFSET
    {
        CURRENT_CHAR_OFFSET(0), CURRENT_PAGE_INDEX(1);
        private int type;

        OFFSET(int type) {this.type = type;}
    }

    public String uid;
    public long bookId;
    public long currentOffset;                    // offset into the book
    public String wordsPerPage;
    public String title;
    public int currentPagesetIndex;                      // index of the current pageset
    public String path;
    public int currentPage;
    public String id;               // the book's id in the collections
    public float parsedWithAppVersion;
    public ArrayList<String> subjects;
    public String description;
    public String author;
    public String publisher;
    public String issueDate;
    public String metaTitle;

    public ArrayList<PageSet> pagesets;         // parts of the book divided up over several pagesets
    public ArrayList<Bookmark> bookmarks;
    public Bitmap cover;

    /**
     * Strings start empty rather than null and both lists start empty.
     */
    public Book()
    {
        id               = "";
        uid              = "";
        currentOffset    = 0;
        currentPagesetIndex = 0;
        currentPage      = 0;
        wordsPerPage     = "";
        title            = "";
        path             = "";
        metaTitle        = "";
        subjects         = new ArrayList<>();
        description      = "";
        author           = "";
        publisher        = "";
        issueDate        = "";
        cover            = null;
        pagesets         = new ArrayList<>();
        bookmarks        = new ArrayList<>();
    }

    /**
     * Resets to the constructor's state except bookId and parsedWithAppVersion, which keep their
     * values.
     */
    public void Clear()
    {
        id              = "";
        uid             = "";
        currentOffset   = 0;
        currentPagesetIndex = 0;
        currentPage     = 0;
        wordsPerPage    = "";
        metaTitle       = "";
        title           = "";
        path            = "";
        subjects        = new ArrayList<>();
        description     = "";
        author          = "";
        publisher       = "";
        issueDate       = "";
        cover           = null;

        // The old lists are cleared before being replaced, so any other holder of them also sees
        // them empty; a null list stays null.
        if (pagesets != null)
        {
            pagesets.clear();
            pagesets  = new ArrayList<>();
        }

        if (bookmarks != null)
        {
            bookmarks.clear();
            bookmarks = new ArrayList<>();
        }
    }

    /**
     * Finds the first pageset whose half-open range [startChar, startChar + charCount) holds
     * currentOffset, stores its index and returns the offset within it. With pagesets starting at
     * 0 (1000 chars) and 1000 (800 chars), offset 1250 gives index 1 and returns 250. If none
     * matches, returns 0 and leaves the index unchanged.
     */
    public long getCurrentPageset()
    {
        long offset = 0;

        if ((pagesets != null) && (pagesets.size() != 0))
        {
            for (int i = 0; i < pagesets.size(); i++)
            {
                if ((currentOffset >= pagesets.get(i).startChar) && (currentOffset < (pagesets.get(i).startChar + pagesets.get(i).charCount)))
                {
                    currentPagesetIndex = i;
                    offset = currentOffset - pagesets.get(i).startChar;
                    break;
                }
            }
        }

        return offset;
    }

    /**
     * Expects pagesets to be non-null, unlike the other methods here.
     */
    public int nbOfPages()
    {
        int pages = 0;

        for (int p = 0; p < pagesets.size(); p++)
        {
            pages += pagesets.get(p).pageCount;
        }

        return pages;
    }

    /**
     * True only when the list is non-empty and every pageset is loaded; a null or empty list
     * yields false.
     */
    public boolean pagesetsUpdated()
    {
        boolean update = false;

        if ((pagesets != null) && (pagesets.size() != 0))
        {
            for (int i = 0; i < pagesets.size(); i++)
            {
                if (pagesets.get(i).loaded == false)
                {
                    return false;
                }
            }

            update = true;
        }

        return update;
    }

    /**
     * Same first-match search as getCurrentPageset but on the given value, over characters or over
     * pages [startPage, startPage + pageCount). With page ranges 0 to 11 and 12 to 21, page 15
     * gives index 1 and returns 3. Only currentPagesetIndex changes; currentOffset and currentPage
     * are not updated. A null offset type matches neither branch and returns 0.
     */
    public long setCurrentPageset(long value, OFFSET offset)
    {
        long offsetInPageset = 0;

        if ((pagesets != null) && (pagesets.size() != 0))
        {
            long startOffset = 0;

            if (offset == OFFSET.CURRENT_CHAR_OFFSET)
            {
                for (int i = 0; i < pagesets.size(); i++)
                {
                    if ((value >= pagesets.get(i).startChar) && (value < (pagesets.get(i).startChar + pagesets.get(i).charCount)))
                    {
                        currentPagesetIndex = i;
                        startOffset = pagesets.get(i).startChar;
                        offsetInPageset = value - startOffset;
                        break;
                    }
                }
            }
            else if (offset == OFFSET.CURRENT_PAGE_INDEX)
            {
                for (int i = 0; i < pagesets.size(); i++)
                {
                    if ((value >= pagesets.get(i).startPage) && (value < (pagesets.get(i).startPage + pagesets.get(i).pageCount)))
                    {
                        currentPagesetIndex = i;
                        startOffset = pagesets.get(i).startPage;
                        offsetInPageset = value - startOffset;
                        break;
                    }
                }
            }
        }

        return offsetInPageset;
    }
}
