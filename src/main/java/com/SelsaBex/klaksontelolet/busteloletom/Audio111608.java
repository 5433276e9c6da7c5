/*
 * Shows one bundled audio playlist as a list and drives playback by sending play, pause, stop,
 * previous and next Intents to AudioService. From the list a track can be set as ringtone,
 * notification or alarm sound, shared, cached, rewound or opened in a track-info dialog. The
 * playlist is either built here from resource arrays or, when it is expandable, loaded, expanded
 * and saved by Audio111608_PlaylistManager, whose results come back as broadcasts. onStart binds
 * the audio service and registers three broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so the playlist and service fields are shared with those receivers and
 * connection objects. Shuffle and repeat choices live in a named preferences file, while the
 * list's scroll position lives in the activity's own preferences.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener: onCreate attaches this activity to the play, pause, previous and
 * next buttons and to the shuffle and repeat boxes, and onClick dispatches on the view id.
 */
public class Audio111608 extends SherlockListActivity
	implements View.OnClickListener {

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so each is registered at most once per start.
     */
    private Audio111608AudioServiceReceiver audioServiceReceiver;
    private Audio111608SetRingtoneReceiver setRingtoneReceiver;
    private Audio111608PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Index of the applied theme, -1 until onCreate reads it from ThemeHelper; it also supplies
     * the theme name used in share text when no track text is available.
     */
    int themeIndex = -1;
	/**
	 * Static and read through isAutoStartOnConnect; nothing in this class writes it.
	 */
	private static boolean autoStartOnConnect = true;
	private static UiHelper uiHelper = new UiHelper();
    /**
     * Set in onRetainNonConfigurationInstance, which runs during a configuration-change restart,
     * and cleared again in onPause.
     */
    private boolean resumingFromConfigChange;

    /**
     * List view state taken from onRestoreInstanceState; onResume applies it once and then clears
     * it, so a later resume does not jump back to an old scroll position.
     */
    private Parcelable listState;

    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The activity's own copy of the track list, which can differ from the list the service plays;
     * isPlayingCurrentPlaylist compares the two with matches, and several controls talk to the
     * service only when they match.
     */
    Playlist playlist;
	/**
	 * True only for a start without saved state; updateListAdapter clears it once both the
	 * playlist and the service are present, so the auto-play check there runs at most once.
	 */
	boolean needsInitialLoad;
    /**
     * Bound playback service, or null before the connection is made and after onDestroy; uses in
     * this class check for null first or go through isPlayingCurrentPlaylist, which does.
     */
    AudioService audioService;
    SeekBar seekBar;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle; saved as "StatusText" and put back on the title view in
     * onCreate.
     */
    String statusText;
    private StreamType streamType = StreamType.STREAM;
    /**
     * Saved as "ShowingTrackInfo"; onPrepareDialog fills dialog 2 only while it is true, and
     * onCreate asks for a playlist load with max age 0 when it was set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched: set by context menu group 6 before showDialog(3),
     * cleared by showTrackInfo or when the asset cannot be opened, and saved as "GettingTrackInfo"
     * so a recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * These fields hold the text of dialog 2; setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and a null or empty value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared in shouldLookUpStream, and carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private Audio111608CacheRefreshTask cacheRefreshTask;

    /**
     * Loader currently working for pendingItem; onDestroy cancels it, and showTrackInfo clears it
     * when a result arrives.
     */
    TrackInfoLoader trackInfoLoader;

    AsyncTask backgroundTask;

    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    private boolean startProgressWhenActionReady;
	/**
	 * True when the track resources describe an expandable playlist; the list then comes from
	 * Audio111608_PlaylistManager, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

    /**
     * History file name given to ShareActionProvider, which keeps its ranking of chosen share
     * targets there.
     */
    private static final String SHARE_HISTORY_FILE = "share_history.xml";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the existing Toast
	 * instead of creating another one.
	 */
	private Toast toast = null;
	/**
	 * Cleared in onStop after unbinding; while it is false, playTrack binds again instead of only
	 * refreshing the seek bar.
	 */
	boolean serviceBound = false;
	/**
	 * Set when onStart or playTrack calls bindService and cleared in onStop; it keeps onStart from
	 * binding twice while a bind is pending and lets onStop unbind even if the connection callback
	 * has not yet arrived.
	 */
	private boolean serviceBindRequested = false;

    /**
     * Feature switches, all on here; each gates both its entry added in onCreateContextMenu and
     * its handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Gates only the share action in the options menu; the context menu share entry follows
     * shareEnabled instead.
     */
    private boolean shareMenuEnabled = true;
    boolean cacheServiceBound;
    /**
     * When non-null, cache requests go straight to this service object; otherwise the context menu
     * actions send Intents to AudioCacheService.
     */
    AudioCacheService audioCacheService;
    boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from loader callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Added to list positions to get playlist indexes and subtracted again for goto_current_track;
     * with 0 the two numbering schemes are the same.
     */
    private int listOffset;

    /**
     * The connection objects are built with a reference to this activity; audioServiceConnection
     * is passed to bindService in onStart and playTrack and to unbindService in onStop.
     */
    private ServiceConnection audioServiceConnection = new Audio111608PlaybackServiceConnection(this);

    private ServiceConnection cacheServiceConnection = new Audio111608CacheServiceConnection(this);

    ProgressIndicator progressIndicator = new ProgressIndicator(new Audio111608BlinkRunnable(this));

    /**
     * Posted by updateSeekBar one second ahead while the service reports that playback has
     * started.
     */
    Runnable seekBarUpdater = new Audio111608ProgressUpdateRunnable(this);

    /**
     * Lets other classes in the package read the static auto-start flag.
     */
    static boolean isAutoStartOnConnect() {
        return autoStartOnConnect;
    }

    /**
     * Builds the status or share line for one item. With a non-empty title the text is the title,
     * then a bracket holding whichever of album, artist and year are non-empty, joined by ", ",
     * then the URI when showUri is true. Example: title "Horn", album "Bus", artist "Band", no
     * year gives "Horn (Bus, Band)". Without a title only the URI is used. The result is always
     * wrapped in the listening_to string, so a null item still yields that string with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.getTitle();
            if (title != null && title.length() > 0) {
                text = title;
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // showUri is checked only on the titled path; the untitled path already uses the
                // URI as its whole text.
                if (item.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                final String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, index valid, item not
     * a live stream, phone service for the ringtone type. The first failing check shows a long
     * toast and stops. Otherwise SetRingtoneService does the work, and its RINGTONE_SET or ERROR
     * broadcast reaches setRingtoneReceiver, registered in onStart.
     */
    private void setAsRingtone(int listIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives null here, which ends in the
                // error_could_not_get_selected_item toast rather than an exception.
                final AudioItem item =
                    playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (item != null) {
                    if (item.getType().isLive()) {
                        final String message = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                        final Toast toast =
                            Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // Only TYPE_RINGTONE is blocked by this check. Notification and alarm sounds
                    // go ahead whatever hasPhoneService returns.
                    if (!hasPhoneService()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            final String message = getString(
                                R.string.unable_to_set_ringtone_on_wifi);
                            final Toast toast =
                                Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    }
                    // The item goes as a Parcelable extra, together with the playlist folder and
                    // the RingtoneManager type constant.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    final String message = getString(
                        R.string.error_could_not_get_selected_item);
                    final Toast toast =
                        Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final String message = getString(R.string.error_no_playlist);
                final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // getRingtoneTypeName is called only on failure paths, with one of the three types
            // that onContextItemSelected passes in, so its exception branch is not reached from
            // this class.
            final String message = getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

	/**
	 * Asks Audio111608_PlaylistManager to load the saved playlist file, forwarding the max age in
	 * milliseconds: 86400000, one day, from onCreate and onRestart, or 0 when track info is being
	 * restored. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * playlistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeInMillis) {
		final Intent intent = new Intent(
			"com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.LOAD", null,
			this, Audio111608_PlaylistManager.class);
		intent.putExtra(
			"com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME",
			"Audio111608_playlist.json");
		intent.putExtra(
			"com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on the first call and swapping the
	 * playlist into the existing adapter afterwards. It then restores the scroll position saved by
	 * savePlaylistPosition and runs the one-time start-up check. With a null ListView it does
	 * nothing.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter oldAdapter = this.getListAdapter();
			if (oldAdapter == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
					playlist, R.layout.audio_list_row_audio111608);
				this.setListAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) oldAdapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// listIndex is the first visible row and listTop its pixel offset; both default to 0,
			// so a first run shows the top of the list.
			SharedPreferences sp = this.getPreferences(Activity.MODE_PRIVATE);
			if (sp != null) {
				int listPosition = sp.getInt("listIndex", 0);
				int listTop = sp.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(listPosition, listTop);
			}

			// Runs once per fresh start, and only once both the playlist and the bound service
			// exist, so it may happen on a later call after the service connects. A service that
			// is playing or idle with a different playlist is switched to track 0 of this one,
			// while a service already on this playlist is left alone.
			if (this.needsInitialLoad && playlist != null && audioService != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				final boolean samePlaylist = playlist.matches(currentPlaylist);
				if ((audioService.isPlaying() || audioService.isIdle()) && !samePlaylist) {
					this.playTrack(0);
				}
				this.needsInitialLoad = false;
			}
		}
	}

    // Fills the track info fields from the item and any stream metadata.
    void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // TrackInfo.empty() is compared by reference, so only that instance counts as having no
        // metadata; null or that instance falls back to the item's title and a blank stream
        // section.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "News" give "Radio", two line
                // separators, then "News".
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }
            // Builds five lines joined by the platform line separator: online or offline from
            // getStatus (any non-zero value is online), current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                .append(trackInfo.getStatus() != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.getCurrentListeners()),
                    Integer.valueOf(trackInfo.getUniqueListeners())))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.getPeakListeners())))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.getMaxListeners())))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.getBitrate())))
                .toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
        // only the title, stream and description sections can appear.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Called when a lookup finishes. The loader and pending item are cleared at once, so
     * onSaveInstanceState stops saving the item, while the dialog update is posted to uiHandler
     * and runs later on the UI thread.
     */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        this.trackInfoLoader = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Audio111608ShowTrackInfoRunnable(this, item, trackInfo));
        }
    }

    /**
     * Any order other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and the service's playlist, redraws the icon, stores
     * the order's name under PLAYLIST_MODE and shows the message if one is given; menu callers
     * pass null and change the mode without a toast.
     */
    private void setPlaylistMode(PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            // When the service list shares its order with the local list, the shuffle just applied
            // locally is not repeated on it; otherwise it is shuffled by itself, also when there
            // is no local list.
            if (playOrder == PlayOrder.SHUFFLE
                && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playOrder);
        // Mode settings go to this named preferences file, separate from the per-activity file
        // written by savePlaylistPosition; getPlaylistMode and getRepeatMode read them back from
        // here.
        final SharedPreferences sp = getSharedPreferences(
            "com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Same sequence as setPlaylistMode: the mode goes to the service and the local playlist, then
     * the icon is redrawn, REPEAT_MODE is stored and the optional toast is shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences sp = getSharedPreferences(
            "com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when the service reports playing and its playlist matches the
     * local one; in every other case, including playback of another playlist, play shows. The
     * buttons are looked up again if onCreate did not find them.
     */
    void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog then shows empty stream
     * info without starting a lookup.
     */
    boolean shouldLookUpStream(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts the track at a position: the local cursor is set, the service gets the local playlist
     * with pending state cleared and auto-start off, and a play Intent carrying TRACK_INDEX is
     * sent to the service. The same Intent is used for bindService when no bind exists yet.
     * Nothing is sent when the adapter returns no item or audioService is null.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter is asked for the item at the same number, so list positions and playlist
        // indexes are treated as equal here.
        final AudioItem item = (AudioItem) this.getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.clearPendingState();
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar, which sets the title
            // only when this field is null, fetch the new track name from the service.
            trackTitleView = null;
            // When no bind exists, binding uses the play Intent and marks the request as pending
            // for onStart and onStop; when already bound, the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible.
    void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing changes unless the service is bound and the new playlist is non-null; when the
        // service has no playlist yet, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // If the service's list is not the local list, it must match the new one, or this
                // method returns and the service keeps its own list. The current position is then
                // carried over: the old index stays when it still points at the service's current
                // item; otherwise the item is looked up in the new list by equality, then by URI,
                // giving -1 when it is absent. When the service's list is the local list, only the
                // playback state is copied.
                if (!oldPlaylist.equalsPlaylist(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: old index 4 still pointing at the playing item gives new index 4;
                    // an item found only by URI at 7 gives 7; -1 leaves the new list's index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state keeps the list showing the same playing or
                // paused state after the swap.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.clearPendingState();
        }
    }

    /**
     * Null or blank messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The time labels are looked up on first use and kept in their fields for later calls.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    final void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts an expansion of the track resources into a full playlist. A playlist with the same
     * id, tag, source and current modes, but built without withResources, is put in
     * Audio111608_PlaylistManager's static slot, and the EXPAND Intent carries the four resource
     * array ids, the save file name and a request to save afterwards. The spinner stays on the
     * refresh item until hideExpandProgress runs. If the builder returns null, a toast shows and
     * the list is redrawn from the current playlist.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent(
            "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio111608_PlaylistManager.class);
        final Playlist newPlaylist = new PlaylistExpander(this)
            .withId("Audio111608/playlist_563382_495624_111608")
            .withSource(PlaylistSource.AUTOMATIC)
            .withPlayOrder(this.getPlaylistMode())
            .withRepeatMode(this.getRepeatMode())
            .withTag(this.getClass().getName())
            .build();
        if (newPlaylist != null) {
            Audio111608_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio111608_track_files);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio111608_track_titles);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio111608_track_descriptions);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio111608_track_types);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME",
                "Audio111608_playlist.json");
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(intent);
            showExpandProgress();
        } else {
            final String message = getString(R.string.unable_to_expand_playlist);
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            updateListAdapter(getListView());
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep it and
     * onCreate can put it back.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE from the named preferences, defaulting to OFF. RepeatMode.valueOf either
     * returns a constant or throws IllegalArgumentException for a stored name that is not one, so
     * the fallbacks below (local playlist, then service, then OFF) run only when
     * getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences sp = getSharedPreferences(
            "com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if (sp != null) {
            repeatMode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default; here too the fallback chain
     * runs only without a preferences object.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        final SharedPreferences sp = getSharedPreferences(
            "com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if (sp != null) {
            playOrder = PlayOrder.valueOf(sp.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Writes the first visible row and its top offset to the activity's own preferences, plus the
     * playlist's playback state name and current index. Called from onPause and before a refresh,
     * and read back by updateListAdapter.
     */
    private void savePlaylistPosition() {
        final int firstVisiblePosition = getListView().getFirstVisiblePosition();
        final View firstChild = getListView().getChildAt(0);
        // With no child views the offset is stored as 0. Example: row 12 scrolled up by 30 pixels
        // stores 12 and -30, and setSelectionFromTop(12, -30) later restores the same view.
        final int top = firstChild == null ? 0 : firstChild.getTop();
        final SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is bound and its playlist matches the local one; the transport
     * controls, several context actions and goto_current_track use it to decide whether to address
     * the service.
     */
    final boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE counts as none, and
     * on such devices the ringtone entry is not offered and setAsRingtone refuses TYPE_RINGTONE.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks the share text: when the service has a prepared track, its name (unless it equals the
     * no_track text) wrapped in listening_to, plus the item URI if showUri is true; otherwise,
     * when the local playlist has a current index, buildNowPlayingText of that item. If both give
     * nothing, the theme name fills listening_to.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            final String trackName = audioService.getTrackName();
            if (trackName != null && trackName.length() > 0
                && !trackName.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackName);
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
        }
        final String shareText = text.length() == 0
            ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex))
            : text;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * If the menu has not been built yet, startProgressWhenActionReady records the request, and
     * onCreateOptionsMenu starts the spinner later. The flag survives recreation as
     * "StartProgressWhenActionReady".
     */
    private void showExpandProgress() {
        if (refreshMenuItem != null) {
            // The refresh icon is replaced by an indeterminate progress layout; hideExpandProgress
            // clears the action view to bring the icon back.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Sets the bar and the elapsed label to zero; the total-time label is not changed.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    final void hideExpandProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes the seek bar from the service. The bar is enabled only while the service plays
     * this activity's playlist; then, once the service is prepared, max becomes the duration,
     * progress the current position, and both labels are formatted by TimeFormatter.
     */
    final void updateSeekBar() {
        // Looked up on every call, since onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title view is cached,
                    // which playTrack and onStop arrange by clearing the field.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackName());
                    }
                    final int position = audioService.getCurrentPosition();
                    // -1 stands for an unknown position or duration; the bar then shows 0 and the
                    // label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isStarted()) {
                        // seekBarUpdater is posted one second ahead on the bar's own queue, and
                        // only while the service reports that playback has started.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The change listener is set only in the enabled branch, so manual seeking is
                // wired up only while the bar belongs to the current playlist.
                seekBar.setOnSeekBarChangeListener(new Audio111608SeekBarListener(this));
                updatePlayPauseButtons(audioService.isStarted());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to write the local playlist to its JSON file. The playlist travels
     * through the static setCurrentPlaylist instead of an Intent extra, so it is set before the
     * service is started.
     */
    final void savePlaylist() {
        final Intent intent = new Intent(
            "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.SAVE", null,
            this, Audio111608_PlaylistManager.class);
        intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME",
            "Audio111608_playlist.json");
        Audio111608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads both modes from preferences and redraws the two icons; onCreate calls it after
     * building a playlist from resources.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop are sent to the service only when
	 * it is bound; previous and next fall back to moving the local cursor; the shuffle and repeat
	 * boxes step through their modes.
	 */
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.clearPendingState();
					final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// The play Intent carries the local playlist's current index, or 0 when there
					// is no playlist, and PLAYER_TYPE 0, the same value onStart sends when
					// binding.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous is sent to the service; otherwise
				// only the local cursor moves and the list is redrawn to show the new current row,
				// without starting playback.
				if (this.isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final String message = this.getString(R.string.error_no_playlist);
					final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				// Same split as for previous; the local step uses advance with
				// TrackAdvanceReason.MANUAL.
				if (this.isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.advance(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final String message = this.getString(R.string.error_no_playlist);
					final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between sequential and shuffle order and announces the new state in a
				// toast.
				final PlayOrder playOrder = getPlaylistMode();
				if (playOrder == PlayOrder.SEQUENTIAL) {
					this.setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				final RepeatMode repeatMode = getRepeatMode();
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each new state.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

    /**
     * Item ids are adapter positions, as onCreateContextMenu passes info.position, and group ids
     * select the action. An id of -1 or an unknown group goes to the superclass, which decides
     * whether the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        final int listIndex = item.getItemId();
        boolean handled = false;
        if (listIndex != -1) {
            handled = true;
            final int groupId = item.getGroupId();
            // Example: with listOffset 0, a long press on row 5 gives index 5.
            final int index = listOffset + listIndex;
            switch (groupId) {
            // Groups 1 to 3 set the sound as ringtone, notification or alarm, each only while its
            // flag is on; setAsRingtone does the checks and starts the service.
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                // Shares one item as a plain ACTION_SEND text Intent; a missing playlist or item
                // shows a toast and starts nothing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(index);
                        if (sharedItem != null) {
                            String shareText = buildNowPlayingText(sharedItem);

                            if (shareText.length() == 0) {
                                shareText = this.getString(
                                    R.string.listening_to,
                                    ThemeHelper.getThemeName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            final String message = this.getString(R.string.error_could_not_get_selected_item);
                            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        final String message = this.getString(R.string.error_no_playlist);
                        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Group 6 opens the track info flow: the item becomes pendingItem and progress dialog
            // 3 is shown, and onPrepareDialog for id 3 starts the loader.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.getType().isLive();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 queue a cache download of a cacheable, non-live item, with autoplay
            // true for 11 and false for 12. A bound cache service is called directly; otherwise a
            // DOWNLOAD Intent starts AudioCacheService with the URI and the autoplay flag.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.getType().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item2.getUri(), false, true);
                        } else {
                            final Intent intent = new Intent(
                                "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.FROM_URI", item2.getUri());
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.getType().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item2.getUri(), false, false);
                        } else {
                            final Intent intent = new Intent(
                                "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.FROM_URI", item2.getUri());
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancels a download only through a bound cache service; without one the request has
            // no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the index.
            case 14:
                this.playTrack(index);
                break;
            case 15:
                this.playTrack(index);
                break;
            // Groups 16 and 17 pause or stop the service, but only when it plays this playlist and
            // the entry is enabled; pending state is cleared and auto-start turned off first.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean selected =
                        playlist.matches(audioService.getPlaylist()) && playlist.isEnabled(index);
                    if (selected) {
                        audioService.clearPendingState();
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    final boolean selected =
                        playlist.matches(audioService.getPlaylist()) && playlist.isEnabled(index);
                    if (selected) {
                        audioService.clearPendingState();
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // Group 18 rewinds. For the playing entry it seeks to 0 and resets the cached
            // progress; for any other entry only the cached progress is reset, which needs a bound
            // cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    final boolean selected =
                        playlist.matches(audioService.getPlaylist()) && playlist.isEnabled(index);
                    boolean changed = false;
                    if (selected) { // currently playing
                        audioService.clearPendingState();
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                        changed = true;
                    } else { // not currently playing
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        final BaseAdapter adapter =
                            (BaseAdapter) this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, either directly or through a DELETE Intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.getUri());
                        } else {
                            final Intent intent = new Intent(
                                "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.FROM_URI", item2.getUri());
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
            }
            // A group not listed above falls through to the superclass.
            if (!handled) {
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen, restores saved fields, obtains or requests the playlist, and sets up ads,
     * analytics and the rotation value; binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The music controls come from a ViewStub; if inflation yields no view, the stub is
        // hidden.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id rather than having it replaced.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                final TextView titleView = (TextView) musicControlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // An IllegalArgumentException from ColorUtils.parseColor is swallowed,
                        // leaving the layout's own text colour.
                        titleView.setTextColor(ColorUtils.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Read from ThemeHelper only while still -1.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false,
				uiHelper.getStyle(this, "list"));
			ThemeHelper.applyActionBarTheme(this, actionBar, themeIndex);
		}

        final ListView listView = this.getListView();
        // Registering the list makes a long press call onCreateContextMenu.
        this.registerForContextMenu(listView);

        backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (backgroundImage != null) {
            final int resId = R.drawable.audio111608_background_image;
            BackgroundHelper.apply(backgroundImage, this.getResources(), resId);
        }
        final View frostingView =
            this.findViewById(R.id.background_frosting);
        if (frostingView != null) {
            final int rgb = 0x7F333333;
            frostingView.setBackgroundColor(rgb);
        }

        // Set when a track info lookup was in progress at save time; used below to ask for an
        // immediate playlist reload.
        boolean havePendingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; list scroll state goes through
        // onRestoreInstanceState and onResume instead.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            havePendingTrackInfo = (pendingItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		// Only a start without saved state may auto-play in updateListAdapter.
		this.needsInitialLoad = (savedInstanceState == null);
		// When the manager is idle, the playlist is either requested from it (expandable) or built
		// here from the four resource arrays and shown at once. When the manager is busy, its
		// result broadcast will deliver the list, so only the flags and the spinner are set.
		if (!Audio111608_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio111608_track_types, R.array.Audio111608_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;

				// Max age 0 instead of one day while the track info dialog or a lookup is being
				// restored.
				this.requestPlaylistLoad(showingTrackInfo || havePendingTrackInfo ? 0 : 86400000);
            } else {
                this.playlist = new PlaylistExpander(this)
                    .withId("Audio111608/playlist_563382_495624_111608")
                    .withResources(this, R.array.Audio111608_track_files,
                        R.array.Audio111608_track_titles,
                        R.array.Audio111608_track_descriptions,
                        R.array.Audio111608_track_types)
                    .withSource(PlaylistSource.AUTOMATIC)
                    .withPlayOrder(this.getPlaylistMode())
                    .withRepeatMode(this.getRepeatMode())
                    .withTag(this.getClass().getName())
                    .build();
                this.updateListAdapter(listView);
                this.updateModeIndicators();
			}
		} else {
			// After recreation the flags came from the bundle; on a fresh start they are computed
			// here.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio111608_track_types, R.array.Audio111608_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is under way, the spinner is requested now and appears once the
            // options menu exists.
            if (Audio111608_PlaylistManager.isExpanding(this)) {
                showExpandProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.attachAds(this, contentLayout);

		AnalyticsHelper.startSession(this);

        // The display rotation at creation is kept in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Each entry's item id is the adapter position and its group id the action that
     * onContextItemSelected switches on. Track info is offered only for a non-null item, and the
     * ringtone entry only when hasPhoneService is true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // listOffset turns the adapter position into a playlist index; entries are added only for
        // a valid index, so a press outside the playlist shows only the base menu.
        int listPosition = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 is the about box, 2 the track info dialog, 3 an indeterminate progress dialog whose
     * cancel goes to CancelLoadListener; other ids go to the superclass. onPrepareDialog fills 2
     * and starts the lookup for 3 each time they are shown.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views; the managed dialog is created once and reused on later
                // shows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null, false);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                    .setOnCancelListener(new DismissOnCancelListener(this))
                    .create();

                break;
            case 3:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    final String messageText = this.getString(R.string.getting_track_info);
                    if (progressDialog != null) {
                        progressDialog.setMessage(messageText);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setOnCancelListener(new CancelLoadListener(this));
                    }

                    dialog = progressDialog;
                }
                break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    /**
     * shareMenuEnabled gates the share item here. The share intent is built when the menu is
     * created, and again on each TRACK_CHANGED, which rebuilds the menu. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider =
                    (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName(SHARE_HISTORY_FILE);
                    Intent shareIntent = this.createShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		inflater.inflate(R.menu.default_options_menu, menu);
        // Without needRefreshAction, the refresh item is removed and refreshMenuItem cleared, so
        // showExpandProgress only records the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showExpandProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.notifyDestroy(this);
		super.onDestroy();
        AudioService svc = this.audioService;
        // Any running loader is cancelled and forgotten, and the service reference is dropped.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // The background image's drawables are set to null so the view no longer refers to them.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
	}

	/**
	 * A position whose playlist index would be negative is ignored; otherwise the tap plays that
	 * track.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int listPosition = listOffset + position;
		if (listPosition >= 0) {
			this.playTrack(listPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items set the mode but leave handled false, so ThemeHelper and super still
	 * receive them. The repeat items count as handled only when a playlist exists.
	 * goto_current_track selects the row of the service's open track, or shows the
	 * no_current_track toast when the service has no track of this playlist open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.stop) {
			handled = true;
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getStopAction(),
                    null, this, this.audioService.getClass());
				this.startService(intent);
			}
        } else if (itemId == R.id.refresh) {
            handled = true;
            // Saving first lets updateListAdapter, which also runs from the failure branch of
            // expandPlaylist, scroll back to the same row.
            savePlaylistPosition();
            expandPlaylist();
        } else if (itemId == R.id.share) {
            handled = true;
            final Intent intent = createShareIntent();
            this.startActivity(intent);
        } else if (itemId == R.id.shuffle_mode_on) {
            handled = false;
            this.setPlaylistMode(PlayOrder.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            handled = false;
            this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            int index = -1;
            if (this.playlist != null) {
                AudioService svc = this.audioService;
                if (this.isPlayingCurrentPlaylist() && !svc.isIdle()) {
                    index = svc.getPlaylist().getCurrentIndex();
                }
            }
            if (index != -1) {
                // The service's index is turned back into a list position by subtracting
                // listOffset.
                this.getListView().setSelection(index - listOffset);
            } else {
                final String message = this.getString(R.string.no_current_track);
                final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        if (!handled) {
            handled = ThemeHelper.handleMenuItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
		return handled;
	}

	/**
	 * Saves the scroll position on every pause, so updateListAdapter can restore it on the next
	 * start.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.notifyPause(this);
		super.onPause();
        savePlaylistPosition();
        resumingFromConfigChange = false;
	}

    /**
     * Dialog 2 is refilled from the trackInfo fields every time it is shown; dialog 3 starts the
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText =
                    (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        final String notitleText = getString(R.string.track_has_no_title);
                        titleText.setText(notitleText);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections share one rule: a non-empty
                // value shows the heading, the divider line and the text; null or empty hides all
                // three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so it runs after the description has been laid out; the runnable
                        // receives the scroll view, and trackInfoScrollY holds the offset saved by
                        // onSaveInstanceState.
                        final ScrollView newScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (newScrollView != null) {
                            newScrollView.post(new Audio111608ScrollToPositionRunnable(this, newScrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a loader by item kind. Live streams use LiveTrackInfoLoader unless
            // shouldLookUpStream rejects the URI, bundled files read metadata through an asset
            // file descriptor, and other items use StreamTrackInfoLoader. Each loader is stored in
            // trackInfoLoader so onDestroy can cancel it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.getType().isLive()) {
                    final String newHtml = item.getUri();
                    final boolean shouldLookUp = this.shouldLookUpStream(newHtml);
                    // A rejected URI shows empty stream info at once through showTrackInfo.
                    if (!shouldLookUp) {
                        final TrackInfo trackInfo = TrackInfo.empty();
                        this.showTrackInfo(item, trackInfo);
                    } else {
                        this.pendingItem = item;
                        final Audio111608StreamInfoListener callback2 =
                            new Audio111608StreamInfoListener(this, item);
                        final LiveTrackInfoLoader loader =
                            new LiveTrackInfoLoader(callback2);
                        trackInfoLoader = loader;
                        loader.execute(item.getUri());
                    }
                } else {
                    this.pendingItem = item;
                    final MetadataLoadCallback callback =
                        new MetadataLoadCallback(this, item);
                    if (item.isLocalFile()) {
                        final MetadataLoadTask loader =
                            new MetadataLoadTask(callback);
                        this.trackInfoLoader = loader;
                        try {
                            final String assetName = item.getUri();
                            // A dialog restored before the playlist is loaded takes the folder
                            // of the id the playlist is built with.
                            final String folderName = playlist != null ? playlist.getFolder() : "Audio111608";
                            // Example: folder "Audio111608" and asset "horn.mp3" open
                            // "Audio111608/horn.mp3"; a null or empty folder opens the asset name
                            // alone.
                            final String fileName = folderName != null && !"".equals(folderName) ? folderName + "/" + assetName : assetName;
                            final AssetFileDescriptor fileDescriptor = this.getAssets().openFd(fileName);
                            loader.execute(new AssetFileDescriptor[] {fileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup ends here, and a posted
                            // runnable shows the item's description instead.
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio111608ShowDescriptionRunnable(this, item));
                            }
                        }
                    } else {
                        final StreamTrackInfoLoader loader =
                            new StreamTrackInfoLoader(callback);
                        this.trackInfoLoader = loader;
                        loader.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, an error runnable is posted instead of starting a lookup.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle and repeat radio buttons based on current settings
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final PlayOrder playOrder = getPlaylistMode();
                final boolean isSequential = playOrder == PlayOrder.SEQUENTIAL;
                final int shuffleId = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleSubItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                final RepeatMode repeatMode = getRepeatMode();
                // Any value not listed ticks the off item, matching the off icon that
                // updateRepeatIndicator shows in the same case.
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatSubItem = repeatSubMenu.findItem(repeatId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: if the manager's last status is EXPANDED, the expansion runs
	 * again; if it is SAVED, the file is reloaded with a one-day max age; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.notifyRestart();

            CacheError error = Audio111608_PlaylistManager.getStatus(this);
            if (error == CacheError.EXPANDED) {
                this.expandPlaylist();
            } else if (error == CacheError.SAVED) {
                this.requestPlaylistLoad(86400000);
            }
        }
    }

    /**
     * Keeps the list state for onResume, which applies it and then clears it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        listState = inState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		LifecycleHelper.notifyResume(this);
	}

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        resumingFromConfigChange = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the pending lookup item, lastBadHtml, the dialog fields and scroll
     * offset, the menu flags and the status text, all read back in onCreate or
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	    listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is measured only while the dialog is open; otherwise no
        // "TrackInfoScrollY" entry is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Each start reapplies the action bar theme, reads the stream type, binds the audio service
     * unless a bind exists or is pending, registers the three receivers and refreshes the seek
     * bar.
     */
    @Override
	protected void onStart() {
        super.onStart();

		LifecycleHelper.notifyStart(this);
		final ActionBar actionBar = this.getSupportActionBar();
		ThemeHelper.setActionBarTheme(actionBar, themeIndex);

        this.streamType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Binding uses a START action Intent with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
			// service if it is not yet running.
			final Intent intent = new Intent(
                "com.SelsaBex.klaksontelolet.busteloletom.audio.action.START", null,
                this, AudioService.class);
			intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final String notificationAction =
                "com.SelsaBex.klaksontelolet.busteloletom.broadcast.STATE_CHANGED";
			// The service receiver listens for state, now-playing text, position, track and error
			// broadcasts; each filter also requires CATEGORY_DEFAULT.
			final IntentFilter intentFilter = new IntentFilter(notificationAction);
            intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio111608AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio111608SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
		if (playlistManagerReceiver == null) {
			final String notificationAction =
                "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final IntentFilter intentFilter = new IntentFilter(notificationAction);
            intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio111608PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
        // Updates the bar at once, which disables it while the service is unknown or plays another
        // playlist.
        this.updateSeekBar();
	}

    /**
     * Undoes what onStart set up, after saving an expandable playlist and cancelling the cache
     * refresh task.
     */
    @Override
	protected void onStop() {
        super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio111608_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

		// Unbinds when bound or when a bind is still pending, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        // The cached title and seek bar views are dropped and the spinner hidden; the next start
        // looks the views up again.
        trackTitleView = null;
		seekBar = null;
        this.hideExpandProgress();
        LifecycleHelper.notifyStop(this);
	}

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = this.audioService;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper is notified before the default back handling runs.
     */
    @Override public void onBackPressed() {
        LifecycleHelper.notifyBackPressed(this);
        super.onBackPressed();
    }

}
