/*
 * Shows a fixed set of audio tracks in a list, plays them through a bound AudioService, and offers
 * per-track actions such as setting a ringtone, sharing, caching and showing track info. In
 * onCreate it either builds the playlist straight from string-array resources or, when the
 * playlist is expandable, asks Audio111610_PlaylistManager to load or expand it and leaves the
 * playlist null until then. onStart binds the playback service and registers three broadcast
 * receivers, and onStop undoes each of these, saves an expandable playlist and clears cached
 * views. Shuffle and repeat choices are stored in one shared-preferences file and applied both to
 * the activity's playlist and to the service. Track info is fetched by an AsyncTask started from
 * onPrepareDialog for dialog 3, and the result is stored in the trackInfo fields and shown through
 * a runnable posted to uiHandler.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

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

public class Audio111610 extends SherlockListActivity implements View.OnClickListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so it is shared by every instance; onCreate asks it for the "list" action bar style.
     */
    private static UiHelper actionBarHelper = new UiHelper();
    /**
     * Feature switches read by onCreateOptionsMenu, onCreateContextMenu and onContextItemSelected;
     * the constructor turns all five on.
     */
    private boolean shareMenuEnabled;
    private boolean shareEnabled;
    private boolean alarmSoundEnabled;
    private boolean notificationSoundEnabled;
    private boolean ringtoneEnabled;
    /**
     * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog for dialog 2, and
     * carried across recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * Last text given to setTrackTitle; saved under "StatusText" so onCreate can put it back on
     * the title view.
     */
    String statusText;
    /**
     * Cached view lookup. playTrack and onStop set it to null, and updateSeekBar writes the
     * service's now-playing text into the title only while it is null, so clearing it forces a
     * fresh title.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and holds on to it; when false the
     * item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenActionReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set whenever bindService is called here; onStop unbinds if this or serviceBound is set and
     * then clears both, so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    boolean serviceBound = false;
    private boolean stoppedForConfigChange;
    private ServiceConnection cacheServiceConnection = new Audio111610CacheServiceConnection(this);
    /**
     * The activity's own playlist. It can be null until the playlist manager delivers one, so
     * callers check it before use.
     */
    Playlist playlist;
    private Audio111610PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The same connection is used for the bind in onStart and the bind in playTrack, and it is the
     * one onStop unbinds.
     */
    private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);
    boolean blinkVisible = false;
    boolean cacheServiceBound;
    /**
     * Every use checks it for null, either directly or through isPlayingThisPlaylist, which
     * returns false when it is null; onDestroy sets it to null.
     */
    AudioService audioService;
    private Audio111610SetRingtoneReceiver setRingtoneReceiver;
    private Audio111610AudioServiceReceiver audioServiceReceiver;
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from ThemeHelper once.
     */
    int themeIndex = -1;
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    private int lastRotation = -1;
    private ImageView backgroundImage;
    /**
     * Scroll offset of dialog 2's scroll view; onSaveInstanceState stores it only while the dialog
     * is showing, and onCreate reads it back with 0 as default.
     */
    int trackInfoScrollY;
    String trackInfoDescription;
    /**
     * Added to a list row position to get a playlist index, and subtracted again when a playlist
     * index is turned back into a row.
     */
    private int listOffset;
    String trackInfoShoutcast;
    String trackInfoYear;
    /**
     * True only on a fresh launch with no saved bundle; updateListAdapter consumes it once an
     * adapter, a playlist and a service are all present.
     */
    boolean needsInitialSync;
    /**
     * onStop cancels it with interruption and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    AudioCacheService audioCacheService;
    /**
     * Volatile, so a write from any thread is seen by the next read. A stream URI equal to this
     * value is not looked up again by shouldLookUpStream; kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info dialog 3 is loading. Saved only when non-null, so a recreated activity
     * restores a lookup that was under way and a cleared value restores as null.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoArtist;
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    TextView currentTimeView;
    SeekBar seekBar;
    /**
     * Created with the activity, so it is bound to the main thread and runnables posted to it run
     * there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds the list's saved state between onRestoreInstanceState and onResume, which applies it
     * once and clears it.
     */
    private Parcelable listState;
    /**
     * The lookup currently running for the info dialog, if any; onDestroy cancels it and
     * showTrackInfo forgets it when a result is shown.
     */
    TrackInfoLoader trackInfoTask;
    AsyncTask pendingOperation;
    /**
     * startTimeBlink hides it and stopTimeBlink shows it again together with the current-time
     * label.
     */
    ProgressIndicator progressHelper = new ProgressIndicator(new BlinkRunnable(this));
    /**
     * Posted with a one-second delay by updateSeekBar while the service is playing.
     */
    Runnable seekUpdater = new Audio111610ProgressUpdateRunnable(this);

    /**
     * All five switches start on. shareMenuEnabled keeps the share action in the options menu, and
     * the other four gate both the context-menu entries added in onCreateContextMenu and their
     * handling in onContextItemSelected.
     */
    public Audio111610()
    {
        shareEnabled = true;
        shareMenuEnabled = true;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
    }

    /**
     * Builds "title (artist, album, year)" from only the parts that are present, appends the URI
     * when the item asks for it, and wraps the result in the listening_to string. Example: title
     * "A", no artist, album "B", year "Y" gives "A (B, Y)". A null item yields the template around
     * an empty label.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if(item != null) {
            label = item.getTitle();
            if(label != null && label.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                if(year != null && year.length() > 0)
                    hasYear = true;
                
                // Parentheses are added only when at least one detail is present, so a title with
                // no details stays bare.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = (new StringBuilder()).append(label).append(" (").toString();
                    // The first present part is written without a leading comma and each later one
                    // with ", ", so artist "R" and year "Y" give "(R, Y)".
                    if(hasArtist)
                    {
                        details = (new StringBuilder()).append(details).append(artist).toString();
                        if(hasAlbum)
                            details = (new StringBuilder()).append(details).append(", ").append(album).toString();
                        if(hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else
                    if(hasAlbum)
                    {
                        details = (new StringBuilder()).append(details).append(album).toString();
                        if(hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        details = (new StringBuilder()).append(details).append(year).toString();
                    label = (new StringBuilder()).append(details).append(")").toString();
                }
                // The URI goes after the closing parenthesis, if any; this branch is reached only
                // with a non-empty title.
                if(item.shouldShowUri())
                {
                    if(label.length() > 0)
                        label = (new StringBuilder()).append(label).append(" ").toString();
                    label = (new StringBuilder()).append(label).append(item.getUri()).toString();
                }
            } else
            {
                // An item with a null or empty title falls back to its URI, and a null or empty
                // URI leaves an empty label; the URI is not appended twice in this case.
                label = item.getUri();
                if(label != null && label.length() > 0)
                    label = item.getUri();
                else
                    label = "";
            }
        }
        // The label fills the listening_to format argument even when empty, so the caller always
        // gets the template text back.
        return getString(R.string.listening_to, new Object[] {
            label
        });
    }

    /**
     * Checks storage, playlist, index and item type in that order, then hands the item, its folder
     * and the type code j to SetRingtoneService. The receiver registered in onStart listens for
     * that service's RINGTONE_SET and ERROR broadcasts. j must be 1, 2 or 4, because the refusal
     * messages call getRingtoneTypeName, which throws on any other code.
     */
    private void setRingtone(int i, int j)
    {
        // With external storage not mounted, every type is refused, with a message naming the
        // type.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem = null;
                // An index outside the playlist leaves the item null and falls through to the
                // could-not-get-item toast.
                if(playlist.hasIndex(i))
                    audioitem = playlist.getItem(i);
                if(audioitem != null)
                    if(audioitem.getType().isStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                    else
                    if(!hasPhoneService() && j == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio111610_PlaylistManager to load the playlist from its JSON file, passing l
     * unchanged as the max-age extra; playlistManagerReceiver listens for the loaded and
     * not-loaded broadcasts.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.action.LOAD", null, this, com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.class);
        intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME", "Audio111610_playlist.json");
        intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps the playlist into the existing
     * adapter, so the ListView keeps one adapter. It then restores the scroll position saved by
     * saveListPosition and, on the first suitable call after a fresh launch, may start the first
     * track. A null listview returns before anything is touched.
     */
    void updateListAdapter(ListView listview)
    {
        if(listview == null)
            return;
        if(getListAdapter() == null)
        {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio111610));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's private file, separate from the file that holds the
        // shuffle and repeat modes.
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            // Written by saveListPosition. Both default to 0, the top of the list.
            int index = sharedpreferences.getInt("listIndex", 0);
            int top = sharedpreferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
        if(needsInitialSync && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Plays track 0 when the service asks for autoplay or is idle, on a different playlist.
            // A service already holding this playlist is left alone.
            if((audioService.isPlaying() || audioService.isIdle()) && !samePlaylist)
                playTrack(0);
            // Reached only when a playlist and a service were both present, so a call made before
            // the service connects leaves the flag set for a later call.
            needsInitialSync = false;
        }
    }

    /**
     * Fills the track-info fields for dialog 2. For a stream with metadata the title gets the
     * current song after a blank line, and the shoutcast text lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines; otherwise only the item's title is
     * kept and the shoutcast text is empty. Artist, album and year are set to empty strings here,
     * so onPrepareDialog hides those rows.
     */
    static void setTrackInfo(Audio111610 audio, AudioItem item, TrackInfo trackinfo)
    {
        // TrackInfo.empty() is compared by reference, so only that shared instance counts as
        // having no data.
        if(trackinfo != null && trackinfo != TrackInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            if(trackinfo.getSongTitle().length() > 0)
                audio.trackInfoTitle = item.getTitle() + separator + separator + trackinfo.getSongTitle();
            else
                audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(trackinfo.getStatus() != 0
                    ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackinfo.getCurrentListeners()), Integer.valueOf(trackinfo.getUniqueListeners()))).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackinfo.getPeakListeners()))).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackinfo.getMaxListeners()))).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackinfo.getBitrate()))).toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the task and the pending item before posting, so a state save after this point no
     * longer records a lookup in progress; the display itself runs later on the UI thread.
     */
    private void showTrackInfo(AudioItem item, TrackInfo trackinfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(uiHandler != null)
            uiHandler.post(new Audio111610ShowTrackInfoRunnable(this, item, trackinfo));
    }

    /**
     * Any order other than SHUFFLE, including the default case, shows the off icon.
     */
    private void updateShuffleIndicator(PlayOrder playorder)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageview != null)
        {
            switch(playorder)
            {
            case SEQUENTIAL:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, repaints the
     * indicator, stores the order's name under PLAYLIST_MODE and shows message when it is
     * non-empty. A null or empty message changes the mode silently, which the options menu relies
     * on.
     */
    private void setPlaylistMode(PlayOrder playorder, String message)
    {
        if(playlist != null)
        {
            playlist.setPlayOrder(playorder);
            if(playorder == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.setPlayOrder(playorder);
            // The service's list is shuffled only when there is no local playlist or hasSameOrder
            // reports that its order differs from the local one just shuffled; otherwise it keeps
            // its current order.
            if(playorder == PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(playorder);
        // The same preferences file is read by getPlaylistMode and getRepeatMode; commit writes
        // synchronously before returning.
        SharedPreferences sharedpreferences = getSharedPreferences("com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playorder.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, repaints the indicator and stores the
     * name under REPEAT_MODE; message is shown only when non-empty.
     */
    private void setRepeatMode(RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.setRepeatMode(repeatmode);
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows pause only when playing is true and the service holds this activity's playlist; in
     * every other case play is shown, so exactly one of the two buttons is visible when both
     * exist. The buttons are looked up lazily and kept.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing;
        if(showPause)
            showPause = isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    static boolean isAutoStartOnConnect()
    {
        return true;
    }

    /**
     * A URI counts as cached only when the cache service is connected and a file exists at the
     * path it gives for that URI; a null or empty URI is never cached.
     */
    static boolean isCached(Audio111610 audio, String s)
    {
        return audio.audioCacheService != null && s != null && s.length() > 0 && new File(audio.audioCacheService.getPath(s)).exists();
    }

    /**
     * A null URI is never looked up. While lastBadHtml is null every non-null URI is looked up;
     * otherwise a URI equal to it is skipped.
     */
    private boolean shouldLookUpStream(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Sets the local current index, hands the playlist to the service and sends the play action
     * with that index. A list adapter must already be set, since the item is read from it before
     * the service is checked. Nothing is sent when the item or the service is null.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        AudioItem audioitem = (AudioItem)getListAdapter().getItem(i);
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Continuous mode is switched off before every explicit play here.
            audioService.setContinuous(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so the next updateSeekBar writes the new now-playing text into the title.
            trackTitleView = null;
            // When not yet bound, binds with the same play intent; once bound, refreshes the seek
            // bar at once.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    static void showTrackInfo(Audio111610 audio, AudioItem item, TrackInfo trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    /**
     * Brings a playlist in line with what the service is playing, then installs it in the service.
     * When the service's playlist differs from the activity's but isSameAs the given one, the
     * current index comes from the service's own index if it still points at the playing item,
     * otherwise from finding that item, and then its URI, in the given playlist. When the
     * service's playlist is not the same playlist, the method returns without installing anything.
     */
    static void syncServicePlaylist(Audio111610 audio, Playlist playlist)
    {
        if(audio.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.sync();
                if(!servicePlaylist.isEqualTo(audio.playlist))
                {
                    if(!servicePlaylist.isSameAs(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 2 with item X, while the service reports X as
                    // current, keeps index 2; if it reports Y, Y is searched for in the given
                    // playlist.
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem()))
                    {
                        AudioItem current = audio.audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = playlist.indexOfItem(current);
                            if(index == -1)
                                index = playlist.indexOfUri(current.getUri());
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the given playlist, leaves its
                    // current index unchanged.
                    if(playlist.hasIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The service's play state is copied whenever the service had a playlist, whether
                // or not the index was adjusted.
                playlist.setState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.refresh();
        }
    }

    /**
     * Reuses a single Toast, replacing its text, instead of creating one per message; null or
     * empty text shows nothing.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    static boolean shouldLookUpStream(Audio111610 audio, String s)
    {
        return audio.shouldLookUpStream(s);
    }

    /**
     * Maps the type codes used by setRingtone and onContextItemSelected, 1, 2 and 4, to display
     * names. Any other code throws IllegalArgumentException, so a new type also needs a case here.
     */
    private String getRingtoneTypeName(int i)
    {
        String s;
        switch(i)
        {
        case 1:
            s = getString(R.string.ringtone);
            break;

        case 2:
            s = getString(R.string.notification_sound);
            break;

        case 4:
            s = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }
        return s;
    }

    /**
     * Looks the view up once and keeps it; does nothing if the layout has no such view.
     */
    private void setTotalTimeText(String s)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    static int resetTrackInfoScrollY(Audio111610 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed-time label.
     */
    final void setCurrentTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    static AudioItem clearPendingTrackInfoItem(Audio111610 audio)
    {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Builds a playlist with the same id, order, repeat mode and tag that onCreate uses but
     * without the resource arrays, which are sent to the playlist manager instead together with
     * the JSON file name and a save-after flag. The playlist is published through
     * setCurrentPlaylist before the service starts and the refresh spinner is shown; if building
     * fails, a toast is shown and the list is redrawn with the current playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.class);
        Playlist expandedPlaylist = (new PlaylistExpander(this)).withId("Audio111610/playlist_563382_495624_111610").withSource(PlaylistSource.AUTOMATIC).withPlayOrder(getPlaylistMode()).withRepeatMode(getRepeatMode()).withTag(getClass().getName()).build();
        if(expandedPlaylist != null)
        {
            com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111610_track_files);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111610_track_titles);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111610_track_descriptions);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111610_track_types);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME", "Audio111610_playlist.json");
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    final void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    static TrackInfoLoader clearTrackInfoTask(Audio111610 audio)
    {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * The stored preference wins. Its default is OFF's name, and Enum.valueOf either returns a
     * constant or throws on an unknown name, so the fallbacks to the playlist and the service are
     * used only when the preferences object is null.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if(sharedpreferences != null)
            repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if(repeatmode == null)
            if(playlist != null)
                repeatmode = playlist.getRepeatMode();
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default and PLAYLIST_MODE as the
     * key.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder playorder = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        if(sharedpreferences != null)
            playorder = PlayOrder.valueOf(sharedpreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        if(playorder == null)
            if(playlist != null)
                playorder = playlist.getPlayOrder();
            else
            if(audioService != null)
                playorder = audioService.getPlayOrder();
            else
                playorder = PlayOrder.SEQUENTIAL;
        return playorder;
    }

    /**
     * Stores the first visible row and its pixel offset for updateListAdapter's
     * setSelectionFromTop, plus the playlist's state name and current index. Example: with row 5
     * first and scrolled 20 px above the top, it stores 5 and -20, and restoring with those values
     * puts row 5 back in the same place.
     */
    private void saveListPosition()
    {
        int firstVisible = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top;
        // An empty list has no child view, so the offset is stored as 0.
        if(view == null)
            top = 0;
        else
            top = view.getTop();
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                editor.putInt("listTop", top);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service holds the same
     * playlist; the play state is not checked.
     */
    final boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    static void stopTimeBlink(Audio111610 audio)
    {
        if(audio.progressHelper != null && audio.currentTimeView != null)
        {
            audio.progressHelper.show();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defaults to true; only a TelephonyManager reporting PHONE_TYPE_NONE makes it false, so a
     * missing manager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        if(telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    /**
     * Prefers the service's now-playing text when it has a prepared track, skipping the no_track
     * placeholder, and adds the URI when the item asks for it. Without a prepared service it
     * labels the activity's current item through buildTrackLabel. An empty result falls back to
     * listening_to with the theme name, so the shared text is never empty.
     */
    private Intent createShareIntent()
    {
        String label = "";
        if(audioService != null && audioService.isPrepared())
        {
            String nowPlaying = audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                label = getString(R.string.listening_to, new Object[] {
                    nowPlaying
                });
            AudioItem audioitem = audioService.getCurrentItem();
            if(audioitem != null && audioitem.shouldShowUri())
            {
                if(label.length() > 0)
                    label = (new StringBuilder()).append(label).append(" ").toString();
                label = (new StringBuilder()).append(label).append(audioitem.getUri()).toString();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            label = buildTrackLabel(playlist.getCurrentItem());
        }
        String text;
        if(label.length() == 0)
            text = getString(R.string.listening_to, new Object[] {
                ThemeHelper.getThemeName(this, themeIndex)
            });
        else
            text = label;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        return intent;
    }

    /**
     * With the menu item present, shows the indeterminate spinner as its action view; otherwise
     * records the request so onCreateOptionsMenu can show it once the item exists.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Zeroes the bar and the elapsed-time label; the bar is looked up first when not cached.
     */
    static void resetSeekBar(Audio111610 audio)
    {
        if(audio.seekBar == null)
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        if(audio.seekBar != null)
            audio.seekBar.setProgress(0);
        audio.setCurrentTimeText("0:00");
    }

    /**
     * Also clears a pending request, so a menu created later does not start the spinner.
     */
    final void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenActionReady = false;
    }

    /**
     * Looks the bar up again on each call. It is enabled only when the service holds this
     * activity's playlist; with a prepared track it takes the duration as maximum, sets progress
     * and both time labels, and schedules seekUpdater while playing. A service position or
     * duration of -1 is shown as "0:00". A new change listener is attached each time, and the play
     * and pause buttons are updated from the service's state.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // postDelayed on the bar runs seekUpdater on the UI thread after 1000 ms, and
                    // only while the service reports playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new Audio111610SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is set on Audio111610_PlaylistManager first, since the intent itself carries
     * only the file name.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.action.SAVE", null, this, com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.class);
        intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME", "Audio111610_playlist.json");
        com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hides the progress indicator; stopTimeBlink shows it again and makes the elapsed-time label
     * visible.
     */
    static void startTimeBlink(Audio111610 audio)
    {
        if(audio.progressHelper != null)
            audio.progressHelper.hide();
    }

    /**
     * Repaints both mode icons from the stored preferences, not from the playlist.
     */
    static void updateModeIndicators(Audio111610 audio)
    {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static boolean clearNeedsInitialSync(Audio111610 audio)
    {
        audio.needsInitialSync = false;
        return false;
    }

    static AsyncTask clearPendingOperation(Audio111610 audio)
    {
        audio.pendingOperation = null;
        return null;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
    }

    /**
     * LifecycleHelper is told before the superclass finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        LifecycleHelper.notifyBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the two mode boxes by view id. Play, pause and stop are
     * sent to the service as start intents and do nothing without a service. Prev and next go to
     * the service only when it holds this playlist; otherwise they move the local playlist's
     * cursor and redraw the list, or report that there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int i = view.getId();
        if(i == R.id.play) {
            if(audioService != null)
            {
                // The service is given the activity's playlist before every play, so it plays the
                // list shown here.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or index 0 when there is no playlist;
                // PLAYER_TYPE 0 is also what onStart sends when binding.
                int j;
                if(playlist != null)
                    j = playlist.getCurrentIndex();
                else
                    j = 0;
                intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.TRACK_INDEX", j);
                intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else
        if(i == R.id.pause) {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else
        if(i == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else
        if(i == R.id.prev)
        {
            if(isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else
            if(playlist != null)
            {
                playlist.previous();
                BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == R.id.next)
        {
            if(isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else
            if(playlist != null)
            {
                playlist.next(TrackAdvanceReason.MANUAL);
                BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == R.id.indicator_shuffle_box)
        {
            // Any order other than SEQUENTIAL switches back to SEQUENTIAL, so the box toggles
            // between the two.
            if(getPlaylistMode() == PlayOrder.SEQUENTIAL)
                setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(i == R.id.indicator_repeat_box)
        {
            RepeatMode repeatmode = getRepeatMode();
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateContextMenu, and the group id picks the
     * action. Handled groups return true; unknown groups go to the superclass; an item id of -1
     * bypasses all handling.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        boolean handled;
        if(itemId != -1)
        {
            // Example: row 3 with listOffset 0 addresses playlist index 3.
            int i = listOffset + itemId;
            switch(menuitem.getGroupId())
            {
            // Groups 1, 2 and 3 map to the type codes 1, 2 and 4 that getRingtoneTypeName names;
            // each still checks its switch even though the entry is only added when the switch is
            // on.
            case 1:
                if(ringtoneEnabled)
                    setRingtone(i, 1);
                break;

            case 2:
                if(notificationSoundEnabled)
                    setRingtone(i, 2);
                break;

            case 3:
                if(alarmSoundEnabled)
                    setRingtone(i, 4);
                break;

            // Shares text for this one row through a plain-text SEND intent; a missing item or
            // playlist shows a toast instead.
            case 4:
                if(shareEnabled)
                {
                    Intent intent;
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String label = buildTrackLabel(audioitem);
                            String text;
                            if(label.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                    ThemeHelper.getThemeName(this, themeIndex)
                                });
                            else
                                text = label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            // Stores the item and shows dialog 3, whose onPrepareDialog starts the actual lookup
            // for pendingTrackInfoItem.
            case 6:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        audioitem.getType().isStream();
                        pendingTrackInfoItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 request a download of a cacheable, non-stream item and differ only
            // in the final flag and the AUTOPLAY extra, true for 11. Without a connected cache
            // service the request goes as an intent to AudioCacheService.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.getType().isStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioitem.getUri(), false, true);
                        } else
                        {
                            Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.FROM_URI", audioitem.getUri());
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case 12:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.getType().isStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioitem.getUri(), false, false);
                        } else
                        {
                            Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.FROM_URI", audioitem.getUri());
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service; there is no intent fallback here.
            case 13:
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                        audioCacheService.cancelDownload(audioitem.getUri());
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(i);
                break;

            case 15:
                playTrack(i);
                break;

            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // service's playlist; for any other row they do nothing.
            case 16:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.refresh();
                    audioService.setContinuous(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.refresh();
                    audioService.setContinuous(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinds a row. For the service's current row it seeks to 0 and also zeros cached
            // progress when the cache service is connected; for another row it only zeros cached
            // progress, which needs the cache service. The list is redrawn only when something
            // changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean changed;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.refresh();
                        audioService.setContinuous(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getKey(i), 0);
                        changed = true;
                    } else
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getKey(i), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if(changed)
                    {
                        BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                        if(baseadapter != null)
                            baseadapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file for the row, directly through the connected cache service or
            // by intent to AudioCacheService.
            case 19:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioitem.getUri());
                        } else
                        {
                            Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.FROM_URI", audioitem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * Builds the screen and then decides how the playlist arrives. Inflates the controls stub,
     * wires click listeners, themes the action bar and background, and restores the saved fields.
     * Then it either starts a load, builds the playlist from resources, or, when the manager is
     * already busy, leaves the playlist null.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewstub.setInflatedId(View.NO_ID);
            View controls = viewstub.inflate();
            // If the stub yields no view, it is hidden so it takes no space.
            if(controls == null)
            {
                viewstub.setVisibility(View.GONE);
            } else
            {
                TextView titleView = (TextView)controls.findViewById(R.id.track_title);
                if(titleView != null)
                    try
                    {
                        titleView.setTextColor(ColorUtils.parseColor("#bebebe"));
                    }
                    // an unparsable colour leaves the default text colour
                    catch(IllegalArgumentException illegalargumentexception) { }
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; prev
        // and next are only wired here.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if(shuffleBox != null)
            shuffleBox.setOnClickListener(this);
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if(repeatBox != null)
            repeatBox.setOnClickListener(this);
        if(themeIndex == -1)
            themeIndex = ThemeHelper.getThemeIndex(this);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            ThemeHelper.setupActionBar(actionbar, false, actionBarHelper.getStyle(this, "list"));
            ThemeHelper.applyActionBarTheme(this, actionbar, themeIndex);
        }
        ListView listview = getListView();
        // Registered on the list view, so context-menu info comes as
        // AdapterView.AdapterContextMenuInfo.
        registerForContextMenu(listview);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null)
            BackgroundHelper.apply(backgroundImage, getResources(), R.drawable.audio111610_background_image);
        View frosting = findViewById(R.id.background_frosting);
        // ARGB colour with alpha 0x7f over grey 0x333333, so the background image shows through
        // the overlay.
        if(frosting != null)
            frosting.setBackgroundColor(0x7f333333);
        boolean restoringTrackInfo;
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A dialog that was showing and a lookup that was under way both count as restoring
            // track info, which later selects a max age of 0.
            restoringTrackInfo = showingTrackInfo;
            if(pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Writing the restored text back also repopulates the title view before any service
            // data arrives.
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        // A fresh launch is the only case where updateListAdapter may start playback.
        needsInitialSync = bundle == null;
        // When the manager is not already loading or expanding, the playlist is either requested
        // from it or built here.
        if(!com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio111610_track_types, R.array.Audio111610_track_files);
            if(playlistIsExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // Passed as the max-age extra: 0x5265c00, which is 86,400,000, on a normal start,
                // and 0 when track info is shown or being restored.
                if(!showingTrackInfo && !restoringTrackInfo)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                // Built synchronously from the four resource arrays with the stored order and
                // repeat mode, so the list can be shown at once.
                playlist = (new PlaylistExpander(this)).withId("Audio111610/playlist_563382_495624_111610").withResources(this, R.array.Audio111610_track_files, R.array.Audio111610_track_titles, R.array.Audio111610_track_descriptions, R.array.Audio111610_track_types).withSource(PlaylistSource.AUTOMATIC).withPlayOrder(getPlaylistMode()).withRepeatMode(getRepeatMode()).withTag(getClass().getName()).build();
                updateListAdapter(listview);
            }
        } else
        {
            // While a load or expansion is already running, a fresh launch only recomputes the
            // flags from the resource arrays; a recreated one keeps the restored flags.
            if(bundle == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio111610_track_types, R.array.Audio111610_track_files);
            if(com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.attachAds(this, (LinearLayout)findViewById(R.id.contentLayout));
        AnalyticsHelper.startSession(this);
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Adds entries only for rows that map to a playlist index. Each entry's item id is the raw row
     * position, which onContextItemSelected offsets again by listOffset. The info entry needs a
     * non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        int i = info.position + listOffset;
        if(playlist != null && playlist.hasIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.getTitle());
                contextmenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneService())
                contextmenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if(notificationSoundEnabled)
                contextmenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmSoundEnabled)
                contextmenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Managed dialogs are created once per id and then reused, so per-showing content is set in
     * onPrepareDialog. Id 0 is the about dialog, 2 the info view and 3 the indeterminate progress
     * shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i)
        {
        case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;

        case 2:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
            break;

        case 3:
        {
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new LoadingTaskCancelListener(this));
            break;
        }

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The list menu is inflated before the default menu, which fixes the order of the items.
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is computed when the menu is created, and again on each TRACK_CHANGED.
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                ShareActionProvider shareactionprovider = (ShareActionProvider)menuitem.getActionProvider();
                if(shareactionprovider != null)
                {
                    shareactionprovider.setShareHistoryFileName("share_history.xml");
                    shareactionprovider.setShareIntent(createShareIntent());
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        menuinflater.inflate(R.menu.default_options_menu, menu);
        if(needRefreshAction)
        {
            // Holding the item lets showRefreshProgress attach the spinner; a request recorded
            // before the menu existed is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenActionReady)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running lookup with interruption and drops the references to the service and the
     * background drawables.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleHelper.notifyDestroy(this);
        super.onDestroy();
        AudioService audioservice = audioService;
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if(backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Row position plus listOffset gives the playlist index; a negative result is ignored and only
     * the superclass runs.
     */
    @Override
    protected void onListItemClick(ListView listview, View view, int i, long l)
    {
        int index = listOffset + i;
        if(index >= 0)
            playTrack(index);
        super.onListItemClick(listview, view, i, l);
    }

    /**
     * Items left unhandled are passed to ThemeHelper and then to the superclass. These are the
     * shuffle choices, repeat choices without a playlist, and unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.stop:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The position is saved first so updateListAdapter can restore it after the expanded
            // list is shown.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            handled = false;
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            handled = false;
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            handled = false;
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Selects the row of the service's open track, else shows the no-current-track toast.
        case R.id.goto_current_track:
            int index = -1;
            if(playlist != null)
            {
                AudioService audioservice = audioService;
                if(isPlayingThisPlaylist() && !audioservice.isIdle())
                    index = audioservice.getPlaylist().getCurrentIndex();
            }
            if(index != -1)
                getListView().setSelection(index - listOffset);
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // The || chain stops at the first handler that returns true.
        return handled || ThemeHelper.handleMenuItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, and clears the flag
     * set by onRetainNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        LifecycleHelper.notifyPause(this);
        super.onPause();
        saveListPosition();
        stoppedForConfigChange = false;
    }

    /**
     * Runs before each showing. For dialog 2 it fills each section and hides its heading, line and
     * text when the value is empty. For dialog 3 it starts a lookup for pendingTrackInfoItem with
     * a loader chosen by the item's type.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // Fields are written only while showingTrackInfo is set; otherwise the view keeps
            // whatever it showed last.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title text rather than a blank
                // line.
                if(titleText != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                            scrollview.post(new ScrollToPositionRunnable(this, scrollview));
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(i == 3)
        {
            AudioItem audioitem = pendingTrackInfoItem;
            if(audioitem != null)
            {
                // Streams use LiveTrackInfoLoader unless shouldLookUpStream rejects the URI, in
                // which case an empty TrackInfo is shown at once.
                if(audioitem.getType().isStream())
                {
                    if(shouldLookUpStream(audioitem.getUri()))
                    {
                        pendingTrackInfoItem = audioitem;
                        Audio111610StreamInfoListener streamCallback = new Audio111610StreamInfoListener(this, audioitem);
                        LiveTrackInfoLoader streamTask = new LiveTrackInfoLoader(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {
                            audioitem.getUri()
                        });
                    } else
                    {
                        showTrackInfo(audioitem, TrackInfo.empty());
                    }
                } else
                {
                    // Files use MetadataLoadTask on an asset descriptor when the item is an asset,
                    // and StreamTrackInfoLoader on the URI otherwise; both report to the same
                    // MetadataResultListener.
                    pendingTrackInfoItem = audioitem;
                    MetadataCallback metadataCallback = new MetadataResultListener(this, audioitem);
                    if(audioitem.isAsset())
                    {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        try
                        {
                            String uri = audioitem.getUri();
                            // A dialog restored before the playlist is loaded takes the folder of
                            // the id the playlist is built with.
                            String folder = playlist != null ? playlist.getFolder() : "Audio111610";
                            // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or empty
                            // folder opens the URI as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            metadataTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // An asset that cannot be opened drops the task and pending item, and
                            // posts Audio111610ShowDescriptionRunnable for the item instead of
                            // running a lookup.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(uiHandler != null)
                                uiHandler.post(new Audio111610ShowDescriptionRunnable(this, audioitem));
                        }
                    } else
                    {
                        StreamTrackInfoLoader uriTask = new StreamTrackInfoLoader(metadataCallback);
                        trackInfoTask = uriTask;
                        uriTask.execute(new String[] {
                            audioitem.getUri()
                        });
                    }
                }
            } else
            if(uiHandler != null)
            {
                // With no pending item, ShowTrackErrorRunnable is posted instead of starting a
                // lookup.
                uiHandler.post(new ShowTrackErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is about to show; an unmatched repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                RepeatMode repeatmode = getRepeatMode();
                int id;
                switch(repeatmode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, checks the manager's last status: EXPANDED re-runs the
     * expansion, SAVED reloads with the same max age as a normal start, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistIsExpandable)
        {
            LifecycleHelper.notifyRestart();
            CacheError cacheerror = com.SelsaBex.klaksontelolet.busteloletom.Audio111610_PlaylistManager.getStatus(this);
            if(cacheerror == CacheError.EXPANDED)
                expandPlaylist();
            else
            if(cacheerror == CacheError.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    /**
     * Only stores the list state; onResume applies it to the list view once and then clears it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.notifyResume(this);
    }

    /**
     * Marks that the stop comes from a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        stoppedForConfigChange = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including "LastBad7Html" and "GettingTrackInfo". The
     * pending item is written only when non-null, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if(view != null)
                {
                    // The scroll offset is captured only while dialog 2 is showing and its view
                    // exists; otherwise no value is written and onCreate falls back to 0.
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent, registers the three receivers when their fields
     * are null, and refreshes the seek bar. onStop undoes each registration and nulls the field,
     * so the next onStart registers again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.notifyStart(this);
        ThemeHelper.setActionBarTheme(getSupportActionBar(), themeIndex);
        streamType = com.SelsaBex.klaksontelolet.busteloletom.PodcastPreferences.getStreamType(this);
        // serviceBindRequested blocks a second bind until onStop.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.audio.action.START", null, this, com.SelsaBex.klaksontelolet.busteloletom.AudioService.class);
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.SelsaBex.klaksontelolet.busteloletom.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio111610AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Audio111610SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.SelsaBex.klaksontelolet.busteloletom.Audio111610.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Audio111610PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // On a first start the bind completes later, so audioService may still be null here and
        // the bar is left disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters the receivers, and clears the cached views and
     * the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistIsExpandable && !Audio111610_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if(serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.notifyStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioservice = audioService;
    }

}
