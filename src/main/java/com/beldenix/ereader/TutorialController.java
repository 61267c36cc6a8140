/*
 * Serves both the tutorial WebView's script and the settings store. The script reports its window
 * size, asks for delayed action-bar hiding, reports the last page and signals completion. On the
 * first completion the shown flag is set and settings are saved with this object as listener. Only
 * the SettingsInfoSaved callback then hides the tutorial and unlocks the menu drawer. Script calls
 * arrive off the UI thread, so view changes are posted to it.
 */
package com.beldenix.ereader;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.drawerlayout.widget.DrawerLayout;

import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.ereader.games.GameServices;

import java.util.Timer;

public class TutorialController implements BookDataStore.DataListener {

    Context context;
    Timer timer;
	HideActionBarTask hideTask;

    public TutorialController(Context c){
		context = c;
	}

    /**
     * Posts via a short-lived thread to the UI thread, swapping the tutorial view for the library
     * button.
     */
    public void HideTutorialWebView(){
        try{
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try{
                        // The reason for "runOnUiThread" is that only the original thread that created a view hierarchy can touch its views
                        Global.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.tutorialWebView.setVisibility(View.INVISIBLE);
                                Global.goToLibraryButton.setVisibility(View.VISIBLE);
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

	@Override public void BooksInfoLoaded(){}
	@Override public void BooksInfoSaved(){}
    @Override public void CollectionsInfoLoaded() {}
    @Override
    public void SettingsInfoSaved() {
        HideTutorialWebView();
        UnlockMenuDrawer();
    }

    @Override
    public void SettingsInfoLoaded() {
    }

    @Override
    public void StatisticsInfoSaved() {

    }
	@Override
	public void StatisticsInfoLoaded() {

	}
    @Override public void AboutInfoLoaded(){}
    @Override public void BooksInfoReloaded(){}
    @Override public void DataFilesLoaded()
    {
    }

    // Called from javascript to inform app that the tutorial has finished.
    @JavascriptInterface
    public void TutorialFinished(){
		// First completion: remember it and save the settings.
		if (!Global.app.tutorial.shown){
			Global.app.tutorial.shown = true;
			Global.dataStore.SaveSettingsInfo(this);
		}else {
			// Repeat completions neither resave settings nor unlock the drawer.
			HideTutorialWebView();
		}
    }

    public void UnlockMenuDrawer()
    {
        try{
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try{
                        // The reason for "runOnUiThread" is that only the original thread that created a view hierarchy can touch its views
                        Global.activity.runOnUiThread(() -> {
							// Unlocks the drawer holding Global.appMenuList and re-enables the
							// action bar's home button.
							Global.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Global.appMenuList);
							Global.activity.getActionBar().setHomeButtonEnabled(true);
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

	@JavascriptInterface
	public void WindowSize(int width, int height)
	{
		// Sizes only grow, and only before the tutorial is first shown: stored 480x800 with a
		// reported 540x760 gives 540x800.
		if (!Global.app.tutorial.shown){
			if (Global.app.screen.height < height)
				Global.app.screen.height = height;
			if (Global.app.screen.width < width)
				Global.app.screen.width = width;
		}
	}

	@JavascriptInterface
	public void hideActionBar(long delay){
		// Cancelling the pending timer means only the latest request runs; a cancelled Timer
		// cannot be rescheduled, so a new one is made.
		if (timer != null) timer.cancel();
		timer = new Timer();
		hideTask = new HideActionBarTask();
		// The delay is in milliseconds.
		timer.schedule(hideTask, delay);
	}

	@JavascriptInterface
    public void lastPageShown() {
        // Unlock achievement "tutorial_browsing"
        GameServices.unlockAchievement(context.getResources().getString(R.string.achievement_tutorial_browsing),0);
    }


    // Cancel this timer
	public void stopTimer() {
		// The field stays set; a later hideActionBar cancels it again and replaces it.
		if (timer != null) timer.cancel();
	}
}
