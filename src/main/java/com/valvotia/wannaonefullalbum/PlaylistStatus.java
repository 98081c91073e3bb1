package com.valvotia.wannaonefullalbum;

/**
 * The state of a playlist manager's last job. The managers persist it by name() under the key
 * "STATUS" and send it by name() in their broadcasts; readers use valueOf.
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
