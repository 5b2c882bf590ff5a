/*
 * Downloads one file per queued intent on the IntentService worker thread, copying FROM_URI into
 * TO_PATH. It announces DOWNLOADING, then PROGRESS, then a final DOWNLOADED, CANCELLED or ERROR by
 * local broadcast. A CANCEL intent names a URL. onStartCommand records that URL at once in
 * cancelled, and the worker checks the set before it connects and after every read. A status other
 * than 200, or a content type listed in UNACCEPTABLE_MIME_TYPES, counts as an error.
 */
package com.taldadex.haruskahakumati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time on the worker thread. Each step
 * goes out as a local broadcast carrying the extras the download was started with. A cancelled or
 * failed download leaves no partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * Sent with FROM_URI to cancel that URL's download.
     */
    private static final String ACTION_CANCEL = "com.example.haruskahakumati.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.haruskahakumati.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.haruskahakumati.extra.FROM_URI";

    /**
     * URLs cancelled while queued or running. onStartCommand adds them on the main thread, and the
     * worker thread takes them out when it reaches them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The action is the prefix plus the step name, such as PROGRESS, and all the request's extras
     * ride along.
     */
    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    /**
     * Runs on the main thread, so a cancel reaches a download that is queued or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before super queues the intent, since the worker may be busy with the very
        // download being cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The cancel intent is queued too, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null and cancel intents start no download and send nothing.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra("com.example.haruskahakumati.extra.TO_PATH"));
        String result = "DOWNLOADED";
        String error = null;

        // A download cancelled while still queued never connects and sends no DOWNLOADING.
        if (cancelled.remove(fromUri)) {
            result = "CANCELLED";
        } else {
            broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // ACCEPT_HEADER becomes the request's Accept header.
                connection.setRequestProperty("Accept", intent.getStringExtra("com.example.haruskahakumati.extra.ACCEPT_HEADER"));
                // getResponseCode connects and sends the request if that has not happened yet.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 fails: a 404 gives an error message such as "HTTP
                    // 404 Not Found".
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.haruskahakumati.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before ";" is compared, so "audio/mpeg; charset=x" matches
                // "audio/mpeg". A missing type or a missing list skips the check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // -1 when the server gives no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                // Both streams close when the loop ends, before the finally block disconnects.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // Reads up to 64 KiB at a time, and a read may return less.
                    byte[] buffer = new byte[65536];
                    // read returns -1 only at the end of the stream, which ends the loop.
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        // Checked after each read and before writing, so a cancel stops the
                        // download within one chunk.
                        if (cancelled.remove(fromUri)) {
                            result = "CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // One PROGRESS broadcast per chunk carries the running total: reads of
                        // 65536, 65536 and 18928 bytes send 65536, 131072 and 150000.
                        broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra("com.example.haruskahakumati.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.haruskahakumati.extra.TOTAL_BYTES", total));
                    }
                }
            } catch (IOException e) {
                result = "ERROR";
                // Some IOExceptions have no message, so the exception's own text is used instead.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (!"DOWNLOADED".equals(result)) {
            // CANCELLED and ERROR delete the partial file; a cancel before the start also removes
            // any file already at TO_PATH.
            file.delete();
        }
        Intent ended = broadcast(result, intent);
        if (error != null) {
            // ERROR_MESSAGE is attached only for ERROR.
            ended.putExtra("com.example.haruskahakumati.extra.ERROR_MESSAGE", error);
        }
        broadcastManager.sendBroadcast(ended);
    }
}
