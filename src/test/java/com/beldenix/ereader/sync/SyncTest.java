/*
 * Runs Dropbox sync end to end against DropboxApiServer, which serves the API from a temporary
 * folder. Tests can therefore read and change the remote files directly. Each test starts the app
 * and links an account through Settings with mobile data allowed. It then waits on three things:
 * remote files, the first-sync flags, and Global.synchronizer's per-document syncing state. Remote
 * DB documents are DES-encrypted and Base64-encoded with Global.syncKey. des reverses this for
 * checks, and applies it to documents written as another device would write them. Method names
 * found in thread stacks tell when the long-poll watcher is running.
 */
package com.beldenix.ereader.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.ereader.AppRunner;
import com.beldenix.ereader.EpubMaker;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TutorialController;
import com.beldenix.ereader.fragments.MyLibraryFragment;
import com.beldenix.ereader.fragments.ReadFragment;
import com.beldenix.ereader.listItem.LibraryItem;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import com.sun.net.httpserver.HttpExchange;

import dropboxapi.DropboxApiServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Dropbox sync from the app's start, against the replacement API server over a temporary folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SyncTest
{
	/**
	 * Holds the remote folder, which is removed after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	DropboxApiServer server;
	File remote;
	File db;
	FragmentActivity main;

	@Before
	public void setUp() throws Exception
	{
		remote = tmp.newFolder("dropbox");
		// Built with port 0. The port actually in use is read from server.port() when the app's
		// API URL is set.
		server = new DropboxApiServer(remote, 0);
		db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "db");
		// Made before the start, so tests can place XML files in it first.
		db.mkdirs();
	}

	@After
	public void tearDown()
	{
		// The synchronizer is null if a test failed before linking. Stopping it before the server
		// ends its threads first.
		if(Global.synchronizer != null) Global.synchronizer.stop();
		server.stop();
	}

	static Field field(Class<?> c, String name) throws Exception
	{
		// Reflection hands the test the synchronizer's private client, so uploads can be made the
		// way another device would make them.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static String des(String text, int mode) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES");
		// DESKeySpec takes the first 8 bytes of the key's bytes. The DES transformation uses the
		// provider's default mode and padding, which must match the app's.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(Global.syncKey.getBytes())));
		// Decrypting turns Base64 text into UTF-8 text. Encrypting turns UTF-8 text into Base64
		// text with no line breaks.
		return mode == Cipher.DECRYPT_MODE ? new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8")
				: Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	String remoteDoc(String name) throws Exception
	{
		// Reads a document from the remote DB folder and decrypts it. It throws if the file is
		// missing.
		return des(new String(Files.readAllBytes(new File(remote, "DB/" + name).toPath()), "UTF-8"), Cipher.DECRYPT_MODE);
	}

	/** The app's first start, past the tutorial (then, with a book, its start from another app that adds the book to the library);
	 *  then Settings › Sync: mobile data allowed, "Sync with Dropbox" tapped, and back from the sign-in. */
	void startAndLink(File book) throws Exception
	{
		main = AppRunner.start(null);
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		// An unlocked app drawer and a visible library button together show that the tutorial is
		// over.
		AppRunner.waitFor(() -> Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == 0 && Global.goToLibraryButton.getVisibility() == View.VISIBLE, 10000);
		if(book != null){
			// A second start with a file path acts as opening the book from another app. The
			// dialog that follows offers to add the book.
			main = AppRunner.start(book.getPath());
			AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "Add this book to your library?"
			// Waits for the book in the collections and for the reader's statistics, so the book
			// is in the library before linking.
			AppRunner.waitFor(() -> Global.collections.select("book").size() != 0 && ReadFragment.statistics != null, 10000);
		}
		// Points the client at the local server before the sync screen opens, so linking talks to
		// it.
		Global.app.sync.apiUrl = "http://127.0.0.1:" + server.port() + "/";
		openSyncSettings();
		((CheckBox)main.findViewById(R.id.dropboxSyncWiFiOnlyCheckBox)).setChecked(false);
		assertTrue(Global.app.sync.allowMobileData);
		main.findViewById(R.id.dropboxSyncCheckBox).performClick();
		// Ticking the box starts a sign-in, and the resume that follows completes the link.
		assertTrue(Global.synchronizer.pendingAddAccount());
		AppRunner.mainController.pause().resume();	// back from the sign-in
		assertTrue(Global.synchronizer.isAccountLinked());
	}

	void openSyncSettings() throws Exception
	{
		Global.LoadFragmentInView(Global.FRAGMENTS.SETTINGS.getNumericType());
		// Settings load through a fragment change, so the test waits for the pager. Page 0 is the
		// sync page.
		AppRunner.waitFor(() -> main.findViewById(R.id.settingsViewPager) != null, 10000);
		((ViewPager)main.findViewById(R.id.settingsViewPager)).setCurrentItem(0);
		AppRunner.waitFor(() -> main.findViewById(R.id.dropboxSyncCheckBox) != null, 10000);
	}

	/** Device A: links with its book (in its app folder) and a highlight, and waits until the first sync is over (all up, first-sync flags cleared). */
	File startLinkAndSync() throws Exception
	{
		// The book is placed in the books folder beside db under the app's files.
		File book = EpubMaker.make(new File(db.getParentFile(), "books/Alpha.epub"), "Alpha", "Ann", "Hello sync.");
		// The highlight id h1 is the marker that is later looked for in the remote documents.
		Files.write(new File(db, "Highlights.xml").toPath(), "<highlights><highlight id=\"h1\" bookpath=\"Alpha\" text=\"Hello\"></highlight></highlights>".getBytes("UTF-8"));
		startAndLink(book);
		// The first sync counts as done when the uploaded book matches byte for byte and the
		// document later checked for h1 exists.
		waitForFirstSync(() -> same(book, new File(remote, "BOOKS/Alpha.epub")) && new File(remote, "DB/RBURWDCKOL").exists());
		return book;
	}

	void waitForFirstSync(BooleanSupplier remoteHasAll) throws Exception
	{
		// All of these must hold at once, within 20 s: remote content present, both first-sync
		// flags clear, no document type syncing, and the data store idle.
		AppRunner.waitFor(() -> remoteHasAll.getAsBoolean() && !Global.app.sync.lastSyncInfo.enabled && !Global.app.sync.pendingSyncInfo.enabled
				&& !Global.synchronizer.syncing(Sync.DOC_TYPE.COLLECTIONS) && !Global.synchronizer.syncing(Sync.DOC_TYPE.BOOKS)
				&& !Global.synchronizer.syncing(Sync.DOC_TYPE.HIGHLIGHTS) && !Global.dataStore.threadResourcesLocked(), 20000);
	}

	static boolean same(File a, File b)
	{
		// Missing or unreadable files count as different, so the check can serve as a wait
		// condition.
		try { return Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath())); } catch(Exception e) { return false; }
	}

	public static int row(ListView list, String title)
	{
		// Returns -1 when there is no adapter or no title matches. The adapter's items must be
		// LibraryItem.
		for(int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if(((LibraryItem)list.getAdapter().getItem(i)).getTitle().equals(title)) return i;
		return -1;
	}

	@Test
	public void firstSyncUploadsThenRemoteChangeComesBack() throws Exception
	{
		File book = startLinkAndSync();
		// The library holds one book, and its uid must appear in two of the remote documents.
		String uid = Global.collections.select("book").attr("uid");
		assertTrue(remoteDoc("SOHIDFGGLD").contains("uid=\"" + uid + "\""));
		assertTrue(remoteDoc("HJHKIHJKKH").contains("uid=\"" + uid + "\""));
		assertTrue(remoteDoc("RBURWDCKOL").contains("h1"));

		// another device adds a collection; the watcher hears of it and the library shows it
		Global.LoadFragmentInView(Global.FRAGMENTS.MY_LIBRARY.getNumericType());
		AppRunner.waitFor(() -> Global.currentFragment instanceof MyLibraryFragment && Global.currentFragment.isResumed(), 10000);
		otherDeviceAdds("1", "Shelf");
		// The new collection reached the local Collections.xml, found by its uid.
		assertTrue(new String(Files.readAllBytes(new File(db, "Collections.xml").toPath()), "UTF-8").contains("u-Shelf"));

		// the network drops and comes back: the app watches again, and the next change of another device comes back too
		int port = server.port();
		// Stopping the server breaks the open long poll. The wait ends when no thread is in
		// pollLongpoll.
		server.stop();
		AppRunner.waitFor(() -> !inStack("pollLongpoll"), 20000);
		// The same port is reused, so the app's API URL reaches the new server.
		server = new DropboxApiServer(remote, port);
		// A connectivity broadcast makes the app start watching again.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		otherDeviceAdds("2", "Desk");
	}

	static boolean inStack(String method)
	{
		// Searches the stack of every live thread for the method name.
		return Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains(method));
	}

	/** Once the app is watching, another device adds a collection; My Library shows it. */
	void otherDeviceAdds(String id, String title) throws Exception
	{
		// The change is made only once a thread is in listFolderLongpoll, so the watcher sees it
		// as new.
		AppRunner.waitFor(() -> inStack("listFolderLongpoll"), 20000);
		// The version is set a minute ahead of now, so the remote document is newer than the local
		// one. The new collection goes before the root's closing tag.
		String changed = remoteDoc("SOHIDFGGLD").replaceFirst("version=\"\\d+\"", "version=\"" + (System.currentTimeMillis() + 60000) + "\"")
				.replaceFirst("</collection>\\s*$", "<collection id=\"0:" + id + "\" uid=\"u-" + title + "\" title=\"" + title + "\"></collection></collection>");
		DbxClientV2 other = (DbxClientV2)field(Sync.class, "dbxClient").get(Global.synchronizer);
		// Uploaded with OVERWRITE and encrypted like the app's own documents.
		other.files().uploadBuilder("/DB/SOHIDFGGLD").withMode(WriteMode.OVERWRITE).uploadAndFinish(new ByteArrayInputStream(des(changed, Cipher.ENCRYPT_MODE).getBytes("UTF-8")));
		AppRunner.waitFor(() -> AppRunner.texts(main.getWindow().getDecorView()).contains(title), 20000);
	}

	@Test
	public void newDeviceWithNothingSavedGetsTheLibraryOfAnotherAndOpensItsBook() throws Exception
	{
		byte[] epub = Files.readAllBytes(startLinkAndSync().toPath());   // device A
		String uid = Global.collections.select("book").attr("uid");
		// device B: a new install, with an app folder where nothing was saved and without A's book file
		AppRunner.mainController.pause().stop().destroy();
		AppRunner.waitFor(() -> !Global.dataStore.threadResourcesLocked(), 10000);
		// Stopping the server ends A's open connections. Deleting the app files folder and the
		// dropbox-prefs preferences leaves B with nothing saved.
		server.stop();	// A's connections end with its process
		server = new DropboxApiServer(remote, 0);
		deleteAll(db.getParentFile());
		RuntimeEnvironment.getApplication().deleteSharedPreferences("dropbox-prefs");
		startAndLink(null);
		// B has nothing of its own to upload, so only the flags and idle state decide that its
		// first sync is over.
		waitForFirstSync(() -> true);
		// B's first sync left the remote book exactly as A uploaded it.
		assertArrayEquals(epub, Files.readAllBytes(new File(remote, "BOOKS/Alpha.epub").toPath()));
		assertTrue(remoteDoc("SOHIDFGGLD").contains("uid=\"" + uid + "\"") && remoteDoc("HJHKIHJKKH").contains("uid=\"" + uid + "\""));

		// B's library lists A's book; it is downloaded from Dropbox when opened
		Global.LoadFragmentInView(Global.FRAGMENTS.MY_LIBRARY.getNumericType());
		AppRunner.waitFor(() -> Global.currentFragment instanceof MyLibraryFragment && Global.currentFragment.isResumed(), 10000);
		ListView list = ((MyLibraryFragment)Global.currentFragment).getListView();
		AppRunner.waitFor(() -> row(list, "Alpha") >= 0, 10000);
		list.performItemClick(null, row(list, "Alpha"), 0);
		AppRunner.waitFor(() -> Global.currentFragment instanceof ReadFragment && Global.currentEPub != null && "Alpha".equals(Global.currentEPub.title), 20000);
		// Opening the listed book downloads it into the dropbox folder of the library path.
		assertTrue(new File(Global.myLibraryPath + "dropbox/Alpha.epub").exists());
	}

	static void deleteAll(File file)
	{
		File[] children = file.listFiles();
		// listFiles returns null for a plain file or a missing folder, which ends the recursion.
		// Children go first because a folder must be empty to delete.
		for(int i = 0; children != null && i < children.length; i++) deleteAll(children[i]);
		file.delete();
	}

	@Test
	public void restartSyncClearsAndReUploadsWithTheOverlayShown() throws Exception
	{
		File book = startLinkAndSync();
		File up = new File(remote, "BOOKS/Alpha.epub");
		// The remote book is spoilt and an extra file is added, so the restart has to both upload
		// the book again and remove the extra file.
		Files.write(up.toPath(), "spoilt".getBytes("UTF-8"));
		Files.write(new File(remote, "BOOKS/Stale.epub").toPath(), "left over".getBytes("UTF-8"));
		View overlay = main.findViewById(R.id.syncingGifContainer);
		// The sync overlay shows an asset page.
		assertEquals("file:///android_asset/www/sync.html", shadowOf((WebView)main.findViewById(R.id.syncingWebView)).getLastLoadedUrl());
		// a sync that the watcher starts after the first one shows the overlay for a while too
		AppRunner.waitFor(() -> overlay.getVisibility() != View.VISIBLE && !Global.synchronizer.syncing(Sync.DOC_TYPE.COLLECTIONS), 20000);
		main.findViewById(R.id.restartSyncButton).performClick();
		// Steps the looper one task at a time, so that a short show of the overlay is seen.
		boolean shown = overlayShownUntil(overlay, () -> same(book, up) && !new File(remote, "BOOKS/Stale.epub").exists());
		AppRunner.waitFor(() -> !Global.synchronizer.syncing(Sync.DOC_TYPE.COLLECTIONS) && overlay.getVisibility() != View.VISIBLE, 20000);
		assertTrue(shown);

		// with no BOOKS folder on Dropbox (removed there), a restart ends too: the overlay goes and the syncs are free
		AppRunner.waitFor(() -> !inStack("uploadBooks"), 20000);
		deleteAll(new File(remote, "BOOKS"));
		main.findViewById(R.id.restartSyncButton).performClick();
		// Here the overlay only has to appear. The next wait checks that it goes away and the sync
		// ends.
		overlayShownUntil(overlay, () -> overlay.getVisibility() == View.VISIBLE);
		AppRunner.waitFor(() -> !Global.synchronizer.syncing(Sync.DOC_TYPE.COLLECTIONS) && overlay.getVisibility() != View.VISIBLE, 20000);
	}

	/** Runs the main looper one task at a time, so that a show and the hide after it can't pass unseen, until done; tells whether the overlay was shown. */
	static boolean overlayShownUntil(View overlay, BooleanSupplier done) throws Exception
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean shown = false;
		// Fails after 20 s. When the looper is idle, the background sync gets 10 ms before the
		// next check.
		for(long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); )
		{
			assertTrue(System.currentTimeMillis() < end);
			if(looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
			shown |= overlay.getVisibility() == View.VISIBLE;
		}
		return shown;
	}

	@Test
	public void aFullDropboxLeavesTheFirstSyncToDo() throws Exception
	{
		server.stop();
		// A one-element array lets the anonymous server read a flag that the test changes later.
		boolean[] full = {true};
		// A StringBuffer, because the server's handler thread appends to it while the test reads
		// it.
		StringBuffer refused = new StringBuffer();
		server = new DropboxApiServer(remote, 0) {
			@Override public void handle(HttpExchange ex) throws IOException {
				// While full, the server refuses only uploads and passes every other request to
				// the normal handler.
				if(!full[0] || !ex.getRequestURI().getPath().endsWith("/files/upload")){ super.handle(ex); return; }
				// The body is read fully before answering, so the client finishes sending.
				ex.getRequestBody().readAllBytes();
				refused.append(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
				// Answers 409 with a path error whose reason is insufficient_space.
				byte[] error = "{\"error_summary\":\"path/insufficient_space/\",\"error\":{\".tag\":\"path\",\"reason\":{\".tag\":\"insufficient_space\"},\"upload_session_id\":\"\"}}".getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.sendResponseHeaders(409, error.length);
				ex.getResponseBody().write(error);
				ex.close();
			}
		};
		startAndLink(null);
		AppRunner.waitFor(() -> refused.toString().contains("SOHIDFGGLD") && refused.toString().contains("HJHKIHJKKH"), 20000);
		AppRunner.waitFor(() -> !Global.synchronizer.syncing(Sync.DOC_TYPE.COLLECTIONS) && !Global.synchronizer.syncing(Sync.DOC_TYPE.BOOKS), 20000);
		// Both first-sync flags stay set, so the first sync is still due.
		assertTrue(Global.app.sync.lastSyncInfo.enabled && Global.app.sync.pendingSyncInfo.enabled);
		// room again: the next sync does the first sync
		full[0] = false;
		// With room again, a connectivity broadcast starts the sync that performs the first sync.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForFirstSync(() -> new File(remote, "DB/SOHIDFGGLD").exists() && new File(remote, "DB/HJHKIHJKKH").exists());
	}

	@Test
	public void wifiOnlyAndUnlinkAreSaved() throws Exception
	{
		startLinkAndSync();
		CheckBox link = main.findViewById(R.id.dropboxSyncCheckBox), wifiOnly = main.findViewById(R.id.dropboxSyncWiFiOnlyCheckBox);
		// setChecked calls the box's listener, so the setting changes at once.
		wifiOnly.setChecked(true);
		assertFalse(Global.app.sync.allowMobileData);
		// Unticking unlinks the account, sets both first-sync flags again and disables the Wi-Fi
		// box.
		link.setChecked(false);
		assertFalse(Global.synchronizer.isAccountLinked());
		assertTrue(Global.app.sync.lastSyncInfo.enabled && Global.app.sync.pendingSyncInfo.enabled);
		assertFalse(wifiOnly.isEnabled());
		// Without a link, restart sync only shows a toast.
		main.findViewById(R.id.restartSyncButton).performClick();
		AppRunner.idle();
		assertEquals(main.getString(R.string.account_not_linked_to_dropbox_account), ShadowToast.getTextOfLatestToast());

		// A new start reads the saved settings, so both boxes must show what was set before.
		main = AppRunner.start(null);	// a new start reads what was saved
		openSyncSettings();
		assertFalse(Global.app.sync.allowMobileData);
		assertTrue(Global.app.sync.lastSyncInfo.enabled && Global.app.sync.pendingSyncInfo.enabled);
		assertTrue(((CheckBox)main.findViewById(R.id.dropboxSyncWiFiOnlyCheckBox)).isChecked());
		assertFalse(((CheckBox)main.findViewById(R.id.dropboxSyncCheckBox)).isChecked());
	}
}
