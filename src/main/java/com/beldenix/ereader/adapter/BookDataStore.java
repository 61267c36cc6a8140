/*
 * Runs every load and save of the app's data as a task on one worker thread, so tasks run one at a
 * time in the order they were queued, and a save queued after a load sees what that load set. Each
 * task reads or writes shared state in Global (the settings object, the collections and books
 * documents, the current book, the statistics list, the HTML templates). Then runTask posts the
 * task's callback, if any, to Global.activity's UI thread. Books.xml is parsed once into
 * Global.booksDocument and reused by the saving and editing tasks, while loading always reads it
 * again from disk. Collections.xml and Books.xml get a new version stamp on every write. A task's
 * exception is printed and its callback still runs, and pendingTasks counts the queued and running
 * tasks for threadResourcesLocked.
 */
package com.beldenix.ereader.adapter;

import android.content.res.AssetManager;

import app.util.io.ByteStreams;

import com.beldenix.ereader.App;
import com.beldenix.ereader.Book;
import com.beldenix.ereader.Bookmark;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.PageSet;
import com.beldenix.statistics.MonthReadingTimer;
import com.beldenix.statistics.ReadingStatisticsTracker;
import com.beldenix.statistics.YearStatistics;
import com.beldenix.statistics.YearlyReadingStatisticsList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and saves the app's data files (settings, collections, books, statistics, web pages)
 * on a background thread and calls the listener back on the UI thread (a null listener gets no call).
 * The XML documents live under <files>/db/, where Sync reads and writes them too.
 */
public class BookDataStore
{
	/**
	 * Each method is the callback of one public task; SaveCollectionsInfo, ClearBooksChapters,
	 * DeleteBooks and UpdateBookIDs end with no callback.
	 */
	public interface DataListener
	{
		void AboutInfoLoaded();
		void BooksInfoLoaded();
		void BooksInfoReloaded();
		void BooksInfoSaved();
		void CollectionsInfoLoaded();
		void DataFilesLoaded();
		void SettingsInfoLoaded();
		void SettingsInfoSaved();
		void StatisticsInfoLoaded();
		void StatisticsInfoSaved();
	}

	// the work of a task, run on the data store's thread
	private interface Work
	{
		/**
		 * May throw any exception; runTask catches and prints it so the worker thread keeps
		 * serving later tasks.
		 */
		void run() throws Exception;
	}

	// the callback a task ends with
	private interface Callback
	{
		void call(DataListener listener);
	}

	private static final String DB_FOLDER		= "db";
	private static final String SETTINGS_FILE	= "settings.dat";
	private static final String COLLECTIONS_FILE	= "Collections.xml";
	private static final String BOOKS_FILE		= "Books.xml";
	private static final String STATISTICS_FILE	= "Statistics.xml";

	/**
	 * A single-thread executor, so two tasks never touch the shared documents or Global fields at
	 * the same time.
	 */
	private final ExecutorService executor;
	/**
	 * Read and changed only while holding this object's lock, since it is raised on the caller's
	 * thread and lowered on the worker.
	 */
	private int pendingTasks;

	public BookDataStore()
	{
		executor = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "BookDataStore");
			// A daemon thread does not keep the process alive; the name identifies it in stack
			// traces.
			thread.setDaemon(true);
			return thread;
		});
		pendingTasks = 0;
	}

	/**	Public API
	***********************************************************************************************************************/
	public void LoadDataFiles(DataListener listener)
	{
		runTask(listener, this::loadDataFiles, DataListener::DataFilesLoaded);
	}

	public void LoadSettingsInfo(DataListener listener)
	{
		runTask(listener, this::loadSettings, DataListener::SettingsInfoLoaded);
	}

	public void SaveSettingsInfo(DataListener listener)
	{
		runTask(listener, this::saveSettings, DataListener::SettingsInfoSaved);
	}

	public void LoadCollectionsInfo(DataListener listener)
	{
		runTask(listener, this::loadCollections, DataListener::CollectionsInfoLoaded);
	}

	public void SaveCollectionsInfo(DataListener listener)
	{
		// The null callback means the listener is never called, even when one is given.
		runTask(listener, this::saveCollections, null);
	}

	public void LoadBooksInfo(DataListener listener)
	{
		// true rebuilds the pagesets from the file as well as the position and bookmarks.
		runTask(listener, () -> loadBooks(true), DataListener::BooksInfoLoaded);
	}

	public void ReloadBooksInfo(DataListener listener)
	{
		// the pagesets in memory hold the text, only the position and bookmarks are reloaded
		runTask(listener, () -> loadBooks(false), DataListener::BooksInfoReloaded);
	}

	public void SaveBooksInfo(DataListener listener)
	{
		runTask(listener, this::saveBooks, DataListener::BooksInfoSaved);
	}

	public void LoadStatisticsInfo(DataListener listener)
	{
		runTask(listener, this::loadStatistics, DataListener::StatisticsInfoLoaded);
	}

	public void SaveStatisticsInfo(DataListener listener, final ReadingStatisticsTracker tracker)
	{
		// The tracker is read when the task runs, not when it is queued.
		runTask(listener, () -> saveStatistics(tracker), DataListener::StatisticsInfoSaved);
	}

	public void LoadAboutInfo(DataListener listener)
	{
		// readFileFromRes returns "" on failure, so aboutText becomes empty rather than staying
		// null.
		runTask(listener, () -> Global.aboutText = Global.readFileFromRes("data/about.txt"), DataListener::AboutInfoLoaded);
	}

	/**
	 * Drops the stored pagesets (and words per page) of the books with the given ids, of all books when ids is null:
	 * they are paged again, e.g. after the font size changed.
	 */
	public void ClearBooksChapters(DataListener listener, final ArrayList<String> ids)
	{
		runTask(listener, () -> clearBooksChapters(ids), null);
	}

	/**
	 * Removes the books with the given collection ids from Books.xml, with their covers and their copies in the app's folder.
	 */
	public void DeleteBooks(DataListener listener, final ArrayList<String> ids)
	{
		runTask(listener, () -> deleteBooks(ids), null);
	}

	/**
	 * Gives the books of Books.xml their new collection ids after a move (oldIds.get(i) becomes newIds.get(i)).
	 */
	public void UpdateBookIDs(DataListener listener, final ArrayList<String> newIds, final ArrayList<String> oldIds)
	{
		runTask(listener, () -> updateBookIds(newIds, oldIds), null);
	}

	/**
	 * True while a load or save is queued or running.
	 */
	public synchronized boolean threadResourcesLocked()
	{
		// Uses the same lock as runTask, so the count is never read half-updated.
		return pendingTasks != 0;
	}

	/**	Threading
	***********************************************************************************************************************/
	private void runTask(final DataListener listener, final Work work, final Callback callback)
	{
		synchronized (this)
		{
			// Raised before queueing, so threadResourcesLocked is already true when the public
			// method returns.
			pendingTasks++;
		}

		executor.execute(() -> {
			try
			{
				// A failing task still reaches the callback below, so the listener cannot tell
				// success from failure.
				work.run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			synchronized (BookDataStore.this)
			{
				// Lowered before the callback is posted, so inside a callback
				// threadResourcesLocked is false unless other tasks are queued.
				pendingTasks--;
			}

			// Both a listener and a callback are needed; the call is posted to the UI thread,
			// which requires Global.activity.
			if (listener != null && callback != null)
				Global.activity.runOnUiThread(() -> callback.call(listener));
		});
	}

	/**	Files
	***********************************************************************************************************************/
	private File dbFile(String name)
	{
		File folder = new File(Global.activity.getFilesDir(), DB_FOLDER);
		// Called on every access, so the folder exists before any first write.
		folder.mkdirs();
		return new File(folder, name);
	}

	private Document readDocument(File file, String emptyDocument) throws Exception
	{
		// The default document stands in for a missing file and is also written to disk.
		String xml = emptyDocument;
		if (file.exists())
		{
			FileInputStream in = new FileInputStream(file);
			xml = new String(ByteStreams.toByteArray(in), "UTF-8");
			in.close();
		}
		else
		{
			// a first start: the default document goes to disk as it is (unstamped), for Sync reads the files
			FileOutputStream out = new FileOutputStream(file);
			out.write(xml.getBytes("UTF-8"));
			out.close();
		}
		// The XML parser keeps the document as written, without the html and body wrappers an HTML
		// parse adds, so selectors like "books" find the root.
		return Jsoup.parse(xml, "", Parser.xmlParser());
	}

	// stamps a new version (Sync pushes the local document when its version is newer than the last synced one) and writes the document
	private void writeDocument(Document document, File file) throws Exception
	{
		// Only the first element with a version attribute is stamped: the root of the default
		// collections and books documents.
		Element versioned = document.select("[version]").first();
		if (versioned != null)
			versioned.attr("version", Long.toString(System.currentTimeMillis()));

		FileOutputStream out = new FileOutputStream(file);
		// The whole file is overwritten with the serialized document.
		out.write(document.outerHtml().getBytes("UTF-8"));
		out.close();
	}

	/**	Data files
	***********************************************************************************************************************/
	private void loadDataFiles() throws Exception
	{
		// The whole www asset tree is copied into files/www on every load, overwriting earlier
		// copies.
		copyAssets(Global.activity.getAssets(), "www", new File(Global.activity.getFilesDir(), "www"));

		// The templates are read from the assets, not from the copy just made.
		Global.readerHtml = Global.readFileFromRes("www/reader.html");
		Global.sipHtml = Global.readFileFromRes("www/sip.html");
		Global.statisticsTemplate = Global.readFileFromRes("www/statistics.html");
	}

	// copies an assets folder with its sub-folders
	private void copyAssets(AssetManager assets, String path, File target) throws Exception
	{
		String[] names = assets.list(path);
		// AssetManager.list returns no names for a file path, so a path without children is copied
		// as a file.
		if (names == null || names.length == 0)
		{
			target.getParentFile().mkdirs();
			InputStream in = assets.open(path);
			OutputStream out = new FileOutputStream(target);
			out.write(ByteStreams.toByteArray(in));
			out.close();
			in.close();
		}
		else
		{
			target.mkdirs();
			for (String name : names)
				copyAssets(assets, path + "/" + name, new File(target, name));
		}
	}

	/**	Settings
	***********************************************************************************************************************/
	private void loadSettings() throws Exception
	{
		File file = dbFile(SETTINGS_FILE);
		if (file.exists())
		{
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
			{
				// Java deserialization of the saved App; if it throws, the task ends and
				// Global.app keeps its previous value.
				Global.app = (App) in.readObject();
			}
		}
		else
			Global.app = new App();
	}

	private void saveSettings() throws Exception
	{
		// Overwrites settings.dat with the whole serialized App.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dbFile(SETTINGS_FILE)));
		out.writeObject(Global.app);
		out.close();
	}

	/**	Collections
	***********************************************************************************************************************/
	private void loadCollections() throws Exception
	{
		Global.collections = readDocument(dbFile(COLLECTIONS_FILE), "<collection id=\"0\" version=\"0\"></collection>");
	}

	private void saveCollections() throws Exception
	{
		writeDocument(Global.collections, dbFile(COLLECTIONS_FILE));
	}

	/**	Books
	***********************************************************************************************************************/
	private Document booksDocument() throws Exception
	{
		// Parsed only once; the edit tasks below change this in-memory document and then write it
		// back.
		if (Global.booksDocument == null)
			Global.booksDocument = readDocument(dbFile(BOOKS_FILE), "<books version=\"0\"></books>");
		return Global.booksDocument;
	}

	private Element findBook(Document document, String attribute, String value)
	{
		// Returns the first match in document order, or null when no book has that attribute
		// value.
		for (Element book : document.select("book"))
		{
			if (book.attr(attribute).equals(value))
				return book;
		}
		return null;
	}

	private void loadBooks(boolean withPagesets) throws Exception
	{
		// Always read from disk, replacing the cached document, so in-memory changes not yet saved
		// are dropped.
		Global.booksDocument = readDocument(dbFile(BOOKS_FILE), "<books version=\"0\"></books>");

		Book book = Global.currentBook;
		// With no current book, or one without a uid, only the document is loaded.
		if (book == null || book.uid.length() == 0)
			return;

		Element element = findBook(Global.booksDocument, "uid", book.uid);
		if (element == null)
			return;

		book.currentOffset = parseLong(element.attr("currentcharoffset"));
		book.wordsPerPage = element.attr("wpp");
		// A missing version attribute gives 0.
		book.parsedWithAppVersion = element.attr("parsedWithAppVersion").length() != 0 ? Float.parseFloat(element.attr("parsedWithAppVersion")) : 0;

		if (withPagesets)
		{
			// the pagesets come back without their text: the ePub cuts it again by charCount
			ArrayList<PageSet> pagesets = new ArrayList<>();
			for (Element item : element.select("pagesets > pageset"))
			{
				PageSet pageSet = new PageSet();
				pageSet.number = (int) parseLong(item.attr("number"));
				pageSet.startChar = parseLong(item.attr("startchar"));
				pageSet.charCount = (int) parseLong(item.attr("charcount"));
				pageSet.startPage = parseLong(item.attr("startpage"));
				pageSet.pageCount = (int) parseLong(item.attr("pagecount"));
				pageSet.loaded = Boolean.parseBoolean(item.attr("loaded"));
				pageSet.wrapped = Boolean.parseBoolean(item.attr("wrapped"));
				if (item.hasAttr("hash"))
					pageSet.hash = item.attr("hash");
				if (item.hasAttr("wordsperpage"))
					pageSet.wordsPerPage = item.attr("wordsperpage");
				pagesets.add(pageSet);
			}
			book.pagesets = pagesets;
		}
		book.getCurrentPageset();   // sets currentPagesetIndex from currentOffset

		// Bookmarks are rebuilt on both load and reload, replacing the book's list.
		ArrayList<Bookmark> bookmarks = new ArrayList<>();
		for (Element item : element.select("bookmarks > bookmark"))
		{
			Bookmark bookmark = new Bookmark();
			bookmark.charOffset = parseLong(item.attr("charoffset"));
			bookmark.title = item.attr("title");
			bookmark.pageNumber = item.attr("page");
			bookmark.date = item.attr("date");
			bookmarks.add(bookmark);
		}
		book.bookmarks = bookmarks;
	}

	private void saveBooks() throws Exception
	{
		Document document = booksDocument();
		Book book = Global.currentBook;

		// Without a current book the document is still written, which stamps a new version.
		if (book != null && book.uid.length() != 0)
		{
			Element element = findBook(document, "uid", book.uid);
			if (element == null)
			{
				element = new Element(Tag.valueOf("book"), "");
				// New books are appended to the first books element, the document's root.
				document.select("books").first().appendChild(element);
			}

			element.attr("uid", book.uid);
			element.attr("id", book.id);
			element.attr("path", book.path);
			element.attr("title", book.title);
			element.attr("currentcharoffset", Long.toString(book.currentOffset));
			element.attr("wpp", book.wordsPerPage);
			element.attr("parsedWithAppVersion", Float.toString(book.parsedWithAppVersion));

			// Old pagesets and bookmarks are removed so the lists below replace them instead of
			// being appended after them.
			element.children().remove();

			Element pagesets = element.appendElement("pagesets");
			for (PageSet pageSet : book.pagesets)
			{
				Element item = pagesets.appendElement("pageset");
				item.attr("number", String.valueOf(pageSet.number));
				item.attr("startchar", String.valueOf(pageSet.startChar));
				item.attr("charcount", String.valueOf(pageSet.charCount));
				item.attr("startpage", String.valueOf(pageSet.startPage));
				item.attr("pagecount", String.valueOf(pageSet.pageCount));
				item.attr("loaded", String.valueOf(pageSet.loaded));
				item.attr("wrapped", String.valueOf(pageSet.wrapped));
				// A null hash or words-per-page is left out, and loadBooks then keeps the field
				// null because it checks hasAttr.
				if (pageSet.hash != null)
					item.attr("hash", pageSet.hash);
				if (pageSet.wordsPerPage != null)
					item.attr("wordsperpage", pageSet.wordsPerPage);
			}

			Element bookmarks = element.appendElement("bookmarks");
			for (Bookmark bookmark : book.bookmarks)
			{
				Element item = bookmarks.appendElement("bookmark");
				item.attr("charoffset", Long.toString(bookmark.charOffset));
				item.attr("title", bookmark.title);
				item.attr("page", bookmark.pageNumber);
				item.attr("date", bookmark.date);
			}
		}

		writeDocument(document, dbFile(BOOKS_FILE));
	}

	private void clearBooksChapters(ArrayList<String> ids) throws Exception
	{
		Document document = booksDocument();
		for (Element book : document.select("book"))
		{
			// Matches on the id attribute, not the uid; a null list selects every book.
			if (ids == null || ids.contains(book.attr("id")))
			{
				// An empty wpp reads back as an empty wordsPerPage in loadBooks.
				book.attr("wpp", "");
				Element pagesets = book.select("pagesets").first();
				// The pagesets element stays but is emptied, so the next load builds an empty
				// pageset list.
				if (pagesets != null)
					pagesets.children().remove();
			}
		}
		writeDocument(document, dbFile(BOOKS_FILE));
	}

	private void deleteBooks(ArrayList<String> ids) throws Exception
	{
		Document document = booksDocument();
		for (String id : ids)
		{
			// Ids with no matching book are skipped.
			Element book = findBook(document, "id", id);
			if (book == null)
				continue;

			new File(Global.myLibraryPath + "covers/" + book.attr("uid") + ".jpg").delete();
			// Only copies inside myLibraryPath are deleted; a book opened from elsewhere on the
			// device stays on disk.
			if (book.attr("path").startsWith(Global.myLibraryPath))
				new File(book.attr("path")).delete();
			book.remove();
		}
		writeDocument(document, dbFile(BOOKS_FILE));
	}

	private void updateBookIds(ArrayList<String> newIds, ArrayList<String> oldIds) throws Exception
	{
		Document document = booksDocument();

		// find all the books first, so that an id given to one book is not taken for another's old id
		HashMap<Element, String> moved = new HashMap<>();
		// Renaming in one pass could hit a book twice: swapping ids 1 and 2 would give book 1 the
		// id 2, and the lookup for old id 2 could then return that same book.
		for (int i = 0; i < oldIds.size(); i++)
		{
			Element book = findBook(document, "id", oldIds.get(i));
			// A repeated old id keeps the last new id given for it; a newIds list shorter than
			// oldIds throws and ends the task before anything is written.
			if (book != null)
				moved.put(book, newIds.get(i));
		}
		for (Element book : moved.keySet())
			book.attr("id", moved.get(book));

		writeDocument(document, dbFile(BOOKS_FILE));
	}

	/**	Statistics
	***********************************************************************************************************************/
	// Statistics.xml: <statistics><year value="2024"><month number="1" minutes="42"/>…</year>…</statistics>
	private void loadStatistics() throws Exception
	{
		Document document = readDocument(dbFile(STATISTICS_FILE), "<statistics></statistics>");
		YearlyReadingStatisticsList list = new YearlyReadingStatisticsList();

		// Only year elements directly under the root are read.
		for (Element year : document.select("statistics > year"))
		{
			YearStatistics statistics = new YearStatistics();
			statistics.setYear((int) parseLong(year.attr("value")));
			for (Element month : year.select("month"))
			{
				int number = (int) parseLong(month.attr("number"));
				// Month numbers 1 to 12 map to list indexes 0 to 11; a number out of range throws,
				// and since the list is assigned last, Global keeps its previous statistics.
				statistics.getMonthlyReadingStatisticsList().get(number - 1).setMinutes((int) parseLong(month.attr("minutes")));
			}
			list.add(statistics);
		}

		Global.yearlyReadingStatistics = list;
	}

	private void saveStatistics(ReadingStatisticsTracker tracker) throws Exception
	{
		// add the minutes of the finished reading session, month by month
		for (MonthReadingTimer timer : tracker.getReadingStatistics())
		{
			int minutes = timer.getMinutes();
			// Months with zero or negative minutes are skipped.
			if (minutes <= 0)
				continue;

			YearStatistics statistics = null;
			// Global.yearlyReadingStatistics must already be loaded; there is no break, so if a
			// year appears twice the last entry gets the minutes.
			for (YearStatistics year : Global.yearlyReadingStatistics)
			{
				if (year.getYear() == timer.getYear())
					statistics = year;
			}
			if (statistics == null)
			{
				statistics = new YearStatistics();
				statistics.setYear(timer.getYear());
				// A new year is appended at the end, so years are saved in list order, not sorted.
				Global.yearlyReadingStatistics.add(statistics);
			}

			// The session's minutes are added to what is stored, e.g. 42 stored minutes plus 15
			// gives 57.
			statistics.getMonthlyReadingStatisticsList().get(timer.getMonth() - 1).setMinutes(
					statistics.getMonthlyReadingStatisticsList().get(timer.getMonth() - 1).getMinutes() + minutes);
		}

		// The file is rebuilt from the whole list and written directly, with no version attribute
		// and no stamp.
		Document document = Jsoup.parse("<statistics></statistics>", "", Parser.xmlParser());
		Element root = document.select("statistics").first();
		for (YearStatistics year : Global.yearlyReadingStatistics)
		{
			Element yearElement = root.appendElement("year");
			yearElement.attr("value", Integer.toString(year.getYear()));
			for (int m = 0; m < year.getMonthlyReadingStatisticsList().size(); m++)
			{
				Element month = yearElement.appendElement("month");
				month.attr("number", Integer.toString(year.getMonthlyReadingStatisticsList().get(m).getMonth()));
				month.attr("minutes", Integer.toString(year.getMonthlyReadingStatisticsList().get(m).getMinutes()));
			}
		}

		FileOutputStream out = new FileOutputStream(dbFile(STATISTICS_FILE));
		out.write(document.outerHtml().getBytes("UTF-8"));
		out.close();
	}

	private static long parseLong(String value)
	{
		// An empty attribute reads as 0; a non-numeric value throws NumberFormatException and ends
		// the task.
		return value.length() != 0 ? Long.parseLong(value) : 0;
	}
}
