/*
 * Renders BookmarkItem entries as rows showing a page label, a title and a date, reusing recycled
 * rows and applying the night background when night mode is on. Count and item lookup read the
 * same list given to the constructor.
 */
package com.beldenix.ereader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.listItem.BookmarkItem;

import java.util.ArrayList;

/**
 * Adapter for bookmarkDialog used in DialogFragments
 * 
 *
 */
public class BookmarkAdapter extends ArrayAdapter<BookmarkItem>
{
	
	private Context context;
	private ArrayList<BookmarkItem> items;
	
	/**
	 * Constructor for BookmarkAdapter
	 * @param context - needs a Context
	 * @param items - ArrayList of BookmarkItem
	 */
	public BookmarkAdapter(Context context, ArrayList<BookmarkItem> items)
	{
		// Resource id 0 goes unused, since getView inflates the bookmark row layout itself.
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
		View view = convertView;
		//inflate list item
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listfragment_alert_dialog_bookmark_item, null);
		}
		
		// Only night mode sets a background, so a recycled row otherwise keeps the one it already
		// had.
		if(Global.nightMode)
		{
			view.setBackgroundColor(context.getResources().getColor(R.color.backgroundPrimaryNight));
		}
		
		//set title, page and time added
		((TypefacedTextView)view.findViewById(R.id.BookmarkPageTextView)).setText(context.getResources().getString(R.string.page)+items.get(position).getPage());
		((TypefacedTextView)view.findViewById(R.id.BookmarkTitleTextView)).setText(items.get(position).getTitle());
		((TypefacedTextView)view.findViewById(R.id.BookmarkDateTextView)).setText(items.get(position).getDate());
		// The page text above is the page label string joined directly to the item's page with no
		// separator added, so a label of Page and a page of 12 give Page12 unless the label
		// carries its own space.
		return view;
	}
	
	
	@Override
	public BookmarkItem getItem(int pos)
	{
		return items.get(pos);
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so ids follow list order.
		return position;
	}

}
