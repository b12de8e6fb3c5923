/*
 * The single callback through which the info tasks return a track's tags.
 */
package syvito.somali;

/**
 * Receives the tags read by AssetInfoTask or UrlInfoTask, on the main thread. info is null when
 * the file could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
