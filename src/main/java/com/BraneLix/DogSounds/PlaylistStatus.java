/*
 * UNKNOWN comes before any request; the other values are grouped by phase: loading, expanding and
 * saving.
 */
package com.BraneLix.DogSounds;

/**
 * Where Audioplayer_1609950222_db211148b6_PlaylistManager's last request stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
