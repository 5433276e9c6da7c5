/*
 * Drives the "track info" flow on both list screens. requestInfo() long-presses the first row and
 * picks the entry, catching the AsyncTask work that click starts in loaders, so the first dialog
 * can be checked before anything loads. load() then runs that work and returns the latest dialog.
 * shown() flattens the visible texts of the info dialog into one string for the assertions. Sound
 * tags come from ShadowMediaMetadataRetriever entries keyed by data source, and stream status
 * comes from a local HttpServer.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The context menu's "track info" on each screen: the progress dialog while the loader that
 * fits the item runs, then the info dialog, whose sections show only when they have text. The
 * loaders the request starts are held and run when the test says, on the test's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Every test runs its steps on each of these screens in turn.
     */
    private static final List<Class<? extends ListActivity>> SCREENS = List.of(Audio111608.class, Audio111610.class);
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty map of
     * running services.
     */
    private final TestHost host = new TestHost();
    /**
     * Work caught from the AsyncTask executor; load() runs it and empties the list.
     */
    private final List<Runnable> loaders = new ArrayList<>();

    @Before
    public void readAssetsByPlace() {
        // Every asset is read from the one resources package, so its offset in it names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
    }

    /**
     * The controller is returned, not just the activity, so a test can recreate the screen.
     */
    private ActivityController<? extends ListActivity> start(Class<? extends ListActivity> type) throws Exception {
        host.service(AudioService.class);
        ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(type).setup().visible();
        host.runStartedServices();
        return controller;
    }

    /** Gives the screen a one-track playlist made as the app makes its playlists. */
    private static void use(ListActivity screen, String type, String uri) {
        // The id is per screen, for example "Audio111608/test"; "Station" is the title the info
        // dialog shows in the tests below, and the empty description leaves out the Description
        // section.
        Playlist playlist = new PlaylistExpander(screen).withId(screen.getClass().getSimpleName() + "/test")
            .withResourceTracks(new String[] {uri}, new String[] {"Station"}, new String[] {""}, new String[] {type})
            .build();
        // The screen's own field and the adapter both get the playlist; idling lets the list
        // rebuild, so row 0 is the new track.
        ReflectionHelpers.setField(screen, "playlist", playlist);
        ((PlaylistAdapter) screen.getListAdapter()).setPlaylist(playlist);
        TestHost.idle();
    }

    /** Long-presses the first row and picks "track info"; the loader it starts is held. */
    private Dialog requestInfo(ListActivity screen) {
        // Row 0 exists only because start() made the screen visible and it was laid out.
        screen.getListView().getChildAt(0).performLongClick();
        TestHost.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        int entry = 0;
        // The entry is found by its group id, 6, not by its position in the menu.
        while (((MenuItem) entries.getItem(entry)).getGroupId() != 6) {
            entry++;
        }
        // Work is caught only during this click; the executor is reset to null afterwards, so
        // tasks started later run as usual.
        ShadowPausedAsyncTask.overrideExecutor(loaders::add);
        shadowOf(menu).clickOnItem(entry);
        TestHost.idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // This is the progress dialog when a loader started, or the info dialog itself when no
        // lookup was needed.
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the held loaders and gives the dialog shown then. */
    private Dialog load() {
        // The work runs on the test's thread, and the idle that follows delivers its results to
        // the main looper.
        for (Runnable loader : loaders) {
            loader.run();
        }
        loaders.clear();
        TestHost.idle();
        // If the task was cancelled, no info dialog opens, and this is still the progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** The texts the info dialog shows, in order, "|" between them. */
    private static String shown(Dialog info) {
        // A dismissed dialog fails here, instead of returning texts from a view that is no longer
        // shown.
        assertTrue(info.isShowing());
        List<String> texts = new ArrayList<>();
        // Only views under the scroll view count, so the dialog's buttons and title are left out.
        collect(info.findViewById(R.id.scrollview), texts);
        return String.join("|", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so a section without text drops its label too;
        // with no album tag, "Album" never appears.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first in child order, so the texts come in the order the dialog lays them out.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Gives the first row's bundled sound tags as the platform would read them from its asset. */
    private AudioItem tagFirstSound(ListActivity screen) throws Exception {
        AudioItem item = (AudioItem) screen.getListAdapter().getItem(0);
        // A screen's assets are in a folder named after its class, for example "Audio111608/"
        // followed by the item's uri.
        try (AssetFileDescriptor asset =
                host.app.getAssets().openFd(screen.getClass().getSimpleName() + "/" + item.getUri())) {
            // Built from the same descriptor, offset and length the app will use, so with the
            // transform it gets the same key.
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sopir Bus");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        }
        return item;
    }

    /** A stream server on this machine whose status page, 7.html, is the page given. */
    private static HttpServer streamServer(String page) throws Exception {
        // Port 0 takes any free port, and a backlog of 0 uses the system default; the server
        // listens on the loopback address only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The exact byte length sets the Content-Length; a length of 0 would make the response
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String streamUri(InetSocketAddress server) {
        // The server answers only /7.html, so the status the tests expect is fetched from that
        // path on this host and port.
        return "http://" + server.getHostString() + ":" + server.getPort() + "/;stream";
    }

    @Test
    public void bundledSoundShowsItsTitleAndTheAssetsTags() throws Exception {
        for (Class<? extends ListActivity> type : SCREENS) {
            ListActivity screen = start(type).get();
            AudioItem item = tagFirstSound(screen);
            // The progress dialog must show before any loading has run.
            assertTrue(requestInfo(screen) instanceof ProgressDialog);
            assertEquals(item.getTitle() + "|Artist|Sopir Bus|Album|Telolet|Year|2016|Description|"
                + item.getDescription(), shown(load()));
        }
    }

    @Test
    public void remoteFileShowsTheTagsReadFromItsUri() throws Exception {
        for (Class<? extends ListActivity> type : SCREENS) {
            ListActivity screen = start(type).get();
            // A uri per screen keeps the metadata added for one screen from being read by the
            // other.
            String uri = "http://localhost/horns/" + type.getSimpleName() + ".mp3";
            use(screen, "file", uri);
            // No artist tag: the album artist stands in.
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Sopir Bus");
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
            requestInfo(screen);
            // No album or description, so those sections are hidden.
            assertEquals("Station|Artist|Sopir Bus|Year|2017", shown(load()));
        }
    }

    @Test
    public void liveStreamShowsTheSongUnderItsTitleAndTheServersStatus() throws Exception {
        // Traced through the expected text: 12 becomes listeners, 1 becomes "online", 40 peak, 100
        // max, 9 unique and 128 the bitrate, and everything after the sixth comma is the song, its
        // own comma included.
        HttpServer server = streamServer("<html><body>12,1,40,100,9,128,Sopir - Telolet, Live</body></html>");
        try {
            for (Class<? extends ListActivity> type : SCREENS) {
                ListActivity screen = start(type).get();
                use(screen, "live", streamUri(server.getAddress()));
                requestInfo(screen);
                // The song goes under the title after a blank line, and the server's figures form
                // a Stream section.
                assertEquals("Station\n\nSopir - Telolet, Live|Stream|Status: online\nListeners: 12 (9 unique)\n"
                    + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", shown(load()));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedLookupsShowTheTitleAloneAndABadStreamIsNotAskedAgain() throws Exception {
        // The socket closes when the try block ends, so the uri points at a port with nothing
        // listening on it here.
        String unreachable;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            unreachable = streamUri((InetSocketAddress) socket.getLocalSocketAddress());
        }
        HttpServer server = streamServer("<html><body>Server is down</body></html>");
        try {
            for (Class<? extends ListActivity> type : SCREENS) {
                ListActivity screen = start(type).get();
                // No asset has this name: no loader starts, and the info dialog opens at once with
                // the title alone.
                use(screen, "asset", "missing.wav");
                Dialog info = requestInfo(screen);
                assertTrue(loaders.isEmpty());
                assertEquals("Station", shown(info));
                info.cancel();
                // One stream cannot be reached, and the other serves a page without a status line.
                for (String stream : new String[] {unreachable, streamUri(server.getAddress())}) {
                    use(screen, "live", stream);
                    requestInfo(screen);
                    assertEquals("Station", shown(load()));
                    // The failing uri is remembered, so asking again starts no loader and shows
                    // the title alone.
                    assertEquals(stream, ReflectionHelpers.getField(screen, "lastBadHtml"));
                    ShadowDialog.getLatestDialog().cancel();
                    info = requestInfo(screen);
                    assertTrue(loaders.isEmpty());
                    assertEquals("Station", shown(info));
                    info.cancel();
                }
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        for (Class<? extends ListActivity> type : SCREENS) {
            ListActivity screen = start(type).get();
            Dialog progress = requestInfo(screen);
            // The caught loader has not run yet; cancelling now must make its later result go
            // nowhere.
            progress.cancel();
            TestHost.idle();
            // Had the loader gone on, its result would open the info dialog.
            assertSame(progress, load());
        }
    }

    @Test
    public void okAndCancelCloseTheInfoDialog() throws Exception {
        for (Class<? extends ListActivity> type : SCREENS) {
            ListActivity screen = start(type).get();
            requestInfo(screen);
            AlertDialog info = (AlertDialog) load();
            // The flag is set while the info dialog shows and cleared by OK and by cancel alike.
            assertEquals(true, ReflectionHelpers.getField(screen, "showingTrackInfo"));
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle();
            assertEquals(false, ReflectionHelpers.getField(screen, "showingTrackInfo"));
            requestInfo(screen);
            load().cancel();
            TestHost.idle();
            assertEquals(false, ReflectionHelpers.getField(screen, "showingTrackInfo"));
        }
    }

    @Test
    public void theInfoDialogSurvivesRecreation() throws Exception {
        for (Class<? extends ListActivity> type : SCREENS) {
            ActivityController<? extends ListActivity> controller = start(type);
            AudioItem item = tagFirstSound(controller.get());
            requestInfo(controller.get());
            // The platform makes and prepares a managed dialog anew on restore, before Audio111610's
            // playlist is in; Robolectric keeps managed dialogs apart and restores none, so the
            // test asks for each as the platform would.
            loaders.clear();
            controller.recreate();
            ShadowPausedAsyncTask.overrideExecutor(loaders::add);
            // Showing dialog 3 starts a loader, which is caught here; its result is the info
            // dialog checked below.
            controller.get().showDialog(3);
            ShadowPausedAsyncTask.overrideExecutor(null);
            // Services the new screen started during recreation run before loading, so the
            // playlist the loader reads is in place.
            host.runStartedServices();
            String before = shown(load());
            assertEquals(item.getTitle() + "|Artist|Sopir Bus|Album|Telolet|Year|2016|Description|"
                + item.getDescription(), before);
            Dialog info = ShadowDialog.getLatestDialog();
            controller.recreate();
            TestHost.idle();
            // After a second recreation, dialog 2 must be a new dialog that shows the same texts
            // as before.
            controller.get().showDialog(2);
            assertNotSame(info, ShadowDialog.getLatestDialog());
            assertEquals(before, shown(ShadowDialog.getLatestDialog()));
        }
    }
}
