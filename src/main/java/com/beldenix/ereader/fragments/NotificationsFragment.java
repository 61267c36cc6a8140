/*
 * Shows the app's notifications, or a no-data row when there are none. onCreateView stores its
 * list view in the shared Global.NotificationsHolder and, when anything is unread, resets the menu
 * entry's icon and marks everything read. It then posts updateNotificationList onto the list's
 * message queue to fill the list and hide the spinner.
 */
package com.beldenix.ereader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.adapter.NoDataAdapter;
import com.beldenix.ereader.adapter.NotificationsAdapter;
import com.beldenix.ereader.games.GameServices;

public class NotificationsFragment extends Fragment {
    /**
     * Writes to the list view held in Global.NotificationsHolder, so it must run after
     * onCreateView has stored it there, which the post ensures.
     */
    private void updateNotificationList(ProgressBar progressBar) {
        //gets the notification list from Global.NotificationsHolder and displays it on the screen
        if (Global.NotificationsHolder.manager.getNotifications().size() != 0) {
            Global.NotificationsHolder.listView.setAdapter(new NotificationsAdapter(getActivity(), Global.NotificationsHolder.manager.getNotifications()));
        } else {
            Global.NotificationsHolder.listView.setAdapter(new NoDataAdapter(getActivity(), getResources().getString(R.string.no_notification_available)));
        }
        progressBar.setVisibility(ProgressBar.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Analytics.getInstance(getContext()).trackCurrentScreen(getActivity(), "NOTIFICATIONS");

        Global.activity.getActionBar().setIcon(R.drawable.ic_audiotrack_black_24dp);
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);
        if (Global.nightMode) {
            v.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
        }
        Global.NotificationsHolder.listView = (ListView) v.findViewById(R.id.notificationsListView);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.loadingProgressBar);

        // Only when something is unread are the menu icon and stats reset and all notifications
        // marked read, so reopening the screen skips this.
        if (Global.NotificationsHolder.manager.areUnread()) {
            Global.appMenuAdapter.setItemIconAndStats(R.drawable.ic_audiotrack_black_24dp, Global.FRAGMENTS.NOTIFICATIONS.getNumericType(), false, "");
            Global.NotificationsHolder.manager.setAllRead();
        }
        // Deferred onto the list view's message queue instead of running inline, so the list is
        // filled after onCreateView has returned.
        Global.NotificationsHolder.listView.post(() -> updateNotificationList(progressBar));

        // Called on every creation of this view, after the list update has been scheduled.
        GameServices.unlockAchievement(this.getResources().getString(R.string.achievement_curiosity), 5000);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
