/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target file,
 * holds a Wi-Fi lock and passes the connection to HttpDownloader with a DownloadProgressListener.
 * Cancel requests are handled in onStartCommand on the main thread, which sets the volatile
 * service flag and the current listener's flag that the worker reads. broadcastManager is set in
 * onCreate, and every broadcast depends on it.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Shared by every broadcast helper and by the progress listener.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when spec or saveToPath is null or an IOException occurs. It returns the
     * existing file when overwrite is false, and the target file otherwise.
     */
    private File downloadFile(String spec, String saveToPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (spec == null || saveToPath == null) {
            return null;
        }

        File saveToFile = new File(saveToPath);
        // A directory target takes the file name guessed from the URL. If no name can be guessed,
        // an IllegalArgumentException propagates, since the catch below handles only IOException.
        if (saveToFile.isDirectory()) {
            // We were passed a target directory. Guess the filename.
            String guessedFileName = URLUtil.guessFileName(spec, null, null);
            if (guessedFileName != null) {
                saveToFile = new File(saveToFile, guessedFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is returned without any network access or broadcast.
        if (!overwrite && saveToFile.exists()) {
            return saveToFile;
        }

        // Hold a Wi-Fi lock while the download runs.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            // Without reference counting, the single release in finally frees the lock however
            // many times it was acquired.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        File result = null;
        try {
            String saveToFilePath = saveToFile.getAbsolutePath();

            // Intent broadcasting downloading has started
            Intent msg = new Intent();
            msg.setAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADING");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Caller extras are copied first, so the FROM_URI and TO_PATH lines below replace
                // any same-named keys while other caller extras still reach receivers.
                msg.putExtras(intent.getExtras());
            }
            msg.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                    spec);
            msg.putExtra("com.mivorio.dev5592.app509392.extra.TO_PATH",
                    saveToFilePath);
            broadcastManager.sendBroadcast(msg);

            HttpDownloader.ProgressCallback progressCallback;
            // The listener is also kept in a field so onStartCommand and onDestroy can flag it as
            // cancelled mid-download.
            progressCallback = progressListener =
                    new DownloadProgressListener(spec, new Intent(intent));
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasContentTypeIn(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so an unacceptable type goes
                    // through the catch below, sends an ERROR broadcast and yields null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.saveToFile(connection, saveToFile, progressCallback);
            }
            // Reached whenever no IOException was thrown, including when openConnection returned
            // null.
            result = saveToFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(spec, e.getMessage(), intent);
        } finally {
            if (wifiLock != null &&
                    wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return result;
    }

    final class DownloadProgressListener implements HttpDownloader.ProgressCallback {

        private Intent originalIntent;
        private String sourceUri;
        private long totalBytes;
        /**
         * Package-private so the service can set it directly on a cancel request.
         */
        boolean cancelled;

        DownloadProgressListener(String sourceUri, Intent intent) {
            this.sourceUri = sourceUri;
            originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, with a floor of 2 MiB. For 100 MiB (104,857,600 bytes),
            // 5% is 5,242,880, so that is used. For 10 MiB, 5% is 524,288, so 2,097,152 is used.
            return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final boolean reportProgress(long progress) {
            if (!cancelled) {
                // Intent broadcasting downloading in progress
                Intent msg = new Intent();
                msg.setAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    msg.putExtras(originalIntent.getExtras());
                }
                msg.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                        sourceUri);
                msg.putExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES",
                        progress);
                msg.putExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES",
                        totalBytes);
                broadcastManager.sendBroadcast(msg);
            }
            // True once a cancel has been flagged. From then on, no PROGRESS broadcast is sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0, so the buffer is 2 MiB and PROGRESS reports a
            // total of 0.
            this.totalBytes = totalBytes;
        }
    }

    private void sendErrorBroadcast(String spec, String errorMessage, Intent intent) {
        // Intent broadcasting download has errored out
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            msg.putExtras(intent.getExtras());
        }
        msg.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                spec);
        msg.putExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE",
                errorMessage);
        broadcastManager.sendBroadcast(msg);
    }

    private void sendCancelledBroadcast(String spec, Intent intent) {
        // Intent broadcasting download has been cancelled
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            msg.putExtras(intent.getExtras());
        }
        msg.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                spec);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Written on the main thread by onStartCommand and onDestroy and on the worker by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String downloadUri;
    private volatile long timestamp;

    DownloadProgressListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel can act
        // while a download is running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null &&
                    action.equals("com.mivorio.dev5592.app509392.FileDownloader" + ".action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                long timestampIn = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side always matches. Otherwise the cancel must not be
                // older than the running request. With a running timestamp of 500, a cancel
                // stamped 400 is ignored, while one stamped 500 or 600 cancels.
                boolean validTimestamp = (timestampIn == 0 || this.timestamp == 0 ||
                        timestampIn >= this.timestamp);
                // A cancel with no URI stops whatever is running. A URI must be non-empty and
                // equal the current download, with a valid timestamp.
                if (uri == null ||
                        (uri.length() > 0 &&
                        uri.equals(downloadUri) &&
                        validTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued to the worker, which is why onHandleIntent returns
        // early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so the listener stops sending progress and the worker reports
        // CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was dealt with in onStartCommand; it is queued here too, but is no download.
        if ("com.mivorio.dev5592.app509392.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        downloadUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.TO_PATH");
        // myAccept might be null.
        String myAccept = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ACCEPT_HEADER");
        // myUnacceptableTypes might be null.
        ArrayList<String> myUnacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev5592.app509392.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev5592.app509392.extra.OVERWRITE", true);
        // The error broadcast may carry a null FROM_URI when the URI itself was missing.
        if (downloadUri == null || toPath == null) {
            sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(downloadUri, toPath, myAccept, myUnacceptableTypes, overwrite, intent);
        // Checked before success, so a download cancelled partway reports CANCELLED rather than
        // DOWNLOADED.
        if (cancelled) {
            sendCancelledBroadcast(downloadUri, intent);
            return;
        }
        if (result != null)
        {
            String fromUri = downloadUri;
            String toPathName = result.getAbsolutePath();

            // Intent broadcasting downloading has completed
            Intent msg = new Intent();
            msg.setAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                msg.putExtras(intent.getExtras());
            }
            msg.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", fromUri);
            // This is the resolved absolute path, which differs from the requested TO_PATH when a
            // directory was given.
            msg.putExtra("com.mivorio.dev5592.app509392.extra.TO_PATH", toPathName);
            broadcastManager.sendBroadcast(msg);
        }
    }

}
