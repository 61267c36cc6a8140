/*
 * Fetches one resource, resolved against the store URL, on a background thread. It can write the
 * bytes to filePath and keep them as a string, then reports to a DownloadListener along with the
 * given fileType and requestId. For BOOK downloads, a non-cancelable progress dialog is posted to
 * the UI thread before the fetch, and finish posts its dismissal. The outcome depends only on
 * whether error is still the empty string.
 */
package eLibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import app.util.io.ByteStreams;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadFile {
    String url, filePath;
    /**
     * Unboxed at the check in run; a null value throws there, and the outer catch turns that into
     * a failed result.
     */
    Boolean keepContent;
    DownloadListener listener;
    /**
     * error stays "" on success. Any caught exception replaces it with its message, and even a
     * null message then compares unequal, giving FAILED.
     */
    String content, error;

    public enum STATUS {DOWNLOADED, FAILED}

    public enum FILE_TYPE {LIST, VERSION, BOOK}

    FILE_TYPE fileType;
    boolean started;
    /**
     * Passed back unchanged, so the listener can match a result to its request.
     */
    long requestId;

    /**
     * Assigned on the UI thread when the dialog is shown, and read by the UI runnable that finish
     * posts.
     */
    private ProgressDialog progressDialog;

    public DownloadFile(DownloadListener listener, String url, String filePath, Boolean keepContent, FILE_TYPE fileType, long requestId) {
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
        this.keepContent = keepContent;
        this.fileType = fileType;
        this.requestId = requestId;
        content = "";
        error = "";
        started = false;
    }

    /**
     * Guards against a second thread; later calls on the same instance do nothing.
     */
    public void start() {
        if (!started) {
            started = true;
            new Thread(new DownloadTask()).start();
        }
    }

    class DownloadTask implements Runnable {

        void showProgressDialog() {
            if (fileType == FILE_TYPE.BOOK)
                try {
                    new Thread() {

                        private void createAndShowDialog() {
                            try {
                                progressDialog = Global.nightMode ? new ProgressDialog(Global.activity, AlertDialog.THEME_HOLO_DARK)
                                        : new ProgressDialog(Global.activity);
                                progressDialog.setMessage(Global.activity.getResources().getText(R.string.downloading_book));
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();

                                // Restyles the dialog's own message view with the app typeface,
                                // after show has created it.
                                TextView messageText = (TextView) progressDialog.findViewById(android.R.id.message);
                                messageText.setTypeface(Global.typeface);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void run() {
                            try {
                                Global.activity.runOnUiThread(() -> createAndShowDialog());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }.run(); // posts the dialog before the download, so finish's dismiss comes after it
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        /**
         * The dismissal is posted through a separate thread and may run after the listener call.
         * The listener itself is called on the download thread, not the UI thread.
         */
        void finish() {
            if (fileType == FILE_TYPE.BOOK)
                try {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Global.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((progressDialog != null) && (progressDialog.isShowing())) {
                                            progressDialog.dismiss();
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

            if (listener != null) {
                // For example, with error "" and keepContent false, the listener gets DOWNLOADED
                // with empty content.
                if ("".equals(error))
                    listener.onDownloadFinished(STATUS.DOWNLOADED, content, fileType, requestId);
                else
                    listener.onDownloadFinished(STATUS.FAILED, "", fileType, requestId);
            }
        }

        @Override
        public void run() {
            try {
                showProgressDialog();

                InputStream is = null;
                // A failed open reports the failure and returns early, so finish is still called
                // only once on this path.
                try {
                    is = new URL(new URL(Global.app.store.url), url).openStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    finish();
                    return;
                }
                try {
                    byte[] data = ByteStreams.toByteArray(is);
                    // A null or empty filePath keeps the data in memory only.
                    if ((filePath != null) && (filePath.length() != 0)) {
                        File fileOut = new File(filePath);
                        // A bare file name has no parent. new File(null) then throws, and the
                        // download is reported as failed.
                        File paths = new File(fileOut.getParent());
                        if (!paths.exists()) {
                            paths.mkdirs();
                        }
                        // try-with-resources closes the file even if the write throws.
                        try (FileOutputStream out = new FileOutputStream(fileOut)) {
                            out.write(data);
                        }
                    }

                    if (keepContent) {
                        // Decoded with the platform default charset.
                        content = new String(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                } finally {
                    Global.closeStream(is);
                }

            } catch (Exception e) {
                // Catches anything escaping the steps above, including failures in
                // showProgressDialog.
                e.printStackTrace();
                error = e.getMessage();
            }

            // Reached after both a successful read and a failed one, so the listener always hears
            // back.
            finish();
        }
    }

    public interface DownloadListener {
        public void onDownloadFinished(STATUS status, String content, FILE_TYPE fileType, long requestId);
    }
}
