/*
 * Tests the HighlightFilter store on its own under Robolectric. setUp starts a new process through
 * AppRunner, gives it an activity, and sets a current book of three pagesets, which page-based
 * queries measure against. One test adds, filters, updates and removes highlights, then calls
 * setUp again to check that the saved state is read back by a new instance. The other test merges
 * a remote highlights document with sync and checks when sync returns null.
 */
package com.beldenix.ereader.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.BookTest;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.managers.HighlightFilter.Highlight;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighlightFilterTest
{
	/**
	 * Also called in the middle of a test to stand for a restart of the app.
	 */
	@Before
	public void setUp() throws Exception
	{
		AppRunner.newProcess();
		Global.activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Global.currentBook = BookTest.bookOfThreePagesets();
	}

	/**
	 * Only the id, book path and character range vary. The name, the 7, the yellow colour, the
	 * text "text " plus id and the empty note are fixed.
	 */
	static Highlight highlight(String id, String path, long start, long end)
	{
		return new Highlight(id, "Moby Dick", path, 7, start, end, "#ffeb3b", false, "text " + id, "");
	}

	@Test
	public void addUpdateRemoveAndFilterByBookPagesetAndId() throws Exception
	{
		HighlightFilter store = HighlightFilter.getInstance();
		// a and c share a range but not a book. b lies past a, and d covers 95 to 105.
		store.addUpdateHighlight(highlight("a", "/moby.epub", 10, 20));
		store.addUpdateHighlight(highlight("b", "/moby.epub", 120, 130));
		store.addUpdateHighlight(highlight("c", "/other.epub", 10, 20));
		store.addUpdateHighlight(highlight("d", "/moby.epub", 95, 105));

		// The asserts show how the ranges fall into pagesets: a is only in pageset 0, b only in
		// pageset 1, and d in both, so their boundary lies inside 95 to 105. c is left out by its
		// path.
		assertEquals("[a, d]", ids(store, new HighlightFilter.Query("/moby.epub", 0)));
		assertEquals("[b, d]", ids(store, new HighlightFilter.Query("/moby.epub", 1)));
		// DefaultFilter ignores the book and pageset and returns all four.
		assertEquals(4, store.filter(new HighlightFilter.DefaultFilter()).size());

		// A copy of the stored element is edited and saved under the same id, which replaces b
		// instead of adding a second one.
		Highlight changed = new Highlight(store.filter(new HighlightFilter.IdFilter("b")).get(0));
		changed.color = "#8bc34a";
		changed.note = "a note";
		changed.blackText = true;
		store.addUpdateHighlight(changed);
		store.removeHighlight("a");

		// what was saved is what a new process reads back
		setUp();
		store = HighlightFilter.getInstance();
		Highlight reread = new Highlight(store.filter(new HighlightFilter.IdFilter("b")).get(0));
		assertEquals("#8bc34a", reread.color);
		assertEquals("a note", reread.note);
		assertTrue(reread.blackText);
		// a was removed, so only d is left in pageset 0.
		assertEquals("[d]", ids(store, new HighlightFilter.Query("/moby.epub", 0)));
		// The JSON carries the updated colour, blackText flag and range of b.
		assertTrue(HighlightFilter.JsonFilter(store.filter(new HighlightFilter.IdFilter("b")))
				.contains("\"id\":\"b\",\"color\":\"#8bc34a\",\"blackText\":true,\"start\":120,\"end\":130"));
	}

	@Test
	public void syncMergesTheRemoteHighlightsAndSaysWhetherToUpload() throws Exception
	{
		HighlightFilter store = HighlightFilter.getInstance();
		store.addUpdateHighlight(highlight("local", "/moby.epub", 10, 20));
		Document remote = Jsoup.parse("<highlights></highlights>", "", Parser.xmlParser());
		highlight("remote", "/moby.epub", 30, 40).writeTo(remote.select("highlights").first().appendElement("highlight"));

		// The merge gives back both the local and the remote highlight, and the store then holds
		// both.
		Node merged = store.sync(remote);
		assertEquals(2, ((Element)merged).children().size());
		assertEquals("[local, remote]", ids(store, new HighlightFilter.DefaultFilter()));

		// A remote copy equal to the merged result makes sync return null.
		Document same = Jsoup.parse(((Element)merged).outerHtml(), "", Parser.xmlParser());
		assertNull(store.sync(same));
	}

	/**
	 * eachAttr lists ids in store order, and toString gives the form "[a, d]".
	 */
	static String ids(HighlightFilter store, HighlightFilter.Filter filter)
	{
		return store.filter(filter).eachAttr("id").toString();
	}
}
