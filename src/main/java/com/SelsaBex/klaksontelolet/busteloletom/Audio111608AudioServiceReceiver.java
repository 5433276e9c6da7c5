/*
 * Mirrors the playback service's broadcasts in an Audio111608 screen. State changes drive the
 * play/pause buttons, seek bar, progress indicator and title. Position updates move the seek bar
 * and time label, and text, track and error broadcasts update the title or the menu. Every branch
 * reads and writes the activity's fields directly, so each view may be null and is checked before
 * use. The receiver keeps the activity it was built with and never swaps it.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Acts only while the service plays this activity's playlist. Broadcasts about any other playlist
 * are ignored.
 */
public class Audio111608AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once in the constructor, and every branch reaches the views through it.
	 */
	final Audio111608 audioActivity;

	public Audio111608AudioServiceReceiver(Audio111608 owner) {
		audioActivity = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches none of the comparisons below, because equals is called on the
		// constant, so the broadcast is ignored.
		final String action = intent.getAction();

        if (this.audioActivity.isPlayingCurrentPlaylist()) {
            if ("com.SelsaBex.klaksontelolet.busteloletom.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText =
                    intent.getStringExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.STATE");
                final int playerType =
                    intent.getIntExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid PlaybackState name.
                final PlaybackState playbackState =
                    PlaybackState.valueOf(stateText);
                // A state not listed here changes no view, but the adapter refresh below still
                // runs.
                switch (playbackState) {
                    case Playing:
                        audioActivity.updateSeekBar();
                        audioActivity.updatePlayPauseButtons(true);
                        // The indicator and time label are shown only when both views exist. If
                        // either is null, neither is touched.
                        if (audioActivity.progressIndicator != null &&
                                audioActivity.currentTimeView != null) {
                            audioActivity.progressIndicator.show();
                            audioActivity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        audioActivity.updatePlayPauseButtons(false);
                        // Paused hides the indicator but leaves currentTimeView's visibility as it
                        // was.
                        if (audioActivity.progressIndicator != null) {
                            audioActivity.progressIndicator.hide();
                        }
                        break;
                    // Stopped resets the seek bar and clears the title, unless the title is
                    // already the no_track placeholder.
                    case Stopped:
                        // Unlike Paused, Stopped shows the indicator again after the reset.
                        audioActivity.resetSeekBar();
                        audioActivity.updatePlayPauseButtons(false);
                        if (audioActivity.progressIndicator != null &&
                                audioActivity.currentTimeView != null) {
                            audioActivity.progressIndicator.show();
                            audioActivity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText is compared with the localized no_track string. With a null
                        // statusText the title is left untouched.
                        if (audioActivity.statusText != null &&
                                !(audioActivity.statusText.equals(audioActivity.getString(R.string.no_track)))) {
                            this.audioActivity.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's track name and the pause button before
                    // playback begins, and resets the position to 0:00.
                    case Preparing:
                        // Without a bound service the title is kept, and only the buttons,
                        // indicator and position change.
                        if (audioActivity.audioService != null) {
                            String trackName = audioActivity.audioService.getTrackName();
                            this.audioActivity.setTrackTitle(trackName);
                        }
                        audioActivity.updatePlayPauseButtons(true);
                        if (audioActivity.progressIndicator != null &&
                                audioActivity.currentTimeView != null) {
                            audioActivity.progressIndicator.show();
                            audioActivity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (audioActivity.seekBar != null) {
                            audioActivity.seekBar.setProgress(0);
                        }
                        audioActivity.setCurrentTimeText("0:00");
                        break;
                }
                // Rows are redrawn after every state change, so the playing-row marking follows
                // the service.
                BaseAdapter adapter = (BaseAdapter) audioActivity.getListAdapter();
                // The adapter may be null before the list is set up, and the cast expects a
                // BaseAdapter subclass.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SelsaBex.klaksontelolet.busteloletom.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position is dropped, and the time label is not updated
                // either.
                if (audioActivity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, so the bar and label go to the
                    // start.
                    final int seekPosition =
                        intent.getIntExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.SEEK_POSITION", 0);
                    audioActivity.seekBar.setProgress(seekPosition);
                    audioActivity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.SelsaBex.klaksontelolet.busteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.SelsaBex.klaksontelolet.busteloletom.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other title is replaced with an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = audioActivity.getString(R.string.no_track);
                } else if (this.audioActivity.audioService != null &&
                    this.audioActivity.audioService.getPlaybackState() ==
                    PlaybackState.Stopped) {
                    // Example: the service is Stopped, the title shows a track name and "Song"
                    // arrives, so the title becomes "". If the title already equals no_track,
                    // "Song" is shown.
                    if (this.audioActivity.statusText != null &&
                        !this.audioActivity.statusText.equals(audioActivity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                // setTrackTitle always runs here, whichever branch above chose the text.
                this.audioActivity.setTrackTitle(nowPlayingText);
            } else if ("com.SelsaBex.klaksontelolet.busteloletom.broadcast.TRACK_CHANGED".equals(action)) {
                // The menu is built anew, so the share button's intent names the new track.
                audioActivity.supportInvalidateOptionsMenu();
            } else if ("com.SelsaBex.klaksontelolet.busteloletom.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                    "com.SelsaBex.klaksontelolet.busteloletom.extra.ERROR_MESSAGE");
                // An error message replaces the track title. A missing message leaves the title as
                // it was.
                if (message != null) {
                    this.audioActivity.setTrackTitle(message);
                }
            }
        }
	}
}
