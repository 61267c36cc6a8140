/*
 * Shows notifications as cards with topic, title, date, message and, for one notification type, a
 * store button. Each stored date is parsed in the notification's own time zone and shown in the
 * device's zone. Line breaks in the message are turned into <br> tags so Html.fromHtml keeps them.
 * The button opens the linked page and falls back to the plain link if the first launch throws.
 */
package com.beldenix.ereader.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.notifications.Notification;
import com.beldenix.ereader.notifications.Notifications;
import com.beldenix.ereader.notifications.NotificationsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NotificationsAdapter extends ArrayAdapter<Notification> {

	private Context context;
	private Notifications notifications;
	/**
	 * Both formatters are created once, use the default locale and are reused for every row;
	 * getView resets their time zones before each parse.
	 */
	private SimpleDateFormat storedDateFormat;
	private SimpleDateFormat displayDateFormat;

	public NotificationsAdapter(Context context, Notifications notifications) {
		super(context, 0, notifications);
		this.context = context;
		this.notifications = notifications;
		this.displayDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
		this.storedDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources resources = context.getResources();

		// When getItem returns null, convertView is returned as passed in, which may be null.
		final Notification notification = getItem(position);
		if(notification != null) {
			LayoutInflater LayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = LayoutInflater.inflate(R.layout.listfragment_notification_item, null);

			View separatorView = convertView.findViewById(R.id.horizontalSeparatorView);
			TypefacedTextView topicTextView = (TypefacedTextView) convertView.findViewById(R.id.topicTextView);

			if(Global.nightMode) {
				convertView.setBackground(resources.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
				separatorView.setBackgroundColor(resources.getColor(R.color.shadowPrimaryNight));
				topicTextView.setTextColor(resources.getColor(R.color.white));
			}

			TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			TextView messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
			Button gotoGooglePlayButton = (Button) convertView.findViewById(R.id.gotoGooglePlayButton);

			topicTextView.setText(notification.topic);
			titleTextView.setText(notification.title);

			try {
				/* Convert date from the notification's timezone to the default timezone */
				this.storedDateFormat.setTimeZone(TimeZone.getTimeZone(notification.timeZone));
				this.displayDateFormat.setTimeZone(TimeZone.getDefault());

				// A late-evening time in a zone behind the device's can display as the next day
				// after conversion.
				Date date = storedDateFormat.parse(notification.date);
				dateTextView.setText(displayDateFormat.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// CRLF is replaced first so "a\r\nb" gives "a<br>b"; doing LF alone first would leave
			// "a\r<br>b".
			String formattedMessage = notification.message.replace("\r\n", "<br>");
			formattedMessage = formattedMessage.replace("\n", "<br>");

			messageTextView.setText(Html.fromHtml(formattedMessage));

			// The button and its separator are shown only for the GOOGLE_PLAY_LINK type and hidden
			// for every other type.
			if(notification.type == NotificationsManager.NOTIFICATION_TYPE.GOOGLE_PLAY_LINK.getInt()) {
				gotoGooglePlayButton.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.VISIBLE);

				gotoGooglePlayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty link makes the tap do nothing.
						if(notification.link.length() != 0 && notification.type == NotificationsManager.NOTIFICATION_TYPE.GOOGLE_PLAY_LINK.getInt()) {
							try {
								// Rewriting the store's web prefix to the market: scheme lets a
								// store app handle the link. If starting that activity throws, for
								// example when no handler exists, the catch retries with the
								// unchanged link.
								Uri uri = Uri.parse(notification.link.replace("https://play.google.com/store/apps/", "market://"));
								context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
								Global.activity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
							}catch (Exception e) {
								// The fallback launch is not guarded, so an exception here escapes
								// the click handler.
								Uri uri = Uri.parse(notification.link);
								context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
								Global.activity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
								e.printStackTrace();
							}
						}
					}

				});
			} else {
				gotoGooglePlayButton.setVisibility(View.GONE);
				separatorView.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

	@Override
    public Notification getItem(int position) {
       if(notifications != null && notifications.size() != 0)
    	   return notifications.get(position);

       return null;
    }
}
