/*
 * Pairs a jsoup Element with two string ids, id and newId.
 */
package com.beldenix.ereader;

import org.jsoup.nodes.Element;

public class ParsedElement {
    public Element element;
    public String newId, id;
}
