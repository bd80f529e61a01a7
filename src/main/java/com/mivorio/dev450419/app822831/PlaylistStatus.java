package com.mivorio.dev450419.app822831;

/**
 * States of a playlist manager's load / expand / save work. Kept in shared preferences and
 * broadcast extras by name().
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks values saved under the old name; reordering
     * does not.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    /** The saved playlist is older than the requested max age. */
    STALE,
    /** The saved playlist was loaded and is recent enough. */
    FRESH,
    /** No saved playlist file exists. */
    NOT_FOUND
}
