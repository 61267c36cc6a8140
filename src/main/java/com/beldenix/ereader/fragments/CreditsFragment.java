/*
 * Shows the static credits screen: sets the action bar icon and inflates the credits layout
 * without attaching it, so the fragment manager can add it.
 */
package com.beldenix.ereader.fragments;

import androidx.fragment.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;

public class CreditsFragment extends Fragment
{
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		Global.activity.getActionBar().setIcon(R.drawable.ic_action_credits);

		return inflater.inflate(R.layout.fragment_credits, container,false);
	}
}
