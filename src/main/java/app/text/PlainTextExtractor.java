/*
 * Flattens a jsoup element tree into plain text by walking it depth-first with a private visitor
 * that appends each text node and inserts newlines or list bullets around certain tags.
 */
package app.text;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class PlainTextExtractor {	
    
    private class TextVisitor implements NodeVisitor {

	private StringBuilder builder = new StringBuilder();
		
	/**
	 * Drops a lone " " when the buffer is empty or already ends in a space or newline, so
	 * appending "a", " ", " " yields "a " rather than "a  ".
	 */
	private void append(String  text) {
	    if (text.equals(" ") && 
		(builder.length() == 0 ||
		 org.jsoup.internal.StringUtil.in(builder.substring(builder.length() - 1), " ", "\n"))
		)
		return;
	    builder.append(text);
	}
	
	@Override
	public void head(Node node, int depth) {		
	    String name = node.nodeName();
	    if (node instanceof TextNode)
		append(((TextNode) node).text());
	    else if (name.equals("li"))
	    	append("\n * ");	
	}

	/**
	 * Runs after an element's children, so each break follows the element's own text.
	 */
	@Override
	public void tail(Node node, int depth) {
	    String name = node.nodeName();		
	    if (name.equals("br"))
	    	append("\n");
	    else if (org.jsoup.internal.StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5"))
	    	append("\n\n");
	    else if (name.equals("a"))
	    	append("\n");		        
	}			
		
	@Override
	public String toString() {		
		return builder.toString();
	}	
    }
    
    /**
     * A fresh visitor is made per call, so no text carries over between calls.
     */
    public String getPlainText(Element element) {
    	TextVisitor visitor = new TextVisitor();	
    	NodeTraversor.traverse(visitor, element);
    	return visitor.toString();
    }
}
