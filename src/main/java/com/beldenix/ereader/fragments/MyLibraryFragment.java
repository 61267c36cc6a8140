/*
 * Shows the library's collections tree, a jsoup Document held in Global.collections, one
 * collection at a time, and lets the user browse, search, multi-select, move, delete, rename, add
 * collections and import books. showCollection rebuilds the row list from a collection's children
 * plus action rows picked from the shared Global.LibraryState flags (action, multiSelect,
 * searchMode). Clicks and long clicks go through onListItemClick and handleItemLongClick into
 * handleItemAction, which switches those flags and calls the tree-editing methods. Each of
 * CreateItems, deleteSelectedItems, moveSelectedItems and renameCollection edits the tree in place
 * and saves it through Global.dataStore. Ids are colon-joined paths such as "0:3:5", and a new
 * child takes its last sibling's final number plus one.
 */
package com.beldenix.ereader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.BookImporter;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.NameEditDialog;
import com.beldenix.ereader.ParsedElement;
import com.beldenix.ereader.ProgressBarView;
import com.beldenix.ereader.R;
import com.beldenix.ereader.SizeAdjustingTextView;
import com.beldenix.ereader.TypefacedEditText;
import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.ereader.adapter.LibraryAdapter;
import com.beldenix.ereader.listItem.LibraryItem;
import com.beldenix.ereader.sync.Sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.CombiningEvaluator;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;

public class MyLibraryFragment extends ListFragment implements
        NameEditDialog.EditDialogListener,
        Global.FragmentListener,
        BookImporter.ImportListener,
        BookDataStore.DataListener,
        Sync.SyncListener
{
    /**
     * The list inside the inflated layout; used to save and restore the scroll position around
     * adapter rebuilds.
     */
    private ListView listView;
    /**
     * Replaced by a new adapter on each showCollection, so it always wraps the current items list.
     */
    private LibraryAdapter listAdapter;
    private ProgressBar loadingProgressBar;
    /**
     * Holds the multi-select cancel, move and delete buttons; shown only while multi-select is on.
     */
    private RelativeLayout buttonsLayout;

    /**
     * searchButton, switchDisplayButton, actionsLayout, titleView and searchEditText come from the
     * activity's action bar custom view, not from this fragment's layout, so they outlive this
     * fragment's view.
     */
    ImageButton searchButton;
    ImageButton switchDisplayButton;

    LinearLayout actionsLayout;
    SizeAdjustingTextView titleView;
    TypefacedEditText searchEditText;
    TextWatcher searchTextWatcher;

    /**
     * The rows the adapter shows, in display order; handleItemLongClick inserts and removes action
     * rows in it directly.
     */
    List<LibraryItem> items;
    /**
     * Book rows gathered while building items, so that books can be appended after all
     * collections.
     */
    List<LibraryItem> bookItems;
    /**
     * Entries being moved or deleted: id is the old tree id, newId is filled in by
     * moveSelectedItems, and element is the tree node. deleteSelectedItems and moveSelectedItems
     * append more entries to it.
     */
    ArrayList<ParsedElement> selectedItems;

    /**
     * Kept so onFinishEditDialog can dismiss it after applying the entered name.
     */
    NameEditDialog editNameDialog;

    private void showEditNameDialog(String title, String value)
    {
        // The dialog reports back through onFinishEditDialog because this fragment is set as its
        // target.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        editNameDialog = new NameEditDialog(title, value);
        editNameDialog.target = this;
        editNameDialog.show(fm, "fragment_edit_name");
    }

    //Inserts the given book or collection elements into the collections tree
    //under the given parent, creating the collections of their paths when needed
    public static void CreateItems(String parentGroupID, Elements items, boolean addByPath)
    {
        // For each item the target group starts at parentGroupID and walks down one collection per
        // path segment, creating missing ones. Example: path "Fiction/SciFi" under "0" with no
        // "Fiction" child and last child "0:2" creates "0:3" titled Fiction, then "0:3:0" titled
        // SciFi, and the book becomes "0:3:0:0".
        Element child, subGroup, group;
        Document document = Global.collections;
        String path;

        //inserts the items into the collections tree
        //divided in groups
        for (int i = 0; i < items.size(); i++)
        {
            // Paths are read from the importer by the item's position i, so items must be in the
            // same order as the importer's collectionPaths.
            if(addByPath)
                path = Global.LibraryState.importer.collectionPaths.get(i);
            else
                path = "";
            child = items.get(i);
            // A fresh uid is set every time, so inserted elements never keep a previous uid.
            child.attr("uid", UUID.randomUUID().toString());
            //building the hierarchy of groups and subgroups
            //if the group or part of it didn't exist, build it
            group = document.select("[ID="+parentGroupID+"]").first();
            // An empty or null path leaves the item directly under the parent group.
            if(path != null && path.length() != 0)
            {
                String[] pathTitles = path.split("/");
                for(int p = 0; p < pathTitles.length; p++)
                {
                    subGroup = null;
                    // Titles are compared trimmed and ignoring case, so "fiction " matches an
                    // existing "Fiction"; the first match wins.
                    for(Element sibling : group.children())
                        if(subGroup == null && sibling.attr("title").trim().equalsIgnoreCase(pathTitles[p].trim()))
                            subGroup = sibling;
                    //the collection already exists
                    if(subGroup != null) {
                        group = subGroup;
                        continue;
                    }
                    //the collection is not found create a new collection item
                    subGroup = new Element(Tag.valueOf("collection"), "");
                    subGroup.attr("title", pathTitles[p]);
                    subGroup.attr("uid", UUID.randomUUID().toString());
                    Element lastSubGroup = group.children().last();
                    if (lastSubGroup != null) {
                        //the collection gets the id following the last child's and is placed after it
                        String lastSubGroupID = lastSubGroup.attr("id");
                        // The id's last segment is parsed as an int, so every child's id must end
                        // in a number after its last colon. Example: last child "0:3:4" gives 4,
                        // and the new collection gets "0:3:5".
                        int lastIdInt = Integer.parseInt(lastSubGroupID.substring(lastSubGroupID.lastIndexOf(":") + 1));
                        subGroup.attr("id", group.attr("id") + ":" + String.valueOf(lastIdInt + 1));
                        lastSubGroup.after(subGroup);
                    } else //the group has no children so the collection gets the first id and is appended
                    {
                        subGroup.attr("id", group.attr("id") + ":0");
                        group.appendChild(subGroup);
                    }
                    // Descending into the new collection lets the next path segment be created
                    // inside it.
                    group = subGroup;
                }
            }

            //the item gets the id following the last child's and is placed after it
            Element lastBook = group.children().last();
            if(lastBook != null)
            {
                String lastBookID = lastBook.attr("id");
                int lastIdInt = Integer.parseInt(lastBookID.substring(lastBookID.lastIndexOf(":") + 1));
                child.attr("id", group.attr("id")+ ":" + String.valueOf(lastIdInt + 1));
                lastBook.after(child);
            }
            else //the group has no children so the item gets the first id and is appended
            {
                child.attr("id", group.attr("id")+ ":0");
                group.appendChild(child);
            }
        }
        // Points Global.collections at the edited document before it is saved, so other screens
        // see the change.
        Global.collections = document.ownerDocument();
        // Saved with no listener, so no load callback follows this save.
        Global.dataStore.SaveCollectionsInfo(null);
    }

    private boolean handleItemLongClick(AdapterView<?> listView, View selectedView, int position, long id)
    {
        // Long clicks only act while plainly listing; in every other state the click is consumed
        // and ignored. Returning true keeps the normal click from firing as well.
        if(Global.LibraryState.action != Global.Action.LIST)
            return true;
        if(Global.LibraryState.searchMode)//in search mode cannot move items
            return true;
        // Action rows and the back row cannot be long-pressed.
        if(items.get(position).getNodeType() != Global.NodeType.COLLECTION &&
            items.get(position).getNodeType() != Global.NodeType.BOOK)
            return true;

        // In multi-select a long click toggles the row exactly as a normal click does, adding or
        // removing its ParsedElement.
        if (Global.LibraryState.multiSelect)
        {
            boolean selected = items.get(position).getSelected();
            items.get(position).setSelected(!selected);
            if (!selected)
            {
                ParsedElement parsedElement = new ParsedElement();
                parsedElement.element = items.get(position).getNode();
                parsedElement.id = items.get(position).getID();
                selectedItems.add(parsedElement);
            } else
                removeSelectedById(items.get(position).getID());

            listAdapter.notifyDataSetChanged();
        } else
        {
            // The previous action rows are captured before the Global fields are replaced, so the
            // removals below take out only the old rows and never the ones inserted now.
            LibraryItem moveItem = Global.moveItem;
            LibraryItem deleteItem = Global.deleteItem;
            LibraryItem renameItem = Global.renameItem;
            // The scroll position is saved before the adapter is replaced; it is restored at the
            // end and again after a rename.
            Global.LibraryState.firstVisiblePosition = this.listView.getFirstVisiblePosition();
            View view = this.listView.getChildAt(0);
            Global.LibraryState.firstVisibleTop = (view == null ? 0 : (view.getTop()));
            // Long-pressing a different item opens move, delete and rename rows right below it.
            // Long-pressing the same item again only closes them and clears longPressedItem.
            if (Global.longPressedItem != items.get(position))
            {
                Global.longPressedItem = items.get(position);
                Global.moveItem = new LibraryItem(null, this.getActivity().getResources().getString(R.string.collection_item_move),
                        "", "", "move",
                        "", Global.NodeType.MOVE, "", "");
                Global.deleteItem = new LibraryItem(null, this.getActivity().getResources().getString(R.string.collection_item_delete),
                        "", "", "delete",
                        "", Global.NodeType.DELETE, "", "");
                Global.renameItem = new LibraryItem(null, this.getActivity().getResources().getString(R.string.collection_item_rename),
                        "", "", "rename",
                        "", Global.NodeType.RENAME, "", "");
                items.add(position + 1, Global.moveItem);
                items.add(position + 2, Global.deleteItem);
                items.add(position + 3, Global.renameItem);
            } else
            {
                Global.longPressedItem = null;
            }
            items.remove(moveItem);
            items.remove(deleteItem);
            items.remove(renameItem);
            // A new adapter is built instead of notifying the old one, and the scroll is then
            // restored to where it was.
            listAdapter = new LibraryAdapter(MyLibraryFragment.this.getActivity(), items, Global.app.library.viewMode);
            MyLibraryFragment.this.setListAdapter(listAdapter);
            this.listView.setSelectionFromTop(Global.LibraryState.firstVisiblePosition, Global.LibraryState.firstVisibleTop);
        }
        return true;
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only hides the keyboard; returning false leaves the editor action to its default
        // handling. Filtering already happens as the text changes.
        hideKeyboard();
        return false;
    }

    private void onSwitchDisplayClick(View view)
    {
        // Cycles through the view modes and wraps around; with two modes, 1 becomes (1+1)%2 = 0.
        Global.app.library.viewMode = (Global.app.library.viewMode + 1) % Global.app.library.viewModes.size();
        // The chosen mode is saved in settings so it persists.
        Global.dataStore.SaveSettingsInfo(null);
        listAdapter.changeDisplayView(Global.app.library.viewMode);
        if(Global.app.library.viewMode == Global.app.library.viewModes.LIST_COVER())
            switchDisplayButton.setImageResource(R.drawable.ic_action_view_as_list_cover);
        else if(Global.app.library.viewMode == Global.app.library.viewModes.LIST())
            switchDisplayButton.setImageResource(R.drawable.ic_action_view_as_list);
    }

    private void toggleSearch(View view)
    {
        // Entering search shows the search field and keyboard and hides the title. Leaving search
        // goes back to the top collection.
        if (!Global.LibraryState.searchMode)
        {
            Global.LibraryState.searchMode = true;
            Global.drawerLayout.closeDrawer(Global.appMenuList);
            searchButton.setImageResource(R.drawable.ic_action_close_search);
            searchButton.setContentDescription(getResources().getString(R.string.content_description_close_search_img_btn));
            searchEditText.setText("");
            searchEditText.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
            showKeyboard();
            titleView.setVisibility(View.GONE);
            // Search runs on a cloned copy of the top collection, so filtering never touches the
            // live tree.
            Global.searchCollections = Global.collections.clone().children().first();
        } else
        {
            Global.LibraryState.searchMode = false;
            searchButton.setImageResource(R.drawable.ic_action_search);
            searchButton.setContentDescription(getResources().getString(R.string.content_description_search_img_btn));
            searchEditText.setVisibility(View.GONE);
            hideKeyboard();
            titleView.setVisibility(View.VISIBLE);
            items.clear();
            // Leaving search always returns to the top collection, not to the collection open
            // before the search.
            Global.currentCollection = Global.collections.children().first();
            showCollection(Global.currentCollection);
        }
    }

    private void onMultiSelectCancel(View view)
    {
        Global.LibraryState.multiSelect = false;
        selectedItems.clear();
        buttonsLayout.setVisibility(View.GONE);
        actionsLayout.setVisibility(View.VISIBLE);
        // Redraws without the selection so the selection marks disappear.
        showCollection(Global.currentCollection);
    }

    private void onMultiSelectMove(View view)
    {
        // With nothing selected only a toast is shown and the mode does not change.
        if (selectedItems != null && selectedItems.size() != 0)
        {
            // Switches to picking a destination from the top collection; in MOVE mode
            // showCollection hides books and the selected collections and shows a "move here" row.
            Global.LibraryState.action = Global.Action.MOVE;
            Global.currentCollection = Global.collections.children().first();
            buttonsLayout.setVisibility(View.GONE);
            showCollection(Global.currentCollection);
        } else
            Global.ShowToast(R.string.no_item_selected, Toast.LENGTH_LONG);
    }

    private void onMultiSelectDelete(View view)
    {
        if (selectedItems != null && selectedItems.size() != 0)
        {
            // deleteSelectedItems appends the ids of the deleted books to selectedItems, so
            // DeleteBooks gets those as well as the selected ids.
            deleteSelectedItems(selectedItems);
            Global.dataStore.DeleteBooks(null, getSelectedIds(ID_TYPE.OLD));
            buttonsLayout.setVisibility(View.GONE);
            Global.LibraryState.multiSelect = false;
            // The open book is cleared if its id is among the deleted entries; this must run
            // before selectedItems is cleared below.
            if (Global.currentBook != null) {
                if (indexOfSelected(Global.currentBook.id) != -1)
                    Global.currentBook.Clear();
            }
            actionsLayout.setVisibility(View.VISIBLE);
            selectedItems.clear();
            showCollection(Global.currentCollection);
        } else
            Global.ShowToast(R.string.no_item_selected, Toast.LENGTH_LONG);
    }

    @SuppressLint("NewApi")
    private void handleItemAction(LibraryItem itemClicked)
    {
        // multiSelect and LibraryState.action together choose the branch: toggling selection,
        // confirming a multi move, or handling a single item's action row.
        if (Global.LibraryState.multiSelect)
        {
            if (Global.LibraryState.action == Global.Action.LIST)
            {
                // Only collections and books can be selected; action and back rows do nothing
                // here.
                if (itemClicked.getNodeType() != Global.NodeType.COLLECTION &&
                        itemClicked.getNodeType() != Global.NodeType.BOOK)
                    return;
                boolean selected = itemClicked.getSelected();
                itemClicked.setSelected(!selected);
                //toggle the item in the selection list
                if (!selected)
                {
                    ParsedElement parsedElement = new ParsedElement();
                    parsedElement.element = itemClicked.getNode();
                    parsedElement.id = itemClicked.getID();
                    selectedItems.add(parsedElement);
                } else
                    removeSelectedById(itemClicked.getID());

                listAdapter.notifyDataSetChanged();
            } else if (Global.LibraryState.action == Global.Action.MOVE)
            {
                // Only the "move items here" row completes the move; onListItemClick already
                // handles browsing to collections while moving.
                if (itemClicked.getNodeType() == Global.NodeType.MOVE_MULTIPLE_ITEMS)
                {
                    Global.LibraryState.action = Global.Action.LIST;
                    // Moves into the collection being shown. UpdateBookIDs gets the new and old
                    // ids as two lists built from the same selectedItems, so position k in each
                    // refers to the same entry, including descendants that moveSelectedItems
                    // appended.
                    moveSelectedItems(selectedItems, Global.currentCollection.attr("id"));
                    Global.dataStore.UpdateBookIDs(this, getSelectedIds(ID_TYPE.NEW), getSelectedIds(ID_TYPE.OLD));
                    Global.LibraryState.multiSelect = false;
                    if(Global.currentBook != null) {
                        // If the open book was moved, its id is set to the new id recorded for it.
                        int selectedIndex = indexOfSelected(Global.currentBook.id);
                        if (selectedIndex != -1)
                            Global.currentBook.id = selectedItems.get(selectedIndex).newId;
                    }
                    selectedItems.clear();
                    actionsLayout.setVisibility(View.VISIBLE);
                    Global.currentCollection = Global.collections.children().first();
                    showCollection(Global.currentCollection);
                }
            }
        } else
        //multi select is disabled
        {
            if (Global.LibraryState.action == Global.Action.LIST)
            {
                if (itemClicked.getNodeType() == Global.NodeType.MOVE)
                {
                    // Starts a single-item move: browsing resets to the top collection, and the
                    // long-pressed node is found under it by id. Since the top collection is an
                    // ancestor of every item, the search finds it.
                    Global.LibraryState.action = Global.Action.MOVE;
                    Global.currentCollection = Global.collections.children().first();
                    ParsedElement parsedItem = new ParsedElement();
                    parsedItem.element = Global.currentCollection.select("[ID=" + Global.longPressedItem.getID() + "]").first();
                    parsedItem.id = Global.longPressedItem.getID();
                    selectedItems = new ArrayList<>();
                    selectedItems.add(parsedItem);
                    actionsLayout.setVisibility(View.GONE);
                    showCollection(Global.currentCollection);
                } else if (itemClicked.getNodeType() == Global.NodeType.DELETE) {
                    // Before deleting, the saved lastBookUID preference and the open book are
                    // cleared if the deleted book is that book, or if the deleted collection
                    // contains it.
                    SharedPreferences sharedPreferences = requireActivity().getPreferences(Context.MODE_PRIVATE);
                    if (Global.longPressedItem.getNodeType() == Global.NodeType.BOOK) {
                        if (Global.longPressedItem.getUID().compareTo(sharedPreferences.getString("lastBookUID", "")) == 0)
                            sharedPreferences.edit().putString("lastBookUID", "").apply();
                        if (Global.currentBook != null)
                            if (Global.currentBook.uid.compareTo(Global.longPressedItem.getUID()) == 0)
                                Global.currentBook.Clear();
                    }
                    else if (Global.longPressedItem.getNodeType() == Global.NodeType.COLLECTION) {
                        String uid = sharedPreferences.getString("lastBookUID", "");
                        // An empty stored uid is skipped, so the "[uid=]" selector is never built.
                        if (uid.length() != 0 &&
                                Global.longPressedItem.getNode().select("[uid=" + uid + "]").first() != null)
                            sharedPreferences.edit().putString("lastBookUID", "").apply();
                        if (Global.currentBook != null)
                            if (Global.currentBook.uid.length() != 0 &&
                                Global.longPressedItem.getNode().select("[uid=" + Global.currentBook.uid + "]").first() != null)
                                Global.currentBook.Clear();
                    }
                    // The parent's id is read before deletion, because the deleted element no
                    // longer has a parent afterwards; the list then reopens that parent.
                    String selectedElementPath = Global.currentCollection.select("[ID=" + Global.longPressedItem.getID() + "]").first().parent().attr("ID");
                    // Only the id is set on this entry; deleteSelectedItems looks the element up
                    // again by id.
                    ParsedElement item = new ParsedElement();
                    item.id = Global.longPressedItem.getID();
                    selectedItems = new ArrayList<>();
                    selectedItems.add(item);

                    deleteSelectedItems(selectedItems);
                    Global.dataStore.DeleteBooks(this, getSelectedIds(ID_TYPE.OLD));
                    Global.currentCollection = Global.collections.select("[ID=" + selectedElementPath + "]").first();
                    showCollection(Global.currentCollection);
                } else if (itemClicked.getNodeType() == Global.NodeType.ADD_MOVE_COLLECTION) {
                    Global.LibraryState.action = Global.Action.ADD_COLLECTION;
                    // The name is entered in the dialog; onFinishEditDialog creates the collection
                    // once the action is ADD_COLLECTION.
                    showEditNameDialog(Global.activity.getResources().getString(R.string.collection_name), "");
                } else if (itemClicked.getNodeType() == Global.NodeType.RENAME) {
                    // Renaming only sets the title attribute, so books and collections use the
                    // same path; onFinishEditDialog applies it.
                    Global.LibraryState.action = Global.Action.RENAME;
                    if (Global.longPressedItem.getNodeType() == Global.NodeType.BOOK)
                        showEditNameDialog(Global.activity.getResources().getString(R.string.book_name), Global.longPressedItem.getTitle());
                    else if (Global.longPressedItem.getNodeType() == Global.NodeType.COLLECTION)
                        showEditNameDialog(Global.activity.getResources().getString(R.string.collection_name), Global.longPressedItem.getTitle());
                } else if (itemClicked.getNodeType() == Global.NodeType.ADD_MOVE_BOOK) {
                    // Opens the find-on-device screen; when this fragment is created again with
                    // action ADD_BOOK, onCreateView loads the chosen books into the current
                    // collection.
                    Global.LibraryState.action = Global.Action.ADD_BOOK;
                    Global.importPath = itemClicked.getPath();
                    Global.LibraryState.addingBooks = true;
                    Global.LoadFragmentInView(Global.FRAGMENTS.FIND_ON_DEVICE.getNumericType());
                } else if (itemClicked.getNodeType() == Global.NodeType.MULTIPLE_SELECT) {
                    ArrayList<org.jsoup.nodes.Element> children = Global.currentCollection.children();
                    // Multi-select is refused with a toast when the current collection has no
                    // children.
                    if (children == null || children.size() == 0) {
                        Global.ShowToast(R.string.no_item_found, Toast.LENGTH_LONG);
                        return;
                    }
                    Global.LibraryState.multiSelect = true;
                    actionsLayout.setVisibility(View.GONE);
                    selectedItems = new ArrayList<>();
                    buttonsLayout.setVisibility(View.VISIBLE);
                    showCollection(Global.currentCollection);
                } else if (itemClicked.getNodeType() == Global.NodeType.BOOK) {
                    // The open book is reset and filled from this row only when a different file
                    // is chosen, so reopening the same book keeps its state.
                    if (Global.currentBook.path.compareTo(itemClicked.getPath()) != 0) {
                        Global.currentBook.Clear();
                        Global.currentBook.path = itemClicked.getPath();
                        Global.currentBook.id = itemClicked.getID();
                        Global.currentBook.uid = itemClicked.getUID();
                        Global.currentBook.title = itemClicked.getTitle();
                    }
                    // The existence check runs on a separate thread and the click handler returns
                    // at once. The book opens when the file exists locally, or when a synchronizer
                    // exists and reports a file of the same name under /BOOKS/.
                    new Thread(() -> {
                        File file = new File(Global.currentBook.path);
                        if(!file.exists() &&
                            (Global.synchronizer == null ||
                            !Global.synchronizer.fileExists( "/BOOKS/" + file.getName())))
                        {
                            Global.ShowToast(Global.activity.getResources().getString(R.string.book_not_found));
                            return;
                        }
                        Global.LoadFragmentInView(Global.FRAGMENTS.READ.getNumericType());
                    }).start();
                }
            } else if (Global.LibraryState.action == Global.Action.MOVE) {
                // In single-item move mode the "move book here" and "move collection here" rows
                // confirm the move into the collection being shown.
                if (itemClicked.getNodeType() == Global.NodeType.ADD_MOVE_BOOK ||
                        itemClicked.getNodeType() == Global.NodeType.ADD_MOVE_COLLECTION) {
                    Global.LibraryState.action = Global.Action.LIST;
                    moveSelectedItems(selectedItems, Global.currentCollection.attr("id"));
                    Global.dataStore.UpdateBookIDs(this, getSelectedIds(ID_TYPE.NEW), getSelectedIds(ID_TYPE.OLD));
                    if (Global.currentBook != null) {
                        int selectedIndex = indexOfSelected(Global.currentBook.id);
                        if (selectedIndex != -1)
                            Global.currentBook.id = selectedItems.get(selectedIndex).newId;
                    }
                    selectedItems.clear();
                    actionsLayout.setVisibility(View.VISIBLE);
                    // The shown collection is looked up again by id in Global.collections before
                    // redrawing the list.
                    Global.currentCollection = Global.collections.select("[ID=" + Global.currentCollection.attr("id") + "]").first();
                    showCollection(Global.currentCollection);
                }
            }
        }
    }

    /**
     * Removes only the first entry with the given id; if none matches, the list is unchanged.
     */
    void removeSelectedById(String id)
    {
        for (int i = 0; i < selectedItems.size(); i++)
        {
            if (selectedItems.get(i).id.compareTo(id) == 0)
            {
                selectedItems.remove(i);
                return;
            }
        }
    }

    /**
     * Restores the action bar title and hides the search field, the keyboard and the actions
     * layout; onDestroyView calls it.
     */
    void exitSearchMode()
    {
        searchEditText.setVisibility(View.GONE);
        searchButton.setImageResource(R.drawable.ic_action_search);
        actionsLayout.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    /**
     * Data store callback after collections load. The extra thread only posts the work to the UI
     * thread, where all view and tree changes happen.
     */
    @Override
    public void CollectionsInfoLoaded()
    {
        try
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Global.activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // Nothing is redrawn if another fragment is showing, though
                                // Global.collections has already been loaded.
                                if (Global.CurrentFragmentNb != Global.FRAGMENTS.MY_LIBRARY.getNumericType())
                                    return;
                                // After a reload any search or multi-select is ended and the list
                                // returns to the top collection in plain LIST mode.
                                Global.currentCollection = Global.collections.children().first();
                                if (Global.LibraryState.searchMode)
                                {
                                    Global.LibraryState.searchMode = false;
                                    MyLibraryFragment.this.searchEditText.setVisibility(View.GONE);
                                    MyLibraryFragment.this.searchButton.setImageResource(R.drawable.ic_action_search);
                                    MyLibraryFragment.this.hideKeyboard();
                                }
                                if (Global.LibraryState.multiSelect)
                                {
                                    Global.LibraryState.multiSelect = false;
                                    buttonsLayout.setVisibility(View.GONE);
                                }
                                Global.LibraryState.action = Global.Action.LIST;
                                loadingProgressBar.setVisibility(View.GONE);
                                showCollection(Global.currentCollection);
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void showKeyboard()
    {
        // Called right after the search field requests focus; the keyboard is shown only if some
        // view has focus.
        InputMethodManager inputMethodManager =
                (InputMethodManager) Global.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = Global.activity.getCurrentFocus();
        if (view != null)
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    //deletes the book's metadata and fills the items list with the ids of the deleted books
    void deleteSelectedItems(ArrayList<ParsedElement> items)
    {
        // For each entry, the element with that id is removed from the tree. Cover images and
        // files inside the library folder are deleted for every book it contains, and those book
        // ids are appended to items.
        ParsedElement bookItem;
        Element itemToDelete;
        ArrayList<Element> deletedChildren;
        Document document = Global.collections;
        // The loop bound c is fixed at the start, so entries appended during the loop are not
        // deleted again.
        for (int i = 0, c = items.size(); i < c; i++)
        {
            //retrieve the book or collection object to be deleted
            itemToDelete = document.select("[ID="+items.get(i).id+"]").first();
            //if it is a collection delete also the books inside it
            deletedChildren = itemToDelete.select("book");
            itemToDelete.remove();
            //retrieve the information of the book to be deleted
            if(deletedChildren != null && deletedChildren.size() != 0)
            {
                for(int d = 0; d < deletedChildren.size(); d++)
                {
                    //item to remove
                    bookItem = new ParsedElement();
                    // Each cover is stored as covers/<uid>.jpg under the library path.
                    File coverImage = new File(Global.myLibraryPath + "covers/" + deletedChildren.get(d).attr("uid") + ".jpg");
                    if(coverImage.exists())
                        coverImage.delete();
                    String epubPath = deletedChildren.get(d).attr("path");
                    // The file is deleted only when its path contains the library path; books
                    // imported from elsewhere keep their files.
                    if(epubPath.contains(Global.myLibraryPath))
                    {
                        File epub = new File(epubPath);
                        epub.delete();
                    }
                    bookItem.id = deletedChildren.get(d).attr("id");
                    items.add(bookItem);
                }
            } else
            {
                // A collection with no books adds its own id again.
                bookItem = new ParsedElement();
                bookItem.id = itemToDelete.attr("id");
                items.add(bookItem);
            }
        }
        Global.collections = document.ownerDocument();
        Global.dataStore.SaveCollectionsInfo(null);
    }

    void moveSelectedItems(ArrayList<ParsedElement> items, String targetPath)
    {
        // Every selected element is detached first, so each one is placed after the target's
        // remaining children and gets its new id from them.
        for (int i = 0; i < items.size(); i++)
        {
            items.get(i).element.remove();
        }
        Document document = Global.collections;
        // targetPath is the id of the destination collection.
        Element parentElement = document.select("[ID="+targetPath+"]").first();
        Element parentLastChild;
        ParsedElement parsedElement;
        String newElementId;
        // c is fixed before the loop, so sub-item entries appended below are only recorded and not
        // moved again.
        for (int i = 0, c = items.size(); i < c; i++)
        {
            parsedElement = items.get(i);
            //create an id for the element and append it to the list
            parentLastChild = parentElement.children().last();
            if (parentLastChild != null)
            {
                // New id is one past the target's last child. Example: target "0:3" with last
                // child "0:3:4" gives "0:3:5".
                String idLast = parentLastChild.attr("id");
                int lastIdInt = Integer.parseInt(idLast.substring(idLast.lastIndexOf(":") + 1));
                newElementId = parentElement.attr("id") + ":" + String.valueOf(lastIdInt + 1);
                parsedElement.element.attr("id", newElementId);
                parsedElement.newId = newElementId;
                parentLastChild.after(parsedElement.element);
            } else
            {
                newElementId = parentElement.attr("id") + ":0";
                parsedElement.element.attr("id", newElementId);
                parsedElement.newId = newElementId;
                parentElement.appendChild(parsedElement.element);
            }

            //re-prefix the ids of the moved item's descendants and record the changes
            ArrayList<Element> subItems = parsedElement.element.select("[id^=" + parsedElement.id + ":]");
            if(subItems != null && subItems.size() != 0)
            {
                for (int y = 0; y < subItems.size(); y++)
                {
                    String subItemOldId = subItems.get(y).attr("id");
                    String subItemNewId = parsedElement.newId + subItemOldId.substring(parsedElement.id.length());
                    subItems.get(y).attr("id", subItemNewId);
                    ParsedElement subItem = new ParsedElement();
                    subItem.id = subItemOldId;
                    subItem.newId = subItemNewId;
                    // The old and new ids of each descendant are recorded so UpdateBookIDs also
                    // updates books inside moved collections.
                    items.add(subItem);
                }
            }

            // The element is dropped once placed; after a move only id and newId are needed.
            parsedElement.element = null;
        }

        Global.collections = document.ownerDocument();
        Global.dataStore.SaveCollectionsInfo(null);
    }

    /**
     * Sets the title attribute of the element with this id, so both books and collections can be
     * renamed this way.
     */
    void renameCollection(String itemID, String newTitle)
    {
        Document document = Global.collections;
        Element itemToRename;
        itemToRename = document.select("[ID="+itemID+"]").first();
        itemToRename.attr("title", newTitle);

        Global.collections = document.ownerDocument();
        Global.dataStore.SaveCollectionsInfo(null);
    }

    @Override
    public void collectionsUpdated()
    {
        // Reloads the collections; CollectionsInfoLoaded then redraws the list.
        Global.dataStore.LoadCollectionsInfo(this);
    }

    /**
     * Importer callback after the chosen ePubs are read; the work is posted to the UI thread like
     * CollectionsInfoLoaded.
     */
    @Override
    public void ePubsInfoLoaded()
    {
        try
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Global.activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Global.LibraryState.action = Global.Action.LIST;
                                Elements children = new Elements();
                                Element book;
                                for (int i = 0; i < Global.LibraryState.importer.ePubs.size(); i++)
                                {
                                    // ePubs with an ERROR level are skipped and get no book
                                    // element.
                                    if(Global.LibraryState.importer.ePubs.get(i).ErrorLevel(Global.errorLevel.ERROR))
                                        continue;
                                    book = new Element(Tag.valueOf("book"), "");
                                    book.attr("author", Global.LibraryState.importer.ePubs.get(i).author);
                                    book.attr("title", Global.LibraryState.importer.ePubs.get(i).title);
                                    // The book path is the folder and file name joined with no
                                    // separator added, so folder must end with one.
                                    book.attr("path", Global.LibraryState.importer.ePubs.get(i).folder + Global.LibraryState.importer.ePubs.get(i).fileName);
                                    children.add(book);
                                }
                                // Books are added to the tree and saved before the
                                // visible-fragment check, so the import is kept even if the user
                                // has left the library screen.
                                CreateItems(Global.currentCollection.attr("id"), children, Global.LibraryState.addByPath);
                                if (Global.CurrentFragmentNb != Global.FRAGMENTS.MY_LIBRARY.getNumericType())
                                    return;
                                loadingProgressBar.setVisibility(View.GONE);
                                showCollection(Global.currentCollection);
                                // Scrolls to the last row so the newly added books at the bottom
                                // are in view.
                                listView.setSelection(listView.getCount() - 1);
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void showCollection(final org.jsoup.nodes.Element group)
    {
        LibraryItem item;
        // Rows are built in this order: optional back row at the top, collections, books, then the
        // action rows for the current state.
        items = new ArrayList<LibraryItem>();
        bookItems = new ArrayList<LibraryItem>();
        ArrayList<org.jsoup.nodes.Element> children = group.children();
        if (children != null && children.size() != 0)
        {
            try
            {
                // Children are sorted by title; any sortOrder other than "ASC" gives descending
                // order. The comparison is case-sensitive, so "Zebra" sorts before "apple" in
                // ascending order.
                Collections.sort(children, (lhs, rhs) ->
                {
                    if (Global.app.library.sortOrder.compareTo("ASC") != 0)
                        return rhs.attr("title").compareTo(lhs.attr("title"));
                    else
                        return lhs.attr("title").compareTo(rhs.attr("title"));
                });
                for (org.jsoup.nodes.Element child : children)
                {
                    if (child.tagName().equals("collection"))
                    {
                        // Collections already in selectedItems are left out, so a collection being
                        // moved is not offered as its own destination.
                        boolean alreadySelected = false;
                        if ((selectedItems != null && selectedItems.size() != 0))
                        {
                            for (ParsedElement parsedElement : selectedItems)
                            {
                                if (parsedElement.id.equals(child.id()))
                                    alreadySelected = true;
                            }
                        }
                        if (!alreadySelected)
                        {
                            item = new LibraryItem(child, child.attr("title"),
                                    this.getActivity().getResources().getString(R.string.collection), "",
                                    "collection", "right", Global.NodeType.COLLECTION,
                                    child.attr("id"), child.attr("uid"));
                            items.add(item);
                        }
                    }
                    else if(child.tagName().equals("book") && Global.LibraryState.action == Global.Action.LIST)
                    {
                        item = new LibraryItem(child,
                                child.attr("title"),
                                child.attr("author"),
                                child.attr("path"), "book", "", Global.NodeType.BOOK, child.attr("id"), child.attr("uid"));
                        bookItems.add(item);
                    }
                }
            } catch (Exception e) { }
        }
        items.addAll(bookItems);
        if (Global.LibraryState.action == Global.Action.LIST)
        {
            // The multi-select, add-collection and import rows appear only when listing normally,
            // not during multi-select or search.
            if (!Global.LibraryState.multiSelect && !Global.LibraryState.searchMode)
            {
                Resources resources = Global.activity.getResources();
                item = new LibraryItem(null, resources.getString(R.string.collection_item_multi_select), "", "",
                        "", "multiselect",
                        Global.NodeType.MULTIPLE_SELECT, "", "");
                items.add(item);
                item = new LibraryItem(null, resources.getString(R.string.collection_item_add_collection), "", "",
                        "", "add_collection",
                        Global.NodeType.ADD_MOVE_COLLECTION, "", "");
                items.add(item);
                item = new LibraryItem(null, resources.getString(R.string.collection_item_import_books), "", "",
                        "", "import_books",
                        Global.NodeType.ADD_MOVE_BOOK, "", "");
                items.add(item);
            }
        } else if (Global.LibraryState.action == Global.Action.MOVE)
        {
            if (Global.LibraryState.multiSelect)
            {
                item = new LibraryItem(null, this.getActivity().getResources().getString(R.string.collection_item_move_items_here), "", "",
                        "save_here", "collection", Global.NodeType.MOVE_MULTIPLE_ITEMS, "", "");
                items.add(item);
            } else
            //a single item is being moved, show the save here option matching a book or a collection
            {
                // A single-item move shows a "move here" row whose node type matches the moved
                // item's type, which handleItemAction checks in MOVE mode.
                if (Global.longPressedItem.getNodeType() == Global.NodeType.BOOK)
                {
                    item = new LibraryItem(null, this.getActivity().getResources().getString(R.string.collection_item_move_book_here), "", "",
                            "save_here", "import_books", Global.NodeType.ADD_MOVE_BOOK, "", "");
                    items.add(item);
                } else if (Global.longPressedItem.getNodeType() == Global.NodeType.COLLECTION)
                {
                    item = new LibraryItem(null, this.getActivity().getResources().getString(R.string.collection_item_move_collection_here), "", "",
                            "save_here", "add_collection", Global.NodeType.ADD_MOVE_COLLECTION, "", "");
                    items.add(item);
                }
            }
        }
        // A back row is added only when the group's parent is a collection, so the top collection
        // and detached search results get none. Its node is the group itself, and clicking it
        // opens the group's parent.
        if (group.parent() != null && group.parent().tagName().equals("collection") &&
            (!Global.LibraryState.multiSelect || Global.LibraryState.action == Global.Action.MOVE))
        {
            item = new LibraryItem(group, "", "", "", "back", "", Global.NodeType.BACK, "", "");
            items.add(0, item);
        }

        listAdapter = new LibraryAdapter(this.getActivity(), items, Global.app.library.viewMode);
        this.setListAdapter(listAdapter);
    }

    /**
     * Builds ids in selectedItems order, so lists for OLD and NEW from the same selection line up
     * by index.
     */
    ArrayList<String> getSelectedIds(ID_TYPE type)
    {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++)
            ids.add(type == ID_TYPE.OLD? selectedItems.get(i).id : (type == ID_TYPE.NEW ? selectedItems.get(i).newId : ""));
        return ids;
    }

    void hideKeyboard()
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager) Global.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = Global.activity.getCurrentFocus();
        // Hides the keyboard only if some view has focus.
        if (view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns the position of the first entry with this old id, or -1 when there is none or the
     * list is null or empty.
     */
    int indexOfSelected(String id)
    {
        if (selectedItems != null && selectedItems.size() != 0)
        {
            for (int i = 0; i < selectedItems.size(); i++)
            {
                if (selectedItems.get(i).id.compareTo(id) == 0)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Chooses which id of each ParsedElement getSelectedIds reads: OLD is the id before the
     * change, NEW the id after a move.
     */
    enum ID_TYPE
    {
        OLD, NEW
    }

    /**
     * The remaining data store and sync callbacks need no action on this screen.
     */
    @Override
    public void BooksInfoSaved() { }

    @Override
    public void DataFilesLoaded() { }

    @Override
    public void booksUpdated() { }

    @Override
    public void AboutInfoLoaded() { }

    @Override
    public void BooksInfoLoaded() { }

    @Override
    public void SettingsInfoLoaded() { }

    @Override
    public void SettingsInfoSaved() { }

    @Override
    public void StatisticsInfoLoaded() { }

    @Override
    public void StatisticsInfoSaved() { }

    @Override
    public void BooksInfoReloaded() { }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The long-click listener is set here because getListView needs the view created in
        // onCreateView.
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemLongClickListener((listView, selectedView, position, id) ->
        {
            return handleItemLongClick(listView, selectedView, position, id);
        });
    }

    @Override
    public void onBackPressed()
    {
        // Goes up one level unless the parent is the document itself, so back stops at the top
        // collection.
        org.jsoup.nodes.Element parent = Global.currentCollection.parent();
        if(parent != null && parent.hasParent())
        {
            Global.currentCollection = parent;
            showCollection(Global.currentCollection);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Analytics analytics = Analytics.getInstance(getContext());
        analytics.trackCurrentScreen(getActivity(), "MY_LIBRARY");

        // Sets the action bar icon, and unlocks the app drawer if a previous screen locked it
        // closed.
        Global.activity.getActionBar().setIcon(R.drawable.ic_action_my_library);

        if (Global.drawerLayout.getDrawerLockMode(Global.appMenuList) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Global.appMenuList);

        View rootView = inflater.inflate(R.layout.fragment_my_library, container, false);
        View verticalButtonsDividerLeftView = rootView.findViewById(R.id.verticalButtonsDividerLeftView);
        View verticalButtonsDividerRightView = rootView.findViewById(R.id.verticalButtonsDividerRightView);
        View horizontalButtonsDividerView = rootView.findViewById(R.id.horizontalButtonsDividerView);

        // Night mode recolors the background and the three divider views.
        if (Global.nightMode)
        {
            rootView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
            verticalButtonsDividerLeftView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
            verticalButtonsDividerRightView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
            horizontalButtonsDividerView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
        }
        // The progress view found here is stored globally for use by other code.
        Global.progressView = (ProgressBarView) rootView.findViewById(R.id.customProgressBar);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.LoadingProgressBar);
        buttonsLayout = (RelativeLayout) rootView.findViewById(R.id.buttonsRelativeLayout);
        Button multiSelectCancelButton = (Button) rootView.findViewById(R.id.multiSelectCancelButton);
        Button multiSelectMoveButton = (Button) rootView.findViewById(R.id.multiSelectMoveButton);
        Button multiSelectDeleteButton = (Button) rootView.findViewById(R.id.multiSelectDeleteButton);
        actionsLayout = (LinearLayout) Global.activity.getActionBar().getCustomView().findViewById(R.id.actionsLinearLayout);
        actionsLayout.setVisibility(View.VISIBLE);

        searchButton = (ImageButton) Global.activity.getActionBar().getCustomView().findViewById(R.id.SearchImageButton);
        switchDisplayButton = (ImageButton) Global.activity.getActionBar().getCustomView().findViewById(R.id.switchListDisplayImageButton);
        if(Global.app.library.viewMode == Global.app.library.viewModes.LIST_COVER())
            switchDisplayButton.setImageResource(R.drawable.ic_action_view_as_list_cover);
        else if(Global.app.library.viewMode == Global.app.library.viewModes.LIST())
            switchDisplayButton.setImageResource(R.drawable.ic_action_view_as_list);

        titleView = (SizeAdjustingTextView) Global.activity.getActionBar().getCustomView().findViewById(R.id.TitleTextView);

        searchEditText = (TypefacedEditText) Global.activity.getActionBar().getCustomView().findViewById(R.id.SearchEditText);
        searchEditText.setSingleLine();
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Filters live on every text change against the search copy made in toggleSearch; an empty
        // or blank phrase returns early and leaves the list unchanged.
        searchTextWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int length, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // When user changed the Text
                String searchPhrase = s.toString().trim();
                if (searchPhrase == null || searchPhrase.length() == 0)
                    return;
                // The phrase is quoted, so characters such as "." or "(" match literally, and
                // matching ignores case. The pattern is searched within each title or author, so
                // "dune" matches "Dune Messiah".
                Pattern phrase = Pattern.compile(Pattern.quote(searchPhrase), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // Elements with id 0 are excluded, and the matches are turned into an HTML string
                // to be parsed into a new collection.
                String foundElements = Global.searchCollections.select(new CombiningEvaluator.Or(Arrays.asList(
                        new Evaluator.AttributeWithValueMatching("title", phrase), new Evaluator.AttributeWithValueMatching("author", phrase))))
                        .not("[id=0]").toString();
                if (foundElements == null || foundElements.length() == 0)
                {
                    // With no matches an empty detached collection is shown, which gives an empty
                    // list with no back row.
                    org.jsoup.nodes.Element newCollection = new org.jsoup.nodes.Element(Tag.valueOf("collection"), "");
                    newCollection.attr("id", "0");
                    newCollection.attr("title", "");
                    showCollection(newCollection);

                } else
                {
                    // Matches are parsed into a detached collection with id "0", so the results
                    // are copies that are not attached to the live tree.
                    org.jsoup.nodes.Element newCollection = new org.jsoup.nodes.Element(Tag.valueOf("collection"), "");
                    newCollection.attr("id", "0");
                    newCollection.attr("title", "");
                    newCollection.append(foundElements);

                    showCollection(newCollection);
                }
            }
        };

        // The watcher is removed in onDestroyView, since the search field belongs to the action
        // bar and would otherwise keep a watcher from each fragment instance.
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) ->
                onSearchEditorAction(v, actionId, event));

        switchDisplayButton.setOnClickListener((View view) -> onSwitchDisplayClick(view));
        searchButton.setOnClickListener((View view) -> toggleSearch(view));
        multiSelectCancelButton.setOnClickListener((View view) -> onMultiSelectCancel(view));
        multiSelectMoveButton.setOnClickListener((View view) -> onMultiSelectMove(view));
        multiSelectDeleteButton.setOnClickListener((View view) -> onMultiSelectDelete(view));

        // LibraryState.action on entry picks the start-up path. LIST_FIRST_TIME means the
        // collections are already loaded and the top collection is shown at once.
        if (Global.LibraryState.action == Global.Action.LIST_FIRST_TIME)
        {
            Global.LibraryState.action = Global.Action.LIST;
            loadingProgressBar.setVisibility(View.GONE);
            Global.currentCollection = Global.collections.children().first();
            showCollection(Global.currentCollection);
            
        } else if(Global.LibraryState.action == Global.Action.ADD_BOOK)
        {
            // Coming back from the import screen: with no ePubs chosen the top collection is
            // shown; otherwise LoadBooks reports to ePubsInfoLoaded.
            if (Global.LibraryState.importer == null || Global.LibraryState.importer.ePubCount() == 0)
            {
                loadingProgressBar.setVisibility(View.GONE);
                Global.currentCollection = Global.collections.children().first();
                Global.LibraryState.action = Global.Action.LIST;
                showCollection(Global.currentCollection);
            } else
                Global.LibraryState.importer.LoadBooks(this);
        } else
            Global.dataStore.LoadCollectionsInfo(this);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // Multi-select and search are ended so the next time this fragment is created it starts in
        // normal mode.
        Global.LibraryState.multiSelect = false;
        Global.LibraryState.searchMode = false;
        exitSearchMode();
        searchEditText.removeTextChangedListener(searchTextWatcher);
        super.onDestroyView();
    }

    @Override
    public void onFinishEditDialog(final String inputText)
    {
        // The current group's id is captured before the tree changes, so the same collection can
        // be looked up again afterwards.
        final String currentGroup = Global.currentCollection.attr("ID");
        try
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Global.activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // ADD_COLLECTION adds a collection with the entered title to the
                                // current collection, at the next free id, by calling CreateItems
                                // with no path.
                                if (Global.LibraryState.action == Global.Action.ADD_COLLECTION)
                                {
                                    org.jsoup.nodes.Element newCollection = new org.jsoup.nodes.Element(Tag.valueOf("collection"), "");
                                    newCollection.attr("title", inputText);
                                    Elements children = new Elements();
                                    children.add(newCollection);
                                    CreateItems(Global.currentCollection.attr("id"), children, false);
                                    Global.LibraryState.action = Global.Action.LIST;
                                    Global.currentCollection = Global.collections.select("[ID=" + currentGroup + "]").first();
                                    showCollection(Global.currentCollection);

                                } else if (Global.LibraryState.action == Global.Action.RENAME)
                                {
                                    renameCollection(Global.longPressedItem.getID(), inputText);
                                    // If the renamed item is the open book, its title is updated
                                    // in memory as well.
                                    if(Global.longPressedItem.getUID().compareTo(Global.currentBook.uid) == 0)
                                        Global.currentBook.title = inputText;
                                    Global.LibraryState.action = Global.Action.LIST;
                                    Global.currentCollection = Global.collections.select("[ID=" + currentGroup + "]").first();
                                    showCollection(Global.currentCollection);
                                    // The scroll position saved when the item was long-pressed is
                                    // restored.
                                    listView.setSelectionFromTop(Global.LibraryState.firstVisiblePosition, Global.LibraryState.firstVisibleTop);
                                }

                                // The dialog is dismissed in both cases, after the list has been
                                // redrawn.
                                editNameDialog.dismiss();
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View selectedView, int position, long id)
    {
        super.onListItemClick(listView, selectedView, position, id);
        LibraryItem libraryItem = listAdapter.getItem(position);
        // Collection and back rows only navigate, except during multi-select listing, where every
        // click goes to handleItemAction so it can toggle the selection.
        if (Global.LibraryState.multiSelect)
        //multi select is enabled
        {
            if (Global.LibraryState.action == Global.Action.LIST)
            {
                handleItemAction(libraryItem);
            } else if (Global.LibraryState.action == Global.Action.MOVE)
            {
                //if just browsing collections
                if (libraryItem.getNodeType() == Global.NodeType.COLLECTION ||
                        libraryItem.getNodeType() == Global.NodeType.BACK)
                {
                    // A back row's node is the collection being shown, so its parent is the
                    // collection to open.
                    if(libraryItem.getNodeType() == Global.NodeType.COLLECTION)
                        Global.currentCollection = libraryItem.getNode();
                    else if(libraryItem.getNodeType() == Global.NodeType.BACK)
                        Global.currentCollection = libraryItem.getNode().parent();
                    showCollection(Global.currentCollection);
                } else //if we are selecting a location
                    handleItemAction(libraryItem);
            }
        } else
        {
            if (libraryItem.getNodeType() == Global.NodeType.COLLECTION ||
                    libraryItem.getNodeType() == Global.NodeType.BACK)
            {
                if(libraryItem.getNodeType() == Global.NodeType.COLLECTION)
                    Global.currentCollection = libraryItem.getNode();
                else if(libraryItem.getNodeType() == Global.NodeType.BACK)
                    Global.currentCollection = libraryItem.getNode().parent();
                showCollection(Global.currentCollection);
            } else
                handleItemAction(libraryItem);
        }
    }
}
