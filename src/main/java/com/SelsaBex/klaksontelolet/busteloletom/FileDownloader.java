/*
 * Runs each download request in turn on the IntentService worker thread. Cancel requests act at
 * once on the main thread through two volatile fields shared with that worker. A download streams
 * the HTTP body into the target file, announces its start, then reports how it ended. The target
 * file is removed when the download is cancelled or fails with an I/O error. Every broadcast is
 * limited to this app's package and carries the source uri.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one request at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A response whose content type is in
 * EXTRA_UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the running download of its
 * uri; it is handled in onStartCommand, since onHandleIntent runs the requests in turn.
 */
public class FileDownloader extends IntentService {

    /**
     * Intent action to cancel the running download of EXTRA_FROM_URI.
     */
    public static final String ACTION_CANCEL =
        "com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.action.CANCEL";

    // The uri being downloaded, null between downloads.
    private volatile String downloadingUri;

    // Set by a CANCEL of downloadingUri; the running download stops at its next read.
    private volatile boolean cancelled;

    public FileDownloader()
    {
        // The name given here labels the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel matches only the download running now. A cancel for a uri still waiting in
            // the queue is ignored, and that download still runs later.
            if (uri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is queued too, and skipped in onHandleIntent, so the service still
        // stops once its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // This request was already acted on in onStartCommand, so the worker has nothing to do
            // for it.
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        File file = new File(toPath);
        // Publishing the uri lets onStartCommand match cancels against it. Clearing cancelled
        // keeps a flag left over from an earlier download from stopping this one.
        downloadingUri = fromUri;
        cancelled = false;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", accept);
            // The content type is compared without its parameters, e.g. "; charset=UTF-8".
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so the
            // entries in the list must be lower case to match.
            if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(fromUri, "Unacceptable content type: " + type);
                // The output file has not been opened yet, so the target file is left as it was;
                // the finally block still disconnects.
                return;
            }
            // An HTTP error status makes getInputStream throw IOException, which ends in the ERROR
            // broadcast and deletion of the target file.
            InputStream in = connection.getInputStream();

            Intent downloading = newBroadcast("DOWNLOADING", fromUri);
            downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            // DOWNLOADING is sent only after the response body is available, and it carries the
            // target path.
            sendBroadcast(downloading);

            // Opening the stream creates or truncates the target file. try-with-resources closes
            // it even when a read or write throws.
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is tested before each read, so a cancel stops the copy at most one
                // 8192-byte buffer later. A count of -1 marks the end of the body.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            in.close();

            if (cancelled) {
                // The partial file is removed so that no incomplete download stays at the target
                // path.
                file.delete();
                sendBroadcast(newBroadcast("CANCELLED", fromUri));
            }
            else {
                Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
                downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                // EXTRA_AUTOPLAY is copied from the request into the DOWNLOADED broadcast, and is
                // false when the request lacked it.
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                sendBroadcast(downloaded);
            }
        }
        catch (IOException e) {
            // Any partial file is removed. The message sent is the exception's toString, which
            // holds its class name and text.
            file.delete();
            broadcastError(fromUri, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every exit path, so a later cancel for this uri matches nothing.
            downloadingUri = null;
        }
    }

    // A FileDownloader broadcast of the event for the uri.
    private Intent newBroadcast(String event, String uri)
    {
        // The action is the class prefix plus the event, for example
        // "...FileDownloader.broadcast.DOWNLOADED". setPackage keeps the broadcast inside this
        // app.
        Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }

    private void broadcastError(String uri, String message)
    {
        Intent intent = newBroadcast("ERROR", uri);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
