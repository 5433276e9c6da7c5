/*
 * Mirrors playback service broadcasts in an Audio111610 screen. State changes set the buttons,
 * seek bar and time blink, partly through static Audio111610 helpers. Position updates move the
 * seek bar and time label, and text, track and error broadcasts change the title or the menu. The
 * dispatch matches the Audio111608 receiver, except that Paused starts the time blink rather than
 * hiding a progress indicator.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Reflects AudioService broadcasts in the activity and is registered in onStart. Every broadcast
 * is ignored unless the service holds this activity's playlist.
 */
public class Audio111610AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set in the constructor at the end of the class.
     */
    final Audio111610 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action falls through every comparison and is ignored.
        String s = intent.getAction();
        if(activity.isPlayingThisPlaylist())
        {
            if("com.SelsaBex.klaksontelolet.busteloletom.broadcast.STATE_CHANGED".equals(s))
            {
                String state = intent.getStringExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.STATE");
                intent.getIntExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch(PlaybackState.valueOf(state))
                {
                // Shows pause, resets the seek bar and time, and shows the now-playing text.
                case Preparing: 
                    // Here the title comes from getNowPlayingText, not from the track name.
                    if(activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    // Every state except Paused stops the blink, so the time label blinks only
                    // while paused.
                    Audio111610.stopTimeBlink(activity);
                    if(activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTimeText("0:00");
                    break;

                // Clears the title unless it already shows no_track.
                case Stopped: 
                    // resetSeekBar and the blink helpers are static on Audio111610 and take the
                    // activity as their argument.
                    Audio111610.resetSeekBar(activity);
                    activity.updatePlayPauseButtons(false);
                    Audio111610.stopTimeBlink(activity);
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;

                case Playing: 
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    Audio111610.stopTimeBlink(activity);
                    break;

                // Shows play and starts progressHelper.
                case Paused: 
                    activity.updatePlayPauseButtons(false);
                    Audio111610.startTimeBlink(activity);
                    break;

                // Any other state changes no view, but the rows are still redrawn below.
                default:
                    break;
                }
                // Any state change redraws the rows.
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            } else
            if("com.SelsaBex.klaksontelolet.busteloletom.broadcast.POSITION_CHANGED".equals(s))
            {
                if(activity.seekBar != null)
                {
                    // Missing extra reads as 0. Same unit as the seek bar maximum, the duration.
                    int j = intent.getIntExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(j);
                    activity.setCurrentTimeText(TimeFormatter.format(j));
                }
            } else
            if("com.SelsaBex.klaksontelolet.busteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String text = intent.getStringExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while stopped is blanked, unless the
                // title already shows no_track.
                if(text != null && text.length() != 0) {
                	// Example: the service is Stopped, the title shows a track and "Song" arrives,
                	// so the title becomes "". If the title already shows no_track, or the service
                	// is playing, "Song" is shown.
                	if(activity.audioService != null
                            && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText
                                    .equals(activity.getString(R.string.no_track))) {
                        text = "";
                	}
                }
                else {
                    text = activity.getString(R.string.no_track);
                }
                // The title is set in every case, including after blanking.
                activity.setTrackTitle(text);
            } else
            if("com.SelsaBex.klaksontelolet.busteloletom.broadcast.TRACK_CHANGED".equals(s))
            {
                // The menu is built anew, so the share button's intent names the new track.
                activity.supportInvalidateOptionsMenu();
            } else
            if(!"com.SelsaBex.klaksontelolet.busteloletom.broadcast.TRACK_CHANGED".equals(s)
                    && "com.SelsaBex.klaksontelolet.busteloletom.broadcast.ERROR".equals(s))
            {
                // Only ERROR changes the title, and only when it carries a message.
                s = intent.getStringExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.ERROR_MESSAGE");
                if(s != null)
                    activity.setTrackTitle(s);
            }
        }
    }

    public Audio111610AudioServiceReceiver(Audio111610 audio111610)
    {
        super();
        activity = audio111610;
    }
}
