/*
 * Walks the adapter's book list on a background thread and makes sure each cover image exists
 * under Global.coversPath. A cover is downloaded, relative to the store URL, when its file is
 * missing or does not decode, and the decoded bitmap is then attached to its BookInfo. start
 * launches a fresh CoverLoadTask. stop only raises a volatile flag that is checked before each
 * item, so the item in progress still finishes. After each item that needed a download, and once
 * more at the end, notifyAdapter posts a list refresh to the UI thread.
 */
package eLibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.io.ByteStreams;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.adapter.FindOnInternetAdapter;
import com.beldenix.ereader.listItem.BookInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CoverLoader {
    private FindOnInternetAdapter adapter;

    private boolean running;
    /**
     * Volatile because stop runs on the caller's thread while the task reads the flag on its own
     * thread.
     */
    private volatile boolean cancelled;

    public CoverLoader(FindOnInternetAdapter adapter) {
        this.adapter = adapter;
        running = false;
        cancelled = false;
    }

    /**
     * The refresh is dropped unless the find-on-internet fragment is current and an adapter was
     * given.
     */
    private void notifyAdapter() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Global.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((Global.CurrentFragmentNb == Global.FRAGMENTS.FIND_ON_INTERNET.getNumericType()) && (adapter != null)) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears cancelled so a stopped loader can run again. Each call starts a new task thread.
     */
    public void start() {
        running = true;
        cancelled = false;

        new Thread(new CoverLoadTask()).start();
    }

    /**
     * Does nothing before the first start. running is never reset, so after a task ends this still
     * sets cancelled until the next start clears it.
     */
    public void stop() {
        if (running)
            cancelled = true;
    }

    class CoverLoadTask implements Runnable {
        /**
         * Rejects cover names that resolve outside the covers folder. With base /data/covers the
         * prefix is "/data/covers/", and ".../covers/../x.png" canonicalizes to "/data/x.png", so
         * it fails. The added separator also stops "/data/covers2/a" from matching, and an empty
         * coversPath means the current directory.
         */
        private boolean isInsideCovers(File f) throws IOException {
            String base = new File(Global.coversPath.isEmpty() ? "." : Global.coversPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return f.getCanonicalPath().startsWith(prefix);
        }

        /**
         * The output file is opened, and so truncated, before the fetch. Network or read errors
         * are only printed, which can leave an empty or partial file that the later decode
         * catches.
         */
        void downloadTo(File f, String url) throws FileNotFoundException {
            FileOutputStream fileOutput = new FileOutputStream(f);
            InputStream is = null;
            try {
                is = new URL(new URL(Global.app.store.url), url).openStream();
                byte[] data = ByteStreams.toByteArray(is);
                fileOutput.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Global.closeStream(is);
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            try {
                // The count is read once, so items added during the run are not visited.
                int n = adapter.getCount();
                BookInfo bookInfo;
                for (int i = 0; i < n; i++) {
                    if (cancelled)
                        return;

                    bookInfo = adapter.getItem(i);
                    File f = new File(Global.coversPath + bookInfo.getCoverName());
                    if (!isInsideCovers(f))
                        continue;
                    boolean notify = false;
                    if (!f.exists()) {
                        File folder = new File(f.getParent());
                        folder.mkdirs();

                        f.createNewFile();
                        downloadTo(f, bookInfo.getCoverLink());
                        notify = true;
                    }

                    // Decoding returns null for an empty or partial file, which triggers exactly
                    // one re-download and decode.
                    Bitmap bitmap = BitmapFactory.decodeFile(Global.coversPath + bookInfo.getCoverName());
                    if (bitmap != null) {
                        bookInfo.setCover(bitmap);
                    } else {
                        // cached file is not a valid image: download it again
                        downloadTo(f, bookInfo.getCoverLink());
                        notify = true;
                        bitmap = BitmapFactory.decodeFile(Global.coversPath + bookInfo.getCoverName());
                        if (bitmap != null) {
                            bookInfo.setCover(bitmap);
                        }
                    }

                    if (notify)
                        notifyAdapter();
                }
                // Sent even when nothing was downloaded, so covers set from cached files also
                // show.
                notifyAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
