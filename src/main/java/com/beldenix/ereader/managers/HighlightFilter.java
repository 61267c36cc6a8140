package com.beldenix.ereader.managers;

import app.util.io.ByteStreams;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.PageSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Keeps all the highlights of all books in <files>/db/Highlights.xml:
 * <highlights><highlight id bookname bookpath hash start end color blacktext text note/>…</highlights>
 * start and end are char offsets in the whole book (like Book.currentOffset).
 */
public class HighlightFilter
{
	private static HighlightFilter instance;

	private final File file;
	private Document document;

	/**
	 * A highlight as the reader and the highlights list use it.
	 */
	public static class Highlight
	{
		public String id;
		public String bookName;
		public String bookPath;
		public long hash;
		public long start;
		public long end;
		public String color;
		public boolean blackText;
		public String text;
		public String note;

		public Highlight(String id, String bookName, String bookPath, long hash, long start, long end, String color, boolean blackText, String text, String note)
		{
			this.id = id;
			this.bookName = bookName;
			this.bookPath = bookPath;
			this.hash = hash;
			this.start = start;
			this.end = end;
			this.color = color;
			this.blackText = blackText;
			this.text = text;
			this.note = note;
		}

		public Highlight(Element element)
		{
			this(element.attr("id"), element.attr("bookname"), element.attr("bookpath"), parseLong(element.attr("hash")),
					parseLong(element.attr("start")), parseLong(element.attr("end")), element.attr("color"),
					// "true", or a boolean attribute set with Element.attr(key, true)
					element.hasAttr("blacktext") && !element.attr("blacktext").equals("false"),
					element.attr("text"), element.attr("note"));
		}

		void writeTo(Element element)
		{
			element.attr("id", id);
			element.attr("bookname", bookName);
			element.attr("bookpath", bookPath);
			element.attr("hash", Long.toString(hash));
			element.attr("start", Long.toString(start));
			element.attr("end", Long.toString(end));
			element.attr("color", color);
			element.attr("blacktext", Boolean.toString(blackText));
			element.attr("text", text);
			element.attr("note", note);
		}
	}

	/**
	 * Selects highlight elements.
	 */
	public interface Filter
	{
		boolean accept(Element highlight);
	}

	/**
	 * All the highlights.
	 */
	public static class DefaultFilter implements Filter
	{
		public DefaultFilter()
		{
		}

		public boolean accept(Element highlight)
		{
			return true;
		}
	}

	/**
	 * The highlight with the given id.
	 */
	public static class IdFilter implements Filter
	{
		private final String id;

		public IdFilter(String id)
		{
			this.id = id;
		}

		public boolean accept(Element highlight)
		{
			return highlight.attr("id").equals(id);
		}
	}

	/**
	 * The highlights of a book (by its file path, the bookPath a highlight is stored with)
	 * that lie in the chars of the current book's pageset with the given number.
	 */
	public static class Query implements Filter
	{
		private final String bookKey;
		private final long firstChar;
		private final long endChar;

		public Query(String bookKey, int pagesetNumber)
		{
			PageSet pageSet = Global.currentBook.pagesets.get(pagesetNumber);
			this.bookKey = bookKey;
			this.firstChar = pageSet.startChar;
			this.endChar = pageSet.startChar + pageSet.charCount;
		}

		public boolean accept(Element highlight)
		{
			return highlight.attr("bookpath").equals(bookKey)
					&& parseLong(highlight.attr("start")) < endChar
					&& parseLong(highlight.attr("end")) > firstChar;
		}
	}

	private HighlightFilter()
	{
		file = new File(new File(Global.activity.getFilesDir(), "db"), "Highlights.xml");
		String xml = "<highlights></highlights>";
		try
		{
			if (file.exists())
			{
				FileInputStream in = new FileInputStream(file);
				xml = new String(ByteStreams.toByteArray(in), "UTF-8");
				in.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		document = Jsoup.parse(xml, "", Parser.xmlParser());
	}

	public static synchronized HighlightFilter getInstance()
	{
		if (instance == null)
			instance = new HighlightFilter();
		return instance;
	}

	private Element root()
	{
		return document.select("highlights").first();
	}

	private Element find(String id)
	{
		for (Element highlight : root().children())
		{
			if (highlight.attr("id").equals(id))
				return highlight;
		}
		return null;
	}

	private void save()
	{
		try
		{
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(document.outerHtml().getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies of the highlight elements the filter accepts (changing them does not change the store).
	 */
	public synchronized Elements filter(Filter filter)
	{
		Elements result = new Elements();
		for (Element highlight : root().children())
		{
			if (filter.accept(highlight))
				result.add(highlight.clone());
		}
		return result;
	}

	public synchronized void addUpdateHighlight(Highlight highlight)
	{
		Element element = find(highlight.id);
		if (element == null)
			element = root().appendElement("highlight");
		highlight.writeTo(element);
		save();
	}

	public synchronized void removeHighlight(String id)
	{
		Element element = find(id);
		if (element != null)
			element.remove();
		save();
	}

	/**
	 * Merges the remote highlights (Dropbox document) into the local ones by id; a highlight known on both sides keeps its local values.
	 * Returns the merged root to upload, or null when the remote document already holds all of it.
	 */
	public synchronized Node sync(Document remote)
	{
		boolean localChanged = false;
		boolean remoteChanged = false;

		Elements remoteHighlights = remote.select("highlight");
		for (Element highlight : remoteHighlights)
		{
			if (find(highlight.attr("id")) == null)
			{
				root().appendChild(highlight.clone());
				localChanged = true;
			}
		}

		for (Element highlight : root().children())
		{
			Element remoteHighlight = null;
			for (Element candidate : remoteHighlights)
			{
				if (candidate.attr("id").equals(highlight.attr("id")))
					remoteHighlight = candidate;
			}
			if (remoteHighlight == null || !remoteHighlight.attributes().equals(highlight.attributes()))
				remoteChanged = true;
		}

		if (localChanged)
			save();

		return remoteChanged ? root() : null;
	}

	/**
	 * The highlights as the JSON array the reader page paints:
	 * [{"id":…,"color":"#rrggbb","blackText":true,"start":…,"end":…,"hash":…,"text":…}, …]
	 */
	public static String JsonFilter(Elements highlights)
	{
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < highlights.size(); i++)
		{
			Highlight highlight = new Highlight(highlights.get(i));
			if (i != 0)
				json.append(",");
			json.append("{\"id\":").append(jsonString(highlight.id))
				.append(",\"color\":").append(jsonString(highlight.color))
				.append(",\"blackText\":").append(highlight.blackText)
				.append(",\"start\":").append(highlight.start)
				.append(",\"end\":").append(highlight.end)
				.append(",\"hash\":").append(highlight.hash)
				.append(",\"text\":").append(jsonString(highlight.text))
				.append("}");
		}
		return json.append("]").toString();
	}

	private static String jsonString(String value)
	{
		StringBuilder out = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < 0x20 || c == '\u2028' || c == '\u2029')
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.append("\"").toString();
	}

	private static long parseLong(String value)
	{
		return value.length() != 0 ? Long.parseLong(value) : 0;
	}
}
