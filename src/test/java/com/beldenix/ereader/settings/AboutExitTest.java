/*
 * Checks the About and Credits screens, the rate dialog and the Exit item, each on an app started
 * past its tutorial with SettingsTest's helpers. Started activities are read from the
 * application's shadow, which queues them. The queue is therefore drained before each click whose
 * intent is checked, and nextStarted then reads the one that click produced.
 */
package com.beldenix.ereader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.beldenix.ereader.App;
import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** About, Credits, the rate dialog and Exit, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutExitTest
{
	static Intent nextStarted()
	{
		Intent intent = shadowOf(SettingsTest.app()).getNextStartedActivity();
		// A share goes through a chooser, and the intent that carries the action and extras sits
		// in EXTRA_INTENT. Other intents are returned as they are. The method fails on null if
		// nothing was started.
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	@Test
	public void aboutShowsTheContactAndStartsMailRateAndShare() throws Exception
	{
		Activity main = SettingsTest.startPastTutorial();
		SettingsTest.openFromMenu(Global.FRAGMENTS.ABOUT);
		TextView about = main.findViewById(R.id.AboutTextView);
		// The About text is filled after the fragment shows, so the test waits for the contact
		// line before the buttons are used.
		AppRunner.waitFor(() -> about.getText().toString().contains("email: support@beldenix.example"), 10000);
		while(shadowOf(SettingsTest.app()).getNextStartedActivity() != null);

		main.findViewById(R.id.SendEmailButton).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The send intent carries the contact address as the first entry of EXTRA_EMAIL.
		assertEquals("support@beldenix.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		AppRunner.texts(main.getWindow().getDecorView());
		((android.view.ViewGroup)about.getParent()).getChildAt(2).performClick();
		// The rate and share buttons are taken by position, as children 2 and 3 of the About
		// text's parent. A change in that layout changes which button is clicked.
		assertEquals("market://details?id=com.example.reader", nextStarted().getDataString());
		((android.view.ViewGroup)about.getParent()).getChildAt(3).performClick();
		assertTrue(nextStarted().getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/"));

		SettingsTest.openFromMenu(Global.FRAGMENTS.CREDITS);
		assertTrue(AppRunner.texts(main.getWindow().getDecorView()).contains("jsoup"));
	}

	@Test
	public void rateDialogAfterAnHourOfReadingIsShownUntilRated() throws Exception
	{
		// Records sixty minutes of reading in one month before the first start, which is what
		// makes the rate dialog appear at start.
		SettingsTest.write(new File(SettingsTest.app().getFilesDir(), "db/Statistics.xml"),
				"<statistics><year value=\"2024\"><month number=\"3\" minutes=\"60\"/></year></statistics>");
		SettingsTest.startPastTutorial();   // the update check found no store and the app went on
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		while(shadowOf(SettingsTest.app()).getNextStartedActivity() != null);
		// The positive button rates the app: it opens the store page and sets Global.app.rated.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		assertEquals("market://details?id=com.example.reader", nextStarted().getDataString());

		SettingsTest.restart();
		assertTrue(Global.app.rated);
		// The same dialog object is still the latest, so the restart, reading rated from the saved
		// settings, showed none.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());   // no new dialog
	}

	@Test
	public void exitWaitsForTheDataStoreAndDeletesTheCachePages() throws Exception
	{
		MainActivity main = (MainActivity)SettingsTest.startPastTutorial();
		// A page file in the files folder, which exit must delete.
		File cache = new File(main.getFilesDir(), "init.js");
		SettingsTest.write(cache, "var x;");
		SettingsTest.openFromMenu(Global.FRAGMENTS.SETTINGS);
		Global.app.library.sortOrder = "DESC";
		Global.dataStore.SaveSettingsInfo(null);

		// the exit task runs at once; its last step (finish and System.exit) is posted to the main looper, which is not run again
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals("Exit", shadowOf(main).getOptionsMenu().findItem(R.id.ExitItem).getTitle());
		shadowOf(main).clickMenuItem(R.id.ExitItem);
		// The executor override makes the exit task run inside clickMenuItem, so the checks can
		// follow at once.
		assertFalse(cache.exists());
		// The settings file holds a serialized App. Reading it back shows that the sort order
		// changed above was written before exit.
		try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(main.getFilesDir(), "db/settings.dat")))){
			assertEquals("DESC", ((App)in.readObject()).library.sortOrder);
		}
	}
}
