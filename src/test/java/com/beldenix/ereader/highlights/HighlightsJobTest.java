package com.beldenix.ereader.highlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.EpubMaker;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.ReaderJsBridge;
import com.beldenix.ereader.TutorialController;
import com.beldenix.ereader.WebViewBridge;
import com.beldenix.ereader.fragments.NotesHighlightsFragment;
import com.beldenix.ereader.managers.HighlightFilter;

import java.io.File;
import java.nio.file.Files;

import org.jsoup.select.Elements;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Highlight in the reader, edit and delete it on the Notes & Highlights screen and in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HighlightsJobTest
{
	@Test
	public void highlightMadeInReaderIsEditedAndDeletedOnBothScreens() throws Exception
	{
		File book = EpubMaker.make(new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/moby.epub"),
				"Moby Dick", "Herman Melville", "Call me Ishmael. Some years ago I thought I would sail about a little.");
		// first run: finish the tutorial; open the book from another app and add it to the library
		AppRunner.start(null);
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		// Lock mode 0 is DrawerLayout's unlocked mode: the app menu opens only once the tutorial
		// is done.
		AppRunner.waitFor(() -> Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == 0, 20000);
		// A start with a file path stands for opening the book from another app. Its dialog's
		// positive button adds the book to the library.
		AppRunner.start(book.getPath());
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The book must be saved and the store's lock released before the next start reads it.
		AppRunner.waitFor(() -> Global.collections.select("book").size() != 0 && !Global.dataStore.threadResourcesLocked(), 20000);
		// a later start: tap the book in My Library (which gives the reader the book's name)
		AppRunner.start(null);
		((ListFragment)Global.currentFragment).getListView().performItemClick(null, 0, 0);
		// The reader writes data.js only after the SiP page has reported the pagesets.
		playSiP();
		ReaderJsBridge reader = (ReaderJsBridge)shadowOf(Global.webView).getJavascriptInterface("Android");
		// 30 and 46 are the start and end offsets. 46 - 30 = 16, the length of "Call me Ishmael.".
		reader.setHighlight("h1", 42, 30, 46, "Call me Ishmael.");

		// the Notes & Highlights screen lists it; change its colour and note there
		ListView list = openNotesHighlights();
		String shown = AppRunner.texts(list);
		assertTrue(shown, shown.contains("Call me Ishmael."));
		assertEquals("Moby Dick", ((TextView)list.getChildAt(0).findViewById(R.id.bookNameTextView)).getText().toString());
		list.getChildAt(0).findViewById(R.id.updateButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((LinearLayout)dialog.findViewById(R.id.highlightColors)).getChildAt(1).performClick();
		((EditText)dialog.findViewById(R.id.editTextNote)).setText("the narrator");
		// The positive button saves the new colour and note.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle();

		// what the reader's query returns for that pageset, and what the reopened reader page gets
		Elements inPageset = HighlightFilter.getInstance().filter(new HighlightFilter.Query(Global.currentBook.path, 0));
		assertEquals(1, inPageset.size());
		// The second palette block is #8bc34a. Lowercasing keeps the check independent of hex
		// case.
		assertEquals("#8bc34a", inPageset.get(0).attr("color").toLowerCase());
		assertEquals("the narrator", inPageset.get(0).attr("note"));
		// The whole page text is lowercased, so the expected JSON is written in lower case,
		// including the blacktext key.
		assertTrue(reopenReader().toLowerCase().contains("var highlights = [{\"id\":\"h1\",\"color\":\"#8bc34a\",\"blacktext\":true,\"start\":30,\"end\":46"));

		// the reader's dialog shows the note; deleting there empties the other screen
		reader = (ReaderJsBridge)shadowOf(Global.webView).getJavascriptInterface("Android");
		reader.updateHighlight("h9");   // no such highlight: no dialog, and the next one still opens
		// The reset makes the next latest dialog h1's own, not one left from before.
		ShadowAlertDialog.reset();
		reader.updateHighlight("h1");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("the narrator", ((EditText)dialog.findViewById(R.id.editTextNote)).getText().toString());
		// The negative button deletes the highlight.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The deletion reaches the reader page as a javascript: URL.
		AppRunner.waitFor(() -> "javascript:removeHighlight(\"h1\")".equals(shadowOf(Global.webView).getLastLoadedUrl()), 20000);
		// a colour on no palette block is kept when only the note changes
		HighlightFilter.getInstance().addUpdateHighlight(new HighlightFilter.Highlight("h3", "Moby Dick", "/other.epub", 7, 0, 16, "#ff0000", false, "Call me", ""));
		// h3 belongs to another book path, yet the reader still finds it by id.
		reader.updateHighlight("h3");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		assertEquals("#ff0000", HighlightFilter.getInstance().filter(new HighlightFilter.IdFilter("h3")).get(0).attr("color"));
		HighlightFilter.getInstance().removeHighlight("h3");
		// An empty list shows a single "No highlights yet" row.
		assertEquals("No highlights yet\n", AppRunner.texts(openNotesHighlights()));

		// deleting on the Notes & Highlights screen removes it from the reader
		reopenReader();
		((ReaderJsBridge)shadowOf(Global.webView).getJavascriptInterface("Android")).setHighlight("h2", 7, 0, 12, "Chapter one");
		list = openNotesHighlights();
		list.getChildAt(0).findViewById(R.id.updateButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRunner.idle();
		assertEquals("No highlights yet\n", AppRunner.texts(list));
		// Once deleted on the other screen, the reopened page gets an empty array.
		assertTrue(reopenReader().contains("var highlights = [];"));
	}

	@Test
	public void notesScreenLeftBeforeItsLoadAndAColourOffThePaletteKeptOnUpdate() throws Exception
	{
		AppRunner.start(null);
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		AppRunner.waitFor(() -> Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == 0, 20000);
		HighlightFilter store = HighlightFilter.getInstance();
		store.addUpdateHighlight(new HighlightFilter.Highlight("h3", "Moby Dick", "/moby.epub", 7, 0, 16, "#ff0000", false, "Call me Ishmael.", ""));

		// the user opens Notes & Highlights and goes on to My Library while the highlights are still loading
		synchronized(store){
			// While this thread holds the store's monitor, a load that synchronizes on the store
			// cannot finish, so the screen is left before its load ends.
			Global.appMenuList.performItemClick(null, Global.FRAGMENTS.NOTES_HIGHLIGHTS.getNumericType(), 0);
			AppRunner.idle();
			Global.appMenuList.performItemClick(null, Global.FRAGMENTS.MY_LIBRARY.getNumericType(), 0);
			AppRunner.idle();
		}
		// The fragment's loader threads are found by class-name prefix and joined, so the late
		// load has ended before the next step.
		for(Thread loading : Thread.getAllStackTraces().keySet()){
			if(loading.getClass().getName().startsWith(NotesHighlightsFragment.class.getName())){
				loading.join();
			}
		}
		// This delivers what the finished load posted to the main thread.
		AppRunner.idle();

		// updating the note of a highlight whose colour is on no palette block keeps its colour
		openNotesHighlights().getChildAt(0).findViewById(R.id.updateButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.editTextNote)).setText("the narrator");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		// The copy turns the stored element into fields that can be read.
		HighlightFilter.Highlight updated = new HighlightFilter.Highlight(store.filter(new HighlightFilter.IdFilter("h3")).get(0));
		assertEquals("#ff0000", updated.color);
		assertEquals("the narrator", updated.note);
	}

	/** Plays the SiP page's part: reports each pageset laid out, then asks for the current one. */
	public static void playSiP() throws Exception
	{
		// The test waits for the SiP page to be loaded and for the book to have been split into
		// pagesets.
		AppRunner.waitFor(() -> Global.sipWebView != null && Global.currentBook.pagesets != null && Global.currentBook.pagesets.size() != 0
				&& shadowOf(Global.sipWebView).getLastLoadDataWithBaseURL() != null, 20000);
		WebViewBridge sip = (WebViewBridge)shadowOf(Global.sipWebView).getJavascriptInterface("Android");
		for(int i = 0; i < Global.currentBook.pagesets.size(); i++){
			// Each pageset is reported under id "h" + i and index i.
			sip.UpdatePageSetLength(Global.currentBook.pagesets.get(i).text(), 0, "h" + i, i, 1, 250);
		}
		// Removing data.js first means its reappearance proves the current pageset was written
		// just now.
		new File(Global.activity.getFilesDir(), "www/data.js").delete();
		sip.LoadCurrentPageSet();
		AppRunner.waitFor(() -> new File(Global.activity.getFilesDir(), "www/data.js").exists(), 20000);
	}

	/** Opens the reader from the app menu; returns the data.js the page is given. */
	static String reopenReader() throws Exception
	{
		File dataJs = new File(Global.activity.getFilesDir(), "www/data.js");
		// Deleting the old data.js makes its reappearance a sign the reader has been opened
		// afresh.
		dataJs.delete();
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.READ.getNumericType(), 0);
		AppRunner.waitFor(() -> dataJs.exists() && shadowOf(Global.webView).getJavascriptInterface("Android") != null, 20000);
		return new String(Files.readAllBytes(dataJs.toPath()), "UTF-8");
	}

	static ListView openNotesHighlights() throws Exception
	{
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.NOTES_HIGHLIGHTS.getNumericType(), 0);
		// The rows fill after a background load, so the test waits for children and not just the
		// view.
		AppRunner.waitFor(() -> Global.activity.findViewById(R.id.highlightsListView) != null
				&& ((ListView)Global.activity.findViewById(R.id.highlightsListView)).getChildCount() != 0, 20000);
		return Global.activity.findViewById(R.id.highlightsListView);
	}
}
