/*
 * Builds navigation drawer rows from DrawerItem entries: an icon, a title colored by the item's
 * enabled state, and an optional info badge, each in a night or day variant chosen from
 * Global.nightMode. setItemEnabled changes an item's flag and then calls notifyDataSetChanged so
 * the list redraws with the new colors. Items are read straight from the list passed in, which the
 * adapter holds by reference.
 */
package com.beldenix.ereader.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.listItem.DrawerItem;

import java.util.ArrayList;

/**
 * Adapter for drawer used in navigationDrawer
 * 
 *
 */
@SuppressLint("InflateParams")
public class DrawerAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DrawerItem> items;
	
	/**
	 * Constructor for DrawerAdapter
	 * @param context - needs a Context
	 * @param items - ArrayList of DrawerItems
	 */
	public DrawerAdapter(Context context, ArrayList<DrawerItem> items)
	{
		// As a BaseAdapter there is no parent list, so these two fields hold all the adapter's
		// state; a null list would fail in getCount.
		this.context = context;
		this.items = items;
	}
	
	//getters
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	@Override
	public DrawerItem getItem(int pos)
	{
		return items.get(pos);
	}
	
	@Override
	public long getItemId(int pos)
	{
		// The position serves as the id, so ids follow list order.
		return pos;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused; the layout is inflated only when none is offered.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.drawer_list_item_right, null);
		}
		Resources res = context.getResources();
		DrawerItem di = items.get(position);
		ImageView iv = (ImageView)view.findViewById(R.id.icon);
		TextView sv = (TypefacedTextView)view.findViewById(R.id.TitleTextView);
		// Each branch sets both the background and the title color, so a recycled row never keeps
		// the look of the other mode or of the other enabled state.
		if(Global.nightMode)
		{
			//different backgrounds needed (night mode)
			view.setBackground(res.getDrawable(R.drawable.list_selector_right_night));
			if(di.isEnabled())
				sv.setTextColor(res.getColor(R.color.textColorPrimaryNight));
			else
				sv.setTextColor(res.getColor(R.color.textColorSecondaryNight));
		}
		else
		{
			view.setBackground(res.getDrawable(R.drawable.list_selector_right));
			if(di.isEnabled())
				sv.setTextColor(res.getColor(R.color.Black));
			else
				sv.setTextColor(res.getColor(R.color.textColorSecondary));
		}
		TextView tv = (TypefacedTextView)view.findViewById(R.id.InfoTextView);
		iv.setImageResource(di.getIcon());
		sv.setText(di.getTitle());
		// The badge shows only when the item asks for it; otherwise it is set to GONE, so a
		// recycled row that showed info hides it and takes no space.
		if(di.getInfoVisibility())
		{
			String data = di.getInfo();
			// id is always set to one of the two drawables below, so the starting 0 never reaches
			// setBackground.
			int id = 0;
			if(Global.nightMode)
				id = R.drawable.info_bg_night;
			else
				id = R.drawable.info_bg;
			tv.setBackground(res.getDrawable(id));
			tv.setVisibility(View.VISIBLE);
			tv.setText(data);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}
		return view;
	}
	
	
	/**
	 * Enable/Disable item at position
	 * @param position index>=0
	 */
	public void setItemEnabled(int position, boolean newState)
	{
		// getItem throws IndexOutOfBoundsException for a position outside 0 to count-1, before any
		// state changes.
		DrawerItem temp = getItem(position);
		temp.setEnabled(newState);
		// This makes the list call getView again, which repaints the title in the enabled or
		// disabled color.
		this.notifyDataSetChanged();
	}

}
