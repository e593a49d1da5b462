/*
 * Downloads one URL at a time on the IntentService worker thread into a temp file beside the
 * target, and renames it into place only once the whole body has arrived, so the target path is
 * written only by that rename. Requests without an action are downloads, and each step is
 * announced as a local broadcast that carries all the request's extras, so receivers can match it
 * by FROM_URI. Cancellation goes through the shared cancelled set: onStartCommand adds the URI on
 * the main thread, and onHandleIntent checks it before connecting, after each read and after the
 * loop.
 */
package cloud.torviria.mahmudalibanna;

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
 * Downloads FROM_URI over HTTP to TO_PATH, by way of the temp path TO_PATH + ".part", one request
 * at a time. It sends ACCEPT_HEADER and refuses answers whose MIME type is one of
 * UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE) with every extra of the request. The CANCEL
 * action stops a queued or running download of FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * Receivers listen for this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "cloud.torviria.mahmudalibanna.FileDownloader.broadcast.";

    /**
     * Synchronized because the main thread adds to it while the worker thread reads and removes. A
     * mark for a URI that is still queued is consumed when its request comes up, and that request
     * then ends CANCELLED without connecting.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here, on the main thread, so that it reaches a download that is running
     * on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Running here, before the intent joins the queue, lets a cancel reach the download in
        // progress instead of waiting behind it.
        if (intent != null && "cloud.torviria.mahmudalibanna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI"));
        }
        // The CANCEL intent is still queued; onHandleIntent skips it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        // An intent that carries categories matches only filters that list each of them, so
        // receivers must add CATEGORY_DEFAULT to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras as they are at this moment, so each PROGRESS broadcast
        // carries the byte counts set just before it.
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Only downloads come without an action; a queued CANCEL was handled in onStartCommand.
        if (request == null || request.getAction() != null) return;
        String fromUri = request.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
        File toFile = new File(request.getStringExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH"));
        File tempFile = new File(toFile.getPath() + ".part");
        // remove both tests the mark and clears it, so a later request for the same URI downloads
        // normally.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("cloud.torviria.mahmudalibanna.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Any status but 200, such as 404, becomes an
            // IOException whose message holds the code, and the download ends in ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_http_status, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            // Drops the parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
            // header becomes "", which is refused only if "" is listed.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra(
                    "cloud.torviria.mahmudalibanna.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.error_unacceptable_type, type));
            }
            // This is -1 when the server sends no length, and Math.max reports that as 0 below.
            long total = connection.getContentLength();
            long progress = 0;
            toFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                // One PROGRESS broadcast is sent per read, so there is at most one per 16 KiB.
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Checked before writing, so the chunk just read is dropped. The mark stays
                    // set for the removal after the loop.
                    if (cancelled.contains(fromUri)) break;
                    out.write(buffer, 0, read);
                    progress += read;
                    request.putExtra("cloud.torviria.mahmudalibanna.extra.PROGRESS_BYTES", progress);
                    request.putExtra("cloud.torviria.mahmudalibanna.extra.TOTAL_BYTES", Math.max(total, 0));
                    broadcast("PROGRESS", request);
                }
            } finally {
                // The temp file is closed before the rename below.
                out.close();
                in.close();
            }
            // Cancellation wins over a finished body: a cancel that arrives after the last read
            // still deletes the temp file.
            if (cancelled.remove(fromUri)) {
                tempFile.delete();
                broadcast("CANCELLED", request);
            } else if (tempFile.renameTo(toFile)) {
                broadcast("DOWNLOADED", request);
            } else {
                // Thrown inside the try, so the catch below deletes the temp file and sends ERROR.
                throw new IOException("Unable to write " + toFile);
            }
        } catch (IOException e) {
            tempFile.delete();
            // Clears a cancel that arrived during a failed download, so it cannot cancel a later
            // request for the same URI.
            cancelled.remove(fromUri);
            // String.valueOf turns a null message into "null", so the extra is always set.
            request.putExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast("ERROR", request);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
