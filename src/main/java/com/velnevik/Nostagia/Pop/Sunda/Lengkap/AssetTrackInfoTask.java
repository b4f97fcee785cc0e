package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to the callback; the descriptor is closed
 * afterwards. The callback gets null when the asset cannot be read.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
