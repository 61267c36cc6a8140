/*
 * Turns the selected files and folders into a list of ePub paths, then loads each book's short
 * info in the background. Search walks the selections, skipping anything covered by a deeper
 * ignored path. It fills paths and folders in step, so index i of each refers to the same book. It
 * then stores this importer in Global.LibraryState and opens the library fragment. LoadBooks runs
 * ImportTask, which loads the books one at a time and adds the folder of each book that loaded
 * without error to collectionPaths, then notifies the listener.
 */
package com.beldenix.ereader;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.beldenix.ereader.sync.Sync;

import java.io.File;
import java.util.ArrayList;

public class BookImporter {

    public ArrayList<ePub> ePubs = new ArrayList<ePub>();
    public ArrayList<String> collectionPaths = new ArrayList<String>();

    private ArrayList<String> paths;
    private ArrayList<String> folders = new ArrayList<String>();
    public ArrayList<String> ignoredPaths;
    private ProgressDialog progressDialog;
    private ImportListener listener;

    public BookImporter(ArrayList<String> paths, ArrayList<String> ignoredPaths) {
        this.paths = paths;
        this.ignoredPaths = ignoredPaths;
    }

    /**
     * Resets every list, including the ignored paths, to empty and drops the listener, so a later
     * LoadBooks does nothing until new paths are found.
     */
    public void Clear() {
        paths = new ArrayList<String>();
        ePubs = new ArrayList<ePub>();
        collectionPaths = new ArrayList<String>();
        folders = new ArrayList<String>();
        ignoredPaths = new ArrayList<String>();
        listener = null;
    }

    public void LoadBooks(ImportListener listener) {
        this.listener = listener;
        // With nothing to import no task starts, so the listener stored above is never called.
        if (paths == null || paths.size() == 0) return;
        new ImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Replaces the selected paths by the ePub files found in them and hands this importer to the library
    public void Search() {
        // The original selections are kept so search can compare ignored depths against them while
        // paths is rebuilt with only ePub files.
        ArrayList<String> selectedPaths = paths;
        paths = new ArrayList<String>();
        folders = new ArrayList<String>();
        for (int i = 0; i < selectedPaths.size(); i++) {
            File root = new File(selectedPaths.get(i));
            // For a selected file, its parent folder acts as the root, so the book's collection
            // folder becomes "".
            search(root, root.isDirectory() ? root.getAbsolutePath() : root.getParent(), selectedPaths);
        }

        Global.LibraryState.importer = this;
        Global.LibraryState.action = Global.Action.ADD_BOOK;
        Global.LoadFragmentInView(Global.FRAGMENTS.MY_LIBRARY.getNumericType());
    }

    private void search(File file, String root, ArrayList<String> selectedPaths) {
        String path = file.getAbsolutePath();
        // Skips a path when an ignored entry is at least as deep as the deepest selection covering
        // it. Example: selected /a (depth 2) and ignored /a/b (depth 3) skip /a/b/c.epub, but
        // selecting /a/b/c (depth 4) brings it back.
        if (folderLevel(ignoredPaths, path) >= folderLevel(selectedPaths, path)) return;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) return;
            for (File child : files) {
                // Files are always visited; subfolders are only entered when addByPath is set.
                if (child.isFile() || Global.LibraryState.addByPath)
                    search(child, root, selectedPaths);
            }
        } else if (file.getName().toLowerCase().endsWith(".epub") && !paths.contains(path)) {
            //the book's folder relative to the selected folder, the path of its collection
            String folder = file.getParent();
            paths.add(path);
            // Stores the folder relative to the root: root /a and folder /a/x/y give "x/y", and a
            // book directly in /a gives "".
            folders.add(folder.length() > root.length() ? folder.substring(root.length() + 1) : "");
        }
    }

    //Depth of the deepest path of the list that is the given path or one of its folders, -1 if none
    public static int folderLevel(ArrayList<String> list, String path) {
        int level = -1;
        for (int i = 0; i < list.size(); i++) {
            String listPath = list.get(i);
            if (path.equals(listPath) || path.startsWith(listPath + File.separator)) {
                // Depth counts separator-split parts, so /sdcard/Books gives ["", "sdcard",
                // "Books"], which is 3.
                int depth = listPath.split(File.separator).length;
                if (depth > level) level = depth;
            }
        }
        return level;
    }

    public int ePubCount() {
        if (paths == null || paths.size() == 0) return 0;
        else return paths.size();
    }

    class ImportTask extends AsyncTask<String, Integer, Void> implements ePub.EPubListener {

        /**
         * Set before each book starts loading and cleared by ePubInfoLoaded; doInBackground polls
         * it every 100 ms, so books load strictly one after another.
         */
        boolean waitingForLoad = false;

        public ImportTask( ) {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Fetch current style
            if (Global.nightMode) {
                progressDialog = new ProgressDialog(Global.activity,
                        ProgressDialog.THEME_HOLO_DARK);
            } else {
                progressDialog = new ProgressDialog(Global.activity);
            }

            progressDialog.setMessage(Global.activity.getResources().getText(R.string.importing_books));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The message view only exists after show(), so the typeface is applied afterwards.
            TextView messageTextView = (TextView)progressDialog.findViewById(android.R.id.message);
            messageTextView.setTypeface(Global.typeface);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            for (int i=0; i < paths.size(); i++) {
                waitingForLoad = true;
                ePub book = new ePub(this, paths.get(i), Sync.PATH_TYPE.LOCAL);
                ePubs.add(book);
                book.LoadBook(ePub.LOAD_OPTIONS.SHORT);

                while (waitingForLoad) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // folders.get(i) matches paths.get(i) because search appends to both lists
                // together.
                if (!book.ErrorLevel(Global.errorLevel.ERROR)) collectionPaths.add(folders.get(i));
            }

            if (progressDialog.isShowing()) progressDialog.dismiss();
            // The listener runs on the worker thread, before onPostExecute.
            if (listener != null) listener.ePubsInfoLoaded();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the dialog if it is still showing after the background step has finished.
            if(progressDialog.isShowing()) progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void ePubCoverLoaded(ePub ePub) { }

        @Override
        public void ePubInfoLoaded(ePub ePub) {
            waitingForLoad = false;
        }

    }

    public interface ImportListener {
        public void ePubsInfoLoaded();
    }

}
