/*
 * Builds the text-to-speech settings tab from its layout; the only logic gives the engine and
 * languages cards the rounded night background when Global.nightMode is set at creation time.
 */
package com.beldenix.ereader.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;

public class TtsSettingsFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_settings_tts, container, false);

		LinearLayout ttsCardLayout = (LinearLayout) rootView.findViewById(R.id.engineCardLayout);
		LinearLayout ttsLanguagesCardLayout = (LinearLayout) rootView.findViewById(R.id.languagesCardLayout);

		Resources res = getActivity().getResources();

		// set layout style for night mode
		if (Global.nightMode) {
		 	// The mode is read only here, when the view is built, so a later mode change takes
		 	// effect only when the view is recreated.
		 	ttsCardLayout.setBackground(res.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
			ttsLanguagesCardLayout.setBackground(res.getDrawable(R.drawable.bg_shadow_rounded_corner_night));

		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
