/*
 * The manager's phases and outcomes; setStatus stores a constant's name, so renaming a constant
 * stops saved statuses from reading back.
 */
package com.dravelia.lagu.nissasabyan;

/**
 * Status of the {@link PlaylistManager}, as stored in its
 * preferences and sent in its broadcasts.
 */
enum LoadState {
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
