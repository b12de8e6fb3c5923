/*
 * The constant names must keep matching the preference's stored entry values.
 */
package syvito.somali;

/**
 * How an episode is played: STREAM plays from the network, DOWNLOAD downloads it first. The names
 * are the entry values of DEFAULT_PLAY_MODE in podcast_prefs.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
