/*
 * Reminds the user to read by showing a notification once more than a set number of days has
 * passed since the last recorded read. Each start of the service reads active, lastRun and period
 * from the isTimeToReadNotification preferences. It may then post the notification, and it re-arms
 * an exact wake-up alarm that starts the service again after period days. AppNotificationSettings
 * feeds those preferences: its setters send all three values through a Messenger to the bound
 * SettingsSaveHandler, which writes them, and then they start the service. On Android O and later,
 * createNotificationChannel has to run first so that channelId exists.
 */
package com.beldenix.ereader.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.R;
import com.beldenix.ereader.activities.SplashScreenActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IsTimeToReadNotification extends Service {

    private final static String channelId = "mainNotificationChannel";
    /**
     * Multiplied by period in checkAndSchedule; keeping it a Long keeps that product in long
     * arithmetic, e.g. 3 days gives 259,200,000 ms.
     */
    Long oneDayMillis = 24*3600*1000L;

    /**
     * Used only to format times in log lines.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd:MM:yy:HH:mm:ss");

    /**
     * Builds and posts the reminder; tapping it opens SplashScreenActivity and dismisses it. Any
     * failure is printed and swallowed, so checkAndSchedule still arms the next alarm.
     */
    private void showNotification() {
        try {

            Intent openAppIntent = new Intent(this, SplashScreenActivity.class);

            Resources res = getResources();
            String title = res.getString(R.string.channel_notification_read_more_title);
            String text = res.getString(R.string.channel_notification_read_more_Description);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder mBuilder;
            // Before Android O the builder takes no channel; from O on, the notification is
            // attached to channelId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new Notification.Builder(this, channelId);
            } else {
                mBuilder = new Notification.Builder(this);
            }

            mBuilder.setAutoCancel(true);
            // FLAG_UPDATE_CURRENT reuses one PendingIntent for this request code across reminders;
            // recent Android versions require a mutability flag, here FLAG_IMMUTABLE.
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0x80e18, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setTicker(title + " " + text);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            mBuilder.setWhen(System.currentTimeMillis());
            
            // A fixed id, so a new reminder replaces one still showing instead of stacking.
            notificationManager.notify(0x80e19, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs, and arms no new alarm, unless reminders are active, a last run is stored and
     * period is positive. Otherwise it posts the notification if overdue and arms the next check
     * one full period from now, not from lastRun.
     */
    private void checkAndSchedule(boolean active, Long lastRun, int period) {
        if (active && lastRun > 0L && period > 0) {
            Long periodMillis = oneDayMillis*period;

            Log.i("IsTimeToReadNotif", "run(): active="+active+" lastRun="+dateFormat.format(new Date(lastRun))+" period="+period);

            // Example: with period 3 and lastRun at T, the reminder fires only once now is later
            // than T plus 259,200,000 ms.
            if (lastRun + periodMillis < System.currentTimeMillis()) {
                showNotification();
            }

            scheduleAlarm(periodMillis);
        } else {
            Log.i("IsTimeToReadNotif", "Next Alarm: none");
        }
    }

    /**
     * Arms an alarm that starts this service again at now plus periodMillis, which reruns
     * onStartCommand and so keeps the check repeating.
     */
    private void scheduleAlarm(Long periodMillis) {
        try {
            Intent mIntent = new Intent(this, IsTimeToReadNotification.class);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so
            // only the newly armed time stays in effect.
            PendingIntent mPendingIntent = PendingIntent.getService(this, 0x80e17, mIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            alarm.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ periodMillis, mPendingIntent);

            String message = "Next Alarm: ";
            message += dateFormat.format(new Date(System.currentTimeMillis() + periodMillis));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers channelId with default importance; channels do not exist before Android O, so
     * older versions skip this. Registering the same id again does not add a second channel.
     */
    public static void createNotificationChannel(FragmentActivity activity) {
        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                String name = activity.getResources().getString(R.string.channel_name);
                String description = activity.getResources().getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);

                NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings object for the UI. active and period persist in appNotificationsSettings, with
     * defaults true and 3 days. lastRun is not stored there and starts at construction time. Each
     * setter writes its value, then pushes all three to the service.
     */
    public static class AppNotificationSettings {
        private boolean active;
        private Long lastRun;
        private int period;

        private Context context;
        private Messenger messenger;

        public AppNotificationSettings(Context context, Messenger messenger) {
            this.context = context;
            this.messenger = messenger;

            SharedPreferences prefs = context.getSharedPreferences("appNotificationsSettings", Context.MODE_PRIVATE);
            this.active = prefs.getBoolean("active", true);
            this.period = prefs.getInt("period", 3);
            this.lastRun = System.currentTimeMillis();
        }

        /**
         * With no Messenger nothing is sent and the service is not started, though setters have
         * already saved their own preference. The Bundle keys must match those read in
         * SettingsSaveHandler.handleMessage.
         */
        private void notifyService() {
            try {
                if (messenger != null) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("active", active);
                    bundle.putLong("lastRun", lastRun);
                    bundle.putInt("period", period);
                    msg.setData(bundle);
                    messenger.send(msg);

                    // Starting the service makes onStartCommand re-check the stored values and
                    // re-arm the alarm.
                    Intent intent = new Intent(context, IsTimeToReadNotification.class);
                    context.startService(intent);
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        public boolean getActive() {
            return active;
        }

        public int getPeriod() {
            return period;
        }

        public void setActive(boolean active) {
            this.active = active;

            SharedPreferences prefs = context.getSharedPreferences("appNotificationsSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("active", active);
            editor.apply();

            this.notifyService();
        }

        /**
         * Marks now as the last read, which restarts the period counted by checkAndSchedule once
         * the service has stored it.
         */
        public void setLastRun() {
            this.lastRun = System.currentTimeMillis();

            this.notifyService();
        }

        public void setPeriod(int period) {
            this.period = period;

            SharedPreferences prefs = context.getSharedPreferences("appNotificationsSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("period", period);
            editor.apply();

            this.notifyService();
        }
    }

    /**
     * Created in onBind, so it runs on the looper of the service's main thread; it copies each
     * received Bundle into the preferences that onStartCommand reads.
     */
    static class SettingsSaveHandler extends Handler {
        Context context;

        SettingsSaveHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            boolean active = bundle.getBoolean("active");
            // Missing keys read as false, 0 and 0, which checkAndSchedule treats as disabled.
            Long lastRun = bundle.getLong("lastRun");
            int period = bundle.getInt("period");

            SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy:HH:mm:ss");
            Log.i("IsTimeToReadNotif", "handleMessage(): active="+active+" lastRun="+sdf.format(lastRun)+" period="+period);

            SharedPreferences prefs = context.getSharedPreferences("isTimeToReadNotification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("active", active);
            editor.putLong("lastRun", lastRun);
            editor.putInt("period", period);

            editor.apply();
        }
    }

    public IsTimeToReadNotification() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each binding gets its own Messenger; clients send settings as messages rather than
        // calling methods on the service.
        final Messenger messenger = new Messenger(new SettingsSaveHandler(this));
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String message = "onStartCommand: ";
            message += dateFormat.format(new Date(System.currentTimeMillis()));

            SharedPreferences prefs = this.getSharedPreferences("isTimeToReadNotification", Context.MODE_PRIVATE);
            // These defaults keep the reminder off until SettingsSaveHandler has stored real
            // values.
            boolean active = prefs.getBoolean("active", false);
            Long lastRun = prefs.getLong("lastRun", 0L);
            int period = prefs.getInt("period", 0);

            SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy:HH:mm:ss");
            Log.i("IsTimeToReadNotif", "onStartCommand(): active="+active+" lastRun="+(lastRun>0L?sdf.format(lastRun):"0")+" period="+period);

            checkAndSchedule(active, lastRun, period);
        } catch (Exception e) {e.printStackTrace();}

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
