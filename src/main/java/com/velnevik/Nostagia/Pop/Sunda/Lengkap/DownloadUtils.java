package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file.
 */
public final class DownloadUtils {

    /**
     * Told the total size first, then the bytes so far every getProgressInterval() bytes and at
     * the end; returning true from onProgress cancels the download.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesSoFar);

        int getProgressInterval();
    }

    private DownloadUtils() {
    }

    /**
     * Fetches the uri with the given Accept header into the file. A response other than 200 or
     * one whose Content-Type is in unacceptableMimeTypes throws an IOException. A failed or
     * cancelled download leaves no file behind, since an existing file counts as downloaded.
     */
    static void downloadFile(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        boolean complete = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    if (bytesSoFar >= nextReport) {
                        if (listener.onProgress(bytesSoFar)) {
                            return;
                        }
                        nextReport = bytesSoFar + listener.getProgressInterval();
                    }
                }
                if (listener.onProgress(bytesSoFar)) {
                    return;
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
