/*
 * Checks the app's start paths under Robolectric. A first start shows the tutorial with the menu
 * drawer locked. A later start shows collection 0 in My Library with the drawer unlocked, and
 * every menu row opens its screen. An epub path from another app opens the reader, and a content
 * URI whose stream throws SecurityException falls back to My Library. The tests of later starts
 * first finish the tutorial and wait for the data store to go idle, so the saved state is on disk
 * before the app starts again.
 */
package com.beldenix.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.beldenix.ereader.activities.SplashScreenActivity;
import com.beldenix.ereader.fragments.AboutFragment;
import com.beldenix.ereader.fragments.CreditsFragment;
import com.beldenix.ereader.fragments.FileBrowserFragment;
import com.beldenix.ereader.fragments.FindOnInternetFragment;
import com.beldenix.ereader.fragments.MyLibraryFragment;
import com.beldenix.ereader.fragments.NotesHighlightsFragment;
import com.beldenix.ereader.fragments.NotificationsFragment;
import com.beldenix.ereader.fragments.ReadFragment;
import com.beldenix.ereader.fragments.SettingsFragment;
import com.beldenix.ereader.fragments.StatisticsFragment;
import com.beldenix.ereader.fragments.TutorialFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/** Does what the tutorial page does: reports the window, then the user finishes the tutorial. */
	static void finishTutorial() throws Exception
	{
		TutorialController tutorial = (TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android");
		// 360 by 640 matches the dp size other tests set in their qualifiers.
		tutorial.WindowSize(360, 640);
		tutorial.TutorialFinished();
		// Finishing the tutorial unlocks the drawer, which the menu clicks in the tests need.
		AppRunner.waitFor(() -> Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == DrawerLayout.LOCK_MODE_UNLOCKED, 10000);
	}

	@Test
	public void firstStartShowsTheTutorialWithTheAppMenuLocked() throws Exception
	{
		AppRunner.start(null);
		assertTrue(Global.currentFragment instanceof TutorialFragment);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Global.drawerLayout.getDrawerLockMode(Global.appMenuList));
	}

	@Test
	public void laterStartShowsMyLibraryAndEveryMenuRowOpensItsScreen() throws Exception
	{
		AppRunner.start(null);
		finishTutorial();
		// Waits for the data store to go idle so the finished tutorial is saved before the second
		// start.
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 10000);

		FragmentActivity main = AppRunner.start(null);
		assertTrue(Global.currentFragment instanceof MyLibraryFragment);
		assertEquals("0", Global.currentCollection.id());
		// the first row is drawn below the action bar, not under it
		View bar = main.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		int[] barAt = new int[2], rowAt = new int[2];
		bar.getLocationOnScreen(barAt);
		((ListFragment)Global.currentFragment).getListView().getChildAt(0).getLocationOnScreen(rowAt);
		// The first row's top must be at or below the bar's bottom edge. The failure message shows
		// both numbers.
		assertTrue(rowAt[1] + " < " + (barAt[1] + bar.getHeight()), rowAt[1] >= barAt[1] + bar.getHeight());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, Global.drawerLayout.getDrawerLockMode(Global.appMenuList));

		// Listed in menu row order. The length must equal FRAGMENTS.Size, so adding a screen
		// without updating this array makes the test fail.
		Class<?>[] screens = {MyLibraryFragment.class, ReadFragment.class, FileBrowserFragment.class, FindOnInternetFragment.class,
				NotesHighlightsFragment.class, StatisticsFragment.class, NotificationsFragment.class, SettingsFragment.class,
				TutorialFragment.class, AboutFragment.class, CreditsFragment.class};
		assertEquals(screens.length, Global.FRAGMENTS.Size());
		for(int row = 0; row < screens.length; row++){
			final Class<?> screen = screens[row];
			// The row index serves as both position and id.
			Global.appMenuList.performItemClick(null, row, row);
			AppRunner.waitFor(() -> screen.isInstance(Global.currentFragment) && Global.currentFragment.isResumed(), 10000);
			if(Global.currentFragment instanceof ListFragment){
				// the folder or collection is listed by a background task: let it finish before the next screen
				AppRunner.waitFor(() -> ((ListFragment)Global.currentFragment).getListAdapter() != null, 10000);
			}
			// CurrentFragmentNb must equal the clicked row.
			assertEquals(row, Global.CurrentFragmentNb);
		}
	}

	@Test
	public void anEpubOpenedFromAnotherAppStartsTheReader() throws Exception
	{
		AppRunner.start(null);
		finishTutorial();
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 10000);
		// Written into the Books folder of external storage, outside the app's own files.
		File book = EpubMaker.make(new File(Environment.getExternalStorageDirectory(), "Books/moby.epub"), "Moby Dick", "Herman Melville", "Call me Ishmael.");

		AppRunner.start(book.getPath());
		assertTrue(Global.currentFragment instanceof ReadFragment);
		assertEquals(book.getPath(), Global.currentBook.path);
	}

	@Test
	public void anEpubWhoseStreamIsRefusedOpensMyLibrary() throws Exception
	{
		AppRunner.start(null);
		finishTutorial();
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 10000);
		// another app's book, shared without a file path, that this app may no longer read
		Application app = RuntimeEnvironment.getApplication();
		// A content URI with no file path. Its registered supplier throws SecurityException when
		// opened.
		Uri book = Uri.parse("content://com.example.files/books/moby.epub");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(book, () -> { throw new SecurityException("Permission Denial"); });

		// Drains earlier started activities so the check below sees only the one the splash screen
		// starts.
		AppRunner.newProcess();
		while(shadowOf(app).getNextStartedActivity() != null);
		// Starts the splash screen with a VIEW intent, as another app sharing the book would.
		AppRunner.build(new Intent(Intent.ACTION_VIEW, book).setClass(app, SplashScreenActivity.class));
		// The splash screen may take up to 20 seconds to start the next activity.
		AppRunner.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
		// The started activity's fragment extra must be My Library's number. A missing extra gives
		// -1 and fails the check.
		assertEquals(Global.FRAGMENTS.MY_LIBRARY.getNumericType(), shadowOf(app).getNextStartedActivity().getIntExtra("fragment", -1));
	}
}
