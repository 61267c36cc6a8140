/*
 * Loads an EPUB archive on a background thread. It finds the package document through
 * META-INF/container.xml, reads title, author and Dublin Core metadata, and decodes a down-sampled
 * cover. It then walks the spine, turning each content page into plain text with page-break and
 * drop-cap markers. The joined text is cut into PageSet chunks, or poured into the existing chunks
 * of Global.currentBook by their stored character counts. Results go to Global.currentBook and the
 * listener, and failures are collected in errors. The zip is open only during doInBackground, so
 * the archive readers must run inside it.
 */
package com.beldenix.ereader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import app.text.PlainTextExtractor;

import com.beldenix.ereader.adapter.FindOnInternetAdapter;
import com.beldenix.ereader.sync.Sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ePub extends AsyncTask<String, Integer, Void> {
    private String basePath;
    private ArrayList<String> pageHrefs;

    private Document document;
    public String folder;
    public String fileName;
    public String title;
    public String author;
    public ArrayList<String> subjects;
    public String description;
    public String publisher;
    public String date;
    Sync.PATH_TYPE pathType;
    private int progressTotal = 100;
    /**
     * Target characters per PageSet, picked by ChunkSizeSelector; a chunk ends at the first space
     * at or after this offset, so chunks run slightly longer.
     */
    private int[] chunkSizes = {5000, 10000, 20000};

    /**
     * Set by STOP on another thread and read by the worker, hence volatile; the loops and
     * onProgressUpdate check it.
     */
    private volatile boolean stopRequested = false;
    private boolean loading = false;
    /**
     * Snapshot of Global.currentBook.pagesetsUpdated() taken at construction; it selects which
     * progress call onProgressUpdate makes.
     */
    private boolean pageSetsUpdated;
    ArrayList<LoadError> errors;
    public EPubListener listener;

    ChunkSizeSelector chunkSizeSelector;

    /**
     * Holds the headings of the most recently extracted page only; extractPageText replaces the
     * list for each page that has headings.
     */
    ArrayList<HeadingSection> headings;

    /**
     * Opened at the start of doInBackground and closed at its end; GetFileFromEPub and
     * GetImageFromEPub read from it.
     */
    private ZipFile zipFile;

    public ePub(EPubListener _listener, String path, Sync.PATH_TYPE _pathtype){
        this(_listener, path, _pathtype, Global.app.screen.width / 3, Global.app.screen.height / 4);
    }

    public ePub(EPubListener _listener, String path, Sync.PATH_TYPE _pathType, int coverWidth, int coverHeight){
        pathType = _pathType;
        File myFile = new File(path);
        // Kept with a trailing slash so folder + fileName forms the full path again.
        folder = myFile.getParent() + "/";
        fileName = myFile.getName();
        listener = _listener;
        stopRequested = false;
        errors = new ArrayList<>();
        chunkSizeSelector = new ChunkSizeSelector();
        pageSetsUpdated = Global.currentBook.pagesetsUpdated();
        coverImage = new CoverImage();
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params){
        loading = true;

        List<String> opts = Arrays.asList(params);

        File myFile = new File(folder + fileName);
        // Goes on if the file is local or the synchronizer reports it under /BOOKS/; for a DROPBOX
        // path the copy is fetched below.
        if(!myFile.exists() && (Global.synchronizer == null || !Global.synchronizer.fileExists("/BOOKS/" + myFile.getName()))){
            String message = Global.activity.getResources().getString(R.string.book_not_found);
            Global.ShowToast(message);
            errors.add(new LoadError(new FileNotFoundException(), R.string.book_not_found, "ePub:doInBackground()", Global.errorLevel.ERROR));
            loading = false;
            return null;
        }

        try {
               // For DROPBOX the book is downloaded first and opened from the local dropbox/
               // folder; for any other path type nothing is opened here.
               if(pathType == Sync.PATH_TYPE.LOCAL){
                   zipFile = new ZipFile(folder + fileName);
               } else if(pathType == Sync.PATH_TYPE.DROPBOX){
                   Global.synchronizer.downloadBookLocally(fileName);
                   zipFile = new ZipFile(Global.myLibraryPath + "dropbox/" + fileName);
               }

            // COVER wins when both COVER and SHORT are given; a progress total of 1 makes the bar
            // go from 0 straight to full.
            if(opts.contains(LOAD_OPTIONS.SHORT.toString()) || opts.contains(LOAD_OPTIONS.COVER.toString())){    //Load book info or cover only
                progressTotal = 1;
                publishProgress(0);
                if(opts.contains(LOAD_OPTIONS.COVER.toString())){
                    loadCover(Global.app.screen.width / 3, Global.app.screen.height / 4);
                }
                else if(opts.contains(LOAD_OPTIONS.SHORT.toString())){
                    loadBookInfo();
                }
                publishProgress(progressTotal);
            }
            else{
                // The order matters: loadCover and loadBookInfo set document and basePath, which
                // loadMetadata and loadBookChapters read, and loadMetadata looks for a cover again
                // only if loadCover found none.
                coverImage.image = loadCover(Global.app.screen.width, Global.app.screen.height);
                loadBookInfo();
                loadMetadata();
                loadBookChapters();

                // Moves the book into the shared library folder under a name built from its title,
                // then points folder, fileName and Global.currentBook.path at the copy.
                if(opts.contains(LOAD_OPTIONS.SAVE_IN_MY_LIBRARY.toString())){
                    File source = new File(folder + fileName);
                    String destPath = Global.myLibraryPath + "shared/" + FindOnInternetAdapter.fileNameFromTitle(title) + ".epub";
                    File dest = new File(destPath);
                    copyFile(source, dest);
                    source.delete();
                    folder = dest.getParent() + "/";
                    fileName = dest.getName();
                    Global.currentBook.path = folder + fileName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errors.add(new LoadError(e, R.string.book_could_not_be_loaded, "ePub:doInBackground()", Global.errorLevel.ERROR));
        }

        // Any ERROR entry, including those the inner loaders record before rethrowing, shows the
        // long toast; WARNING entries do not.
        if(ErrorLevel(Global.errorLevel.ERROR)) {
            Global.ShowToast(R.string.book_could_not_be_loaded, Toast.LENGTH_LONG);
        }
        // Reached on both the normal path and after a caught exception, so the archive is closed
        // either way.
        try { if(zipFile != null) zipFile.close(); } catch (IOException e) { e.printStackTrace(); }

        loading = false;
        return null;
    }

    @Override
    protected void onPostExecute(Void v){
        // After Clear the listener is null, so a stopped load reports nothing.
        if(listener != null)
            listener.ePubInfoLoaded(this);
        super.onPostExecute(v);
    }

    void loadMetadata(){
        PlainTextExtractor extractor = new PlainTextExtractor();

        // The dc| selectors use Jsoup's namespace syntax; a missing element leaves its field
        // unchanged, null on a fresh instance.
        Elements subjectElements = document.select("dc|subject");
        if(subjectElements != null && subjectElements.size() != 0){
            subjects = new ArrayList<>();
            for(int i = 0; i < subjectElements.size(); i++)
                subjects.add(subjectElements.get(i).text());
        }

        Elements dateElement = document.select("dc|date");
        if(dateElement != null && dateElement.size() != 0){
            date = dateElement.first().text();

            // A timestamp shaped YYYY-MM-DDThh:mm:ss keeps only its date part, rewritten as
            // YYYY/MM/DD.
            if(date.contains("T"))
                date = date.split("T")[0].replace("-", "/");
        }

        Elements descElements = document.select("dc|description");
        if(descElements != null && descElements.size() != 0){
            // text() unescapes entities, so markup stored escaped inside dc:description becomes
            // real elements here; wrapping them in a div lets the extractor flatten them to plain
            // text.
            Element html = Jsoup.parse(descElements.text(), "utf-8", Parser.xmlParser());
            Element el = new Element(Tag.valueOf("div"), "");
            el.html(html.html());
            description = extractor.getPlainText(el).trim();
        }

        Elements pubElement = document.select("dc|publisher");
        if(pubElement != null && pubElement.size() != 0){
            publisher = pubElement.first().text();
        }

        Elements coverMeta = document.select("meta[name=cover]");
        // Falls back to the manifest cover only when nothing was decoded earlier, resolving its
        // href against basePath.
        if(coverImage.image == null && coverMeta != null && coverMeta.size() != 0) {
            String src = coverMeta.first().attr("content");
            Elements coverSrcElement = document.select("item[id=" + src + "]");
            if(coverSrcElement != null && coverSrcElement.size() != 0){
                String imageSrcPath = coverSrcElement.first().attr("href");
                coverImage.image = this.GetImageFromEPub(basePath + (basePath.length() == 0 ? "" : "/") + imageSrcPath);
            }
        }

        // Copies what was read onto Global.currentBook, including nulls for elements the book
        // lacks.
        Book book = Global.currentBook;
        book.cover = coverImage.image;
        book.author = author;
        book.metaTitle = title;
        book.description = description;
        book.publisher = publisher;
        book.issueDate = date;
        book.subjects = subjects;
    }

    void loadBookChapters() throws Exception {
        try {
            publishProgress(0);

            loadPageHrefs();
            // One step per spine page plus a final step for chunking, so progress reaches the
            // total only once the page sets exist.
            progressTotal = pageHrefs.size() + 1;

            int count = 0;
            String chapterText = "";
            for (int i = 0; i < pageHrefs.size(); i++) {
                if (stopRequested) {
                    publishProgress(progressTotal);
                    Clear();
                    return;
                }

                // Spine hrefs are relative to the package document's folder: basePath OEBPS and
                // href ch1.xhtml give OEBPS/ch1.xhtml.
                String url = basePath + (basePath.length() != 0 ? "/" : "") + pageHrefs.get(i);
                String text = extractPageText(url);
                chapterText += text;
                publishProgress(++count);
            }

            // Turns the full-width ideographic space into a plain space and puts a space after
            // several CJK punctuation marks, giving the space-based chunking below places to
            // split.
            chapterText = chapterText.replaceAll("\u3000", " ");
            chapterText = chapterText.replaceAll("\uff0e", "\uff0e ");
            chapterText = chapterText.replaceAll("\u3002", "\u3002 ");
            chapterText = chapterText.replaceAll("\uff0c", "\uff0c ");
            chapterText = chapterText.replaceAll("\u3001", "\u3001 ");

            chapterText = chapterText.replaceAll("\\\\", "");

            // Drops carriage returns and turns each line feed into a br tag preceded by a space,
            // so every line break is also a split point.
            chapterText = chapterText.replaceAll("" + (char) 13, "");
            chapterText = chapterText.replaceAll("" + (char) 10, "<br>");
            chapterText = chapterText.replaceAll("<br>", " <br>");

            pageHrefs.clear();

            // Chunks anew only when the book has no stored page sets; otherwise the stored
            // charCount values are reused so pages keep their places.
            if(Global.currentBook.pagesets == null || Global.currentBook.pagesets.size() == 0){
                ArrayList<PageSet> pageSets = new ArrayList<>();

                int charIndex = 0;
                int pageId = 0;
                boolean inProgress = true;
                while(inProgress) {
                    if (stopRequested) {
                        publishProgress(progressTotal);
                        Clear();
                        return;
                    }

                    PageSet pageSet = new PageSet();

                    // With a 5000 chunk and 12000 chars: from offset 0 the split is the first
                    // space at or after 5000, say 5003; the next is at or after 10003; from 15003
                    // the test fails and the rest becomes the last set. Each split space opens the
                    // next set.
                    if (charIndex + (chunkSizes[chunkSizeSelector.getChunkSizeIndex()]) < chapterText.length() - 1) {
                        int nextSpaceIndex = chapterText.indexOf(" ", charIndex + (chunkSizes[chunkSizeSelector.getChunkSizeIndex()]));
                        if (nextSpaceIndex == -1) {
                            // no space left to split at: the rest becomes the last page set
                            pageSet.text(chapterText.substring(charIndex, chapterText.length()));
                            inProgress = false;
                        } else {
                            pageSet.text(chapterText.substring(charIndex, nextSpaceIndex));
                            charIndex = nextSpaceIndex;
                        }
                    } else {
                        pageSet.text(chapterText.substring(charIndex, chapterText.length()));
                        inProgress = false;
                    }
                    pageSet.wrapped = false;
                    // Page set numbers run consecutively from 0 in text order.
                    pageSet.number = pageId;
                    pageId++;
                    pageSets.add(pageSet);
                }
                Global.currentBook.pagesets = pageSets;
            }
            else{
                // Expects the stored charCount values to add up to no more than the text length;
                // otherwise substring throws and the load is recorded as failed.
                int charIndex = 0;
                for(int i = 0; i < Global.currentBook.pagesets.size(); i++){
                    if(stopRequested){
                        publishProgress(progressTotal);
                        Clear();
                        return;
                    }
                    Global.currentBook.pagesets.get(i).text(chapterText.substring(charIndex, charIndex + Global.currentBook.pagesets.get(i).charCount));
                    charIndex += Global.currentBook.pagesets.get(i).charCount;
                }
            }

            publishProgress(progressTotal);

        } catch (Exception e) {
            e.printStackTrace();
            errors.add(new LoadError(e, R.string.book_could_not_be_loaded, "ePub:LoadBookChapters()", Global.errorLevel.ERROR));
            throw e;
        }
    }

    public boolean LOADING(){
        return loading;
    }

    /**
     * Passes enum names because doInBackground matches options by toString; as an AsyncTask, an
     * instance can be executed only once.
     */
    public void LoadBook(LOAD_OPTIONS... options){
        String[] param = new String[options.length];
        for(int i = 0; i < options.length; i++)
            param[i] = options[i].toString();

        this.execute(param);
    }

    /**
     * With no options the full load runs.
     */
    public void LoadBook(){
        this.execute();
    }

    /**
     * The worker sees the flag at its next check, sends a full progress value and calls Clear.
     */
    public void STOP(){
        stopRequested = true;
    }

    /**
     * Resets the loader to empty values; coverImage stays null until loadCover builds a new one.
     */
    public void Clear(){
        folder = "";
        fileName = "";
        title = "";
        author = "";
        listener = null;
        zipFile = null;
        document = null;
        basePath = null;
        loading = false;

        if(pageHrefs != null)
            pageHrefs.clear();

        subjects = new ArrayList<>();
        description = "";
        author = "";
        title = "";
        publisher = "";
        date = "";
        coverImage = null;
        pageSetsUpdated = false;
    }

    /**
     * Resolves the package document from container.xml and reads the first dc:title and dc:creator
     * into title and author, using the empty string when either is absent.
     */
    public void loadBookInfo() throws Exception {
        try {
            Document doc = Jsoup.parse(GetFileFromEPub("META-INF/container.xml"), "UTF-8", Parser.xmlParser());
            // If the container root has a prefix, such as ns:container, the selector becomes
            // ns|rootfile so the namespaced element still matches.
            String tagName = doc.select(":root").first().tagName();
            String[] qualifiedName = tagName.split(":");
            tagName = (qualifiedName.length == 2 ? qualifiedName[0] + "|" : "") + "rootfile";
            Element container = doc.select(tagName).first();
            // basePath is the package document's folder: OEBPS/content.opf gives OEBPS, a
            // root-level content.opf gives the empty string.
            if(container.attr("full-path").lastIndexOf("/") != -1)
                basePath = container.attr("full-path").substring(0, container.attr("full-path").lastIndexOf("/"));
            else
                basePath = "";
            document = Jsoup.parse(GetFileFromEPub(container.attr("full-path")), "UTF-8", Parser.xmlParser());
            if(document.select("dc|title").size() != 0)
                title = document.select("dc|title").first().text();
            else
                title = "";

            if(document.select("dc|creator").size() != 0)
                author = document.select("dc|creator").first().text();
            else
                author = "";

        } catch (Exception e) {
            e.printStackTrace();
            errors.add(new LoadError(e, R.string.book_could_not_be_loaded, "ePub:LoadBookInfo()", Global.errorLevel.ERROR));
            throw e;
        }
    }

    /**
     * Copies in 1 KB blocks; in the finally block the output is closed before the input, each only
     * if it was opened.
     */
    private void copyFile(File src, File dst) throws IOException {
        if(!src.exists())
            throw new FileNotFoundException();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (out != null)
                out.close();

            if( in != null)
                in.close();
        }
    }

    /**
     * Maps each spine itemref, in reading order, to the href of the manifest item with the same
     * id.
     */
    private void loadPageHrefs() throws Exception {
        try{
            Element spine = document.select("spine").first();
            Elements pages = spine.children();

            pageHrefs = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                if(stopRequested){
                    publishProgress(progressTotal);
                    Clear();
                    return;
                }

                Element el = document.select("item[id=" + pages.get(i).attr("idref") + "]").first();
                String bookPageUrl = el.attr("href");
                pageHrefs.add(bookPageUrl);
            }

        } catch(Exception e){
            e.printStackTrace();
            errors.add(new LoadError(e, R.string.book_could_not_be_loaded, "ePub:LoadHtmlPages()", Global.errorLevel.ERROR));
            throw e;
        }
    }

    /**
     * Returns one spine page as plain text. It puts {end-page} before the first heading and before
     * any heading that follows a section over 8000 characters, and {dp} after the heading that
     * opens such a section. The {dp} markers then become drop caps, and {end-page} becomes an
     * end-page tag.
     */
    String extractPageText(String htmlPageUrl){
        PlainTextExtractor extractor = new PlainTextExtractor();

        String html = GetFileFromEPub(htmlPageUrl);
        Document pageDoc = Jsoup.parse(html, "utf-8", Parser.xmlParser());

        // Positions in this list of body descendants, in document order, measure how much text
        // lies between headings.
        Elements allPageElements = pageDoc.body().select("*");
        ArrayList<Element> headingsOnPage = pageDoc.select("h0, h1, h2, h3, h4, h5, h6");

        if(headingsOnPage != null && headingsOnPage.size() != 0){
            headings = new ArrayList<>();
            for(int i = 0; i < headingsOnPage.size(); i++){
                HeadingSection section = new HeadingSection();
                section.element = headingsOnPage.get(i);
                section.index = allPageElements.indexOf(headingsOnPage.get(i));
                headings.add(section);
            }

            Element elDivider = new Element(Tag.valueOf("div"), "");
            elDivider.text("{end-page}");
            headings.get(0).element.before(elDivider);
            // With one heading, its section runs from the heading to the last element in the body.
            if(headings.size() == 1){
                int numberOfCharsBetween = countCharsBetween(allPageElements, headings.get(0).index, allPageElements.size() - 1);
                if(numberOfCharsBetween > 8000){
                    Element p = new Element(Tag.valueOf("div"), "");
                    p.text("{dp}");
                    headings.get(0).element.after(p);
                }
            }
            else{
                for(int i = 0; i < headings.size() - 1; i++){
                    // For headings at positions 3 and 40, this sums the text of elements 4 through
                    // 39.
                    int numberOfCharsBetween = countCharsBetween(allPageElements, headings.get(i).index, headings.get(i+1).index);
                    if(numberOfCharsBetween > 8000){ //Long section: drop cap after this heading, page break before the next one
                        Element p = new Element(Tag.valueOf("div"), "");
                        p.text("{dp}");
                        headings.get(i).element.after(p);

                        Element elDivider2 = new Element(Tag.valueOf("div"), "");
                        elDivider2.text("{end-page}");
                        headings.get(i + 1).element.before(elDivider2);
                    }
                }
            }
        }

        String pageText = extractor.getPlainText(pageDoc.body());

        if(pageText.contains("{dp}")){
            String[] parts = pageText.split("\\{dp\\}");

            for(int i = 1; i < parts.length; i++){   //skipping first part, it'll never contain a dropcap
                for(int j = 0; j < parts[i].length(); j++){
                    char c = parts[i].charAt(j);
                    // Wraps the first ASCII letter in dropcap tags; digits, punctuation or spaces
                    // before it stay in front, and a part with no ASCII letter is left as is.
                    if((c >= 65 && c <= 90) || (c >= 97 && c <= 122)){
                        if(j != 0)
                            parts[i] = parts[i].substring(0, j) + "<dropcap>" + parts[i].charAt(j) + "</dropcap>" + parts[i].substring(j+1);
                        else
                            parts[i] = "<dropcap>" + parts[i].charAt(0) + "</dropcap>" + parts[i].substring(1);
                        break;
                    }
                }
            }

            // Joining the parts drops the {dp} markers themselves.
            StringBuilder builder = new StringBuilder();
            for(String s : parts){
                builder.append(s);
            }
            pageText = builder + "";
        }

        // The spaces around the tag keep it a separate token for the space-based chunking.
        pageText = pageText.replaceAll("\\{end-page\\}", " <end-page></end-page> ");

        return pageText;
    }

    /**
     * Sums the text lengths of the elements strictly between the two positions, both ends
     * excluded; adjacent positions give 0.
     */
    int countCharsBetween(Elements els, int idx1, int idx2){
        int totalChars = 0;
        for(int i = idx1 + 1; i < idx2; i++){
            totalChars += els.get(i).text().length();
        }
        return totalChars;
    }

    /**
     * Rebuilds coverImage with the requested size, which GetImageFromEPub uses as its
     * down-sampling target, then resolves the package document as loadBookInfo does. It decodes
     * the item named by the cover meta tag and returns null when there is none. It also sets
     * document and basePath, which the later loaders read.
     */
    Bitmap loadCover(int coverWidth, int coverHeight) throws Exception {
        coverImage = new CoverImage(coverWidth, coverHeight);
        try{
            Document doc = Jsoup.parse(GetFileFromEPub("META-INF/container.xml"), "UTF-8", Parser.xmlParser());
            String tagName = doc.select(":root").first().tagName();
            String[] qualifiedName = tagName.split(":");
            tagName = (qualifiedName.length == 2 ? qualifiedName[0] + "|" : "") + "rootfile";
            Element container = doc.select(tagName).first();
            if(container.attr("full-path").lastIndexOf("/") != -1)
                basePath = container.attr("full-path").substring(0, container.attr("full-path").lastIndexOf("/"));
            else
                basePath = "";

            document = Jsoup.parse(GetFileFromEPub(container.attr("full-path")), "UTF-8", Parser.xmlParser());

            Elements coverMeta = document.select("meta[name=cover]");
            if(coverMeta != null && coverMeta.size() != 0) {
                String src = coverMeta.first().attr("content");
                Elements coverSrcElement = document.select("item[id=" + src + "]");
                if(coverSrcElement != null && coverSrcElement.size() != 0){
                    String imageSrcPath = coverSrcElement.first().attr("href");
                    coverImage.image = GetImageFromEPub(basePath + (basePath.length() == 0 ? "" : "/") + imageSrcPath);
                    if(listener != null)
                        listener.ePubCoverLoaded(this);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            errors.add(new LoadError(e, R.string.book_cover_could_not_be_loaded, "ePub:loadBookCover()", Global.errorLevel.ERROR));
            throw e;
        }

        return coverImage.image;
    }

    /**
     * Returns an archive entry as text, or the empty string when the entry is missing or cannot be
     * read; read failures are recorded only as WARNING.
     */
    public String GetFileFromEPub(String filePath){
        filePath = filePath.replace("\\", "/");
        ZipEntry entry = zipFile.getEntry(filePath);
        String fileString = "";

        if(entry != null) {
            try (InputStream inputStream = zipFile.getInputStream(entry);
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                // The buffer is sized from the entry's declared size; the loop stops once it is
                // full or the stream ends, and only the chars read are kept.
                char[] c = new char[(int)entry.getSize()];
                int length = 0, read;
                while (length < c.length && (read = inputStreamReader.read(c, length, c.length - length)) != -1)
                    length += read;
                fileString = new String(c, 0, length);
                // Strips every character that is neither printable nor whitespace, using Unicode
                // character classes.
                fileString = fileString.replaceAll("(?U)[^\\p{Print}\\s]", "");
            } catch (Exception e) {
                e.printStackTrace();
                errors.add(new LoadError(e, R.string.book_could_not_be_loaded, "ePub:GetFileFromEPub()", Global.errorLevel.WARNING));
                return "";
            }
        }

        return fileString;
    }

    /**
     * For a 2000x3000 image and a 360x480 target, the halves are 1000 and 1500; the size doubles
     * to 2 (1500 > 480, 1000 > 360), then to 4 (750 > 480, 500 > 360), and stops because 375 is
     * not above 480, returning 4. An image already within the target returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of two that keeps both halved dimensions above the requested size
            while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    public Bitmap GetImageFromEPub(String filePath){
        filePath = filePath.replace("\\", "/");
        ZipEntry imageEntry = zipFile.getEntry(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap image = null;

        if(imageEntry != null) {
            try {
                InputStream stream = zipFile.getInputStream(imageEntry);

                // This first pass reads only the dimensions; it uses up the stream, so the real
                // decode below opens a fresh one.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);

                // The target is the size held by coverImage, set by the constructor or by
                // loadCover.
                options.inSampleSize = calculateInSampleSize(options, coverImage.width, coverImage.height);

                options.inJustDecodeBounds = false;

                image = BitmapFactory.decodeStream(zipFile.getInputStream(imageEntry), null, options);

            } catch (Exception e) {
                e.printStackTrace();
                errors.add(new LoadError(e, R.string.book_could_not_be_loaded, "ePub:GetImageFromEPub()", Global.errorLevel.WARNING));
            }
        }

        return image;
    }

    /**
     * True when at least one recorded error has exactly this level.
     */
    public boolean ErrorLevel(Global.errorLevel level){
        if(errors == null || errors.size() == 0)
            return false;

        for(int i = 0; i < errors.size(); i++){
            if(level == errors.get(i).level)
                return true;
        }
        return false;
    }

    /**
     * Maps Global.tabletSize -1, 7 and 10 to chunk indexes 0, 1 and 2, that is 5000, 10000 and
     * 20000 characters, and keeps the index once it has been mapped.
     */
    private class ChunkSizeSelector {

        private int chunkSizeIndex = -1;

        public ChunkSizeSelector(){
        }

        int getChunkSizeIndex(){
            if(chunkSizeIndex == -1){
                if(Global.tabletSize == -1)
                    chunkSizeIndex = 0;
                else if(Global.tabletSize == 7)
                    chunkSizeIndex = 1;
                else if(Global.tabletSize == 10)
                    chunkSizeIndex = 2;
            }
            return chunkSizeIndex;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... val) {
        super.onProgressUpdate(val);

        if(stopRequested)
            return;
        if(Global.progressView == null)
            return;
        // A value of 0 resets the bar even when showProgress is off.
        if(val[0] == 0)
            Global.progressView.setPercentage(0f);
        else if(Global.showProgress) {
            if(!pageSetsUpdated) {
                Global.progressView.setPercentage(val[0], progressTotal, 0, 3);
            }
            else
                Global.progressView.setPercentage((val[0] * 100) / progressTotal);

            if(Global.bookCoverProgress != null){
                if(!pageSetsUpdated) {
                    Global.bookCoverProgress.setProgress(val[0], progressTotal, 0, 3);
                }
                else
                    Global.bookCoverProgress.setProgress((val[0] * 100) / progressTotal);
            }
        }
    }

    /**
     * Target size for the cover decode plus the decoded bitmap; the no-argument form uses a third
     * of the screen width and a quarter of its height.
     */
    public class CoverImage{
        int width;
        int height;
        Bitmap image;

        public Bitmap getImage() {
            return image;
        }

        CoverImage(){
            width = Global.app.screen.width / 3;
            height = Global.app.screen.height / 4;
        }

        CoverImage(int _width, int _height){
            width = _width;
            height = _height;
        }
    }

    public CoverImage coverImage;

    public enum LOAD_OPTIONS{
        SHORT, COVER, SAVE_IN_MY_LIBRARY
    }

    public interface EPubListener{
        void ePubInfoLoaded(ePub epub);
        void ePubCoverLoaded(ePub epub);
    }
}
