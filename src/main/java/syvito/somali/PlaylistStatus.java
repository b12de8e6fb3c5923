/*
 * Covers three phases, load, expand and save, each with an in-progress state, a success state and
 * failure states.
 */
package syvito.somali;

/**
 * Status of a playlist manager. The names are stored under "STATUS" in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
