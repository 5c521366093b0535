package com.P.Squaremusic.sansinternet;

/**
 * States of a playlist manager's load, expand and save work. The names are stored in
 * SharedPreferences and broadcast, and read back with valueOf.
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
