/*
 * Shows the tutorial as an HTML page from the app's www assets in a WebView published as
 * Global.tutorialWebView. A TutorialController is exposed to its JavaScript as "Android", and the
 * go-to-library button is also stored in Global. The action and status bars are hidden on creation
 * and on each resume. onDestroyView shows them again, stops the bridge timer and blanks the page.
 */
package com.beldenix.ereader.fragments;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.TutorialController;

public class TutorialFragment extends Fragment {
	
	TutorialController tutorialWebHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Analytics.getInstance(getContext()).trackCurrentScreen(getActivity(),"TUTORIAL");

		getActivity().getActionBar().setIcon(R.drawable.nav_tutorial);

		final View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
	
		if (Global.nightMode) {
			rootView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
		}

		Global.tutorialWebView = (WebView) rootView.findViewById(R.id.tutorialWebView);

		Global.goToLibraryButton = (Button) rootView.findViewById(R.id.GoToMyLibraryButton);
		Global.goToLibraryButton.setTypeface(Global.typeface);
		
		tutorialWebHelper = new TutorialController(getContext());

		Global.tutorialWebView.addJavascriptInterface(tutorialWebHelper, "Android");
		Global.tutorialWebView.getSettings().setJavaScriptEnabled(true);

		Global.HideActionAndStatusBar();
		
		// The debuggable flag is set for debug builds; setWebContentsDebuggingEnabled is static,
		// so it applies to every WebView in the process.
		if ( 0 != ( getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
		{
			// remote debugging enabled if app is run in debug mode
			WebView.setWebContentsDebuggingEnabled(true);
		}
		

		if (Global.nightMode) {
			String html = Global.readFileFromRes("www/" + getString(R.string.tutorial_file));
			// Night styling is switched on by adding a night class to the body tag; only the exact
			// text "<body>" is matched, so a body tag carrying attributes stays unchanged.
			html = html.replace("<body>", "<body class='night'>");

			// The asset base URL lets relative links in the page resolve against the bundled www
			// folder.
			Global.tutorialWebView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "utf-8", null);

			Global.tutorialWebView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
		} else {
			Global.tutorialWebView.loadDataWithBaseURL("file:///android_asset/www/", Global.readFileFromRes("www/" + getString(R.string.tutorial_file)), "text/html", "utf-8", null);
		}

		return rootView;
	}

	@Override 
	public void onDestroyView() {
		tutorialWebHelper.stopTimer(); 

		if (Global.tutorialWebView != null) {
			Global.tutorialWebView.loadUrl("about:blank");
			Global.tutorialWebView = null;
		}

		Global.ShowActionAndStatusBar(Global.ShowActionAndStatusBar.NORMAL_MODE);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		Global.HideActionAndStatusBar();
		super.onResume();
	}

}
