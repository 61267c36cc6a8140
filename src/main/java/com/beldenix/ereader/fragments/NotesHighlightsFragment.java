/*
 * Lists the user's highlights and notes selected by HighlightFilter's default filter. onCreateView
 * inflates the layout and starts a thread that runs the filter, then posts back to the UI thread.
 * There it attaches a HighlightsAdapter, or a NoDataAdapter with a message when nothing matches,
 * and hides the spinner.
 */
package com.beldenix.ereader.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Analytics;
import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.adapter.HighlightsAdapter;
import com.beldenix.ereader.adapter.NoDataAdapter;
import com.beldenix.ereader.managers.HighlightFilter;

import org.jsoup.select.Elements;

public class NotesHighlightsFragment extends Fragment {

    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Analytics.getInstance(getContext()).trackCurrentScreen(getActivity(), "NOTES_HIGHLIGHTS");
        Global.activity.getActionBar().setIcon(R.drawable.highlighter_dark);
        View v = inflater.inflate(R.layout.fragment_notes_and_highlights, container, false);

        final ListView listView = (ListView) v.findViewById(R.id.highlightsListView);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.loadingProgressBar);

        // Filtering runs off the UI thread. If it throws, the error is printed and the spinner
        // stays visible.
        Thread highlightsLoader = new Thread() {
            @Override
            public void run() {
                try {
                    final Elements highlights = HighlightFilter.getInstance().filter(new HighlightFilter.DefaultFilter());
                    Global.activity.runOnUiThread(() -> {
                        // The fragment may have been detached before the filter finished, and
                        // getActivity or getResources would fail then.
                        if (!isAdded()) {
                            return;
                        }
                        listView.setAdapter(new HighlightsAdapter(getActivity(), highlights));
                        // An empty result gets a single message row instead of an empty list.
                        if (highlights.size() != 0) {
                            listView.setAdapter(new HighlightsAdapter(getActivity(), highlights));
                        } else {
                            listView.setAdapter(new NoDataAdapter(getActivity(), getResources().getString(R.string.no_highlight_available)));
                        }
                        progressBar.setVisibility(ProgressBar.GONE);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        highlightsLoader.start();

        return v;
    }
}
