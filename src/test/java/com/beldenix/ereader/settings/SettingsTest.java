/*
 * Starts, closes and restarts the app through AppRunner and opens screens from the app menu, and
 * AboutExitTest uses these helpers too. A restart is close followed by startAgain. close runs the
 * activity to destroy and waits for the data store's thread. startAgain drains the queue of
 * started activities, then starts a new activity. The tests change settings through the views,
 * restart, and check both Global.app and what the screens show.
 */
package com.beldenix.ereader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.EpubMaker;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TutorialController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings (General tab), reached from the app's start through the app menu; each setting is in force after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest
{
	static Application app()
	{
		// Its shadow records started activities, and its files folder holds the app's data between
		// starts.
		return RuntimeEnvironment.getApplication();
	}

	/** A start past the tutorial: the first start finishes it the way its page does, the second lands on My Library. */
	static Activity startPastTutorial() throws Exception
	{
		// The first start shows the tutorial. Finishing it through the page's interface and
		// waiting for the library button makes the next start skip it.
		AppRunner.start(null);
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		AppRunner.waitFor(() -> Global.goToLibraryButton.getVisibility() == View.VISIBLE, 10000);
		return restart();
	}

	static Activity restart() throws Exception
	{
		close();
		return startAgain();
	}

	static void close() throws Exception
	{
		// Waits until the data store's thread releases its resources, so the files are complete
		// before anything reads them.
		AppRunner.mainController.pause().stop().destroy();
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 10000);
	}

	/** Starts the app again like a new process: the files stay, the memory doesn't. */
	static Activity startAgain() throws Exception
	{
		while(shadowOf(app()).getNextStartedActivity() != null);   // the permission request of the closed activity
		return AppRunner.start(null);
	}

	static void openFromMenu(Global.FRAGMENTS screen) throws Exception
	{
		ListView menu = Global.appMenuList;
		int position = screen.getNumericType();
		// Builds the row's view from the adapter, as a tap would pass it. Position and id are both
		// the screen's numeric type.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		// The fragment change completes asynchronously, so the test waits until the new screen is
		// current and resumed.
		AppRunner.waitFor(() -> Global.CurrentFragmentNb == position && Global.currentFragment.isResumed(), 10000);
	}

	/** Picks a spinner item as a tap does; the spinner tells its listener on the next frame. */
	static void select(Activity main, int spinnerId, int position)
	{
		((Spinner)main.findViewById(spinnerId)).setSelection(position);
		// The paused main looper holds the selection callback, and advancing it 100 ms runs that
		// callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void write(File file, String text) throws Exception
	{
		// Makes the parent folders, such as db, on first use. The file is then overwritten with
		// the text as UTF-8.
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)){
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void generalSettingsAreSavedAndInForceAfterRestart() throws Exception
	{
		// Two collections are written before the first start, giving known titles to order. The
		// default order puts Alpha first.
		write(new File(app().getFilesDir(), "db/Collections.xml"),
				"<collection id=\"0\" version=\"0\"><collection id=\"0:0\" title=\"Alpha\"></collection><collection id=\"0:1\" title=\"Beta\"></collection></collection>");
		Activity main = startPastTutorial();
		AppRunner.waitFor(() -> AppRunner.texts(main.getWindow().getDecorView()).contains("Alpha"), 10000);
		String library = AppRunner.texts(main.getWindow().getDecorView());
		assertTrue(library, library.indexOf("Alpha") < library.indexOf("Beta"));

		openFromMenu(Global.FRAGMENTS.SETTINGS);
		((android.view.ViewGroup)((android.view.ViewGroup)main.findViewById(R.id.settingsViewPagerTabs)).getChildAt(0)).getChildAt(3).performClick();
		AppRunner.idle();
		// Tab views sit in the first child of the tab strip. Index 3 is the General tab, stored as
		// currentTab 3.
		assertEquals(3, Global.SettingsTabState.currentTab);

		// auto night mode from 0 to 23 h: night mode comes on at once and the settings are shown again, night coloured
		select(main, R.id.autoNightModeFromSpinner, 1);
		select(main, R.id.autoNightModeToSpinner, 24);
		main.findViewById(R.id.autoNightModeCheckBox).performClick();
		// With a range of 0 to 23, any current hour is inside it, so night mode comes on at once.
		// The wait checks that the settings fragment is back and has the night background colour.
		AppRunner.waitFor(() -> Global.currentFragment.isResumed() && ((ColorDrawable)Global.currentFragment.getView().getBackground()).getColor() == main.getColor(R.color.backgroundSecondaryNight), 10000);
		assertTrue(Global.nightMode);

		// Position 1 is saved as DESC, which reverses the library so that Beta comes first.
		select(main, R.id.librarySortOrderSpinner, 1);
		main.findViewById(R.id.openLastBookReadCheckBox).performClick();

		// downloads folder: through Save on device and back
		main.findViewById(R.id.selectDownloadsFolderButton).performClick();
		AppRunner.waitFor(() -> Global.CurrentFragmentNb == Global.FRAGMENTS.SAVE_ON_DEVICE.getNumericType() && Global.currentFragment.isResumed(), 10000);
		main.findViewById(R.id.SaveHereButton).performClick();
		AppRunner.waitFor(() -> Global.CurrentFragmentNb == Global.FRAGMENTS.SETTINGS.getNumericType() && Global.currentFragment.isResumed(), 10000);
		// After Save here, Global.homeDir is the chosen folder. It must reach the edit text now
		// and Global.app.download.directory after the restart.
		String folder = Global.homeDir;
		assertEquals(folder, ((android.widget.EditText)main.findViewById(R.id.selectDownloadsFolderEditText)).getText().toString());

		openFromMenu(Global.FRAGMENTS.MY_LIBRARY);
		AppRunner.waitFor(() -> AppRunner.texts(main.getWindow().getDecorView()).contains("Alpha"), 10000);
		library = AppRunner.texts(main.getWindow().getDecorView());
		assertTrue(library, library.indexOf("Beta") < library.indexOf("Alpha"));

		// a book read before: the next start reopens it
		File book = EpubMaker.make(new File(app().getFilesDir(), "last.epub"), "Last Book", "An Author", "Some text to read.");
		// The last book is found by the uid in the activity's preferences. That uid matches the
		// Books.xml entry written while the app is closed.
		main.getPreferences(Context.MODE_PRIVATE).edit().putString("lastBookUID", "u1").commit();
		close();
		write(new File(app().getFilesDir(), "db/Books.xml"),
				"<books version=\"0\"><book uid=\"u1\" id=\"0:2\" path=\"" + book.getPath() + "\" title=\"Last Book\"></book></books>");

		startAgain();
		assertEquals("DESC", Global.app.library.sortOrder);
		assertTrue(Global.app.lastbook.restored && Global.app.autoNightMode.enabled);
		assertEquals(0, Global.app.autoNightMode.startHour);
		assertEquals(23, Global.app.autoNightMode.endHour);
		assertEquals(folder, Global.app.download.directory);
		assertTrue(Global.nightMode);
		// With open-last-book on, the start goes straight to the Read screen with that book's
		// path.
		assertEquals(Global.FRAGMENTS.READ.getNumericType(), Global.CurrentFragmentNb);
		assertEquals(book.getPath(), Global.currentBook.path);
	}

	@Test
	public void ttsTabInstallsTheEngineAndLanguagesThenTheEngineIsMadeAnew() throws Exception
	{
		Activity main = startPastTutorial();
		openFromMenu(Global.FRAGMENTS.SETTINGS);
		android.view.ViewGroup tabs = (android.view.ViewGroup)((android.view.ViewGroup)main.findViewById(R.id.settingsViewPagerTabs)).getChildAt(0);
		// Tab index 2 is the text-to-speech tab. The queue of started activities is drained next,
		// so the two checks below see only their own intents.
		tabs.getChildAt(2).performClick();
		AppRunner.idle();
		while(shadowOf(app()).getNextStartedActivity() != null);

		((android.view.ViewGroup)main.findViewById(R.id.engineCardLayout)).getChildAt(1).performClick();
		// The second child of the engine card opens the store page of the engine package.
		assertEquals("market://details?id=com.google.android.tts", shadowOf(app()).getNextStartedActivity().getDataString());
		((android.view.ViewGroup)main.findViewById(R.id.languagesCardLayout)).getChildAt(1).performClick();
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(app()).getNextStartedActivity().getAction());
		// back from the installer, the engine is made anew
		assertTrue(Global.TextToSpeech.reinitRequired);
		// A pause and resume, as on return from the installer, makes the engine anew and clears
		// the flag.
		AppRunner.mainController.pause().resume();
		assertEquals(false, Global.TextToSpeech.reinitRequired);
	}

	@Test
	public void gamifyCheckBoxIsSavedAndShownAfterRestart() throws Exception
	{
		Activity main = startPastTutorial();
		openFromMenu(Global.FRAGMENTS.SETTINGS);
		((android.view.ViewGroup)((android.view.ViewGroup)main.findViewById(R.id.settingsViewPagerTabs)).getChildAt(0)).getChildAt(1).performClick();
		// Tab index 1 holds the gamify checkbox.
		AppRunner.idle();
		main.findViewById(R.id.googlePlayServicesCheckBox).performClick();

		// The flag is read back from the saved settings, and the reopened screen shows the box
		// ticked.
		Activity again = restart();
		assertTrue(Global.app.gamify.enabled);
		openFromMenu(Global.FRAGMENTS.SETTINGS);
		assertTrue(((CheckBox)again.findViewById(R.id.googlePlayServicesCheckBox)).isChecked());
	}
}
