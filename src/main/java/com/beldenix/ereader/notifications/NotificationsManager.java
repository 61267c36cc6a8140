package com.beldenix.ereader.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.util.io.ByteStreams;

import com.beldenix.ereader.Global;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the server's notification list, cached as a file in the app's files dir. Which ones were
 * read is kept in shared preferences.
 */
public class NotificationsManager {

	public interface NotificationsListener {
		void onNotificationsUpdated();
	}

	/**
	 * The int is what the "type" attribute of the cached file holds.
	 */
	public enum NOTIFICATION_TYPE {
		MESSAGE(0),
		GOOGLE_PLAY_LINK(1);

		private final int value;

		NOTIFICATION_TYPE(int value) {
			this.value = value;
		}

		public int getInt() {
			return value;
		}
	}

	/** the cached list, in the app's files dir **/
	private static final String NOTIFICATIONS_FILE = "notifications.xml";
	private static final String PREFERENCES = "notifications";
	private static final String READ_KEY = "read";

	private Context context;
	private NotificationsListener listener;
	/**
	 * Written by the update thread and read on the UI thread.
	 */
	private volatile Notifications notifications = new Notifications();

	public NotificationsManager(Context context, NotificationsListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Refreshes the notification list on a background thread, then calls back the listener on the UI thread
	 *
	 * @param fetch fetch the list from the server first
	 **/
	public void update(final boolean fetch) {
		// Bound to the main looper, so the listener is called on the UI thread.
		final Handler handler = new Handler(context.getMainLooper());
		new Thread(() -> {
			if (fetch)
				fetchNotifications();
			// Loaded even after a failed fetch, so the cached list still shows.
			notifications = loadNotifications();
			handler.post(() -> listener.onNotificationsUpdated());
		}).start();
	}

	/**
	 * Fetches the notification list from the catalogue server (beside list.xml) into the cached file.
	 * When the server can't be reached the cached file is used as it is.
	 **/
	private void fetchNotifications() {
		try (InputStream is = new URL(Global.app.store.url + NOTIFICATIONS_FILE).openStream()) {
			// The file is written only after the whole response has been read, so a broken fetch
			// leaves the old file as it was.
			Files.write(new File(context.getFilesDir(), NOTIFICATIONS_FILE).toPath(), ByteStreams.toByteArray(is));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the cached file: <notifications><notification topic title timezone date type link>message</notification>…</notifications>
	 **/
	private Notifications loadNotifications() {
		Notifications list = new Notifications();
		File file = new File(context.getFilesDir(), NOTIFICATIONS_FILE);
		if (!file.exists())
			return list;

		try (FileInputStream is = new FileInputStream(file)) {
			Document xml = Jsoup.parse(is, "UTF-8", "", Parser.xmlParser());
			for (Element element : xml.select("notification")) {
				Notification notification = new Notification();
				notification.topic = element.attr("topic");
				notification.title = element.attr("title");
				notification.timeZone = element.attr("timezone");
				notification.date = element.attr("date");
				// The type must be an integer. A bad one ends the loop, keeping the notifications
				// read before it.
				notification.type = Integer.parseInt(element.attr("type"));
				notification.link = element.attr("link");
				notification.message = element.wholeText();
				list.add(notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public Notifications getNotifications() {
		return notifications;
	}

	public boolean areUnread() {
		// A set returned by getStringSet must not be modified, which is why setAllRead copies it.
		Set<String> read = getPreferences().getStringSet(READ_KEY, new HashSet<>());
		for (Notification notification : notifications) {
			if (!read.contains(key(notification)))
				return true;
		}
		return false;
	}

	public void setAllRead() {
		Set<String> read = new HashSet<>(getPreferences().getStringSet(READ_KEY, new HashSet<>()));
		for (Notification notification : notifications) {
			read.add(key(notification));
		}
		getPreferences().edit().putStringSet(READ_KEY, read).apply();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** identifies a notification in the read list **/
	private static String key(Notification notification) {
		// For example, date "d" and title "t" give "d|t". Two notifications with the same date and
		// title share one read state.
		return notification.date + "|" + notification.title;
	}
}
