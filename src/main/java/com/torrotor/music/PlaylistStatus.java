/*
 * Lists the playlist manager's states in groups: loading, expanding and saving, each with its
 * outcome states.
 */
package com.torrotor.music;

/**
 * Where the playlist manager stands with its playlist. Stored by name() in shared preferences and
 * sent by name() in the manager's broadcasts.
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
