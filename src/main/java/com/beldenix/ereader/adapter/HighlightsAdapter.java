/*
 * Shows the user's highlights, each a jsoup Element, as cards with book name, text and an optional
 * note. Each card's update button opens a dialog to change colour, note and black-text flag, or to
 * delete the highlight. An update writes the new values both onto the Element's attributes and
 * into the HighlightFilter singleton. A delete removes the entry from the shared Elements list and
 * from HighlightFilter, and swaps in a NoDataAdapter when the last one goes. selectedColorView
 * links the dialog's colour swatches to updateHighlight.
 */
package com.beldenix.ereader.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.ReaderJsBridge;
import com.beldenix.ereader.managers.HighlightFilter;
import com.beldenix.ereader.managers.HighlightFilter.Highlight;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HighlightsAdapter extends ArrayAdapter<Element> {

	/**
	 * The swatch currently marked in the open edit dialog. It is reset each time a dialog opens,
	 * and null means the highlight keeps its colour on update.
	 */
	FrameLayout selectedColorView = null;
	private Context context;
	/**
	 * The same list given to ArrayAdapter, so removing from it here also changes what the adapter
	 * counts.
	 */
	private Elements highlights;

	public HighlightsAdapter(Context context, Elements highlights) {
		super(context, 0, highlights);
		this.context = context;
		this.highlights = highlights;
	}

	private void showEditDialog(Highlight highlight, int position, ViewGroup parent, View button) {
		AlertDialog.Builder AlertBuilder;
		if(Global.nightMode)
			AlertBuilder = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_DARK);
		else
			AlertBuilder = new AlertDialog.Builder(context);

		LayoutInflater layoutInflaterAndroid = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View UpdateView = layoutInflaterAndroid.inflate(R.layout.alertdialog_fragment_update_highlight, null);

		if(Global.nightMode)
			UpdateView.setBackgroundColor(context.getResources().getColor(R.color.backgroundPrimaryNight));

		LinearLayout highlightColors = (LinearLayout) UpdateView.findViewById(R.id.highlightColors);
		EditText noteEditText = (EditText) UpdateView.findViewById(R.id.editTextNote);
		Switch blackTextColorSwitch = (Switch) UpdateView.findViewById(R.id.blackTextColorSwitch);
		// Pre-fills the dialog with the highlight's current flag and note.
		blackTextColorSwitch.setChecked(highlight.blackText);
		noteEditText.setText(highlight.note);

		// select highlight's color
		selectedColorView = null;
		// Each swatch's tag names a colour resource. Its value is converted to HTML form and
		// compared with the highlight's stored colour, and a match gets the marker. If no swatch
		// matches, selectedColorView stays null.
		for(int i=0; i<highlightColors.getChildCount(); i++) {
			FrameLayout frameLayout = (FrameLayout)highlightColors.getChildAt(i);
			String color = context.getResources().getString(context.getResources().getIdentifier((String) frameLayout.getTag(), "color", context.getPackageName()));
			color = ReaderJsBridge.androidColorToHtmlColor(color);

			if(color.equals(highlight.color)) {
				selectedColorView = frameLayout;
				frameLayout.setForeground(context.getDrawable(R.drawable.current_color_highlight));
			}

			// Every swatch, matched or not, gets a listener, so the user can choose any of them.
			frameLayout.setOnClickListener(v -> onColorSelected(v));

		}

		// Delete, cancel and update map to the negative, neutral and positive buttons; cancel
		// passes a null listener, so it only closes the dialog.
		AlertBuilder.setNegativeButton(context.getResources().getString(R.string.delete), (d, id) -> deleteHighlight(position, parent, highlight, d, id));
		AlertBuilder.setNeutralButton(context.getResources().getString(R.string.cancel), null);
		AlertBuilder.setPositiveButton(context.getResources().getString(R.string.update), (d, id) -> updateHighlight(highlight, noteEditText, blackTextColorSwitch, position, d, id));

		AlertBuilder.setView(UpdateView);

		AlertDialog alert = AlertBuilder.show();
		Global.setAlertDialogButtonsStyle(alert);
	}

	/**
	 * Marks the tapped swatch first, then clears the marker from the previous one, and records the
	 * tapped swatch for updateHighlight.
	 */
	private void onColorSelected(View v) {
		FrameLayout frameLayout = (FrameLayout) v;
		frameLayout.setForeground(context.getDrawable(R.drawable.current_color_highlight));

		if(selectedColorView != null)
			selectedColorView.setForeground(null);

		selectedColorView = frameLayout;
	}

	private void deleteHighlight(int position, ViewGroup parent, Highlight highlight, DialogInterface dialog, int id) {
		// position is the index captured when the row was drawn and is used directly as the list
		// index.
		highlights.remove(position);
		// With the last highlight gone, parent is cast to ListView and given a single message row
		// instead.
		if (highlights.size() == 0) {
			((ListView) parent).setAdapter(new NoDataAdapter(context, context.getResources().getString(R.string.no_highlight_available)));
		} else {
			this.notifyDataSetChanged();
		}

		// The stored copy is removed by id after the on-screen list has been updated.
		HighlightFilter.getInstance().removeHighlight(highlight.id);
	}

	private void updateHighlight(Highlight highlight, EditText noteEditText, Switch blackTextColorSwitch, int position, DialogInterface dialog, int id) {
		// Without a selected swatch the colour stays as it was; the note and flag are always
		// overwritten.
		if(selectedColorView != null) {
			String color = context.getResources().getString(context.getResources().getIdentifier((String)selectedColorView.getTag(), "color", context.getPackageName()));
			highlight.color = ReaderJsBridge.androidColorToHtmlColor(color);
		}
		highlight.note = noteEditText.getText().toString();
		highlight.blackText = blackTextColorSwitch.isChecked();

		// getItem returns the Element held in the list, so these attribute writes change that node
		// itself. jsoup's boolean overload adds "blacktext" when true and removes it when false.
		Element highlightElementJsoup = getItem(position);
		highlightElementJsoup.attr("color", highlight.color);
		highlightElementJsoup.attr("blacktext", highlight.blackText);
		highlightElementJsoup.attr("note", highlight.note);

		// The redraw rebuilds each Highlight from its Element, so the new attributes appear.
		this.notifyDataSetChanged();

		HighlightFilter.getInstance().addUpdateHighlight(highlight);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources resources = context.getResources();
		// Built fresh from the Element on every draw, so the row always reflects the Element's
		// current attributes.
		final Highlight highlight = new Highlight(getItem(position));
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = layoutInflater.inflate(R.layout.listfragment_highlight_item, null);

		View horizontalSeparatorView1 = convertView.findViewById(R.id.horizontalSeparatorView1);
		View horizontalSeparatorView2 = convertView.findViewById(R.id.horizontalSeparatorView2);
		TextView bookNameTextView = (TypefacedTextView) convertView.findViewById(R.id.bookNameTextView);

		if(Global.nightMode) {
			convertView.setBackground(resources.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
			horizontalSeparatorView1.setBackgroundColor(resources.getColor(R.color.shadowPrimaryNight));
			horizontalSeparatorView2.setBackgroundColor(resources.getColor(R.color.shadowPrimaryNight));
			bookNameTextView.setTextColor(resources.getColor(R.color.white));
		}

		TextView highlightTextView = (TextView) convertView.findViewById(R.id.highlightTextTextView);
		TextView highlightNoteTextView = (TextView) convertView.findViewById(R.id.highlightNoteTextView);
		Button updateButton = (Button) convertView.findViewById(R.id.updateButton);

		bookNameTextView.setText(highlight.bookName);

		// For example "<dropcap>T</dropcap>he end<br>" is shown as "The end" followed by a line
		// break.
		String highlightText = highlight.text.replaceAll("<br>", "\n");
		highlightText = highlightText.replaceAll("<dropcap>|</dropcap>", "");

		highlightTextView.setText(highlightText);

		// hide the note and its separator when there is no user note
		if(highlight.note.length() != 0){
			highlightNoteTextView.setText(highlight.note);
		} else {
			highlightNoteTextView.setVisibility(View.GONE);
			horizontalSeparatorView1.setVisibility(View.GONE);
		}

		// The listener captures this row's highlight, position and parent, and the dialog's delete
		// and update handlers use them.
		updateButton.setOnClickListener(view -> showEditDialog(highlight, position, parent, view));

		return convertView;
	}
	
	@Override
    public Element getItem(int position) {
       // Returns null for a null or empty list; otherwise an out-of-range position throws.
       if(highlights != null && highlights.size() != 0)
    	   return highlights.get(position);
       
       return null;
    }

}
