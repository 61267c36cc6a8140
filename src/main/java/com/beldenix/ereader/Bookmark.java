package com.beldenix.ereader;

public class Bookmark {
    public long timestamp = 0;
    public String pageNumber = "", title = "", text = "";

}
