/*
 * Shows the about screen and fills its text once the shared data store reports the about info as
 * loaded. onCreateView tracks the screen, sets the action bar icon, inflates the layout with
 * night-mode colours, and then asks Global.dataStore to load the info with this fragment as the
 * listener. AboutInfoLoaded answers that request and puts the new text on the UI thread. The other
 * DataListener callbacks do nothing.
 */
package com.beldenix.ereader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.adapter.BookDataStore;

public class AboutFragment extends Fragment implements BookDataStore.DataListener
{
	/**
	 * Set in onCreateView and written in AboutInfoLoaded, so the view has to exist before the data
	 * store calls back.
	 */
	TypefacedTextView aboutTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Analytics.getInstance(this.getContext()).trackCurrentScreen(this.getActivity(), "ABOUT");

		Global.activity.getActionBar().setIcon(R.drawable.ic_action_about);

		View view = inflater.inflate(R.layout.fragment_about, container, false);

		if(Global.nightMode)
			view.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));

		// Found before LoadAboutInfo is called, so a callback that comes quickly still finds the
		// text view set.
		aboutTextView = (TypefacedTextView) view.findViewById(R.id.AboutTextView);

		//Load about info
		Global.dataStore.LoadAboutInfo(this);

		Button btn = (Button)view.findViewById(R.id.SendEmailButton);
		btn.setTypeface(Global.typeface);

		return view;
	}


	/**
	 * May be called from a worker thread, so the view is changed only through runOnUiThread.
	 * Global.aboutText is read when that runnable runs.
	 */
	@Override
	public void AboutInfoLoaded()
	{
	    try
	    {
	        new Thread() // start a thread
			{
	            @Override
				public void run() // implement the run() method
	            {
	                try
	                {
	                    // Only the UI thread may change views; this hands the text update to it.
	                    Global.activity.runOnUiThread(() -> updateAboutText());
	                }
	                catch (Exception e)
	                {
	                    e.printStackTrace();
	                }
	            }

	            private void updateAboutText()
				{
					// A fixed version line is added after the loaded text each time.
					aboutTextView.setText(Global.aboutText + "\nVersion: 3.1");
				}

	        }.start();
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	}

	/**
	 * These callbacks are required by the listener interface and need no work on this screen.
	 */
	@Override
	public void SettingsInfoLoaded() {}

	@Override
	public void SettingsInfoSaved() {}

	@Override
	public void StatisticsInfoLoaded() {}

	@Override
	public void StatisticsInfoSaved() {}

	@Override
	public void BooksInfoLoaded() {}

	@Override
	public void BooksInfoSaved() {}

	@Override
	public void BooksInfoReloaded() {}

	@Override
	public void CollectionsInfoLoaded() {}

	@Override
	public void DataFilesLoaded() {}
}
