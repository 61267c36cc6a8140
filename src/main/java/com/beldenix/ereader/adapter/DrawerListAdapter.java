/*
 * Shows the navigation drawer's rows, one per StatItem in a list the caller passes in and keeps
 * sharing. getView builds each row from its item: icon, title, colours picked from
 * Global.nightMode, and an optional stats badge. setItemIconAndStats changes an item in that
 * shared list and then asks the list to redraw, so its new values appear on the next getView.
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
import com.beldenix.ereader.listItem.StatItem;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Held by reference, so any change the caller makes to this list shows up on the next redraw.
	 */
	private ArrayList<StatItem> items;
	
	public DrawerListAdapter(Context c, ArrayList<StatItem> items){
		this.context = c;
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.items.get(pos);
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A new row is inflated on every call and convertView is never reused, so no leftover
    	// state from another row can leak in. The null parent means the layout root's XML layout
    	// params are not applied.
    	View drawerItem = inflater.inflate(R.layout.drawer_list_item, null);
    	
     	final StatItem item = this.items.get(position);
     	// A null entry returns the inflated row with none of its views filled in.
     	if(item != null) {
    		Resources resources = context.getResources();
    		ImageView icon = (ImageView) drawerItem.findViewById(R.id.icon);
			TextView titleTextView = (TextView) drawerItem.findViewById(R.id.TitleTextView);
			TextView statsTextView = (TextView) drawerItem.findViewById(R.id.statsTextView);
			
			icon.setImageResource(item.getIcon());
			titleTextView.setText(item.getTitle());

			if(Global.nightMode) {
				drawerItem.setBackground(resources.getDrawable(R.drawable.list_selector_right_night));
				titleTextView.setTextColor(resources.getColor(R.color.textColorPrimaryNight));
			} else {
				drawerItem.setBackground(resources.getDrawable(R.drawable.list_selector_right));
				titleTextView.setTextColor(resources.getColor(R.color.Black));
			}
			
			// GONE rather than INVISIBLE, so a hidden badge takes no room in the row.
			if(item.areStatsVisible()) {
				statsTextView.setVisibility(View.VISIBLE);
				statsTextView.setText(item.getStats());
				statsTextView.setBackground(resources.getDrawable(R.drawable.purple_round_bg));
			} else
				statsTextView.setVisibility(View.GONE);
     	}
         
        return drawerItem;
	}
	
	/**
	 * Change the icon and stats of the item at the given position
	 * @param iconId the resource id for the new icon
	 * @param pos the item's position
	 */
	public void setItemIconAndStats(int iconId, int pos, boolean visible, String stats){
		// pos must be a valid index; otherwise ArrayList throws IndexOutOfBoundsException before
		// anything is changed.
		StatItem item = this.items.get(pos);
		item.setIcon(iconId);
		item.setStatsVisibility(visible);
		item.setStats(stats);
		// Makes the list call getView again, which rebuilds the row from the changed item.
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so ids change if items are reordered.
		return pos;
	}

}
