/*
 * Holds the app's process-wide state in static fields: the current activity and book, the library
 * XML documents, reading and text-to-speech state, views, paths and HTML templates, all read and
 * written directly by other classes. The UI helpers post their work to the stored activity's UI
 * thread with runOnUiThread, so background code such as the data store's worker can call them.
 * Global.activity must be set before any helper runs, including writeFile and readFileFromRes,
 * which reach the files folder and assets through it. The enums turn menu entries, drawer items
 * and transitions into numbers by declaration order. The file helpers print I/O errors instead of
 * throwing them.
 */
package com.beldenix.ereader;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Messenger;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.ereader.adapter.DrawerAdapter;
import com.beldenix.ereader.adapter.DrawerListAdapter;
import com.beldenix.ereader.adapter.TtsListener;
import com.beldenix.ereader.listItem.BookmarkItem;
import com.beldenix.ereader.listItem.LibraryItem;
import com.beldenix.ereader.listItem.TextItem;
import com.beldenix.ereader.loader.FragmentLoader;
import com.beldenix.ereader.notifications.NotificationsManager;
import com.beldenix.ereader.sync.Sync;
import com.beldenix.statistics.YearlyReadingStatisticsList;
import com.google.android.gms.ads.InterstitialAd;

import app.util.io.ByteStreams;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Application wide state shared by the activities, fragments and loaders
 */
public class Global {

	// Activity, settings and data
	public static FragmentActivity activity;
	public static App app;
	/**
	 * Created when Global is first used; its tasks reach the files folder and post their callbacks
	 * through activity, so activity must be set before any task is queued.
	 */
	public static BookDataStore dataStore = new BookDataStore();
	public static Book currentBook;
	/**
	 * Read only when RefreshActionDrawer or RefreshMenuDrawer is asked to recolor, so changing it
	 * alone does not restyle the menus.
	 */
	public static boolean nightMode;

	// Web views
	public static WebView webView;
	public static WebView sipWebView;
	public static WebView statisticsWebView;
	public static WebView tutorialWebView;

	public static Sync synchronizer;

	// Library
	public static Document collections;
	public static Document booksDocument;
	public static Element currentCollection;
	public static Element searchCollections;
	public static LibraryItem longPressedItem;
	public static LibraryItem moveItem;
	public static LibraryItem deleteItem;
	public static LibraryItem renameItem;
	public static String importPath;

	// Fragments
	public static int CurrentFragmentNb = -1;
	public static Fragment currentFragment;
	public static FragmentLoader fragmentLoader;
	public static String[] fragmentNames;

	// Reading
	public static PageLoader pageLoader;
	public static ePub currentEPub;
	public static SWIPE swipeDirection;
	public static boolean reading;
	public static boolean recreating;
	public static boolean showProgress = true;
	public static final int minFontSize = 8;
	public static final int maxFontSize = 40;

	// Views
	public static ProgressBarView progressView;
	public static ProgressBar bookProgressBar;
	public static TypefacedTextView bookProgressTextView;
	public static BookCoverLoadingProgress bookCoverProgress;
	public static TitleHolder titleBar;
	public static DrawerLayout drawerLayout;
	public static ListView appMenuList;
	public static RelativeLayout readingMenuLayout;
	public static ListView readingMenuList;
	public static DrawerListAdapter appMenuAdapter;
	public static DrawerAdapter actionDrawerAdapter;
	public static Button goToLibraryButton;
	public static Typeface typeface;

	// Paths
	public static String homeDir;
	public static String filesPath;
	public static String baseUrl;
	public static String myLibraryPath;
	public static String coversPath;

	// Templates and texts
	public static String readerHtml;
	public static String sipHtml;
	public static String statisticsTemplate;
	public static String aboutText;

	public static YearlyReadingStatisticsList yearlyReadingStatistics;
	public static Messenger serviceMessenger;
	public static int tabletSize;
	public static final String syncKey = "bLdx3r8K";
	public static boolean exiting;
	public static InterstitialAd interstitial = new InterstitialAd();

	/**
	 * Text to speech engine and its state
	 */
	public static class TextToSpeech {
		public static android.speech.tts.TextToSpeech engine;
		public static TtsListener listener;
		public static boolean enabled;
		public static int speakIndex;
		public static ArrayList<String> languages;
		public static ArrayList<Locale> locales;
		public static boolean languageSelected;
		public static boolean defaultEngine;
		public static boolean engineReady;
		public static int pitch = 100;
		public static int speechRate = 100;
		public static boolean reinitRequired;
	}

	/**
	 * State of My Library
	 */
	public static class LibraryState {
		public static Action action;
		public static boolean multiSelect;
		public static boolean addingBooks;
		public static boolean addByPath;
		public static BookImporter importer;
		public static boolean searchMode;
		public static int firstVisiblePosition;
		public static int firstVisibleTop;
	}

	public static class NotificationsHolder {
		public static NotificationsManager manager;
		public static ListView listView;
	}

	/**
	 * Pending download from the free books store
	 */
	public static class FreeBooks {
		public static Action action;
		public static String bookName;
		public static String bookUrl;
		public static Document listXml;
	}

	public static class SettingsTabState {
		public static int currentTab;
	}

	/**
	 * Mode values for ShowActionAndStatusBar(int); since that method only tests for NORMAL_MODE,
	 * any other value behaves like READING_MODE.
	 */
	public static class ShowActionAndStatusBar {
		public static final int NORMAL_MODE = 0;
		public static final int READING_MODE = 1;
	}

	public interface FragmentListener {
		void onBackPressed();
	}

	public enum FRAGMENTS {
		MY_LIBRARY, READ, FIND_ON_DEVICE, FIND_ON_INTERNET, NOTES_HIGHLIGHTS, STATISTICS, NOTIFICATIONS, SETTINGS, TUTORIAL, ABOUT, CREDITS, SAVE_ON_DEVICE;

		/**
		 * The ordinal follows declaration order, so MY_LIBRARY is 0 and SETTINGS is 7; inserting
		 * or reordering constants shifts every later number passed to LoadFragmentInView.
		 */
		public int getNumericType(){
			return ordinal();
		}

		// Number of fragments in the app menu
		public static int Size(){
			return 11;
		}
	}

	public enum ActionDrawerItems {
		TEXT_TO_SPEECH, TTS_SETTINGS, TEXT_ALIGN, PAGE_TRANSITION, NIGHT_MODE, JUMP_TO_PAGE, BOOKMARKS, BOOK_DESCRIPTION, SCREEN_BRIGHTNESS, FONT_SIZE, FONT_COLOR;

		public int getNumericType(){
			return ordinal();
		}

		/**
		 * Follows the enum, so adding an item grows the count; it is 11 with the items declared
		 * here.
		 */
		public static int Size(){
			return values().length;
		}
	}

	public enum TRANSITIONS {
		MOVE, DIFFERENT_EASING, FLIP, SCALE_DOWN, GLUE, FADE, CUBE;

		/**
		 * Ordinals run from MOVE at 0 to CUBE at 6, and Size returns 7; reordering the constants
		 * changes the number each transition maps to.
		 */
		public int getNumericType(){
			return ordinal();
		}

		public static int Size(){
			return values().length;
		}
	}

	public enum IntentActions {
		/**
		 * 333 is a fixed code returned by getNumericType, so it does not depend on the constant's
		 * position as an ordinal would.
		 */
		INSTALL_GOOGLE_TTS(333);

		private int type;

		IntentActions(int type){
			this.type = type;
		}

		public int getNumericType(){
			return type;
		}
	}

	public enum NodeType {
		BOOK, COLLECTION, BACK, MOVE, DELETE, RENAME, ADD_MOVE_BOOK, ADD_MOVE_COLLECTION, MULTIPLE_SELECT, MOVE_MULTIPLE_ITEMS
	}

	public enum Action {
		LIST, LIST_FIRST_TIME, MOVE, ADD_BOOK, ADD_COLLECTION, RENAME, DOWNLOAD
	}

	public enum SWIPE {
		LEFT, RIGHT, NONE
	}

	public enum errorLevel {
		ERROR, WARNING
	}

	/**
	 * Posted to the UI thread so a toast can be requested from any thread, such as the data
	 * store's worker.
	 */
	public static void ShowToast(final int stringResId, final int duration){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(activity, stringResId, duration).show();
			}
		});
	}

	/**
	 * This overload always shows the toast with LENGTH_LONG.
	 */
	public static void ShowToast(final String text){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Loads the fragment with the given number (FRAGMENTS) in the content frame
	 */
	public static void LoadFragmentInView(final int fragmentNb){
		// Called on the UI thread, runOnUiThread runs the load at once; from any other thread it
		// is queued, so the fragment may not be loaded yet when this returns.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				fragmentLoader.load(fragmentNb);
			}
		});
	}

	/**
	 * Only tells the adapter to redraw; backgrounds and dividers keep their current colors.
	 */
	public static void RefreshActionDrawer(){
		RefreshActionDrawer(false);
	}

	/**
	 * Refreshes the reading menu, with colors set to the current night mode if asked
	 */
	public static void RefreshActionDrawer(final boolean colors){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Recoloring picks the night or day drawables from nightMode as it is when the
				// runnable runs, not when it was posted.
				if(colors == true){
					if(nightMode == true){
						readingMenuLayout.setBackground(activity.getResources().getDrawable(R.drawable.list_selector_right_night));
						readingMenuList.setDivider(activity.getResources().getDrawable(R.drawable.fading_divider_night));
						bookProgressTextView.setTextColor(activity.getResources().getColor(R.color.white));
					}
					else{
						readingMenuLayout.setBackground(activity.getResources().getDrawable(R.drawable.list_selector_right));
						readingMenuList.setDivider(activity.getResources().getDrawable(R.drawable.fading_divider));
						bookProgressTextView.setTextColor(activity.getResources().getColor(R.color.Black));
					}
					// setDivider resets the divider height to the drawable's intrinsic height, so
					// the 2 pixel height has to be set again after it.
					readingMenuList.setDividerHeight(2);
				}
				// Runs whether or not colors changed, so the rows redraw from the adapter's
				// current data.
				actionDrawerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Refreshes the app menu, with colors set to the current night mode if asked
	 */
	public static void RefreshMenuDrawer(final boolean colors){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(colors == true){
					if(nightMode == true){
						appMenuList.setBackground(activity.getResources().getDrawable(R.drawable.list_selector_right_night));
						appMenuList.setDivider(activity.getResources().getDrawable(R.drawable.fading_divider_night));
					}
					else{
						appMenuList.setBackground(activity.getResources().getDrawable(R.drawable.list_selector_right));
						appMenuList.setDivider(activity.getResources().getDrawable(R.drawable.fading_divider));
					}
					// As in RefreshActionDrawer, the height is set again after setDivider replaced
					// it with the drawable's own height.
					appMenuList.setDividerHeight(2);
				}
				appMenuAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Sets the app typeface on the buttons of a shown dialog
	 */
	public static void setAlertDialogButtonsStyle(AlertDialog dialog){
		// getButton returns null until the dialog has been shown, so this must be called after
		// show().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(typeface);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTypeface(typeface);
	}

	/**
	 * Turns a list of bookmarks into BookmarkItems, or a list of strings into TextItems
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> loadItemsFromList(List<?> list){
		// Holding Object lets one list carry both item kinds; the unchecked cast leaves it to the
		// caller to pick a T matching what the list yields, otherwise a ClassCastException appears
		// later, where an element is read.
		ArrayList<Object> items = new ArrayList<Object>();
		for(Object item : list){
			if(item instanceof Bookmark){
				Bookmark bookmark = (Bookmark)item;
				// The char offset becomes the item's text key, e.g. a bookmark at charOffset 1200
				// gives "1200".
				items.add(new BookmarkItem(String.valueOf(bookmark.charOffset), bookmark.title, bookmark.date, bookmark.pageNumber));
			}
			else{
				// Any element other than a Bookmark goes through toString; a null element throws
				// NullPointerException.
				items.add(new TextItem(item.toString()));
			}
		}
		return (ArrayList<T>)items;
	}

	/**
	 * Writes a text file under the app's files folder
	 */
	public static void writeFile(String relativePath, String content){
		try{
			// The path is resolved against the app's private files folder, e.g. "a/b.txt" becomes
			// files/a/b.txt.
			File file = new File(activity.getFilesDir(), relativePath);
			// Creates any missing folders; when they already exist mkdirs returns false, which is
			// ignored.
			file.getParentFile().mkdirs();
			// try-with-resources closes the stream even when the write fails; an existing file is
			// truncated and overwritten.
			try(FileOutputStream out = new FileOutputStream(file)){
				out.write(content.getBytes("UTF-8"));
			}
		}catch(IOException e){
			// The error is only printed, so the caller cannot tell that the file was not written.
			e.printStackTrace();
		}
	}

	/**
	 * Reads a text file from the assets
	 */
	public static String readFileFromRes(String assetPath){
		InputStream in = null;
		try{
			in = activity.getAssets().open(assetPath);
			return new String(ByteStreams.toByteArray(in), "UTF-8");
		}catch(IOException e){
			e.printStackTrace();
			// A missing or unreadable asset yields "", the same as an empty asset, so callers
			// cannot tell them apart.
			return "";
		}finally{
			// closeStream skips null, which is what in still is when open itself failed.
			closeStream(in);
		}
	}

	/**
	 * Sets the storage root as home folder
	 */
	public static String setHomeDir(Context context){
		// Stores the shared external storage root path in homeDir and returns the same value.
		homeDir = Environment.getExternalStorageDirectory().getPath();
		return homeDir;
	}

	public static void HideActionAndStatusBar(){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// FLAG_FULLSCREEN hides the status bar; the framework action bar is hidden
				// separately.
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getActionBar().hide();
			}
		});
	}

	/**
	 * Shows the action bar; NORMAL_MODE shows the status bar too, READING_MODE keeps it hidden over the page
	 */
	public static void ShowActionAndStatusBar(final int mode){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Only NORMAL_MODE clears FLAG_FULLSCREEN; any other mode shows the action bar and
				// leaves the status bar as it was.
				if(mode == ShowActionAndStatusBar.NORMAL_MODE){
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				activity.getActionBar().show();
			}
		});
	}

	public static void closeStream(InputStream stream){
		// A null stream is ignored and a failing close is only printed, so this can be called from
		// finally blocks without its own try.
		if(stream != null){
			try{
				stream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
}
