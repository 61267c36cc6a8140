package com.beldenix.ereader.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.EpubMaker;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TutorialController;
import com.beldenix.ereader.listItem.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTest
{
	FragmentActivity activity;

	/** First start: the tutorial, finished the way its page does, then its button to My Library. */
	MyLibraryFragment openLibrary() throws Exception
	{
		activity = AppRunner.start(null);
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		AppRunner.waitFor(() -> Global.goToLibraryButton.isShown(), 5000);
		Global.goToLibraryButton.performClick();
		return (MyLibraryFragment)waitForScreen(MyLibraryFragment.class);
	}

	static Object waitForScreen(Class<?> screen) throws Exception
	{
		AppRunner.waitFor(() -> screen.isInstance(Global.currentFragment) && Global.currentFragment.isResumed(), 5000);
		return Global.currentFragment;
	}

	static int row(ListView list, String text)
	{
		for(int i = 0; i < list.getAdapter().getCount(); i++){
			Object item = list.getAdapter().getItem(i);
			String name = item instanceof FileItem ? ((FileItem)item).getName() : ((com.beldenix.ereader.listItem.LibraryItem)item).getTitle();
			if(name.equals(text)){
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static String collectionsXml() throws Exception
	{
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 5000);
		return new String(Files.readAllBytes(new File(Global.activity.getFilesDir(), "db/Collections.xml").toPath()), "UTF-8");
	}

	String importFolder(int option) throws Exception
	{
		File root = Environment.getExternalStorageDirectory();
		EpubMaker.make(new File(root, "Books/alpha.epub"), "Alpha Story", "Ann Author", "Text one");
		EpubMaker.make(new File(root, "Books/Sub/beta.epub"), "Beta Tale", "Bob Writer", "Text two");
		ListView list = openLibrary().getListView();
		list.performItemClick(null, row(list, activity.getString(R.string.collection_item_import_books)), 0);
		FileBrowserFragment browser = (FileBrowserFragment)waitForScreen(FileBrowserFragment.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppRunner.waitFor(() -> browser.getListAdapter() != null, 5000);
		ListView files = browser.getListView();
		files.getOnItemLongClickListener().onItemLongClick(files, null, row(files, "Books"), 0);
		browser.getView().findViewById(R.id.ImportBooksButton).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		options.getListView().performItemClick(null, option, 0);
		MyLibraryFragment library = (MyLibraryFragment)waitForScreen(MyLibraryFragment.class);
		AppRunner.waitFor(() -> Global.collections.select("book").size() > 0, 10000);
		System.out.println(AppRunner.texts(activity.getWindow().getDecorView()));
		return collectionsXml();
	}

	@Test
	public void importWithSubfolders() throws Exception
	{
		String xml = importFolder(0);
		System.out.println(xml);
	}

	@Test
	public void importWithoutSubfolders() throws Exception
	{
		String xml = importFolder(1);
		System.out.println(xml);
	}
}
