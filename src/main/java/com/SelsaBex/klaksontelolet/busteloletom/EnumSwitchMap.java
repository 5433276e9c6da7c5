/*
 * Tables that turn an enum constant's ordinal into a fixed case number starting at 1, one table
 * each for play order, cache error, playback state and repeat mode. Each array is sized by
 * values().length, so any ordinal not listed keeps 0. Each store sits in its own try that swallows
 * NoSuchFieldError, so a constant missing at run time leaves its slot at 0 instead of failing
 * class loading. Example: amRepeatMode[RepeatMode.ALL_TRACKS.ordinal()] is 3 whatever position
 * ALL_TRACKS has in its enum.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class EnumSwitchMap
{
	static final int[] amPlayOrder = new int[PlayOrder.values().length];
	static final int[] amStorageError;
	static final int[] amPlaybackState;
	static final int[] amRepeatMode;

	static {
		try {
			amPlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError) {
		}

		try {
			amPlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError1) {
		}

		amStorageError = new int[CacheError.values().length];

		try {
			amStorageError[CacheError.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError2) {
		}

		try {
			amStorageError[CacheError.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError3) {
		}

		try {
			amStorageError[CacheError.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError localNoSuchFieldError4) {
		}

		amPlaybackState = new int[PlaybackState.values().length];

		try {
			amPlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError5) {
		}

		try {
			amPlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError6) {
		}

		try {
			amPlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError localNoSuchFieldError7) {
		}

		try {
			amPlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError localNoSuchFieldError8) {
		}

		amRepeatMode = new int[RepeatMode.values().length];

		try {
			amRepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError9) {
		}

		try {
			amRepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError10) {
		}

		try {
			amRepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError localNoSuchFieldError11) {
		}
	}
}
