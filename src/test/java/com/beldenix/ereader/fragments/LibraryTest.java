/*
 * Tests My Library and the file browser by driving the running app the way a user would.
 * openLibrary finishes the tutorial through its JavaScript interface, writes two EPUBs under
 * homeDir/Books (one in a Sub folder) and goes to My Library. Helpers find rows by their visible
 * text, click or long-click them, fill the name dialog, and read db/Collections.xml with its
 * changing attributes stripped, so a whole tree can be compared as one string. The list field is
 * shared state: row, click and longClick always act on it, so it must be reassigned after every
 * change of screen.
 */
package com.beldenix.ereader.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.EpubMaker;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TutorialController;
import com.beldenix.ereader.listItem.FileItem;
import com.beldenix.ereader.listItem.LibraryItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My Library and the import of books from the device, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTest
{
	/**
	 * Set by openLibrary to the started activity; used for string resources, back presses and the
	 * action bar.
	 */
	FragmentActivity activity;
	/**
	 * The ListView that row, click and longClick work on; it is reset whenever a new screen's list
	 * takes over.
	 */
	ListView list;
	/**
	 * The Books folder under Global.homeDir, which the import steps select and whose paths the
	 * open-book asserts compare against.
	 */
	File books;

	/** First start: the tutorial, finished the way its page does, then its button to My Library. */
	void openLibrary() throws Exception
	{
		activity = AppRunner.start(null);
		books = new File(Global.homeDir, "Books");
		// The books are written only after the start, when Global.homeDir is read. alpha sits at
		// the top level and beta one folder down, which is what the two import options tell apart.
		EpubMaker.make(new File(books, "alpha.epub"), "Alpha Story", "Ann Author", "Text one");
		EpubMaker.make(new File(books, "Sub/beta.epub"), "Beta Tale", "Bob Writer", "Text two");
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		// The button can only be clicked once the tutorial's finish has taken effect and shown it.
		AppRunner.waitFor(() -> Global.goToLibraryButton.isShown(), 5000);
		Global.goToLibraryButton.performClick();
		list = ((MyLibraryFragment)screen(MyLibraryFragment.class)).getListView();
	}

	/**
	 * Waits until the current fragment is of the given class and resumed, so its views exist, then
	 * returns it for the caller to cast.
	 */
	static Object screen(Class<?> screen) throws Exception
	{
		AppRunner.waitFor(() -> screen.isInstance(Global.currentFragment) && Global.currentFragment.isResumed(), 5000);
		return Global.currentFragment;
	}

	int row(String text)
	{
		// Linear search in adapter order, where the first match wins. File browser rows match on
		// file name and any other row is cast to LibraryItem and matched on title. A missing row
		// throws, so a bare call also works as an assertion.
		for(int i = 0; i < list.getAdapter().getCount(); i++){
			Object item = list.getAdapter().getItem(i);
			if(text.equals(item instanceof FileItem ? ((FileItem)item).getName() : ((LibraryItem)item).getTitle())){
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	String text(int id)
	{
		return activity.getString(id);
	}

	void click(String row)
	{
		// A null view is enough for the list's click listener; idling afterwards runs what the
		// click posted.
		list.performItemClick(null, row(row), 0);
		AppRunner.idle();
	}

	void longClick(String row)
	{
		// The long-click listener is called directly with the row position, then posted work is
		// run.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(row), 0);
		AppRunner.idle();
	}

	/** Types a name in the name dialog and presses done. */
	void name(String name) throws Exception
	{
		EditText editor = ShadowDialog.getLatestDialog().findViewById(R.id.TitleTypefacedEditText);
		editor.setText(name);
		// The done action submits the dialog, and the wait below is for it to close.
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
	}

	static String collections() throws Exception
	{
		// Waits for the data store to release its thread resources, so the file read has the last
		// save. For example, <book title="Alpha Story" uid="…" path="…" id="0:0"> becomes <book
		// title="Alpha Story" id="0:0">.
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 5000);
		return new String(Files.readAllBytes(new File(Global.activity.getFilesDir(), "db/Collections.xml").toPath()), "UTF-8")
				.replaceAll(" (uid|path|author|version)=\"[^\"]*\"", "");
	}

	/** My Library's "Import books", the folder Books selected by a long click, imported with option 0 (with sub-folders) or 1. */
	void importBooks(int option) throws Exception
	{
		openLibrary();
		click(text(R.string.collection_item_import_books));
		FileBrowserFragment browser = (FileBrowserFragment)screen(FileBrowserFragment.class);
		// Lets the browser's delayed start come due before its adapter is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppRunner.waitFor(() -> browser.getListAdapter() != null, 5000);
		list = browser.getListView();
		// A long click selects the folder, while a plain click would open it.
		longClick("Books");
		browser.getView().findViewById(R.id.ImportBooksButton).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		options.getListView().performItemClick(null, option, 0);
		// The import returns to My Library, so the list is taken from there before its books
		// appear.
		list = ((MyLibraryFragment)screen(MyLibraryFragment.class)).getListView();
		AppRunner.waitFor(() -> Global.collections.select("book").size() > 0, 10000);
	}

	@Test
	public void importWithoutSubfoldersAndOpenABook() throws Exception
	{
		importBooks(1);
		// Without sub-folders only alpha is imported. Ids are colon-joined positions, starting
		// from the root collection 0.
		assertEquals("<collection id=\"0\"><book title=\"Alpha Story\" id=\"0:0\"></book></collection>", collections());

		click("Alpha Story");
		AppRunner.waitFor(() -> Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType(), 5000);
		assertEquals(new File(books, "alpha.epub").getPath(), Global.currentBook.path);
	}

	/** Renames the library's book and opens it in the reader; returns the text size of the title bar that shows it. */
	float openRenamed(String title) throws Exception
	{
		// Only one book exists after importBooks(1), so the title of the first book element is the
		// row to long-click.
		longClick(Global.collections.select("book").attr("title"));
		click(text(R.string.collection_item_rename));
		name(title);
		click(title);
		AppRunner.waitFor(() -> Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType()
				&& title.contentEquals(Global.titleBar.titleView.getText()), 5000);
		// Read while the reader still shows the title; then the app menu returns to My Library and
		// list is rebound for the next call.
		float size = Global.titleBar.titleView.getTextSize();
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.MY_LIBRARY.getNumericType(), 0);
		list = ((MyLibraryFragment)screen(MyLibraryFragment.class)).getListView();
		return size;
	}

	@Test
	public void readerTitleShrinksALongTitleAndGrowsBackForAShortOne() throws Exception
	{
		importBooks(1);
		float fullSize = Global.titleBar.titleView.getTextSize();
		// "Alpha Story " repeated 12 times and trimmed is 143 characters, which must shrink the
		// text. The short title must then get back exactly the full size, with a delta of 0.
		assertTrue(openRenamed("Alpha Story ".repeat(12).trim()) < fullSize);
		assertEquals(fullSize, openRenamed("Alpha"), 0f);
	}

	@Test
	public void importWithSubfoldersThenSearchRenameMoveAndDeleteBooks() throws Exception
	{
		importBooks(0);
		// With sub-folders the Sub collection takes position 0 and holds beta at 0:0:0, which puts
		// alpha at 0:1.
		assertEquals("<collection id=\"0\"><collection title=\"Sub\" id=\"0:0\"><book title=\"Beta Tale\" id=\"0:0:0\"></book></collection>"
				+ "<book title=\"Alpha Story\" id=\"0:1\"></book></collection>", collections());
		// The cover is named by the book's uid; it must exist after import and be gone once its
		// collection is deleted.
		File alphaCover = new File(Global.myLibraryPath + "covers/" + Global.collections.select("book[id=0:1]").attr("uid") + ".jpg");
		assertTrue(alphaCover.exists());

		// The search button opens the search field. "Tal" matches only Beta Tale, and the second
		// press closes the search again.
		activity.getActionBar().getCustomView().findViewById(R.id.SearchImageButton).performClick();
		((EditText)activity.getActionBar().getCustomView().findViewById(R.id.SearchEditText)).setText("Tal");
		assertEquals(1, list.getAdapter().getCount());
		row("Beta Tale");
		activity.getActionBar().getCustomView().findViewById(R.id.SearchImageButton).performClick();

		longClick("Alpha Story");
		click(text(R.string.collection_item_rename));
		name("Alpha Renamed");
		// Multi-select, mark the renamed book, move it, enter Sub, then drop it there; it becomes
		// Sub's second entry, 0:0:1.
		click(text(R.string.collection_item_multi_select));
		click("Alpha Renamed");
		list.getRootView().findViewById(R.id.multiSelectMoveButton).performClick();
		AppRunner.idle();
		click("Sub");
		click(text(R.string.collection_item_move_items_here));
		assertEquals("<collection id=\"0\"><collection title=\"Sub\" id=\"0:0\"><book title=\"Beta Tale\" id=\"0:0:0\"></book>"
				+ "<book title=\"Alpha Renamed\" id=\"0:0:1\"></book></collection></collection>", collections());

		longClick("Sub");
		click(text(R.string.collection_item_delete));
		// Deleting Sub removes both books inside it, which leaves the root empty.
		assertEquals("<collection id=\"0\"></collection>", collections());
		assertFalse(alphaCover.exists());
	}

	@Test
	public void addRenameMoveAndDeleteCollections() throws Exception
	{
		openLibrary();
		// Each new collection is entered right after it is added, so A, B and C nest inside one
		// another, and three back presses return to the root.
		for(String name : new String[]{"A", "B", "C"}){
			click(text(R.string.collection_item_add_collection));
			name(name);
			click(name);
		}
		activity.onBackPressed();
		activity.onBackPressed();
		activity.onBackPressed();
		click(text(R.string.collection_item_add_collection));
		name("Shelf");
		longClick("Shelf");
		click(text(R.string.collection_item_rename));
		name("Top");
		longClick("A");
		click(text(R.string.collection_item_move));
		assertEquals(2, list.getAdapter().getCount()); // Top and "move here": the moved collection is no target
		click("Top");
		click(text(R.string.collection_item_move_collection_here));
		// Ids are not renumbered after the move: Top keeps 0:1 even though A has left position 0.
		assertEquals("<collection id=\"0\"><collection title=\"Top\" id=\"0:1\"><collection title=\"A\" id=\"0:1:0\">"
				+ "<collection title=\"B\" id=\"0:1:0:0\"><collection title=\"C\" id=\"0:1:0:0:0\"></collection></collection>"
				+ "</collection></collection></collection>", collections());

		// Back to the root, where Top is listed.
		activity.onBackPressed();
		longClick("Top");
		click(text(R.string.collection_item_delete));
		assertEquals("<collection id=\"0\"></collection>", collections());

		activity.getActionBar().getCustomView().findViewById(R.id.switchListDisplayImageButton).performClick();
		// One press of the switch button turns the library's view mode to LIST.
		assertEquals(Global.app.library.viewModes.LIST(), Global.app.library.viewMode);
	}

	@Test
	public void fileBrowserFromTheAppMenuOpensABook() throws Exception
	{
		openLibrary();
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.FIND_ON_DEVICE.getNumericType(), 0);
		FileBrowserFragment browser = (FileBrowserFragment)screen(FileBrowserFragment.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppRunner.waitFor(() -> browser.getListAdapter() != null, 5000);
		list = browser.getListView();
		click("Books");
		// Waits for the Books folder's listing to reach its three rows before a file in it is
		// clicked.
		AppRunner.waitFor(() -> browser.getListAdapter().getCount() == 3, 5000);
		click("alpha.epub");
		AppRunner.waitFor(() -> Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType(), 5000);
		assertEquals(new File(books, "alpha.epub").getPath(), Global.currentBook.path);
	}

	@Test
	public void importFromAFolderWithAnApostropheThenSearchForItsBook() throws Exception
	{
		// The apostrophe in both the folder and the title goes through import, collection browsing
		// and search.
		EpubMaker.make(new File(Environment.getExternalStorageDirectory(), "Books/Tom's/gamma.epub"), "Gamma's Tale", "Cy Writer", "Text three");
		importBooks(0);
		click("Tom's");
		row("Gamma's Tale");
		activity.onBackPressed();

		ImageButton search = activity.getActionBar().getCustomView().findViewById(R.id.SearchImageButton);
		search.performClick();
		// While search is open the button shows the close-search icon.
		assertEquals(R.drawable.ic_action_close_search, shadowOf(search.getDrawable()).getCreatedFromResId());
		((EditText)activity.getActionBar().getCustomView().findViewById(R.id.SearchEditText)).setText("Gamma's");
		assertEquals(1, list.getAdapter().getCount());
		row("Gamma's Tale");
	}

	@Test
	public void leavingTheFileBrowserBeforeItListsItsFolder() throws Exception
	{
		openLibrary();
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.FIND_ON_DEVICE.getNumericType(), 0);
		screen(FileBrowserFragment.class);
		// My Library is chosen before the browser has listed anything.
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.MY_LIBRARY.getNumericType(), 0);
		screen(MyLibraryFragment.class);
		// the browser's delayed start comes due, and what it began ends
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// AsyncTask's serial executor runs tasks in order, so this countdown runs only after any
		// work queued before it has ended. The wait gives up after 10 seconds.
		CountDownLatch tasks = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
		assertTrue(tasks.await(10, TimeUnit.SECONDS));
		AppRunner.idle();
		// Work finishing late must not take the screen away from My Library.
		assertTrue(Global.currentFragment instanceof MyLibraryFragment);
	}
}
