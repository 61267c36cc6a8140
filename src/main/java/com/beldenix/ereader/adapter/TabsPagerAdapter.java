/*
 * Backs a tabbed pager with two parallel lists: page i shows fragments.get(i) with title
 * titles.get(i). The page count comes from fragments, so titles must be at least as long.
 */
package com.beldenix.ereader.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	
	List<String> titles;
	List<Fragment> fragments;
 
	public TabsPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}
 
	@Override
	public Fragment getItem(int index) {
		return fragments.get(index);
	}
	
	@Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged, so
        // all pages are rebuilt after a data change.
        return POSITION_NONE;
    }
 
	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
	
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only delegates to the base class.
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

}
