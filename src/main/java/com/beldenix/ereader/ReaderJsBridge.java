package com.beldenix.ereader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.drawerlayout.widget.DrawerLayout;

import com.beldenix.ereader.games.GameServices;
import com.beldenix.ereader.managers.HighlightFilter;

import java.util.Timer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class ReaderJsBridge {

    /* Variables */
    Timer timer;
    HideActionBarTask hideTask;
    Context context;
    FrameLayout selectedLayout = null;
    private boolean highlightDialogOpen = false;

    /* Constructor */
    public ReaderJsBridge(Context context) {
        this.context = context;
    }

    /**
     * Converts an Android color string to an HTML color string.
     * @param color - (String) Android color string.
     * @return HTML color string.
     */
    public static String androidColorToHtmlColor(String color) {
        // Drops "#" and the two alpha digits of an "#AARRGGBB" color string: "#ff112233" becomes
        // "#112233". The input must hold at least three characters.
        return "#" + color.substring(3);
    }

    // Javascript Methods

    /**
     * Displays the action- and statusbars.
     */
    @JavascriptInterface
    public void ShowActionBar() {
        Global.ShowActionAndStatusBar(Global.ShowActionAndStatusBar.READING_MODE);
        // Cancelling the previous timer restarts the 3000 ms hide countdown, so only the latest
        // call hides the bars.
        if (timer != null) timer.cancel();
        timer = new Timer();
        hideTask = new HideActionBarTask();
        timer.schedule(hideTask, 3000);
    }

    /**
     * Hides the action- and statusbars.
     */
    @JavascriptInterface
    public void HideActionBar() {
        Global.HideActionAndStatusBar();
    }

    /**
     * The drawer is only opened when its current Fragment is the
     * Read-Fragment. Depending on the current night mode state, the drawer
     * items need to be set accordingly.
     */
    @JavascriptInterface
    public void ShowActionDrawer() {
        try {
            Thread openActionDrawerThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The Read-fragment check runs on the UI thread, so the drawer opens only
                        // if Read is current when this runs.
                        Global.activity.runOnUiThread(() -> {
                            if (Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType()) {
                                if (Global.nightMode) {
                                    // Drawer items are looked up by the enum's numeric position.
                                    // NIGHT_MODE info is only set in night mode.
                                    Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.NIGHT_MODE.getNumericType()).setInfo(Global.activity.getResources().getString(R.string.on));
                                    Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_COLOR.getNumericType()).setInfo(String.valueOf(Global.app.page.text.fontColor.night));
                                } else {
                                    Global.actionDrawerAdapter.getItem(Global.ActionDrawerItems.FONT_COLOR.getNumericType()).setInfo(String.valueOf(Global.app.page.text.fontColor.day));
                                }
                                Global.RefreshActionDrawer();

                                // Unlock drawer and open it
                                Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Global.readingMenuLayout);
                                Global.drawerLayout.openDrawer(Global.readingMenuLayout);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            openActionDrawerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the drawer is actually shown, its options must become
     * available again.
     */
    @JavascriptInterface
    public void LoadActionDrawer() {
        if (Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType()) Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Global.readingMenuLayout);
    }

    /**
     * Moves forward to the next PageSet.
     * @param ppages - Partial HTML content string.
     */
    @JavascriptInterface
    public void NextPagesSet(String ppages) {
        try {
            Global.swipeDirection = Global.SWIPE.LEFT;
            // Moves only if a next pageset exists. Otherwise just the swipe direction is set and
            // scores are published.
            if (Global.currentBook.currentPagesetIndex + 1 < Global.currentBook.pagesets.size()) {
                Document doc = Jsoup.parse(ppages, "UTF-8", Parser.xmlParser());
                // Remove all current Pages that aren't in this pageset
                doc.select("pre.pt-page").not("[pagesetnb=" + Global.currentBook.currentPagesetIndex + "]").remove();
                // Pretty printing would add whitespace inside the pre pages and change their text
                // and character offsets.
                doc.outputSettings().prettyPrint(false);

                // Load the new content in View
                Global.pageLoader = new PageLoader(Global.currentBook.pagesets.get(Global.currentBook.currentPagesetIndex + 1), doc.html());
                Global.pageLoader.LoadBookInView();
            }
            // Scores are published on every call, even when no move happened.
            publishReadingScores();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Moves back to the previous PageSet.
     * (Same actions as in NextPagesSet, direction is contextually set to right.)
     * @param ppages - Partial HTML content string.
     */
    @JavascriptInterface
    public void PreviousPagesSet(String ppages) {
        try {
            Global.swipeDirection = Global.SWIPE.RIGHT;
            if (Global.currentBook.currentPagesetIndex - 1 >= 0) {
                Document doc = Jsoup.parse(ppages, "UTF-8", Parser.xmlParser());
                // Remove all current Pages that aren't in this pageset
                doc.select("pre.pt-page").not("[pagesetnb=" + Global.currentBook.currentPagesetIndex + "]").remove();
                doc.outputSettings().prettyPrint(false);

                // Load the new content in View
                Global.pageLoader = new PageLoader(Global.currentBook.pagesets.get(Global.currentBook.currentPagesetIndex - 1), doc.html());
                Global.pageLoader.LoadBookInView();
            }
            publishReadingScores();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Gets the current page of the book.
     * This page is determined by the pagesetNr, first visible page in the pageset
     * and the charOffset which is needed in orde to restore
     * the correct offset within the first visible page.
     * @param pageSetNr - (int) Current pageset number.
     * @param charOffset - (int) The character offset of the current page in the pageset.
     * @param pageNumber - (int) The number of the current page in the book.
     */
    @JavascriptInterface
    public void PageUpdate(String pageSetNr, String charOffset, String pageNumber) {
        // just the OffsetType and offset give us an exact character count
        long offset = Global.currentBook.pagesets.get(Integer.parseInt(pageSetNr)).startChar + Integer.parseInt(charOffset);
        // Example: pageset 2 with startChar 5000 and charOffset 120 gives offset 5120.
        int pNr = Integer.parseInt(pageSetNr);
        int page = Integer.parseInt(pageNumber);
        // Every update stamps the book as parsed with 3.1. A differing stored value alone forces a
        // save.
        float appVersion = Float.parseFloat("3.1");

        boolean update = false;
        if (offset != Global.currentBook.currentOffset) { Global.currentBook.currentOffset = offset; update = true; }
        if (pNr != Global.currentBook.currentPagesetIndex) { Global.currentBook.currentPagesetIndex = pNr; update = true; }
        if (page != Global.currentBook.currentPage) { Global.currentBook.currentPage = page; update = true; }
        if (appVersion != Global.currentBook.parsedWithAppVersion) { Global.currentBook.parsedWithAppVersion = appVersion; update = true; }
        // Saves only when a field changed, but the progress display is always refreshed.
        if (update) Global.dataStore.SaveBooksInfo(null);
        updateProgress(Global.currentBook.currentPage);
    }

    /**
     * Gets the current page of the book.
     * This simple method only loads the number of the current page.
     * @param pageNumber - (int) The number of the current page in the book.
     */
    @JavascriptInterface
    public void PageUpdate(String pageNumber) {
        int page = Integer.parseInt(pageNumber);

        boolean update = false;
        // This variant touches only currentPage, leaving offset and pageset as they are.
        if (page != Global.currentBook.currentPage) { Global.currentBook.currentPage = page; update = true; }
        if (update) Global.dataStore.SaveBooksInfo(null);
        updateProgress(Global.currentBook.currentPage);
    }

    /**
     * Updates the book percentage.
     * @param left - (float) The scrolled amount of the page.
     */
    @JavascriptInterface
    public void Percentage(float left) {
        try {
            // Each call starts a new thread whose only job is to post to the UI thread.
            PercentageThread t = new PercentageThread(this, left);
            t.start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Mostly used for debugging.
     * @param Message - (String) Message to write in the Logcat console.
     */
    @JavascriptInterface
    public void WebviewLog(String Message) {
    }

    /**
     * Makes the text speak out when the function is called.
     * @param ToSpeak - (String) Text to speak out loud.
     */
    @JavascriptInterface
    public void TextToSpeech(String ToSpeak) {
        try {
            if (Global.TextToSpeech.enabled) {
                // speakIndex counts calls made while enabled. QUEUE_FLUSH drops speech still
                // queued, so only the latest text is spoken.
                Global.TextToSpeech.speakIndex++;
                Global.TextToSpeech.engine.speak(ToSpeak, TextToSpeech.QUEUE_FLUSH, null, "EoP");
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Updates a Bookmarks current page number.
     * @param charOffset - (long) Bookmark char offset.
     * @param newPageNr - (int) Book page number to set Bookmark on.
     */
    @JavascriptInterface
    public void UpdateBookmarkPage(long charOffset, int newPageNr) {
        // Without bookmarks nothing is saved.
        if (Global.currentBook.bookmarks == null || Global.currentBook.bookmarks.size() == 0) {
            return;
        }
        else {
            for (int i=0; i<Global.currentBook.bookmarks.size(); i++) {
                // Every bookmark with this charOffset is updated. The save below runs even when
                // none matched.
                if (Global.currentBook.bookmarks.get(i).charOffset == charOffset) Global.currentBook.bookmarks.get(i).pageNumber = Integer.toString(newPageNr);
            }
            Global.dataStore.SaveBooksInfo(null);
        }
    }

    // Multithreading tasks

    /**
     * Updates the page progress display on the UI thread.
     * @param progress - (int) The current progress value.
     */
    void updateProgress(int progress) {
        try {
            ProgressThread t = new ProgressThread(this, progress);
            t.start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Total minutes are the yearly statistics plus the current ReadFragment session, if any.
     * Thresholds are checked independently, so 12000 minutes unlocks all three, and unlocks are
     * requested again on every call.
     */
    void publishReadingScores() {
        long numberOfMinutes = Global.yearlyReadingStatistics.getMinutes();
        String leaderboardId = context.getResources().getString(R.string.leaderboard_reading_leaderboard);

        if (com.beldenix.ereader.fragments.ReadFragment.statistics != null) {
            numberOfMinutes += com.beldenix.ereader.fragments.ReadFragment.statistics.getMinutes();
        }

        // Leaderboard scores
        GameServices.publishScoreToLeaderboard(leaderboardId, numberOfMinutes, 0);

        // Achievements
        if (numberOfMinutes >= 12000) {
            String achievementId = context.getResources().getString(R.string.achievement_avid_reader);
            GameServices.unlockAchievement(achievementId, 0);
        }

        if (numberOfMinutes >= 1200) {
            String achievementId = context.getResources().getString(R.string.achievement_medium_reader);
            GameServices.unlockAchievement(achievementId, 0);
        }

        if (numberOfMinutes >= 120) {
            String achievementId = context.getResources().getString(R.string.achievement_beginner_reader);
            GameServices.unlockAchievement(achievementId, 0);
        }
    }

    @JavascriptInterface
    @SuppressLint("ResourceType")
    public void setHighlight(String id, long hash, long startPosition, long endPosition, String highlightedText) {
        try {
            // New highlights are always yellow. Positions arrive relative to the current offset
            // and are stored absolute: offset 5120 with start 10 and end 40 gives 5130 to 5160.
            String highlightHtmlYellowColor = androidColorToHtmlColor(context.getResources().getString(R.color.highlight_color_yellow));
            HighlightFilter.getInstance().addUpdateHighlight(new HighlightFilter.Highlight(id, Global.currentBook.title, Global.currentBook.path, hash,
                    Global.currentBook.currentOffset + startPosition, Global.currentBook.currentOffset + endPosition, highlightHtmlYellowColor,
                    true, highlightedText, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @SuppressLint("ResourceType")
    public void updateHighlight(String id) {
        // Only one update dialog at a time. Every button, the dismiss listener and the exception
        // path clear the flag again.
        if (highlightDialogOpen) {
            return;
        }
        highlightDialogOpen = true;
        try {
            // get(0) throws when no highlight has this id. The catch below then clears the flag so
            // later calls still work.
            Element tmp = HighlightFilter.getInstance().filter(new HighlightFilter.IdFilter(id)).get(0);
            HighlightFilter.Highlight highlight = new HighlightFilter.Highlight(tmp);
            AlertDialog.Builder alertDialogBuilder;
            if (Global.nightMode) {
                alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
            } else {
                alertDialogBuilder = new AlertDialog.Builder(context);
            }
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mView = layoutInflater.inflate(R.layout.alertdialog_fragment_update_highlight, null);

            if (Global.nightMode) {
                mView.setBackgroundColor(context.getResources().getColor(R.color.backgroundPrimaryNight));
            }
            LinearLayout highlightColorsLinearLayout = mView.findViewById(R.id.highlightColors);
            EditText editTextNote = mView.findViewById(R.id.editTextNote);
            Switch mLayoutSwitch = mView.findViewById(R.id.blackTextColorSwitch);
            mLayoutSwitch.setChecked(highlight.blackText);
            editTextNote.setText(highlight.note);

            // Each block's tag names a color resource. The block whose color equals the stored one
            // is pre-selected and bordered.
            selectedLayout = null;
            for (int i = 0; i < highlightColorsLinearLayout.getChildCount(); i++) {
                FrameLayout colorBlock = (FrameLayout) highlightColorsLinearLayout.getChildAt(i);
                String hexColor = context.getResources()
                        .getString(context.getResources()
                                .getIdentifier((String) colorBlock.getTag(),
                                        "color",
                                        context.getPackageName()));
                hexColor = androidColorToHtmlColor(hexColor);
                if (hexColor.equals(highlight.color)) {
                    selectedLayout = colorBlock;
                    // Border drawable of the selected color block
                    colorBlock.setForeground(context.getDrawable(R.drawable.current_color_highlight));
                }

                colorBlock.setOnClickListener(view -> {
                    selectColorView(view);
                });
            }
            alertDialogBuilder.setOnDismissListener(dialog -> {
                onUpdateDismissed(dialog);
            });
            alertDialogBuilder.setNegativeButton(
                    context.getResources().getString(R.string.delete), (dialog, which) -> {
                        onDeleteHighlight(highlight, dialog, which);
                    }
            );
            alertDialogBuilder.setNeutralButton(context.getResources().getString(R.string.cancel), (dialog, which) -> {
                onCancelUpdate(dialog, which);
            });
            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.update),
                    (dialog, which) -> {
                        onSaveHighlight(highlight, editTextNote, mLayoutSwitch, dialog, which);
                    }
            );

            alertDialogBuilder.setView(mView);
            AlertDialog alertDialog = alertDialogBuilder.show();
            Global.setAlertDialogButtonsStyle(alertDialog);
        } catch (Exception e) {
            e.printStackTrace();
            highlightDialogOpen = false;
        }
        // Runs whether or not the dialog could be shown.
        Global.HideActionAndStatusBar();
    }

    /**
     * Sets the selected color block.
     * @param view - The clicked color block.
     */
    private void selectColorView(View view) {
        FrameLayout currentLayout = (FrameLayout) view;
        // Border drawable of the selected color block
        currentLayout.setForeground(context.getDrawable(R.drawable.current_color_highlight));
        // The old border is cleared only when a different block is clicked.
        if (selectedLayout != null && selectedLayout != currentLayout) selectedLayout.setForeground(null);
        selectedLayout = currentLayout;
    }

    private void onUpdateDismissed(DialogInterface dialog) {
        highlightDialogOpen = false;
    }

    private void onDeleteHighlight(HighlightFilter.Highlight oldHighlight, DialogInterface dialog, int which) {
        HighlightFilter.getInstance().removeHighlight(oldHighlight.id);
        // loadUrl must run on the UI thread, and these handlers may be reached from the JavaScript
        // thread path.
        Global.activity.runOnUiThread(() -> {
            String highlightJsAction = String.format("javascript:removeHighlight(\"%s\")", oldHighlight.id);
            Global.webView.loadUrl(highlightJsAction);
        });
        highlightDialogOpen = false;
    }

    private void onCancelUpdate(DialogInterface dialog, int which) {
        highlightDialogOpen = false;
    }

    private void onSaveHighlight(HighlightFilter.Highlight highlight, EditText editNote, Switch textColor,
                                 DialogInterface dialog, int which) {
        // With no block selected, the highlight keeps its stored color.
        if (selectedLayout != null) {
            String newColor = context.getResources()
                    .getString(context.getResources()
                            .getIdentifier((String) selectedLayout
                                            .getTag(),
                                    "color",
                                    context.getPackageName()));
            newColor = androidColorToHtmlColor(newColor);
            highlight.color = newColor;
        }
        highlight.note = editNote.getText().toString();
        highlight.blackText = textColor.isChecked();
        HighlightFilter.getInstance().addUpdateHighlight(highlight);
        Global.activity.runOnUiThread(() -> {
            // Produces for example javascript:setHighlight("id", "#112233", true), with blackText
            // printed as true or false.
            String highlightJsAction = String.format("javascript:setHighlight(\"%s\", \"%s\", %s)",
                    highlight.id, highlight.color, highlight.blackText);
            Global.webView.loadUrl(highlightJsAction);
        });
        highlightDialogOpen = false;
    }
}
