package com.beldenix.ereader;

import android.webkit.JavascriptInterface;

/**
 * Methods here are exposed to page script under the name "Android".
 */
public class WebViewBridge {

	BookLoader loader;
	private int pageSetIndex;
	public int pageSetCount;
	public WebViewBridge(BookLoader l){loader = l;}

	@JavascriptInterface
    public void ErrorLog(String desc, int status, int lineNumber, boolean eof, int type){
        Global.ShowToast(R.string.book_could_not_be_loaded, android.widget.Toast.LENGTH_SHORT);
    }
	@JavascriptInterface
    public void LoadCurrentPageSet(){
        loader.LoadCurrentPageSet();
    }
    // Store the page number of the bookmark with the given char offset.
	@JavascriptInterface
	public void UpdateBookmarkPage(int charOffset, int page) {
		for (int i = 0; i <  Global.currentBook.bookmarks.size(); i++){
			if ( Global.currentBook.bookmarks.get(i).charOffset == charOffset){
				Global.currentBook.bookmarks.get(i).pageNumber = Integer.toString(page);
			}
		}
	}
	// Called once a pageset has been laid out; moves the overflowing text to the next pageset.
	@JavascriptInterface
    public void UpdatePageSetLength(String text, int overlapSize, String hash, int idx, int length, int newWordsPerPage){
		// idx must be a valid index. Start values chain from the previous pageset, so pagesets
		// must be reported in order.
		PageSet s = Global.currentBook.pagesets.get(idx);
		PageSet previous = idx>0 ? Global.currentBook.pagesets.get(idx - 1) : null;
		PageSet next = (idx != Global.currentBook.pagesets.size()-1) ? Global.currentBook.pagesets.get(idx+1) : null;

		if (idx == 0){ s.startPage = 0;s.startChar = 0;}
		else {
			// For example, a previous startPage of 10 with a pageCount of 12 gives 22.
			s.startPage =  previous.startPage + previous.pageCount;
			s.startChar =  previous.startChar + previous.charCount;
		}
		// save this page set's hash
		s.hash = hash;
		if (idx != Global.currentBook.pagesets.size()-1){

			// The last overlapSize characters up to charCount move to the front of the next
			// pageset. For example, a charCount of 5000 with an overlap of 300 keeps 4700
			// characters. substring throws if overlapSize or charCount is outside the text.
			String keptText = s.text().substring(0 , s.charCount - overlapSize);
			String nextText = s.text().substring(s.charCount - overlapSize)
					+ next.text();

			s.text(keptText);
			next.text(nextText);

			s.pageCount = length;
		}else {
			s.pageCount = length + 1;
		}
		s.loaded = true;
		// update book's words per page property
		Global.currentBook.wordsPerPage = Integer.toString(newWordsPerPage);
		pageSetIndex = idx;
		// pageSetIndex is read later on the UI thread by setPercentage.
		this.setPercentage();
    }

    public void setPercentage(){
        try{
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try{
                        // The reason for "runOnUiThread" is that only the original thread that created a view hierarchy can touch its views
                        Global.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (Global.showProgress) {
									Global.progressView.setPercentage( pageSetIndex, pageSetCount,2,3);
									if (Global.bookCoverProgress != null)
										Global.bookCoverProgress.setProgress( pageSetIndex, pageSetCount,2,3);
								}
							}
						});
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            thread.start();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
}
