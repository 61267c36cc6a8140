/*
 * Holds a single SizeAdjustingTextView reference for a title.
 */
package com.beldenix.ereader;

public class TitleHolder {
    public SizeAdjustingTextView titleView;
}
