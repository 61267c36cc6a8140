/*
 * Lets the user browse the device's folders and choose one as the download directory. onCreateView
 * opens the stored download directory, or the home directory if that path does not exist, and
 * lists only its subfolders. Tapping a folder or the back row moves currentDir, and the
 * make-folder button collects a name through NameEditDialog, creates the folder and selects it in
 * the list. Save writes currentDir into settings and returns to FIND_ON_INTERNET or SETTINGS
 * depending on FreeBooks.action. Every handler reads currentDir, which stays null if
 * Global.homeDir is null.
 */
package com.beldenix.ereader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.NameEditDialog;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TypefacedButton;
import com.beldenix.ereader.TypefacedTextView;
import com.beldenix.ereader.adapter.FileAdapter;
import com.beldenix.ereader.listItem.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SaveOnDeviceFragment extends ListFragment implements Global.FragmentListener, NameEditDialog.EditDialogListener {
    /**
     * Kept so onFinishEditDialog can dismiss the same dialog it opened.
     */
    private NameEditDialog editNameDialog;
    private TypefacedTextView pathTextView;
    private FileAdapter fileAdapter;
    /**
     * The folder being shown; every navigation handler replaces it before relisting.
     */
    private File currentDir;

    private void showEditNameDialog(String hint, String name) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        editNameDialog = new NameEditDialog(hint, name);
        // Setting target routes the entered name back to onFinishEditDialog.
        editNameDialog.target = this;
        editNameDialog.show(fragmentManager, "fragment_edit_name");
    }

    /**
     * Create the file list with null as 2nd parameter.
     */
    void listFolder(File dir) { populateList(dir, null); }

    /**
     * Create the file list.
     *
     * @param dir        Directory to create list for.
     * @param selectName Name of the file to be selected after creating the list (used when returning from adding folder).
     */
    void populateList(File dir, String selectName) {
        File[] fileArray = dir.listFiles();
        List rows = new ArrayList();
        int selectItem = 0;
        try {
            // An empty folder adds no rows, but the back row and the path label are still set
            // below.
            if (fileArray == null || fileArray.length == 0) {
            } else {
                for (File file : fileArray) {
                    if (file.isDirectory()) {
                        File[] contents = file.listFiles((directory, fileName) -> {
                            File sel = new File(directory, fileName);
                            if (sel.isDirectory())
                                return true;
                            else if (sel.isFile()) {
                                return fileName.toLowerCase().endsWith(".epub");
                            } else
                                return false;
                        });
                        int numItems = (contents == null) ? 0 : contents.length;
                        String sub = String.valueOf(numItems) + ((numItems == 1) ? " item" : " items");
                        rows.add(new FileItem(file.getName(), sub, file.getAbsolutePath(), "folder", FileItem.ITEM_TYPE.FOLDER));
                    }
                }
            }
            // listFiles returns null when the folder cannot be read; a toast is shown and the list
            // holds only the back row.
            if (fileArray == null) { // If folder is restricted, list may be null
                Global.ShowToast(R.string.folder_restricted, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sorting runs before the back row is inserted, so that row always stays first.
        Collections.sort(rows);
        // The test is true only when the folder name is empty, as it is for the root "/", so every
        // other folder gets a back row pointing to its parent.
        if (!("/" + dir.getName()).equalsIgnoreCase("/")) { // Add '..' (back) item if not at root
            rows.add(0, new FileItem("", "", dir.getParent(), "back", FileItem.ITEM_TYPE.BACK));
        }
        fileAdapter = new FileAdapter(getActivity(), R.layout.listfragment_item, rows);
        setListAdapter(fileAdapter);
        // If no row has the given name, selectItem stays 0 and the first row is selected.
        if (selectName != null && selectName.length() != 0) { // Select folder after adding a new one
            for (int i = 0; i < rows.size(); i++) {
                if (((FileItem) rows.get(i)).getName().equals(selectName)) {
                    selectItem = i;
                    break;
                }
            }
            setSelection(selectItem);
        }
        // The label shows currentDir; every caller here passes currentDir as dir.
        pathTextView.setText(currentDir.getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        // At the root the parent is null, so Back does nothing.
        if (currentDir.getParent() != null) {
            currentDir = new File(currentDir.getParent());
            listFolder(currentDir);
        }
    }

    @Override
    public void onFinishEditDialog(String inputText) {
        editNameDialog.dismiss();
        // The result of mkdirs is not checked; the list is rebuilt and the new name is selected if
        // it appears.
        new File(currentDir.getAbsolutePath() + "/" + inputText + "/").mkdirs();
        populateList(currentDir, inputText);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FileItem item = fileAdapter.getItem(position);
        // Only folder and back rows navigate; a back row's path is the parent folder.
        if (item.getItemType() == FileItem.ITEM_TYPE.FOLDER || item.getItemType() == FileItem.ITEM_TYPE.BACK) {
            currentDir = new File(item.getPath());
            listFolder(currentDir);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        Analytics.getInstance(getContext()).trackCurrentScreen(getActivity(), "SAVE_BOOK_ON_DEVICE");
        Global.activity.getActionBar().setIcon(R.drawable.ic_action_save);
        View view = inflater.inflate(R.layout.fragment_save_book_on_device, container, false);
        View verticalLeftButtonDividerView = view.findViewById(R.id.verticalButtonsDividerLeftView);
        View verticalRightButtonDividerView = view.findViewById(R.id.verticalButtonsDividerRightView);
        View horizontalButtonDividerView = view.findViewById(R.id.horizontalButtonsDividerView);

        if (Global.nightMode) {
            view.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
            verticalLeftButtonDividerView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
            verticalRightButtonDividerView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
            horizontalButtonDividerView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
        }
        Button cancel_button = (TypefacedButton) view.findViewById(R.id.CancelButton);
        Button save_here_button = (TypefacedButton) view.findViewById(R.id.SaveHereButton);
        ImageButton make_dir_button = (ImageButton) view.findViewById(R.id.MakeDirButton);
        pathTextView = (TypefacedTextView) view.findViewById(R.id.PathTextView);
        make_dir_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name is requested only when the current folder is writable.
                if (currentDir.canWrite()) {
                    showEditNameDialog(getResources().getString(R.string.folder_name), "");
                } else {
                    Global.ShowToast(R.string.folder_is_readonly, Toast.LENGTH_LONG);
                }
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the download flow, Cancel resets the action to LIST before returning to
                // FIND_ON_INTERNET.
                if (Global.FreeBooks.action == Global.Action.DOWNLOAD) {
                    Global.FreeBooks.action = Global.Action.LIST;
                    Global.LoadFragmentInView(Global.FRAGMENTS.FIND_ON_INTERNET.getNumericType());
                } else {
                    Global.LoadFragmentInView(Global.FRAGMENTS.SETTINGS.getNumericType());
                }
            }
        });
        save_here_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving keeps the action as it is, unlike Cancel, so a DOWNLOAD flow goes back to
                // FIND_ON_INTERNET with the action still DOWNLOAD.
                if (currentDir.canWrite()) {
                    Global.app.download.directory = currentDir.getPath();
                    Global.dataStore.SaveSettingsInfo(null); // Save path to settings
                    if (Global.FreeBooks.action == Global.Action.DOWNLOAD) {
                        Global.LoadFragmentInView(Global.FRAGMENTS.FIND_ON_INTERNET.getNumericType());
                    } else {
                        Global.LoadFragmentInView(Global.FRAGMENTS.SETTINGS.getNumericType());
                    }
                } else {
                    Global.ShowToast(R.string.folder_is_readonly, Toast.LENGTH_LONG);
                }
            }
        });
        // With no home directory, nothing is listed and currentDir stays null.
        if (Global.homeDir != null) {
            File path = new File(Global.app.download.directory);
            File homeDir = new File(Global.homeDir);
            if (path.exists()) {
                currentDir = path;
            } else {
                // The invalid-path toast appears only when a stored path was non-empty but
                // missing.
                if (Global.app.download.directory.length() != 0) {
                    Global.ShowToast(String.format("%s \"%s\"", getResources().getString(R.string.invalid_path), Global.app.download.directory));
                }
                currentDir = homeDir;
            }
            if (currentDir.exists()) {
                listFolder(currentDir);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Leaving without any download directory stored resets the action to LIST.
        if (Global.app.download.directory.length() == 0) { // Clear book download flag if new folder not chosen
            Global.FreeBooks.action = Global.Action.LIST;
        }
        super.onDestroyView();
    }

}
