/*
 * Keeps one MediaPlayer at a time. open() releases the old player, creates a new one, sets its
 * source and calls prepareAsync; the callbacks on this service then start it, advance the
 * playlist, or stop on error. state is what the service aims for, while prepared tells whether the
 * player may report its position or seek. Every state change goes through setState, which mirrors
 * it into the playlist and broadcasts it. A client calls setPlaylist and then clearPendingState,
 * or refresh, to hand over a playlist.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * A started and bound service that plays the tracks of one playlist with a MediaPlayer. Clients
 * bind to it to hand over their playlist and to read the player state, and drive it with intents
 * whose actions getPlayAction(), getPauseAction() and the like name. Every change is told to the
 * app with a broadcast (category DEFAULT). Bundled sounds are opened from the assets under the
 * playlist's folder, all other tracks by their URI.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private static final String ACTION_PLAY =
        "com.SelsaBex.klaksontelolet.busteloletom.audio.action.PLAY";

    private static final String ACTION_PAUSE =
        "com.SelsaBex.klaksontelolet.busteloletom.audio.action.PAUSE";

    private static final String ACTION_STOP =
        "com.SelsaBex.klaksontelolet.busteloletom.audio.action.STOP";

    private static final String ACTION_PREVIOUS =
        "com.SelsaBex.klaksontelolet.busteloletom.audio.action.PREVIOUS";

    private static final String ACTION_NEXT =
        "com.SelsaBex.klaksontelolet.busteloletom.audio.action.NEXT";

    /**
     * Index of the playlist track that ACTION_PLAY plays.
     */
    private static final String EXTRA_TRACK_INDEX =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.TRACK_INDEX";

    private static final String BROADCAST_STATE_CHANGED =
        "com.SelsaBex.klaksontelolet.busteloletom.broadcast.STATE_CHANGED";

    private static final String BROADCAST_POSITION_CHANGED =
        "com.SelsaBex.klaksontelolet.busteloletom.broadcast.POSITION_CHANGED";

    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        "com.SelsaBex.klaksontelolet.busteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED";

    private static final String BROADCAST_TRACK_CHANGED =
        "com.SelsaBex.klaksontelolet.busteloletom.broadcast.TRACK_CHANGED";

    private static final String BROADCAST_ERROR =
        "com.SelsaBex.klaksontelolet.busteloletom.broadcast.ERROR";

    private static final String EXTRA_STATE =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.STATE";

    private static final String EXTRA_PLAYER_TYPE =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.PLAYER_TYPE";

    private static final String EXTRA_SEEK_POSITION =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.SEEK_POSITION";

    private static final String EXTRA_NOW_PLAYING_TEXT =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.NOW_PLAYING_TEXT";

    private static final String EXTRA_ERROR_MESSAGE =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.ERROR_MESSAGE";

    /**
     * Shared with the client that set it. The service moves its current index, shuffles it and
     * writes its playback state into it, so the client sees those changes.
     */
    private Playlist playlist;

    /**
     * The player of the track being prepared, played or paused; null while stopped.
     */
    private MediaPlayer player;

    /**
     * The track opened in player.
     */
    private AudioItem playerItem;

    /**
     * True from onPrepared until release. Position, duration and seeks use the player only while
     * it is true.
     */
    private boolean prepared;

    /**
     * Starts as Stopped and is changed only through setState.
     */
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Set by setAutoStart and read only by select().
     */
    private boolean autoStart;

    /**
     * Returns a {@link ServiceBinder} for the service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without an index the playlist's current track plays, or resumes when it is paused.
            if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
                // The default 0 is never used, because hasExtra was checked. play() resets an
                // out-of-range index to 0.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                // A chosen track that is not the open one starts a new shuffled pass, first in it.
                if (playlist != null && playlist.getPlayOrder() == PlayOrder.SHUFFLE
                        && playlist.isValidIndex(index)
                        && !AudioItem.isSameTrack(playlist.getItem(index), playerItem)) {
                    // Example: in SHUFFLE with track 2 open, choosing index 5 reshuffles. Choosing
                    // index 2 again only resumes track 2.
                    playlist.setCurrentIndex(index);
                    playlist.shuffle();
                }
                play(index);
            }
            else if (playlist != null) {
                // With no playlist, a PLAY without an index does nothing.
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The move is not checked here. select() ignores an index outside the playlist.
                playlist.moveToPrevious();
                select();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // Past the last track (and no repeat) nothing changes.
            if (playlist != null && playlist.advance(TrackAdvanceReason.MANUAL)) {
                select();
            }
        }
        // Because of START_NOT_STICKY, a killed service is not recreated until a new intent
        // arrives, so this method is not called with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Frees the native player even if no STOP arrived.
        release();
        super.onDestroy();
    }

    /**
     * Starts the playlist's track at index (the first one for an invalid index). The track
     * already open in the player goes on: it resumes when paused.
     */
    private void play(int index)
    {
        // A missing or empty playlist leaves the state unchanged and sends no broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // For the same track, the player is kept, so a paused track resumes at its position
        // instead of reopening. Playing or Preparing is left as it is.
        if (player != null && AudioItem.isSameTrack(playlist.getItem(index), playerItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                else {
                    // onPrepared starts it.
                    setState(PlaybackState.Preparing);
                }
            }
        }
        else {
            open(index);
        }
    }

    /**
     * Opens the playlist's track at index in a new player and prepares it; onPrepared starts it.
     * A track that cannot be opened ends in Stopped and an ERROR broadcast.
     */
    private void open(int index)
    {
        // release() drops the previous player and resets prepared, so getCurrentPosition reports
        // -1 until the new track is prepared.
        release();
        playlist.setCurrentIndex(index);
        // playerItem is set before the source is set, so fail() names this track in its message.
        playerItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String uri = playerItem.getUri();
            if (playerItem.isLocalFile()) {
                // Folder "Audio111608" and URI "horn.wav" give "Audio111608/horn.wav".
                String folder = playlist.getFolder();
                AssetFileDescriptor afd = getAssets().openFd(
                    folder.length() > 0 ? folder + "/" + uri : uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                // A network URI or path goes to MediaPlayer as a string. prepareAsync below keeps
                // the fetch off the calling thread.
                player.setDataSource(uri);
            }
        }
        catch (IOException e) {
            // An IOException from openFd or setDataSource ends here, before any Preparing
            // broadcast, and fail() stops the service.
            fail();
            return;
        }
        // The broadcasts go out as Preparing, then TRACK_CHANGED, then the now-playing text.
        // prepareAsync comes last, so onPrepared always finds Preparing already set.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackName());
        broadcast(intent);
        player.prepareAsync();
    }

    private void pause()
    {
        // In Stopped or Paused, a PAUSE does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            // The prepared track then waits for PLAY.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Releases the player and stops the service once no client is bound.
     */
    private void stop()
    {
        // release() runs before setState, so receivers of the Stopped broadcast find no player.
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Follows a move of the playlist's current track by NEXT or PREVIOUS: while playing, or when
     * autoStart is set, the new track starts; otherwise it is only selected.
     */
    private void select()
    {
        // NEXT or PREVIOUS has already moved the index. An index outside the playlist ends here
        // with no broadcast.
        int index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing || autoStart) {
            open(index);
        }
        else {
            // Without autoStart and without playback, the old player is dropped, so a later PLAY
            // opens the newly selected track instead of resuming the old one.
            release();
            setState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
    }

    /**
     * Stops, then tells the error: the screens show its message as the title, so it comes after
     * the Stopped broadcast, which clears the title.
     */
    private void fail()
    {
        // The message is built before stop(), while playerItem still holds the failing track.
        // After release, getTrackName would fall back to the playlist's current track.
        String message = getString(R.string.unable_to_play_track, getTrackName());
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void release()
    {
        // Can run with no player; it still clears playerItem and prepared.
        if (player != null) {
            player.release();
            player = null;
        }
        playerItem = null;
        prepared = false;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // setPackage keeps the broadcast inside this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // prepared is set even when paused, so a later PLAY starts the track at once through
        // play()'s prepared branch.
        prepared = true;
        // A track paused while preparing stays paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist decides what comes next, by its repeat mode and play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // advance returns false when the playlist has no next track, and the service then stops
        // itself.
        if (playlist != null && playlist.advance(TrackAdvanceReason.COMPLETED)) {
            open(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Handled: no completion follows.
        return true;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Holds the playlist; clearPendingState() then takes it up.
     */
    public void setPlaylist(Playlist playlist)
    {
        // Nothing else changes here. Until clearPendingState runs, an open player may still play a
        // track of the old playlist, and getCurrentItem still returns it.
        this.playlist = playlist;
    }

    /**
     * Takes up the playlist just set: its current track is the service's current track, so an
     * open track that is not that one is stopped and released.
     */
    public void clearPendingState()
    {
        // Example: the player has horn.wav open and the new playlist's current item is the same
        // ASSET horn.wav, so playback continues. Any other current item, or a null playlist,
        // releases the player and broadcasts Stopped.
        if (player != null && (playlist == null || !AudioItem.isSameTrack(playerItem, playlist.getCurrentItem()))) {
            release();
            setState(PlaybackState.Stopped);
        }
    }

    public void refresh() { clearPendingState(); }

    /**
     * Whether a track that NEXT or PREVIOUS selects while the player is not playing starts at once
     * (true) or is only selected (false).
     */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public void setContinuous(boolean autoStart) { setAutoStart(autoStart); }

    /**
     * Seeks the prepared track to ms and broadcasts the new position.
     */
    public void seekTo(int ms)
    {
        // A seek before preparation completes is dropped, with no broadcast.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    /**
     * The position in ms, -1 when no track is prepared.
     */
    public int getCurrentPosition()
    {
        // The -1 lets the seek bar updater show 0:00 instead of a formatted time.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getPosition() { return getCurrentPosition(); }

    /**
     * The duration in ms, -1 when no track is prepared.
     */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * True while a track plays or is being prepared to play.
     */
    public boolean isPlaying()
    {
        // Preparing counts as playing, so the seek bar updater keeps reposting while a track
        // loads.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isStarted() { return isPlaying(); }

    /**
     * True while stopped: no track is open.
     */
    public boolean isIdle()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the open track comes over the network, not from the bundled assets.
     */
    public boolean isStreaming()
    {
        // player != null guards playerItem. open() sets playerItem before creating the player, and
        // release() clears them together.
        return player != null && !playerItem.isLocalFile();
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public PlaybackState getState() { return getPlaybackState(); }

    /**
     * The track open in the player, else the playlist's current track (null when none).
     */
    public AudioItem getCurrentItem()
    {
        // While a track is open its item is returned, even if the playlist's current index has
        // moved since.
        if (player != null) {
            return playerItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The current track's title, else its URI; "" without a current track.
     */
    public String getTrackName()
    {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // Example: an item titled "" with URI horn.wav is named horn.wav.
        return item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
    }

    public String getNowPlayingText() { return getTrackName(); }

    public RepeatMode getRepeatMode()
    {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode is ignored.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlayOrder getPlayOrder()
    {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
