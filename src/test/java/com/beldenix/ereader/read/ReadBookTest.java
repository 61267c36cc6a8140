package com.beldenix.ereader.read;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.EpubMaker;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.ReaderJsBridge;
import com.beldenix.ereader.TutorialController;
import com.beldenix.ereader.WebViewBridge;
import com.beldenix.ereader.fragments.ReadFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A book opened from another app is laid out, shown page by page and reopened where the reader left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadBookTest
{
	/**
	 * Every helper reads through this field, so it must be set before `read()` or
	 * `openNewBook(File)` is called.
	 */
	static Application app;   // each test has its own application and folders

	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()), "UTF-8");
	}

	/**
	 * Waits up to a minute for a dialog, then resets the shadow, so that the next call waits for a
	 * newer dialog instead of returning this one again.
	 */
	static AlertDialog latestDialog() throws Exception
	{
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
		AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return d;
	}

	/** Tutorial done, then another app's VIEW intent for a new book, added to the library; the SiP page lays it out. */
	public static FragmentActivity openNewBook() throws Exception
	{
		// 400 numbered sentences are long enough to split into several pagesets.
		// `readsPageByPageAndReopensWhereLeft` expects 4 of them, and expects the first not to
		// hold sentence 399.
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < 400; i++){
			text.append("Word number ").append(i).append(" of the long book text. ");
		}
		app = RuntimeEnvironment.getApplication();
		return openNewBook(EpubMaker.make(new File(app.getExternalFilesDir(null), "b.epub"), "The Title", "An Author", text.toString()));
	}

	/**
	 * `app` must already be set, because `layOut` reads `data.js` from its files folder.
	 */
	static FragmentActivity openNewBook(File book) throws Exception
	{
		AppRunner.start(null);
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		// A drawer lock mode of 0 means unlocked, which is how the end of the tutorial shows.
		AppRunner.waitFor(() -> Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == 0, 60000);
		while(shadowOf(app).getNextStartedActivity() != null);   // the permission request of the first start
		FragmentActivity main = AppRunner.start(book.getPath());
		assertTrue(Global.currentFragment instanceof ReadFragment);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "Add this book to your library?"
		layOut();
		return main;
	}

	/** Plays the SiP page: two pages per pageset, 120 words per page; then waits for the reader page. */
	static void layOut() throws Exception
	{
		// The SiP page is ready only once its loaded HTML holds the settings element. By then
		// `data.js` must already start with the pagesets array.
		AppRunner.waitFor(() -> Global.sipWebView != null && shadowOf(Global.sipWebView).getLastLoadDataWithBaseURL() != null
			&& shadowOf(Global.sipWebView).getLastLoadDataWithBaseURL().data.contains("id=\"settings\""), 60000);
		assertTrue(read("www/data.js").startsWith("var pagesets="));
		WebViewBridge sip = (WebViewBridge)shadowOf(Global.sipWebView).getJavascriptInterface("Android");
		for(int i = 0; i < Global.currentBook.pagesets.size(); i++){
			// Every pageset reports 2 pages of 120 words. These two numbers come back as
			// `pagecount` and `wpp` in `Books.xml`, and they are what give the progress bar its
			// maximum of 8.
			sip.UpdatePageSetLength("", 0, "h" + i, i, 2, 120);
		}
		// The current pageset is loaded only after all lengths are in. The reader page counts as
		// loaded once its HTML refers to `reader.js`.
		sip.LoadCurrentPageSet();
		AppRunner.waitFor(() -> shadowOf(Global.webView).getLastLoadDataWithBaseURL() != null
			&& shadowOf(Global.webView).getLastLoadDataWithBaseURL().data.contains("reader.js"), 60000);
	}

	@Test
	public void aLongBookInAnyScriptWithASlashInItsTitleIsAddedWhole() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Accented Latin letters, a degree-like sign and CJK text, 1500 times over. Checking the
		// first sentences and the last one shows that nothing was dropped or garbled across
		// pageset boundaries.
		for(int i = 0; i < 1500; i++){
			text.append("Café crème n°").append(i).append(" 日本語。");
		}
		app = RuntimeEnvironment.getApplication();   // a book shared by another app is first copied into the cache
		openNewBook(EpubMaker.make(new File(app.getCacheDir(), "shared.epub"), "Part 1/2", "An Author", text.toString()));
		// The slash in the title becomes an underscore in the file name, and the copy lands under
		// `shared/` in the library.
		assertEquals(Global.myLibraryPath + "shared/Part 1_2.epub", Global.currentBook.path);
		assertTrue(new File(Global.currentBook.path).exists());
		StringBuilder laidOut = new StringBuilder();
		// Joined in order, the pagesets must give back the text, including across the seams
		// between pagesets.
		for(int i = 0; i < Global.currentBook.pagesets.size(); i++){
			laidOut.append(Global.currentBook.pagesets.get(i).text());
		}
		assertTrue(laidOut.toString().contains("Café crème n°0 日本語。 Café crème n°1 "));
		assertTrue(laidOut.toString().contains("n°1499 日本語。"));
	}

	@Test
	public void readsPageByPageAndReopensWhereLeft() throws Exception
	{
		openNewBook();
		assertEquals(4, Global.currentBook.pagesets.size());
		String first = Global.currentBook.pagesets.get(0).text();
		assertTrue(first, first.contains("Word number 0 ") && !first.contains("Word number 399 "));
		// `data.js` is written in the background, so it is polled. A read that fails because the
		// file isn't there yet counts as not ready.
		AppRunner.waitFor(() -> { try { String d = read("www/data.js"); return d.contains("var pagesetHTML = \"") && d.contains("Word number 0 ") && d.contains("var pagesetNb = 0;"); } catch(Exception e) { return false; } }, 60000);
		assertTrue(read("db/Collections.xml").contains("path=\"" + Global.currentBook.path + "\""));

		ReaderJsBridge page = (ReaderJsBridge)shadowOf(Global.webView).getJavascriptInterface("Android");
		// The bridge takes these as strings, in the order pageset, character offset, page.
		page.PageUpdate("2", "17", "5");   // third pageset, 17 chars in, page 5
		AppRunner.waitFor(() -> Global.bookProgressBar.getProgress() == 5, 60000);
		assertEquals(8, Global.bookProgressBar.getMax());   // 2+2+2 pages, the last pageset one more
		// The saved offset is absolute: the start of pageset 2 plus the 17 characters in, for
		// example 1000 + 17 = 1017.
		long offset = Global.currentBook.pagesets.get(2).startChar + 17;
		AppRunner.waitFor(() -> { try { return read("db/Books.xml").contains("currentcharoffset=\"" + offset + "\""); } catch(Exception e) { return false; } }, 60000);
		String books = read("db/Books.xml");
		assertTrue(books, books.contains("wpp=\"120\"") && books.contains("pagecount=\"2\""));

		// "open last book" on: the next start opens the reader at that pageset and offset
		Global.app.lastbook.restored = true;
		// The settings are saved and the data store thread is waited for, so that the next start
		// reads `restored` from disk.
		Global.dataStore.SaveSettingsInfo(null);
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 60000);
		AppRunner.start(null);
		assertTrue(Global.currentFragment instanceof ReadFragment);
		// the reader page is loaded before the PageLoader writes its data.js
		AppRunner.waitFor(() -> { try { String d = read("www/data.js"); return d.contains("var pagesetNb = 2;") && d.contains("var selectedPageFirstCharIdx = 17;"); } catch(Exception e) { return false; } }, 60000);
	}
}
