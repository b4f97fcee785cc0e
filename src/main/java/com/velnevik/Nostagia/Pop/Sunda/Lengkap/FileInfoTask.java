package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file (a path) or a remote file (an http or https URL) and hands them
 * to the callback. The callback gets null when the file cannot be read.
 */
final class FileInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
