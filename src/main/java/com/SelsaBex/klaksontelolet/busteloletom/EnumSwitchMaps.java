/*
 * Builds four lookup tables, one each for PlayOrder, CacheError, PlaybackState and RepeatMode,
 * indexed by a constant's ordinal. Each table numbers its listed constants from 1 upward in the
 * order they appear here, so code can branch on an int instead of the enum. The tables are sized
 * from values(), so every ordinal is a valid index.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class EnumSwitchMaps {
   static final int[] SWITCH_MAP_PLAY_ORDER = new int[PlayOrder.values().length];
   static final int[] SWITCH_MAP_PLAYLIST_ERROR;
   static final int[] SWITCH_MAP_PLAYBACK_STATE;
   static final int[] SWITCH_MAP_REPEAT_MODE;

   static {
      // Each assignment has its own try, so a constant missing at run time (NoSuchFieldError)
      // leaves only its own slot at 0 and the others are still filled. In these tables 0 means no
      // case.
      try {
         SWITCH_MAP_PLAY_ORDER[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_PLAY_ORDER[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      SWITCH_MAP_PLAYLIST_ERROR = new int[CacheError.values().length];

      try {
         SWITCH_MAP_PLAYLIST_ERROR[CacheError.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_PLAYLIST_ERROR[CacheError.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_PLAYLIST_ERROR[CacheError.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      SWITCH_MAP_PLAYBACK_STATE = new int[PlaybackState.values().length];

      try {
         SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      // Example: RepeatMode.ONE_TRACK maps to 2 and ALL_TRACKS to 3, while any RepeatMode constant
      // not listed here maps to 0.
      SWITCH_MAP_REPEAT_MODE = new int[RepeatMode.values().length];

      try {
         SWITCH_MAP_REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         SWITCH_MAP_REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
