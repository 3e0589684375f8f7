/*
 * Checks the target, the response code and the content type before any byte is written. It then
 * streams the body with throttled progress broadcasts and renames the finished part file onto the
 * target. On every outcome the finally block deletes the part file and disconnects, and a failure
 * puts its message into the reply as ERROR_MESSAGE.
 */
package com.BraneLix.DogSounds;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, reporting DOWNLOADING, PROGRESS, then DOWNLOADED
 * or ERROR. The body goes to a partial file first, so a failed download leaves no file behind.
 */
public class FileDownloader extends AudioCacheWorker {
    /**
     * This is the minimum gap between PROGRESS broadcasts, which allows at most about four per
     * second.
     */
    private static final long PROGRESS_INTERVAL_MILLISECONDS = 250;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected String work(Intent request, Intent reply) {
        File target = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        // This is sent before any check, so listeners hear DOWNLOADING even for a request that
        // then fails.
        broadcast("DOWNLOADING", reply);
        try {
            // Without OVERWRITE, an existing target fails the request instead of being replaced.
            if (target.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                throw new IOException(target + " already exists");
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division groups the codes by hundreds: 204 gives 2 and passes, while 304
            // gives 3 and fails.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lowercased before the lookup, so "Text/HTML;
            // charset=utf-8" is checked as "text/html".
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // The length is -1 when the server sends none, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long nextProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Cancellation is checked once per chunk, so a CANCEL stops the stream within
                    // one buffer and the finally block removes the part file.
                    if (cancelled) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (SystemClock.uptimeMillis() >= nextProgressTime) {
                        nextProgressTime = SystemClock.uptimeMillis() + PROGRESS_INTERVAL_MILLISECONDS;
                        reply.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                        reply.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", reply);
                    }
                }
            }
            if (cancelled) {
                return "CANCELLED";
            }
            // renameTo reports failure by returning false rather than by throwing, so it is turned
            // into an IOException here.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            return "DOWNLOADED";
        } catch (IOException e) {
            reply.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            return "ERROR";
        } finally {
            // After a successful rename the part file no longer exists, so this delete only
            // matters after an error or a cancel.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
