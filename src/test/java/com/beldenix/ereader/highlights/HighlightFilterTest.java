package com.beldenix.ereader.highlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.Book;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.PageSet;
import com.beldenix.ereader.managers.HighlightFilter;
import com.beldenix.ereader.managers.HighlightFilter.Highlight;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HighlightFilter's rules: which highlights a filter selects, the store kept across starts, the Dropbox merge. */
@RunWith(RobolectricTestRunner.class)
public class HighlightFilterTest
{
	/** The store is a process-wide singleton bound to the files folder of the test that made it. */
	static void resetStore() throws Exception
	{
		Field instance = HighlightFilter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static Highlight highlight(String id, String book, long start, long end)
	{
		return new Highlight(id, "Title", book, 1, start, end, "#ffeb3b", true, "text " + id, "");
	}

	@Before
	public void setUp() throws Exception
	{
		resetStore();
		Global.activity = Robolectric.buildActivity(FragmentActivity.class).get();
		Global.currentBook = new Book();
		Global.currentBook.pagesets = new ArrayList<>();
		for(int i = 0; i < 2; i++){
			PageSet s = new PageSet();
			s.number = i;
			s.startChar = i * 100;
			s.charCount = 100;
			Global.currentBook.pagesets.add(s);
		}
	}

	@Test
	public void filtersSelectByBookPagesetAndId() throws Exception
	{
		HighlightFilter store = HighlightFilter.getInstance();
		store.addUpdateHighlight(highlight("in", "/a.epub", 90, 110));      // overlaps both pagesets
		store.addUpdateHighlight(highlight("second", "/a.epub", 100, 120)); // starts where pageset 1 starts
		store.addUpdateHighlight(highlight("other", "/b.epub", 10, 20));
		assertEquals("[in]", ids(store.filter(new HighlightFilter.Query("/a.epub", 0))));
		assertEquals("[in, second]", ids(store.filter(new HighlightFilter.Query("/a.epub", 1))));
		assertEquals("[second]", ids(store.filter(new HighlightFilter.IdFilter("second"))));
		assertEquals(3, store.filter(new HighlightFilter.DefaultFilter()).size());

		// kept in db/Highlights.xml: the next start reads them back; an update replaces, a removal drops
		Highlight changed = highlight("in", "/a.epub", 90, 110);
		changed.note = "n";
		store.addUpdateHighlight(changed);
		store.removeHighlight("other");
		resetStore();
		assertEquals("[in, second]", ids(HighlightFilter.getInstance().filter(new HighlightFilter.DefaultFilter())));
		assertEquals("n", HighlightFilter.getInstance().filter(new HighlightFilter.IdFilter("in")).get(0).attr("note"));
	}

	@Test
	public void syncMergesRemoteAndUploadsOnlyWhenRemoteLacksSomething() throws Exception
	{
		HighlightFilter store = HighlightFilter.getInstance();
		store.addUpdateHighlight(highlight("local", "/a.epub", 1, 2));
		Element remoteRoot = Jsoup.parse("<highlights><highlight id=\"remote\" bookpath=\"/b.epub\" start=\"3\" end=\"4\"/></highlights>",
				"", Parser.xmlParser()).selectFirst("highlights");
		remoteRoot.appendChild(store.filter(new HighlightFilter.IdFilter("local")).get(0));

		// the remote one joins the local store; the remote already holds everything local
		assertNull(store.sync(remoteRoot.ownerDocument()));
		assertEquals("[local, remote]", ids(store.filter(new HighlightFilter.DefaultFilter())));

		// a local change the remote lacks: the merged root is handed back for upload
		Highlight changed = highlight("local", "/a.epub", 1, 2);
		changed.color = "#8bc34a";
		store.addUpdateHighlight(changed);
		Node upload = store.sync(remoteRoot.ownerDocument());
		assertEquals("#8bc34a", ((Element)upload).selectFirst("highlight[id=local]").attr("color"));
		assertEquals(2, ((Element)upload).children().size());
	}

	static String ids(org.jsoup.select.Elements highlights)
	{
		ArrayList<String> ids = new ArrayList<>();
		for(Element h : highlights){
			ids.add(h.attr("id"));
		}
		return ids.toString();
	}
}
