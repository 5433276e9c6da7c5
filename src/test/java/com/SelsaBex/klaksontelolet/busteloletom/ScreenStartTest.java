/*
 * Starts each screen from a launcher intent and checks that the player bar controls are visible,
 * the rows hold the expected titles, and the action bar menu has the expected entries. launch()
 * first confirms that the package manager resolves the intent to the screen's own class, then
 * builds the screen with that intent.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen, started from its launcher intent, lists its tracks under the player bar and the action bar menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    private final TestHost host = new TestHost();

    private <T extends ListActivity> T launch(Class<T> type) throws Exception {
        host.service(AudioService.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(host.app, type.getName());
        // Fails if the intent resolves to any other class.
        assertEquals(type.getName(),
            host.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // visible() attaches the window, so the visibility checks below apply to a shown screen.
        T screen = Robolectric.buildActivity(type, intent).setup().visible().get();
        host.runStartedServices();
        // Every player bar control, from play to the repeat indicator, must be shown once the
        // screen has started.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.time_current,
                R.id.time_total, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        return screen;
    }

    private static String[] titles(ListAdapter rows) {
        String[] titles = new String[rows.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((AudioItem) rows.getItem(i)).getTitle();
        }
        return titles;
    }

    @Test
    public void audio111608ListsItsArraysTracks() throws Exception {
        Audio111608 screen = launch(Audio111608.class);
        // Audio111608's rows follow its bundled titles array exactly.
        String[] expected = host.app.getResources().getStringArray(R.array.Audio111608_track_titles);
        org.junit.Assert.assertArrayEquals(expected, titles(screen.getListAdapter()));
        com.actionbarsherlock.view.Menu menu = TestHost.menu(screen);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.about));
        // Audio111608 has no refresh entry, unlike Audio111610.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void audio111610ListsItsExpandedTracks() throws Exception {
        Audio111610 screen = launch(Audio111610.class);
        // The last two titles are file names.
        org.junit.Assert.assertArrayEquals(
            new String[] {"Bus Horn 1", "Bus Horn 2", "bus_horn_3.wav", "bus_horn_4.wav"},
            titles(screen.getListAdapter()));
        com.actionbarsherlock.view.Menu menu = TestHost.menu(screen);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.refresh));
    }
}
