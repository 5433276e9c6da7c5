/*
 * Reacts to the playlist manager's broadcasts for an Audio111608 screen. A loaded or expanded
 * playlist is read from Audio111608_PlaylistManager's static current playlist and pushed to the
 * service and the list. It is also handed to the service outright when the service held the old
 * list or none. A failed load starts expandPlaylist, whose result comes back as PLAYLIST_EXPANDED,
 * and an expansion error stops the spinner.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the playlist the manager published and installs it in the activity and, when related, in
 * the service. The stored repeat and shuffle preferences override whatever the loaded playlist
 * carried.
 */
public class Audio111608PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction, and every branch reads and replaces fields on this activity.
     */
    final Audio111608 audioActivity;

    public Audio111608PlaylistManagerReceiver(Audio111608 owner) {
        audioActivity = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, so the broadcast is ignored.
        final String action = intent.getAction();
        if ("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Computed before the activity's playlist is replaced, so it compares the service with
            // the old playlist. It is also true when the service holds no playlist.
            boolean audioPlaying =
                (audioActivity.audioService != null &&
                 (audioActivity.audioService.getPlaylist() == null ||
                  (audioActivity.audioService.getPlaylist().matches(audioActivity.playlist))));
            // Read from the activity before the swap, so the new playlist receives the activity's
            // modes.
            RepeatMode repeatMode = audioActivity.getRepeatMode();
            PlayOrder playOrder = audioActivity.getPlaylistMode();

            final Playlist tempPlaylist = Audio111608_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the activity and the service unchanged.
            if (tempPlaylist != null) {
                audioActivity.playlist = tempPlaylist;
                audioActivity.playlist.setRepeatMode(repeatMode);
                audioActivity.playlist.setPlayOrder(playOrder);
                // updateServicePlaylist runs on every load, while the direct setPlaylist below
                // runs only when audioPlaying is true.
                audioActivity.updateServicePlaylist(audioActivity.playlist);
                audioActivity.updateListAdapter(audioActivity.getListView());
                audioActivity.updateModeIndicators();
                // A loaded playlist is saved back. The expanded branch skips this, because
                // expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                audioActivity.savePlaylist();
                if (audioPlaying) {
                    // Example: a service that held the old matching playlist, or none, gets the
                    // new instance and its pending state cleared. A service on an unrelated
                    // playlist keeps its own.
                    audioActivity.audioService.setPlaylist(audioActivity.playlist);
                    audioActivity.audioService.clearPendingState();
                }
                audioActivity.updateSeekBar();
                // This check runs after the swap, so isPlayingCurrentPlaylist compares the service
                // with the new playlist.
                if (audioActivity.audioService != null &&
                    audioActivity.isPlayingCurrentPlaylist() &&
                    audioActivity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (audioActivity.progressIndicator != null) {
                        audioActivity.progressIndicator.hide();
                    }
                }
            }
        } else if ("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // If nothing could be loaded, it falls back to building the playlist from resources.
            audioActivity.expandPlaylist();
        } else if ("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same check as the loaded branch, taken before the activity's playlist is replaced.
            boolean audioPlaying =
                (audioActivity.audioService != null &&
                 (audioActivity.audioService.getPlaylist() == null ||
                  audioActivity.audioService.getPlaylist().matches(audioActivity.playlist)));
            RepeatMode repeatMode = audioActivity.getRepeatMode();
            PlayOrder playOrder = audioActivity.getPlaylistMode();

            final Playlist tempPlaylist = Audio111608_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null) {
                audioActivity.playlist = tempPlaylist;
                audioActivity.playlist.setRepeatMode(repeatMode);
                audioActivity.playlist.setPlayOrder(playOrder);
                audioActivity.updateServicePlaylist(audioActivity.playlist);
                audioActivity.updateListAdapter(audioActivity.getListView());
                audioActivity.updateModeIndicators();
                if (audioPlaying) {
                    audioActivity.audioService.setPlaylist(audioActivity.playlist);
                    audioActivity.audioService.clearPendingState();
                }
            }
            // The spinner is hidden even when the manager returned no playlist.
            audioActivity.hideExpandProgress();
        } else if ("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            // A missing STATUS extra leaves everything unchanged.
            final String status = intent.getStringExtra(
                "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING gets a reaction:
                // stopping the spinner.
                final CacheError error = CacheError.valueOf(status);
                switch (error) {
                    case ERROR_EXPANDING:
                        audioActivity.hideExpandProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
