/*
 * Downloads one URI to a file path per queued request and reports each stage through local
 * broadcasts that carry the request's extras. onHandleIntent reads the request on IntentService's
 * worker thread, calls download, then sends DOWNLOADED, CANCELLED or ERROR. download sends
 * DOWNLOADING and gives a ProgressReporter to DownloadUtils.downloadFile, which drives the
 * PROGRESS broadcasts. A CANCEL request is acted on in onStartCommand, on the main thread, by
 * setting the volatile cancel flags shared with the worker. Every broadcast uses broadcastManager,
 * which onCreate sets.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the request being handled; the worker writes them and onStartCommand
     * reads them to decide whether a CANCEL targets that request.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy; once true, onHandleIntent reports CANCELLED
     * instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter for the current download; its own cancelled flag is what onProgress returns to
     * DownloadUtils.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file, or null when the URI or path is null or the transfer throws
     * IOException, which first sends an ERROR broadcast. A directory path gets a file name guessed
     * from the URI. With z false, an existing file is returned without downloading.
     */
    private File download(String str, String str2, String str3, Collection<String> collection, boolean z, Intent intent) {
        File file = null;
        if (!(str == null || str2 == null)) {
            File file2 = new File(str2);
            if (file2.isDirectory()) {
                str2 = URLUtil.guessFileName(str, null, null);
                if (str2 == null) {
                    // This propagates out of onHandleIntent, and no ERROR broadcast is sent for
                    // it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file2 = new File(file2, str2);
            }
            if (z || !file2.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(1, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    str2 = file2.getAbsolutePath();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Listeners get the caller's extras back, with FROM_URI and TO_PATH then
                        // set to the resolved values.
                        intent2.putExtras(intent.getExtras());
                    }
                    intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", str);
                    intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH", str2);
                    this.broadcastManager.sendBroadcast(intent2);
                    // The reporter keeps a copy of the request intent and adds its extras to each
                    // PROGRESS broadcast.
                    this.progressListener = new ProgressReporter(str, new Intent(intent));
                    DownloadUtils.downloadFile(str, file2, str3, collection, this.progressListener);
                    file = file2;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    broadcastError(str, e2.getMessage(), intent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // Overwrite is off and the file exists, so it counts as done and DOWNLOADED is
                // still broadcast.
                file = file2;
            }
        }
        return file;
    }

    private void broadcastCancelled(String str, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.CANCELLED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", str);
        this.broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastError(String str, String str2, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.ERROR");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", str);
        intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE", str2);
        this.broadcastManager.sendBroadcast(intent2);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled, so onHandleIntent reports CANCELLED once
        // download returns.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request was handled in onStartCommand; it is no download.
        if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // These are stored in fields so that onStartCommand, on the main thread, can match CANCEL
        // requests against the running download.
        this.downloadUri = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TIMESTAMP", 0);
        String stringExtra = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH");
        String stringExtra2 = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ACCEPT_HEADER");
        ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean booleanExtra = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.OVERWRITE", true);
        if (this.downloadUri == null || stringExtra == null) {
            // downloadUri may be null here, so this ERROR broadcast can carry a null FROM_URI.
            broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File download =
                    download(this.downloadUri, stringExtra, stringExtra2, stringArrayListExtra, booleanExtra, intent);
            // Cancellation takes priority: even a finished file is reported as CANCELLED.
            if (this.cancelled) {
                broadcastCancelled(this.downloadUri, intent);
            } else if (download != null) {
                String str = this.downloadUri;
                stringExtra = download.getAbsolutePath();
                Intent intent2 = new Intent();
                intent2.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.DOWNLOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intent2.putExtras(intent.getExtras());
                }
                intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", str);
                intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH", stringExtra);
                this.broadcastManager.sendBroadcast(intent2);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.action.CANCEL")) {
                String stringExtra = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
                long longExtra = intent.getLongExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TIMESTAMP", 0);
                // Example: the running request has timestamp 100. A CANCEL stamped 90 is ignored
                // as older, while one stamped 100, 150 or 0 applies. Any stamp applies when the
                // running request had none.
                boolean z = longExtra == 0 || this.timestamp == 0 || longExtra >= this.timestamp;
                // A null URI cancels whatever is running and an empty URI never matches; otherwise
                // the URI must equal the running one.
                if (stringExtra == null || (stringExtra.length() > 0 && stringExtra.equals(this.downloadUri) && z)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    // When a download is running, onHandleIntent sends another CANCELLED, with
                    // that request's extras, once download returns.
                    broadcastCancelled(this.downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent skips it.
        return super.onStartCommand(intent, i, i2);
    }

    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts for one request and carries the
     * cancel flag back to the transfer.
     */
    final class ProgressReporter implements DownloadUtils.ProgressListener {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String str, Intent intent) {
            this.fromUri = str;
            this.originalIntent = intent;
        }

        @Override
        public final void setTotalBytes(long j) {
            this.totalBytes = j;
        }

        @Override
        public final boolean onProgress(long j) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to
            // DownloadUtils.
            if (!this.cancelled) {
                FileDownloader.this
                        .broadcastProgress(this.fromUri, j, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB.
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5 MB steps, and 10 MB gives 512 KB, which is raised to
            // 2 MB. A total of 0, such as when setTotalBytes was never called, also gives 2 MB.
            return Math.max((int) (0.05d * ((double) this.totalBytes)), 2097152);
        }
    }

    /**
     * The request's extras go in first, so FROM_URI and the byte counts replace any extras with
     * the same names.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.PROGRESS");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", fromUri);
        intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PROGRESS_BYTES", progressBytes);
        intent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(intent2);
    }
}
