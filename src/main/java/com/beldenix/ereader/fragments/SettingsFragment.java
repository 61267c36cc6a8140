/*
 * Hosts the settings screen as a ViewPager of four child tabs (sync, gamify, TTS and general),
 * with a ViewPagerTabs strip showing the titles. The selected tab index lives in
 * Global.SettingsTabState.currentTab. It is restored when the view is created and updated on each
 * page selection, so the screen reopens on the last tab used. Activity results arriving here are
 * passed on to the sync and gamify tabs through references stored while building the pager.
 */
package com.beldenix.ereader.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.ViewPagerTabs;
import com.beldenix.ereader.adapter.TabsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

	ViewPagerTabs tabs;
	ViewPager pager;

	/**
	 * Set in onCreateView as the tabs are created; onActivityResult relies on both being assigned
	 * by then.
	 */
	SettingsSyncFragment syncFragment;
	GamifyFragment gamifyFragment;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both children receive every result unfiltered and must check the request code
		// themselves.
		syncFragment.onActivityResult(requestCode, resultCode, data);
		gamifyFragment.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Analytics.getInstance(getContext()).trackCurrentScreen(getActivity(),"SETTINGS");

		Global.activity.getActionBar().setIcon(R.drawable.nav_settings);

		final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
	
		pager = (ViewPager) rootView.findViewById(R.id.settingsViewPager);
        tabs = (ViewPagerTabs) rootView.findViewById(R.id.settingsViewPagerTabs);
		tabs.setTypeface(Global.typeface, Typeface.NORMAL);

        if (Global.nightMode) {
            rootView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
            tabs.setTextColor(getResources().getColor(R.color.textColorPrimaryNight));
        }

        FragmentManager fragmentMgr = getChildFragmentManager();
		// New child fragments are created on every onCreateView, and the sync and gamify ones are
		// stored in the fields at the same moment.
		List<Fragment> tabsList = new ArrayList();
		tabsList.add(syncFragment = new SettingsSyncFragment());
		tabsList.add(gamifyFragment = new GamifyFragment());
		tabsList.add(new TtsSettingsFragment());
		tabsList.add(new GeneralSettingsFragment());
        List<String> titlesList = new ArrayList();
        titlesList.add("SYNC");
        titlesList.add("GAMIFY");
        titlesList.add("TTS");
        titlesList.add("GENERAL");

		TabsPagerAdapter adapter = new TabsPagerAdapter(fragmentMgr, tabsList, titlesList);

		pager.setAdapter(adapter);
        // Restores the remembered tab before the strip is attached: 0 opens SYNC and 3 opens
        // GENERAL.
        pager.setCurrentItem(Global.SettingsTabState.currentTab);
        tabs.setViewPager(pager);

        // monitor tab position, so we can remember it for next time the view is accessed
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Global.SettingsTabState.currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
