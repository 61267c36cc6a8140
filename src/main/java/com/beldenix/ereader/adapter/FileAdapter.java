package com.beldenix.ereader.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.listItem.FileItem;

import java.util.List;

/**
 * Every row is inflated anew and convertView is never used, so the ViewHolder lint check is
 * suppressed.
 */
@SuppressLint("ViewHolder")
public class FileAdapter extends ArrayAdapter<FileItem>
{
	
	private Context context;
	private int layoutResId;
	private List<FileItem> items;
	
	/**
	 * Constructor for FileAdapter
	 * @param context - needs a Context
	 * @param layoutResId - layout resource of the list item
	 * @param items - List of FileItem
	 */
	public FileAdapter(Context context, int layoutResId, List<FileItem> items)
	{
		super(context,layoutResId,items);
		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Resources res = context.getResources();
		
		//inflate list item
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutResId, null);
		
		//get item then extra fields
		FileItem item = items.get(position);
		// A null item still yields the newly inflated row, just with nothing bound to it.
		if(item != null)
		{
			//initialize views
			ImageView iv = (ImageView)view.findViewById(R.id.ItemImageView);
			TextView title = (TypefacedTextView)view.findViewById(R.id.ItemNameTextView);
			TextView info = (TypefacedTextView)view.findViewById(R.id.ItemSizeTextView);
			CheckBox cb = (CheckBox)view.findViewById(R.id.ItemCheckBox);
			
			//add cdesc if its the go back image
			if(item.getItemType() == FileItem.ITEM_TYPE.BACK)
			{
				// Only the BACK row gets a content description; other rows keep the layout's.
				iv.setContentDescription(res.getString(R.string.content_description_go_up_one_level_img_btn));
			}
			
			// Checkboxes show while books are being added or when the item asks for one; the BACK
			// row never gets one.
			if(Global.LibraryState.addingBooks || item.getCheckBoxVisibility())
			{
				//we are multiple selecting 
				if(item.getItemType() == FileItem.ITEM_TYPE.BACK)
				{
					//dont show cb for back item
					cb.setVisibility(View.GONE);
				}
				else
				{
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(item.getSelected());
				}
			}
			else
			{
				cb.setVisibility(View.GONE);
			}
			
			//add left image to item
			iv.setImageDrawable(res.getDrawable(res.getIdentifier("drawable/"+item.getImageLeft(), null, "com.beldenix.ereader")));
			
			//add title
			if(title != null)
			{
				title.setText(item.getName());
			}
			
			//add info or size to item
			if(info != null)
			{
				info.setText(item.getData());
			}
		}
		
		return view;
	}
	
	
	/**
	 * Reads the same list given to the constructor, so changes the caller makes to it show here
	 * after a redraw.
	 */
	@Override
	public FileItem getItem(int pos)
	{
		return items.get(pos);
	}
}
