/*
 * Lists in-progress and end states for three steps, load, expand and save; only save has no
 * cancelled state.
 */
package com.taldadex.haruskahakumati;

/**
 * The step a playlist manager is at, or how its last step ended.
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
