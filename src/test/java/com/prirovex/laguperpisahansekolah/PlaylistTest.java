/*
 * Checks how the app lists, orders and stores its playlist under Robolectric: the bundled tracks
 * when offline, the playlist manager's broadcasts as it expands, saves, loads and refreshes the
 * JSON file, the shuffle and repeat switches, and the current-track mark. Most tests drive the
 * whole app through Device, which launches the activity, delivers service starts and idles the
 * main looper. The static helpers read the adapter's playlist, build the options menu, select
 * items and find the marked row. nextAndPreviousFollowRepeatAndShuffleModes works on bare Playlist
 * objects, and loadReadsOnlyAFreshSavedFile starts the manager service directly and polls with its
 * own await.
 */
package com.prirovex.laguperpisahansekolah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Every action the manager broadcasts is this prefix plus a name such as PLAYLIST_SAVED;
     * record strips the prefix again.
     */
    static final String PM = "com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.";
    /**
     * Name of the saved playlist in the app's files directory; the tests check that it exists,
     * delete it and write it themselves.
     */
    static final String FILE = "Audio458324_playlist.json";

    // Records the playlist manager's broadcasts by their last name part.
    static List<String> record() {
        // Shared with the receiver below and cleared by the tests between phases, so each phase
        // sees only its own broadcasts.
        final List<String> got = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(PM + a);
        }
        // A filter with categories still matches intents that carry none, and adding DEFAULT also
        // lets broadcasts that carry that category through.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager hands broadcasts over on the main looper, so the list only grows
        // while that looper is idled, as Device.pump and the await helpers do; tests call record
        // before starting a Device so that start-up broadcasts are caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // For example PM + "PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                got.add(i.getAction().substring(PM.length()));
            }
        }, f);
        return got;
    }

    static Playlist list(Device d) {
        // The playlist the adapter shows, read straight from its field rather than through the
        // manager.
        return ((PlaylistAdapter) ((RecyclerView) d.activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    static Menu menu(Device d) {
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, and it needs
        // an anchor view to be built.
        Menu m = new PopupMenu(d.activity, d.activity.findViewById(R.id.recycler)).getMenu();
        d.activity.onCreateOptionsMenu(m);
        return m;
    }

    static void select(Device d, int id) {
        d.activity.onOptionsItemSelected(new RoboMenuItem(id));
        // Pumping delivers any service starts the selection made before the caller asserts.
        d.pump();
    }

    static int marked(Device d) {
        List<View> rows = d.rows();
        for (int i = 0; i < rows.size(); i++) {
            // The marked row is the first one whose state view is visible; the result is its
            // position among the row views, or -1 when none is marked.
            if (rows.get(i).findViewById(R.id.playlist_item_state).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void offlineListsTheResourceTracksAtOnceWithoutRefresh() {
        Device d = Device.start(false);
        List<View> rows = d.rows();
        // Offline, the three bundled tracks are there right after start, with no await.
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(AppStartTest.text(rows.get(i)).contains("Track " + (i + 1)));
        }
        // The refresh item is left out of the menu while offline.
        assertNull(menu(d).findItem(R.id.refresh));
    }

    @Test
    public void onlineExpandsSavesThenLoadsRefreshesAndReloads() {
        List<String> got = record();
        Device d = Device.start();
        assertTrue(d.await(() -> got.contains("PLAYLIST_EXPANDED"), 5000));
        // With no saved file the first load reports NOT_LOADED, and only then does the manager
        // expand the playlist.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), got.subList(0, 2));
        assertEquals(3, d.rows().size());
        File json = new File(d.app.getFilesDir(), FILE);
        // Expanding also wrote the playlist file, which the second start reads.
        assertTrue(json.exists());
        assertNotNull(menu(d).findItem(R.id.refresh));
        // The next Device clears the static playlist and caches, so the second start has to load
        // from the file.
        d.controller.pause().stop().destroy();

        got.clear();
        Device d2 = Device.start();
        assertTrue(d2.await(() -> got.contains("PLAYLIST_LOADED"), 5000));
        // This time the saved file is found, so LOADED is the first broadcast.
        assertEquals("PLAYLIST_LOADED", got.get(0));
        assertEquals(3, d2.rows().size());

        got.clear();
        select(d2, R.id.refresh);
        assertTrue(d2.await(() -> got.contains("PLAYLIST_EXPANDED"), 5000));

        // A playlist the manager has not saved is saved on stop, and the saved one reloaded on restart.
        assertTrue(json.delete());
        // With the file gone and the stored status set to EXPANDED, the manager holds a playlist
        // it has not saved, so stopping the activity has to write the file again.
        d2.app.getSharedPreferences(Audio458324_PlaylistManager.getPrefix(), 0).edit().putString("status", "EXPANDED").commit();
        d2.controller.pause().stop();
        assertTrue(d2.await(() -> json.exists() && Audio458324_PlaylistManager.isSaved(d2.app), 5000));
        got.clear();
        // Restarting and resuming loads the file that was written on stop.
        d2.controller.restart().resume();
        assertTrue(d2.await(() -> got.contains("PLAYLIST_LOADED"), 5000));
    }

    @Test
    public void shuffleAndRepeatSwitchWithIndicatorAndToast() {
        Device d = Device.start(false);
        d.click(R.id.indicator_shuffle);
        assertEquals(Playlist.Mode.SHUFFLE, list(d).playlistMode);
        // The shuffle order holds one entry for each of the three tracks.
        assertEquals(3, list(d).shuffleOrder.size());
        assertEquals(d.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        d.click(R.id.indicator_shuffle);
        assertEquals(Playlist.Mode.SEQUENTIAL, list(d).playlistMode);
        assertEquals(d.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // The menu item sets shuffle directly, and the next start must still show it.
        select(d, R.id.shuffle_mode_on);
        assertEquals(Playlist.Mode.SHUFFLE, list(d).playlistMode);
        d.controller.pause().stop().destroy();

        Device d2 = Device.start(false);
        // The new Device cleared the static playlist, so SHUFFLE here comes from what the app
        // stored.
        assertEquals(Playlist.Mode.SHUFFLE, list(d2).playlistMode);
        ImageView repeat = (ImageView) d2.activity.findViewById(R.id.indicator_repeat);
        // One row per click, starting from OFF: the expected mode, toast text and indicator icon.
        // ALL_TRACKS and OFF share an icon, so only the toast tells them apart.
        Object[][] cycle = {
            {Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp},
            {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp},
            {Playlist.RepeatMode.OFF, R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp}};
        for (Object[] step : cycle) {
            d2.click(R.id.indicator_repeat);
            assertEquals(step[0], list(d2).repeatMode);
            assertEquals(d2.app.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            // Checks which drawable resource the indicator now shows.
            assertEquals(step[2], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        select(d2, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list(d2).repeatMode);
    }

    @Test
    public void prevAndNextMoveTheCurrentTrackWhileNothingPlays() {
        Device d = Device.start(false);
        select(d, R.id.stop);  // the first start plays the first track
        // Once stopped, next and prev only move the mark and start nothing.
        assertEquals(AudioService.State.Stopped, d.service(AudioService.class).getState());
        assertEquals(0, marked(d));
        d.click(R.id.next);
        assertEquals(1, marked(d));
        d.click(R.id.prev);
        assertEquals(0, marked(d));
    }

    /**
     * Builds three tracks "1.mp3".."3.mp3" titled a, b, c in "folder". The index is set before
     * shuffling, and in shuffle mode the order must start with the current track.
     */
    static Playlist three(Playlist.Mode mode, Playlist.RepeatMode repeat, int position) {
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.path = "folder";
        b.setTracks(new String[] {"1.mp3", "2.mp3", "3.mp3"}, new String[] {"a", "b", "c"},
                new String[] {"", "", ""}, new String[] {"file", "file", "file"});
        b.playlistMode = mode;
        b.repeatMode = repeat;
        Playlist p = b.build();
        p.setCurrentIndex(position);
        if (mode == Playlist.Mode.SHUFFLE) {
            p.shuffle();
        }
        return p;
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes() {
        Playlist off = three(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.OFF, 1);
        // Sequential, repeat off, at 1: next gives 2, then -1 at the end for both automatic and
        // manual advance, and previous steps 2, 1, 0 and stays at 0.
        assertEquals(2, off.next(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, off.next(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, off.next(Playlist.Advance.MANUAL));
        assertEquals(1, off.previous());
        assertEquals(0, off.previous());
        assertEquals(0, off.previous());

        Playlist one = three(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, 1);
        // Repeat one track: an automatic advance replays 1, a manual one moves to 2 and then stops
        // at the end with -1.
        assertEquals(1, one.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, one.next(Playlist.Advance.MANUAL));
        assertEquals(-1, one.next(Playlist.Advance.MANUAL));

        Playlist all = three(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 2);
        // Repeat all at 2: next wraps to 0 and previous wraps back to 2.
        assertEquals(0, all.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, all.previous());

        Playlist shuffled = three(Playlist.Mode.SHUFFLE, Playlist.RepeatMode.OFF, 1);
        List<Integer> order = shuffled.shuffleOrder;
        // The shuffle order starts at the current track 1 and is a permutation of 0..2.
        assertEquals(1, (int) order.get(0));
        assertEquals(3, new java.util.HashSet<>(order).size());
        assertEquals((int) order.get(1), shuffled.next(Playlist.Advance.AUTOMATIC));
        assertEquals((int) order.get(2), shuffled.next(Playlist.Advance.MANUAL));
        // Next walks the order and gives -1 past its end; previous then goes back to order[1].
        assertEquals(-1, shuffled.next(Playlist.Advance.AUTOMATIC));
        assertEquals((int) order.get(1), shuffled.previous());
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, previous from order[1] reaches order[0], which is 1, then wraps to
        // order[2], and a manual next from there wraps to 1.
        assertEquals(1, shuffled.previous());
        assertEquals((int) order.get(2), shuffled.previous());
        assertEquals(1, shuffled.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void loadReadsOnlyAFreshSavedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manager service is built and created on its own, without an activity.
        Audio458324_PlaylistManager manager = Robolectric.buildService(Audio458324_PlaylistManager.class).create().get();
        List<String> got = record();
        File json = new File(app.getFilesDir(), FILE);
        // The maximum age is 86400000 ms, one day.
        Intent load = Audio458324_PlaylistManager.getLoadIntent(app, FILE)
                .putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        manager.onStartCommand(load, 0, 1);
        // There is no saved file yet, so the load fails.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), await(got, 1));

        Playlist saved = three(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.OFF, 2);
        try (FileWriter w = new FileWriter(json)) {
            w.write(Audio458324_PlaylistManager.toJson(saved));
        }
        // A file last modified two days ago is older than the one-day limit, so it is not loaded.
        assertTrue(json.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        manager.onStartCommand(load, 0, 2);
        assertEquals("PLAYLIST_NOT_LOADED", await(got, 2).get(1));
        assertEquals(PlaylistStatus.NOT_LOADED, Audio458324_PlaylistManager.getStatus(app));

        assertTrue(json.setLastModified(System.currentTimeMillis()));
        // The same file with a fresh time is loaded: it matches the saved playlist, keeps current
        // index 2, titled "c", and takes its folder from the builder's path.
        manager.onStartCommand(load, 0, 3);
        assertEquals("PLAYLIST_LOADED", await(got, 3).get(2));
        assertEquals(PlaylistStatus.LOADED, Audio458324_PlaylistManager.getStatus(app));
        Playlist p = Audio458324_PlaylistManager.getPlaylist();
        assertTrue(p.matches(saved));
        assertEquals(2, p.getCurrentIndex());
        assertEquals("c", p.getCurrentItem().title);
        assertEquals("folder", p.folder);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper so broadcasts arrive.
     * It returns the list either way, so a timeout shows up in the caller as a failed assertion or
     * an index error.
     */
    static List<String> await(List<String> got, int n) throws InterruptedException {
        for (int i = 0; i < 500 && got.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }
}
