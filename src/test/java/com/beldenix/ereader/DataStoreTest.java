/*
 * Runs BookDataStore's load and save round trip on a first run: the settings, collections, books
 * and statistics start empty, are changed and saved, and after a simulated restart the loaded
 * values match. Every store call reports through the DataListener, whose callbacks are logged by
 * name, and the test waits for each one on the main looper before the next step.
 */
package com.beldenix.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.statistics.ReadingStatisticsTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beldenix.statistics") // its timers read the clock the test moves
public class DataStoreTest
{
	/**
	 * Callback names in arrival order; await removes them one by one.
	 */
	final List<String> calls = new ArrayList<>();
	final BookDataStore store = new BookDataStore();
	final BookDataStore.DataListener listener = new BookDataStore.DataListener()
	{
		@Override public void AboutInfoLoaded(){ calls.add("AboutInfoLoaded"); }
		@Override public void BooksInfoLoaded(){ calls.add("BooksInfoLoaded"); }
		@Override public void BooksInfoReloaded(){ calls.add("BooksInfoReloaded"); }
		@Override public void BooksInfoSaved(){ calls.add("BooksInfoSaved"); }
		@Override public void CollectionsInfoLoaded(){ calls.add("CollectionsInfoLoaded"); }
		@Override public void DataFilesLoaded(){ calls.add("DataFilesLoaded"); }
		@Override public void SettingsInfoLoaded(){ calls.add("SettingsInfoLoaded"); }
		@Override public void SettingsInfoSaved(){ calls.add("SettingsInfoSaved"); }
		@Override public void StatisticsInfoLoaded(){ calls.add("StatisticsInfoLoaded"); }
		@Override public void StatisticsInfoSaved(){ calls.add("StatisticsInfoSaved"); }
	};

	@Before
	public void setUp() throws Exception
	{
		// newProcess resets the app's static fields, so Global holds nothing from an earlier test
		// or from before the restart below; files on disk stay.
		AppRunner.newProcess();
		Global.activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Global.currentBook = new Book();
	}

	void await(String callback) throws InterruptedException
	{
		// calls.remove returns true only once the callback has arrived and removes one occurrence,
		// so each await consumes exactly one callback; waitFor fails the test with "timed out"
		// after 10 s.
		AppRunner.waitFor(() -> calls.remove(callback), 10000);
	}

	/** The splash screen's order: settings, collections, books. */
	void loadAsAtStart() throws InterruptedException
	{
		store.LoadSettingsInfo(listener);
		await("SettingsInfoLoaded");
		store.LoadCollectionsInfo(listener);
		await("CollectionsInfoLoaded");
		store.LoadBooksInfo(listener);
		await("BooksInfoLoaded");
	}

	@Test
	public void firstRunStartsEmptyAndWhatIsSavedComesBack() throws Exception
	{
		loadAsAtStart();
		// On a first run the tutorial is not yet marked shown, only collection "0" exists, and no
		// book is listed anywhere.
		assertEquals(false, Global.app.tutorial.shown);
		assertEquals("0", Global.collections.select("collection").first().id());
		assertEquals(0, Global.collections.select("book").size());
		assertEquals(0, Global.booksDocument.select("book").size());

		Global.app.tutorial.shown = true;
		Global.app.page.text.fontSize = 21;
		Global.collections.select("collection").first().appendElement("book").attr("id", "0:0").attr("uid", "u-1").attr("title", "Moby Dick");
		Book book = Global.currentBook;
		book.uid = "u-1";
		book.id = "0:0";
		book.path = "/books/moby.epub";
		book.currentOffset = 1500;
		book.wordsPerPage = "180";
		for(int i = 0; i < 2; i++){
			PageSet pageSet = new PageSet();
			pageSet.number = i;
			pageSet.startChar = i * 1000;
			pageSet.charCount = 1000;
			pageSet.startPage = i * 6;
			pageSet.pageCount = 6;
			pageSet.loaded = true;
			book.pagesets.add(pageSet);
		}
		Bookmark bookmark = new Bookmark();
		bookmark.charOffset = 1200;
		bookmark.title = "The whale";
		bookmark.pageNumber = "8";
		bookmark.date = "01/02/2026 10:00:00";
		book.bookmarks.add(bookmark);
		ReadingStatisticsTracker tracker = new ReadingStatisticsTracker(Global.activity);
		tracker.start();
		// Forty-two minutes pass between start and stop, the reading time checked after reloading.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(42));
		tracker.stop();

		store.SaveSettingsInfo(listener);
		await("SettingsInfoSaved");
		// With a null listener no callback comes, so nothing is awaited; the reload below checks
		// the title it saved.
		store.SaveCollectionsInfo(null);
		store.SaveBooksInfo(listener);
		await("BooksInfoSaved");
		store.LoadStatisticsInfo(listener);
		await("StatisticsInfoLoaded");
		store.SaveStatisticsInfo(listener, tracker);
		await("StatisticsInfoSaved");

		// setUp again acts as a restart: statics are reset, so every value asserted below has to
		// come from the saved files.
		setUp();
		Global.currentBook.uid = "u-1";
		loadAsAtStart();
		store.LoadStatisticsInfo(listener);
		await("StatisticsInfoLoaded");

		assertTrue(Global.app.tutorial.shown);
		assertEquals(21, Global.app.page.text.fontSize);
		assertEquals("Moby Dick", Global.collections.select("book[uid=u-1]").attr("title"));
		book = Global.currentBook;
		assertEquals(1500, book.currentOffset);
		// currentPagesetIndex was never set before saving; 1 matches offset 1500, which lies in
		// the second pageset (chars 1000 to 1999).
		assertEquals(1, book.currentPagesetIndex);
		assertEquals("180", book.wordsPerPage);
		assertEquals(2, book.pagesets.size());
		assertEquals(6, book.pagesets.get(1).startPage);
		assertEquals(1000, book.pagesets.get(1).charCount);
		assertEquals("The whale", book.bookmarks.get(0).title);
		assertEquals(1200, book.bookmarks.get(0).charOffset);
		assertEquals("8", book.bookmarks.get(0).pageNumber);
		assertEquals("/books/moby.epub", Global.booksDocument.select("book[uid=u-1]").attr("path"));
		assertEquals(42, Global.yearlyReadingStatistics.getMinutes());
		// Every expected callback was consumed by await, so an empty list means no unexpected
		// callback arrived.
		assertTrue(calls.isEmpty());
	}
}
