/*
 * Shows a catalogue of free books from a remote store and downloads chosen books into the library.
 * onCreateView may start a pending book download, then always requests the store's version file.
 * onDownloadFinished is the single callback for version, list and book downloads. It chooses
 * between fetching a fresh list, reusing the parsed list cached in Global.FreeBooks.listXml,
 * reading the saved copy, or showing a no-data row. A finished book is opened as an ePub, and
 * ePubInfoLoaded then registers it in the collections document.
 */
package com.beldenix.ereader.fragments;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.io.ByteStreams;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.ePub;
import com.beldenix.ereader.adapter.FindOnInternetAdapter;
import com.beldenix.ereader.adapter.NoDataAdapter;
import com.beldenix.ereader.listItem.BookInfo;
import com.beldenix.ereader.games.GameServices;
import com.beldenix.ereader.sync.Sync;

import eLibrary.CoverLoader;
import eLibrary.DownloadFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class FreeBooksFragment extends Fragment implements DownloadFile.DownloadListener, ePub.EPubListener {

    /**
     * Rebuilt on every parse of the book list; the cover loader is bound to the adapter current at
     * that time.
     */
    private FindOnInternetAdapter adapter;

    /** progress bar **/
    private ProgressBar progressBar;

    /** the list of free books **/
    private List<BookInfo> books;

    /** the list shown on the screen **/
    private ListView listView;

    /**
     * Created together with the adapter and started only once the list is on screen; onDestroyView
     * stops it.
     */
    private CoverLoader worker;

    /**
     * Set when a book download completes; addCurrentBook reads its author, title and path once the
     * ePub reports its info.
     */
    ePub loadedBook;
    /**
     * Overwritten by the version request right after a book download starts, so it holds only the
     * most recently started download.
     */
    private DownloadFile downloadFile;

    /**
     * Does no work of its own besides posting a ListUpdateRunnable to the UI thread, where the
     * views may be touched.
     */
    private class ListUpdateThread extends Thread {
        final ProgressBar progressBar;
        final ListView listView;
        final ListAdapter adapter;
        final CoverLoader worker;

        ListUpdateThread(ProgressBar progressBar, ListView listView, ListAdapter adapter, CoverLoader worker) {
            this.progressBar = progressBar;
            this.listView = listView;
            this.adapter = adapter;
            this.worker = worker;
        }


        public void run() {
            try {
                Global.activity.runOnUiThread(new ListUpdateRunnable(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ListUpdateRunnable implements Runnable {
        /** the thread holding the views to update **/
        final ListUpdateThread thread;

        ListUpdateRunnable(ListUpdateThread thread) {
            this.thread = thread;
        }

        /**
         * shows the list and starts the worker
         **/
        @Override
        public void run() {
            // The check uses the find-on-internet page number. If another page is current, the
            // list is not shown and the cover loader is never started.
            if (Global.CurrentFragmentNb == Global.FRAGMENTS.FIND_ON_INTERNET.getNumericType()) {
                thread.progressBar.setVisibility(ProgressBar.GONE);
                thread.listView.setAdapter(thread.adapter);
                if (thread.worker != null)
                    thread.worker.start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_find_on_internet_free, container, false);
        listView = (ListView) v.findViewById(R.id.freeBooksListView);
        progressBar = (ProgressBar) v.findViewById(R.id.downloadingFreeProgressBar);
        // The pending DOWNLOAD action is consumed here, so recreating the view does not download
        // the book again. The target path is rebuilt from the same bookName when the download
        // finishes, so both places must derive it the same way.
        if (Global.FreeBooks.action == Global.Action.DOWNLOAD) {
            Global.FreeBooks.action = Global.Action.LIST;
            String bookLink = Global.app.download.directory + "/" + FindOnInternetAdapter.fileNameFromTitle(Global.FreeBooks.bookName) + ".epub";
            downloadFile = new DownloadFile(this, Global.FreeBooks.bookUrl, bookLink, false, DownloadFile.FILE_TYPE.BOOK, 0);
            downloadFile.start();
        } else {
            Global.ShowToast(R.string.loading_list_please_wait, Toast.LENGTH_SHORT);
        }
        // Runs in both branches, so the catalogue still loads while a book download is in
        // progress.
        downloadFile = new DownloadFile(this, Global.app.store.url + "version.txt?dl=1", null, true, DownloadFile.FILE_TYPE.VERSION, 0);
        downloadFile.start();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Stops cover loading so it does not keep running after the list's views are gone.
        if (worker != null) worker.stop();
        super.onDestroyView();
    }

    /**
     * Read the content of a file into a String
     *
     * @param path the location of the file
     * @return the content of the file
     **/
    private String readFileContent(String path) {
        // A path not already under the app's files directory is resolved against it. A missing
        // folder or file is created empty, so a missing list yields "" rather than an exception,
        // and callers treat "" as "no saved list". Any error also returns "". Bytes are decoded
        // with the platform default charset.
        InputStream is = null;
        String fileContent = "";
        String folder = "";
        if (!path.contains(Global.activity.getFilesDir().getPath()))
            folder = Global.activity.getFilesDir().getPath() + "/";

        try {
            // openFileInput rejects names containing a path separator, so nested paths are opened
            // with a FileInputStream on the full path instead.
            if (path.contains("/")) {//file is inside a subfolder
                String folderPath = path.substring(0, path.lastIndexOf("/"));
                //check folder exists
                File internal_file = new File(folder + folderPath);
                if (!internal_file.exists()) internal_file.mkdirs();
                //check file exists
                internal_file = new File(folder + path);
                if (!internal_file.exists()) internal_file.createNewFile();
                is = new FileInputStream(folder + path);
            } else {
                File internal_file = new File(folder + path);
                if (!internal_file.exists()) internal_file.createNewFile();
                is = Global.activity.openFileInput(path);
            }
            byte[] data = ByteStreams.toByteArray(is);
            fileContent = new String(data);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileContent;
    }

    /**
     * Adds the element as the last child of the first element whose ID attribute is 0, giving it a
     * random uid and the next sequential id. The number after the last colon of the last child's
     * id is incremented. For example, collection id "0" with last child "0:7" gives "0:8", and an
     * empty collection gives "0:0". A last id without a numeric suffix makes parseInt throw.
     */
    public static void addBookToCollection(Element newBook) {
        final Document document = Global.collections;

        String uid = UUID.randomUUID().toString();
        newBook.attr("uid", uid);

        Element lib = document.select("[ID=0]").first();
        Element lastBook = lib.children().last();

        String newBookId;

        if (lastBook != null) {
            String lastId = lastBook.attr("id");
            int lastBookNumber = Integer.parseInt(lastId.substring(lastId.lastIndexOf(":") + 1));
            newBookId = lib.attr("id") + ":" + (lastBookNumber + 1);
            newBook.attr("id", newBookId);
            lastBook.after(newBook);
        } else {
            newBookId = lib.attr("id") + ":" + 0;
            newBook.attr("id", newBookId);
            lib.appendChild(newBook);
        }
        // Saving and the toast happen only after the id and position are set; saving is called
        // with a null argument.
        Global.collections = document.ownerDocument();
        Global.dataStore.SaveCollectionsInfo(null);
        Global.ShowToast(R.string.book_added_to_library, Toast.LENGTH_LONG);
    }

    private void addCurrentBook() {
        // The path is the ePub's folder followed by its file name, so the library entry points at
        // the downloaded file.
        Element newBook = new Element(Tag.valueOf("book"), "");
        newBook.attr("author", loadedBook.author);
        newBook.attr("title", loadedBook.title);
        newBook.attr("path", loadedBook.folder + loadedBook.fileName);

        addBookToCollection(newBook);
    }

    /**
     * Runs on a background thread. Every entry must have all nine child elements with base64 text.
     * A missing one makes first() return null, and the resulting exception leaves the list unshown
     * with the spinner still visible.
     */
    private void parseBookList(Elements bookList) {
        try {
            //create a list of books from the xml passed
            books = new ArrayList<>();

            for (Element book : bookList) {
                String bookLink = decodeBase64(book.select("booklink").first().text());
                String bookTitle = decodeBase64(book.select("title").first().text());
                String bookAuthor = decodeBase64(book.select("author").first().text());
                String description = decodeBase64(book.select("description").first().text());
                String tags = decodeBase64(book.select("tags").first().text());
                String publisher = decodeBase64(book.select("publisher").first().text());
                String date = decodeBase64(book.select("date").first().text());
                String coverLink = decodeBase64(book.select("coverlink").first().text());
                String coverName = decodeBase64(book.select("covername").first().text());

                books.add(new BookInfo(bookLink, bookTitle, bookAuthor, description, tags,
                        publisher, date, coverLink, coverName));

            }
            // The adapter receives this fragment as well as the books.
            adapter = new FindOnInternetAdapter(Global.activity, this, books);
            worker = new CoverLoader(adapter);

            startListUpdate(listView, adapter, progressBar, worker);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the URL-safe alphabet, where '-' and '_' replace '+' and '/'. For example, "aGk="
     * decodes to "hi". Malformed input throws, and parseBookList catches it.
     */
    String decodeBase64(String text) {
        byte[] decoded = Base64.decode(text, Base64.URL_SAFE);
        return new String(decoded);
    }

    /**
     * Keeps the per-entry decoding and BookInfo construction off the calling thread.
     */
    void parseBookListAsync(final Elements bookList){
        new Thread(() -> parseBookList(bookList)).start();
    }

    void startListUpdate(ListView listView, ListAdapter adapter, ProgressBar progressBar, CoverLoader worker) {
        try {
            new ListUpdateThread(progressBar, listView, adapter, worker).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadFinished(DownloadFile.STATUS status, String result, DownloadFile.FILE_TYPE type, long version) {
        Element xml;
        String bookList;
        if (type == DownloadFile.FILE_TYPE.VERSION) {
            // Parsed before the status check, so the stored listVersion must always be a numeric
            // string.
            long localVersion = Long.parseLong(Global.app.store.state.listVersion);
            if (status == DownloadFile.STATUS.DOWNLOADED) {
                String[] versions = result.split("x");
                long webVersion = Long.parseLong(versions[0]);
                float appVersion = Float.parseFloat(versions[1]);
                if (localVersion < webVersion && appVersion <= Float.parseFloat("3.1")) {//load new list
                    // webVersion rides along as the version argument so the LIST branch can store
                    // it once the download succeeds.
                    downloadFile = new DownloadFile(this, Global.app.store.url + "list.xml?dl=1", Global.coversPath + "list.xml", true, DownloadFile.FILE_TYPE.LIST, webVersion);
                    downloadFile.start();
                } else {//use local list
                    xml = Global.FreeBooks.listXml;
                    if (xml == null) {
                        bookList = readFileContent(Global.coversPath + "list.xml");
                        if (bookList != null && bookList.length() != 0) {
                            Global.FreeBooks.listXml = Jsoup.parse(bookList, "UTF-8", Parser.xmlParser());
                            parseBookListAsync(Global.FreeBooks.listXml.select("free").first().children());
                        } else {//local list is missing: as when the server can't be reached
                            // Re-entered as a failed version check. With a nonzero local version,
                            // that path reads the file again, still finds nothing, and shows the
                            // no-data row.
                            onDownloadFinished(DownloadFile.STATUS.FAILED, "", type, version);
                        }
                    } else {
                        parseBookListAsync(xml.select("free").first().children());
                    }
                }
            } else if (status == DownloadFile.STATUS.FAILED) {
                // A local version of 0 means no list was ever saved, so there is nothing on disk
                // worth reading.
                if (localVersion != 0) {
                    xml = Global.FreeBooks.listXml;
                    if (xml == null) {
                        bookList = readFileContent(Global.coversPath + "list.xml");
                        if (bookList != null && bookList.length() != 0) {
                            Global.FreeBooks.listXml = Jsoup.parse(bookList, "UTF-8", Parser.xmlParser());
                            parseBookListAsync(Global.FreeBooks.listXml.select("free").first().children());
                        } else {//local list is also broken
                            Global.ShowToast(R.string.could_not_connect_to_server, Toast.LENGTH_LONG);
                            startListUpdate(listView, new NoDataAdapter(Global.activity, Global.activity.getString(R.string.no_data_available)), progressBar, null);
                        }
                    } else {
                        parseBookListAsync(xml.select("free").first().children());
                    }
                } else {//no data available
                    Global.ShowToast(R.string.could_not_connect_to_server, Toast.LENGTH_LONG);
                    startListUpdate(listView, new NoDataAdapter(Global.activity, Global.activity.getString(R.string.no_data_available)), progressBar, null);
                }
            }
        } else if (type == DownloadFile.FILE_TYPE.LIST) {
            if (status == DownloadFile.STATUS.DOWNLOADED) {
                // The new version is stored only after the list arrives. A failed list download
                // leaves the old number, so the next visit retries the fetch.
                Global.app.store.state.listVersion = Long.toString(version);
                Global.dataStore.SaveSettingsInfo(null);
                Global.FreeBooks.listXml = Jsoup.parse(result, "UTF-8", Parser.xmlParser());
                parseBookListAsync(Global.FreeBooks.listXml.select("free").first().children());

            } else if (status == DownloadFile.STATUS.FAILED) {//use the local list as when the version check fails
                // A failed list fetch falls back exactly like a failed version check, via the
                // cached or saved list or the no-data row.
                onDownloadFinished(status, "", DownloadFile.FILE_TYPE.VERSION, version);
            }
        } else if (type == DownloadFile.FILE_TYPE.BOOK) {
            if (status == DownloadFile.STATUS.DOWNLOADED) {
                // The path rebuilt here must match the one passed to DownloadFile in onCreateView,
                // or the ePub would be opened from the wrong file.
                Global.FreeBooks.action = Global.Action.LIST;
                String bookLink = Global.app.download.directory + "/" + FindOnInternetAdapter.fileNameFromTitle(Global.FreeBooks.bookName) + ".epub";
                loadedBook = new ePub(this, bookLink, Sync.PATH_TYPE.LOCAL);
                // Loading is asynchronous. The book is added to the library only when
                // ePubInfoLoaded fires, not here.
                loadedBook.LoadBook(ePub.LOAD_OPTIONS.SHORT);
                GameServices.unlockAchievement(Global.activity.getString(R.string.achievement_in_app_book_download),0);
            } else if (status == DownloadFile.STATUS.FAILED) {
                Global.ShowToast(R.string.book_could_not_be_downloaded, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void ePubCoverLoaded(ePub loadedBook) {}

    @Override
    public void ePubInfoLoaded(ePub loadedBook) {
        // If adding fails, the error is printed. The downloaded file stays on disk but does not
        // appear in the library.
        try {
            addCurrentBook();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
