/*
 * Hosts two tabs, free books and links, in a ViewPager with a tab strip. It tracks the screen,
 * sets the action bar icon, applies night colours, and builds the pager adapter from matching
 * lists of fragments and titles.
 */
package com.beldenix.ereader.fragments;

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

public class FindOnInternetFragment extends Fragment
{
	ViewPager viewPager;
	ViewPagerTabs viewPagerTabs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Analytics.getInstance(this.getContext()).trackCurrentScreen(this.getActivity(), "FIND_BOOK_ON_INTERNET");

		Global.activity.getActionBar().setIcon(R.drawable.ic_action_globe);

		View view = inflater.inflate(R.layout.fragment_find_on_internet, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.findOnInternetViewPager);
		viewPagerTabs = (ViewPagerTabs)view.findViewById(R.id.findOnInternetViewPagerTabs);
		viewPagerTabs.setTypeface(Global.typeface, Typeface.NORMAL);

		if(Global.nightMode)
		{
			view.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
			viewPagerTabs.setTextColor(getResources().getColor(R.color.textColorPrimaryNight));
		}

		// The child fragment manager makes the tab fragments children of this one, so they go away
		// with it.
		FragmentManager fm = getChildFragmentManager();

		// Tabs are matched to titles by index, so adding a tab needs an entry in both lists, in
		// the same order.
		ArrayList<Fragment> fragments = new ArrayList<>();
		fragments.add(new FreeBooksFragment());
		fragments.add(new FindOnInternetLinksFragment());

		ArrayList<String> tab_names = new ArrayList<>();
		tab_names.add(getString(R.string.free_books));
		tab_names.add(getString(R.string.links));

		TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(fm, fragments, tab_names);
        viewPager.setAdapter(tabsPagerAdapter);
		viewPagerTabs.setViewPager(viewPager);

		return view;
	}
}
