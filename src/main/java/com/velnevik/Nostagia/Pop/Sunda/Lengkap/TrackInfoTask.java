package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of what the track-info dialog shows for one track: the stream status of a
 * live stream ({@link Listener}) or the tags of an asset or file ({@link AssetTrackInfoTask},
 * {@link FileInfoTask}). Screens hold any of them in one field, to cancel it with the dialog; a
 * cancelled task reports nothing. The result is delivered on the main thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
