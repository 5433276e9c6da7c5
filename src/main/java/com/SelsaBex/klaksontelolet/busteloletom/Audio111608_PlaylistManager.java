/*
 * Background service that loads, expands and saves one shared playlist, reporting each step
 * through a stored status and app-wide broadcasts. Intents are handled one at a time on the
 * IntentService worker thread. LOAD reads a file through PlaylistFile into the static
 * currentPlaylist. EXPAND uses PlaylistExpander to merge resource-array tracks into that playlist
 * and can then save it. SAVE writes currentPlaylist to a file. Every step records a CacheError via
 * setStatus, which also persists it so getStatus can poll from any ContextWrapper. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the instance and cancels the active
 * store or expander.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio111608_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance. LOAD and EXPAND replace it, while EXPAND and
   * SAVE read it, so those two need an earlier LOAD or setCurrentPlaylist.
   */
  private static Playlist         currentPlaylist = null;
  /**
   * In-memory copy of the last value passed to setStatus, which the error and not-loaded
   * broadcasts report. It is volatile because onDestroy reads it on the main thread while the
   * worker writes it.
   */
  private volatile CacheError     status = CacheError.UNKNOWN;
  /**
   * The PlaylistFile of the load or save in progress. It is a field so that onStartCommand and
   * onDestroy can mark it CANCELLED from the main thread.
   */
  private volatile PlaylistFile   store = null;
  private volatile PlaylistExpander expander = null;
  /**
   * Set by CANCEL and never reset in this class, so once set it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean        cancelled = false;


  public Audio111608_PlaylistManager()
  {
    // The simple class name becomes the name of the IntentService worker thread.
    super( Audio111608_PlaylistManager.class.getSimpleName() );
  }


  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }


  /**
   * Reads the status that setStatus persisted, so code outside the service can poll progress. It
   * returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string is not a
   * CacheError constant name.
   */
  static CacheError getStatus( ContextWrapper wrapper )
  {
    CacheError status = CacheError.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(
        "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager",
        Context.MODE_PRIVATE
    );

    if( prefs != null ) {
      if( prefs.contains( "STATUS" ))
        status = CacheError.valueOf( prefs.getString( "STATUS", CacheError.UNKNOWN.name() ));
    }
    return status;
  }


  static boolean isExpanding( ContextWrapper wrapper )
  {
    return getStatus( wrapper ) == CacheError.EXPANDING;
  }


  static boolean isLoadingOrExpanding( ContextWrapper wrapper )
  {
    CacheError status = getStatus( wrapper );
    return (status == CacheError.LOADING || status == CacheError.EXPANDING);
  }


  static boolean isSavingOrExpanding( ContextWrapper wrapper )
  {
    CacheError status = getStatus( wrapper );
    return (status == CacheError.SAVING || status == CacheError.EXPANDING);
  }


  @Override
  protected void onHandleIntent( Intent intent )
  {
    if( intent != null ) {
      final String action = intent.getAction();

      if( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.LOAD".equals( action )) {
        // LOADING is stored before any work, so pollers using isLoadingOrExpanding see the load at
        // once.
        setStatus( CacheError.LOADING );
        final String filename = intent.getStringExtra(
            "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME" );
        // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day. Passing 0 or less
        // turns off the staleness check in loadPlaylist.
        final long max_age_millisecs = intent.getLongExtra(
            "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L );

        if( filename != null && !"".equals( filename )) {
          Playlist playlist = loadPlaylist( filename, max_age_millisecs );

          // Cancellation outranks the result: even a playlist read successfully is dropped, and
          // the error broadcast carries CANCELLED_LOADING.
          if( cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
            setStatus( CacheError.CANCELLED_LOADING );
            broadcastError( filename, null );
          }
          else if( playlist != null ) {

            if( playlist != null ) {
              Intent br = new Intent();

              br.setAction( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_LOADED" );
              br.addCategory( Intent.CATEGORY_DEFAULT );

              // The playlist becomes the shared base before the broadcast goes out, so receivers
              // can fetch it with getCurrentPlaylist. The status stays as loadPlaylist left it
              // (FRESH).
              Audio111608_PlaylistManager.currentPlaylist = playlist;
              br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME", filename );
              sendBroadcast( br );
            }
          }
          else {
            // Here loadPlaylist returned null, so the broadcast reports whatever status it set,
            // such as STALE, NOT_FOUND or ERROR_LOADING, and the receiver chooses what to do.
            Intent br = new Intent();

            br.setAction( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            br.addCategory( Intent.CATEGORY_DEFAULT );
            br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.STATUS", status.name() );
            br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME", filename );
            sendBroadcast( br );
          }
        }
        else {
          // A null or empty filename is rejected without touching storage.
          setStatus( CacheError.ERROR_LOADING );
          broadcastError( filename, null );
        }
      }
      else if( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.EXPAND".equals( action )) {
        setStatus( CacheError.EXPANDING );

        Playlist playlist = null;
        // Expansion builds on whatever LOAD or setCurrentPlaylist left behind. With no playlist,
        // the final else reports ERROR_EXPANDING without a playlist id.
        Playlist basePlaylist = Audio111608_PlaylistManager.currentPlaylist;

        if( basePlaylist != null ) {
          // The id is captured up front, so error broadcasts name the original playlist even after
          // currentPlaylist changes.
          String orig_playlist_id = basePlaylist.getId();
          final int filesResId = intent.getIntExtra(
              "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILES_RES_ID", 0 );
          final int titlesResId = intent.getIntExtra(
              "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TITLES_RES_ID", 0 );
          final int descrsResId = intent.getIntExtra(
              "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          final int typesResId = intent.getIntExtra(
              "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          final String filename = intent.getStringExtra(
              "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME" );
          // Saving afterwards needs both a non-empty filename and SAVE_AFTER_EXPANDING set to
          // true. A null filename passes this test, but savePlaylist then ends in ERROR_SAVING.
          final boolean save_after_expanding = (!"".equals( filename )  &&
              intent.getBooleanExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false ));

          // A CANCEL received before this intent was dequeued stops expansion before any resources
          // are read.
          if( cancelled ) {
            setStatus( CacheError.CANCELLED_EXPANDING );
            broadcastError( null, basePlaylist.getId() );
          }
          else if( basePlaylist != null ) {
            Resources resources = getResources();

            if( resources != null ) {
              // The expander is stored in the field so that a CANCEL arriving during build() can
              // reach it.
              expander = new PlaylistExpander( this, basePlaylist.getId(), basePlaylist.getTitle() );
              if( expander != null ) {
                String[] cacheFiles = resources.getStringArray( filesResId );
                String[] titles = resources.getStringArray( titlesResId );
                String[] descriptions = resources.getStringArray( descrsResId );
                String[] types = resources.getStringArray( typesResId );

                // Copies the base playlist's description, category, tracks and extras, then adds
                // tracks from four parallel resource arrays. build() returns the combined
                // playlist.
                playlist = expander.
                    withDescription( basePlaylist.getDescription() ).
                    withCategory( basePlaylist.getCategory() ).
                    withTracks( basePlaylist.getTracks() ).
                    withExtras( basePlaylist.getExtras() ).
                    withResourceTracks( cacheFiles, titles, descriptions, types ).
                    build();
              }
            }
          }

          // Checked ahead of the result, so a cancel during build wins over any playlist it
          // returned.
          if( expander != null && expander.isCancelled() ) {
            setStatus( CacheError.CANCELLED_EXPANDING );
            broadcastError( null, orig_playlist_id );
          }
          else if( playlist != null ) {
            setStatus( CacheError.EXPANDED );

            if( playlist != null ) {
              Intent br = new Intent();

              br.setAction( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
              br.addCategory( Intent.CATEGORY_DEFAULT );

              Audio111608_PlaylistManager.currentPlaylist = playlist;
              br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.PLAYLIST_ID", playlist.getId() );
              sendBroadcast( br );
            }

            // The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or ERROR.
            if( save_after_expanding )
              savePlaylist( playlist, filename );
          }
          else if( !cancelled ) {
            setStatus( CacheError.ERROR_EXPANDING );
            broadcastError( null, orig_playlist_id );
          }
        }
        else {
          setStatus( CacheError.ERROR_EXPANDING );
          broadcastError( null, null );
        }
      }
            else if( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.SAVE".equals( action )) {
        setStatus( CacheError.SAVING );

        final String filename = intent.getStringExtra(
            "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME" );
        // Saves the shared playlist. If it is null or the filename is missing, the result is
        // ERROR_SAVING.
        savePlaylist( Audio111608_PlaylistManager.currentPlaylist, filename );
      }
            else if( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.CANCEL".equals( action )) {
        // Cancellation is handled in onStartCommand
      }
    }
  }


  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if( intent != null ) {
      final String action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore takes
      // effect while the worker is still busy with an earlier intent, not after it.
      if( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.action.CANCEL".equals( action )) {
        cancelled = true;
        if( store != null )
          store.state = TaskState.CANCELLED;
        if( expander != null )
          expander.cancel();

        stopSelf();
      }
    }

    // The CANCEL intent is still handed to super and so reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand( intent, flags, startId );
  }


  @Override
  public void onCreate()
  {
    super.onCreate();
  }


  @Override
  public void onDestroy()
  {
    // While SAVING, the store is not cancelled, so a write in progress can finish. A pending or
    // running load is marked CANCELLED.
    if( status != CacheError.SAVING &&
        store != null && (store.isPending() || store.isRunning()) )
      store.state = TaskState.CANCELLED;
    if( expander != null && (expander.isPending() || expander.isRunning()) )
      expander.cancel();

    super.onDestroy();
  }


  /**
   * Both a non-null playlist and a non-empty filename are required. Any failed check, and any
   * IOException, falls through to ERROR_SAVING. Success returns early after the SAVED broadcast.
   */
  private void savePlaylist( Playlist playlist, String filename )
  {
    if( playlist != null && filename != null && !"".equals( filename )) {
      setStatus( CacheError.SAVING );

      store = new PlaylistFile( playlist );
      if( store == null )
        return;

      try {
        store.save( this, filename );
        setStatus( CacheError.SAVED );

        Intent br = new Intent();

        br.setAction( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        br.addCategory( Intent.CATEGORY_DEFAULT );
        br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME", filename );
        sendBroadcast( br );
        return;
      }
      catch( IOException ex ) {
        ex.printStackTrace();
      }
    }

    setStatus( CacheError.ERROR_SAVING );
    broadcastError( filename, null );
  }


  private Playlist loadPlaylist( String filename, long max_age_millisecs )
  {
    Playlist playlist = null;

    // A new PlaylistFile replaces the previous store, so a cancel targets this load.
    store = new PlaylistFile();
    if( store != null ) {
      try {
        // The time is taken before reading, so the time spent loading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        store.load( this, filename );
        if( store.isCancelled() || store.isFailed() ) {
          // Playlist loading is not possible
          setStatus( CacheError.ERROR_LOADING );
        }
        else {
          final long date = store.date;
          final long age = now - date;

          // Example: with a maximum of 86,400,000 and a date 90,000,000 ms before now, the age
          // exceeds the maximum. The status becomes STALE and the playlist is not read. A date in
          // the future gives a negative age and is also stale.
          if( max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs) ) // Playlist is stale
            setStatus( CacheError.STALE );
          else {
            playlist = store.readPlaylist( this );
            setStatus( CacheError.FRESH );
          }
        }
      }
      catch( FileNotFoundException ex ) {
        setStatus( CacheError.NOT_FOUND );
      }
      catch( IOException ex ) {
        ex.printStackTrace();
        setStatus( CacheError.ERROR_LOADING );
      }
    }
    return playlist;
  }


  private void setStatus( CacheError status )
  {
    // Updates the field for broadcasts and the persisted copy for getStatus. commit() writes
    // synchronously, so the new value is stored once this returns.
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(
        "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager",
        Context.MODE_PRIVATE
    );

    if( prefs != null ) {
      SharedPreferences.Editor edit = prefs.edit();

      if( edit != null ) {
        edit.putString( "STATUS", status.name() );
        edit.commit();
      }
    }
  }


  /**
   * The error broadcast always carries the current status. The filename and playlist id are added
   * only when non-null.
   */
  private void broadcastError( String filename, String orig_playlist_id )
  {
    Intent br = new Intent();

    br.setAction( "com.SelsaBex.klaksontelolet.busteloletom.Audio111608.PlaylistManager.broadcast.ERROR" );
    br.addCategory( Intent.CATEGORY_DEFAULT );
    br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.STATUS", status.name() );
    if( filename != null )
      br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME", filename );
    if( orig_playlist_id != null )
      br.putExtra( "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.PLAYLIST_ID", orig_playlist_id );

    sendBroadcast( br );
  }
}
