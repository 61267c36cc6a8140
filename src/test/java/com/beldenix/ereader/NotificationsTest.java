/*
 * Starts the app twice under Robolectric against a local catalogue server holding a
 * notifications.xml with two entries. The first start finishes the tutorial and sets the store
 * address. The second start fetches the list and badges the Notifications menu row. The
 * Notifications screen then lists both entries, which clears the unread state and the badge, and
 * the first entry's store button opens its link.
 */
package com.beldenix.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.beldenix.ereader.listItem.StatItem;
import com.sun.net.httpserver.HttpServer;

import catalogue.CatalogueServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The in-app notifications: fetched from the catalogue server at start, badged in the menu, listed and read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsTest
{
	/**
	 * Two notifications in different topics. Only the first has type 1 and a link, and the test
	 * expects only that one to show the store button.
	 */
	static final String XML = "<notifications>"
			+ "<notification topic=\"News\" title=\"Version 2\" timezone=\"UTC\" date=\"01.02.2024 10:00:00\" type=\"1\" "
			+ "link=\"https://play.google.com/store/apps/details?id=com.beldenix.ereader\">A new version is out</notification>"
			+ "<notification topic=\"Tips\" title=\"Night mode\" timezone=\"UTC\" date=\"02.02.2024 10:00:00\" type=\"0\" link=\"\">"
			+ "Read in the dark</notification></notifications>";

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started inside the test, so stopServer checks it for null.
	 */
	HttpServer server;

	@After
	public void stopServer()
	{
		if(server != null){
			server.stop(0);
		}
	}

	@Test
	public void fetchedNotificationsAreBadgedListedAndRead() throws Exception
	{
		// the replacement catalogue server, over a folder holding notifications.xml
		File folder = new File(app.getCacheDir(), "catalogue");
		folder.mkdirs();
		Files.write(new File(folder, "notifications.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));
		server = CatalogueServer.start(folder, 0);

		// first start: the tutorial, finished with the catalogue address set
		AppRunner.start(null);
		// Set before the tutorial is finished, and the second start relies on this address being
		// kept.
		Global.app.store.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		((TutorialController)shadowOf(Global.tutorialWebView).getJavascriptInterface("Android")).TutorialFinished();
		AppRunner.waitFor(() -> Global.tutorialWebView.getVisibility() == View.INVISIBLE && Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == 0, 10000);
		// Ends the first activity fully, then drains the started activities so the next start's
		// intents are not mixed with earlier ones.
		AppRunner.mainController.pause().stop().destroy();
		while(shadowOf(app).getNextStartedActivity() != null);

		// second start: the list is fetched and the menu row badged
		AppRunner.start(null);
		int row = Global.FRAGMENTS.NOTIFICATIONS.getNumericType();
		// The badge is the menu row's stats view, which becomes visible once the fetch has ended.
		AppRunner.waitFor(() -> ((StatItem)Global.appMenuAdapter.getItem(row)).areStatsVisible(), 10000);
		assertEquals(2, Global.NotificationsHolder.manager.getNotifications().size());
		assertTrue(Global.NotificationsHolder.manager.areUnread());

		// the Notifications screen lists them and marks them read
		Global.LoadFragmentInView(row);
		AppRunner.waitFor(() -> Global.NotificationsHolder.listView != null && Global.NotificationsHolder.listView.getChildCount() == 2, 10000);
		ListView list = Global.NotificationsHolder.listView;
		String texts = AppRunner.texts(list);
		assertTrue(texts, texts.contains("Version 2") && texts.contains("A new version is out") && texts.contains("Read in the dark"));
		// Showing the list is expected to mark every notification read.
		assertFalse(Global.NotificationsHolder.manager.areUnread());
		assertFalse(((StatItem)Global.appMenuAdapter.getItem(row)).areStatsVisible());

		// the Google Play button of the first opens its link in the store
		list.getChildAt(0).findViewById(R.id.gotoGooglePlayButton).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The https store link is expected to open as a market: URI.
		assertEquals("market://details?id=com.beldenix.ereader", store.getData().toString());
		// The second entry has an empty link, so its store button is gone.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.gotoGooglePlayButton).getVisibility());

	}
}
