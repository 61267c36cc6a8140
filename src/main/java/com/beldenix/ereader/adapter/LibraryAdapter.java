package com.beldenix.ereader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.ePub;
import com.beldenix.ereader.listItem.LibraryItem;
import com.beldenix.ereader.sync.Sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Shows library rows and, as an ePub listener, receives loaded covers, stores them on the matching
 * item and caches them as JPEG files named by UID under covers/.
 */
public class LibraryAdapter extends ArrayAdapter<LibraryItem> implements ePub.EPubListener
{
	
	private Context context;
	private List<LibraryItem> items;
	private int transparentColor, accentColor, coverWidth, coverHeight;
	private int displayMode;
	
	/**
	 * Constructor for LibraryAdapter
	 * @param context - needs a Context
	 * @param items - List of LibraryItem
	 */
	public LibraryAdapter(Context context, List<LibraryItem> items, int displayMode)
	{
		super(context,0,items);
		this.context = context;
		this.items = items;
		// Cover size is a fifth of the screen height by a quarter of its width, taken as dp and
		// turned into pixels; e.g. 800 wide gives 200dp, which is 400px at density 2.
		this.coverHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Global.app.screen.height/5, context.getResources().getDisplayMetrics());
		this.coverWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Global.app.screen.width/4, context.getResources().getDisplayMetrics());
		this.displayMode = displayMode;
		transparentColor = context.getResources().getColor(R.color.Transparent);
		accentColor = context.getResources().getColor(R.color.app_color);
	}
	
	
	/**
	 * Will load cover of ePub (from memory, from cache or from the book itself)
	 * @param path - path of book
	 * @param iv - ImageView showing the cover
	 */
	private void loadCover(String path, String uid, ImageView iv, LibraryItem theItem)
	{
		// An in-memory bitmap wins, then the cached JPEG for the UID, and only when neither exists
		// is the book opened. The loaded cover reaches ePubInfoLoaded, which refreshes the list;
		// this call leaves iv unchanged in that case.
		Bitmap bitmap = theItem.getCover();
		//check if cover of book is cached
		if(bitmap == null && !new File(Global.myLibraryPath+"covers/"+theItem.getUID()+".jpg").exists())
		{
			//load new image
			if(new File(path).exists())
			{
				// A path that doesn't exist on local storage is taken as a Dropbox path.
				ePub book = new ePub(this, path, Sync.PATH_TYPE.LOCAL);
				book.LoadBook(ePub.LOAD_OPTIONS.COVER);
			}
			else
			{
				ePub book = new ePub(this, path, Sync.PATH_TYPE.DROPBOX);
				book.LoadBook(ePub.LOAD_OPTIONS.COVER);
			}
		}
		else
		{
			if(bitmap != null)
			{
				//set image from bitmap
				iv.setBackgroundColor(transparentColor);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageBitmap(bitmap);
			}
			else
			{
				//bitmap is not loaded in memory but cache is up to date
				iv.setBackgroundColor(transparentColor);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageURI(Uri.fromFile(new File(Global.myLibraryPath+"covers/"+theItem.getUID()+".jpg")));
			}
		}
	}
	//load image from resource name
	private void loadDrawableByName(String imageName, ImageView iv)
	{
		// imageName must not be null, and an empty name leaves the ImageView untouched. Otherwise
		// it must name a drawable in this package: getIdentifier returns 0 for an unknown name and
		// getDrawable(0) then throws Resources.NotFoundException.
		int imageResource = 0;
		if(imageName.length() > 0)
		{
			imageResource = context.getResources().getIdentifier("drawable/" + imageName, null, "com.beldenix.ereader");
			Drawable image = context.getResources().getDrawable(imageResource);
			iv.setImageDrawable(image);
		}
	}
	
	
	/**
	 * Change display of this adapter
	 */
	public void changeDisplayView(int displayMode)
	{
		// Rows are rebuilt on the next redraw, so switching to or from LIST_COVER resizes the
		// images.
		this.displayMode = displayMode;
		notifyDataSetChanged();
	}
	
	
	@Override
	public void ePubInfoLoaded(ePub book)
	{
		//Once a book is loaded, we check if its the main book we're interested inn
		for(int i=0;i<items.size();i++)
		{
			//find which book is which
			LibraryItem item = items.get(i);
			// A book matches when its folder plus file name equals the item's path; the first
			// match ends the loop even if the book has no cover.
			if(item.getPath().equals(book.folder+book.fileName))
			{
				if(book.coverImage != null)
				{
					//save bitmap in memory and cache to disk (and then refresh adapter)
					item.setCover(book.coverImage.getImage());
					// The list is refreshed before the file is written, since getView reads the
					// in-memory cover first; the disk copy is written on its own thread.
					notifyDataSetChanged();
					new Thread(new CoverSaver(book.coverImage.getImage(), Global.myLibraryPath+"covers/", item.getUID())).start();
				}
				break;
			}
		}
	}


	@Override
	public void ePubCoverLoaded(ePub book)
	{
		//nothing to do here
	}
	
	
	/**
	 * Writes one bitmap as JPEG at quality 85 to folder/fileName.jpg, overwriting any existing
	 * file. Failures are only printed, so a missing file just means the book is opened again
	 * later.
	 */
	class CoverSaver implements Runnable
	{
		Bitmap bitmap;
		String folder, fileName;
		
		CoverSaver(Bitmap b, String folder, String fileName)
		{
			this.bitmap = b;
			this.folder = folder;
			this.fileName = fileName;
		}

		@Override
		public void run()
		{
			try
			{
				File imageFile =  new File(folder,fileName+".jpg");
				imageFile.createNewFile();
				// try-with-resources closes the stream even when compress throws.
				try(OutputStream fileOutputStream = new FileOutputStream(imageFile))
				{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
					fileOutputStream.flush();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is never reused: each known node type inflates a new row. Any other type, or
		// a null item, returns convertView as given.
		View view = convertView;
		//inflate list item
		LibraryItem libraryItem = items.get(position);
		if(libraryItem != null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//COLLECTION/BOOK
			if(libraryItem.getNodeType() == Global.NodeType.COLLECTION || libraryItem.getNodeType() == Global.NodeType.BOOK || libraryItem.getNodeType() == Global.NodeType.BACK)
			{
				view = inflater.inflate(R.layout.listfragment_collection_item, null);
				//initialize views
				TextView title = (TextView)view.findViewById(R.id.TitleTextView);
				TextView author = (TextView)view.findViewById(R.id.AuthorTextView);
				CheckBox cb = (CheckBox)view.findViewById(R.id.itemCheckBox);
				ImageView leftIm = (ImageView)view.findViewById(R.id.LeftImageView);
				if(title != null)
				{
					//add title
					title.setText(libraryItem.getTitle());
				}
				
				if(author != null)
				{
					//add author
					author.setText(libraryItem.getAuthor());
				}
				
				//add left and right drawable or cover to items
				if(libraryItem.getNodeType() == Global.NodeType.COLLECTION || libraryItem.getNodeType() == Global.NodeType.BOOK)
				{
					//set cover as image or as predefined image
					if(displayMode == Global.app.library.viewModes.LIST_COVER())
					{
						//update parameters
						leftIm.getLayoutParams().height = coverHeight;
						leftIm.getLayoutParams().width = coverWidth;
						leftIm.setBackgroundColor(accentColor);
					}
					// Only books in LIST_COVER mode show their cover; collections, and books in
					// other modes, show the drawable named by imageLeft.
					if(libraryItem.getNodeType() == Global.NodeType.BOOK && displayMode == Global.app.library.viewModes.LIST_COVER())
					{
						//show book cover
						loadCover(libraryItem.getPath(), libraryItem.getUID(), leftIm, libraryItem);
					}
					else
						loadDrawableByName(libraryItem.getImageLeft(), leftIm);
					//show right image or checkbox
					if(Global.LibraryState.multiSelect && Global.LibraryState.action != Global.Action.MOVE)
					{
						//show checkbox
						cb.setVisibility(View.VISIBLE);
						cb.setChecked(libraryItem.getSelected());
					}
					else
					{
						// Outside multi-select, or while moving, only collections get the
						// right-hand image; books get neither it nor a checkbox.
						if(libraryItem.getNodeType() == Global.NodeType.COLLECTION)
						{
							//has a 'right' arrow
							ImageView rightIm = (ImageView)view.findViewById(R.id.RightImageView);
							loadDrawableByName(libraryItem.getImageRight(), rightIm);
						}
						cb.setVisibility(View.GONE);
					}
				}
				else
				{
					// The BACK row gets a content description, no checkbox and no right-hand
					// image.
					if(libraryItem.getNodeType() == Global.NodeType.BACK)
					{
						leftIm.setContentDescription(context.getResources().getString(R.string.content_description_go_up_one_level_img_btn));
						loadDrawableByName(libraryItem.getImageLeft(), leftIm);
						cb.setVisibility(View.GONE);
					}
				}
			}
			//ACTION BUTTONS (Move,Delete etc)
			else if(libraryItem.getNodeType() == Global.NodeType.MOVE || libraryItem.getNodeType() == Global.NodeType.DELETE || libraryItem.getNodeType() == Global.NodeType.RENAME)
			{
				view = inflater.inflate(R.layout.listfragment_collection_item_action, null);
				TextView itemName = (TextView)view.findViewById(R.id.CollectionActionTextView);
				if(itemName != null)
					itemName.setText(libraryItem.getTitle());
				ImageView iv = (ImageView)view.findViewById(R.id.LeftImageView);
				loadDrawableByName(libraryItem.getImageLeft(), iv);
			}
			//COLLECTION ACTION BUTTONS (adding books,collections etc)
			else if(libraryItem.getNodeType() == Global.NodeType.ADD_MOVE_BOOK || libraryItem.getNodeType() == Global.NodeType.ADD_MOVE_COLLECTION || libraryItem.getNodeType() == Global.NodeType.MULTIPLE_SELECT || libraryItem.getNodeType() == Global.NodeType.MOVE_MULTIPLE_ITEMS)
			{
				// The right image is set before the left one; an empty name leaves that image
				// blank.
				view = inflater.inflate(R.layout.listfragment_collection_action, null);
				
				//collection name
				TextView itemName = (TextView)view.findViewById(R.id.CollectionActionTextView);
				if(itemName != null)
					itemName.setText(libraryItem.getTitle());
				
				//set images (right one first)
				ImageView iv = (ImageView)view.findViewById(R.id.RightImageView);
				loadDrawableByName(libraryItem.getImageRight(), iv);
				iv = (ImageView)view.findViewById(R.id.LeftImageView);
				loadDrawableByName(libraryItem.getImageLeft(), iv);
			}
		}
		return view;
	}
	
	
	@Override
	public LibraryItem getItem(int pos)
	{
		return items.get(pos);
	}
	
	
}
