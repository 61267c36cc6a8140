/*
 * Shows books found online as cards with title, author, tags, cover, a download button and a
 * details button. Download first records the book in the shared Global.FreeBooks state. If no
 * download directory is set, it hands over to the save-on-device fragment; otherwise it starts a
 * DownloadFile that writes the book as an .epub and reports to downloadCallback. Details opens a
 * dialog with the book's full metadata. Night mode only changes the card background and the
 * divider colours.
 */
package com.beldenix.ereader.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedButton;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.listItem.BookInfo;

import eLibrary.DownloadFile;

import java.util.List;

@SuppressLint("InflateParams")
public class FindOnInternetAdapter extends ArrayAdapter<BookInfo> {

	/**
	 * Passed to every DownloadFile this adapter starts, so all download progress goes to one
	 * listener.
	 */
	DownloadFile.DownloadListener downloadCallback;
	private List<BookInfo> books;
	private Context context;
	
	public FindOnInternetAdapter(Context context, DownloadFile.DownloadListener downloadCallback, List<BookInfo> books) {
		super(context, 0, books);
		this.context = context;
		this.books = books;
		this.downloadCallback = downloadCallback;
	}

	/**
	 * The Global.FreeBooks fields are set before the directory check, so they are already filled
	 * when the early return hands over to the save-on-device fragment.
	 */
	private void download(BookInfo book, View view) {
		Global.FreeBooks.action = Global.Action.DOWNLOAD;
		Global.FreeBooks.bookUrl = book.getBookLink();
		Global.FreeBooks.bookName = book.getTitle();
		
		// An empty directory string means no save location has been chosen, so no download starts
		// here.
		if(Global.app.download.directory.length() == 0) {
			Global.LoadFragmentInView(Global.FRAGMENTS.SAVE_ON_DEVICE.getNumericType());
			return;
		}

		// Target path is directory + "/" + sanitized title + ".epub"; for example directory "d"
		// and title "War/Peace" give "d/War_Peace.epub".
		DownloadFile downloadBook = new DownloadFile(downloadCallback, Global.FreeBooks.bookUrl, Global.app.download.directory+"/"+fileNameFromTitle(book.getTitle())+".epub", false, DownloadFile.FILE_TYPE.BOOK, 0);
		downloadBook.start();
	}

	/**
	 * String.valueOf turns a null title into "null". Both slash kinds become underscores, so a
	 * title cannot add path segments: "a\b/c" gives "a_b_c". All other characters are kept.
	 */
	public static String fileNameFromTitle(String title) {
		return String.valueOf(title).replace('/', '_').replace('\\', '_');
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources resources = context.getResources();
		
		final BookInfo book = books.get(position);
		
		// For a null book, convertView is returned exactly as it was passed in, which may be null.
		if(book != null) {
			LayoutInflater LayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Always inflates a fresh card and discards any recycled view.
			convertView = LayoutInflater.inflate(R.layout.listfragment_find_on_internet_item, null);
			
			View horizontalButtonsDividerView = convertView.findViewById(R.id.horizontalButtonsDividerView);
			View verticalButtonsDividerView = convertView.findViewById(R.id.verticalButtonsDividerView);
			
			if(Global.nightMode){
				convertView.setBackground(resources.getDrawable(R.drawable.bg_shadow_rounded_corner_night));
				horizontalButtonsDividerView.setBackgroundColor(resources.getColor(R.color.shadowPrimaryNight));
				verticalButtonsDividerView.setBackgroundColor(resources.getColor(R.color.shadowPrimaryNight));
			}

			TextView titleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
			ImageView coverImageView = (ImageView) convertView.findViewById(R.id.CoverImageView);
			
			// The text views are null-checked, but coverImageView is used without a check and only
			// when a cover bitmap exists.
			if(titleTextView != null)
				titleTextView.setText(book.getTitle());

			TextView authorTextView = (TextView) convertView.findViewById(R.id.AuthorTextView);
			if(authorTextView != null)
				authorTextView.setText(book.getAuthor());

			TextView tagTextView = (TextView) convertView.findViewById(R.id.TagsTextView);
			if(tagTextView != null)
				tagTextView.setText(book.getTags());

			if(book.getCover() != null)
				coverImageView.setImageBitmap(book.getCover());

			Button DownloadButton = (TypefacedButton) convertView.findViewById(R.id.DownloadButton);
			
			if(DownloadButton != null)
				DownloadButton.setOnClickListener(v -> download(book, v));
			
			Button DetailsButton = (TypefacedButton) convertView.findViewById(R.id.DetailsButton);

			if(DetailsButton != null) {
				DetailsButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder AlertBuilder;
						// The dialog is built on Global.activity rather than the adapter's
						// context; only the background colour below uses the adapter's context.
						if(Global.nightMode)
							AlertBuilder = new AlertDialog.Builder(Global.activity, AlertDialog.THEME_HOLO_DARK);
						else
							AlertBuilder = new AlertDialog.Builder(Global.activity);
						
						LayoutInflater layoutInflaterAndroid = (LayoutInflater)Global.activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View DetailsView = layoutInflaterAndroid.inflate(R.layout.alertdialog_fragment_book_description, null);
						
						if(Global.nightMode)
							DetailsView.setBackgroundColor(context.getResources().getColor(R.color.backgroundPrimaryNight));
						
						TypefacedTextView BookTitleTextView = (TypefacedTextView) DetailsView.findViewById(R.id.TitleTextView);
						TypefacedTextView BookAuthorTextView = (TypefacedTextView) DetailsView.findViewById(R.id.AuthorTextView);
						TypefacedTextView BookDateTextView = (TypefacedTextView) DetailsView.findViewById(R.id.IssueDateTextView);
						TypefacedTextView BookExcerptTextView = (TypefacedTextView) DetailsView.findViewById(R.id.DescriptionTextView);
						TypefacedTextView BookSubjectsTextView = (TypefacedTextView) DetailsView.findViewById(R.id.SubjectTextView);
						TypefacedTextView BookPublisherTextView = (TypefacedTextView) DetailsView.findViewById(R.id.PublisherTextView);
						ImageView BookCoverImageView = (ImageView) DetailsView.findViewById(R.id.CoverImageView);
						
						BookTitleTextView.setText(book.getTitle());
						BookAuthorTextView.setText(book.getAuthor());
						BookDateTextView.setText(book.getDate());
						BookPublisherTextView.setText(book.getPublisher());
						BookExcerptTextView.setText(book.getDescription());
						// The tags are shown one per line, so "fiction, history" becomes
						// "fiction\nhistory"; getTags must not return null here.
						BookSubjectsTextView.setText(book.getTags().replaceAll(", ", "\n"));
							
						if(book.getCover() != null)
							BookCoverImageView.setImageBitmap(book.getCover());
						
						AlertBuilder.setView(DetailsView);
						AlertBuilder.setNegativeButton(Global.activity.getResources().getString(R.string.close), null);
						// The button style is applied after show(), once the dialog and its
						// buttons exist.
						AlertDialog alert = AlertBuilder.show();
						Global.setAlertDialogButtonsStyle(alert);
					}
					
				});
			}
		}
		
		return convertView;
	}
	
	@Override
    public BookInfo getItem(int position) {
        return books.get(position);
    }
	
}
