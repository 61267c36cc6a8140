/*
 * Checks how PlainTextExtractor flattens a jsoup body into text.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import org.jsoup.Jsoup;
import org.junit.Test;

public class PlainTextExtractorTest {

    @Test
    public void blocksBreaksListItemsAndLinksBecomeLinesAndSpacesCollapse() {
        String html = "<body><p>First   paragraph</p>line one<br>line two"
                + " <a href='x'>a link</a>  <ul><li>apple</li><li>pear</li></ul></body>";
        String text = new PlainTextExtractor().getPlainText(Jsoup.parse(html).body());
        // A paragraph ends in a blank line, br in a newline, the link stays inline, spaces
        // collapse, and list items start with " * ".
        assertEquals("First paragraph\n\nline one\nline two a link\n\n * apple\n * pear", text);
    }
}
