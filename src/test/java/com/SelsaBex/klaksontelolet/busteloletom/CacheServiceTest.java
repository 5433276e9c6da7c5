/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server, checking each action
 * through the broadcasts the app sends and through the service's getStatus, getPath and hasFile.
 * setUp serves three paths: one returns the sound bytes and counts hits, one returns an HTML page,
 * and one stalls partway through its body until the release latch opens. Tests start the service
 * with intents and run what it starts through TestHost, or bind to it for the methods only the
 * binder offers. tearDown opens the latch before stopping the server, so a stalled handler can
 * finish.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static com.SelsaBex.klaksontelolet.busteloletom.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService downloads, refuses, cancels, deletes, saves and loads through its intents and binder. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * These are the bytes served as the audio body. Downloads must match them byte for byte, and
     * the slow path splits them after the fourth byte.
     */
    private static final byte[] SOUND = "RIFF....WAVEfmt horn".getBytes();
    private final TestHost host = new TestHost();
    /**
     * The slow handler waits on this latch after its first four bytes. It is counted down by the
     * cancel test and again in tearDown, so the handler returns instead of waiting out its
     * ten-second limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * These two fields are volatile because the server's handler thread writes hits and accept
     * while the test thread reads them.
     */
    private volatile int hits;
    private volatile String accept;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Reports external storage to the code under test as mounted, before the service is
        // obtained.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port on the loopback address, and url reads the
        // chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/horn.wav", ex -> {
            hits++;
            accept = ex.getRequestHeaders().getFirst("Accept");
            respond(ex, "audio/x-wav", SOUND);
        });
        server.createContext("/page", ex -> respond(ex, "text/html; charset=UTF-8", "<html></html>".getBytes()));
        // Sends the first bytes, then holds the rest until the test releases it.
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A length of 0 makes the body chunked with no Content-Length, so the client can read
            // the first bytes while the rest is held back.
            ex.sendResponseHeaders(200, 0);
            OutputStream body = ex.getResponseBody();
            body.write(SOUND, 0, 4);
            // Flushing pushes the first four bytes out now, so the client receives them before the
            // latch opens.
            body.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and then still writes the remaining bytes, so the
                // response ends complete.
                Thread.currentThread().interrupt();
            }
            body.write(SOUND, 4, SOUND.length - 4);
            body.close();
        });
        server.start();
        // The tests read status, paths and files from this instance after their intents have run.
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opens the latch first, so any slow handler still waiting writes its rest and closes.
        // stop(0) then shuts the server without a grace delay.
        release.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent as Content-Length, unlike the chunked slow path.
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(data);
        }
    }

    private String url(String path) {
        // Builds the full URL from the host and the port the server actually bound.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static Intent request(String action) {
        // Names the service by package and class name, so the intent reaches it whatever the
        // action. bind passes a null action.
        return new Intent(action).setClassName("com.SelsaBex.klaksontelolet.busteloletom",
            AudioCacheService.class.getName());
    }

    /** Starts the cache service with the action for the uri and runs what it starts. */
    private void start(String action, String uri) throws Exception {
        host.app.startService(request(action).putExtra(EXTRA_FROM_URI, uri));
        host.runStartedServices();
    }

    private void startWithFile(String action, String name) throws Exception {
        host.app.startService(request(action).putExtra(EXTRA_FILENAME, name));
        host.runStartedServices();
    }

    /** The last broadcast of the action, null if none. */
    private Intent last(String action) {
        // found is overwritten on each match, so the latest broadcast of the action wins over
        // earlier ones from previous steps.
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private AudioCacheService bind() {
        // A one-element array lets the anonymous connection hand the service out of its callback.
        AudioCacheService[] bound = new AudioCacheService[1];
        host.app.bindService(request(null), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Casts the binder to ServiceBinder and takes its service, which must be an
                // AudioCacheService.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bound[0] stays null until the connection callback has run, so the looper is idled before
        // it is read.
        TestHost.idle();
        // Taking that entry off keeps later getNextStartedService calls pointed at the intents the
        // service itself starts.
        shadowOf(host.app).getNextStartedService(); // Robolectric lists a bind among the started services
        return bound[0];
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, idling between checks so that
        // posted main-thread work can run. The final assert fails if the condition never became
        // true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            TestHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadCachesTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String uri = url("/horn.wav");
        start(ACTION_DOWNLOAD, uri);
        String path = service.getPath(uri);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        // The service asks for any audio type in its request's Accept header.
        assertEquals("audio/*", accept);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals(path, last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheState.DOWNLOADED.name(), last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));

        // A second download of the same uri must be answered from the cache: ALREADY_CACHED names
        // the same path, and the server has still counted only one hit.
        start(ACTION_DOWNLOAD, uri);
        assertEquals(path, last(BROADCAST_ALREADY_CACHED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(1, hits);
    }

    @Test
    public void anHtmlResponseOrAnUnreachableServerEndsInError() throws Exception {
        String unreachable;
        // Binds an ephemeral port and closes it when the try block ends, so nothing is listening
        // there when the download is tried.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            unreachable = "http://" + closed.getInetAddress().getHostName() + ":" + closed.getLocalPort() + "/horn.wav";
        }
        // Both an HTML content type and a failed connection must leave the status ERROR, no index
        // entry, no file on disk, and an ERROR broadcast naming the uri.
        for (String uri : new String[] {url("/page"), unreachable}) {
            start(ACTION_DOWNLOAD, uri);
            assertEquals(uri, CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.hasFile(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertEquals(uri, last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
        }
        assertNull(last(BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelDownloadThroughTheBinderStopsTheRunningDownload() throws Exception {
        AudioCacheService bound = bind();
        String uri = url("/slow.wav");
        // The download intent is started but then delivered to the service by hand, so the test
        // controls each hop.
        host.app.startService(request(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
        service.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // FileDownloader as the platform runs it: onStartCommand hands each intent to its worker thread.
        Intent download = shadowOf(host.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        // The slow handler has sent four bytes and is held on the latch, so the download is still
        // running when the cancel is sent.
        await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

        // cancelDownload must start FileDownloader with ACTION_CANCEL. That intent is delivered by
        // hand as the second start command.
        bound.cancelDownload(uri);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        // The server is released only after the cancel. Even so, the status must end CANCELLED,
        // the partial file must be gone, and no DOWNLOADED broadcast may appear.
        release.countDown();
        await(() -> service.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(service.hasFile(uri));
        assertNull(last(BROADCAST_DOWNLOADED));
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/horn.wav");
        start(ACTION_DOWNLOAD, uri);
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        start(ACTION_DELETE, uri);
        // The test polls until the DELETED broadcast appears instead of checking straight after
        // the start.
        await(() -> last(BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertEquals(uri, last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(service.hasFile(uri));
        // After deletion, hasFile is false and the uri's status reads READY.
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void aSavedIndexLoadsIntoANewServiceInstance() throws Exception {
        String uri = url("/horn.wav");
        start(ACTION_DOWNLOAD, uri);
        String path = service.getPath(uri);
        // SAVE writes the index under the given file name and broadcasts SAVED with that name.
        startWithFile(ACTION_SAVE, "index.dat");
        assertEquals("index.dat", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // A separately set up service starts with an empty index, so hasFile is false until LOAD
        // reads the saved file.
        AudioCacheService fresh = Robolectric.setupService(AudioCacheService.class);
        assertFalse(fresh.hasFile(uri));
        // LOAD goes straight to the fresh instance. The loaded entry must keep the same path and
        // the DOWNLOADED status.
        fresh.onStartCommand(request(ACTION_LOAD).putExtra(EXTRA_FILENAME, "index.dat"), 0, 1);
        host.runStartedServices();
        assertEquals("index.dat", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(fresh.hasFile(uri));
        assertEquals(path, fresh.getPath(uri));
        assertEquals(CacheState.DOWNLOADED, fresh.getStatus(uri));
    }

    @Test
    public void setPendingCacheSavesTheCurrentIndexThenLoadsTheOther() throws Exception {
        AudioCacheService bound = bind();
        // The first switch is checked only for its LOADED broadcast of first.dat. The download
        // that follows lands in that index.
        bound.setPendingCache("first.dat");
        host.runStartedServices();
        assertEquals("first.dat", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        String uri = url("/horn.wav");
        start(ACTION_DOWNLOAD, uri);
        assertTrue(bound.hasFile(uri));

        // Switching saves the current index under its own name, first.dat, and then loads
        // second.dat, which lacks the uri.
        bound.setPendingCache("second.dat");
        host.runStartedServices();
        assertEquals("first.dat", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals("second.dat", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertFalse(bound.hasFile(uri));

        // Switching back saves second.dat and reloads first.dat, which brings the downloaded uri
        // back.
        bound.setPendingCache("first.dat");
        host.runStartedServices();
        assertEquals("second.dat", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(bound.hasFile(uri));
    }
}
