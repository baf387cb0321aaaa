package com.Priroro.NabilAlAwadi;

/**
 * What a playlist manager is doing or last did with its playlist; stored by name in the manager's
 * shared preferences so the screens can read it without binding to the service.
 */
public enum PlaylistStatus
{
    /**
     * Stored by name, so renaming a constant changes what is written and no longer matches earlier
     * values.
     */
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
