package syvito.somali;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays or streams the playlist the screens hand over. For now only what the playlist managers
 * call: the playback states and the statics that receive a loaded or expanded playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The latest playlist a manager handed on; Playlist.checkState drops it. */
    static Playlist pendingPlaylist;

    /** Notify the service that the playlist has been loaded and linked. */
    public static void onPlaylistLoaded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    /** Notify the service that the playlist has been expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
