/*
 * Shows the splash screen while stored app data loads, then opens MainActivity. onCreate sets up
 * shared globals and starts a chain of loads. Each BookDataStore callback advances the progress
 * bar one step and requests the next load: data files, settings, collections, books, then
 * statistics. When statistics arrive, StartMainTask picks the first fragment and keeps the splash
 * up for at least one second from onCreate. It then fills the bar and replaces the splash with
 * MainActivity.
 */
package com.beldenix.ereader.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.App;
import com.beldenix.ereader.Book;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.ProgressBarView;
import com.beldenix.ereader.R;
import com.beldenix.ereader.UriPathResolver;
import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.ereader.managers.HighlightFilter;
import com.beldenix.ereader.services.IsTimeToReadNotification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ResourceAsColor")

public class SplashScreenActivity extends FragmentActivity implements
        BookDataStore.DataListener {
    /**
     * Set in onCreate; StartMainTask measures the one-second minimum from it.
     */
    long startTime;
    /**
     * Number of progress steps; step n is drawn as n * 100 / 6 percent.
     */
    int maxPercent = 6;
    ProgressBarView progressBar;

    @Override
    public void DataFilesLoaded(){
        setPercentage(2);
        Global.dataStore.LoadSettingsInfo(this);}
    @Override
    public void SettingsInfoLoaded(){
        setPercentage(3);
        // when the stored settings come from another app version, show the tutorial again.
        float version = Float.parseFloat("3.1");
        // Versions are compared as floats for exact equality. On any mismatch the new version is
        // stored, the tutorial is marked unseen so StartMainTask opens it, and settings are saved
        // before collections load.
        if (Global.app.version != version){
            Global.app.version = version;
            Global.app.tutorial.shown = false;
            Global.dataStore.SaveSettingsInfo(null);}
        Global.dataStore.LoadCollectionsInfo(this);}
    @Override
    public void CollectionsInfoLoaded(){
        setPercentage(4);
        Global.dataStore.LoadBooksInfo(this);}
    @Override
    public void BooksInfoLoaded(){
        setPercentage(5);
        Global.dataStore.LoadStatisticsInfo(this);}
    /**
     * The remaining callbacks are not part of the startup chain and do nothing here.
     */
    @Override
    public void AboutInfoLoaded(){
    }
    @Override
    public void BooksInfoReloaded(){}
    @Override
    public void StatisticsInfoLoaded(){
        // Last link of the chain; step 6 is drawn only in onPostExecute, just before MainActivity
        // starts.
        new StartMainTask(this, 6).execute();
    }
    @Override
    public void StatisticsInfoSaved(){}
    @Override
    public void BooksInfoSaved(){}
    @Override
    public void SettingsInfoSaved(){}

    String getBookPathFromIntent(){
        // Returns an empty string when the intent has no data or the book cannot be reached. A
        // path from the resolver is used directly. If the resolver yields null or throws, the
        // content is copied into the cache and the copy's path is returned.
        String bookPath = "";
        try{
            Uri uri = getIntent().getData();
            if (uri != null){
                bookPath = UriPathResolver.getPath(this, uri);
                if (bookPath == null)
                    throw new Exception("book path null");
            }
        }catch (Exception e){e.printStackTrace();
            try{
                bookPath = copySharedBook(getIntent().getData());
            }catch (Exception e1){e1.printStackTrace();
                bookPath = "";}
        }
        return bookPath;
    }
    int getScreenWidth(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
    String copySharedBook(Uri uri){
        InputStream in = null;
        BufferedOutputStream out = null;
        String path;
        // The cache file name is fixed and opened with append false, so each shared book
        // overwrites the previous copy.
        path = getCacheDir().getPath() + "/sharedBook";
        try{
            in = getContentResolver().openInputStream(uri);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
            out = new BufferedOutputStream(new FileOutputStream(path, false));
            // Copies in 1 KB chunks until read returns -1, writing only the bytes actually read,
            // so a short final chunk adds no padding.
            byte b[] = new byte[1024];
            int charsReadCount = bufferedInputStream.read(b);
            while (charsReadCount != -1){
                out.write(b, 0, charsReadCount);
                charsReadCount = bufferedInputStream.read(b);
            }
        }catch(IOException e1){
            e1.printStackTrace();
            // An empty path tells the caller the copy failed.
            path = "";
        }finally{
            // Closing the buffered output also flushes its last bytes to the file.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            }catch (IOException e) {e.printStackTrace();}
        }
        return path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Set before any progress update, because ProgressThread posts through
        // Global.activity.runOnUiThread.
        Global.activity = this;
        startTime = System.currentTimeMillis();

        // FONT generic stuff
        TextView eReaderTextView = (TextView)findViewById(R.id.AppNameTextView);
        Typeface typeface = Typeface.createFromAsset(getAssets(),
                "www/fonts/PoiretOne/PoiretOne-Regular.ttf");
        eReaderTextView.setTypeface(typeface);
        progressBar = (ProgressBarView)findViewById(R.id.customProgressBar);
        // The bar spans half the screen width.
        progressBar.getLayoutParams().width = getScreenWidth() / 2;


        setPercentage(0);

        // Each global is created only while still null, so values from an earlier launch in the
        // same process are kept.
        if (Global.homeDir == null) Global.homeDir = Global.setHomeDir(this);
        if (Global.filesPath == null)
            Global.filesPath = getApplicationContext().getFilesDir().getPath();
        if (Global.typeface == null) Global.typeface = Typeface.createFromAsset(getAssets(),
                "www/fonts/Raleway/Raleway.ttf");

        if (Global.app == null) Global.app = new App();
        if (Global.currentBook == null) Global.currentBook = new Book();
        // Called only for its side effect; the returned instance is discarded.
        HighlightFilter.getInstance();

        IsTimeToReadNotification.createNotificationChannel(this);// create the notification channel.

        setPercentage(1);
        // Starts the callback chain, which DataFilesLoaded continues.
        Global.dataStore.LoadDataFiles(this);
    }
    public void setPercentage(int percentage){
        try{
            // Each update gets its own thread, which only posts an UpdateProgressRunnable to the
            // UI thread, so this can be called from any thread.
            new ProgressThread(this, percentage).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    class ProgressThread extends Thread{
        final SplashScreenActivity activity;
        final int percentage;

        ProgressThread(SplashScreenActivity activity, int percentage){
            this.activity = activity;
            this.percentage = percentage;
        }
        @Override
        public void run() {
            try{
                Global.activity.runOnUiThread(new UpdateProgressRunnable(this));
            }catch (Exception e){
                e.printStackTrace();}
        }
    }
    class UpdateProgressRunnable implements Runnable{
        final ProgressThread thread;
        UpdateProgressRunnable(ProgressThread thread){
            this.thread = thread;
        }
        @Override
        public void run() {
            SplashScreenActivity activity = thread.activity;
            // Step 0 resets the bar. Other steps are scaled by maxPercent with integer division,
            // e.g. step 4 gives 400 / 6 = 66 and step 6 gives 100.
            if (activity.progressBar != null)
                if (thread.percentage != 0)
                    activity.progressBar.setPercentage(thread.percentage * 100 / activity.maxPercent);
                else
                    activity.progressBar.setPercentage(0.0F);
        }
    }
    private class StartMainTask extends AsyncTask<Void, Void, Void> {

        Intent intent;
        Context context;
        int percentage;

        public StartMainTask(Context context, int percentage) {
            this.context = context;
            this.percentage = percentage;
        }
        void sleepRemaining(long start, long end) {
            // Sleeps for whatever is left of one second since start, e.g. 350 ms elapsed leaves
            // 650 ms. Once a second has passed it returns at once.
            long remaining = 1000 - end + start;
            if (remaining > 0)
                try {
                    Thread.sleep(remaining);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        @Override
        protected Void doInBackground(Void... params) {
            intent = new Intent(context, MainActivity.class);
            // The tutorial opens until it has been shown. After that, a book path from the intent
            // opens the reader; otherwise the library opens with its action set to
            // LIST_FIRST_TIME.
            if (Global.app.tutorial.shown){
                String bookPath = getBookPathFromIntent();
                if (bookPath.length() != 0){
                    intent.putExtra("fragment", Global.FRAGMENTS.READ.getNumericType());
                    intent.putExtra("bookPath", bookPath);}
                else{
                    Global.LibraryState.action = Global.Action.LIST_FIRST_TIME;
                    intent.putExtra("fragment", Global.FRAGMENTS.MY_LIBRARY.getNumericType());}
            }else
                intent.putExtra("fragment", Global.FRAGMENTS.TUTORIAL.getNumericType());
            // Waits on the background thread so the pause does not block the UI.
            sleepRemaining(startTime, System.currentTimeMillis());
            return null;
        }
        @Override
        protected void onPostExecute(Void noResult) {
            setPercentage(percentage);
            // Runs on the UI thread after the wait; finish removes the splash so Back does not
            // return to it.
            startActivity(intent);
            overridePendingTransition(R.anim.open_next, R.anim.close_main);
            finish();
            super.onPostExecute(noResult);
        }
    }
}
