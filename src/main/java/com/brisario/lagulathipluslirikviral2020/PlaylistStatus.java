/*
 * Lists a playlist's load, expand and save stages, each as an in-progress value followed by its
 * outcomes.
 */
package com.brisario.lagulathipluslirikviral2020;

/**
 * The state of the playlist a PlaylistManager works on. The names are stored in preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
