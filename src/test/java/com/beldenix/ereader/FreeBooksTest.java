/*
 * Runs the app under Robolectric against a local catalogue HTTP server and checks the Find on
 * Internet screen from start to finish. The server serves a folder that sits beside the app's
 * files folder. publish fills that folder with a list, covers and books. openFreeBooks starts the
 * app (finishing the tutorial), points the store address at the server and opens the screen, then
 * waits until the list shows the expected number of rows. The tests download books and check
 * Collections.xml and Books.xml on disk, the links tab and the folder chooser. They also check the
 * cached list when a newer list arrives, when the server is stopped and when nothing was ever
 * fetched.
 */
package com.beldenix.ereader;

import static com.beldenix.ereader.AppRunner.texts;
import static com.beldenix.ereader.AppRunner.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.ereader.adapter.FindOnInternetAdapter;
import com.beldenix.ereader.fragments.MyLibraryFragment;
import com.beldenix.ereader.fragments.ReadFragment;
import com.beldenix.ereader.highlights.HighlightsJobTest;
import com.beldenix.ereader.listItem.FileItem;
import com.beldenix.ereader.sync.SyncTest;
import com.sun.net.httpserver.HttpServer;

import catalogue.CatalogueServer;

import java.io.File;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The free catalogue from the replacement server, its links tab, and choosing the download folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // covers are decoded as on a device
public class FreeBooksTest
{
	/**
	 * files is the app's files folder. catalogue is a folder beside it that the server serves and
	 * publish fills.
	 */
	File files, catalogue;
	/**
	 * Started in reset. Its bound port is read back from getAddress when the store address is set.
	 */
	HttpServer server;
	/**
	 * null until the first openFreeBooks call in a test. A test sets it back to null to make the
	 * next call start the app again.
	 */
	Activity main;

	/**
	 * Runs before each test, so every test gets a new server over the same catalogue folder.
	 * publish overwrites list.xml and version.txt in it.
	 */
	@Before
	public void reset() throws Exception
	{
		files = RuntimeEnvironment.getApplication().getFilesDir();
		catalogue = new File(files.getParentFile(), "catalogue");
		server = CatalogueServer.start(catalogue, 0);
	}

	@After
	public void stop()
	{
		// A delay of 0 makes the server stop without waiting for exchanges still open. Tests that
		// already stopped the server reach this call too.
		server.stop(0);
	}

	/**
	 * publish stores every list.xml field in this form: URL-safe Base64 of the string's UTF-8
	 * bytes.
	 */
	static String b64(String s)
	{
		return Base64.getUrlEncoder().encodeToString(s.getBytes(UTF_8));
	}

	/** Fills the catalogue folder as the real server holds it: version.txt, list.xml (as parseBookList reads it), covers, books. */
	void publish(String version, String... titles) throws Exception
	{
		StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><free>");
		for(String title : titles){
			// Files are named after the absolute value of the title's hash code, so the same title
			// gets the same book and cover names in every publish call.
			String n = "" + Math.abs(title.hashCode());
			new File(catalogue, "covers").mkdirs();
			// Titles starting with Missing get a cover and a list entry but no book file. The
			// newer-list test relies on this to make a download fail.
			if(!title.startsWith("Missing")){
				EpubMaker.make(new File(catalogue, "books/" + n + ".epub"), title, "Author of " + title, "Once upon a time in " + title + ".");
			}
			// A blank 4 by 6 pixel cover. The first test expects a height of 6 after the app
			// decodes it.
			ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", new File(catalogue, "covers/" + n + ".png"));
			// Book and cover links are relative paths with a dl=1 query, while the cover name is
			// the bare file name.
			list.append("<book><booklink>").append(b64("books/" + n + ".epub?dl=1"))
				.append("</booklink><title>").append(b64(title))
				.append("</title><author>").append(b64("Author of " + title))
				.append("</author><description>").append(b64("About " + title))
				.append("</description><tags>").append(b64("Fiction, Classic"))
				.append("</tags><publisher>").append(b64("Public Domain"))
				.append("</publisher><date>").append(b64("1865"))
				.append("</date><coverlink>").append(b64("covers/" + n + ".png?dl=1"))
				.append("</coverlink><covername>").append(b64(n + ".png")).append("</covername></book>");
		}
		// list.xml and version.txt are written last, after every book and cover exists.
		Files.write(new File(catalogue, "list.xml").toPath(), list.append("</free>").toString().getBytes(UTF_8));
		Files.write(new File(catalogue, "version.txt").toPath(), version.getBytes(UTF_8));
	}

	/** From the app's start (the first one finishes the tutorial) to the app menu's Find on Internet row. */
	ListView openFreeBooks(String downloadFolder, int rows) throws Exception
	{
		// The app starts only on a test's first call, or after main was cleared. Later calls reuse
		// the running app and only reopen the screen from the menu.
		if(main == null || Global.app == null){
			// a restart: drop the earlier start's permission request so the launcher's next activity is found
			while(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null){
			}
			main = AppRunner.start(null);
			// Only a first run shows the tutorial. Finishing it through its JavaScript interface
			// unlocks the drawer (lock mode 0), which the menu click below needs.
			if(!Global.app.tutorial.shown){
				((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
				waitFor(() -> Global.goToLibraryButton.isShown() && Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == 0, 10000);
			}
			// Set after the start so the app fetches from this test's server. An empty download
			// folder makes a download open the folder chooser instead.
			Global.app.store.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Global.app.download.directory = downloadFolder;
		}
		// The fragment's numeric type doubles as the menu row position.
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.FIND_ON_INTERNET.getNumericType(), 0);
		waitFor(() -> Global.currentFragment.isResumed() && Global.currentFragment.getView().findViewById(R.id.freeBooksListView) != null, 10000);
		ListView list = Global.currentFragment.getView().findViewById(R.id.freeBooksListView);
		// Waits for both the adapter count and the drawn children, so getChildAt works for every
		// expected row. It waits at most 10 seconds.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows, 10000);
		return list;
	}

	String collectionsXml() throws Exception
	{
		return new String(Files.readAllBytes(new File(files, "db/Collections.xml").toPath()), UTF_8);
	}

	/**
	 * Polls Collections.xml until the epub's path appears, treating a read error as "not yet". It
	 * then checks the stored title, and checks that collection 0 in Global.collections holds
	 * exactly one book with that path, which catches a duplicate entry.
	 */
	void waitForBookAdded(File epub, String title) throws Exception
	{
		waitFor(() -> {
			try{
				return collectionsXml().contains("path=\"" + epub.getPath() + "\"");
			}catch(Exception e){
				return false;
			}
		}, 10000);
		assertTrue(collectionsXml(), collectionsXml().contains("title=\"" + title + "\""));
		assertEquals(1, Global.collections.select("[ID=0] > book[path=\"" + epub.getPath() + "\"]").size());
	}

	@Test
	public void freeTabListsCoversDetailsAndDownloadsIntoTheLibrary_linksTabOpensSites() throws Exception
	{
		// The slash in Alice/Wonderland exercises file-name cleaning. The download is expected as
		// Alice_Wonderland.epub.
		publish("2x3.1", "Alice/Wonderland", "Treasure Island");
		File downloads = new File(files, "Downloads");
		downloads.mkdirs();
		ListView list = openFreeBooks(downloads.getPath(), 2);
		// Each row's text is the title, a newline, the author and a newline.
		assertTrue(texts(list), texts(list).contains("Alice/Wonderland\nAuthor of Alice/Wonderland\n"));
		assertTrue(texts(list), texts(list).contains("Treasure Island\nAuthor of Treasure Island\n"));
		FindOnInternetAdapter adapter = (FindOnInternetAdapter)list.getAdapter();
		// Covers arrive after the rows, so the test waits for both covers before checking the
		// decoded height.
		waitFor(() -> adapter.getItem(0).getCover() != null && adapter.getItem(1).getCover() != null, 10000);
		assertEquals(6, adapter.getItem(1).getCover().getHeight());

		list.getChildAt(1).findViewById(R.id.DetailsButton).performClick();
		String details = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		// The tags string "Fiction, Classic" is expected to show one tag per line.
		assertTrue(details, details.contains("About Treasure Island") && details.contains("1865") && details.contains("Fiction\nClassic"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// a title with '/' is saved under a cleaned file name and found again under it
		list.getChildAt(0).findViewById(R.id.DownloadButton).performClick();
		File epub = new File(downloads, "Alice_Wonderland.epub");
		waitForBookAdded(epub, "Alice/Wonderland");
		assertTrue(epub.length() > 0);

		((ViewPager)main.findViewById(R.id.findOnInternetViewPager)).setCurrentItem(1);
		ListView links = main.findViewById(R.id.linksListView);
		waitFor(() -> links.getAdapter() != null && links.getChildCount() > 0, 10000);
		assertTrue(texts(links), texts(links).startsWith("Project Gutenberg\n"));
		links.performItemClick(links.getChildAt(0), 0, 0);
		// getNextStartedActivity takes the ACTION_VIEW intent that the first link row started.
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.gutenberg.org/ebooks/", site.getDataString());
	}

	/** Taps the book's row in My Library and plays the SiP page; returns the data.js the reader page is given. */
	String openFromLibrary(String title) throws Exception
	{
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.MY_LIBRARY.getNumericType(), 0);
		waitFor(() -> Global.currentFragment instanceof MyLibraryFragment && ((ListFragment)Global.currentFragment).getListAdapter() != null, 10000);
		ListView rows = ((ListFragment)Global.currentFragment).getListView();
		// The position passed to performItemClick is the row found for the given title.
		rows.performItemClick(null, SyncTest.row(rows, title), 0);
		waitFor(() -> Global.currentFragment instanceof ReadFragment, 10000);
		HighlightsJobTest.playSiP();
		return new String(Files.readAllBytes(new File(files, "www/data.js").toPath()), UTF_8);
	}

	@Test
	public void downloadJoinsTheLibraryAndLeavesTheOpenBookAsItIs() throws Exception
	{
		// Books download into the files folder itself, under file names taken from their titles.
		publish("1x3.1", "Lanterns of the Sky", "The Blue Harbour");
		openFreeBooks(files.getPath(), 2).getChildAt(0).findViewById(R.id.DownloadButton).performClick();
		File lanterns = new File(files, "Lanterns of the Sky.epub"), harbour = new File(files, "The Blue Harbour.epub");
		waitForBookAdded(lanterns, "Lanterns of the Sky");
		assertTrue(openFromLibrary("Lanterns of the Sky").contains("in Lanterns of the Sky."));
		// The open book's uid. After the second download the Read row must still show this book,
		// proving the download did not switch the open book.
		String uid = Global.currentBook.uid;

		openFreeBooks(files.getPath(), 2).getChildAt(1).findViewById(R.id.DownloadButton).performClick();
		waitForBookAdded(harbour, "The Blue Harbour");
		// the Read row goes back to the open book, under its own uid
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.READ.getNumericType(), 0);
		waitFor(() -> Global.currentFragment instanceof ReadFragment && Global.currentFragment.isResumed(), 10000);
		assertEquals(uid, Global.currentBook.uid);
		assertTrue(openFromLibrary("The Blue Harbour").contains("in The Blue Harbour."));
		assertEquals(harbour.getPath(), Global.currentBook.path);
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.MY_LIBRARY.getNumericType(), 0);   // leaving the reader saves Books.xml
		// Waits until the data store releases its thread resources, so Books.xml is fully written
		// before it is read.
		waitFor(() -> !Global.dataStore.threadResourcesLocked(), 10000);
		String books = new String(Files.readAllBytes(new File(files, "db/Books.xml").toPath()), UTF_8);
		// Exactly one entry must keep the first book's uid together with its own path, so opening
		// the second book did not rewrite the first one's entry.
		assertEquals(books, 1, Jsoup.parse(books).select("book[uid=" + uid + "][path=\"" + lanterns.getPath() + "\"]").size());
	}

	@Test
	public void leavingTheScreenWhileABookDownloadsDoesNotCrashTheApp() throws Exception
	{
		publish("1x3.1", "Kidnapped", "Rob Roy");
		// asked opens when the book request reaches the server. slow holds back the response until
		// the user has left the screen.
		CountDownLatch asked = new CountDownLatch(1), slow = new CountDownLatch(1);
		server.createContext("/books/", exchange -> {   // a slow network: the book comes once the user has left
			asked.countDown();
			try{
				// The wait is capped at 20 seconds, so the response is still sent if slow is never
				// counted down. An interrupt is ignored.
				slow.await(20, TimeUnit.SECONDS);
			}catch(InterruptedException e){
			}
			// The request path, for example /books/123.epub, is resolved inside the catalogue
			// folder.
			byte[] book = Files.readAllBytes(new File(catalogue, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, book.length);
			exchange.getResponseBody().write(book);
			exchange.close();
		});
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// The earlier handler is kept so the finally block can restore it and later tests are not
		// affected.
		Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));   // on a device, the app's end
		try{
			// Row 1 is Rob Roy.
			openFreeBooks(files.getPath(), 2).getChildAt(1).findViewById(R.id.DownloadButton).performClick();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			Global.appMenuList.performItemClick(null, Global.FRAGMENTS.MY_LIBRARY.getNumericType(), 0);
			waitFor(() -> Global.currentFragment instanceof MyLibraryFragment && Global.currentFragment.isResumed(), 10000);
			// The response is released only after My Library is resumed, so the download finishes
			// after the Find on Internet screen is gone.
			slow.countDown();
			waitForBookAdded(new File(files, "Rob Roy.epub"), "Rob Roy");
			// Any exception that reached the default handler on any thread shows up in the failure
			// message.
			assertTrue(crashes.toString(), crashes.isEmpty());
		}finally{
			Thread.setDefaultUncaughtExceptionHandler(android);
		}
	}

	@Test
	public void downloadWithoutFolderOpensSaveOnDevice_newFolderIsSavedAndTheBookLandsThere() throws Exception
	{
		publish("1x3.1", "Moby Dick", "Emma");
		// An empty download folder makes the download button open the Save on Device screen.
		ListView list = openFreeBooks("", 2);
		list.getChildAt(1).findViewById(R.id.DownloadButton).performClick();
		waitFor(() -> Global.CurrentFragmentNb == Global.FRAGMENTS.SAVE_ON_DEVICE.getNumericType() && Global.currentFragment.isResumed(), 10000);
		ListFragment save = (ListFragment)Global.currentFragment;
		File home = new File(Global.homeDir);
		// The chooser starts at Global.homeDir.
		assertTrue(texts(save.getView()).contains(home.getAbsolutePath()));

		save.getView().findViewById(R.id.MakeDirButton).performClick();
		// Lets the main looper run so the name dialog, found below by its tag fragment_edit_name,
		// is shown.
		AppRunner.idle();
		NameEditDialog dialog = (NameEditDialog)save.getParentFragmentManager().findFragmentByTag("fragment_edit_name");
		EditText name = dialog.getView().findViewById(R.id.TitleTypefacedEditText);
		name.setText("Free books");
		// The Done action confirms the name, and the folder is then expected to exist under home.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppRunner.idle();
		File folder = new File(home, "Free books");
		assertTrue(folder.isDirectory());
		ListView rows = save.getListView();
		int row = 0;
		// Finds the new folder's row position by its name.
		while(!((FileItem)rows.getAdapter().getItem(row)).getName().equals("Free books")){
			row++;
		}
		rows.performItemClick(null, row, 0);
		assertTrue(texts(save.getView()).contains(folder.getAbsolutePath()));

		// Saving here is expected to download into the chosen folder, keep that folder as the
		// download folder and return to Find on Internet.
		save.getView().findViewById(R.id.SaveHereButton).performClick();
		File epub = new File(folder, "Emma.epub");
		waitForBookAdded(epub, "Emma");
		assertEquals(folder.getPath(), Global.app.download.directory);
		assertEquals(Global.FRAGMENTS.FIND_ON_INTERNET.getNumericType(), Global.CurrentFragmentNb);
	}

	@Test
	public void newerListReplacesTheCachedOne_listForANewerAppIsIgnored_stoppedServerShowsTheCache() throws Exception
	{
		// Each publish rewrites version.txt. The test expects the 3x3.1 list to replace the cached
		// one and the 9x3.2 list to be ignored.
		publish("2x3.1", "Emma", "Persuasion");
		assertTrue(texts(openFreeBooks(files.getPath(), 2)).contains("Persuasion"));

		// Missing Book has no epub, so downloading it must show the could-not-be-downloaded toast.
		publish("3x3.1", "Ivanhoe", "Missing Book");
		ListView list = openFreeBooks(files.getPath(), 2);
		assertTrue(texts(list), texts(list).startsWith("Ivanhoe\n"));
		// The fetched list is cached as list.xml in Global.coversPath, with its fields still
		// Base64-encoded.
		assertTrue(new String(Files.readAllBytes(new File(Global.coversPath, "list.xml").toPath()), UTF_8).contains(b64("Ivanhoe")));
		list.getChildAt(1).findViewById(R.id.DownloadButton).performClick();
		waitFor(() -> getString(R.string.book_could_not_be_downloaded).equals(ShadowToast.getTextOfLatestToast()), 10000);

		publish("9x3.2", "Dracula");
		// The Dracula list is not taken, so Ivanhoe stays first.
		assertTrue(texts(openFreeBooks(files.getPath(), 2)).startsWith("Ivanhoe\n"));

		server.stop(0);
		// Clearing main makes openFreeBooks start the app again while the server is down.
		main = null;
		assertFalse(texts(openFreeBooks(files.getPath(), 2)).contains("Dracula"));
		assertTrue(texts(Global.currentFragment.getView().findViewById(R.id.freeBooksListView)).startsWith("Ivanhoe\n"));
	}

	@Test
	public void noServerAndNoCachedListSaysItCouldNotConnect() throws Exception
	{
		// The server is stopped before the first start, so there is neither a server nor a cached
		// list. The single row shows no_data_available.
		server.stop(0);
		ListView list = openFreeBooks(files.getPath(), 1);
		assertEquals(getString(R.string.could_not_connect_to_server), ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list), texts(list).contains(getString(R.string.no_data_available)));
	}

	String getString(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
