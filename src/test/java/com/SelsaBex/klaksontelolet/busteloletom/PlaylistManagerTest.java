/*
 * Drives the four playlist managers through explicit intents and reads back what they report. Each
 * run becomes one string: the trail of broadcast names, each with its STATUS extra, followed by
 * the STATUS the manager keeps. One test follows Audio111610 through its first start, a refresh, a
 * stop, a restart and a stale file. Another walks every manager through load, expand and save and
 * through each failure. A third parks a manager's worker thread inside a context call, so it can
 * read the busy status and send CANCEL in the middle of a step. broadcasts() clears what it has
 * read, so each check sees only the broadcasts sent since the one before.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.widget.ListAdapter;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Audio111610 gets its list from its playlist manager; the four managers' intent API. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.SelsaBex.klaksontelolet.busteloletom.";
    /**
     * All four managers read their extras under this one prefix; intent() appends the bare name,
     * so "FILENAME" becomes EXTRA + "FILENAME".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * This is matched anywhere in a broadcast action, so every manager's broadcasts are caught,
     * and only the name after it is kept.
     */
    private static final String BROADCAST = ".PlaylistManager.broadcast.";
    /**
     * This is 86,400,000 ms; age() pushes a file's date just past it to make the file stale.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * These are the titles the seed expands to: two come from Audio111610's title array, and the
     * last two carry file names as titles.
     */
    private static final String[] EXPANDED = {"Bus Horn 1", "Bus Horn 2", "bus_horn_3.wav", "bus_horn_4.wav"};
    /** The two forms differ only in names: 08/10 read their STATUS with getStatus, 13/15 with readStatus. */
    private static final Object[][] MANAGERS = {
        {Audio111608_PlaylistManager.class, "getStatus"}, {Audio111610_PlaylistManager.class, "getStatus"},
        {Audio111613_PlaylistManager.class, "readStatus"}, {Audio111615_PlaylistManager.class, "readStatus"}};
    private final TestHost host = new TestHost();

    @Test
    public void audio111610ExpandsOnceThenLoadsItsFileRefreshesSavesOnStopAndDropsAStaleFile() throws Exception {
        host.service(AudioService.class);
        ActivityController<Audio111610> first = Robolectric.buildActivity(Audio111610.class).setup();
        host.runStartedServices();
        // There is no file yet, so the load reports NOT_FOUND; the screen then has the playlist
        // expanded, and it is saved straight after.
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());
        assertArrayEquals(EXPANDED, titles(first.get().getListAdapter()));
        File file = host.app.getFileStreamPath("Audio111610_playlist.json");
        assertTrue(file.exists());

        MenuItem refresh = TestHost.menu(first.get()).findItem(R.id.refresh);
        first.get().onOptionsItemSelected(refresh);
        // The refresh entry holds an action view while the manager's work is pending, and loses it
        // once the started services have run.
        assertNotNull(refresh.getActionView());
        host.runStartedServices();
        assertNull(refresh.getActionView());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());

        // The file is deleted first, so its reappearance proves that stopping the screen saves
        // again.
        assertTrue(file.delete());
        first.pause().stop();
        host.runStartedServices();
        assertEquals("PLAYLIST_SAVED", broadcasts());
        assertTrue(file.exists());
        first.destroy();

        ActivityController<Audio111610> second = Robolectric.buildActivity(Audio111610.class).setup();
        host.runStartedServices();
        // A fresh file is loaded rather than re-expanded, and the screen still saves afterwards.
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", broadcasts());
        assertArrayEquals(EXPANDED, titles(second.get().getListAdapter()));

        second.pause().stop();
        host.runStartedServices();
        // This drains the stop's broadcasts, so the next check sees only the restart's.
        broadcasts();
        // Dating the file one hour past DAY makes the restart's load find it stale.
        age(file, DAY + 60 * 60 * 1000L);
        second.restart().resume();
        host.runStartedServices();
        assertEquals("PLAYLIST_NOT_LOADED/STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());
        assertArrayEquals(EXPANDED, titles(second.get().getListAdapter()));
        // The new save wrote the current time, so the file is again under a day old.
        assertTrue(System.currentTimeMillis() - date(file) < DAY);
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndReportsEveryFailureInItsStatus() throws Exception {
        for (Object[] row : MANAGERS) {
            Class<?> m = (Class<?>) row[0];
            // Each manager keeps its own file, named after its class, e.g.
            // Audio111613_PlaylistManager.json.
            String name = m.getSimpleName() + ".json";
            File file = host.app.getFileStreamPath(name);
            // With no current playlist, the EXPAND below fails with ERROR_EXPANDING.
            setCurrent(m, null);
            // Without a FILENAME extra the load fails outright: an ERROR broadcast instead of
            // PLAYLIST_NOT_LOADED.
            assertEquals("ERROR/ERROR_LOADING @ERROR_LOADING", start(row, intent(m, "LOAD")));
            // The file has not been written yet, so this load gives NOT_FOUND.
            assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND @NOT_FOUND", start(row, intent(m, "LOAD", "FILENAME", name)));
            assertEquals("ERROR/ERROR_EXPANDING @ERROR_EXPANDING", start(row, expand(m)));

            // A seed built from Audio111610's bundled folder gives the expansion something to work
            // on.
            setCurrent(m, new PlaylistExpander(host.app, "Audio111610/seed", "Seed").build());
            assertEquals("PLAYLIST_EXPANDED @EXPANDED", start(row, expand(m)));
            Playlist expanded = ReflectionHelpers.callStaticMethod(m, "getCurrentPlaylist");
            assertArrayEquals(EXPANDED, expanded.getTracks().stream().map(AudioItem::getTitle).toArray());
            // Expanding alone writes no file; only the SAVE below does.
            assertFalse(file.exists());
            // The screen sets its stored order and repeat mode on the playlist before it is saved.
            expanded.setPlayOrder(PlayOrder.SHUFFLE);
            expanded.setRepeatMode(RepeatMode.ALL_TRACKS);
            assertEquals("PLAYLIST_SAVED @SAVED", start(row, intent(m, "SAVE", "FILENAME", name)));

            setCurrent(m, null);
            // The file was just written, so the load is FRESH and gives back everything describe()
            // lists, including order and repeat mode.
            assertEquals("PLAYLIST_LOADED @FRESH", start(row, intent(m, "LOAD", "FILENAME", name)));
            assertEquals(describe(expanded), describe(ReflectionHelpers.callStaticMethod(m, "getCurrentPlaylist")));

            // A minute past DAY is enough for a load with the default max age to report STALE.
            age(file, DAY + 60 * 1000L);
            assertEquals("PLAYLIST_NOT_LOADED/STALE @STALE", start(row, intent(m, "LOAD", "FILENAME", name)));
            // A max age of 0 (the screens' while track info shows) takes the file whatever its age.
            assertEquals("PLAYLIST_LOADED @FRESH",
                start(row, intent(m, "LOAD", "FILENAME", name, "MAX_AGE_MILLISECS", 0L)));
            // The file is a truncated JSON document: it exists but cannot be parsed, so the load
            // reports ERROR_LOADING inside PLAYLIST_NOT_LOADED.
            Files.write(file.toPath(), "{\"date\":".getBytes(UTF_8));
            assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING @ERROR_LOADING",
                start(row, intent(m, "LOAD", "FILENAME", name)));
        }
    }

    /**
     * The manager's worker is held inside a step while the test, on the main thread, reads the
     * status as the screens do (isLoadingOrExpanding/isSavingOrExpanding/isExpanding) and sends
     * CANCEL to the running instance.
     */
    @Test
    public void cancelStopsARunningExpansionOrLoadAndTheStatusShowsTheStepUnderWay() throws Exception {
        for (Object[] row : MANAGERS) {
            Class<?> m = (Class<?>) row[0];
            String name = m.getSimpleName() + ".json";
            setCurrent(m, new PlaylistExpander(host.app, "Audio111610/seed", "Seed").build());
            // While held at getAssets the manager is expanding, so all three checks are true;
            // CANCEL then ends the step with CANCELLED_EXPANDING and no PLAYLIST_EXPANDED
            // broadcast.
            assertEquals("EXPANDING true/true/true -> ERROR/CANCELLED_EXPANDING @CANCELLED_EXPANDING",
                hold(row, expand(m), "getAssets", true));
            // With SAVE_AFTER_EXPANDING, the expansion finishes and the worker is held at
            // openFileOutput. The status is SAVING and only isSavingOrExpanding is true; left
            // alone, the manager broadcasts both steps.
            assertEquals("SAVING false/true/false -> PLAYLIST_EXPANDED PLAYLIST_SAVED @SAVED",
                hold(row, expand(m, "FILENAME", name, "SAVE_AFTER_EXPANDING", true), "openFileOutput", false));
            // This runs after the save case above has written this manager's file. Held at
            // openFileInput, only isLoadingOrExpanding is true, and CANCEL gives
            // CANCELLED_LOADING.
            assertEquals("LOADING true/false/false -> ERROR/CANCELLED_LOADING @CANCELLED_LOADING",
                hold(row, intent(m, "LOAD", "FILENAME", name), "openFileInput", true));
        }
    }

    /** Runs the job on a worker thread held at the base context's call until the test lets it go on. */
    private String hold(Object[] row, Intent job, String call, boolean cancel) throws Exception {
        Class<?> m = (Class<?>) row[0];
        IntentServiceController<? extends IntentService> controller =
            Robolectric.buildIntentService(m.asSubclass(IntentService.class), job).create();
        IntentService manager = controller.get();
        Gate gate = new Gate(manager.getBaseContext(), call);
        // Replacing the ContextWrapper base routes the manager's getAssets, openFileInput and
        // openFileOutput through the gate.
        ReflectionHelpers.setField(manager, "mBase", gate);
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent",
            ClassParameter.from(Intent.class, job)));
        worker.start();
        // This waits until the worker is inside the named call, so the status read next is the one
        // for the step under way; it fails if the call is not reached within 10 s.
        assertTrue(gate.reached.await(10, TimeUnit.SECONDS));
        String busy = status(row) + " " + check(m, "isLoadingOrExpanding") + "/" + check(m, "isSavingOrExpanding")
            + "/" + check(m, "isExpanding");
        if (cancel) {
            // CANCEL goes through onStartCommand on the same instance whose worker is held, with
            // start id 2 following the job's start.
            manager.onStartCommand(intent(m, "CANCEL"), 0, 2);
        }
        // Opening the gate lets the worker resume; if CANCEL was sent, it sees the cancel.
        gate.go.countDown();
        worker.join(10000);
        TestHost.idle();
        controller.destroy();
        return busy + " -> " + broadcasts() + " @" + status(row);
    }

    /** A base context that holds the one named call until go opens. */
    private static final class Gate extends ContextWrapper {
        /**
         * Counted down when the worker first makes the named call.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        /**
         * Opened by the test; until then each matching call waits up to 10 s and then goes on
         * regardless.
         */
        final CountDownLatch go = new CountDownLatch(1);
        private final String call;

        Gate(Context base, String call) {
            super(base);
            this.call = call;
        }

        /**
         * Any other call passes at once. The named call counts reached down and waits on go; once
         * go is open, later calls are no longer blocked. An interrupt is rethrown unchecked,
         * because the overridden methods cannot throw it.
         */
        private void pass(String name) {
            if (name.equals(call)) {
                reached.countDown();
                try {
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public AssetManager getAssets() {
            pass("getAssets");
            return super.getAssets();
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            pass("openFileInput");
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            pass("openFileOutput");
            return super.openFileOutput(name, mode);
        }
    }

    /** Starts the intent as the screens do and gives the broadcasts that followed and the STATUS kept. */
    private String start(Object[] row, Intent intent) throws Exception {
        // The result reads, for example, "PLAYLIST_SAVED @SAVED": the broadcast trail, then the
        // kept STATUS after "@".
        host.app.startService(intent);
        host.runStartedServices();
        return broadcasts() + " @" + status(row);
    }

    /**
     * Calls the row's static status method, getStatus or readStatus, passing the application as a
     * ContextWrapper.
     */
    private CacheError status(Object[] row) {
        return ReflectionHelpers.callStaticMethod((Class<?>) row[0], (String) row[1],
            ClassParameter.from(ContextWrapper.class, host.app));
    }

    /**
     * Uses the same call form for the static isLoadingOrExpanding, isSavingOrExpanding and
     * isExpanding predicates.
     */
    private boolean check(Class<?> m, String method) {
        return ReflectionHelpers.callStaticMethod(m, method, ClassParameter.from(ContextWrapper.class, host.app));
    }

    /**
     * Sets the manager's static current playlist, which EXPAND works on; null clears it.
     */
    private static void setCurrent(Class<?> m, Playlist playlist) {
        ReflectionHelpers.callStaticMethod(m, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Intent intent(Class<?> m, String action, Object... extras) {
        // The action turns '_' in the simple name into '.', so Audio111610_PlaylistManager gives
        // PKG + "Audio111610.PlaylistManager.action.LOAD"; the component is the manager class.
        Intent intent = new Intent(PKG + m.getSimpleName().replace('_', '.') + ".action." + action, null, host.app, m);
        // Extras alternate key and value; an odd count would overrun the array.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // The casts select Intent's long and boolean putExtra overloads, so the manager's
            // getLongExtra and getBooleanExtra find the values; any other value must be a String.
            if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    private Intent expand(Class<?> m, Object... extras) {
        // Adds the ids of Audio111610's four bundled arrays, which an expansion reads track files,
        // titles, descriptions and types from.
        return intent(m, "EXPAND", extras).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio111610_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio111610_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio111610_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio111610_track_types);
    }

    /** The playlist managers' broadcasts since the last call, each as NAME or NAME/STATUS. */
    private String broadcasts() {
        StringBuilder trail = new StringBuilder();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // For example, an action ending in ".PlaylistManager.broadcast.PLAYLIST_SAVED" gives
            // "PLAYLIST_SAVED"; a STATUS extra adds "/" and its value.
            int at = sent.getAction().indexOf(BROADCAST);
            if (at >= 0) {
                String status = sent.getStringExtra(EXTRA + "STATUS");
                trail.append(trail.length() > 0 ? " " : "").append(sent.getAction().substring(at + BROADCAST.length()))
                    .append(status != null ? "/" + status : "");
            }
        }
        // Cleared so that the next call reports only newer broadcasts.
        shadowOf(host.app).clearBroadcastIntents();
        return trail.toString();
    }

    /**
     * Reads each row's AudioItem title in list order.
     */
    private static String[] titles(ListAdapter rows) {
        String[] titles = new String[rows.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((AudioItem) rows.getItem(i)).getTitle();
        }
        return titles;
    }

    /** What a saved playlist must give back: id, folder, title, order, repeat mode and every track. */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.getId() + " " + playlist.getFolder() + " "
            + playlist.getTitle() + " " + playlist.getPlayOrder() + " " + playlist.getRepeatMode());
        for (AudioItem item : playlist.getTracks()) {
            text.append(" | ").append(item.getUri()).append(' ').append(item.getType()).append(' ')
                .append(item.getTitle()).append(' ').append(item.getDescription());
        }
        return text.toString();
    }

    /**
     * Returns the save time in ms stored under the file's "date" key.
     */
    private static long date(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8)).getLong("date");
    }

    /**
     * Rewrites only the "date" key, to now minus millis, and leaves the saved playlist as it was,
     * so a load sees the file as that old.
     */
    private static void age(File file, long millis) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        json.put("date", System.currentTimeMillis() - millis);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }
}
