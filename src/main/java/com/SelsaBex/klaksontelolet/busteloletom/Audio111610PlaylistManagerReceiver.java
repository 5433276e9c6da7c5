/*
 * Handles the playlist manager's broadcasts for the activity. When a playlist is loaded or
 * expanded, it replaces activity.playlist, takes the activity's stored repeat mode and play order,
 * and refreshes the list and mode indicators. When allowed, it also refreshes the bound
 * AudioService. When no saved playlist exists, expansion is started, and an expansion error hides
 * the refresh spinner. The intent carries no playlist: the manager publishes it through the static
 * Audio111610_PlaylistManager.getCurrentPlaylist(). The receiver keeps no state beyond the
 * activity it updates.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Adopts playlists produced by the manager and is registered in onStart.
 */
public class Audio111610PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity whose playlist, service and views every branch updates. It is set once by the
     * constructor.
     */
    final Audio111610 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // This flag is cleared only by the service checks in the LOADED and EXPANDED branches.
        // Example: if the service holds playlist A and activity.playlist is A, it stays true and
        // the service gets the new playlist. If the service holds B, it keeps B. If there is no
        // bound service, nothing is handed over.
        boolean updateService = true;
        String s = intent.getAction();
        if("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // Decided before activity.playlist is replaced, so it compares the service with the
            // old playlist. A service with no playlist is updated.
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSameAs(activity.playlist))
                updateService = false;
            // Stored order and repeat mode override those carried by the loaded playlist.
            RepeatMode repeatmode = activity.getRepeatMode();
            PlayOrder playorder = activity.getPlaylistMode();
            // The playlist is read from the manager's static getter, not from the intent. A null
            // result leaves the activity untouched in this branch.
            Playlist playlist = Audio111610_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlayOrder(playorder);
                Audio111610.syncServicePlaylist(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                Audio111610.updateModeIndicators(activity);
                // The loaded playlist is saved again, while the expanded one is not re-saved here.
                activity.savePlaylist();
                // audioService is non-null here, because updateService is false whenever it is
                // null.
                if(updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                // A paused service on this playlist restarts progressHelper.
                if(activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused)
                    Audio111610.startTimeBlink(activity);
            }
        } else
        if("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
        {
            // No saved playlist was loaded, so it is built by expansion instead.
            activity.expandPlaylist();
        } else
        if("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            // This is the same check and adoption as in the LOADED branch, without the save, the
            // seek bar update or the blink restart.
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSameAs(activity.playlist))
                updateService = false;
            RepeatMode repeatmode = activity.getRepeatMode();
            PlayOrder playorder = activity.getPlaylistMode();
            Playlist playlist = Audio111610_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlayOrder(playorder);
                Audio111610.syncServicePlaylist(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                Audio111610.updateModeIndicators(activity);
                if(updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist was published.
            activity.hideRefreshProgress();
        } else
        if(!"com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.ERROR".equals(s))
        {
            // Only ERROR_EXPANDING hides the spinner. valueOf throws on an unknown status name.
            // PLAYLIST_SAVED is ignored.
            s = intent.getStringExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.STATUS");
            // A missing STATUS extra ends the branch without touching the activity.
            if(s != null)
                switch(CacheError.valueOf(s))
                {
                case ERROR_EXPANDING: 
                    activity.hideRefreshProgress();
                    break;

                default:
                    break;
                }
        }
    }

    /**
     * The activity passed here is the only object the receiver changes.
     */
    public Audio111610PlaylistManagerReceiver(Audio111610 audio111610)
    {
        super();
        activity = audio111610;
    }
}
