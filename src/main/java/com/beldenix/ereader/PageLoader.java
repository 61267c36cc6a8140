/*
 * Prepares one page set of the current book for display in the shared WebView. LoadBookInView
 * starts a PageLoadTask on the thread pool. The task refreshes the action drawer labels, writes a
 * data.js of JavaScript variables describing the page set and reader settings, and patches the
 * html's text direction. It then posts the html to the UI thread, where the empty style element is
 * filled with day or night styles before loading. The volatile stopped flag set by STOP is checked
 * before building, after building and again just before loading. Failures are collected as
 * LoadError entries, which hasErrorLevel scans.
 */
package com.beldenix.ereader;

import android.os.AsyncTask;
import android.widget.Toast;

import com.beldenix.ereader.managers.HighlightFilter;
import com.beldenix.ereader.listItem.DrawerItem;

import java.util.ArrayList;

public class PageLoader{

    /**
     * Tells buildPageHtml whether selectedCharOffset is a character offset or a page index
     * relative to the page set's first page.
     */
    Book.OFFSET offsetType;
    PageSet pageSet;
    ArrayList<LoadError> errors;
    private String html;
    /**
     * -1 means no selection was requested, and the two-argument constructor sets it that way.
     */
    private long selectedCharOffset;
    /**
     * Both flags are volatile because they are written on the caller's thread and read on the
     * task's background thread and on the UI thread.
     */
    private volatile boolean loading;
    private volatile boolean stopped;

    public PageLoader(long offset, Book.OFFSET offsetType, PageSet pageSet, String html){
        selectedCharOffset = offset;
        this.offsetType = offsetType;
        this.pageSet = pageSet;
        this.html = html;
    }
    /**
     * Leaves offsetType null; because selectedCharOffset is -1, buildPageHtml writes null for both
     * selection variables without consulting it.
     */
    public PageLoader(PageSet pageSet, String html){
        selectedCharOffset = -1;
        this.pageSet = pageSet;
        this.html = html;
    }

    /**
     * Set true at the start of doInBackground and false at both of its exits.
     */
    public boolean LOADING(){
        return loading;
    }

    public void LoadBookInView(){
        // A fresh list for each load, so hasErrorLevel only sees failures from this run.
        errors = new ArrayList<>();
        loading = false;
        stopped = false;
        PageLoadTask task = new PageLoadTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Only raises a flag. The task notices it at its start, after building the page (returning
     * about:blank), and in shouldLoad right before the WebView is loaded.
     */
    public void STOP(){
        stopped = true;
    }
    /**
     * Called by the task on every exit except the early stop, dropping the page set and html it
     * was given.
     */
    void resetPageSet(){
        pageSet = null;
        html = "";
    }
    /**
     * Linear scan for any entry with exactly this level; a null or empty list counts as no match.
     */
    boolean hasErrorLevel(Global.errorLevel level){
        if (errors == null || errors.size() == 0)
            return false;
        for (int i = 0; i < errors.size(); i++)
            if (level == errors.get(i).level)
                return true;
        return false;
    }


    class PageLoadTask extends AsyncTask<String, Integer, Void>{

        /**
         * Refreshes the info text beside each action drawer item from current global settings,
         * then redraws the drawer. Items are found by the numeric position of their
         * ActionDrawerItems entry.
         */
        private void updateDrawerInfo(){
            Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.TEXT_TO_SPEECH.getNumericType())
                    .setInfo(Global.activity.getResources().getString(Global.TextToSpeech.enabled ? R.string.on : R.string.off));
            Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.NIGHT_MODE.getNumericType())
                    .setInfo(Global.activity.getResources().getString(Global.nightMode ? R.string.on : R.string.off));

            DrawerItem item = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.SCREEN_BRIGHTNESS.getNumericType());
            item.setInfo(BrightnessController.getInstance().getScreenBrightness() + "%");

            item = Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.BOOKMARKS.getNumericType());
            // A missing bookmark list is shown as 0, the same as an empty one.
            if (Global.currentBook.bookmarks == null || Global.currentBook.bookmarks.size() == 0)
                item.setInfo("0");
            else
                item.setInfo(Integer.toString(Global.currentBook.bookmarks.size()));

            Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_SIZE.getNumericType())
                    .setInfo(Integer.toString(Global.app.page.text.fontSize));
            Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_COLOR.getNumericType())
                    .setInfo(Integer.toString(Global.app.page.text.fontColor.day));

            Global.RefreshActionDrawer();
        }
        private String getPageSetType(){
            String type = "";
            // NONE is treated like a left swipe. The name goes into data.js without quotes, so it
            // is evaluated there as a JavaScript expression.
            if (Global.swipeDirection == Global.SWIPE.LEFT || Global.swipeDirection == Global.SWIPE.NONE)
                type = "PAGESET.NEXT";
            else if (Global.swipeDirection == Global.SWIPE.RIGHT)
                type = "PAGESET.PREVIOUS";
            return type;
        }
        /**
         * Starts a new thread only to post to the UI thread, where WebView calls must run.
         * shouldLoad is evaluated there at load time, so a STOP or a fragment change in the
         * meantime still prevents the load.
         */
        public void LoadURL(final String url) {
            try{
                new Thread() {
                    public void run() {
                        try{
                            Global.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    String URL = new String(url);
                                    if (shouldLoad(URL)){
                                        URL = injectStyles(URL);
                                        // The base URL lets relative references in the html
                                        // resolve against Global.baseUrl.
                                        Global.webView.loadDataWithBaseURL(Global.baseUrl, URL, "text/html" , "utf-8", null);
                                    }
                                }
                            });
                        }catch (Exception e){e.printStackTrace();
                            errors.add(new LoadError(e, R.string.book_could_not_be_loaded,
                                    "EpubLoader:LoadURL()", Global.errorLevel.ERROR));}
                    }
                }.start();
            }catch (Exception e){e.printStackTrace();
                errors.add(new LoadError(e, R.string.book_could_not_be_loaded,
                        "EpubLoader:LoadURL()", Global.errorLevel.ERROR));}
        }

        String injectStyles(String URL){
            // Does nothing unless the html holds an empty style element; every such placeholder is
            // replaced. The text color is one grey level used for all three channels, over black
            // at night or white by day. For example, a day color of 51 gives color: rgb(51, 51,
            // 51).
            if (URL.contains("<style></style>")){
                if (Global.nightMode)
                    URL = URL.replace("<style></style>"
                        , "<style>.pt-page-1{background-color:rgb(0, 0, 0);"
                                + String.format("color: rgb(%d, %d, %d);",
                            Global.app.page.text.fontColor.night,
                            Global.app.page.text.fontColor.night,
                            Global.app.page.text.fontColor.night) // text color.
                                +  "box-shadow:none;}" // no shadows during night mode.
                                + "body{background-color: rgb(0, 0, 0);"
                                + "font-size: " + Global.app.page.text.fontSize + "px;" + "}"
                                + "</style>");
                else // day mode
                    URL = URL.replace("<style></style>"
                        , "<style>.pt-page-1{background-color:rgb(255, 255, 255);"
                                + String.format("color: rgb(%d, %d, %d);",
                                Global.app.page.text.fontColor.day,
                                Global.app.page.text.fontColor.day,
                                Global.app.page.text.fontColor.day) // text color.
                                +  "box-shadow:rgb(0, 0, 0) 0px 0px 30px 0px;}"
                                + "body{background-color: rgb(255, 255, 255);"
                                + "font-size: " + Global.app.page.text.fontSize + "px;" + "}"
                                + "</style>");
            }
            return URL;
        }

        private String jsStringLiteral(String value){
            StringBuilder sb = new StringBuilder(value.length() + 2);
            sb.append('"');
            for (int i = 0; i < value.length(); i++){
                char c = value.charAt(i);
                switch (c){
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '<': sb.append("\\u003c"); break;
                    case 0x2028: sb.append("\\u2028"); break;
                    case 0x2029: sb.append("\\u2029"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
            return sb.toString();
        }

        String appendVar(String dataJs, String varName, String value){
            // The value is inserted as given, so a string must already be a JavaScript literal.
            // For example, appending (x, 1) and then (y, 2) to an empty string yields var x = 1;
            // and var y = 2; separated by a blank line.
            if (dataJs.length() != 0) dataJs += "\n\n"; // blank line between declarations.
            dataJs += "var " + varName + " = " + value + ";";
            return dataJs;
        }
        boolean shouldLoad(String URL){
            // about:blank is what buildPageHtml returns when stopped, so a stopped build is never
            // loaded. Loading also needs an existing WebView and the reading fragment in front.
            return Global.webView != null && URL.compareTo("about:blank") != 0 &&
                    Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType() && !stopped;
        }
        String bookmarksJson(){
            String bookmarks = "";
            // Keeps bookmarks whose char offset lies in the half-open range [startChar, startChar
            // + charCount). For example, with startChar 100 and charCount 300, offsets 120 and 450
            // give [120], because 450 is not below 400.
            if (Global.currentBook.bookmarks == null || Global.currentBook.bookmarks.size() == 0){ }
            else {
                for (int i = 0; i < Global.currentBook.bookmarks.size(); i++){
                    if (pageSet.startChar <= Global.currentBook.bookmarks.get(i).charOffset
                            && Global.currentBook.bookmarks.get(i).charOffset < pageSet.startChar + pageSet.charCount)
                        bookmarks += ", " + Long.toString(Global.currentBook.bookmarks.get(i).charOffset);
                }
            }
            // Each match was prefixed with ", ", so removing the first one leaves a clean list.
            // With no match the JavaScript value is null rather than an empty array.
            if (bookmarks.length() != 0)
                bookmarks = "[" + bookmarks.replaceFirst(", ", "") + "]";
            else
                bookmarks = "null";
            return bookmarks;
        }
        String highlightsJson(int pagesetNumber){
            // Highlights stored for this book path and page set number, converted to text by
            // HighlightFilter.JsonFilter.
            return HighlightFilter.JsonFilter(HighlightFilter.getInstance().filter(
                    new HighlightFilter.Query(Global.currentBook.path, pagesetNumber)));
        }
        // Writes the page set data to www/data.js and sets the text direction in the html.
        String buildPageHtml(String html){
            try{
                String dataJs = "";
                // Only the page text goes through jsStringLiteral; every other value here is
                // written unquoted.
                dataJs = appendVar(dataJs, "pagesetHTML", jsStringLiteral(pageSet.text()));
                dataJs = appendVar(dataJs, "wordsPerPage", pageSet.wordsPerPage);
                dataJs = appendVar(dataJs, "highlights", highlightsJson(pageSet.number));
                dataJs = appendVar(dataJs, "pagesetType", getPageSetType());
                dataJs = appendVar(dataJs, "pagesetNb", Integer.toString(pageSet.number));
                dataJs = appendVar(dataJs, "pagesetOffset", Long.toString(pageSet.startChar));
                dataJs = appendVar(dataJs, "firstPageOffset", Long.toString(pageSet.startPage));
                dataJs = appendVar(dataJs, "nightMode", Boolean.toString(Global.nightMode));

                dataJs = appendVar(dataJs, "fontColor", String.valueOf(Global.nightMode ?
                        Global.app.page.text.fontColor.night : Global.app.page.text.fontColor.day));

                dataJs = appendVar(dataJs, "textToSpeech", Boolean.toString(Global.TextToSpeech.enabled));

                // -1 means no selection; otherwise offsetType picks the form. A page index is made
                // absolute by adding the set's first page, e.g. startPage 12 and offset 3 give
                // selectedPageIdx 15. Any other offset type writes neither variable.
                if (selectedCharOffset != -1){
                    if (offsetType == Book.OFFSET.CURRENT_CHAR_OFFSET){
                        dataJs = appendVar(dataJs, "selectedPageIdx", "null");
                        dataJs = appendVar(dataJs, "selectedPageFirstCharIdx", Long.toString(selectedCharOffset));}
                    else if (offsetType == Book.OFFSET.CURRENT_PAGE_INDEX){
                        dataJs = appendVar(dataJs, "selectedPageIdx", Long.toString(pageSet.startPage + selectedCharOffset));
                        dataJs = appendVar(dataJs ,"selectedPageFirstCharIdx", "null");}
                }else{
                    dataJs = appendVar(dataJs, "selectedPageIdx", "null");
                    dataJs = appendVar(dataJs, "selectedPageFirstCharIdx", "null");}

                dataJs = appendVar(dataJs, "pageTranzitionLTR", Global.app.page.transition.ltr);
                dataJs = appendVar(dataJs, "pageTransitionRTL", Global.app.page.transition.rtl);
                // A stored per-book value is used first. Otherwise the value is screen area
                // divided by the area of one word, rounded up; e.g. 1080 x 1920 = 2073600 over
                // 20000 gives 103.68, written as 104.
                if (Global.currentBook.wordsPerPage.length() != 0)
                    dataJs = appendVar(dataJs, "WpP", Global.currentBook.wordsPerPage);
                else
                    dataJs = appendVar(dataJs, "WpP", Integer.toString((int) Math.ceil(
                            (float) (Global.app.screen.height * Global.app.screen.width) / Global.app.page.wordArea.value)));
                dataJs = appendVar(dataJs, "pageWidth", Integer.toString(Global.app.screen.width));
                dataJs = appendVar(dataJs, "pageHeight", Integer.toString(Global.app.screen.height));
                dataJs = appendVar(dataJs, "bookmarks", bookmarksJson());

                // Written here on the background thread, before the html is handed to LoadURL.
                Global.writeFile("www/data.js", dataJs);

                // Fills the empty dir attribute with the configured direction; html without dir=""
                // is left unchanged.
                html = html.replace("dir=\"\"", "dir=\"" + Global.app.page.direction.value + "\"");
            }catch (Exception e){
                e.printStackTrace();
                errors.add(new LoadError(e, R.string.book_could_not_be_loaded,
                        "EpubLoader:ParsePage()", Global.errorLevel.ERROR));
                // Rethrown after recording, so the catch in doInBackground adds a second ERROR
                // entry and LoadURL is skipped.
                throw e;
            }
            // A STOP that arrives during the build swaps the result for about:blank, which
            // shouldLoad rejects.
            if (stopped){
                publishProgress(0);
                html = "about:blank";
            }
            return html;
        }


        public PageLoadTask(){
        }
        @Override
        protected Void doInBackground(String... strings) {
            loading = true;
            try{
                // Stopped before starting: the task exits without building, and pageSet and html
                // stay in place.
                if (stopped){
                    publishProgress(0);
                    loading = false;
                    return null;
                }
                // Skips all work if this run has already recorded an ERROR.
                if (!stopped && !hasErrorLevel(Global.errorLevel.ERROR)){
                    updateDrawerInfo();
                    // The build happens synchronously here, while the WebView load happens later
                    // on the UI thread.
                    LoadURL(buildPageHtml(html));
                } // else, terminate with error.
            }catch (Exception e){
                e.printStackTrace();
                errors.add(new LoadError(e, R.string.book_could_not_be_loaded,
                        "EpubLoader:doInBackground()", Global.errorLevel.ERROR));
            }
            // A single long toast reports any ERROR from this run, including ones recorded during
            // the build.
            if (hasErrorLevel(Global.errorLevel.ERROR))
                Global.ShowToast(R.string.book_could_not_be_loaded, Toast.LENGTH_LONG);
            loading = false;
            // Clears the page set even if the LoadURL post is still pending; the posted runnable
            // works from its own copy of the built html.
            resetPageSet();
            return null;
        }
        @Override
        protected void onPostExecute(Void mVoid) {
            super.onPostExecute(mVoid);
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
