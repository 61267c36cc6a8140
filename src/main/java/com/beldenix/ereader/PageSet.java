package com.beldenix.ereader;

/**
 * A part of the book's text, laid out in pages by the SiP page
 */
public class PageSet
{
    public long startChar;          // absolute char offset of the first char
    public int charCount;           // number of chars, kept equal to the text length
    public long startPage;          // absolute index of the first page
    public int pageCount;           // number of pages
    public boolean loaded;          // laid out by the SiP page
    public int number;              // index in Book.pagesets
    public String hash;
    public String wordsPerPage;
    public boolean wrapped;

    private String text;

    public PageSet()
    {
        text = "";
    }

    public String text()
    {
        return text;
    }

    public void text(String text)
    {
        this.text = text;
        charCount = text.length();
    }
}
