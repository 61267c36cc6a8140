/*
 * Runs the reader's main screen. It builds two navigation drawers: an app menu on the start side
 * that switches screens, and a reading menu on the end side whose rows open reading actions. It
 * also picks the first screen from saved state, the launch intent and stored preferences. Most
 * state lives in static fields of Global, which onCreate fills in a fixed order (Global.activity,
 * drawers, paths, notifications, fragment loader) because later steps read views and fields that
 * earlier ones set. Reading actions change settings, send JavaScript to the shared WebView and
 * persist through Global.dataStore. Lifecycle methods also bind the reminder service, start sync
 * when a network appears, run the in-app update and perform an exit that waits for the data store
 * before ending the process.
 */
package com.beldenix.ereader.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.App;
import com.beldenix.ereader.Book;
import com.beldenix.ereader.Bookmark;
import com.beldenix.ereader.BookLoader;
import com.beldenix.ereader.BrightnessController;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.HideActionBarTask;
import com.beldenix.ereader.PageLoader;
import com.beldenix.ereader.R;
import com.beldenix.ereader.SizeAdjustingTextView;
import com.beldenix.ereader.TitleHolder;
import com.beldenix.ereader.TypefacedEditText;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.ePub;
import com.beldenix.ereader.adapter.AlertAdapter;
import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.ereader.adapter.BookmarkAdapter;
import com.beldenix.ereader.adapter.DrawerAdapter;
import com.beldenix.ereader.adapter.DrawerListAdapter;
import com.beldenix.ereader.adapter.NoDataAdapter;
import com.beldenix.ereader.adapter.NotificationsAdapter;
import com.beldenix.ereader.adapter.TtsListener;
import com.beldenix.ereader.fragments.SettingsFragment;
import com.beldenix.ereader.games.GameServices;
import com.beldenix.ereader.listItem.BookmarkItem;
import com.beldenix.ereader.listItem.DrawerItem;
import com.beldenix.ereader.listItem.StatItem;
import com.beldenix.ereader.listItem.TextItem;
import com.beldenix.ereader.loader.FragmentLoader;
import com.beldenix.ereader.notifications.NotificationsManager;
import com.beldenix.ereader.services.IsTimeToReadNotification;
import com.beldenix.ereader.sync.Sync;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.jsoup.nodes.Element;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

/**
 * Inflate warnings are suppressed because several dialog layouts are inflated with a null parent
 * and only then handed to AlertDialog.Builder.setView. The activity registers itself as the
 * listener for book parsing, sync, data-store and notification events; most of those callbacks are
 * left empty below.
 */
@SuppressLint("InflateParams")
public class MainActivity extends FragmentActivity implements ePub.EPubListener, Sync.SyncListener, BookDataStore.DataListener, NotificationsManager.NotificationsListener {
	/**
	 * Created lazily by initAnalytics on each onStart while still null; within this class nothing
	 * else reads it.
	 */
	Tracker tracker;

	/**
	 * Request code sent with the storage permission request; onRequestPermissionsResult compares
	 * against it to ignore results for other requests.
	 */
	private int permissionRequestCode = 111;
	/**
	 * Request code handed to startUpdateFlowForResult when a flexible in-app update begins.
	 */
	private int updateRequestCode = 222;
	/**
	 * The contextual action mode now on screen, or null. onActionModeStarted uses it to inflate
	 * the read menu once per mode, and the highlight handler uses it to finish the mode.
	 */
	private ActionMode activeActionMode = null;

	/**
	 * A new receiver is created in each onStart and unregistered in onStop, so each registration
	 * has a matching unregistration.
	 */
	private BroadcastReceiver connectivityReceiver;
	//fragments handling
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * One row per Global.FRAGMENTS value, built in initDrawers from the parallel name and icon
	 * arrays. The row index equals the fragment number, which is why a click passes its list
	 * position straight to Global.LoadFragmentInView.
	 */
	private ArrayList<StatItem> fragmentItems;
	/**
	 * Title shown while a drawer is open; it starts as the activity title.
	 */
	private CharSequence screenTitle;
	/**
	 * Title restored when the app menu closes; it also starts as the activity title, so open and
	 * closed titles match unless one is changed.
	 */
	private CharSequence closedTitle;
	/**
	 * Same array as Global.fragmentNames, indexed by fragment number.
	 */
	private String[] fragmentNames;
	/**
	 * Read only inside initDrawers and recycled there right after the loop; reading it afterwards
	 * is not allowed by TypedArray.
	 */
	private TypedArray fragmentIcons;
	// Set when the user rated or shared the app, unlocks an achievement on resume
	boolean pendingAchievement = false;
	//data Holders - actions drawer
	private ArrayList<DrawerItem> actionItems;
	/**
	 * Reading-menu labels, indexed like Global.ActionDrawerItems.
	 */
	private String[] actionItemNames;
	/**
	 * Reading-menu icons, recycled at the end of initDrawers like fragmentIcons.
	 */
	private TypedArray actionIcons;
	/**
	 * Position of the reading-menu row that selectDrawerItem checked, or -1 when none.
	 * onDrawerClosed unchecks it and resets it to -1, so the highlight does not stay after the
	 * drawer closes.
	 */
	private int selectedReadingItem = -1;
	//notifications service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder in a Messenger and stores it globally, so other code can message
			// the notification service.
			Global.serviceMessenger = new Messenger(service);

			Handler handler = new Handler(); // lets the service start before it is messaged
			handler.postDelayed(()-> updateLastRun() ,1000);
			// serviceBound is also set from bindService's return in onStart. onStop checks it
			// before unbinding, because unbinding a connection that is not bound throws
			// IllegalArgumentException.
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so code that messages the service can test for null once the connection is
			// lost.
			Global.serviceMessenger = null;
		}

		// Builds a settings helper over the shared messenger and records the current run with it.
		// It runs from the delayed post, so it reads whatever messenger is stored one second after
		// connection.
		private void updateLastRun() {
			IsTimeToReadNotification.AppNotificationSettings settingsToChange = new IsTimeToReadNotification.AppNotificationSettings(MainActivity.this , Global.serviceMessenger);
			settingsToChange.setLastRun();
		}
	};
	private boolean serviceBound;
	Timer timer;
	HideActionBarTask timerTask;

	/************************************
	 * ************ LISTENERS *********** *
	 * *********************************
	 */

	@Override
	public void ePubCoverLoaded(ePub book){}

	/**
	 * Called when the ePub has parsed the book. Unless the book reports the ERROR level, it
	 * refreshes the title and hands rendering to BookLoader; on error the reading WebView is
	 * blanked instead.
	 */
	@Override
	public void ePubInfoLoaded(ePub book){
		if(!Global.currentEPub.ErrorLevel(Global.errorLevel.ERROR)){
			// The title is refreshed when it is blank or does not hold the current book title.
			if (Global.titleBar.titleView.getText().length() == 0 || Global.titleBar.titleView.getText() != Global.currentBook.title){
				String bookTitle = Global.currentBook.title;
				// A null or empty stored title falls back to the title read from the book's
				// metadata.
				if(bookTitle == null || bookTitle.length() == 0){
					Global.titleBar.titleView.setText(Global.currentBook.metaTitle);
				}
				else{
					Global.titleBar.titleView.setText(Global.currentBook.title);
				}
			}

			// BookLoader renders the book into the shared WebView from the Global state the ePub
			// just filled; a new loader is made for each load.
			BookLoader loader = new BookLoader();
			loader.LoadBookInView();

		}
		else{
			// clearWebView blanks the page only while the read screen is showing.
			clearWebView();
		}
	}



	/**
	 * These data-store, sync and list callbacks need no work in this activity; they exist to
	 * satisfy the listener interfaces.
	 */
	@Override
	public void AboutInfoLoaded(){}

	@Override
	public void SettingsInfoLoaded(){}

	@Override
	public void BooksInfoLoaded(){}

	@Override
	public void CollectionsInfoLoaded(){}

	@Override
	public void StatisticsInfoLoaded(){}

	@Override
	public void BooksInfoSaved(){}

	@Override
	public void SettingsInfoSaved(){}

	@Override
	public void BooksInfoReloaded(){}

	@Override
	public void StatisticsInfoSaved(){}

	@Override
	public void DataFilesLoaded(){}

	@Override
	public void booksUpdated(){}

	@Override
	public void collectionsUpdated(){}

	/**
	 * Acts only when unread notifications exist. If another screen is showing, the app-menu row
	 * for notifications gets the unread icon and a "new" label. If the notifications screen is
	 * showing, its list is rebuilt so the new entries appear. Both paths use post(), which queues
	 * the change on the view's UI thread.
	 */
	@Override
	public void onNotificationsUpdated(){
		if(Global.NotificationsHolder.manager.areUnread() != false){
			//show badge
			if(Global.CurrentFragmentNb != Global.FRAGMENTS.NOTIFICATIONS.getNumericType()){
				Global.appMenuList.post(new Runnable(){
					@Override
					public void run(){
						// Arguments are the icon, the row index (the notifications fragment
						// number), the flag that shows the extra text, and the text itself.
						Global.appMenuAdapter.setItemIconAndStats(R.drawable.notifications_menu_icon_unread, Global.FRAGMENTS.NOTIFICATIONS.getNumericType(), true, getResources().getString(R.string.new_notification));
					}
				});
			}
			else{
				Global.NotificationsHolder.listView.post(new Runnable(){
					@Override
					public void run(){
						// An empty list gets a NoDataAdapter carrying a message instead of showing
						// no rows at all.
						if(Global.NotificationsHolder.manager.getNotifications().size() != 0){
							Global.NotificationsHolder.listView.setAdapter(new NotificationsAdapter(Global.activity, Global.NotificationsHolder.manager.getNotifications()));
						}
						else{
							Global.NotificationsHolder.listView.setAdapter(new NoDataAdapter(Global.activity, getResources().getString(R.string.no_notification_available)));
						}
					}
				});
			}
		}
	}

	/************************************
	 * ************* EVENTS ************ *
	 * *********************************
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle's icon with the drawer's restored open or closed state once the view
		// hierarchy is restored.
		drawerToggle.syncState();
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Balances registerConnectivityReceiver from onStart; the unbind below is guarded by
		// serviceBound for the same pairing reason.
		unregisterConnectivityReceiver();
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		// Lets the toggle re-read its resources for the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActionModeFinished(ActionMode mode){
		// Cleared before the framework tears the mode down, so the next mode that starts gets the
		// read menu inflated again.
		activeActionMode = null;
		super.onActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode){
		if(activeActionMode == null){
			activeActionMode = mode;//the contextual menu is only set up once while a mode is active
			Menu menu = mode.getMenu();
			MenuInflater mInflater = mode.getMenuInflater();
			mInflater.inflate(R.menu.read_menu , menu);
			// Only the highlight entry gets a listener here; it routes to
			// onContextualMenuItemClicked.
			menu.findItem(R.id.highlight).setOnMenuItemClickListener(this::onContextualMenuItemClicked);
		}
		super.onActionModeStarted(mode);
	}

	/**
	 * Sends setHighlight() to the page script only when the read screen is current; a fragment
	 * number of -1 (no screen yet) is treated as 0. Any item then finishes the action mode, and
	 * returning true marks the click as handled.
	 */
	public boolean onContextualMenuItemClicked(MenuItem item){
		// Example: after onDestroy CurrentFragmentNb is -1, so fragmentNb becomes 0, which matches
		// READ only if READ's number is 0.
		int fragmentNb = Global.CurrentFragmentNb != -1 ? Global.CurrentFragmentNb : 0;

		if(item.getItemId() == R.id.highlight && fragmentNb == Global.FRAGMENTS.READ.getNumericType()){
			Global.webView.loadUrl("javascript:" + "setHighlight()");
		}

		if(activeActionMode != null){
			activeActionMode.finish();
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// After the process is recreated, the Global statics are empty. This block refills the
		// screen number and the settings object from the bundle written by onSaveInstanceState,
		// and recreates defaults for the book, home folder, files path and typeface. Without
		// Global.app, the night-mode check below would fail.
		if(savedInstanceState != null){
			Global.CurrentFragmentNb = savedInstanceState.getInt("Global.CurrentFragmentNb");

			if(Global.app == null){
				// Restores the settings object that onSaveInstanceState stored as a Serializable.
				Global.app = (App)savedInstanceState.getSerializable("Global.app");
			}

			if(Global.currentBook == null){
				// Only an empty Book is created here; the open book's fields are not in the
				// bundle.
				Global.currentBook = new Book();
			}

			if(Global.homeDir == null || Global.homeDir.length() == 0){
				Global.homeDir = Global.setHomeDir(this);
			}

			if(Global.filesPath == null || Global.filesPath.length() == 0){
				Global.filesPath = getApplicationContext().getFilesDir().getPath();
			}

			if(Global.typeface == null){
				// The typeface is loaded from the bundled Raleway asset so views that use
				// Global.typeface have a font.
				Global.typeface = Typeface.createFromAsset(this.getAssets(), "www/fonts/Raleway/Raleway.ttf");
			}
		}

		//Init layout
		setContentView(R.layout.activity_main);
		// Auto night mode is applied at startup only when it is enabled and its schedule says now.
		// The global flag is set before initDrawers, which picks night or day drawables from it.
		if(Global.app.autoNightMode.enabled == true && Global.app.autoNightMode.now() == true){
			Global.nightMode = true;
			findViewById(R.id.drawer_layout).getRootView().setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
		}

		// Set before the init calls because initDrawers reads resources through Global.activity.
		Global.activity = this;

		requestStoragePermission();
		// initDrawers must run before initPaths, because initPaths reads the title view from the
		// action-bar custom view that initDrawers installs.
		initDrawers();
		initPaths();
		initNotifications();
		if(Global.app.gamify.enabled != false){
			GameServices.authenticateUser();
		}

		// Created before loadStartFragment, which ends in Global.LoadFragmentInView.
		Global.fragmentLoader = new FragmentLoader(this);
		// When a bundle exists, restored is true: the intent's "fragment" extra is ignored and the
		// saved screen wins.
		loadStartFragment(savedInstanceState == null ? false : true);

		//Launch rate app dialog
		if(Global.app.rated == false){
			// The rate prompt appears only while the app is not rated and this year's reading time
			// is at least 60 minutes, so 59 minutes shows nothing and 60 shows it. "Later" leaves
			// rated false, so the prompt returns on the next create.
			if(Global.yearlyReadingStatistics != null && Global.yearlyReadingStatistics.getMinutes() >= 60){
				showRateDialog();
			}
		}
		// Asynchronous: the update check runs in the background and the dialog appears only if an
		// update downloads.
		checkForAppUpdate();
	}

	@Override
	protected void onResume(){
		// Re-pointed on each resume so code that goes through Global.activity reaches this
		// instance.
		Global.activity = this;
		/*
		 * Recreate the Google TTS engine after languages or the engine were installed
		 */
		if(Global.TextToSpeech.reinitRequired == true){
			// Nulled so stale lists are not offered: the language dialog in selectDrawerItem is
			// shown only while languages is non-null and non-empty.
			Global.TextToSpeech.languages = null;
			Global.TextToSpeech.locales = null;

			if(Global.TextToSpeech.engine != null){
				Global.TextToSpeech.engine.shutdown();
			}
			// Pitch and rate are stored as percentages and passed as fractions, e.g. 150 becomes
			// 1.5f.
			Global.TextToSpeech.engine = new TextToSpeech(this, Global.TextToSpeech.listener, "com.google.android.tts");
			Global.TextToSpeech.engine.setPitch(Global.TextToSpeech.pitch / 100.0f);
			Global.TextToSpeech.engine.setSpeechRate(Global.TextToSpeech.speechRate / 100.0f);
			// Cleared so the engine is rebuilt once per trip to an install screen.
			Global.TextToSpeech.reinitRequired = false;
		}

		if(pendingAchievement == true){
			// Reward for rating or sharing; the flag is cleared below so the achievement is sent
			// once per action.
			GameServices.unlockAchievement(getResources().getString(R.string.achievement_app_rate_andor_share), 5000);
			pendingAchievement = false;
		}

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forward the result to the settings fragment
		if(Global.CurrentFragmentNb == Global.FRAGMENTS.SETTINGS.getNumericType()){
			SettingsFragment fragment = (SettingsFragment)(Global.currentFragment);
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed(){
		// Only the device-save, library and find-on-device screens receive the back key, through
		// Global.FragmentListener. super.onBackPressed is not called, so on every other screen the
		// key does nothing in this method.
		boolean canIntercept = false;
		if((Global.CurrentFragmentNb == Global.FRAGMENTS.SAVE_ON_DEVICE.getNumericType()) || (Global.CurrentFragmentNb == Global.FRAGMENTS.MY_LIBRARY.getNumericType()) || (Global.CurrentFragmentNb == Global.FRAGMENTS.FIND_ON_DEVICE.getNumericType())){
			canIntercept = true;
		}
		if(canIntercept == true){
			// Inner fragment operations
			Global.FragmentListener fragListener = (Global.FragmentListener)Global.currentFragment;
			fragListener.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// A non-empty "bookPath" that differs from the open book clears the current book, stores
		// the new path and opens the read screen. Otherwise the current screen is reloaded, or the
		// library when there is none. Example: the same path as the open book falls through and
		// simply reloads the current screen.
		String path = intent.getStringExtra("bookPath");
		if(path != null && path.length() != 0){
			// compareTo needs Global.currentBook.path to be non-null.
			if(Global.currentBook.path.compareTo(path) != 0){
				Global.currentBook.Clear();
				Global.currentBook.path = path;

				Global.LoadFragmentInView(Global.FRAGMENTS.READ.getNumericType());

				return;
			}
		}
		int fragmentNb = Global.CurrentFragmentNb != -1 ? Global.CurrentFragmentNb : Global.FRAGMENTS.MY_LIBRARY.getNumericType();
		Global.LoadFragmentInView(fragmentNb);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// Any exception while writing the bundle is printed and swallowed.
		try{
			savedInstanceState.putInt("Global.CurrentFragmentNb", Global.CurrentFragmentNb);
			savedInstanceState.putSerializable("Global.app", Global.app);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy(){
		// Reset to -1 so the next creation without a bundle starts from the library, since
		// loadStartFragment maps -1 to MY_LIBRARY.
		Global.CurrentFragmentNb = -1;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The menu key toggles the app-menu drawer and returns true, so the system menu is not
		// shown. All other keys fall to the default handling.
		boolean result = true;
		switch(keyCode){
			case KeyEvent.KEYCODE_MENU://setting this to override the menu button
				if(Global.drawerLayout.isDrawerOpen(Global.appMenuList) != true){
					// The app menu is locked closed during the tutorial by loadStartFragment; in
					// that state the key does not open it.
					if(DrawerLayout.LOCK_MODE_LOCKED_CLOSED != Global.drawerLayout.getDrawerLockMode(Global.appMenuList)){
						Global.drawerLayout.openDrawer(Global.appMenuList);
					}
				}
				else{
					Global.drawerLayout.closeDrawer(Global.appMenuList);
				}
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Delegates unchanged.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// main_menu contains the Exit item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
		if(drawerToggle.onOptionsItemSelected(item)){
			return true;
		}

		// Exit runs the saving-and-shutdown sequence instead of a plain finish.
		if(item.getItemId() == R.id.ExitItem){
			Exit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(requestCode == permissionRequestCode){
			// An empty results array (a cancelled request) is treated like a denial and shows the
			// missing-permissions toast.
			if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.missing_permissions), Toast.LENGTH_LONG).show();
			}
		}
	}

	/************************************
	 * *********** MAIN METHODS *********** *
	 * *********************************
	 */
	/**
	 * Inits the title holder, the www and library paths, the library folders and the TTS engine
	 */
	private void initPaths(){
		// The title holder wraps the custom action-bar text view, so initDrawers must have set
		// that custom view first.
		Global.titleBar = new TitleHolder();
		Global.titleBar.titleView = (SizeAdjustingTextView)getActionBar().getCustomView().findViewById(R.id.TitleTextView);
		Global.baseUrl = "file:///" + getFilesDir().getPath() + "/www/";
		Global.coversPath = getFilesDir().getPath() + "/eLibrary/";
		Global.myLibraryPath = getFilesDir().getPath() + "/myLibrary/";

		/* create folders */
		File folder = new File(Global.myLibraryPath);
		// mkdirs also creates missing parents; its result is ignored, so folders that already
		// exist cause no error.
		folder.mkdirs();

		folder = new File(Global.myLibraryPath+"covers");
		folder.mkdirs();

		folder = new File(Global.myLibraryPath+"dropbox");
		folder.mkdirs();

		folder = new File(Global.myLibraryPath+"shared");
		folder.mkdirs();

		// Read from an integer resource, so its value follows the device's resource qualifiers.
		Global.tabletSize = getResources().getInteger(R.integer.screenSize);

		// The engine is created with the Google TTS package at every start, even if reading aloud
		// is never turned on.
		Global.TextToSpeech.listener = new TtsListener();
		Global.TextToSpeech.engine = new TextToSpeech(this, Global.TextToSpeech.listener, "com.google.android.tts");
		Global.TextToSpeech.engine.setPitch(Global.TextToSpeech.pitch / 100.0f);
		Global.TextToSpeech.engine.setSpeechRate(Global.TextToSpeech.speechRate / 100.0f);

		// Reset so Exit can run in this instance even if an earlier instance in the same process
		// set the flag.
		Global.exiting = false;
	}

	@SuppressLint("NewApi")
	private void initDrawers(){
		// Both titles start equal, so the bar shows the same title with the drawer open or closed
		// until one is changed.
		closedTitle = screenTitle = getTitle();
		fragmentNames = Global.fragmentNames = getResources().getStringArray(R.array.fragment_names);
		fragmentIcons = getResources().obtainTypedArray(R.array.fragment_icons);

		// App menu drawer

		Global.drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		Global.appMenuList = (ListView)findViewById(R.id.list_app_menu);

		fragmentItems = new ArrayList<StatItem>();
		// The loop runs Global.FRAGMENTS.Size() times, so the names array must hold at least that
		// many entries; getResourceId gives -1 for a missing icon entry.
		for(int i = 0; i < Global.FRAGMENTS.Size(); i++){
			fragmentItems.add(new StatItem(fragmentNames[i], fragmentIcons.getResourceId(i, -1)));
		}

		fragmentIcons.recycle();
		if(Global.nightMode == true){
			Global.appMenuList.setBackground(Global.activity.getResources().getDrawable(R.drawable.list_selector_right_night));
			Global.appMenuList.setDivider(Global.activity.getResources().getDrawable(R.drawable.fading_divider_night));
		}
		else{
			Global.appMenuList.setBackground(Global.activity.getResources().getDrawable(R.drawable.list_selector_right));
			Global.appMenuList.setDivider(Global.activity.getResources().getDrawable(R.drawable.fading_divider));
		}

		// Divider height is in pixels, so the line is 2 px on every density.
		Global.appMenuList.setDividerHeight(2);

		// One listener class serves both lists and tells them apart by parent.
		Global.appMenuList.setOnItemClickListener(new DrawerItemClickListener());
		// The adapter gets the application context, not the activity.
		Global.appMenuAdapter = new DrawerListAdapter(this.getApplicationContext(), fragmentItems);
		Global.appMenuList.setAdapter(Global.appMenuAdapter);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_view);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#10a0e6"));

		// A fixed action-bar colour is used in both day and night mode.
		actionBar.setBackgroundDrawable(colorDrawable);//changing the color of the actionbar

		/*** DrawerToggle for side menu ***/
		drawerToggle = new ActionBarDrawerToggle(this, Global.drawerLayout, R.string.content_description_toggle_app_menu, R.string.content_description_toggle_app_menu){

			@Override
			public void onDrawerClosed(View view){
				if(view.equals(Global.appMenuList) == true){
					getActionBar().setTitle(closedTitle);
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}
				else if(view.equals(Global.readingMenuLayout) == true){
					if(selectedReadingItem != -1){
						Global.readingMenuList.setItemChecked(selectedReadingItem, false);
						selectedReadingItem = -1;
					}
				}
			}

			@Override
			public void onDrawerOpened(View view){
				getActionBar().setTitle(screenTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				if(Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType() || Global.CurrentFragmentNb == Global.FRAGMENTS.TUTORIAL.getNumericType() || Global.CurrentFragmentNb == Global.FRAGMENTS.STATISTICS.getNumericType()){
					Global.HideActionAndStatusBar();
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset){
				if(drawerView.equals(Global.appMenuList) && Global.drawerLayout.isDrawerOpen(Global.readingMenuLayout)){
					Global.drawerLayout.closeDrawer(Global.readingMenuLayout);
				}
				super.onDrawerSlide(drawerView, slideOffset);
			}
		};

		// Registers the toggle as the drawer listener so the overrides above run and the home icon
		// animates with the drawer.
		Global.drawerLayout.setDrawerListener(drawerToggle);

		//DrawerLayout shadow
		Global.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Reading menu drawer

		Global.readingMenuLayout = (RelativeLayout)findViewById(R.id.layout_reading_menu);
		ListView readingMenuListView = (ListView)Global.readingMenuLayout.findViewById(R.id.list_reading_menu);

		TypefacedTextView bookProgressTextView = (TypefacedTextView)Global.readingMenuLayout.findViewById(R.id.bookProgressTextView);

		Resources res = getResources();
		if(Global.nightMode == true){
			Global.readingMenuLayout.setBackground(res.getDrawable(R.drawable.list_selector_right_night));
			readingMenuListView.setDivider(res.getDrawable(R.drawable.fading_divider_night));
			bookProgressTextView.setTextColor(res.getColor(R.color.white));
		}
		else{
			Global.readingMenuLayout.setBackground(res.getDrawable(R.drawable.list_selector_right));
			readingMenuListView.setDivider(res.getDrawable(R.drawable.fading_divider));
			bookProgressTextView.setTextColor(res.getColor(R.color.Black));
		}

		readingMenuListView.setDividerHeight(2);

		// Looked up from the activity; the reading-menu layout above holds a view with the same
		// id.
		Global.bookProgressTextView = (TypefacedTextView)findViewById(R.id.bookProgressTextView);
		Global.bookProgressBar = (ProgressBar)findViewById(R.id.bookProgressBar);
		actionItemNames = res.getStringArray(R.array.action_drawer_items);
		actionIcons = res.obtainTypedArray(R.array.action_drawer_icons);

		Global.readingMenuList = (ListView)findViewById(R.id.list_reading_menu);

		actionItems = new ArrayList<DrawerItem>();

		// Items that open a dialog show no info text
		for(int i = 0; i < Global.ActionDrawerItems.Size(); i++){
			if( i == Global.ActionDrawerItems.TEXT_ALIGN.getNumericType()     ||
				i == Global.ActionDrawerItems.PAGE_TRANSITION.getNumericType() ||
				i == Global.ActionDrawerItems.JUMP_TO_PAGE.getNumericType()    ||
				i == Global.ActionDrawerItems.BOOK_DESCRIPTION.getNumericType()||
				i == Global.ActionDrawerItems.TTS_SETTINGS.getNumericType()
			){
				// Rows that open a dialog are created with their info text hidden and no text.
				actionItems.add(new DrawerItem(actionItemNames[i], actionIcons.getResourceId(i, -1), false, null));
			}
			else{
				// Other rows are created with their info text shown and a starting string; code
				// such as selectDrawerItem and toggleNightMode replaces it through setInfo.
				actionItems.add(new DrawerItem(actionItemNames[i], actionIcons.getResourceId(i, -1), true, "zxc"));
			}
		}
		actionIcons.recycle();

		// Set the list's click listener
		Global.readingMenuList.setOnItemClickListener(new DrawerItemClickListener());
		Global.actionDrawerAdapter = new DrawerAdapter(this.getApplicationContext(), actionItems);
		Global.readingMenuList.setAdapter(Global.actionDrawerAdapter);

		Global.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.END);
		// The reading drawer starts locked closed.
		Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Global.readingMenuLayout);
	}

	/**
	 * Guarded by Global.exiting so a second call does nothing. It shows a toast, runs the current
	 * fragment's view teardown, shuts down TTS and deletes cached page files. It then hands off to
	 * ExitTask, which waits for the data store before ending the process.
	 */
	public void Exit() {
		if (Global.exiting == false) { // Prevent double-exit
			Global.exiting = true;
			Global.ShowToast(R.string.saving_data_before_exit, Toast.LENGTH_LONG);

			if (Global.currentFragment != null) {
				Global.currentFragment.onDestroyView();
			}
			// The engine is created in initPaths, so Exit expects it to be non-null.
			Global.TextToSpeech.engine.shutdown();

			// Delete the cache files, then close the app once the data store is released
			deleteCacheFile("init.js");
			deleteCacheFile("idx.html");
			deleteCacheFile("init.SiP.js");
			deleteCacheFile("idx.SiP.html");
			deleteCacheFile("pagesets.js");

			// Runs on the thread pool, not the default serial executor, so the wait loop does not
			// hold up other AsyncTasks queued with execute().
			new ExitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// Wait for the data store to release its resources then exit on main thread
	private class ExitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... blank) {
			try {
				while (true) {
					sleepQuietly(300L);
					if (!Global.dataStore.threadResourcesLocked()) {
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void blank) {
			// Sync is stopped only when an account is linked.
			if (Global.synchronizer != null && Global.synchronizer.isAccountLinked()) {
				Global.synchronizer.stop();
			}

			finish();
			// finish() closes the activity, then System.exit ends the process, so the Global
			// statics do not carry over to the next launch.
			System.exit(0);
			super.onPostExecute(blank);
		}
	}

	void initNotifications(){
		// The activity is passed as both context and listener, so results come back through
		// onNotificationsUpdated; an update is requested at once.
		Global.NotificationsHolder.manager = new NotificationsManager(this, this);
		Global.NotificationsHolder.manager.update(true);
	}

	public void GoToMyLibraryButton_OnClick(View view) {
		// Opens the library screen.
		Global.LoadFragmentInView(Global.FRAGMENTS.MY_LIBRARY.getNumericType());
	}

	/**
	 * Starts the system action that installs TTS voice data and marks the engine for rebuilding,
	 * so the next onResume creates it with the new languages. Any exception, including no activity
	 * to handle the action, shows a toast.
	 */
	public void InstallLanguagesButton_OnClick(View view) {
		try{
			Intent intent = new Intent();
			intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
			startActivity(intent);

			overridePendingTransition(R.anim.open_next, R.anim.close_main);
			Global.TextToSpeech.reinitRequired = true;
		}catch(Exception e){
			Global.ShowToast(R.string.install_tts_languages_not_possible, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Opens the store page of the Google TTS engine with a request code from Global.IntentActions
	 * and marks the engine for rebuilding on resume. Only ActivityNotFoundException is caught.
	 */
	public void InstallUpdateTTSButton_OnClick(View view) {
		try{
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")), Global.IntentActions.INSTALL_GOOGLE_TTS.getNumericType());

			overridePendingTransition(R.anim.open_next, R.anim.close_main);
			Global.TextToSpeech.reinitRequired = true;
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
	}

	/**
	 * Logs the event and opens the store app, falling back to the web store page when no store app
	 * can handle the URI. pendingAchievement is set only after one of them starts; if the fallback
	 * also fails, the outer catch skips it.
	 */
	public void RateItButton_OnClick(View view){
		try{
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ABOUT", "RATE_APP");}
			});
			try{
				Uri uri = Uri.parse("market://details?id=com.example.reader");//Rate app intent
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				overridePendingTransition(R.anim.open_next, R.anim.close_main);
			}catch(ActivityNotFoundException e){
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.reader");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				overridePendingTransition(R.anim.open_next, R.anim.close_main);
			}
			pendingAchievement = true;
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
	}

	public void SendEmailButton_OnClick(View view) {
		String[] address;

		address = Global.aboutText.split("email: ");
		// The text after the first "email: " in the about text is split at "@", and only the first
		// two pieces are joined again. The about text must contain "email: " followed by an "@",
		// or an index exception is thrown.
		address = address[1].split("@");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address[0] + "@" + address[1]});
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, "");
		// The chooser lets the user pick the mail app; its title is empty.
		startActivity(Intent.createChooser(intent, ""));
		overridePendingTransition(R.anim.open_next, R.anim.close_main);
	}

	public void googlePlayServicesCheckBoxOnClick(View view){
		// Stores the choice and saves settings at once. Checking signs in; unchecking revokes
		// access only while a user is signed in.
		boolean googlePlayServicesEnabled = ((CheckBox)view).isChecked();
		Global.app.gamify.enabled = googlePlayServicesEnabled;
		Global.dataStore.SaveSettingsInfo(null);
		if(googlePlayServicesEnabled == true){
			GameServices.authenticateUser();
		}else if(GameServices.signedIn()){
			GameServices.revokeAccess();
		}
	}

	public void showAchievementsOnClick(View view) {
		// Shows the game-services achievements screen.
		GameServices.showAchievements();
	}

	public void showLeaderboardsOnClick(View view) {
		// Shows the game-services leaderboards screen.
		GameServices.showLeaderBoards();
	}

	
	void initAnalytics() {
		// Builds the tracker once from the tracking id resource and keeps it for later starts.
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(getResources().getString(R.string.ga_trackingId));
		}
	}
	/**
	 * A cancelled Timer cannot be reused, so each call cancels the old one and builds a new Timer
	 * and task. Only the latest task can fire, once, after delay milliseconds.
	 */
	void scheduleTimerTask(int delay){
		if (timer != null) { //cancel timer and only one will run
			timer.cancel();
		}
		timer = new Timer();
		timerTask = new HideActionBarTask();
		timer.schedule(timerTask, delay);
	}
	
	/**
	 * Logs the event and opens a share chooser with the store link as plain text.
	 * pendingAchievement is set at once, so the next onResume unlocks the achievement even if
	 * nothing is shared.
	 */
	public void actionShareApp(View view) {
		Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
			{put("ABOUT", "SHARE_APP");}
		});
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.reader");
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_to)));
		pendingAchievement = true;
	}

	/************************************
	 * ************ LISTENERS *********** *
	 * *********************************
	 */

	/* Opens a fragment from the app menu or an action from the reading menu */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
			// App-menu positions map directly to fragment numbers; reading-menu positions go to
			// selectDrawerItem.
			if(parent.equals(Global.appMenuList) == true){
				Global.LoadFragmentInView(position);
			}
			else if(parent.equals(Global.readingMenuList) == true){
				selectDrawerItem(position);
			}
		}
	}

	/**
	 * Checks the chosen row, closes the reading drawer, then branches on the position to one
	 * action, each first logging an analytics event. After any branch it schedules the bar-hiding
	 * timer for 1000 ms. The bookmarks branch returns early when its row is disabled, which skips
	 * the timer.
	 */
	void selectDrawerItem(int position) {

		// update selected item, then close the drawer
		Global.readingMenuList.setItemChecked(position, true);
		selectedReadingItem = position;
		Global.readingMenuList.setSelection(position);

		Global.drawerLayout.closeDrawer(Global.readingMenuLayout);

		if(position == Global.ActionDrawerItems.TEXT_TO_SPEECH.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "TTS");}
			});
			// Kept final so the dialog callback below can update the row's on/off text.
			final DrawerItem drawerItem = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.TEXT_TO_SPEECH.getNumericType());

			if(Global.TextToSpeech.enabled == false){
				// Reading starts at once when a language was picked, the default engine is in use
				// or the engine reports ready. The page script's TextToSpeech() then drives the
				// reading.
				if(Global.TextToSpeech.languageSelected == true || Global.TextToSpeech.defaultEngine == true || Global.TextToSpeech.engineReady == true){
					Global.TextToSpeech.enabled = true;

					Global.webView.loadUrl("javascript:" + "textToSpeech=true;TextToSpeech();");

					drawerItem.setInfo(Global.activity.getResources().getString(R.string.on));
					Global.RefreshActionDrawer();
				}
				else if(Global.TextToSpeech.languages != null && Global.TextToSpeech.languages.size() != 0){
					// Let the user pick the reading language first
					AlertDialog.Builder builder;
					// No language has been picked yet but languages are known, so a list dialog
					// asks for one first.
					if(Global.nightMode){
						builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
					}else{
						builder = new AlertDialog.Builder(MainActivity.this);
					}
					AlertAdapter adapter = new AlertAdapter(MainActivity.this, Global.loadItemsFromList(Global.TextToSpeech.languages));
					builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int item){
							// The chosen row index is used directly in locales, so languages and
							// locales must be parallel lists of equal order.
							Global.TextToSpeech.engine.setLanguage(Global.TextToSpeech.locales.get(item));
							Global.TextToSpeech.enabled = true;
							Global.TextToSpeech.languageSelected = true;

							Global.webView.loadUrl("javascript:" + "textToSpeech=true;TextToSpeech();");

							drawerItem.setInfo(Global.activity.getResources().getString(R.string.on));
							Global.RefreshActionDrawer();
						}
					});
					builder.show();
				}
				else{
					// Google TTS could not be loaded, fall back to the default engine
					Global.ShowToast(R.string.error_loading_google_tts, Toast.LENGTH_LONG);
					// defaultEngine is set so the next tap takes the first route; the engine is
					// rebuilt without a package name, which selects the system default engine.
					Global.TextToSpeech.defaultEngine = true;
					if(Global.TextToSpeech.engine != null){
						Global.TextToSpeech.engine.shutdown();
					}
					Global.TextToSpeech.listener = new TtsListener();
					Global.TextToSpeech.engine = new TextToSpeech(this, Global.TextToSpeech.listener);
					Global.TextToSpeech.engine.setPitch(Global.TextToSpeech.pitch / 100.0f);
					Global.TextToSpeech.engine.setSpeechRate(Global.TextToSpeech.speechRate / 100.0f);
				}
			}else{//Set TextToSpeech disabled
				// speakIndex goes back to 0, so the next start reads from index 0.
				Global.TextToSpeech.enabled = false;
				Global.TextToSpeech.speakIndex = 0;

				Global.TextToSpeech.engine.stop();

				Global.webView.loadUrl("javascript:" + "textToSpeech=false;");

				drawerItem.setInfo(Global.activity.getResources().getString(R.string.off));
				Global.RefreshActionDrawer();
			}

		}else if(position == Global.ActionDrawerItems.TTS_SETTINGS.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "TTS_SETTINGS");}
			});

			// Pitch and rate dialog. It is shown before the listeners are attached; the listeners
			// still work because the views are already in the shown dialog.
			LayoutInflater ttsInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View ttsLayout = ttsInflater.inflate(R.layout.alertdialog_fragment_tts_settings, null);

			// Check if user is in night mode and selected the theme accordingly
			if(Global.nightMode == true){
				ttsLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
			}

			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			builder.setView(ttsLayout);

			builder.show();

			SeekBar pitchSeekBar = (SeekBar) ttsLayout.findViewById(R.id.pitchSeekBar);
			SeekBar speechRateSeekBar = (SeekBar) ttsLayout.findViewById(R.id.speechRateSeekBar);

			// Both bars run from 0 to 200 percent; the listeners store 0 as 1, so the engine never
			// gets 0.
			pitchSeekBar.setMax(200);
			pitchSeekBar.setProgress(Global.TextToSpeech.pitch);

			speechRateSeekBar.setMax(200);
			speechRateSeekBar.setProgress(Global.TextToSpeech.speechRate);

			pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar seekBar){
					int progress = seekBar.getProgress();
					// Example: progress 150 stores 150 and sets pitch 1.5f.
					Global.TextToSpeech.pitch = (progress == 0 ? 1 : progress);
					Global.TextToSpeech.engine.setPitch(Global.TextToSpeech.pitch / 100.0f);

					if(Global.TextToSpeech.enabled == true){
						// speakIndex steps back one, never below 0, so reading restarts one index
						// earlier with the new pitch.
						Global.TextToSpeech.speakIndex = (Global.TextToSpeech.speakIndex > 0 ? (Global.TextToSpeech.speakIndex - 1) : 0);
						Global.TextToSpeech.engine.stop();

						Global.webView.loadUrl("javascript:" + "textToSpeech=true;TextToSpeech();");
					}
					// Pitch is saved once, when the finger lifts.
					Global.dataStore.SaveSettingsInfo(null);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				}
			});

			speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
					// Unlike pitch, the rate is applied and saved on every change, and reading
					// restarts from index 0 each time.
					Global.TextToSpeech.speechRate = (progress == 0 ? 1 : progress);
					Global.TextToSpeech.engine.setSpeechRate(Global.TextToSpeech.speechRate / 100.0f);

					if(Global.TextToSpeech.enabled == true){
						Global.TextToSpeech.speakIndex = 0;
						Global.TextToSpeech.engine.stop();

						Global.webView.loadUrl("javascript:" + "textToSpeech=true;TextToSpeech();");
					}
					Global.dataStore.SaveSettingsInfo(null);
				}
			});
		}
		else if(position == Global.ActionDrawerItems.TEXT_ALIGN.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "TEXT_ALIGN");}
			});

			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			// Options come from the text_alignment_items array, one row per entry.
			AlertAdapter adapter = new AlertAdapter(this, buildItemsFromArray(R.array.text_alignment_items));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int item){
					// Row 0 sets left-to-right and row 1 right-to-left, both on the page body; any
					// other row saves the settings unchanged.
					if(item == 0){
						Global.app.page.direction.value = "ltr";

						Global.webView.loadUrl("javascript:" + "$('body').attr('dir','ltr');");
					}
					else if(item == 1){
						Global.app.page.direction.value = "rtl";

						Global.webView.loadUrl("javascript:" + "$('body').attr('dir','rtl');");
					}
					Global.dataStore.SaveSettingsInfo(null);
				}
			});
			builder.show();
		}
		else if(position == Global.ActionDrawerItems.PAGE_TRANSITION.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "PAGE_TRANSITION");}
			});

			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			AlertAdapter adapter = new AlertAdapter(this, buildTransitionItems(R.array.page_transition_items));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				// Each transition is a pair of animation numbers used by the page script
				public void onClick(DialogInterface dialog, int item) {
					// Each option stores a fixed pair of strings for the two directions; a row
					// matching no case keeps the previous pair.
					if(item == Global.TRANSITIONS.MOVE.getNumericType()){
						Global.app.page.transition.rtl = "1";
						Global.app.page.transition.ltr = "2";
					}
					else if(item == Global.TRANSITIONS.DIFFERENT_EASING.getNumericType()){
						Global.app.page.transition.rtl = "13";
						Global.app.page.transition.ltr = "14";
					}
					else if(item == Global.TRANSITIONS.FLIP.getNumericType()){
						Global.app.page.transition.rtl = "33";
						Global.app.page.transition.ltr = "32";
					}
					else if(item == Global.TRANSITIONS.SCALE_DOWN.getNumericType()){
						Global.app.page.transition.rtl = "17";
						Global.app.page.transition.ltr = "18";
					}
					else if(item == Global.TRANSITIONS.GLUE.getNumericType()){
						Global.app.page.transition.rtl = "28";
						Global.app.page.transition.ltr = "29";
					}
					else if(item == Global.TRANSITIONS.FADE.getNumericType()){
						Global.app.page.transition.rtl = "5";
						Global.app.page.transition.ltr = "6";
					}
					else if(item == Global.TRANSITIONS.CUBE.getNumericType()){
						Global.app.page.transition.rtl = "58";
						Global.app.page.transition.ltr = "59";
					}

					// Both values are written into page script variables, then the settings are
					// saved.
					Global.webView.loadUrl("javascript:" + "pageTranzitionLTR=" + Global.app.page.transition.ltr + ";pageTransitionRTL=" + Global.app.page.transition.rtl + ";");
					Global.dataStore.SaveSettingsInfo(null);
				}
			});
			builder.show();
		}
		else if(position == Global.ActionDrawerItems.NIGHT_MODE.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "NIGHT_MODE");}
			});
			// Night mode is toggled 600 ms later through a Handler on the current thread's looper,
			// not immediately.
			new Handler().postDelayed(()-> toggleNightMode() , 600);
		}
		else if(position == Global.ActionDrawerItems.JUMP_TO_PAGE.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "JUMP_TO_PAGE");}
			});
			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			LayoutInflater pageInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pageLayout = pageInflater.inflate(R.layout.alertdialog_fragment_jump_to_page, null);

			// Check if user is in night mode and selected the theme accordingly
			if(Global.nightMode == true){
				pageLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
			}

			final SeekBar pageSeekBar = (SeekBar) pageLayout.findViewById(R.id.pageNbSeekBar);
			ImageButton previousPageImageButton = (ImageButton) pageLayout.findViewById(R.id.backImageButton);
			ImageButton nextPageImageButton = (ImageButton) pageLayout.findViewById(R.id.forwardImageButton);
			final TypefacedTextView pageNbTextView = (TypefacedTextView) pageLayout.findViewById(R.id.pageNbTextView);
			// Pages are 0-based. Example: a 120-page book gives a bar from 0 to 119 and a label
			// such as "5/119".
			final int lastPage = Global.currentBook.nbOfPages() - 1;

			pageSeekBar.setMax(lastPage);
			pageSeekBar.setProgress(Global.currentBook.currentPage);
			pageNbTextView.setText(Global.currentBook.currentPage + "/" + lastPage);

			builder.setView(pageLayout);

			previousPageImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int progress = pageSeekBar.getProgress();
					// Stops at page 0; the label is updated by hand alongside the bar.
					if(progress != 0){
						pageSeekBar.setProgress(--progress);
						pageNbTextView.setText(progress + "/" + pageSeekBar.getMax());
					}
				}
			});

			nextPageImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int progress = pageSeekBar.getProgress();
					// Stops at the last page.
					if(progress != lastPage){
						pageSeekBar.setProgress(++progress);
						pageNbTextView.setText(progress + "/" + pageSeekBar.getMax());
					}
				}
			});

			pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
					pageNbTextView.setText(progress + "/" + seekBar.getMax());
				}
			});

			builder.setPositiveButton(getResources().getString(R.string.jump_to_page), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// The reading drawer is locked closed again before the new page set is loaded.
					Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Global.readingMenuLayout);

					//disabling TextToSpeech
					if(Global.TextToSpeech.enabled == true){
						Global.TextToSpeech.enabled = false;
						Global.TextToSpeech.speakIndex = 0;
						Global.TextToSpeech.engine.stop();

						DrawerItem drawerItem = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.TEXT_TO_SPEECH.getNumericType());
						drawerItem.setInfo(Global.activity.getResources().getString(R.string.off));
						Global.RefreshActionDrawer();
					}

					// Java evaluates arguments left to right, so setCurrentPageset runs before
					// pagesets.get reads currentPagesetIndex, and the get sees the index chosen
					// for the target page.
					Global.pageLoader = new PageLoader(Global.currentBook.setCurrentPageset(pageSeekBar.getProgress(), Book.OFFSET.CURRENT_PAGE_INDEX), Book.OFFSET.CURRENT_PAGE_INDEX, Global.currentBook.pagesets.get(Global.currentBook.currentPagesetIndex), Global.readerHtml);
					Global.pageLoader.LoadBookInView();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel),null);
			// Styled after show(), since an AlertDialog's buttons exist only once it is shown.
			Global.setAlertDialogButtonsStyle(builder.show());
		}
		else if(position == Global.ActionDrawerItems.BOOKMARKS.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "BOOKMARKS");}
			});

			final DrawerItem drawerItem = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.BOOKMARKS.getNumericType());

			// The bookmarks row can be disabled; then nothing opens and the timer below is
			// skipped.
			if(drawerItem.isEnabled() == false){
				return;
			}
			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			AlertAdapter adapter = new AlertAdapter(this, buildItemsFromArray(R.array.bookmark_options));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
				@SuppressLint("SimpleDateFormat")
				public void onClick(DialogInterface dialog, int item){
					// Row 0 adds a bookmark, row 1 loads one and row 2 edits or deletes one.
					if(item == 0){ //Bookmark page
						// A page counts as bookmarked when a bookmark has exactly the current
						// character offset.
						if(isCurrentPageBookmarked() == true){
							Global.ShowToast(R.string.page_already_bookmarked, Toast.LENGTH_SHORT);
							return;
						}
						AlertDialog.Builder builder;
						if(Global.nightMode){
							builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
						}else{
							builder = new AlertDialog.Builder(MainActivity.this);
						}
						LayoutInflater pageInflater = (LayoutInflater) MainActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View pageLayout = pageInflater.inflate(R.layout.alertdialog_bookmak_this_page, null);

						// Check if user is in night mode and selected the theme accordingly
						if(Global.nightMode == true){
							pageLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
						}

						final TypefacedTextView bookmarkPageTextView = (TypefacedTextView) pageLayout.findViewById(R.id.BookmarkPageTextView);
						final TypefacedTextView bookmarkDateTextView = (TypefacedTextView) pageLayout.findViewById(R.id.BookmarkDateTextView);
						final TypefacedEditText bookmarkTitleEditText = (TypefacedEditText) pageLayout.findViewById(R.id.BookmarkTitleEditText);

						// The label is the localized page word followed by the number; the save
						// step keeps only its digits.
						bookmarkPageTextView.setText(Global.activity.getString(R.string.page) + Integer.toString(Global.currentBook.currentPage));

						Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						// Date and time of the device when the dialog opens, not when the bookmark
						// is saved.
						String formattedDate = df.format(new Date());//system date

						bookmarkDateTextView.setText(formattedDate);

						builder.setView(pageLayout);

						builder.setNegativeButton(getResources().getString(R.string.cancel), null);
						builder.setPositiveButton(getResources().getString(R.string.bookmark_page), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								Bookmark bookmark = new Bookmark();

								bookmark.charOffset = Global.currentBook.currentOffset;
								bookmark.title = bookmarkTitleEditText.getText().toString();
								bookmark.date = bookmarkDateTextView.getText().toString();
								bookmark.pageNumber = bookmarkPageTextView.getText().toString().replaceAll("[^0-9]", ""); //Delete non-digits from string

								Global.currentBook.bookmarks.add(bookmark);
								Global.dataStore.SaveBooksInfo(null);

								// The row's info text shows the bookmark count, e.g. "3" after the
								// third is added.
								drawerItem.setInfo(Integer.toString(Global.currentBook.bookmarks.size()));

								Global.RefreshActionDrawer();
							}
						});
						AlertDialog alertDlg = builder.create();//creating the dialog instance
						// Asks for the soft keyboard so the title can be typed at once.
						alertDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						alertDlg.show();

						Global.setAlertDialogButtonsStyle(alertDlg);
					}
					else if(item == 1){ //Load bookmark
						// The adapter list is built from currentBook.bookmarks in the same order,
						// so a clicked row index is also the bookmark's index.
						final ArrayList<BookmarkItem> bookmarks = Global.loadItemsFromList(Global.currentBook.bookmarks);
						if(bookmarks == null || bookmarks.size() == 0){
							Global.ShowToast(R.string.no_bookmarks_found, Toast.LENGTH_LONG);
							return;
						}
						AlertDialog.Builder builder;
						if(Global.nightMode){
							builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
						}else{
							builder = new AlertDialog.Builder(MainActivity.this);
						}
						BookmarkAdapter adapter = new BookmarkAdapter(Global.activity, bookmarks);
						builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int item){
								Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Global.readingMenuLayout);

								if(Global.TextToSpeech.enabled){
									Global.TextToSpeech.enabled = false;
									Global.TextToSpeech.speakIndex = 0;
									Global.TextToSpeech.engine.stop();
								}

								// Same left-to-right argument order as the jump dialog, here
								// choosing the page set by the bookmark's character offset.
								Global.pageLoader = new PageLoader(Global.currentBook.setCurrentPageset(Global.currentBook.bookmarks.get(item).charOffset, Book.OFFSET.CURRENT_CHAR_OFFSET), Book.OFFSET.CURRENT_CHAR_OFFSET, Global.currentBook.pagesets.get(Global.currentBook.currentPagesetIndex), Global.readerHtml);
								Global.pageLoader.LoadBookInView();
							}
						});
						builder.show();
					}
					else if(item == 2){ //Delete or edit bookmark
						final ArrayList<BookmarkItem> bookmarks = Global.loadItemsFromList(Global.currentBook.bookmarks);
						if(bookmarks == null || bookmarks.size() == 0){
							Global.ShowToast(R.string.no_bookmarks_found, Toast.LENGTH_LONG);
							return;
						}
						AlertDialog.Builder builder;
						if(Global.nightMode){
							builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
						}else{
							builder = new AlertDialog.Builder(MainActivity.this);
						}
						BookmarkAdapter adapter = new BookmarkAdapter(Global.activity, bookmarks);
						builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
							@SuppressLint("SetTextI18n")
							public void onClick(DialogInterface dialog, final int index){
								AlertDialog.Builder builder;
								if(Global.nightMode){
									builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
								}else{
									builder = new AlertDialog.Builder(MainActivity.this);
								}
								LayoutInflater pageInflater = (LayoutInflater) MainActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View pageLayout = pageInflater.inflate(R.layout.alertdialog_bookmak_this_page, null);

								// Check if user is in night mode and selected the theme accordingly
								if(Global.nightMode == true){
									pageLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
								}

								final TypefacedTextView bookmarkPageTextView = (TypefacedTextView) pageLayout.findViewById(R.id.BookmarkPageTextView);
								final TypefacedTextView bookmarkDateTextView = (TypefacedTextView) pageLayout.findViewById(R.id.BookmarkDateTextView);
								final TypefacedEditText bookmarkTitleEditText = (TypefacedEditText) pageLayout.findViewById(R.id.BookmarkTitleEditText);

								bookmarkPageTextView.setText(Global.activity.getString(R.string.page) + Global.currentBook.bookmarks.get(index).pageNumber);
								bookmarkDateTextView.setText(Global.currentBook.bookmarks.get(index).date);
								bookmarkTitleEditText.setText(Global.currentBook.bookmarks.get(index).title);

								builder.setView(pageLayout);

								builder.setNegativeButton(getResources().getString(R.string.cancel), null);
								builder.setNeutralButton(getResources().getString(R.string.delete_bookmark), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id){//Remove the bookmark
										// Removes by position and saves; the row count text then
										// shows the new size.
										Global.currentBook.bookmarks.remove(index);
										Global.dataStore.SaveBooksInfo(null);

										drawerItem.setInfo(Integer.toString(Global.currentBook.bookmarks.size()));
										Global.RefreshActionDrawer();
									}
								});
								builder.setPositiveButton(getResources().getString(R.string.update_bookmark), new DialogInterface.OnClickListener(){//Save changes
									public void onClick(DialogInterface dialog, int id){
										Global.currentBook.bookmarks.get(index).title = bookmarkTitleEditText.getText().toString();
										// The date and page labels are not editable here, so they
										// are saved as they were shown; only the title can change.
										Global.currentBook.bookmarks.get(index).date = bookmarkDateTextView.getText().toString();
										Global.currentBook.bookmarks.get(index).pageNumber = bookmarkPageTextView.getText().toString().replaceAll("[^0-9]", "");

										Global.dataStore.SaveBooksInfo(null);
									}
								});
								AlertDialog alertDlg = builder.create();//creating the dialog instance
								// Focus goes to the title before show() so the keyboard opens on
								// it.
								bookmarkTitleEditText.requestFocus();
								alertDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
								alertDlg.show();
								Global.setAlertDialogButtonsStyle(alertDlg);
							}
						});
						builder.show();
					}
				}
			});
			builder.show();
		}
		else if(position == Global.ActionDrawerItems.BOOK_DESCRIPTION.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "BOOK_DESCRIPTION");}
			});

			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			LayoutInflater pageInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pageLayout = pageInflater.inflate(R.layout.alertdialog_fragment_book_description, null);

			// Each field is filled only when its value is non-empty; otherwise the layout's own
			// text stays.
			final TypefacedTextView titleTextView = (TypefacedTextView) pageLayout.findViewById(R.id.TitleTextView);
			final TypefacedTextView authorTextView = (TypefacedTextView) pageLayout.findViewById(R.id.AuthorTextView);
			final TypefacedTextView issueDateTextView = (TypefacedTextView) pageLayout.findViewById(R.id.IssueDateTextView);
			final TypefacedTextView descriptionTextView = (TypefacedTextView) pageLayout.findViewById(R.id.DescriptionTextView);
			final TypefacedTextView subjectTextView = (TypefacedTextView) pageLayout.findViewById(R.id.SubjectTextView);
			final TypefacedTextView publisherTextView = (TypefacedTextView) pageLayout.findViewById(R.id.PublisherTextView);			
			ImageView bookCover = (ImageView) pageLayout.findViewById(R.id.CoverImageView);
			if(Global.currentBook.cover != null){
				// The cover is one third of the screen width with height wrapping; e.g. 1080 px
				// wide gives 360 px.
				bookCover.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels / 3;
				bookCover.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				bookCover.setImageBitmap(Global.currentBook.cover);
			}
			if(Global.currentBook.metaTitle != null && Global.currentBook.metaTitle.length() != 0){
				titleTextView.setText(Global.currentBook.metaTitle);
			}
			if(Global.currentBook.author != null && Global.currentBook.author.length() != 0){
				authorTextView.setText(Global.currentBook.author);
			}
			if(Global.currentBook.issueDate != null && Global.currentBook.issueDate.length() != 0){
				issueDateTextView.setText(Global.currentBook.issueDate);
			}
			if(Global.currentBook.publisher != null && Global.currentBook.publisher.length() != 0){
				publisherTextView.setText(Global.currentBook.publisher);
			}
			if(Global.currentBook.description != null && Global.currentBook.description.length() != 0){
				descriptionTextView.setText(Global.currentBook.description);
			}
			if(Global.currentBook.subjects != null && Global.currentBook.subjects.size() != 0){
				// One subject per line
				String subjectText = "";
				for(int i = 0; i < Global.currentBook.subjects.size(); i++){
					subjectText += (Global.currentBook.subjects.get(i) + "\n");
				}
				// Drops the trailing newline; e.g. subjects A and B give "A\nB\n" and then "A\nB".
				subjectText = subjectText.substring(0, subjectText.lastIndexOf("\n"));
				subjectTextView.setText(subjectText);
			}

			// Check if user is in night mode and selected the theme accordingly
			if(Global.nightMode == true){
				pageLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
			}

			builder.setView(pageLayout);
			builder.setNegativeButton(getResources().getString(R.string.close), null);

			Global.setAlertDialogButtonsStyle(builder.show());
		}
		else if(position == Global.ActionDrawerItems.SCREEN_BRIGHTNESS.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "SCREEN_BRIGHTNESS");}
			});

			final DrawerItem drawerItem = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.SCREEN_BRIGHTNESS.getNumericType());
			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			LayoutInflater brightnessInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View brightnessLayout = brightnessInflater.inflate(R.layout.alertdialog_fragment_screen_brightness, null);

			SeekBar screenBrightnessSeekBar = (SeekBar) brightnessLayout.findViewById(R.id.ScreenBrightnessSeekBar);
			// Check if user is in night mode and selected the theme accordingly
			if(Global.nightMode == true){
				brightnessLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
			}
			// Brightness runs from 0 to 100. Each change is applied at once and the row shows it,
			// e.g. "40%".
			screenBrightnessSeekBar.setMax(100);
			screenBrightnessSeekBar.setProgress(BrightnessController.getInstance().getScreenBrightness());
			builder.setView(brightnessLayout);
			screenBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onStopTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
					BrightnessController.getInstance().setScreenBrightness(progress);

					drawerItem.setInfo(progress + "%");
					Global.RefreshActionDrawer();
				}
			});

			Global.setAlertDialogButtonsStyle(builder.show());
		}
		else if(position == Global.ActionDrawerItems.FONT_SIZE.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "FONT_SIZE");}
			});

			final DrawerItem drawerItem = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_SIZE.getNumericType());
			AlertDialog.Builder builder;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			LayoutInflater fontInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View fontLayout = fontInflater.inflate(R.layout.alertdialog_fragment_font_size, null);

			// Check if user is in night mode and selected the theme accordingly
			if(Global.nightMode == true){
				fontLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
			}
			final SeekBar fontSizeSeekBar = (SeekBar) fontLayout.findViewById(R.id.FontSizeSeekBar);
			ImageButton backImageButton = (ImageButton) fontLayout.findViewById(R.id.BackImageButton);
			ImageButton forwardImageButton = (ImageButton) fontLayout.findViewById(R.id.ForwardImageButton);
			final TypefacedTextView fontSizeTextView = (TypefacedTextView) fontLayout.findViewById(R.id.FontSizeTextView);
			// The seek bar counts from the minimum font size
			fontSizeSeekBar.setMax(Global.maxFontSize - Global.minFontSize);
			// The bar's value is offset by the minimum size. Example: with minFontSize 10 and
			// maxFontSize 40 the bar runs 0 to 30, and a font size of 16 starts at 6.
			fontSizeSeekBar.setProgress(Global.app.page.text.fontSize - Global.minFontSize);
			fontSizeTextView.setText(Integer.toString(Global.app.page.text.fontSize)+"px");
			builder.setView(fontLayout);
			fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// The size is read from the bar, which matches the progress argument, and sent
					// to the page only as a preview; nothing is saved until the positive button.
					int progress1 = fontSizeSeekBar.getProgress();
					fontSizeTextView.setText(Integer.toString(Global.minFontSize + progress1)+"px");
					Global.webView.loadUrl("javascript:" + "SetFontSize("+ (Global.minFontSize + progress1) +")");
				}
			});

			backImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int progress = fontSizeSeekBar.getProgress();
					// Stops at 0, the minimum size, and sends the preview to the page.
					if(progress != 0){
						fontSizeSeekBar.setProgress(--progress);
						fontSizeTextView.setText(Integer.toString(Global.minFontSize + progress) + "px");
						Global.webView.loadUrl("javascript:" + "SetFontSize(" + (Global.minFontSize + progress) + ")");
					}
				}
			});

			forwardImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int progress = fontSizeSeekBar.getProgress();
					// Stops at the maximum size.
					if(progress != (Global.maxFontSize - Global.minFontSize)) {
						fontSizeSeekBar.setProgress(++progress);
						fontSizeTextView.setText(Integer.toString(Global.minFontSize + progress) + "px");
						Global.webView.loadUrl("javascript:" + "SetFontSize(" + (Global.minFontSize + progress) + ")");
					}
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling puts the saved size back in the page, undoing the preview.
					Global.webView.loadUrl("javascript:" + "SetFontSize(" + Global.app.page.text.fontSize + ")");
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// The cancel button undoes the preview the same way.
					Global.webView.loadUrl("javascript:" + "SetFontSize(" + Global.app.page.text.fontSize + ")");
				}
			});

			builder.setPositiveButton(getResources().getString(R.string.set_font_size), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// Nothing happens unless the size changed. A change saves the new size, stops
					// reading aloud, reloads the HTML, clears the cached chapters and page sets,
					// and parses the book again so the pages are recomputed at the new size.
					if(Global.app.page.text.fontSize != (Global.minFontSize + fontSizeSeekBar.getProgress())){
						Global.app.page.text.fontSize = Global.minFontSize + fontSizeSeekBar.getProgress();

						//disabling TextToSpeech
						if(Global.TextToSpeech.enabled){
							Global.TextToSpeech.enabled = false;
							Global.TextToSpeech.speakIndex = 0;

							Global.TextToSpeech.engine.stop();

							Global.webView.loadUrl("javascript:" + "textToSpeech=false;");
						}

						reloadWebContent();

						Global.ShowToast(R.string.reloading_book, Toast.LENGTH_SHORT);

						Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Global.readingMenuLayout);

						// The chapters are paged again with the new font size
						Global.dataStore.ClearBooksChapters(null,null);

						Global.dataStore.SaveSettingsInfo(null);
						Global.currentBook.pagesets.clear();

						File file = new File(Global.currentBook.path);
						// The book is parsed from the local file when it exists, otherwise through
						// the Dropbox path type.
						if(file.exists()){
							Global.currentEPub = new ePub((ePub.EPubListener)Global.activity, Global.currentBook.path, Sync.PATH_TYPE.LOCAL);
						}else{
							Global.currentEPub = new ePub((ePub.EPubListener)Global.activity, Global.currentBook.path, Sync.PATH_TYPE.DROPBOX);
						}
						Global.currentEPub.LoadBook();
						drawerItem.setInfo(Integer.toString(Global.app.page.text.fontSize));
						Global.RefreshActionDrawer();
					}
				}
			});

			Global.setAlertDialogButtonsStyle(builder.show());
		}
		else if(position == Global.ActionDrawerItems.FONT_COLOR.getNumericType()){
			Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
				{put("ACTION_DRAWER", "FONT_COLOR");}
			});

			Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_COLOR.getNumericType());
			final SeekBar fontColorSeekBar;
			final TypefacedTextView fontColorTextView;
			AlertDialog.Builder builder;
			ImageButton blackTintImageButton;
			ImageButton whiteTintImageButton;
			if(Global.nightMode){
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}else{
				builder = new AlertDialog.Builder(this);
			}
			LayoutInflater fontInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View fontLayout = fontInflater.inflate(R.layout.alertdialog_fragment_font_color, null);

			// Check if user is in night mode and selected the theme accordingly
			if(Global.nightMode == true){
				fontLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
			}

			fontColorSeekBar = (SeekBar) fontLayout.findViewById(R.id.fontColorSeekBar);
			fontColorTextView = (TypefacedTextView) fontLayout.findViewById(R.id.fontColorTextView);
			blackTintImageButton = (ImageButton) fontLayout.findViewById(R.id.blackTintImageView);
			whiteTintImageButton = (ImageButton) fontLayout.findViewById(R.id.whiteTintImageView);
			// The font colour is one value from 0 to 255, kept separately for day and night; the
			// bar starts from the value of the current mode.
			fontColorSeekBar.setMax(255);
			//Night mode keeps its own font color
			if(Global.nightMode == true){
				fontColorSeekBar.setProgress(Global.app.page.text.fontColor.night);
				fontColorTextView.setText(String.valueOf(Global.app.page.text.fontColor.night));
				fontColorTextView.setContentDescription(getResources().getString(R.string.content_description_font_color) + " " + Global.app.page.text.fontColor.night);
			}
			else{
				fontColorSeekBar.setProgress(Global.app.page.text.fontColor.day);
				fontColorTextView.setText(String.valueOf(Global.app.page.text.fontColor.day));
				fontColorTextView.setContentDescription(getResources().getString(R.string.content_description_font_color) + " " + Global.app.page.text.fontColor.day);
			}

			builder.setView(fontLayout);

			// Taps step by 1 and long presses by 5. The long-press handlers return true, which
			// consumes the event so the tap handler does not also fire.
			blackTintImageButton.setOnClickListener((View v) -> { decrementFontColor(fontColorSeekBar, v); });
			whiteTintImageButton.setOnClickListener((View v) -> { incrementFontColor(fontColorSeekBar, v); });

			blackTintImageButton.setOnLongClickListener((View v) -> { return decrementFontColorFast(fontColorSeekBar, v); });
			whiteTintImageButton.setOnLongClickListener((View v) -> { return incrementFontColorFast(fontColorSeekBar, v); });

			fontColorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onStopTrackingTouch(SeekBar seekBar){

					// Saved when the finger lifts; onProgressChanged below previews every change,
					// including ones made by the buttons.
					saveFontColor(fontColorSeekBar.getProgress());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
					Global.webView.loadUrl("javascript:" + "setFontColor(" + progress + ")");

					fontColorTextView.setText(String.valueOf(progress));
					fontColorTextView.setContentDescription(getResources().getString(R.string.content_description_font_color) + " " + progress);
				}
			});

			Global.setAlertDialogButtonsStyle(builder.show());
		}

		scheduleTimerTask(1000);
	}

	// Switches night mode on or off
	private void toggleNightMode() {
		// Flips Global.nightMode, then switches the root background, calls the page script with
		// that mode's font colour and sets the WebView background. It updates the night-mode and
		// font-colour rows to match, then refreshes both drawers.
		if(Global.nightMode){
			//Removing night mode
			DrawerItem drawerItem = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.NIGHT_MODE.getNumericType());
			Global.nightMode = false;
			findViewById(R.id.drawer_layout).getRootView().setBackground(getResources().getDrawable(R.drawable.bg_gradient));
			Global.webView.loadUrl("javascript:" + "resetNightMode(" + Global.app.page.text.fontColor.day + ")");
			// Opaque white; the night branch sets opaque black.
			Global.webView.setBackgroundColor(0xFFFFFFFF);
			drawerItem.setInfo(Global.activity.getResources().getString(R.string.off));
			//Update the Font Color text
			Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_COLOR.getNumericType()).setInfo(String.valueOf(Global.app.page.text.fontColor.day));
		}
		else{
			//Enabling night mode
			DrawerItem drawerItem = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.NIGHT_MODE.getNumericType());
			Global.nightMode = true;
			findViewById(R.id.drawer_layout).getRootView().setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
			Global.webView.loadUrl("javascript:" + "setNightMode(" + Global.app.page.text.fontColor.night + ")");
			Global.webView.setBackgroundColor(0xFF000000);
			drawerItem.setInfo(Global.activity.getResources().getString(R.string.on));
			//Update the Font Color text
			Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_COLOR.getNumericType()).setInfo(String.valueOf(Global.app.page.text.fontColor.night));
		}
		//Refresh
		Global.RefreshActionDrawer(true);
		Global.RefreshMenuDrawer(true);
	}

	private void decrementFontColor(final SeekBar fontColorSeekBar, View v) {
		// SeekBar.setProgress clamps to 0..max, so the value read back is already in range when it
		// is saved.
		fontColorSeekBar.setProgress(fontColorSeekBar.getProgress() - 1);
		saveFontColor(fontColorSeekBar.getProgress());
	}

	private void incrementFontColor(final SeekBar fontColorSeekBar, View v) {
		fontColorSeekBar.setProgress(fontColorSeekBar.getProgress() + 1);
		saveFontColor(fontColorSeekBar.getProgress());
	}

	private boolean decrementFontColorFast(final SeekBar fontColorSeekBar, View v) {
		// A long press steps by 5; at 3 the bar clamps to 0.
		fontColorSeekBar.setProgress(fontColorSeekBar.getProgress() - 5);
		saveFontColor(fontColorSeekBar.getProgress());
		return true;
	}

	private boolean incrementFontColorFast(final SeekBar fontColorSeekBar, View v) {
		fontColorSeekBar.setProgress(fontColorSeekBar.getProgress() + 5);
		saveFontColor(fontColorSeekBar.getProgress());
		return true;
	}

	/**
	 * Clamps to 0..255, e.g. 260 becomes 255 and -3 becomes 0, then stores it for the current mode
	 * and saves the settings.
	 */
	void saveFontColor(int fontColor){
		if(fontColor > 255){
			fontColor = 255;
		}
		else if(fontColor < 0){
			fontColor = 0;
		}
		//The font color (0-255) is kept separately for night mode
		if(Global.nightMode ==true){
			Global.app.page.text.fontColor.night = fontColor;
		}
		else{
			Global.app.page.text.fontColor.day = fontColor;
		}

		Global.dataStore.SaveSettingsInfo(null);
	}

	/**
	 * Linear scan for a bookmark whose character offset equals the current one; false when there
	 * is no book or the list is null or empty.
	 */
	boolean isCurrentPageBookmarked(){
		if(Global.currentBook != null && Global.currentBook.bookmarks != null && Global.currentBook.bookmarks.size() != 0){
			for(int i = 0; i < Global.currentBook.bookmarks.size(); i++){
				if(Global.currentBook.bookmarks.get(i).charOffset == Global.currentBook.currentOffset){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onStart(){
		// Each start creates the tracker if needed, registers the connectivity receiver, makes the
		// syncing animation swallow touches, creates and starts sync once per process and binds
		// the reminder service.
		super.onStart();
		initAnalytics();
		//Register connectivity broadcast receiver
		registerConnectivityReceiver();
		WebView syncingWebView = (WebView)findViewById(R.id.syncingWebView);
		// The syncing animation consumes all touches
		syncingWebView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				return true;
			}
		});

		// Created once per process; later starts come from the connectivity receiver. A failure is
		// printed, and the field stays null.
		if(Global.synchronizer == null){
			try{
				Global.synchronizer = new Sync("/BOOKS", "/DB", getFilesDir().getPath() + "/db", (RelativeLayout)findViewById(R.id.syncingGifContainer), this);
				Global.synchronizer.start();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		// bindService returns true when the bind was requested; onStop unbinds only in that case.
		serviceBound = bindService(new Intent(this, IsTimeToReadNotification.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/************************************
	 * *********** METHODS ************* *
	 * *********************************
	 */

	private ArrayList<TextItem> buildItemsFromArray(int id){
		String[] itemNames = getResources().getStringArray(id);

		ArrayList<TextItem> items = new ArrayList<TextItem>();
		for(int i = 0; i < itemNames.length; i++){
			items.add(new TextItem(itemNames[i]));
		}
		return items;
	}
	/**
	 * Exactly Global.TRANSITIONS.Size() items are built, so extra array entries are ignored and a
	 * shorter array throws; row positions then match the TRANSITIONS numbers.
	 */
	private ArrayList<TextItem> buildTransitionItems(int id){
		String[] itemNames = getResources().getStringArray(id);

		ArrayList<TextItem> items = new ArrayList<TextItem>();
		for(int i = 0; i < Global.TRANSITIONS.Size(); i++){
			items.add(new TextItem(itemNames[i]));
		}
		return items;
	}
	private void registerConnectivityReceiver(){
		connectivityReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

				// A null NetworkInfo means no active network, so nothing runs.
				if(networkInfo != null){
					//sync on any network when mobile data is allowed
					if(Global.app.sync.allowMobileData == true){
						if(Global.synchronizer != null){
							Global.synchronizer.start();
						}
					}
					//otherwise sync only on non-mobile networks
					else if(networkInfo.getType() != ConnectivityManager.TYPE_MOBILE){
						if(Global.synchronizer != null){
							Global.synchronizer.start();
						}
					}

					//check if gamify settings is enabled
					if(Global.app.gamify.enabled != false){
						// Game services sign-in is retried whenever a network appears and gamify
						// is on.
						GameServices.authenticateUser();
					}
				}
			}
		};
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	private void requestStoragePermission(){
		// Runtime permissions exist only from API 23, so older devices skip the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};

            if (!MainActivity.hasPermissions(this, perms)) {
                ActivityCompat.requestPermissions(this, perms, permissionRequestCode);
            }
        }
	}
	
	/**
	 * Returns false at the first permission not granted. It returns true below API 23, when
	 * context or perms is null, or when every permission is granted.
	 */
	private static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && perms != null) {
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

	private void onRateAppClicked(DialogInterface dialog, int which){
		Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>(){
			{put("RATE_APP_DLG", "RATE_APP");}
		});
		// rated is set and saved before the store opens, so onCreate stops showing the prompt.
		Global.app.rated = true;
		Global.dataStore.SaveSettingsInfo(null);
		//Rate app intent
		try{
		    // Store app first; the web page is the fallback when no store app handles the URI.
		    Uri uri = Uri.parse("market://details?id=com.example.reader");
		    startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    overridePendingTransition(R.anim.open_next, R.anim.close_main);
		} catch (ActivityNotFoundException e) {
		    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.reader");
		    startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		pendingAchievement = true;
	}

	void checkForAppUpdate(){
		//Update the app from the store
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		// Checks for app updates.
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> {// Start an update.
                startInAppUpdate(appUpdateManager, updateInfo);
		});
	}

	private void startInAppUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo updateInfo){
		// Proceeds only when an update is available and the flexible (background download) type is
		// allowed.
		if(updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
			&& updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
				// Start a non-blocking update, the user is asked to install once it is downloaded
            appUpdateManager.registerListener(new InstallStateUpdatedListener(){
				@Override
				public void onStateUpdate(InstallState installState){
                	if (installState.installStatus() == InstallStatus.DOWNLOADED) {
						// The listener removes itself when the download finishes, so the install
						// dialog is shown once. It is registered before the flow starts, so the
						// DOWNLOADED state is not missed.
						appUpdateManager.unregisterListener(this);
						android.app.AlertDialog.Builder builder;
						if(Global.nightMode){
							builder = new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
						}else{
							builder = new android.app.AlertDialog.Builder(MainActivity.this);
						}
						LayoutInflater pageInflater = (LayoutInflater) MainActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View pageLayout = pageInflater.inflate(R.layout.alertdialog_fragment_install_new_version, null);
						if(Global.nightMode){
							pageLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
						}
						builder.setView(pageLayout);
						// Not cancelable, so the dialog stays until Install is pressed.
						builder.setCancelable(false);
						builder.setPositiveButton(getResources().getString(R.string.install), (dialog, which) -> {
							completeInstall(appUpdateManager, dialog, which);
						});
						android.app.AlertDialog dlg = builder.show();
						Global.setAlertDialogButtonsStyle(dlg);
					}
				}
			});
			try{
				// Starts the flexible flow; a SendIntentException is only printed.
				appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE, this, updateRequestCode);
			}
			catch(IntentSender.SendIntentException e){
				e.printStackTrace();
			}
		}
	}

	private void completeInstall(AppUpdateManager appUpdateManager, DialogInterface dialog, int which){
		Analytics.getInstance(this).logEvent("select_content", new HashMap<String, String>() {
			{
				put("NEW_VERSION_INSTALL", "INSTALL");
			}
		});
		// Installs the downloaded update; Play Core then restarts the app.
		appUpdateManager.completeUpdate();
	}

	/**
	 * Not cancelable, so the user must choose rate now or later. Later only closes the dialog, and
	 * rated stays false.
	 */
	void showRateDialog(){
		android.app.AlertDialog.Builder builder;
		if(Global.nightMode){
			builder = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK);
		}else{
			builder = new android.app.AlertDialog.Builder(this);
		}
		LayoutInflater pageInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pageLayout = pageInflater.inflate(R.layout.alertdialog_fragment_rate_app, null);
		if(Global.nightMode){
			pageLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
		}
		builder.setView(pageLayout);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.rate_now), (dialog, which) -> {
			onRateAppClicked(dialog, which);
		});
		builder.setNeutralButton(getResources().getString(R.string.rate_later), null);
		android.app.AlertDialog dlg = builder.show();
		Global.setAlertDialogButtonsStyle(dlg);
	}

	/**
	 * Picks the first screen. A non-restored start can override it with the intent's "fragment"
	 * extra. The tutorial locks the app menu until it has been shown. The library screen becomes
	 * the read screen when restoring the last book is on and its UID is found. The read screen
	 * takes a new path from "bookPath".
	 */
	void loadStartFragment(boolean restored){
		ActionBar actionBar = getActionBar();
		// -1 means no screen yet and maps to the library.
		int fragmentNb = Global.CurrentFragmentNb != -1 ? Global.CurrentFragmentNb : Global.FRAGMENTS.MY_LIBRARY.getNumericType();
		//Get intent
		Intent intent = getIntent();

		if(restored == false){
			fragmentNb = intent.getIntExtra("fragment", fragmentNb);
		}
		if(fragmentNb == Global.FRAGMENTS.TUTORIAL.getNumericType()){
			// The app menu stays locked until the tutorial is completed
			if(Global.app.tutorial.shown == false){
				// The menu stays locked and the home button is disabled until
				// Global.app.tutorial.shown becomes true.
				Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Global.appMenuList);
				actionBar.setHomeButtonEnabled(false);
			}
		}
		else if(fragmentNb == Global.FRAGMENTS.MY_LIBRARY.getNumericType()){
			// Reopen the last read book if enabled
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			// Activity-private preferences; an empty default means no last book, so the library
			// opens.
			String lastBookUID = preferences.getString("lastBookUID", "");
			if(Global.app.lastbook.restored && lastBookUID.length() != 0){
				// The first <book> element in the books document whose uid attribute matches; when
				// none is found the library opens.
				Element book = Global.booksDocument.select("book[uid=" + lastBookUID + "]").first();
				if(book != null){
					fragmentNb = Global.FRAGMENTS.READ.getNumericType();

					// Path, ids and title are copied from the element's attributes into the shared
					// current book before the read screen loads.
					Global.currentBook.path = book.attr("path");
					Global.currentBook.id = book.attr("id");
					Global.currentBook.uid = book.attr("uid");
					Global.currentBook.title = book.attr("title");
				}
			}
		}
		else if(fragmentNb == Global.FRAGMENTS.READ.getNumericType()){
			//Load another book if one was passed in the intent
			String input = intent.getStringExtra("bookPath");
			if(input != null && input.length() != 0){
				// The book is cleared only when the path differs, so reopening the same book keeps
				// its state.
				if(Global.currentBook.path.compareTo(input) != 0){
					Global.currentBook.Clear();
					Global.currentBook.path = input;
				}
			}
		}
		// Every branch ends here with the chosen screen number.
		Global.LoadFragmentInView(fragmentNb);
	}

	/**
	 * Sleeps the given milliseconds; an interrupt is printed and ends the sleep early.
	 */
	void sleepQuietly(long miliseconds) {
		try {
			Thread.sleep(miliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes a file directly under the files folder if it exists; the result of delete is
	 * ignored.
	 */
	private void deleteCacheFile(String fileName){
		File file = new File(getFilesDir().getPath() + "/" + fileName);
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * The new thread only posts work back to the UI thread, so the page is blanked there. The
	 * read-screen check runs when the post executes, not when the method is called.
	 */
	void clearWebView(){
		try{
			new Thread(){
				public void run(){
					try{
						Global.activity.runOnUiThread(new Runnable(){
							public void run(){
								if(isReadFragmentShowing()){//only if the read fragment is opened
									Global.webView.loadUrl("about:blank");
								}
							}
						});
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the reader HTML on the UI thread while the read screen is showing. In night mode the
	 * empty <style></style> tag is replaced with black-background rules, so the HTML must contain
	 * that exact tag for the styles to appear.
	 */
	void reloadWebContent(){
		try{
			new Thread(){
				public void run(){
					try{
						Global.activity.runOnUiThread(new Runnable(){
							public void run(){
								if(isReadFragmentShowing()){//only if the read fragment is opened
									String htmlContent;
									//In night mode the page is set to black background
									if(Global.nightMode == true){
										Global.webView.setBackgroundColor(0xFF000000);
										htmlContent = Global.readerHtml.replace("<style></style>", "<style>.pt-page-1{background-color:rgb(0, 0, 0);box-shadow:none;}body{color: rgb(213, 211, 211);background-color: rgb(0, 0, 0);}</style>");
									}
									else{
										htmlContent = Global.readerHtml;
									}
									// The base URL makes relative resources in the HTML resolve
									// under the www folder.
									Global.webView.loadDataWithBaseURL(Global.baseUrl, htmlContent, "text/html", "utf-8", null);
								}
							}
						});
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Called from onStop; it relies on onStart having registered the receiver, since unregistering
	 * an unknown receiver throws IllegalArgumentException.
	 */
	private void unregisterConnectivityReceiver(){
		unregisterReceiver(connectivityReceiver);
	}

	/**
	 * True only when the WebView exists and the read screen is current.
	 */
	boolean isReadFragmentShowing(){
		return (Global.webView != null && Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType());
	}
}
