/*
 * Shows reading statistics in a full-screen, landscape WebView that is published as
 * Global.statisticsWebView. onCreateView hides the action and status bars, enables JavaScript, and
 * adds an ActionBarHider bridge named "Android". It then asks Global.dataStore to load statistics
 * with this fragment as listener, and when StatisticsInfoLoaded fires, StatisticsLoader renders
 * them. onDestroyView undoes the setup: it stops the bridge timer, restores portrait orientation
 * and the normal bars, blanks the page and clears the global reference.
 */
package com.beldenix.ereader.fragments;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.adapter.BookDataStore;
import com.beldenix.statistics.ActionBarHider;
import com.beldenix.statistics.StatisticsLoader;

public class StatisticsFragment extends Fragment implements BookDataStore.DataListener {
	
	StatisticsLoader statisticsLoader;	
	ActionBarHider statisticsBridge;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Analytics.getInstance(getContext()).trackCurrentScreen(getActivity(),"STATISTICS");

		getActivity().getActionBar().setIcon(R.drawable.nav_statistics);

		final View rootView = inflater.inflate(R.layout.fragment_statistics, container, false);
		
		Global.HideActionAndStatusBar();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Published in Global, where onDestroyView later clears it.
		Global.statisticsWebView = (WebView)rootView.findViewById(R.id.statisticsWebView);
		Global.statisticsWebView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Set only on API 16 and later, where the setting exists; it lets pages loaded from
			// file URLs reach content from any origin.
			Global.statisticsWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Below KitKat the view is drawn in a software layer instead of through hardware.
			Global.statisticsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);  
		}

	    statisticsBridge = new ActionBarHider();		
		Global.statisticsWebView.addJavascriptInterface(statisticsBridge, "Android");
		
		// Console messages from the page are swallowed by this empty handler.
		Global.statisticsWebView.setWebChromeClient(new WebChromeClient() {
		   public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		   }
		});

		statisticsLoader = new StatisticsLoader();
		
		// Rendering waits for the StatisticsInfoLoaded callback; every other DataListener callback
		// here does nothing.
		Global.dataStore.LoadStatisticsInfo(this);
		
		return rootView;
	}
	
	@Override 
	public void onDestroyView() {
		statisticsBridge.stopTimer();
		
		Global.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Global.ShowActionAndStatusBar(Global.ShowActionAndStatusBar.NORMAL_MODE);

		if (Global.statisticsWebView != null) {
			// Loading about:blank clears the page before the global reference is dropped; the null
			// check covers a reference that is already cleared.
			Global.statisticsWebView.loadUrl("about:blank");
			Global.statisticsWebView = null;
		}

		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		// Hidden again on each resume as well as in onCreateView, so the screen is full-screen
		// again after returning to it.
		Global.HideActionAndStatusBar();
		super.onResume();
	}

	@Override
	public void SettingsInfoLoaded() {
	}

	@Override
	public void BooksInfoLoaded() {
	}

	@Override
	public void AboutInfoLoaded() {
	}
	
	@Override
	public void DataFilesLoaded() {
	}
	
	@Override
	public void StatisticsInfoLoaded() {
		statisticsLoader.LoadStatisticsInView();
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

	@Override
	public void BooksInfoReloaded() {
	}

	@Override
	public void CollectionsInfoLoaded() {
	}
}
