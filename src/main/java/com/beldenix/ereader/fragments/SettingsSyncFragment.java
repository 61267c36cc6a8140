/*
 * Settings screen for syncing: one checkbox links or unlinks the sync account, another limits
 * syncing to WiFi, one button restarts sync and another shows an info dialog. State is kept in
 * Global.synchronizer and Global.app.sync, and changes are saved through
 * Global.dataStore.SaveSettingsInfo(null). Linking takes two steps: checking the box starts adding
 * the account, and onResume finishes it when the synchronizer reports that linking is pending,
 * then starts sync if the account is linked.
 */
package com.beldenix.ereader.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedButton;
import com.beldenix.ereader.sync.Sync;

import java.util.HashMap;

public class SettingsSyncFragment extends Fragment
{
	/**
	 * These are set in onCreateView and read by the listeners and by onResume.
	 */
	CheckBox syncCheckBox;
	CheckBox wifiOnlyCheckBox;
	TypefacedButton restartSyncButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_sync, container, false);
		restartSyncButton = (TypefacedButton) view.findViewById(R.id.restartSyncButton);
		syncCheckBox = (CheckBox)view.findViewById(R.id.dropboxSyncCheckBox);
		wifiOnlyCheckBox = (CheckBox)view.findViewById(R.id.dropboxSyncWiFiOnlyCheckBox);
		Button moreSyncInfoButton = (TypefacedButton) view.findViewById(R.id.moreInfoTypefacedButton);
		LinearLayout dropboxCardLayout = (LinearLayout)view.findViewById(R.id.dropboxCardLayout);
		LinearLayout resetCardLayout = (LinearLayout)view.findViewById(R.id.resetCardLayout);
		Resources res = getActivity().getResources();

		if(Global.nightMode)
		{
			dropboxCardLayout.setBackground(res.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
			resetCardLayout.setBackground(res.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
		}

		moreSyncInfoButton.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alertDialogBuilder;

				if(Global.nightMode)
					alertDialogBuilder = new AlertDialog.Builder(Global.activity, AlertDialog.THEME_HOLO_DARK);
				else
					alertDialogBuilder = new AlertDialog.Builder(Global.activity);

				// Get the layout inflater
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Inflate and set the layout for the dialog
				// Pass null as the parent view because its going in the dialog layout
				final View dialogLayout = inflater.inflate(R.layout.alertdialog_fragment_more_sync_info, null);

				if(Global.nightMode)
					dialogLayout.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));

				alertDialogBuilder.setView(dialogLayout);
				alertDialogBuilder.setPositiveButton(R.string.close, null);

				AlertDialog dialog = alertDialogBuilder.show();

				Global.setAlertDialogButtonsStyle(dialog);
			}
		});

		restartSyncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A restart needs a linked account; without a synchronizer or a link only a toast
				// is shown.
				if(Global.synchronizer == null || (!Global.synchronizer.isAccountLinked()))
					Global.ShowToast(R.string.account_not_linked_to_dropbox_account, Toast.LENGTH_SHORT);
				else
					Global.synchronizer.restartSync();
			}
		});

		//using typeface

		syncCheckBox.setTypeface(Global.typeface);
		wifiOnlyCheckBox.setTypeface(Global.typeface);

		// The WiFi-only box shows the opposite of allowMobileData. It and the sync box get their
		// starting state before the listeners below are attached, so setting them here saves
		// nothing and changes no account.
		wifiOnlyCheckBox.setChecked(!Global.app.sync.allowMobileData);

		//Check if synchronizer is on or off
		try
		{
			if(Global.synchronizer != null && Global.synchronizer.isAccountLinked())
			{
				syncCheckBox.setChecked(true);
				wifiOnlyCheckBox.setEnabled(true);

				// Logged only when the account is already linked as the view is built.
				Analytics.getInstance(Global.activity).logEvent("select_content", new HashMap<String, String>(){{
					put("SETTINGS", "SYNC");
				}});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking starts linking only when a synchronizer exists and is not yet linked.
				// Unchecking undoes a live link. With no synchronizer the box changes and nothing
				// else does.
				if(isChecked)
				{
					if(Global.synchronizer != null && (!Global.synchronizer.isAccountLinked()))
					{
						Global.synchronizer.addAccount(Sync.ADD_ACCOUNT.START);
						wifiOnlyCheckBox.setEnabled(true);

						//onResume() will be called and upon success it will initialize sync!
					}
				}
				else
				{
					if(Global.synchronizer != null && Global.synchronizer.isAccountLinked())
					{
						Global.synchronizer.stop();
						Global.synchronizer.removeAccount();

						//We need to clear sync info for specific sync!
						Global.app.sync.lastSyncInfo.enabled = true;
						// The enabled flags are stored with a save that passes null, so no
						// listener is called back.
						Global.app.sync.pendingSyncInfo.enabled = true;

						Global.dataStore.SaveSettingsInfo(null);
						wifiOnlyCheckBox.setEnabled(false);

						Analytics.getInstance(Global.activity).logEvent("select_content", new HashMap<String, String>(){{
							put("SETTINGS", "DO_NOT_SYNC");
						}});
					}
				}
			}
		});

		// Settings are written only when the value really changes, so repeated events save once.
		// Unchecking also starts sync for a linked account.
		wifiOnlyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (isChecked)
			{
				//Only sync over WiFi
				if (Global.app.sync.allowMobileData)
				{
					Global.app.sync.allowMobileData = false;
					Global.dataStore.SaveSettingsInfo(null); //No need for callback
				}
			}
			else
			{
				//Sync over WiFi or mobile
				if (!Global.app.sync.allowMobileData)
				{
					Global.app.sync.allowMobileData = true;
					Global.dataStore.SaveSettingsInfo(null); //No need for callback
				}

				//Not synced check if account with dropbox linked
				if (Global.synchronizer.isAccountLinked())
					Global.synchronizer.start();
			}
		});

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		//Finish linking an account that is still pending
		if(Global.synchronizer != null && Global.synchronizer.pendingAddAccount())
		{
			// The controls are shown as on before linking is finished, since a pending link means
			// the user chose to sync.
			syncCheckBox.setChecked(true);
			wifiOnlyCheckBox.setEnabled(true);

			// FINISH completes the linking that START began; sync starts only if linking
			// succeeded.
			Global.synchronizer.addAccount(Sync.ADD_ACCOUNT.FINISH);

			if (Global.synchronizer.isAccountLinked())
				Global.synchronizer.start();
		}
    }
}
