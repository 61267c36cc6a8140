/*
 * Watches a Dropbox folder tree on a background thread and reports changed file names to a
 * listener. The constructor starts that thread at once. It takes the latest cursor for the path,
 * then loops on long-poll requests. When the server reports changes, fetchChanges pages through
 * them, passes each file's name to the listener and returns the cursor to poll from next. Any
 * exception ends the loop and with it the thread.
 */
package com.beldenix.ereader.sync;

import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderGetLatestCursorBuilder;
import com.dropbox.core.v2.files.ListFolderGetLatestCursorResult;
import com.dropbox.core.v2.files.ListFolderLongpollResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;

import java.util.concurrent.TimeUnit;

public class DropboxChangeWatcher {

    PathChangeListener listener = null;
    Thread thread;

    private void pollLongpoll(DbxClientV2 client, String path) {
        try {
            String latestCursor = getLatestCursor(client, path);

            while (true) {
                ListFolderLongpollResult result = client.files().listFolderLongpoll(latestCursor);
                if (result.getChanges()) {
                    latestCursor = fetchChanges(client, latestCursor);
                    Log.i("dropbox", "changes!!!" + latestCursor);
                }

                // The server may ask for a pause, in seconds, before the next poll; the loop
                // sleeps that long.
                Long backoff = result.getBackoff();
                if (backoff != null) {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(backoff));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor covers subfolders and deleted entries, though only file entries ever reach the
     * listener.
     */
    String getLatestCursor(DbxClientV2 client, String path) throws DbxException {
        ListFolderGetLatestCursorBuilder builder = client.files().listFolderGetLatestCursorBuilder(path);
        builder.withIncludeDeleted(true);
        builder.withIncludeMediaInfo(false);
        builder.withRecursive(true);

        ListFolderGetLatestCursorResult response = builder.start();
        return response.getCursor();
    }

    Thread startWatching(DbxClientV2 client, String path) {
        Thread thread = new Thread(() -> pollLongpoll(client, path));
        thread.start();
        return thread;
    }

    String fetchChanges(DbxClientV2 client, final String startCursor) throws DbxException {
        String cursor = startCursor;
        while (true) {
            ListFolderResult result = client.files().listFolderContinue(cursor);

            // Runs on the watcher thread, so the listener is called off the UI thread.
            for (Metadata metadata : result.getEntries()) {
                if (metadata instanceof FileMetadata) {
                    FileMetadata file = (FileMetadata) metadata;
                    listener.onDropboxPathChanged(file.getName());
                }
            }

            String nextCursor = result.getCursor();
            // Changes can span several pages; the cursor is followed until hasMore is false, and
            // the last one is returned for the next poll.
            if (!result.getHasMore()) {
                return nextCursor;
            }
            cursor = nextCursor;
        }
    }

    public DropboxChangeWatcher(PathChangeListener listener, DbxClientV2 client, String path) {
        this.listener = listener;
        thread = startWatching(client, path);
    }

    public interface PathChangeListener {
        void onDropboxPathChanged(String change);
    }
}
