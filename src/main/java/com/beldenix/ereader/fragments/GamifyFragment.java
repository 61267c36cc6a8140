/*
 * Shows the gamification settings tab: a card with a checkbox that mirrors
 * Global.app.gamify.enabled when the view is built, and an activity-result hook that unchecks it
 * when a GameServices sign-in attempt fails. The night-mode background is chosen once, at view
 * creation, from Global.nightMode.
 */
package com.beldenix.ereader.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedCheckBox;
import com.beldenix.ereader.games.GameServices;

public class GamifyFragment extends Fragment {
	
	/**
	 * Assigned in onCreateView and written by onActivityResult, so a result must not arrive before
	 * the view has been built.
	 */
	TypefacedCheckBox googlePlayCheckBox;

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// if authentication was unsuccessful, update the gui accordingly
		if (requestCode == GameServices.REQUEST_SIGN_IN && !GameServices.onAuthenticateUserResult(requestCode,resultCode,intent)) {
			googlePlayCheckBox.setChecked(false);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_settings_gamify, container, false);
	
    	LinearLayout googlePlayCardLayout = (LinearLayout) rootView.findViewById(R.id.googlePlayServicesCardLayout);
        googlePlayCheckBox = (TypefacedCheckBox) rootView.findViewById(R.id.googlePlayServicesCheckBox);
        
		Resources res = getActivity().getResources();
		
	    googlePlayCheckBox.setChecked(Global.app.gamify.enabled);

		// set layout style for night mode
	    if (Global.nightMode) {
	    	googlePlayCardLayout.setBackground(res.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
	    }

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
