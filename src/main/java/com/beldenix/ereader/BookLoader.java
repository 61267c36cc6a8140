/*
 * Loads the current book into the shared reading WebView in two phases. LoadBookInView starts a
 * background task. While any pageset lacks layout data, the task escapes the unlaid-out texts into
 * www/data.js, fills the reader HTML template with font size, words per page, screen size and the
 * first unlaid-out index, and posts it to the WebView on the UI thread. Once every pageset is
 * flagged loaded, it calls LoadCurrentPageSet instead, which the page script can also reach
 * through the WebViewBridge registered as "Android". The stopped flag is checked at each stage,
 * and ERROR entries in the shared error list block the final page load and raise a toast.
 */
package com.beldenix.ereader;

import android.os.AsyncTask;

import java.util.ArrayList;

public class BookLoader {

    /**
     * Set by STOP from any thread and read by the worker and UI callbacks; volatile so the
     * background thread sees the change.
     */
    private volatile boolean stopped;
    private boolean loading;
    /**
     * Recreated by each LoadBookInView and appended to from the task, its helper threads and
     * setProgressMax; only ERROR entries block LoadCurrentPageSet or trigger the toast.
     */
    ArrayList<LoadError> errors;
    public WebViewBridge bridge;
    /**
     * Pageset total captured by buildPageHtml, used as the denominator in onProgressUpdate.
     */
    private int pageSetCount;

    public boolean LOADING(){return loading;}

    public BookLoader(){
        // Global.sipWebView must already exist; the name "Android" is how the page script reaches
        // the bridge.
        bridge = new WebViewBridge(this);
        Global.sipWebView.addJavascriptInterface(bridge,"Android");
    }


    public void   LoadBookInView() {
        // Reset before each run so a previous STOP or failure doesn't carry over into this load.
        errors = new ArrayList<>();
        loading = false;
        stopped = false;
        // The thread pool executor lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new LoadBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reached from doInBackground when all pagesets already carry layout data, or from the page
     * script via WebViewBridge once layout finishes, so it may run off the UI thread.
     */
    public  void LoadCurrentPageSet() {
        hideProgressDialog();
        if ( !(hasErrorOfLevel(Global.errorLevel.ERROR)) && !stopped){

            // One less than the page count, e.g. a 120-page book sets the bar maximum to 119.
            setProgressMax(Global.currentBook.nbOfPages() - 1);
            // Starts at the current pageset's character offset and uses readerHtml, not the layout
            // template sipHtml.
            Global.pageLoader = new PageLoader(Global.currentBook.getCurrentPageset(), Book.OFFSET.CURRENT_CHAR_OFFSET,
                    Global.currentBook.pagesets.get(Global.currentBook.currentPagesetIndex), Global.readerHtml);
            Global.pageLoader.LoadBookInView();
        }
    }

    public  void STOP(){
        stopped = true;
    }

    boolean hasErrorOfLevel(Global.errorLevel level) {
        // A null list means no load has run yet; both that case and an empty list count as no
        // error.
        if (errors == null || errors.size() == 0) return false;
        for (int i = 0; i < errors.size(); i++) {
            if (level == errors.get(i).level)
                return true;
        }
        return false;
    }

    /**
     * Uses a short-lived thread only to post setMax to the UI thread; failures are recorded as
     * WARNING, so they never stop LoadCurrentPageSet.
     */
    void setProgressMax( final int max){
        try{
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try{
                        // The reason for "runOnUiThread" is that only the original thread that created a view hierarchy can touch its views
                        Global.activity.runOnUiThread(() -> Global.bookProgressBar.setMax(max));
                    }catch (Exception e) {
                        e.printStackTrace();
                        errors.add(new LoadError(e, -1, "SiPepubLoader:UpdateBookProgressMax()", Global.errorLevel.WARNING));
                    }
                }
            };
            thread.start();
        }catch(Exception ex){
            ex.printStackTrace();
            errors.add(new LoadError(ex, -1, "SiPepubLoader:UpdateBookProgressMax()", Global.errorLevel.WARNING));

        }

    }
    void hideProgressDialog(){
        if (Global.bookCoverProgress != null)
            Global.bookCoverProgress.hide();
    }

    class LoadBookTask extends AsyncTask<String, Integer, Void> {
        /**
         * The "url" passed through here is the full page markup, not an address.
         */
        class LoadUrlThread extends Thread{
            final LoadBookTask task;
            final String url;
            LoadUrlThread(LoadBookTask task, String url)
            {
                this.task = task;
                this.url = url;
            }

            class LoadDataRunnable implements Runnable{
                final LoadUrlThread t;
                LoadDataRunnable(LoadUrlThread t){this.t = t;}
                 @Override
                public void run(){
                    // Checked on the UI thread at the moment of loading, so a STOP or fragment
                    // switch after the HTML was built still cancels it; relative references
                    // resolve against Global.baseUrl.
                    if (task.shouldLoadUrl(url))
                        Global.sipWebView.loadDataWithBaseURL(Global.baseUrl, url,
                                "text/html", "utf-8", null);
                }

            }
            @Override
            public void run(){
                try{
                    Global.activity.runOnUiThread(new LoadDataRunnable(this));
                }catch (Exception e) {
                    e.printStackTrace();
                    errors.add(new LoadError(e, R.string.book_could_not_be_loaded,
                            "SiPepubLoader:LoadURL()",
                            Global.errorLevel.ERROR));
                }
            }
        }

        /**
         * An empty or missing list counts as not loaded, so it goes through buildPageHtml;
         * WebViewBridge.UpdatePageSetLength sets each loaded flag after layout.
         */
        boolean allPagesLoaded(){
            boolean result =  (Global.currentBook.pagesets != null && Global.currentBook.pagesets.size() != 0);

            if (result) {
                for (int i = 0; i < Global.currentBook.pagesets.size(); i++){
                    if (!Global.currentBook.pagesets.get(i).loaded) result = false;
                }
            }
            return result;
        }
        void loadUrl(String s){
            try {
                new LoadUrlThread(this, s).start();
            }catch (Exception e){
                e.printStackTrace();
                errors.add(new LoadError(e, R.string.book_could_not_be_loaded,
                        "SiPepubLoader:LoadURL()",
                        Global.errorLevel.ERROR));
            }
        }

        /**
         * Returns "about:blank" when stopped mid-loop, which shouldLoadUrl rejects, so nothing
         * reaches the WebView.
         */
        String buildPageHtml() {
            String css;
            String loadedPages;
            String settingsHtml;
            String bookmarks = "";
            // Stays -1 when no pageset needs layout and is written into pagesetOffset as is.
            int pagesetLoadOffset = -1;
            try {

                css =
                        "<style>body {" +
                                "font-size: "+ Global.app.page.text.fontSize +"" +
                                "px;}" +
                                "</style>";

                pageSetCount = Global.currentBook.pagesets.size();

                loadedPages = "";
                for (int i = 0; i < Global.currentBook.pagesets.size(); i++) {
                    if (stopped) {
                        publishProgress(0);
                        return "about:blank";
                    }

                    if (!Global.currentBook.pagesets.get(i).loaded) {
                        // Records the first unloaded index, e.g. pagesets 0 and 1 loaded and 2 not
                        // gives 2; the first entry written to data.js is that pageset.
                        if (pagesetLoadOffset == -1) pagesetLoadOffset = i;
                        loadedPages += "\"";

                        // Backslashes are escaped first so those added for quotes and line breaks
                        // aren't doubled, e.g. a"b becomes "a\"b".
                        loadedPages += Global.currentBook.pagesets.get(i).text().replace("\\", "\\\\").replace("\"", "\\\"")
                                .replace("\n", "\\n").replace("\r", "\\r");

                        if (i != (Global.currentBook.pagesets.size() - 1))
                            loadedPages += "\",\n";
                        else
                            loadedPages += "\"";
                    }
                    // Reported for every index, loaded or not, against pageSetCount.
                    publishProgress(i);
                }

                // Save content in www folder.
                String pagesets =
                        "var pagesets=\n" +
                                "[\n" +
                                loadedPages +
                                "\n];\n";
                // Offsets 10 and 250 give var bookmarks=[10,250]; without bookmarks the variable
                // is not written.
                if (Global.currentBook.bookmarks != null && Global.currentBook.bookmarks.size() != 0) {
                    for (int i = 0; i < Global.currentBook.bookmarks.size(); i++) {
                        if (i != (Global.currentBook.bookmarks.size() - 1)){
                            bookmarks += Global.currentBook.bookmarks.get(i).charOffset;
                            bookmarks += ",";
                        }else{
                            bookmarks += Global.currentBook.bookmarks.get(i).charOffset;
                        }
                    }

                    pagesets += "var bookmarks=["+bookmarks+"];";
                }
                Global.writeFile("www/data.js", pagesets);

                if (Global.currentBook.wordsPerPage.length() != 0) {
                    settingsHtml = "<div id=\"settings\" WpP=\"" + Global.currentBook.wordsPerPage + "\"";
                } else {
                    // Without a stored value, screen area is divided by the word-area setting and
                    // rounded up: 480x800 with 1000 gives 384. The float cast prevents integer
                    // division from truncating.
                    settingsHtml = "<div id=\"settings\" WpP=\"" + Integer.toString((int) Math.ceil((float) Global.app.screen.height * Global.app.screen.width / Global.app.page.wordArea.value)) + "\"";
                }
                // Add width to settings tag.
                settingsHtml += " page_width=\"" + Global.app.screen.width + "\"";
                // Add height to settings tag.
                settingsHtml += " page_height=\"" + Global.app.screen.height + "\"";
                // Add pagesets index offset to settings tag.
                settingsHtml += " pagesetOffset=\"" + pagesetLoadOffset + "\">";
                settingsHtml += "</div>";
            }catch (Exception e){
                e.printStackTrace();
                errors.add(new LoadError(e, R.string.book_could_not_be_loaded, "SiPepubLoader:ParsePageSiP()", Global.errorLevel.ERROR));
                // Rethrown so doInBackground records its own ERROR and loads no HTML.
                throw e;
            }
            // The bridge needs the total for its own layout progress.
            bridge.pageSetCount = Global.currentBook.pagesets.size();

            return Global.sipHtml
                    .replace("<settings>", settingsHtml)
                    .replace("<style></style>", css);
        }

        boolean shouldLoadUrl(String url){
            return ( Global.sipWebView!=null && url.compareTo("about:blank") != 0
                    && Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType()
                    && stopped == false);
        }
        @Override
        protected Void doInBackground(String... params) {
            loading = true;

            try {
                if (!stopped) {
                    if (!allPagesLoaded()) {
                        loadUrl(buildPageHtml());
                    }
                    else{
                        LoadCurrentPageSet();
                    }
                }
                else {
                    // A run stopped before it starts resets progress to 0 and skips the error
                    // toast.
                    publishProgress(0);
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errors.add(new LoadError(ex,
                        R.string.book_could_not_be_loaded,
                        "SiPepubLoader:doInBackground()",
                        Global.errorLevel.ERROR));
            }

            // Any ERROR recorded so far in this run shows one long toast.
            if (hasErrorOfLevel(Global.errorLevel.ERROR)){
                Global.ShowToast(R.string.book_could_not_be_loaded,
                        android.widget.Toast.LENGTH_LONG);
            }
            loading = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // If the book is stopped, then don't update the progress dialog.
            if (!stopped){
                if (Global.showProgress) {
                    int val = progress[0];
                    // The bridge reports layout progress with 2 and 3 in the last two arguments
                    // instead of 1 and 3.
                    Global.progressView.setPercentage(val, pageSetCount,1,3);
                    if (Global.bookCoverProgress != null) {
                        Global.bookCoverProgress.setProgress(val, pageSetCount, 1, 3);
                    }
                }
            }
        }
    }
}
