package com.beldenix.ereader;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.beldenix.ereader.sync.Sync;

import java.util.ArrayList;

public class BookImporter {

    public ArrayList<ePub> ePubs = new ArrayList<ePub>();

    private ArrayList<String> paths;
    public ArrayList<String> ignoredPaths;
    private ProgressDialog progressDialog;
    private ImportListener listener;

    public BookImporter(ArrayList<String> paths, ArrayList<String> ignoredPaths) {
        this.paths = paths;
        this.ignoredPaths = ignoredPaths;
    }

    public void Clear() {
        paths = new ArrayList<String>();
        ePubs = new ArrayList<ePub>();
        ignoredPaths = new ArrayList<String>();
        listener = null;
    }

    public void LoadBooks(ImportListener listener) {
        this.listener = listener;
        if (paths == null || paths.size() == 0) return;
        new ImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int ePubCount() {
        if (paths == null || paths.size() == 0) return 0;
        else return paths.size();
    }

    class ImportTask extends AsyncTask<String, Integer, Void> implements com.beldenix.ereader.EPubListener {

        boolean waitingForLoad = false;

        public ImportTask( ) {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Fetch current style
            if (Global.nightMode) {
                progressDialog = new ProgressDialog(Global.mainActivity,
                        ProgressDialog.THEME_HOLO_DARK);
            } else {
                progressDialog = new ProgressDialog(Global.mainActivity);
            }

            progressDialog.setMessage(Global.mainActivity.getResources().getText(R.string.importing_books));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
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
            }

            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (listener != null) listener.ePubsInfoLoaded();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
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
