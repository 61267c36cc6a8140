/*
 * Swaps the activity's content frame to the fragment chosen by a number, records that choice in
 * Global, and closes the navigation drawer if one is registered. Callers pass the ordinal of a
 * Global.FRAGMENTS value, and the shared Global fields let other code see which fragment is
 * current.
 */
package com.beldenix.ereader.loader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.fragments.AboutFragment;
import com.beldenix.ereader.fragments.CreditsFragment;
import com.beldenix.ereader.fragments.FileBrowserFragment;
import com.beldenix.ereader.fragments.FindOnInternetFragment;
import com.beldenix.ereader.fragments.MyLibraryFragment;
import com.beldenix.ereader.fragments.NotesHighlightsFragment;
import com.beldenix.ereader.fragments.NotificationsFragment;
import com.beldenix.ereader.fragments.ReadFragment;
import com.beldenix.ereader.fragments.SaveOnDeviceFragment;
import com.beldenix.ereader.fragments.SettingsFragment;
import com.beldenix.ereader.fragments.StatisticsFragment;
import com.beldenix.ereader.fragments.TutorialFragment;

public class FragmentLoader {
	
	private FragmentActivity activity;
	
	/**
	 * Constructor
	 * @param activity - usually a FragmentActivity
	 */
	public FragmentLoader(FragmentActivity activity)
	{
		this.activity = activity;
	}
	

	/**
	 * Shows the fragment of the given number (Global.FRAGMENTS) in the content frame
	 * @param fragmentNb - Global.FRAGMENTS numeric type
	 */
	public void load(int fragmentNb)
	{
		Fragment fragment = null;
		// fragmentNb indexes the enum's values, so it must be a valid ordinal or
		// ArrayIndexOutOfBoundsException is thrown; a value with no case here leaves fragment
		// null.
		switch(Global.FRAGMENTS.values()[fragmentNb])
		{
			case MY_LIBRARY:		fragment = new MyLibraryFragment(); break;
			case READ:				fragment = new ReadFragment(); break;
			case FIND_ON_DEVICE:	fragment = new FileBrowserFragment(); break;
			case FIND_ON_INTERNET:	fragment = new FindOnInternetFragment(); break;
			case NOTES_HIGHLIGHTS:	fragment = new NotesHighlightsFragment(); break;
			case STATISTICS:		fragment = new StatisticsFragment(); break;
			case NOTIFICATIONS:		fragment = new NotificationsFragment(); break;
			case SETTINGS:			fragment = new SettingsFragment(); break;
			case TUTORIAL:			fragment = new TutorialFragment(); break;
			case ABOUT:				fragment = new AboutFragment(); break;
			case CREDITS:			fragment = new CreditsFragment(); break;
			case SAVE_ON_DEVICE:	fragment = new SaveOnDeviceFragment(); break;
		}
		// Global is updated before the transaction, so it already shows the new choice even though
		// the commit is carried out later.
		Global.CurrentFragmentNb = fragmentNb;
		Global.currentFragment = fragment;
		// commitAllowingStateLoss lets the replace go through even after the activity state has
		// been saved, but the change may then be lost if the activity is restored.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

		// drawerLayout is null when no drawer has been set up, so it is checked before use.
		if(Global.drawerLayout != null)
		{
			Global.drawerLayout.closeDrawers();
		}
	}
}
