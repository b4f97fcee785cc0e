package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * The state of a playlist manager's last load, expansion or save. The managers persist it by
 * name and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
