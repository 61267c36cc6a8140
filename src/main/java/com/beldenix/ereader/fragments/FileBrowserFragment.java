/*
 * Lets the user browse device folders for .epub books, either to open one for reading or, in
 * adding-books mode, to mark files and folders for import. FolderLoadTask lists a folder off the
 * UI thread, turning each child into a FileItem (folders with item counts, books with byte sizes,
 * a back entry first) and handing the list to a new FileAdapter. Selection lives in two path
 * lists, selectedPaths and excludedPaths: the task reads them through BookImporter.folderLevel to
 * mark items, and importSelected passes them to BookImporter. Navigation changes currentFolder and
 * reloads it. Destroying the view cancels loads and leaves adding mode.
 */
package com.beldenix.ereader.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.BookImporter;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedButton;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.adapter.AlertAdapter;
import com.beldenix.ereader.adapter.FileAdapter;
import com.beldenix.ereader.listItem.FileItem;
import com.beldenix.ereader.listItem.TextItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserFragment extends ListFragment implements Global.FragmentListener
{
	/**
	 * Rebuilt by each finished folder load; click handlers look items up in it by list position.
	 */
	private FileAdapter adapter;
	private TypefacedTextView pathTextView;
	/**
	 * Folder being shown; set from Global.homeDir, then changed by item clicks and back
	 * navigation, each followed by loadCurrentFolder.
	 */
	private File currentFolder;
	/**
	 * An item is shown as selected when its folderLevel against excludedPaths is lower than
	 * against selectedPaths.
	 */
	ArrayList<String> selectedPaths;
	/**
	 * Holds paths deselected while they were not in selectedPaths themselves, that is, selected
	 * only through an enclosing folder.
	 */
	ArrayList<String> excludedPaths;
	private ProgressBar progressBar;
	private ListView listView;
	private View separatorView;
	/**
	 * Runs the delayed first load; onDestroyView clears it so a pending load cannot start after
	 * the view is gone.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds only the most recently started load, so that onDestroyView can cancel it.
	 */
	private FolderLoadTask folderLoadTask;

	/**
	 * Moves up one level, for example from /storage/emulated/0 to /storage/emulated. At the root
	 * getParent() is null, so nothing happens.
	 */
	@Override
	public void onBackPressed()
	{
		if(currentFolder.getParent() != null)
		{
			currentFolder = new File(currentFolder.getParent());
			loadCurrentFolder();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Analytics.getInstance(this.getContext()).trackCurrentScreen(this.getActivity(), "FIND_BOOK_ON_DEVICE");

		// Both lists are recreated with each new view, so a selection does not outlive the view.
		selectedPaths = new ArrayList<>();
		excludedPaths = new ArrayList<>();

		Global.activity.getActionBar().setIcon(R.drawable.ic_action_book_open_list);

		View view = inflater.inflate(R.layout.fragment_find_book_on_device, container, false);

		View verticalButtonsDividerView = view.findViewById(R.id.verticalButtonsDividerView);
		View horizontalButtonsDividerView = view.findViewById(R.id.horizontalButtonsDividerView);

		pathTextView = (TypefacedTextView) view.findViewById(R.id.PathTextView);
		progressBar = (ProgressBar)view.findViewById(R.id.loadingFilesListProgressBar);
		listView = (ListView)view.findViewById(android.R.id.list);
		separatorView = view.findViewById(R.id.horizontalSeparatorView);

		//Update layout for night mode
		if(Global.nightMode)
		{
			view.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
			verticalButtonsDividerView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
			horizontalButtonsDividerView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
		}

		// The import buttons appear only in adding mode. An importer left from an earlier run is
		// cleared first.
		if(Global.LibraryState.addingBooks)
		{
			BookImporter importer = Global.LibraryState.importer;

			if(importer != null)
				importer.Clear();

			((RelativeLayout) view.findViewById(R.id.buttonsRelativeLayout)).setVisibility(View.VISIBLE);

			Button cancelButton;
			Button importBooksButton;

			cancelButton = (TypefacedButton) view.findViewById(R.id.CancelButton);
			importBooksButton  = (TypefacedButton) view.findViewById(R.id.ImportBooksButton);

			// Cancel goes back to the library; onDestroyView then turns adding mode off.
			cancelButton.setOnClickListener(v -> Global.LoadFragmentInView(Global.FRAGMENTS.MY_LIBRARY.getNumericType()));
			importBooksButton.setOnClickListener(v -> importSelected(v));

			Global.ShowToast(R.string.long_click_on_folder, Toast.LENGTH_SHORT);
		}

		// If homeDir is null or does not exist, no load is started and the list gets no adapter.
		if(Global.homeDir != null)
		{
			currentFolder = new File(Global.homeDir);

			if(currentFolder.exists())
			{
				// The first load waits 1000 ms and is posted through the handler, so onDestroyView
				// can remove it if the view goes away first.
				handler.postDelayed(() -> loadCurrentFolder(), 1000);
			}
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		//Setup long click listener for the listview
		if(Global.LibraryState.addingBooks)
		{
			// Long press selects only in adding mode. toggleSelection always returns true, which
			// consumes the press so no normal click follows.
			getListView().setOnItemLongClickListener((parent, view, position, id) -> toggleSelection(parent, view, position, id));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Files are handed to onFileItemClicked. Folders and the back entry, whose path is the
		// parent folder, both navigate.
		FileItem selectedItem = adapter.getItem(position);

		if(selectedItem.getItemType() == FileItem.ITEM_TYPE.FILE)
		{
			onFileItemClicked(selectedItem);
		}
		else
		{
			currentFolder = new File(selectedItem.getPath());
			loadCurrentFolder();
		}
	}

	/**
	 * Selecting removes the path from excludedPaths and adds it to selectedPaths. Deselecting
	 * removes an explicitly selected path, or else records it as excluded. Example: after /books
	 * is selected, /books/a.epub shows as selected; a long press on it finds it missing from
	 * selectedPaths, so it goes into excludedPaths.
	 */
	private boolean toggleSelection(AdapterView parent, View view, int position, long id)
	{
		FileItem item = adapter.getItem(position);

		//Prevent selection of parent folder
		if(item.getItemType() == FileItem.ITEM_TYPE.BACK) return true;

		boolean selected = item.getSelected();

		if(!selected)
		{
			excludedPaths.remove(item.getPath());
			selectedPaths.add(item.getPath());
		}
		else
		{
			if(!selectedPaths.contains(item.getPath()))
				excludedPaths.add(item.getPath());
			else
				selectedPaths.remove(item.getPath());
		}

		// Only the shown item's flag is flipped and redrawn; the path lists are reread at the next
		// folder load.
		item.setSelected(!selected);
		adapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * An empty selection only shows a toast. A selection with a directory asks how to import
	 * before searching; one made only of files searches at once and leaves addByPath unchanged.
	 */
	private void importSelected(View view)
	{
		if(selectedPaths == null || selectedPaths.size() == 0)
		{
			Global.ShowToast(R.string.no_folder_or_book_selected, Toast.LENGTH_LONG);
			return;
		}

		if(containsFolder(selectedPaths))
		{
			AlertDialog.Builder alertDialogBuilder;

			//Selection contains at least one folder
			//Ask if sub-folders should be searched as well
			if(Global.nightMode)
				alertDialogBuilder = new AlertDialog.Builder(Global.activity, AlertDialog.THEME_HOLO_DARK);
			else
				alertDialogBuilder = new AlertDialog.Builder(Global.activity);

			ArrayList<TextItem> items = createOptionItems(R.array.import_books_options);

			// The dialog cannot be cancelled, so the import starts only from this callback. which
			// is the option's position in import_books_options: 0 sets addByPath, 1 clears it, and
			// any other position leaves it as it was.
			alertDialogBuilder.setAdapter(new AlertAdapter(Global.activity, items), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case 0:
							Global.LibraryState.addByPath = true;
							break;
						case 1:
							Global.LibraryState.addByPath = false;
							break;
					}

					//Continue importing files
					BookImporter searcher = new BookImporter(selectedPaths, excludedPaths);
					searcher.Search();
				}
			});

			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.show();
		}
		else
		{
			BookImporter searcher = new BookImporter(selectedPaths, excludedPaths);
			searcher.Search();
		}
	}

	/**
	 * Returns true at the first path that is an existing directory. A path that does not exist
	 * fails isDirectory and so counts as a file.
	 */
	boolean containsFolder(ArrayList<String> selectedPaths)
	{
		if(selectedPaths == null || selectedPaths.size() == 0)
			return false;

		//Check if any of the selected paths is a folder
		for(int i = 0; i < selectedPaths.size(); i++)
		{
			File f = new File(selectedPaths.get(i));

			if(f.isDirectory())
				return true;
		}

		return false;
	}

	/**
	 * An AsyncTask can run only once, so each load needs a new task.
	 */
	private void loadCurrentFolder()
	{
		folderLoadTask = new FolderLoadTask();
		folderLoadTask.execute(currentFolder);
	}

	@Override
	public void onDestroyView()
	{
		//Do not allow selecting of folders anymore
		Global.LibraryState.addingBooks = false;
		//The folder list shows in this view only: stop its pending or running load
		handler.removeCallbacksAndMessages(null);
		// cancel(false) lets a running doInBackground finish but stops onPostExecute, which would
		// otherwise touch this view's widgets after they are gone.
		if(folderLoadTask != null)
			folderLoadTask.cancel(false);
	
		super.onDestroyView();
	}

	/**
	 * Takes one folder and returns its display list: back entry, then sorted folders, then sorted
	 * .epub files.
	 */
	private class FolderLoadTask extends AsyncTask<File, Void, List<FileItem>>
	{
		@Override
		protected List<FileItem> doInBackground(File[] params)
		{
			// listFiles gives null when the folder cannot be read, which shows the restricted
			// toast. An empty folder gives a zero-length array and no toast.
			File[] files = params[0].listFiles();

			ArrayList<FileItem> dirsAndFiles = new ArrayList<>();
			ArrayList<FileItem> bookItems = new ArrayList<>();

			try
			{
				if(files!= null && files.length != 0)
				{	
					for(File file: files)
					{
						if(file.isDirectory())
						{
							// Counts only subfolders and .epub files (any case), so the count
							// matches what opening the folder would list.
							File[] contents = file.listFiles((dir, filename) ->
							{
								File sel = new File(dir, filename);
								if(sel.isDirectory())
									return true;
								else if(sel.isFile())
									return filename.toLowerCase().endsWith(".epub");
								return false;
							});

							String itemCountText = String.valueOf((contents!=null)?contents.length:0);
							// The singular word is used only for exactly 1. An unreadable
							// subfolder counts as 0, for example "0 items".
							itemCountText = (contents != null && contents.length == 1) ? itemCountText + " " + getResources().getString(R.string.item) : itemCountText + " " + getResources().getString(R.string.items);
							//Include selected folders in selectedFiles/Folders
							if(BookImporter.folderLevel(excludedPaths, file.getAbsolutePath()) < BookImporter.folderLevel(selectedPaths, file.getAbsolutePath()))
								dirsAndFiles.add(new FileItem(file.getName(), itemCountText, file.getAbsolutePath(), "folder", FileItem.ITEM_TYPE.FOLDER, true, true));
							else
								dirsAndFiles.add(new FileItem(file.getName(), itemCountText, file.getAbsolutePath(), "folder", FileItem.ITEM_TYPE.FOLDER));
						}
						else if(file.getName().toLowerCase().endsWith(".epub"))
						{
							//Include selected folders in selectedFiles/Folders
							if(BookImporter.folderLevel(excludedPaths, file.getAbsolutePath()) < BookImporter.folderLevel(selectedPaths, file.getAbsolutePath()))
								bookItems.add(new FileItem(file.getName(), file.length() + " " + getResources().getString(R.string.bytes), file.getAbsolutePath(), "book", FileItem.ITEM_TYPE.FILE, true, true));
							else
								bookItems.add(new FileItem(file.getName(), file.length() + " " + getResources().getString(R.string.bytes), file.getAbsolutePath(), "book", FileItem.ITEM_TYPE.FILE));
						}
					}
				}
				else if(files == null)
				{
					//Folder is restricted

					Global.ShowToast(R.string.folder_restricted, Toast.LENGTH_SHORT);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The two groups are sorted separately and books are added after folders, so folders
			// always come first; order within a group comes from FileItem's comparison.
			Collections.sort(dirsAndFiles);
			Collections.sort(bookItems);
			dirsAndFiles.addAll(bookItems);

			// A root folder has an empty name, so folderName equals the separator alone and gets
			// no back entry. Any other folder gets one at index 0 pointing to its parent.
			String folderName = File.separator + params[0].getName();

			if(!folderName.equalsIgnoreCase(File.separator))
				dirsAndFiles.add(0,new FileItem("", "", params[0].getParent(), "back", FileItem.ITEM_TYPE.BACK));

			return dirsAndFiles;
		}

		/**
		 * Runs on the UI thread. It shows the list widgets and labels the path from currentFolder
		 * as it stands when the load ends. The focus event makes screen readers announce the new
		 * path.
		 */
		@Override
		protected void onPostExecute(List<FileItem> result)
		{
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			separatorView.setVisibility(View.VISIBLE);
			pathTextView.setVisibility(View.VISIBLE);
			adapter = new FileAdapter(getActivity(), R.layout.listfragment_item, result); 
			setListAdapter(adapter);

			pathTextView.setText(currentFolder.getAbsolutePath());
			pathTextView.setContentDescription(getResources().getString(R.string.content_description_current_folder_path) + currentFolder.getAbsolutePath());
			pathTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
	}

	/**
	 * Wraps each string of the array resource in a TextItem in order, so list positions match the
	 * dialog's which index.
	 */
	private ArrayList<TextItem> createOptionItems(int arrayId)
	{
		String[] stringArray = getResources().getStringArray(arrayId);

		ArrayList<TextItem> textItems = new ArrayList<>();

		for(int i = 0; i < stringArray.length; i++)
		{
			TextItem item = new TextItem(stringArray[i]);
			textItems.add(item);
		}

		return textItems;
	}

	/**
	 * With ADD_BOOK, a tap toggles selection under the same rules as toggleSelection. Otherwise
	 * the file is opened in the reader.
	 */
	private void onFileItemClicked(FileItem selectedItem)
	{
		if(Global.LibraryState.action == Global.Action.ADD_BOOK)
		{
			boolean selected = selectedItem.getSelected();

			if(!selected)
			{
				//Add to selectedPaths and remove from excludedPaths
				excludedPaths.remove(selectedItem.getPath());
				selectedPaths.add(selectedItem.getPath());
			}
			else
			{
				if(!selectedPaths.contains(selectedItem.getPath()))
					excludedPaths.add(selectedItem.getPath());
				else
					selectedPaths.remove(selectedItem.getPath());
			}

			selectedItem.setSelected(!selected);
			adapter.notifyDataSetChanged();
		}
		else
		{
			//Reset the current book if another file was chosen
			if(Global.currentBook.path.compareTo(selectedItem.getPath()) != 0)
			{
				//Set current file path
				Global.currentBook.Clear();
				// Clear runs before the new path is stored. Choosing the same path skips both
				// steps, so currentBook keeps its loaded state.
				Global.currentBook.path = selectedItem.getPath();
			}

			Global.LoadFragmentInView(Global.FRAGMENTS.READ.getNumericType());
		}
	}
}
