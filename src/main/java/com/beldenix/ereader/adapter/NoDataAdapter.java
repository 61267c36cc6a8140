/*
 * Shows one message row in place of an empty list; HighlightsAdapter uses it when its last
 * highlight is deleted. The row reuses the card look, with a dark background in night mode.
 */
package com.beldenix.ereader.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;

@SuppressLint("ViewHolder")
public class NoDataAdapter extends ArrayAdapter<String>{

	Context context;
	String message;

	public NoDataAdapter(Context context, String message) {
		// The one-element array makes getCount 1, so exactly one row is drawn no matter what the
		// message is.
		super(context, 0, new String[]{message});
		this.context = context;
		this.message = message;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources resources = context.getResources();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and any recycled view is ignored.
		convertView = inflater.inflate(R.layout.listfragment_nodata_item, null);

		if(Global.nightMode) {
				convertView.setBackground(resources.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
		}

		TextView nodataTextView = (TextView) convertView.findViewById(R.id.nodataTextView);

		nodataTextView.setText(message);
		return convertView;
	}
}
