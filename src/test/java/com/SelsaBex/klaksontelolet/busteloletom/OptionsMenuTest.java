/*
 * Checks how Audio111608 and Audio111610 set shuffle and repeat, either through the indicator
 * boxes or through the options menu. Each mode must reach the indicator icons, the stored
 * preferences, the screen's playlist, the AudioService and the menu's check marks, and must
 * survive the screen being rebuilt. It also checks the stop, go-to-current-track and About menu
 * items on both screens, and that Playlist.sharesOrderWith follows the play order. launch obtains
 * the AudioService before building a screen, then runs the services the visible screen started.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shuffle and repeat from the indicator boxes and the options menu; stop, go to current track and About. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    private final TestHost host = new TestHost();

    private <T extends ListActivity> ActivityController<T> launch(Class<T> type) throws Exception {
        host.service(AudioService.class);
        ActivityController<T> controller = Robolectric.buildActivity(type).setup().visible();
        host.runStartedServices();
        return controller;
    }

    private static Playlist playlistOf(ListActivity screen) {
        // Both screens keep their list in a field named playlist. Any screen that is not an
        // Audio111608 is cast to Audio111610.
        return screen instanceof Audio111608 ? ((Audio111608) screen).playlist : ((Audio111610) screen).playlist;
    }

    private static int icon(ListActivity screen, int id) {
        // Reads the drawable resource id the indicator image was created from, so icons can be
        // compared by id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Menu menu, int id) {
        return menu.findItem(id).isChecked();
    }

    // Each step: box clicked, menu item clicked, order and repeat mode after it, the box's toast.
    private static final Object[][] STEPS = {
        {R.id.indicator_shuffle_box, R.id.shuffle_mode_on, PlayOrder.SHUFFLE, RepeatMode.OFF, R.string.audio_shuffle_is_on},
        {R.id.indicator_repeat_box, R.id.repeat_mode_single, PlayOrder.SHUFFLE, RepeatMode.ONE_TRACK,
            R.string.repeating_current_song},
        null, // the screen restarts
        {R.id.indicator_shuffle_box, R.id.shuffle_mode_off, PlayOrder.SEQUENTIAL, RepeatMode.ONE_TRACK,
            R.string.audio_shuffle_is_off},
        {R.id.indicator_repeat_box, R.id.repeat_mode_all, PlayOrder.SEQUENTIAL, RepeatMode.ALL_TRACKS,
            R.string.repeating_all_songs},
        {R.id.indicator_repeat_box, R.id.repeat_mode_off, PlayOrder.SEQUENTIAL, RepeatMode.OFF, R.string.repeat_is_off},
    };

    private <T extends ListActivity> void cycleModes(Class<T> type, boolean boxes) throws Exception {
        // The same AudioService instance is used across the whole cycle, including across the
        // restart.
        ActivityController<T> controller = launch(type);
        AudioService service = host.service(AudioService.class);
        // last remembers the most recent real step. After a restart, the modes that step set are
        // the ones the new screen must show.
        Object[] last = null;
        for (Object[] step : STEPS) {
            // A null step pauses, stops and destroys the screen and launches a new one, whose
            // modes must match those set before it.
            if (step == null) {
                controller.pause().stop().destroy();
                controller = launch(type);
                assertModes(controller.get(), service, (PlayOrder) last[2], (RepeatMode) last[3]);
                continue;
            }
            last = step;
            ListActivity screen = controller.get();
            // Toasts are reset on each step, so only the toast from this step is read.
            ShadowToast.reset();
            if (boxes) {
                // Each repeat-box click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, and each shuffle-box click flips the order. The table's
                // rows follow that cycle across the restart, with each click showing its mode's
                // toast.
                screen.findViewById((Integer) step[0]).performClick();
                assertEquals(screen.getString((Integer) step[4]), ShadowToast.getTextOfLatestToast());
            } else {
                shadowOf(screen).clickMenuItem((Integer) step[1]);
                // Picking a menu item sets the mode with no toast.
                assertNull(ShadowToast.getTextOfLatestToast());
            }
            assertModes(screen, service, (PlayOrder) step[2], (RepeatMode) step[3]);
        }
    }

    private void assertModes(ListActivity screen, AudioService service, PlayOrder order, RepeatMode repeat) {
        boolean shuffle = order == PlayOrder.SHUFFLE;
        // Shuffle shows the on icon only for SHUFFLE. Repeat has three icons, one for each mode.
        assertEquals(shuffle ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off,
            icon(screen, R.id.indicator_shuffle));
        assertEquals(repeat == RepeatMode.OFF ? R.drawable.ic_indicator_repeat_off
            : repeat == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one : R.drawable.ic_indicator_repeat_all,
            icon(screen, R.id.indicator_repeat));
        // The modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE in the
        // preferences named after AudioActivity. A missing key reads as SEQUENTIAL or OFF.
        android.content.SharedPreferences stored = host.app.getSharedPreferences(
            "com.SelsaBex.klaksontelolet.busteloletom.AudioActivity", 0);
        assertEquals(order.name(), stored.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        assertEquals(repeat.name(), stored.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        Playlist playlist = playlistOf(screen);
        assertEquals(order, playlist.getPlayOrder());
        assertEquals(repeat, playlist.getRepeatMode());
        assertEquals(order, service.getPlayOrder());
        assertEquals(repeat, service.getRepeatMode());
        // Rebuilds the menu so its check marks reflect the current modes before they are read.
        screen.invalidateOptionsMenu();
        Menu menu = TestHost.menu(screen);
        // Within each radio group, only the item matching the current mode may be checked.
        assertEquals(shuffle, checked(menu, R.id.shuffle_mode_on));
        assertEquals(!shuffle, checked(menu, R.id.shuffle_mode_off));
        assertEquals(repeat == RepeatMode.OFF, checked(menu, R.id.repeat_mode_off));
        assertEquals(repeat == RepeatMode.ONE_TRACK, checked(menu, R.id.repeat_mode_single));
        assertEquals(repeat == RepeatMode.ALL_TRACKS, checked(menu, R.id.repeat_mode_all));
    }

    @Test
    public void audio111608BoxesSetAndStoreModes() throws Exception {
        // Audio111608 is driven through its indicator boxes, so a toast is expected on each step.
        cycleModes(Audio111608.class, true);
    }

    @Test
    public void audio111610MenuSetsAndStoresModes() throws Exception {
        // Audio111610 is driven through its menu items, so no toasts are expected.
        cycleModes(Audio111610.class, false);
    }

    /**
     * A screen 200dp high keeps the last row out of view, which the go-to-current-track check
     * depends on.
     */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void stopGotoCurrentTrackAndAboutFromEachScreensMenu() throws Exception {
        for (Class<? extends ListActivity> type : List.of(Audio111608.class, Audio111610.class)) {
            ListActivity screen = launch(type).get();
            ShadowToast.reset();
            // Stop from the menu must start AudioService with its stop action. The test then hands
            // that intent to the service by hand.
            shadowOf(screen).clickMenuItem(R.id.stop);
            Intent sent = shadowOf(host.app).getNextStartedService();
            assertEquals(host.service(AudioService.class).getStopAction(), sent.getAction());
            assertEquals(AudioService.class.getName(), sent.getComponent().getClassName());
            host.service(AudioService.class).onStartCommand(sent, 0, 1);

            // With playback stopped there is no current track, so the item only shows a toast.
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            // The last row, below the visible ones, plays; back at the top, the item brings it into view.
            ListView list = screen.getListView();
            int last = list.getCount() - 1;
            // Playing the last row makes it current. Scrolling back to the top then hides it, so
            // the menu item has to bring it back into view.
            list.performItemClick(null, last, last);
            host.runStartedServices();
            list.setSelection(0);
            TestHost.idle();
            assertTrue(list.getLastVisiblePosition() < last);
            ShadowToast.reset();
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            TestHost.idle();
            // With a current track the item shows no toast. It scrolls the row to the last visible
            // position and selects it.
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(last, list.getLastVisiblePosition());
            assertEquals(last, list.getSelectedItemPosition());

            shadowOf(screen).clickMenuItem(R.id.about);
            AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(about.isShowing());
            assertEquals("About Klakson Telolet", shadowOf(about).getTitle().toString());
            // The expected version line is built from the package's versionName, which is read
            // back here.
            String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
            assertEquals("Version " + version, text(about, R.id.app_version));
            assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
            assertEquals("Build 4.6.2/336", text(about, R.id.build_version));
            assertEquals("Copyright © 2016", text(about, R.id.copyright));
            about.dismiss();
        }
    }

    /** sharesOrderWith, which decides whether the service's playlist is reshuffled, compares play orders. */
    @Test
    public void sharesOrderWithComparesPlayOrders() {
        // Both playlists start alike, SEQUENTIAL with repeat off. The one named shuffled only
        // becomes SHUFFLE below.
        Playlist shuffled = playlist(), sequential = playlist();
        assertTrue(shuffled.sharesOrderWith(sequential));
        // A differing play order alone makes sharesOrderWith false, and setting it back makes it
        // true again.
        shuffled.setPlayOrder(PlayOrder.SHUFFLE);
        assertFalse(shuffled.sharesOrderWith(sequential));
        shuffled.setPlayOrder(PlayOrder.SEQUENTIAL);
        assertTrue(shuffled.sharesOrderWith(sequential));
    }

    private static Playlist playlist() {
        // Four empty items, sequential order, repeat off: the same starting state for both
        // playlists.
        return new Playlist("Audio111608/p", "", "", PlaylistSource.AUTOMATIC, "",
            Collections.nCopies(4, AudioItem.empty()), PlayOrder.SEQUENTIAL, RepeatMode.OFF);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
