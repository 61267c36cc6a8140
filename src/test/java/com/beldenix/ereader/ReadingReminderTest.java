/*
 * Checks the reading reminder chain under Robolectric. The real IsTimeToReadNotification service
 * is created by hand and registered for bindService, so MainActivity binds to this same instance.
 * runStartedService delivers each intent the app passed to startService to that instance. The test
 * reads the alarm the service schedules, changes the period and the on switch in the general
 * settings, and fires the alarm's pending intent by hand to check the posted notification.
 */
package com.beldenix.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.beldenix.ereader.activities.SplashScreenActivity;
import com.beldenix.ereader.services.IsTimeToReadNotification;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The reading reminder: MainActivity binds the service, the general settings drive it, its alarm posts the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.beldenix.ereader.services")
public class ReadingReminderTest
{
	/**
	 * One day in milliseconds, 86,400,000. The final 1000L makes the multiplication by 1000 a long
	 * one.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created once per test instance. onBind and onStartCommand are called on this same object, so
	 * its state carries across the steps.
	 */
	ServiceController<IsTimeToReadNotification> service = Robolectric.buildService(IsTimeToReadNotification.class).create();
	ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** runs the service as Android does for the startService calls the app made */
	void runStartedService()
	{
		// Asserts that at least one start was made, then delivers every pending start in order,
		// each with start id 1.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		for(; intent != null; intent = shadowOf(app).getNextStartedService()){
			service.get().onStartCommand(intent, 0, 1);
		}
	}

	@Test
	public void settingsScheduleTheReminderThatOpensTheApp() throws Exception
	{
		// Binding to this component returns this service's binder, so the activity talks to the
		// instance the test drives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IsTimeToReadNotification.class),
				service.get().onBind(new Intent(app, IsTimeToReadNotification.class)));
		AppRunner.start(null);
		assertNotNull(notifications.getNotificationChannel("mainNotificationChannel"));

		// one second after binding MainActivity sends the last run: active, every 3 days by default
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		runStartedService();
		// The first run posts nothing; it only schedules the next alarm.
		assertEquals(0, shadowOf(notifications).size());
		long lastRun = app.getSharedPreferences("isTimeToReadNotification", Context.MODE_PRIVATE).getLong("lastRun", 0);
		// The alarm must be set 3 days after lastRun, give or take a minute.
		assertEquals(lastRun + 3 * DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 60000);

		// the general settings (the tab last shown): a reminder every day
		Global.SettingsTabState.currentTab = 3;
		Global.LoadFragmentInView(Global.FRAGMENTS.SETTINGS.getNumericType());
		AppRunner.waitFor(() -> Global.activity.findViewById(R.id.notificationsPeriodSpinner) != null, 10000);
		((Spinner)Global.activity.findViewById(R.id.notificationsPeriodSpinner)).setSelection(0);
		AppRunner.idle();
		runStartedService();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(lastRun + DAY, alarm.getTriggerAtMs(), 60000);

		// a day later the alarm starts the service, which posts the notification opening the splash screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1).plusMinutes(1));
		assertTrue(shadowOf(alarm.operation).isService());
		// The pending intent is first checked to target a service, then its saved intent is
		// delivered to the service by hand.
		service.get().onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("mainNotificationChannel", posted.getChannelId());
		// Tapping the notification must open the splash screen.
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// the switch off: no more reminders
		notifications.cancelAll();
		Global.activity.findViewById(R.id.allowNotificationsCheckBox).performClick();
		AppRunner.idle();
		// Two more days pass, covering the every-day period twice, and no notification may be
		// posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
		runStartedService();
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(app.getSharedPreferences("appNotificationsSettings", Context.MODE_PRIVATE).getBoolean("active", true));
	}
}
