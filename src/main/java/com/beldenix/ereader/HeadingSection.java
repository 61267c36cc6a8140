package com.beldenix.ereader;

import org.jsoup.nodes.Element;

/**
 * A heading element of a page and its index among the page's elements
 */
public class HeadingSection
{
    public Element element;
    public int index;
}
