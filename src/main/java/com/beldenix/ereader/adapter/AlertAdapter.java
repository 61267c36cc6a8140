/*
 * Feeds a list of TextItem rows to a list view, showing each item's text with the app-wide
 * typeface in a reused or newly inflated row, and a night background when night mode is on. The
 * adapter keeps a reference to the list passed in, so getCount and getItem read that same list
 * directly.
 */
package com.beldenix.ereader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.listItem.TextItem;

import java.util.ArrayList;

/**
 * Adapter for Alert dialogs used in DialogFragments
 * 
 *
 */
public class AlertAdapter extends ArrayAdapter<TextItem>
{
	
	private Context context;
	private ArrayList<TextItem> items;
	
	/**
	 * Constructor for AlertAdapter
	 * @param context - needs a Context
	 * @param items - ArrayList of TextItem
	 */
	public AlertAdapter(Context context, ArrayList<TextItem> items)
	{
		// Resource id 0 is passed because getView inflates its own row layout and never uses
		// ArrayAdapter's default view creation.
		super(context,0,items);
		this.context = context;
		this.items = items;
	}
	
	

	@Override
	public int getCount()
	{
		return items.size();
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as is; the layout is inflated only when none is offered.
		View view = convertView;
		//inflate list item
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listfragment_alert_dialog_item, null);
		}
		
		// There is no day branch, so otherwise the row keeps the background its layout or an
		// earlier call gave it.
		if(Global.nightMode)
			view.setBackgroundColor(context.getResources().getColor(R.color.backgroundPrimaryNight));
		
		// The cast requires the layout's view to be a TypefacedTextView; any other type throws
		// ClassCastException.
		TextView tv = (TypefacedTextView)view.findViewById(R.id.alertDialogItemTextView);
		tv.setText(items.get(position).getText());
		tv.setTypeface(Global.typeface);
		return view;
	}
	
	
	@Override
	public TextItem getItem(int pos)
	{
		return items.get(pos);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id, so an id matches an item only while the list order
		// stays the same.
		return position;
	}

}
