/*
 * Drives the audio service through the activity's views, menus and intents under Robolectric,
 * using its shadow media player and a main looper that is advanced by hand. Each test calls
 * start() to launch the app, wait for three rows and get the running service. Helpers tap rows,
 * pick menu items, advance time, read views and record broadcasts. The tests cover screen and
 * notification state, playback controls, repeat modes, errors, stream retries, a downloaded local
 * copy, and a play request for a playlist that is not loaded.
 */
package com.prirovex.laguperpisahansekolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the action, broadcast and extra names used here.
     */
    private static final String P = "com.prirovex.laguperpisahansekolah.";
    private Device d;
    private AudioService s;

    @Test
    public void tappedTrackPlaysOnTheScreen() {
        start();
        // Recording starts before the tap so the Preparing state is caught.
        List<String> states = record("STATE_CHANGED", "STATE");
        tap(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertEquals("Track 2", text(R.id.track_title));
        // A 3000 ms duration formats as 3 s with no hours, so "0:03".
        assertEquals("0:03", text(R.id.time_total));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Track 2", shadowOf(n).getContentTitle().toString());
        // The notification's tap reopens the audio activity and marks the intent as coming from
        // the notification.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio458324.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        idle(2000);
        SeekBar bar = d.activity.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        // After 2000 ms of looper time the bar sits between 2000 and 3000, and 2xxx ms formats as
        // "0:02".
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() < 3000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeStopSkipAndSeek() {
        start();
        tap(0);
        idle(1000);
        d.click(R.id.pause);
        assertEquals(AudioService.State.Paused, s.getState());
        assertTrue(shows(R.id.play));
        // While paused, the current time view changes visibility within 600 ms, yet the position
        // does not move.
        int visibility = d.activity.findViewById(R.id.time_current).getVisibility();
        int paused = s.getCurrentPosition();
        idle(600);
        assertNotEquals(visibility, d.activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(paused, s.getCurrentPosition());
        d.click(R.id.play);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Track 1", s.getCurrentItem().title);
        // Resuming continues from the paused point, which is at least 1000 ms after a second of
        // play.
        assertTrue(s.getCurrentPosition() >= paused && paused >= 1000);
        d.click(R.id.next);
        assertEquals("Track 2", s.getCurrentItem().title);
        d.click(R.id.prev);
        assertEquals("Track 1", s.getCurrentItem().title);
        SeekBar bar = d.activity.findViewById(R.id.seekbar);
        // Acts as a user drag to 2500 ms. 2500 ms formats as 2 s, so "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        d.pump();
        assertTrue(s.getCurrentPosition() >= 2500 && s.getCurrentPosition() < 3000);
        assertEquals("0:02", text(R.id.time_current));
        d.activity.onContextItemSelected(d.contextItem(17, 0));
        d.pump();
        // After this context item the service is stopped and the title shows the no-track text.
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals(d.activity.getString(R.string.no_track), text(R.id.track_title));
        d.click(R.id.play);
        assertTrue(s.isPlaying());
        d.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        d.pump();
        assertTrue(s.isStopped());
    }

    @Test
    public void endedTrackGoesOnByTheRepeatMode() {
        start();
        // With single repeat, track 3 restarts once its 3000 ms pass, so after 3100 ms it is
        // playing again near the start.
        menu(R.id.repeat_mode_single);
        tap(2);
        idle(3100);
        assertEquals("Track 3", s.getCurrentItem().title);
        assertTrue(s.isPlaying() && s.getCurrentPosition() < 1000);
        // With repeat all, the end of the last track wraps to the first, as in Playlist.next where
        // k reaches size and becomes 0.
        menu(R.id.repeat_mode_all);
        idle(3100);
        assertEquals("Track 1", s.getCurrentItem().title);
        assertTrue(s.isPlaying());
        // With repeat off, track 2 moves on to track 3. The end of track 3 then stops playback,
        // matching Playlist.next returning -1 past the last track.
        menu(R.id.repeat_mode_off);
        tap(1);
        idle(3100);
        assertEquals("Track 3", s.getCurrentItem().title);
        idle(3100);
        assertTrue(s.isStopped());
        assertEquals(d.activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void unplayableTrackShowsTheError() {
        start();
        List<String> errors = record("ERROR", "ERROR_MESSAGE");
        // A provider that returns no media info makes every source unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(1);
        String message = d.activity.getString(R.string.unable_to_play_track, "Track 2");
        // Exactly one error broadcast, carrying the formatted message, which the title view also
        // shows.
        assertEquals(Collections.singletonList(message), errors);
        assertTrue(s.isStopped());
        assertEquals(message, text(R.id.track_title));
    }

    @Test
    public void failingStreamIsTriedAgainThenReportsAndDownloadedCopyPlaysLocally() throws Exception {
        start();
        List<String> errors = record("ERROR", "ERROR_MESSAGE");
        // Every source fails 500 ms into its 3000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        Playlist p = new Playlist();
        p.id = "streams";
        p.activityClassName = Audio458324.class.getName();
        p.items.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "", AudioItem.Type.FILE));
        s.setPlaylist(p);
        // Reset so the counts below start from zero.
        s.retryCount = 0;
        play(0);
        assertTrue(s.isStreaming());
        idle(600);
        assertEquals(1, s.retryCount);
        idle(2000);
        // After 600 ms there has been one retry, and 2000 ms later three. The service has stopped
        // with a single error reported.
        assertEquals(3, s.retryCount);
        assertTrue(s.isStopped());
        assertEquals(1, errors.size());

        // A one-byte temporary file, registered as the downloaded copy of the URL, makes play use
        // the local file.
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[] {1});
        // The registered map is kept so it can be put back at the end of the test.
        AudioCacheMap old = AudioCacheService.getMap("audio_cache.dat");
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(p.getUri(0), true);
        map.setPath(p.getUri(0), file.getPath());
        AudioCacheService.registerMap("audio_cache.dat", map);
        play(0);
        assertTrue(s.isPlaying());
        assertFalse(s.isStreaming());
        // With the file deleted, playing the same track streams again.
        file.delete();
        s.onStartCommand(new Intent(P + "audio.action.STOP"), 0, 1);
        play(0);
        assertTrue(s.isStreaming());
        AudioCacheService.registerMap("audio_cache.dat", old);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        start();
        // The loaded playlist's id is kept while the service is handed a different playlist.
        String id = s.getPlaylist().id;
        Playlist other = new Playlist();
        other.id = "other";
        s.setPlaylist(other);
        // The play intent of context item 11, as the cache service sends it after the download
        Intent load = Audio458324_PlaylistManager.getLoadIntent(d.app, "Audio458324_playlist.json");
        // The PLAY intent names the old playlist's id, the manager prefix and a pending load
        // intent. Track 3 can only play once the service has reloaded that playlist.
        s.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio458324_PlaylistManager.getPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(d.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(d.await(() -> s.isPlaying() && "Track 3".equals(s.getCurrentItem().title), 5000));
        assertEquals(id, s.getPlaylist().id);
    }

    private void start() {
        d = Device.start();
        d.await(() -> d.rows().size() == 3, 5000);
        s = d.service(AudioService.class);
    }

    /**
     * Sends PLAY straight to onStartCommand with the track index, then pumps.
     */
    private void play(int index) {
        s.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        d.pump();
    }

    private void tap(int row) {
        d.rows().get(row).performClick();
        d.pump();
    }

    private void menu(int id) {
        d.activity.onOptionsItemSelected(new RoboMenuItem(id));
        d.pump();
    }

    /**
     * Moves the main looper clock forward so delayed callbacks such as track ends and retries run,
     * then pumps.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        d.pump();
    }

    private String text(int id) {
        return ((TextView) d.activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return d.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Collects the named extra of each broadcast with this action, in arrival order.
     */
    private List<String> record(String action, final String extra) {
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(d.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra(P + "extra." + extra));
            }
        }, filter);
        return got;
    }
}
