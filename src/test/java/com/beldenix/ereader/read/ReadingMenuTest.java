/*
 * Drives the reading menu of a book opened with the statically imported ReadBookTest helpers. Each
 * step clicks a drawer row through Global.readingMenuList, then acts on the dialog that row opens.
 * Results are checked in three places: the last URL the reader web view loaded, fields of Global
 * and Global.app, and files under the app folder. The static helpers menu, lastUrl and seek can be
 * used by other tests. Tests that check what persists wait for the data store to release its
 * thread resources, then call AppRunner.start to restart the app.
 */
package com.beldenix.ereader.read;

import static com.beldenix.ereader.read.ReadBookTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.SeekBar;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.ReaderJsBridge;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The reading menu (right drawer) on an open book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingMenuTest
{
	/**
	 * Passes the item's numeric type as the list position and gives no view. The dialog the click
	 * opens is then taken as the latest one shown, so nothing else may open a dialog in between.
	 */
	static AlertDialog menu(Global.ActionDrawerItems item) throws Exception
	{
		Global.readingMenuList.performItemClick(null, item.getNumericType(), 0);
		return latestDialog();
	}

	/**
	 * The app sends its commands to the page as javascript: URLs, so this value is the last
	 * command sent to the page.
	 */
	static String lastUrl()
	{
		return shadowOf(Global.webView).getLastLoadedUrl();
	}

	/**
	 * setProgress alone reaches only onProgressChanged. Calling onStopTrackingTouch after it acts
	 * out the end of a drag, for listeners that act only when the drag ends.
	 */
	static void seek(AlertDialog d, int id, int progress)
	{
		SeekBar bar = d.findViewById(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void textToSpeechReadsThePageAndTurnsIt() throws Exception
	{
		openNewBook();
		// the shadow answers COUNTRY_AVAILABLE when only the variant differs
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB", "x"));
		// Reports the engine as ready. Its languages are then read into
		// Global.TextToSpeech.languages and locales, which later steps index into.
		shadowOf(Global.TextToSpeech.engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(Global.TextToSpeech.languages.contains(Locale.UK.getDisplayName()));

		// on: the language is picked first
		shadowOf(menu(Global.ActionDrawerItems.TEXT_TO_SPEECH)).clickOnItem(Global.TextToSpeech.locales.indexOf(Locale.UK));
		assertEquals("javascript:textToSpeech=true;TextToSpeech();", lastUrl());
		assertEquals("On", Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.TEXT_TO_SPEECH.getNumericType()).getInfo());
		// The page reaches the app through the JavaScript interface named Android. Calling
		// TextToSpeech on it hands over the text of the current page, as the page itself does.
		ReaderJsBridge page = (ReaderJsBridge)shadowOf(Global.webView).getJavascriptInterface("Android");
		page.TextToSpeech("Word number 0 of the long book text.");
		assertEquals("Word number 0 of the long book text.", shadowOf(Global.TextToSpeech.engine).getLastSpokenText());
		assertEquals(Locale.UK, shadowOf(Global.TextToSpeech.engine).getCurrentLanguage());
		// Once the text is spoken, the page is turned. The wait lasts up to 60 s for the
		// ChangePage command to appear in the last URL.
		AppRunner.waitFor(() -> lastUrl().contains("ChangePage(parseInt(pageTransitionRTL), 'left')"), 60000);

		// pitch and rate speak the page again
		AlertDialog settings = menu(Global.ActionDrawerItems.TTS_SETTINGS);
		// Pitch goes through seek, which includes the end of the drag. Rate is only set on its
		// bar. Progress 0 gives a stored rate of 1, so the rate is not the raw progress.
		seek(settings, R.id.pitchSeekBar, 150);
		((SeekBar)settings.findViewById(R.id.speechRateSeekBar)).setProgress(0);
		assertEquals(150, Global.TextToSpeech.pitch);
		assertEquals(1, Global.TextToSpeech.speechRate);
		// The last command is the start-reading one again, so a change of pitch or rate makes the
		// page be spoken anew.
		assertEquals("javascript:textToSpeech=true;TextToSpeech();", lastUrl());

		// off
		Global.readingMenuList.performItemClick(null, Global.ActionDrawerItems.TEXT_TO_SPEECH.getNumericType(), 0);
		// A second click on the row toggles speech off without opening a dialog. The page flag is
		// set false and the engine is stopped.
		assertFalse(Global.TextToSpeech.enabled);
		assertEquals("javascript:textToSpeech=false;", lastUrl());
		assertTrue(shadowOf(Global.TextToSpeech.engine).isStopped());
	}

	@Test
	public void textToSpeechWithoutGooglesEngineAsksForALanguage() throws Exception
	{
		openNewBook();
		TextToSpeech google = Global.TextToSpeech.engine;
		// No language was added to the shadow, so this engine offers none. The click that follows
		// replaces it with a new engine and leaves speech off.
		shadowOf(google).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // it offers no language
		Global.readingMenuList.performItemClick(null, Global.ActionDrawerItems.TEXT_TO_SPEECH.getNumericType(), 0);
		assertNotSame(google, Global.TextToSpeech.engine);
		assertFalse(Global.TextToSpeech.enabled);

		// the default engine, once ready, offers its languages
		ShadowTextToSpeech.addLanguageAvailability(new Locale("fr", "FR", "x"));
		// Once the new engine reports ready, a language dialog opens. Picking France turns speech
		// on in that language, and the page is told to start reading.
		shadowOf(Global.TextToSpeech.engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(latestDialog()).clickOnItem(Global.TextToSpeech.locales.indexOf(Locale.FRANCE));
		assertTrue(Global.TextToSpeech.enabled);
		assertEquals(Locale.FRANCE, shadowOf(Global.TextToSpeech.engine).getCurrentLanguage());
		assertEquals("javascript:textToSpeech=true;TextToSpeech();", lastUrl());
	}

	@Test
	public void pageSettingsApplyAndSurviveARestart() throws Exception
	{
		openNewBook();
		Global.app.lastbook.restored = true;   // the restart opens the book again
		// Item 1 of the alignment dialog sets the body's direction to rtl. The restart at the end
		// expects that value in Global.app.page.direction.
		shadowOf(menu(Global.ActionDrawerItems.TEXT_ALIGN)).clickOnItem(1);
		assertEquals("javascript:$('body').attr('dir','rtl');", lastUrl());

		// The flip transition is picked by its numeric type. One command sets both transition
		// variables, and the rtl value comes back after the restart.
		shadowOf(menu(Global.ActionDrawerItems.PAGE_TRANSITION)).clickOnItem(Global.TRANSITIONS.FLIP.getNumericType());
		assertEquals("javascript:pageTranzitionLTR=32;pageTransitionRTL=33;", lastUrl());

		seek(menu(Global.ActionDrawerItems.FONT_COLOR), R.id.fontColorSeekBar, 40);
		assertEquals("javascript:setFontColor(40)", lastUrl());

		// night mode keeps its own font colour
		Global.readingMenuList.performItemClick(null, Global.ActionDrawerItems.NIGHT_MODE.getNumericType(), 0);
		// Night mode is applied asynchronously, so the test waits for the flag before checking the
		// command.
		AppRunner.waitFor(() -> Global.nightMode, 60000);
		assertEquals("javascript:setNightMode(255)", lastUrl());
		// While night mode is on, the font colour bar sets the night colour, here 200. Leaving
		// night mode then sends the day colour of 40 set before, which resetNightMode receives.
		seek(menu(Global.ActionDrawerItems.FONT_COLOR), R.id.fontColorSeekBar, 200);
		Global.readingMenuList.performItemClick(null, Global.ActionDrawerItems.NIGHT_MODE.getNumericType(), 0);
		AppRunner.waitFor(() -> !Global.nightMode, 60000);
		assertEquals("javascript:resetNightMode(40)", lastUrl());

		seek(menu(Global.ActionDrawerItems.SCREEN_BRIGHTNESS), R.id.ScreenBrightnessSeekBar, 70);
		// Brightness progress 70 gives a window brightness of 0.7, which is the progress divided
		// by 100.
		assertEquals(0.7f, Global.activity.getWindow().getAttributes().screenBrightness, 0.001f);

		// font size: the book is laid out again
		AlertDialog font = menu(Global.ActionDrawerItems.FONT_SIZE);
		((SeekBar)font.findViewById(R.id.FontSizeSeekBar)).setProgress(20 - Global.minFontSize);
		// The bar's progress is offset by Global.minFontSize. Setting progress to 20 minus the
		// minimum therefore gives size 20.
		assertEquals("javascript:SetFontSize(20)", lastUrl());
		// Holds the last data loaded into sipWebView by reference. The wait below can then tell
		// when the new layout after the positive button replaces it.
		Object sip = shadowOf(Global.sipWebView).getLastLoadDataWithBaseURL();
		font.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> shadowOf(Global.sipWebView).getLastLoadDataWithBaseURL() != sip, 60000);
		layOut();
		// At size 20 the book splits into 4 pagesets, and the reader data file still starts with
		// the book's first words.
		assertEquals(4, Global.currentBook.pagesets.size());
		assertTrue(read("www/data.js").contains("Word number 0 "));

		// The restart must wait until the data store's thread frees its resources, so that it
		// reads the saved settings.
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 60000);
		AppRunner.start(null);
		assertEquals(20, Global.app.page.text.fontSize);
		assertEquals(40, Global.app.page.text.fontColor.day);
		assertEquals(200, Global.app.page.text.fontColor.night);
		assertEquals("rtl", Global.app.page.direction.value);
		assertEquals("33", Global.app.page.transition.rtl);
	}

	@Test
	public void bookmarksAreKeptInBooksXml() throws Exception
	{
		openNewBook();
		ReaderJsBridge page = (ReaderJsBridge)shadowOf(Global.webView).getJavascriptInterface("Android");
		// The offset checked later is pageset 1's start plus 5, which matches the first two
		// arguments here. The wait makes sure the page update is applied before the bookmark takes
		// its position.
		page.PageUpdate("1", "5", "3");
		AppRunner.waitFor(() -> Global.currentBook.currentPage == 3, 60000);

		// add
		shadowOf(menu(Global.ActionDrawerItems.BOOKMARKS)).clickOnItem(0);
		AlertDialog add = latestDialog();
		((EditText)add.findViewById(R.id.BookmarkTitleEditText)).setText("Mark one");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The saved offset is absolute: if pageset 1 starts at char 1000, the bookmark is stored
		// at 1005.
		long offset = Global.currentBook.pagesets.get(1).startChar + 5;
		// Books.xml is written on another thread and may be read while it is still being written,
		// so a read error counts as not yet.
		AppRunner.waitFor(() -> { try { return read("db/Books.xml").contains("title=\"Mark one\""); } catch(Exception e) { return false; } }, 60000);
		assertTrue(read("db/Books.xml").contains("charoffset=\"" + offset + "\""));
		// The Bookmarks row shows the number of bookmarks.
		assertEquals("1", Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.BOOKMARKS.getNumericType()).getInfo());

		// jump to page 6 (the last pageset), then open the bookmark: back to its pageset
		AlertDialog jump = menu(Global.ActionDrawerItems.JUMP_TO_PAGE);
		((SeekBar)jump.findViewById(R.id.pageNbSeekBar)).setProgress(6);
		jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Jumping to page 6 loads the last pageset, numbered 3, into data.js.
		AppRunner.waitFor(() -> { try { return read("www/data.js").contains("var pagesetNb = 3;"); } catch(Exception e) { return false; } }, 60000);
		// Menu item 1 lists the bookmarks. Picking the first one loads pageset 1 again, which
		// holds the bookmark's offset.
		shadowOf(menu(Global.ActionDrawerItems.BOOKMARKS)).clickOnItem(1);
		shadowOf(latestDialog()).clickOnItem(0);
		AppRunner.waitFor(() -> { try { return read("www/data.js").contains("var pagesetNb = 1;"); } catch(Exception e) { return false; } }, 60000);

		// edit the title
		shadowOf(menu(Global.ActionDrawerItems.BOOKMARKS)).clickOnItem(2);
		// Item 2 leads to a list for editing, and picking the bookmark there opens the title
		// dialog.
		shadowOf(latestDialog()).clickOnItem(0);
		AlertDialog edit = latestDialog();
		((EditText)edit.findViewById(R.id.BookmarkTitleEditText)).setText("Mark two");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> { try { return read("db/Books.xml").contains("title=\"Mark two\""); } catch(Exception e) { return false; } }, 60000);

		// description: the ePub's metadata
		String about = AppRunner.texts(menu(Global.ActionDrawerItems.BOOK_DESCRIPTION).getWindow().getDecorView());
		assertTrue(about, about.contains("The Title") && about.contains("An Author"));

		// a restart loads the bookmark back; then delete it
		Global.app.lastbook.restored = true;
		// Saves the restored flag so that the restart reopens the book and reads its bookmarks
		// back.
		Global.dataStore.SaveSettingsInfo(null);
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 60000);
		AppRunner.start(null);
		// Bookmarks load after the book opens, so the condition also covers a list that is still
		// null.
		AppRunner.waitFor(() -> Global.currentBook.bookmarks != null && Global.currentBook.bookmarks.size() == 1, 60000);
		assertEquals("Mark two", Global.currentBook.bookmarks.get(0).title);
		assertEquals(offset, Global.currentBook.bookmarks.get(0).charOffset);
		shadowOf(menu(Global.ActionDrawerItems.BOOKMARKS)).clickOnItem(2);
		shadowOf(latestDialog()).clickOnItem(0);
		// The neutral button of that dialog deletes the bookmark. The wait ends once Books.xml
		// holds no bookmark element.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRunner.waitFor(() -> { try { return !read("db/Books.xml").contains("<bookmark "); } catch(Exception e) { return false; } }, 60000);
	}
}
