/*
 * Tests the audio cache service and its map against a local HTTP server. The server sends a real
 * bundled track, an HTML page under an .mp3 name, a slow endless stream and a request that never
 * gets a reply. The tests cover merging cache files at start, download then play, cancelled and
 * refused downloads, a silent server, delete and rewind, saving and reloading in a new service,
 * and the map's merge and JSON round trip. The server starts before each test and stops after it.
 * The volatile serving flag lets the slow and stalled handlers leave their loops.
 */
package com.prirovex.laguperpisahansekolah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.prirovex.laguperpisahansekolah.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A cached pool adds threads as it needs them, so a slow or stalled handler holding its thread
     * does not block the next request.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private byte[] song;
    /**
     * Written by the test thread in stop() and read by the server threads, hence volatile.
     */
    private volatile boolean serving = true;

    @Before
    public void serve() throws IOException {
        // These bytes are the body served at /song.mp3 and the expected content of the downloaded
        // file.
        try (InputStream in = app.getAssets().open("Audio458324/playlist_885700_517578_458324/track1.mp3")) {
            song = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", song));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends a little at a time until the test ends
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is far larger than anything sent before the test ends, so the
            // client sees a download still in progress.
            ex.sendResponseHeaders(200, 10_000_000);
            try (OutputStream out = ex.getResponseBody()) {
                // Writes 1 KiB about every 20 ms while the flag stays set. A write that fails
                // because the client closed the connection ends the handler through the catch.
                while (serving) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went
            }
        });
        // Takes the request and answers nothing until the test ends
        server.createContext("/stalled.mp3", ex -> {
            try {
                // Headers are never sent, so the client waits with no status line until the test
                // ends.
                while (serving) {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // the test ended
            }
        });
        server.setExecutor(serverThreads);
        server.start();
    }

    @After
    public void stop() {
        // Clears the flag first so the handler loops exit. stop(0) then closes at once, and
        // shutdownNow interrupts handler threads still sleeping.
        serving = false;
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * Sends the exact body length before the body. Closing the body stream ends the exchange.
     */
    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The app started, then handed a playlist of these addresses as the playlist manager does
    private Device startWith(String... urls) {
        Device d = Device.start();
        d.await(() -> d.rows().size() == 3, 5000);
        // Copying the loaded playlist's id keeps Playlist.matches true for the new list, while its
        // items become the given URLs as FILE tracks.
        Playlist loaded = Audio458324_PlaylistManager.getPlaylist();
        Playlist p = new Playlist();
        p.id = loaded.id;
        p.name = loaded.name;
        p.activityClassName = loaded.activityClassName;
        for (String u : urls) {
            p.items.add(new AudioItem(u, "Song", "", AudioItem.Type.FILE));
        }
        Audio458324_PlaylistManager.setPlaylist(p);
        // Sent with the default category, the same category listen() adds to its own filter.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        // A row count equal to the number of URLs shows that the screen took the new playlist.
        assertTrue(d.await(() -> d.rows().size() == urls.length, 5000));
        return d;
    }

    /**
     * Collects every matching local broadcast in arrival order. The receiver stays registered for
     * the rest of the test.
     */
    private List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    @Test
    public void startLoadsTheCacheAndMergesTheOldPlaylistCache() throws Exception {
        // Two cache files are written before start: one under the current name and one under the
        // older per-playlist name, each holding a different URL.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus(url("/a.mp3"), CacheItemStatus.READY);
        cache.write(app, "audio_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(url("/b.mp3"), CacheItemStatus.STOPPED);
        old.write(app, "Audio458324_cache.dat");

        Device d = Device.start();
        AudioCacheService cs = d.service(AudioCacheService.class);
        // After start the service knows both URLs, and the older file is then removed.
        assertTrue(d.await(() -> cs.hasItem(url("/a.mp3")) && cs.hasItem(url("/b.mp3")), 5000));
        assertTrue(d.await(() -> !app.getFileStreamPath("Audio458324_cache.dat").exists(), 5000));
        // The service's own map is the one registered under the current file name.
        assertEquals(cs.audioCacheMap, AudioCacheService.getMap("audio_cache.dat"));
        // The status from the older file survives the merge.
        assertEquals(CacheItemStatus.STOPPED, cs.getItem(url("/b.mp3")).status);
    }

    @Test
    public void downloadAndPlayDownloadsSavesAndPlaysTheFile() throws Exception {
        Device d = startWith(url("/song.mp3"));
        AudioCacheService cs = d.service(AudioCacheService.class);
        AudioService player = d.service(AudioService.class);
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player is given and reports a 3000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        List<Intent> changes = listen("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.STATUS_CHANGE");

        // Computed before the download so the same path can be checked once it ends.
        String path = AudioCacheMap.buildPath(url("/song.mp3"));
        d.activity.onContextItemSelected(d.contextItem(11, 0));
        assertTrue(d.await(() -> !played.isEmpty() && player.getState() == AudioService.State.Playing, 5000));
        // Exactly one source, and it is the local file path rather than the URL. The track played
        // from the downloaded copy, not by streaming.
        assertEquals(Arrays.asList(DataSource.toDataSource(path)), played);
        assertFalse(player.isStreaming());

        List<String> statuses = new ArrayList<>();
        for (Intent i : changes) {
            statuses.add(i.getStringExtra("com.prirovex.laguperpisahansekolah.extra.STATUS"));
        }
        // The status broadcasts arrive in this order and no others.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(path, cs.getPath(url("/song.mp3")));
        // The file lies in the cache directory and holds the served bytes. The saved cache file
        // also records the URL as downloaded.
        assertEquals(AudioCacheMap.getDirectory(), new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(d.await(() -> app.getFileStreamPath("audio_cache.dat").exists(), 5000));
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isDownloaded(url("/song.mp3")));
    }

    @Test
    public void cancelledOrRefusedDownloadsLeaveNoFile() {
        // The slow URL is row 0 and the page is row 1, in the order they are passed.
        Device d = startWith(url("/slow.mp3"), url("/page.mp3"));
        AudioCacheService cs = d.service(AudioCacheService.class);

        d.activity.onContextItemSelected(d.contextItem(12, 0));
        File partial = new File(AudioCacheMap.buildPath(url("/slow.mp3")));
        // Waits for bytes on disk and a DOWNLOADING status, so the cancel below hits a download
        // already in progress.
        assertTrue(d.await(() -> partial.length() > 0
                && cs.getItem(url("/slow.mp3")).status == CacheItemStatus.DOWNLOADING, 5000));
        d.activity.onContextItemSelected(d.contextItem(13, 0));
        // Once cancelled, the partly written file is gone.
        assertTrue(d.await(() -> cs.getItem(url("/slow.mp3")).status == CacheItemStatus.CANCELLED, 5000));
        assertFalse(partial.exists());

        // The page answers 200 but with an HTML content type. The download ends in ERROR and
        // leaves no file.
        d.activity.onContextItemSelected(d.contextItem(12, 1));
        assertTrue(d.await(() -> cs.getItem(url("/page.mp3")).status == CacheItemStatus.ERROR, 5000));
        assertFalse(new File(AudioCacheMap.buildPath(url("/page.mp3"))).exists());
    }

    @Test
    public void serverThatAnswersNothingFailsAndTheNextDownloadRuns() {
        Device d = startWith(url("/stalled.mp3"), url("/song.mp3"));
        AudioCacheService cs = d.service(AudioCacheService.class);

        d.activity.onContextItemSelected(d.contextItem(12, 0));
        d.activity.onContextItemSelected(d.contextItem(12, 1));
        // 40000 ms instead of the usual 5000 leaves time for the stalled request to fail; the song
        // must still end downloaded and the stalled URL in ERROR.
        assertTrue(d.await(() -> cs.isDownloaded(url("/song.mp3")), 40000));
        assertEquals(CacheItemStatus.ERROR, cs.getItem(url("/stalled.mp3")).status);
    }

    @Test
    public void deleteFromCacheAndRewind() throws Exception {
        Device d = startWith(url("/song.mp3"));
        AudioCacheService cs = d.service(AudioCacheService.class);
        String u = url("/song.mp3");
        // Sets up, by hand, the state a finished download leaves: the file at its cache path, the
        // path, the downloaded flag, DOWNLOADED status and a stored position of 5000.
        File file = new File(AudioCacheMap.buildPath(u));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        cs.audioCacheMap.setPath(u, file.getPath());
        cs.setDownloaded(u, true);
        cs.setStatus(u, CacheItemStatus.DOWNLOADED);
        cs.getItem(u).position = 5000;

        // Already in the cache: nothing to download, so no download notification stays
        d.activity.onContextItemSelected(d.contextItem(12, 0));
        assertNull(shadowOf(cs).getLastForegroundNotification());

        d.activity.onContextItemSelected(d.contextItem(19, 0));
        // Deleting removes the file and returns the status to READY rather than removing the
        // entry.
        assertTrue(d.await(() -> !file.exists() && cs.getItem(u).status == CacheItemStatus.READY, 5000));
        assertFalse(cs.isDownloaded(u));

        d.activity.onContextItemSelected(d.contextItem(18, 0));
        // The rewind resets the stored position from 5000 to 0.
        assertEquals(0, cs.getItem(u).position);
    }

    @Test
    public void savedCacheLoadsInANewService() {
        Device d = Device.start();
        AudioCacheService cs = d.service(AudioCacheService.class);
        String u = url("/song.mp3");
        cs.setStatus(u, CacheItemStatus.STOPPED);
        cs.setDownloaded(u, true);
        cs.setSecondsLeft(u, 42);
        cs.setPosition(u, 7000);
        // Registered before the save starts so the SAVED broadcast cannot be missed.
        List<Intent> saved = listen("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.SAVED");
        app.startService(new Intent("com.prirovex.laguperpisahansekolah.AudioCache.action.SAVE_CACHE",
                null, app, AudioCacheService.class));
        assertTrue(d.await(() -> !saved.isEmpty(), 5000));

        // The system ends the old service and process; a new one loads the file
        cs.onDestroy();
        // Clearing the registry means the new service can only get the map by reading the saved
        // file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent("com.prirovex.laguperpisahansekolah.AudioCache.action.LOAD_CACHE")
                .putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", "audio_cache.dat"), 0, 1);
        // Loading finishes asynchronously, so the test waits for the map to be registered again.
        assertTrue(d.await(() -> AudioCacheService.getMap("audio_cache.dat") != null, 5000));
        CacheItem item = AudioCacheService.getMap("audio_cache.dat").getItem(u);
        // Each saved field comes back: downloaded flag, status, seconds left and position.
        assertTrue(item.cached);
        assertEquals(CacheItemStatus.STOPPED, item.status);
        assertEquals(42, item.secondsLeft);
        assertEquals(7000, item.position);
    }

    @Test
    public void mapMergesAndRoundTripsThroughJson() throws Exception {
        // Real files under the app's files directory make the merge's deletions visible on disk.
        File dir = app.getFilesDir();
        File mineFile = new File(dir, "mine.mp3");
        File keptFile = new File(dir, "kept.mp3");
        Files.write(mineFile.toPath(), song);
        Files.write(keptFile.toPath(), song);
        List<String> deleted = new ArrayList<>();
        // The callback records url, path and outcome of each file that the merge deletes.
        AudioCacheMap mine = new AudioCacheMap((url, path, ok) -> deleted.add(url + " " + path + " " + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        // replaced by a downloaded copy elsewhere: the file goes
        mine.setPath("r", mineFile.getPath());
        mine.setDownloaded("r", true);
        theirs.setPath("r", new File(dir, "theirs.mp3").getPath());
        theirs.setDownloaded("r", true);
        // downloaded here, not there: kept
        mine.setPath("k", keptFile.getPath());
        mine.setDownloaded("k", true);
        theirs.setStatus("k", CacheItemStatus.QUEUED);
        // neither downloaded: theirs; only theirs: added
        mine.setStatus("n", CacheItemStatus.ERROR);
        theirs.setStatus("n", CacheItemStatus.PAUSED);
        theirs.setStatus("t", CacheItemStatus.STREAMING);
        theirs.setSecondsLeft("t", 9);

        mine.mergeFrom(theirs);
        // Only the replaced file of "r" is deleted, and the deletion succeeded. The kept file of
        // "k" is not touched.
        assertEquals(Arrays.asList("r " + mineFile.getPath() + " true"), deleted);
        assertFalse(mineFile.exists());
        // "r" now points at theirs' copy.
        assertEquals("theirs.mp3", mine.getItem("r").fileName);
        assertTrue(keptFile.exists());
        assertEquals(keptFile.getPath(), mine.getPath("k"));
        // "k" keeps its local file, yet its status becomes NONE instead of theirs' QUEUED.
        assertEquals(CacheItemStatus.NONE, mine.getStatus("k"));
        // With neither side downloaded, "n" takes theirs' PAUSED over its own ERROR.
        assertEquals(CacheItemStatus.PAUSED, mine.getStatus("n"));

        // Set after the merge so the JSON round trip also carries a position on the added item
        // "t".
        mine.setPosition("t", 1234);
        AudioCacheMap back = AudioCacheMap.fromJson(mine.toJson());
        // Compares six fields of each item, so any field the JSON drops shows up as a mismatch.
        for (String u : new String[] {"r", "k", "n", "t"}) {
            CacheItem a = mine.getItem(u);
            CacheItem b = back.getItem(u);
            assertEquals(Arrays.asList(a.cached, a.status, a.path, a.fileName, a.secondsLeft, a.position),
                    Arrays.asList(b.cached, b.status, b.path, b.fileName, b.secondsLeft, b.position));
        }
        assertFalse(back.hasItem("x"));
    }
}
