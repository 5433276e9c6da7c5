/*
 * Runs Audio111608 and Audio111610 in Robolectric against a small media-store provider registered
 * under the media authority. This lets the test read back the ringtone service's inserted rows and
 * the settings it writes, and compare the stored sound byte for byte with its asset. Refusal
 * checks change storage state, phone type or playlist state, then expect a long toast with nothing
 * inserted or set. Share checks compare the ACTION_SEND text from a row's context entry, the
 * options menu and the action bar's share provider. Context menus are opened the way a long press
 * opens them, and entries are picked by group: 1 to 3 for the three sound types, 4 for share.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A row's context menu sets its bundled sound as the device's ringtone, notification or alarm
 * sound through SetRingtoneService, or refuses with a long toast. Sharing a row, or the
 * current track from the action bar and the options menu, sends its "Listening to" text.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /** Indexed by context menu group - 1: ringtone, notification sound, alarm sound. */
    private static final String[] SETTINGS =
        {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
    /**
     * The media store flag the inserted row must have set to true, in the same group order as
     * SETTINGS.
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    /**
     * The live stream's address; shares of that track end with it.
     */
    private static final String LIVE = "http://localhost:8000/";

    private final TestHost host = new TestHost();
    private final ContentResolver resolver = host.app.getContentResolver();
    /**
     * Set before each test; this is the provider whose rows the service inserts.
     */
    private Media media;

    /** The device's media store as far as the app and RingtoneManager use it: rows of sound files. */
    public static class Media extends ContentProvider {
        /**
         * The row with id n sits at list index n - 1, because insert numbers rows from 1 by list
         * size.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Maps an appended id back to its list index, e.g. id 1 gives rows.get(0); an id past the
         * end throws.
         */
        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes by the caller do not alter the stored row.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Serves the file at the row's DATA path read-only, so openInputStream on the sound's uri
         * gives the bytes the service wrote there.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        /**
         * Queries return null, and updates and deletes change nothing; only insert, getType and
         * openFile are relied on.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void mountStorageAndMediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering Media under the media authority makes the MediaStore uris the app uses
        // resolve to it.
        media = Robolectric.setupContentProvider(Media.class, "media");
    }

    private <T extends ListActivity> T launch(Class<T> type) throws Exception {
        host.service(AudioService.class);
        // visible() attaches the window, so list rows exist as child views that a long press can
        // target.
        T screen = Robolectric.buildActivity(type).setup().visible().get();
        host.runStartedServices();
        return screen;
    }

    /** Long-presses a row as the platform does; the entry of the group, null if the menu has none. */
    private static MenuItem contextItem(ListActivity screen, int row, int group) {
        ListView list = screen.getListView();
        // Showing the menu for the row's child view runs the screen's onCreateContextMenu for that
        // row.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        // The window keeps the menu it built in this field.
        android.view.Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Reads to the end in 4 KB chunks, then closes the stream.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Sets the rows 0, 1, 2 as ringtone, notification and alarm sound: each holds its asset's bytes. */
    private void setsEachType(ListActivity screen, String... assets) throws Exception {
        for (int group = 1; group <= 3; group++) {
            // Group g uses row g - 1: row 0 for the ringtone, row 1 for the notification sound,
            // row 2 for the alarm sound.
            screen.onContextItemSelected(contextItem(screen, group - 1, group));
            host.runStartedServices();
            // The setting holds the uri of the media row that was inserted.
            Uri sound = Uri.parse(Settings.System.getString(resolver, SETTINGS[group - 1]));
            assertTrue(media.row(sound).getAsBoolean(FLAGS[group - 1]));
            assertArrayEquals(bytes(host.app.getAssets().open(assets[group - 1])),
                bytes(resolver.openInputStream(sound)));
        }
    }

    /**
     * The toast must already be shown before the started services run. The services are then run,
     * which also lets a pending playlist load finish. Since all three settings must stay unset,
     * this is only usable before any successful set in a test.
     */
    private void assertRefused(ListActivity screen, MenuItem item, String toast) throws Exception {
        screen.onContextItemSelected(item);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        host.runStartedServices();
        assertTrue(media.rows.isEmpty());
        for (String setting : SETTINGS) {
            assertNull(Settings.System.getString(resolver, setting));
        }
    }

    /** Saves, as Audio111610's playlist manager does, a playlist of a live stream with tags and a sound. */
    private void saveAudio111610PlaylistWithLiveStream() throws Exception {
        // The live track carries album, artist and year; the asset track carries none.
        List<AudioItem> tracks = Arrays.asList(
            new AudioItem(LIVE, TrackType.LIVE, "Radio", "", "Album", "Artist", "2017"),
            new AudioItem("bus_horn_2.wav", TrackType.ASSET, "Bus Horn 2", "", "", "", ""));
        Playlist playlist = new PlaylistExpander(host.app)
            .withId("Audio111610/playlist_563382_495624_111610").withTracks(tracks).build();
        // Written under the file name Audio111610's screen loads, so its list starts with these
        // two tracks.
        new PlaylistFile(playlist).save(host.app, "Audio111610_playlist.json");
    }

    private static void assertSent(Intent intent, String text) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The intent the action bar's share provider sends, and the history file it keeps. */
    private static Intent actionBarShare(ListActivity screen) throws Exception {
        // The share entry's provider keeps its intent in an ActivityChooserModel tied to its
        // history file; the model is looked up by that file name and its intent read back.
        Object provider = TestHost.menu(screen).findItem(R.id.share).getActionProvider();
        String history = ReflectionHelpers.getField(provider, "mShareHistoryFileName");
        Object model = ReflectionHelpers.callStaticMethod(
            Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
            ClassParameter.from(Context.class, screen), ClassParameter.from(String.class, history));
        return ReflectionHelpers.callInstanceMethod(model, "getIntent");
    }

    private static void shareFromOptionsMenu(SherlockListActivity screen) {
        screen.onOptionsItemSelected(TestHost.menu(screen).findItem(R.id.share));
    }

    @Test
    public void eachTypeSetsTheChosenBundledSoundAsTheDefault() throws Exception {
        setsEachType(launch(Audio111608.class), "Audio111608/telolet_horn_1.wav",
            "Audio111608/telolet_horn_2.wav", "Audio111608/telolet_horn_3.wav");
        // Row 2 comes from Audio111610's bundled list file.
        setsEachType(launch(Audio111610.class), "Audio111610/bus_horn_1.wav",
            "Audio111610/bus_horn_2.wav", "Audio111610/bus_horn_3.wav");
    }

    @Test
    public void eachRefusalShowsItsToastAndSetsNothing() throws Exception {
        Audio111608 screen = launch(Audio111608.class);
        // Taken while the device still has a phone, because the entry is left out afterwards.
        MenuItem ringtone = contextItem(screen, 0, 1);
        // Without mounted storage, the notification sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertRefused(screen, contextItem(screen, 0, 2),
            "Unable to set the notification sound: no external storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app.getSystemService(TelephonyManager.class))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone the ringtone entry is left out of the menu, yet selecting the earlier
        // entry is still refused.
        assertNull(contextItem(screen, 0, 1));
        assertRefused(screen, ringtone, "Unable to set a ringtone on a device without a phone");

        saveAudio111610PlaylistWithLiveStream();
        // Services are not run here, so the playlist is still loading when the first refusal is
        // checked.
        Audio111610 loading = Robolectric.buildActivity(Audio111610.class).setup().visible().get();
        // Its playlist is still being loaded: the entry onCreateContextMenu adds for row 0.
        assertRefused(loading, new ContextMenuBuilder(loading).add(3, 0, 0, ""), "There is no playlist");
        // The previous assertRefused ran the services and loaded the saved playlist, so row 0 is
        // now the live stream.
        assertRefused(loading, contextItem(loading, 0, 3), "A live stream cannot be set as the alarm sound");
    }

    @Test
    public void sharingARowOrTheCurrentTrackSendsItsText() throws Exception {
        Audio111608 screen = launch(Audio111608.class);
        for (int row = 0; row < 2; row++) {
            String text = "Listening to Telolet Horn " + (row + 1);
            screen.onContextItemSelected(contextItem(screen, row, 4));
            assertSent(shadowOf(screen).getNextStartedActivity(), text);
            // Clicking a row makes it the current track, which the action bar and the options menu
            // then share.
            shadowOf(screen.getListView()).performItemClick(row);
            host.runStartedServices();
            assertSent(actionBarShare(screen), text);
            shareFromOptionsMenu(screen);
            assertSent(shadowOf(screen).getNextStartedActivity(), text);
        }
    }

    @Test
    public void audio111610SharesARowsTagsAndALiveStreamsAddress() throws Exception {
        saveAudio111610PlaylistWithLiveStream();
        Audio111610 screen = launch(Audio111610.class);
        screen.onContextItemSelected(contextItem(screen, 0, 4));
        // A context share of the live row puts artist, album and year in parentheses, then the
        // address.
        assertSent(shadowOf(screen).getNextStartedActivity(),
            "Listening to Radio (Artist, Album, 2017) " + LIVE);
        shadowOf(screen.getListView()).performItemClick(0);
        host.runStartedServices();
        shareFromOptionsMenu(screen);
        // A current-track share of the live stream gives the title and address without the tags.
        assertSent(shadowOf(screen).getNextStartedActivity(), "Listening to Radio " + LIVE);
        shadowOf(screen.getListView()).performItemClick(1);
        host.runStartedServices();
        // An asset track's text is the title alone.
        assertSent(actionBarShare(screen), "Listening to Bus Horn 2");
    }
}
