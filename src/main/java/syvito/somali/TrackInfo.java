/*
 * Copies four text tags out of a MediaMetadataRetriever into plain fields. It also offers a
 * release helper, so callers can free the retriever in a finally block without handling its
 * checked exception.
 */
package syvito.somali;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of an audio file. A tag the file lacks is null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Takes the tags from a retriever that has its data source set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever is only read here, never released; the caller still owns it.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() declares IOException, which is dropped so finally blocks stay short.
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
