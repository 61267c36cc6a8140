/*
 * Runs the reading screen. It sets up two WebViews: the main reader, which gets a JavaScript
 * bridge and a navigation-tracking client, and a second view loaded with Global.sipHtml. It then
 * shows the current book at once if every pageset is loaded, or asks the data store for book info.
 * Data-store and ePub callbacks carry the flow on: BooksInfoLoaded shows the book, offers to add
 * it to the library, or loads the ePub. ePubInfoLoaded may add the book to the collection, records
 * its uid and shows it, and the loaded statistics then start a ReadingStatisticsTracker. All
 * shared state lives in Global static fields and the static statistics field. onDestroyView saves
 * statistics before releaseReader stops every loader and clears the WebViews.
 */
package com.beldenix.ereader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Book;
import com.beldenix.ereader.BookCoverLoadingProgress;
import com.beldenix.ereader.BookLoader;
import com.beldenix.ereader.BrightnessController;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.PageLoader;
import com.beldenix.ereader.ProgressBarView;
import com.beldenix.ereader.R;
import com.beldenix.ereader.ReaderJsBridge;
import com.beldenix.ereader.ePub;
import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.ereader.adapter.NavigationTrackingClient;
import com.beldenix.ereader.sync.Sync;
import com.beldenix.statistics.ReadingStatisticsTracker;

import java.io.File;
import java.util.UUID;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class ReadFragment extends Fragment implements ePub.EPubListener, BookDataStore.DataListener, Sync.SyncListener {
    /**
     * Created in StatisticsInfoLoaded, then stopped and saved in onDestroyView before
     * releaseReader sets it back to null, so that save must run first.
     */
    public static ReadingStatisticsTracker statistics;
    /**
     * Set when the user picks Add in the library dialog and consumed once in ePubInfoLoaded, so
     * the book enters the collection only after its ePub info has loaded.
     */
    private boolean addPending;

    /**
     * Created only when the book has a non-empty path; releaseReader checks it for null because an
     * empty path leaves it unset.
     */
    BookLoader reader;


    @SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.getInstance(getContext()).trackCurrentScreen(getActivity(), "READ");
        Global.reading = true;
        Global.HideActionAndStatusBar();
        BrightnessController.getInstance().setScreenBrightness();
        Global.activity.getActionBar().setIcon(R.drawable.ic_action_read);
        View v;
        // The layout is chosen by night mode, and both variants must provide the progress bar,
        // cover progress and the two WebView ids used below.
        if (Global.nightMode) { // Night mode
            v = inflater.inflate(R.layout.fragment_read_black_bg, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_read_white_bg, container, false);
        }
        // These views are published through Global for other code; loadBook posts to
        // bookCoverProgress, so it must be set before any load starts.
        Global.progressView = (ProgressBarView) v.findViewById(R.id.customProgressBar);
        Global.bookCoverProgress = (BookCoverLoadingProgress) v.findViewById(R.id.bookCoverLoadingProgress);
        Global.swipeDirection = Global.SWIPE.NONE;
        Global.currentFragment = this;
        // Load the book
        try {
            // An empty or null path only shows a toast; neither WebView is set up and reader stays
            // null.
            if (Global.currentBook.path == null || Global.currentBook.path.length() == 0) {
                Global.ShowToast(R.string.no_book_loaded, Toast.LENGTH_LONG);
            } else {
                NavigationTrackingClient navigationTracker = new NavigationTrackingClient();
                Global.webView = (WebView) v.findViewById(R.id.READwebView);
                Global.sipWebView = (WebView) v.findViewById(R.id.SiPwebView);

                Global.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                Global.sipWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Remote WebView debugging is switched on only when the app's debuggable flag is
                // set.
                if ((requireActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                Global.webView.setWebViewClient(navigationTracker);
                Global.webView.getSettings().setJavaScriptEnabled(true);
                Global.sipWebView.getSettings().setJavaScriptEnabled(true);
                // Caching is turned off for both views, so each load reads the content fresh.
                Global.webView.getSettings().setAppCacheEnabled(false);
                Global.webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
                Global.sipWebView.getSettings().setAppCacheEnabled(false);
                Global.sipWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
                // The book's pages may not reach other local files
                Global.sipWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                Global.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                // Only the main reader view gets the bridge, which pages reach under the
                // JavaScript name "Android".
                Global.webView.addJavascriptInterface(new ReaderJsBridge(getContext()), "Android");

                // buildReaderHtml also paints this view's background black in night mode, so it
                // must run after Global.webView is assigned above.
                Global.webView.loadDataWithBaseURL(Global.baseUrl, buildReaderHtml(), "text/html", "utf-8", null);
                Global.sipWebView.loadDataWithBaseURL(Global.baseUrl, Global.sipHtml, "text/html", "utf-8", null);

                // Bookmarks are enabled up front; onNoClicked disables them again if the user
                // declines to add the book.
                Global.actionDrawerAdapter.setItemEnabled(Global.ActionDrawerItems.BOOKMARKS.getNumericType(), true);

                // The reader must exist before refreshBookView, which may call LoadBookInView on
                // it right away.
                reader = new BookLoader();

                refreshBookView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Cleared here, so any cover update that runs afterwards finds null.
        Global.bookCoverProgress = null;
        if (statistics != null) {
            statistics.stop();
            Global.dataStore.SaveStatisticsInfo(null, statistics);
        }
        // releaseReader also sets statistics to null, which is why the save above has to come
        // first.
        releaseReader();
        Global.dataStore.SaveBooksInfo(null);
        super.onDestroyView();
    }


    /**
     * True only while the reader WebView exists and the READ fragment is the one on screen;
     * clearReaderView uses this before blanking the page.
     */
    boolean isReaderVisible() {
        return (Global.webView != null) && (Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType());

    }

    @Override
    public void onResume() {
        Global.HideActionAndStatusBar();
        super.onResume();
    }

    /**
     * A book counts as ready only when it exists and areAllPagesLoaded accepts every pageset.
     */
    private boolean isBookReady() {
        return (Global.currentBook != null) && (areAllPagesLoaded());
    }

    /**
     * If the book is not ready, this starts an asynchronous book-info load that continues in
     * BooksInfoLoaded. Otherwise it shows the book, uses metaTitle when the title is empty, and
     * requests statistics.
     */
    private void refreshBookView() {
        if (!isBookReady()) {
            Global.dataStore.LoadBooksInfo(this);
        } else {
            reader.LoadBookInView();
            if (Global.currentBook.title.length() == 0) {
                Global.titleBar.titleView.setText(Global.currentBook.metaTitle);
            } else {
                Global.titleBar.titleView.setText(Global.currentBook.title);
            }
            Global.dataStore.LoadStatisticsInfo(this);
        }
    }


    private void loadBookDefault() {
        loadBook(false);
    }

    /**
     * The source is LOCAL when a file exists at the path and DROPBOX otherwise. saveInLibrary
     * passes SAVE_IN_MY_LIBRARY, and the results arrive in ePubInfoLoaded and ePubCoverLoaded.
     */
    private void loadBook(boolean saveInLibrary) {
        displayInterstitial();
        File f = new File(Global.currentBook.path);
        Global.bookCoverProgress.post(() -> Global.bookCoverProgress.show());
        if (f.exists()) {
            Global.currentEPub = new ePub(this, Global.currentBook.path, Sync.PATH_TYPE.LOCAL);
        } else {
            Global.currentEPub = new ePub(this, Global.currentBook.path, Sync.PATH_TYPE.DROPBOX);
        }
        if (saveInLibrary) {
            Global.currentEPub.LoadBook(ePub.LOAD_OPTIONS.SAVE_IN_MY_LIBRARY);
        } else {
            Global.currentEPub.LoadBook();
        }
    }


    /**
     * The worker thread does nothing but post the dialog to the UI thread. The dialog cannot be
     * cancelled or dismissed by touch, so the user must pick Add or No.
     */
    private void showAddToLibraryDialog() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Global.activity.runOnUiThread(new Runnable() {
                            @Override
                            @SuppressLint("InflateParams")
                            public void run() {
                                AlertDialog.Builder builder;
                                if (Global.nightMode) { // Night mode
                                    builder = new AlertDialog.Builder(Global.activity, AlertDialog.THEME_HOLO_DARK);
                                } else {
                                    builder = new AlertDialog.Builder(Global.activity);
                                }
                                LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                View dialogView = inflater.inflate(R.layout.alertdialog_add_book_to_library, null);
                                View horizontalSeparatorView = dialogView.findViewById(R.id.horizontalSeparatorView);
                                if (Global.nightMode) {
                                    dialogView.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));
                                    horizontalSeparatorView.setBackgroundColor(getResources().getColor(R.color.shadowPrimaryNight));
                                }
                                builder.setView(dialogView);
                                builder.setPositiveButton(getResources().getString(R.string.add), (dialog, which) -> onAddClicked(dialog, which));
                                builder.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> onNoClicked(dialog, which));
                                AlertDialog dialog = builder.show();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                Global.setAlertDialogButtonsStyle(dialog);
                                Global.HideActionAndStatusBar();
                            }

                            private void onAddClicked(DialogInterface dialog, int which) {
                                // addPending is set before either load so that ePubInfoLoaded adds
                                // the book to the collection in both branches.
                                addPending = true;
                                // A book whose path lies under the app cache directory is loaded
                                // with the save-in-library option; any other path is loaded as is.
                                if (Global.currentBook.path.contains(getContext().getCacheDir().getPath())) {
                                    loadBook(true);
                                } else {
                                    loadBookDefault();
                                }

                            }

                            private void onNoClicked(DialogInterface dialog, int which) {
                                // Declining disables bookmarks and loads the book without adding
                                // it to a collection.
                                Global.actionDrawerAdapter.setItemEnabled(Global.ActionDrawerItems.BOOKMARKS.getNumericType(), false);
                                loadBookDefault();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayInterstitial() {
        Global.interstitial.load();
    }

    /**
     * Gives the element a random uid and appends it under the collection element whose ID is 0.
     * Each child id is the parent id, a colon and a counter one above the last child's suffix. For
     * example, a parent id "0" with last child "0:4" gives "0:5", and a parent with no children
     * gives "0:0". The id and uid are copied onto the current book, and the collections are saved.
     */
    public static void addBookToCollection(Element book) {
        Document doc = Global.collections;
        String uuid = UUID.randomUUID().toString();
        book.attr("uid", uuid);
        Element tag = doc.select("[ID=0]").first();
        Element last = tag.children().last();
        String id;
        if (last != null) {
            // The number after the last colon is parsed; a suffix that is not an integer makes
            // Integer.parseInt throw NumberFormatException.
            int lastIdNumber = Integer.parseInt(last.attr("id").substring(last.attr("id").lastIndexOf(":") + 1));
            id = tag.attr("id") + ":" + String.valueOf(lastIdNumber + 1);
            book.attr("id", id);
            last.after(book);
        } else {
            id = tag.attr("id") + ":" + 0;
            book.attr("id", id);
            tag.appendChild(book);
        }
        Global.currentBook.id = id;
        Global.currentBook.uid = uuid;
        Global.collections = doc.ownerDocument();
        Global.dataStore.SaveCollectionsInfo(null);
    }

    private void addPubToCollection(ePub pub) {
        // The path is folder and fileName joined directly, with no separator added.
        Element book = new Element(Tag.valueOf("book"), "");
        book.attr("author", pub.author);
        book.attr("title", pub.title);
        book.attr("path", pub.folder + pub.fileName);
        addBookToCollection(book);
    }

    /**
     * Build full html and insert style for Night mode if necessary
     */
    String buildReaderHtml() {
        String doc;
        if (Global.nightMode) { // Night mode
            Global.webView.setBackgroundColor(0xFF000000);
            // Night styles go in only by replacing the exact empty "<style></style>" placeholder;
            // if the template lacks it, the text is left unchanged.
            doc = Global.readerHtml.replace("<style></style>", "<style>"
                + ".pt-page-1{background-color:rgb(0, 0, 0);box-shadow:none;}"
                + "body{color: rgb(213, 211, 211);background-color: rgb(0, 0, 0);}"
                + "</style>");
        } else {
            doc = Global.readerHtml;
        }
        return doc;
    }

    /**
     * Called when the ePub fails to load. The page is blanked on the UI thread, and only while the
     * reader is still the visible fragment.
     */
    void clearReaderView() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Global.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isReaderVisible()) {
                                    Global.webView.loadUrl("about:blank");
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void booksUpdated() {
        // A reload is requested only for a current book whose bookId is non-zero.
        if ((Global.currentBook != null) && (Global.currentBook.bookId != 0)) {
            Global.dataStore.ReloadBooksInfo(this);
        }
    }


    @Override
    public void collectionsUpdated() {

    }

    @Override
    public void CollectionsInfoLoaded() {
    }

    /**
     * Continues refreshBookView after book info arrives. A ready book is shown, with its title set
     * through a post to the title view. Otherwise the ePub still has to be loaded.
     */
    @Override
    public void BooksInfoLoaded() {
        if (isBookReady()) {
            reader.LoadBookInView();
            Global.titleBar.titleView.post(new Runnable() {
                @Override
                public void run() {
                    if (Global.currentBook.title.length() == 0) {
                        Global.titleBar.titleView.setText(Global.currentBook.metaTitle);
                    } else {
                        Global.titleBar.titleView.setText(Global.currentBook.title);
                    }
                }
            });
            Global.dataStore.LoadStatisticsInfo(this);
        } else {
            // addBookToCollection is what sets uid, so an empty uid leads to the offer to add the
            // book to the library.
            if (Global.currentBook.uid.length() == 0) {
                showAddToLibraryDialog();
            } else { // When the book was loaded from collections
                loadBookDefault();
            }
        }

    }

    @Override
    public void BooksInfoReloaded() {
        // An empty path means the book is gone, so the user is sent back to the library.
        if (Global.currentBook.path.length() != 0) {
            // Stop TTS if active
            if (Global.TextToSpeech.enabled == true) {
                Global.TextToSpeech.enabled = false;
                Global.TextToSpeech.speakIndex = 0; // Reset position in text
                Global.TextToSpeech.engine.stop();
            }

            // The new loader starts from the current pageset at the book's current character
            // offset.
            Global.pageLoader = new PageLoader(Global.currentBook.getCurrentPageset(), Book.OFFSET.CURRENT_CHAR_OFFSET, Global.currentBook.pagesets.get(Global.currentBook.currentPagesetIndex), Global.readerHtml);

            Global.pageLoader.LoadBookInView();
        } else {
            Global.ShowToast(R.string.book_not_found, Toast.LENGTH_SHORT);
            Global.LoadFragmentInView(Global.FRAGMENTS.MY_LIBRARY.getNumericType());
        }
    }

    @Override
    public void ePubInfoLoaded(ePub book) {
        // On an ERROR level the view is blanked and nothing else runs, so addPending stays set.
        if (Global.currentEPub.ErrorLevel(Global.errorLevel.ERROR)) {
            clearReaderView();
        } else {
            if (addPending) {
                addPending = false;
                addPubToCollection(book);
            }
            if (Global.currentBook.uid.length() != 0) {
                // The book's uid is stored in the activity's private preferences under
                // "lastBookUID".
                requireActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("lastBookUID", Global.currentBook.uid).apply();
            }
            reader.LoadBookInView();
            Global.titleBar.titleView.post(new Runnable() {
                @Override
                public void run() {
                    if (Global.currentBook.title.length() == 0) {
                        Global.titleBar.titleView.setText(Global.currentBook.metaTitle);
                    } else {
                        Global.titleBar.titleView.setText(Global.currentBook.title);
                    }
                }
            });
            Global.dataStore.LoadStatisticsInfo(this);
        }
    }

    @Override
    public void ePubCoverLoaded(ePub pub) {
        Global.bookCoverProgress.setCover(pub.coverImage.getImage());
    }

    // Returns true if all pagesets have been loaded
    boolean areAllPagesLoaded() {
        // A null or empty pageset list counts as not loaded. Each pageset also needs its loaded
        // flag and a charCount equal to its text length; for example, a charCount of 1200 against
        // 1150 characters of text returns false.
        if ((Global.currentBook.pagesets == null) || (Global.currentBook.pagesets.size() == 0)) {
            return false;
        } else {
            for (int i = 0; i < Global.currentBook.pagesets.size(); i++) {
                if ((Global.currentBook.pagesets.get(i).loaded == false) || (!(Global.currentBook.pagesets.get(i).charCount == Global.currentBook.pagesets.get(i).text().length()))) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void DataFilesLoaded() {

    }

    @Override
    public void SettingsInfoLoaded() {

    }

    @Override
    public void StatisticsInfoLoaded() {
        if (getView() == null) return;   // the reader was left before its statistics were loaded
        // A new tracker replaces any earlier one each time statistics finish loading.
        statistics = new ReadingStatisticsTracker(getActivity());
        statistics.start();
    }

    @Override
    public void AboutInfoLoaded() {

    }

    @Override
    public void SettingsInfoSaved() {

    }

    @Override
    public void BooksInfoSaved() {

    }

    @Override
    public void StatisticsInfoSaved() {

    }



    /**
     * Stops any ePub, page or book loader still loading, resets text-to-speech, locks the reading
     * drawer closed, zeroes the progress bar and restores the brightness.
     */
    void releaseReader() {
        Global.reading = false;
        statistics = null;
        if (Global.currentEPub != null) {
            if (Global.currentEPub.LOADING()) {
                Global.currentEPub.STOP();
            }
        }
        if (Global.pageLoader != null) {
            if (Global.pageLoader.LOADING()) {
                Global.pageLoader.STOP();
            }
        }
        if (reader != null) {
            if (reader.LOADING()) {
                reader.STOP();
            }
        }
        Global.TextToSpeech.enabled = false;
        Global.TextToSpeech.speakIndex = 0;
        Global.TextToSpeech.engine.stop();
        Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Global.readingMenuLayout); // Disable sliding drawer
        Global.progressView.setPercentage(0);

        BrightnessController.getInstance().resetScreenBrightness();
        // While the activity is recreating, both WebViews are kept and the bars stay hidden;
        // otherwise the views are blanked, their Global references are set to null and the bars
        // are shown again.
        if (!Global.recreating) {
            if (Global.webView != null) {
                Global.webView.setWebViewClient(null);
                Global.webView.loadUrl("about:blank");
                Global.webView = null;
            }
            if (Global.sipWebView != null) {
                Global.sipWebView.loadUrl("about:blank");
                Global.sipWebView = null;
            }
            Global.ShowActionAndStatusBar(Global.ShowActionAndStatusBar.NORMAL_MODE);
        }
    }
}
