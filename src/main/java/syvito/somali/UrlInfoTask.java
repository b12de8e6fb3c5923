/*
 * Runs a MediaMetadataRetriever over a url in doInBackground and passes the resulting TrackInfo,
 * or null, to the listener in onPostExecute. The retriever is released before the result leaves
 * the background step.
 */
package syvito.somali;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. The listener gets null when the file can't be read.
 */
class UrlInfoTask extends ItemTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    UrlInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is read; the empty map picks the url overload with no extra
            // request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after the tags have been copied into TrackInfo, so freeing the retriever loses
            // nothing.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
