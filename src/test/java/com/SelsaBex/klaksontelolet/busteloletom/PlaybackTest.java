/*
 * Drives AudioService together with the Audio111608 and Audio111610 screens under Robolectric,
 * using one service per test that every screen in the test talks to. Input reaches the service
 * through row clicks, player-bar buttons or menu items, the seek bar, and plain intents. After
 * each input the test runs the services the screen started, so the service acts before the
 * asserts. Time passes only when play moves the main looper forward, and the asserts then read the
 * service's state and the screen's views.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service plays the screens' tracks, driven from the player bar, the rows and its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final TestHost host = new TestHost();
    /**
     * The field initializer runs before each test, so the service exists before any screen is
     * launched.
     */
    private final AudioService service = host.service(AudioService.class);

    private <T extends Activity> T launch(Class<T> type) throws Exception {
        T screen = Robolectric.buildActivity(type).setup().visible().get();
        host.runStartedServices();
        return screen;
    }

    /** Clicks the view, or picks the options menu item, with the id; the service handles what follows. */
    private void tap(Activity screen, int id) throws Exception {
        // An id the screen has no view for is treated as a menu item: the menu is built first,
        // then the item is clicked, and the click must succeed.
        if (screen.findViewById(id) != null) {
            screen.findViewById(id).performClick();
        } else {
            TestHost.menu(screen);
            assertTrue(shadowOf(screen).clickMenuItem(id));
        }
        host.runStartedServices();
    }

    private void row(Activity screen, int row) throws Exception {
        ListView list = ((android.app.ListActivity) screen).getListView();
        // Passes the row's child view, with both position and id equal to the row number.
        list.performItemClick(list.getChildAt(row), row, row);
        host.runStartedServices();
    }

    private static void play(int millis) {
        // Moves the main looper's clock forward by the given milliseconds, running whatever falls
        // due. This stands in for playback time in every test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    /** On Audio111608, a tapped row plays in the service. */
    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        Audio111608 screen = launch(Audio111608.class);
        row(screen, 1);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("telolet_horn_2.wav", service.getCurrentItem().getUri());
        assertEquals("Telolet Horn 2", text(screen, R.id.track_title));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The seek bar's maximum is the track length in milliseconds, which the total-time view
        // shows as 0:03.
        assertEquals(TestHost.TRACK_MILLIS, bar.getMax());
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals("0:00", text(screen, R.id.time_current));
        // After 2100 ms of looper time, the shown time reads 0:02 and the bar's progress is at
        // least 2000.
        play(2100);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(bar.getProgress() >= 2000);
    }

    /** Audio111610: pause freezes the track and blinks the time, play resumes, stop resets the bar. */
    @Test
    public void pauseBlinksTheTimePlayResumesStopResets() throws Exception {
        Audio111610 screen = launch(Audio111610.class);
        row(screen, 0);
        play(1000);
        tap(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // The position is captured at pause and must not move during the 1500 ms that follow.
        int position = service.getCurrentPosition();
        // While paused, the current-time view flips every 500 ms: hidden, then shown, then hidden
        // again.
        play(500);
        assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
        play(500);
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
        play(500);
        assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
        assertEquals(position, service.getCurrentPosition());

        tap(screen, R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        play(1000);
        // Resume continues from the paused position. After another 1000 ms the position is at
        // least position plus 1000, shown as 0:02.
        assertTrue(service.getCurrentPosition() >= position + 1000);
        assertEquals("0:02", text(screen, R.id.time_current));

        tap(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        // Stop resets the bar to 0 and the time to 0:00, and shows the play button again.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
    }

    /**
     * Prev and next go through the service while it holds this screen's playlist (a stopped
     * service only selects them, as the row tap asked); on another screen they move its own
     * list's current track and the bold row follows.
     */
    @Test
    public void prevAndNextGoThroughTheServiceOrMoveTheList() throws Exception {
        Audio111608 screen = launch(Audio111608.class);
        // Row 1 plays, so the service now holds this screen's playlist and next goes through it to
        // index 2.
        row(screen, 1);
        tap(screen, R.id.next);
        assertEquals(2, index());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Telolet Horn 3", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        // Two prevs from index 2 reach index 0.
        tap(screen, R.id.prev);
        assertEquals(0, index());
        assertEquals("Telolet Horn 1", text(screen, R.id.track_title));
        tap(screen, R.id.stop);
        // While stopped, next only moves the selection to index 1. Play then starts that track.
        tap(screen, R.id.next);
        assertEquals(1, index());
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        tap(screen, R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("telolet_horn_2.wav", service.getCurrentItem().getUri());
        tap(screen, R.id.pause);

        Audio111610 other = launch(Audio111610.class);
        // The service holds the first screen's list and stays paused on it. Here, two nexts leave
        // this list at index 1, one prev brings it to 0, and the bold row follows the current
        // index.
        tap(other, R.id.next);
        tap(other, R.id.next);
        assertEquals(1, other.playlist.getCurrentIndex());
        assertEquals(Typeface.BOLD, rowStyle(other, 1));
        tap(other, R.id.prev);
        assertEquals(0, other.playlist.getCurrentIndex());
        assertEquals(Typeface.BOLD, rowStyle(other, 0));
        assertEquals(Typeface.NORMAL, rowStyle(other, 1));
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals("telolet_horn_2.wav", service.getCurrentItem().getUri());
    }

    private static int rowStyle(Audio111610 screen, int row) {
        // The looper is idled first so the list has re-rendered before the row's typeface is read.
        // A null typeface counts as normal.
        TestHost.idle();
        TextView title = (TextView) screen.getListView().getChildAt(row).findViewById(android.R.id.text1);
        return title.getTypeface() == null ? Typeface.NORMAL : title.getTypeface().getStyle();
    }

    /** At a track's end the service goes on as the repeat box and the shuffle box say. */
    @Test
    public void atATracksEndTheServiceFollowsRepeatModeAndPlayOrder() throws Exception {
        Audio111608 screen = launch(Audio111608.class);
        // With repeat off, row 2's end moves on to index 3. After index 3, the last, playback
        // stops there.
        row(screen, 2);
        // Each 3100 ms step is enough to carry one track to its end.
        play(3100);
        assertEquals(3, index());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        play(3100);
        assertEquals(3, index());
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());

        // The first repeat-box click sets ONE_TRACK, so index 3 restarts at its end instead of
        // stopping.
        tap(screen, R.id.indicator_repeat_box);
        row(screen, 3);
        play(3100);
        assertEquals(3, index());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        // The second click sets ALL_TRACKS, so the end of index 3 wraps around to index 0.
        tap(screen, R.id.indicator_repeat_box);
        play(3000);
        assertEquals(0, index());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        // The third click turns repeat off before shuffle is turned on with row 3 current.
        tap(screen, R.id.indicator_repeat_box);
        row(screen, 3);
        tap(screen, R.id.indicator_shuffle_box);
        // Row 3 leads the shuffled order; a tapped row 1 starts a new pass of every track.
        row(screen, 1);
        List<Integer> played = new ArrayList<>();
        // Records the index while the service is playing, at most five times. With repeat off, the
        // shuffled pass stops after four tracks, each played once and starting at the tapped row
        // 1.
        for (int i = 0; i < 5 && service.getPlaybackState() == PlaybackState.Playing; i++) {
            played.add(index());
            play(3100);
        }
        assertEquals(Integer.valueOf(1), played.get(0));
        assertEquals(4, played.size());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(0, 1, 2, 3)), new java.util.HashSet<>(played));
    }

    /** A screen opened anew while the service plays its playlist leaves that track playing. */
    @Test
    public void aScreenOpenedAgainLeavesItsPlayingTrackAlone() throws Exception {
        for (Class<? extends Activity> type : List.of(Audio111608.class, Audio111610.class)) {
            // Row 2 plays for 1000 ms, then the same screen is launched again. The new screen must
            // neither move nor restart the track.
            row(launch(type), 2);
            play(1000);
            launch(type);
            assertEquals(2, index());
            assertEquals(PlaybackState.Playing, service.getPlaybackState());
            assertTrue(service.getCurrentPosition() >= 1000);
        }
    }

    /** Audio111610: a track that cannot be opened ends in an ERROR whose message is the title. */
    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
        Audio111610 screen = launch(Audio111610.class);
        // Every file-descriptor source becomes the data source "unreadable", for which the shadow
        // player throws an IOException. This is why the tapped row cannot be opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException());
        row(screen, 1);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        // The service ends Stopped, and the title view shows "Unable to play" followed by the
        // row's title.
        assertEquals("Unable to play Bus Horn 2", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
    }

    /** Audio111610: dragging the seek bar seeks the playing track and the time follows. */
    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() throws Exception {
        Audio111610 screen = launch(Audio111610.class);
        row(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // x lies five sixths of the way across the bar's track inside its padding. The asserts
        // expect this to land between 2000 and 3000 ms.
        int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 5 / 6;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap that sets the progress at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        TestHost.idle();
        // After the seek, the service's position equals the bar's progress exactly.
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        assertTrue(bar.getProgress() > 2000 && bar.getProgress() < 3000);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    /** The intent API: play an index, next past the last, previous, pause, play to resume, stop. */
    @Test
    public void theServiceFollowsItsIntents() throws Exception {
        launch(Audio111608.class);
        // Play with an index selects that track and starts it.
        send(service.getPlayAction(), 3);
        assertEquals(3, index());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        // Next while on the last track, index 3, stays there and keeps playing.
        send(service.getNextAction(), -1);
        assertEquals(3, index());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        send(service.getPreviousAction(), -1);
        assertEquals(2, index());
        play(1000);
        // Pauses after 1000 ms of play. The next 1000 ms must not move the position, so on resume
        // it lies between 1000 and 1500.
        send(service.getPauseAction(), -1);
        play(1000);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        send(service.getPlayAction(), -1);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, index());
        assertTrue(service.getCurrentPosition() >= 1000 && service.getCurrentPosition() < 1500);
        send(service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        // Stop makes getDuration return -1. Next sent as an intent while stopped then moves to
        // index 3 and plays.
        assertEquals(-1, service.getDuration());
        send(service.getNextAction(), -1);
        assertEquals(3, index());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
    }

    private void send(String action, int index) throws Exception {
        android.content.Intent intent = new android.content.Intent(action).setClass(host.app, AudioService.class);
        // A negative index leaves out the TRACK_INDEX extra, which the play action here uses to
        // resume the current track.
        if (index >= 0) {
            intent.putExtra("com.SelsaBex.klaksontelolet.busteloletom.extra.TRACK_INDEX", index);
        }
        host.app.startService(intent);
        host.runStartedServices();
    }
}
