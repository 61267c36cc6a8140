package com.beldenix.ereader.notifications;

public class Notification {
	public String topic;
	public String title;
	/** TimeZone id of the date */
	public String timeZone;
	/** "dd.MM.yyyy HH:mm:ss" */
	public String date;
	public String message;
	/** NotificationsManager.NOTIFICATION_TYPE.getInt() */
	public int type;
	public String link;
}
