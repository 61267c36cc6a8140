/*
 * Builds the general settings tab and ties each control directly to the shared settings in
 * Global.app, saving through Global.dataStore.SaveSettingsInfo after each change. onCreateView
 * inflates the layout, paints the cards for night mode, and fills the download folder and library
 * sort controls. It then calls setupAutoNightMode and setupNotifications. Night mode lives in
 * Global.nightMode, and any change to it repaints the activity root and reloads the current
 * fragment through Global.LoadFragmentInView so the screen is rebuilt with the new colours.
 * Notification settings go through an IsTimeToReadNotification.AppNotificationSettings object
 * instead of Global.app.
 */
package com.beldenix.ereader.fragments;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.App;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedButton;
import com.beldenix.ereader.TypefacedCheckBox;
import com.beldenix.ereader.TypefacedEditText;
import com.beldenix.ereader.TypefacedSwitch;
import com.beldenix.ereader.services.IsTimeToReadNotification;

import java.util.ArrayList;
import java.util.List;

public class GeneralSettingsFragment extends Fragment {

	/**
	 * Kept as a field so applyNightMode can move the switch when the schedule, rather than the
	 * user, changes the mode; it is assigned in setupAutoNightMode.
	 */
	private TypefacedSwitch nightModeSwitch;

	/**
	 * Handles a manual flip of the switch. The new state becomes the global mode, the root behind
	 * the drawer layout is recoloured, and the current fragment and both drawers are reloaded,
	 * because the fragments shown read Global.nightMode only while building their views.
	 */
	private void onNightModeToggled(CompoundButton buttonView, boolean isChecked) {
		Global.nightMode = isChecked;

		View v = Global.activity.findViewById(R.id.drawer_layout).getRootView();
		if (Global.nightMode) {
			v.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
		}	else {
			v.setBackgroundColor(getResources().getColor(R.color.backgroundSecondary));
		}

		Global.LoadFragmentInView(Global.CurrentFragmentNb);

		Global.RefreshActionDrawer(true);
		Global.RefreshMenuDrawer(true);
	}

	/**
	 * Saves the auto-mode flag at once and enables or disables every child of the from/to row to
	 * match. It then runs applyNightMode so the mode follows the schedule straight away.
	 */
	private void onAutoNightModeToggled(LinearLayout autoNightModeFromToLayout, CompoundButton buttonView, boolean isChecked) {
		Global.app.autoNightMode.enabled = isChecked;
		Global.dataStore.SaveSettingsInfo(null);

		for (int i=0; i < autoNightModeFromToLayout.getChildCount(); i++) {
			autoNightModeFromToLayout.getChildAt(i).setEnabled(Global.app.autoNightMode.enabled);
		}
		applyNightMode();
	}

	/**
	 * Works out the wanted mode: night when auto mode is on and autoNightMode.now() is true, day
	 * in every other case. That includes auto mode being off, so unticking auto mode also turns a
	 * manually chosen night mode back to day. Redrawing and reloading happen only when the wanted
	 * mode differs from Global.nightMode.
	 */
	private void applyNightMode() {
		App.AutoNightMode autoNightModeSettings = Global.app.autoNightMode;
		if (autoNightModeSettings.enabled && autoNightModeSettings.now()) {
			if (!Global.nightMode) {
				Global.nightMode = true;

				View v = Global.activity.findViewById(R.id.drawer_layout).getRootView();
				v.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));

				Global.LoadFragmentInView(Global.CurrentFragmentNb);

				Global.RefreshActionDrawer(true);
				Global.RefreshMenuDrawer(true);
			}
		} else {
			if (Global.nightMode) {
				Global.nightMode = false;

				View v = Global.activity.findViewById(R.id.drawer_layout).getRootView();
				v.setBackgroundColor(getResources().getColor(R.color.backgroundSecondary));
				Global.LoadFragmentInView(Global.CurrentFragmentNb);

				Global.RefreshActionDrawer(true);
				Global.RefreshMenuDrawer(true);
			}
		}

		// keep the switch in line with the current mode
		nightModeSwitch.setChecked(Global.nightMode);
	};

	/**
	 * Binds the notification checkbox and the period spinner to a settings object built from the
	 * context and Global.serviceMessenger, so every change goes through its setters rather than
	 * Global.app.
	 */
	void setupNotifications(View rootView) {
		TypefacedCheckBox allowNotificationCb = (TypefacedCheckBox) rootView.findViewById(R.id.allowNotificationsCheckBox);
		LinearLayout notificationsPeriodLayout = (LinearLayout) rootView.findViewById(R.id.notificationsPeriodLinearLayout);
		Spinner notificationsPeriodSpinner = (Spinner) rootView.findViewById(R.id.notificationsPeriodSpinner);

		final IsTimeToReadNotification.AppNotificationSettings settings = new IsTimeToReadNotification.AppNotificationSettings(getContext(), Global.serviceMessenger);

		allowNotificationCb.setChecked(settings.getActive());
		// Toggling the box stores the flag, then sets each child of the period row from the stored
		// value; the loop below applies the same rule once for the initial state.
		allowNotificationCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
			settings.setActive(isChecked);
			for (int i=0; i < notificationsPeriodLayout.getChildCount(); i++) {
				notificationsPeriodLayout.getChildAt(i).setEnabled(settings.getActive());
			}
		});
		for (int i=0; i < notificationsPeriodLayout.getChildCount(); i++) {
			notificationsPeriodLayout.getChildAt(i).setEnabled(settings.getActive());
		}

		// The entries are the strings "1" to "15": i is incremented before it is added, so 0 is
		// never listed and 15 is.
		final List<String> freqArraylist = new ArrayList<>();
		int i=0;
		while(i < 15) {
			i++;
			freqArraylist.add(String.valueOf(i));
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_current_item, freqArraylist);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		notificationsPeriodSpinner.setAdapter(arrayAdapter);
		// Positions start at 0 while periods start at 1, hence the minus one here and the plus one
		// in the listener. A stored period of 3 selects position 2, and picking position 0 stores
		// 1.
		notificationsPeriodSpinner.setSelection(settings.getPeriod()-1, false);
		notificationsPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				settings.setPeriod(position+1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});

	}

	/**
	 * Wires the manual night-mode switch, the auto-mode checkbox and the from/to hour spinners;
	 * both spinners share one adapter built from R.array.hours.
	 */
	void setupAutoNightMode(View rootView) {
		TypefacedCheckBox autoNightModeCheckBox = (TypefacedCheckBox) rootView.findViewById(R.id.autoNightModeCheckBox);
		LinearLayout autoNightModeFromToLayout = (LinearLayout) rootView.findViewById(R.id.autoNightModeFromToLinearLayout);
		Spinner autoNightModeFromSpinner = (Spinner) rootView.findViewById(R.id.autoNightModeFromSpinner);
		Spinner autoNightModeToSpinner = (Spinner) rootView.findViewById(R.id.autoNightModeToSpinner);

		nightModeSwitch = (TypefacedSwitch) rootView.findViewById(R.id.nightModeSwitch);
		nightModeSwitch.setChecked(Global.nightMode);
		nightModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNightModeToggled(buttonView, isChecked));

		// initialise checkbox
		autoNightModeCheckBox.setChecked(Global.app.autoNightMode.enabled);
		// The listener captures the from/to row so it can enable or disable that row's children
		// when the box changes.
		autoNightModeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoNightModeToggled(autoNightModeFromToLayout, buttonView, isChecked));

		// enable/disable to/from boxes
		for (int i=0; i < autoNightModeFromToLayout.getChildCount(); i++) {
			autoNightModeFromToLayout.getChildAt(i).setEnabled(Global.app.autoNightMode.enabled);
		}

		// initialise from/to spinner box
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.hours, R.layout.spinner_current_item);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		autoNightModeFromSpinner.setAdapter(arrayAdapter);
		// The spinner position is the stored hour plus one, and the listener subtracts one. A
		// startHour of 21 selects position 22, and choosing position 0 stores -1.
		autoNightModeFromSpinner.setSelection(Global.app.autoNightMode.startHour + 1, false);
		autoNightModeFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Global.app.autoNightMode.startHour = position - 1;
				// Each new hour is saved, then applyNightMode re-evaluates the schedule, so the
				// mode changes at once if autoNightMode.now() now gives a different answer.
				Global.dataStore.SaveSettingsInfo(null);
				applyNightMode();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});

		autoNightModeToSpinner.setAdapter(arrayAdapter);
		// Uses the same plus-one offset as the start spinner; endHour 6 selects position 7.
		autoNightModeToSpinner.setSelection(Global.app.autoNightMode.endHour + 1, false);
		autoNightModeToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Global.app.autoNightMode.endHour = position - 1;
				Global.dataStore.SaveSettingsInfo(null);
				applyNightMode();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_settings_general, container, false);

		Button selectDownLoadsFolderButton = (TypefacedButton) rootView.findViewById(R.id.selectDownloadsFolderButton);
		CheckBox openLastBookReadCheckBox = (CheckBox) rootView.findViewById(R.id.openLastBookReadCheckBox);
		Spinner librarySortOrderSpinner = (Spinner) rootView.findViewById(R.id.librarySortOrderSpinner);
		EditText selectDownLoadsFolderEditText = (TypefacedEditText) rootView.findViewById(R.id.selectDownloadsFolderEditText);

		LinearLayout readCardLayout = (LinearLayout) rootView.findViewById(R.id.readCardLayout);
		LinearLayout findOnInternetCardLayout = (LinearLayout) rootView.findViewById(R.id.findOnInternetCardLayout);
		LinearLayout myLibraryCardLayout = (LinearLayout) rootView.findViewById(R.id.myLibraryCardLayout);
		LinearLayout nightModeCardLayout = (LinearLayout) rootView.findViewById(R.id.nightModeCardLayout);
		LinearLayout appNotificationsCardLayout = (LinearLayout) rootView.findViewById(R.id.appNotificationsCardLayout);

		Resources res = getActivity().getResources();

		// adjust layout for night mode
		if (Global.nightMode) {
			// One drawable, fetched once, becomes the background of all five cards.
			Drawable drawable = res.getDrawable(R.drawable.bg_shadow_rounded_corner_night);

			// set layout color

			readCardLayout.setBackground(drawable);
			findOnInternetCardLayout.setBackground(drawable);
			myLibraryCardLayout.setBackground(drawable);
			nightModeCardLayout.setBackground(drawable);
			appNotificationsCardLayout.setBackground(drawable);

		}

		// With no folder stored, the button text asks the user to pick one; otherwise the stored
		// path fills the text field and the button keeps its layout text.
		if (Global.app.download.directory.length() == 0) {
			selectDownLoadsFolderButton.setText(R.string.select_folder);
		} else {
			selectDownLoadsFolderEditText.setText(Global.app.download.directory);
		}

		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.library_sort_order, R.layout.spinner_current_item);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		librarySortOrderSpinner.setAdapter(arrayAdapter);
		int index;
		// Only an exact "ASC" selects the first entry; any other stored value shows the second.
		if (Global.app.library.sortOrder.compareTo("ASC") == 0) {
			index = 0;
		} else {
			index = 1;
		}
		librarySortOrderSpinner.setSelection(index);
		librarySortOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 maps to "ASC" and any other position to "DESC". The setting is
				// written and saved only when it differs, so re-selecting the current order saves
				// nothing.
				String newSortOrder = position == 0 ? "ASC" : "DESC" ;
				if (Global.app.library.sortOrder.compareTo(newSortOrder) != 0) {
					Global.app.library.sortOrder = newSortOrder;
					Global.dataStore.SaveSettingsInfo(null);
				}
			}

			public void onNothingSelected(AdapterView<?> parent){
			}
		});

		openLastBookReadCheckBox.setTypeface(Global.typeface);
		openLastBookReadCheckBox.setChecked(Global.app.lastbook.restored);
		openLastBookReadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The same guard as the sort order applies: an unchanged value is not saved again.
				if (Global.app.lastbook.restored != isChecked) {
					Global.app.lastbook.restored = isChecked;
					Global.dataStore.SaveSettingsInfo(null);
				}
			}
		});

		selectDownLoadsFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces this screen in the main view with the SAVE_ON_DEVICE fragment.
				Global.LoadFragmentInView(Global.FRAGMENTS.SAVE_ON_DEVICE.getNumericType());
			}
		});

		setupAutoNightMode(rootView);
		setupNotifications(rootView);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
