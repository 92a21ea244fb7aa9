/*
 * Covers each job the manager runs (loading, expanding, saving), each with a running state and end
 * states for success, error and cancel.
 */
package com.mivorio.dev5592.app509392;

/**
 * Where a podcast's playlist manager stands with its playlist. The manager stores the name() in
 * its preferences and sends it in the STATUS extra of its broadcasts, so the names must stay.
 */
public enum PlaylistStatus {
    /** Nothing done yet, or nothing stored. */
    UNKNOWN,
    LOADING,
    /** Loaded, and within the asked maximum age. */
    FRESH,
    /** The saved playlist was older than the asked maximum age, so it was not used. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /**
     * Expansion fetches the feeds named in the track arrays.
     */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
