/*
 * Loads a bundled XML list of sites and shows it as a tappable list that opens each site's link
 * outside the app. onCreateView parses the resource and hands its root element to loadLinks.
 * loadLinks builds the items and adapter on a background thread, then startAdapterUpdate starts a
 * LinksUpdateThread whose only job is to post a LinksUpdateRunnable to the UI thread. That
 * runnable hides the spinner and attaches the adapter, but only while the find-on-internet page is
 * still the current fragment.
 */
package com.beldenix.ereader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.beldenix.ereader.adapter.LibraryAdapter;
import com.beldenix.ereader.listItem.LibraryItem;

import eLibrary.CoverLoader;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class FindOnInternetLinksFragment extends Fragment {
    /**
     * Replaced wholesale on each loadLinks call. The click listener indexes it by row position,
     * which matches because the adapter is built from this same list.
     */
    private List<LibraryItem> links;

    private ListView linksListView;
    private ProgressBar progressBar;
    private LibraryAdapter adapter;

    /**
     * Each child of parent becomes one COLLECTION item. Any exception, such as a null parent when
     * the resource has no root element, is printed and the spinner simply stays visible.
     */
    void loadLinks(final Element parent){

        Thread read = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Element> linkList = parent.children();
                    //create a list of links from the xml passed
                    links = new ArrayList<>();

                    for(Element link: linkList){
                        // jsoup's attr returns an empty string for a missing attribute, so
                        // incomplete entries still produce items rather than failing.
                        links.add(new LibraryItem(link, link.attr("title"), link.attr("url"), "", link.attr("img"), "right", Global.NodeType.COLLECTION, null, null));
                    }

                    adapter = new LibraryAdapter(Global.activity, links, Global.app.library.viewModes.LIST());
                    // No cover loader is passed, so the runnable skips its worker step for this
                    // list.
                    startAdapterUpdate(linksListView,adapter,progressBar, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        read.start();
    }

    void startAdapterUpdate(ListView listView, ListAdapter adapter, ProgressBar progressBar, CoverLoader worker) {
        try {
            new LinksUpdateThread(progressBar, listView, adapter, worker).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LinksUpdateThread extends Thread{
        final ProgressBar progressBar;
        final ListView listView;
        final ListAdapter adapter;
        final CoverLoader worker;

        LinksUpdateThread(ProgressBar progressBar, ListView listView, ListAdapter adapter, CoverLoader worker) {
            this.progressBar = progressBar;
            this.listView = listView;
            this.adapter = adapter;
            this.worker = worker;
        }


        public void run() {
            try {
                Global.activity.runOnUiThread(new LinksUpdateRunnable(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class LinksUpdateRunnable implements Runnable {
        /** the thread holding the views to update **/
        final LinksUpdateThread thread;

        LinksUpdateRunnable(LinksUpdateThread thread) {
            this.thread = thread;
        }

        /**
         * shows the list and starts the worker, if any
         **/
        @Override
        public void run() {
            // If the user has moved to another page, the adapter is dropped and the views are left
            // untouched.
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
        View v = inflater.inflate(R.layout.fragment_find_on_internet_links, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.loadingLinksProgressBar);
        linksListView = (ListView) v.findViewById(R.id.linksListView);
        linksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item's getAuthor value is parsed as the URI to open; the activity transition
                // is overridden right after startActivity so it applies to this launch.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(i).getAuthor()));
                startActivity(intent);
                Global.activity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
        });
        //load links
        String data = Global.readFileFromRes("data/www/free_ePub_sites.dat");
        // The XML parser keeps tag case. The document's first top-level element is the root whose
        // children are the sites.
        Elements sites = Jsoup.parse(data, "UTF-8", Parser.xmlParser()).children();
        loadLinks(sites.first());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
