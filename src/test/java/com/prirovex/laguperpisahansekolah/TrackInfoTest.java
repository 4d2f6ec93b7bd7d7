/*
 * Checks the track info dialog that the activity opens from a row's context menu. A bundled track
 * must show its retriever tags and description, and a live stream must show the SHOUTcast status
 * read from its server's /7.html, or only its title when that page fails. The dialog must show the
 * same content again after the activity is recreated. Each test starts a Device and waits for
 * three rows; trackInfo then selects the menu item and waits past the progress dialog, and shown
 * returns a text view's text, or null when it is hidden. ShoutcastInfo.parse is also tested on its
 * own.
 */
package com.prirovex.laguperpisahansekolah;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void bundledTrackShowsItsTagsAndDescription() throws Exception {
        Device d = started();
        tag(d, "track1.mp3", METADATA_KEY_TITLE, "Tagged Title");
        tag(d, "track1.mp3", METADATA_KEY_ARTIST, "Some Artist");
        tag(d, "track1.mp3", METADATA_KEY_YEAR, "2019");

        Dialog dialog = trackInfo(d, 0);
        assertEquals("Tagged Title", shown(dialog, R.id.title_text));
        assertEquals("Some Artist", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2019", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Placeholder track 1", shown(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsShoutcastStatusOrOnlyItsTitle() throws Exception {
        // The page wraps seven comma-separated values, the last being the stream title, which
        // itself contains a comma.
        HttpServer good = server("<html><head></head><body>3,1,9,100,2,128,Band - Song, Live</body></html>");
        // This server has no /7.html; its "/" handler answers 404 on every path and counts the
        // requests.
        HttpServer bare = server(null);
        AtomicInteger bareHits = new AtomicInteger();
        bare.createContext("/", ex -> {
            bareHits.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        try {
            Device d = started();
            Playlist p = new Playlist();
            p.activityClassName = Audio458324.class.getName();
            // The stream URL differs from /7.html, yet the status asserted below shows the page
            // was read from the same host.
            p.items.add(new AudioItem(url(good) + "/;stream.mp3", "Radio One", "Live", AudioItem.Type.LIVE_STREAM));
            String bareUri = url(bare) + "/stream";
            p.items.add(new AudioItem(bareUri, "Radio Two", null, AudioItem.Type.LIVE_STREAM));
            Audio458324_PlaylistManager.setPlaylist(p);
            // Installs the new playlist and announces it as loaded so the activity shows these two
            // rows; pump delivers the broadcast.
            LocalBroadcastManager.getInstance(d.activity).sendBroadcast(new Intent(
                    "com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            d.pump();

            Dialog dialog = trackInfo(d, 0);
            String br = System.getProperty("line.separator");
            // Station name, a blank line, then the stream title from the page, joined with the
            // platform line separator.
            assertEquals("Radio One" + br + br + "Band - Song, Live", shown(dialog, R.id.title_text));
            // From "3,1,9,100,2,128": 3 listeners, status 1 shown as online, peak 9, max 100, 2
            // unique, 128 kbps.
            assertEquals("Stream is online" + br + "Listeners: 3 (2 unique)" + br + "Peak listeners: 9" + br
                    + "Max listeners: 100" + br + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
            closeInfo(d);

            // The bare stream is opened twice, and the single request counted below shows its
            // failed URL, kept in lastBadHtml, is not fetched again.
            for (int i = 0; i < 2; i++) {
                dialog = trackInfo(d, 1);
                assertEquals("Radio Two", shown(dialog, R.id.title_text));
                assertNull(shown(dialog, R.id.shoutcast_text));
                assertEquals(bareUri, d.activity.lastBadHtml);
                closeInfo(d);
            }
            assertEquals(1, bareHits.get());
        } finally {
            good.stop(0);
            bare.stop(0);
        }
    }

    @Test
    public void turningTheScreenShowsTheSameTrackInfo() throws Exception {
        Device d = started();
        tag(d, "track2.mp3", METADATA_KEY_ARTIST, "Some Artist");
        Dialog dialog = trackInfo(d, 1);

        d.controller.recreate();
        // After recreation the controller holds a new activity instance, so the Device must point
        // at it before pumping.
        d.activity = d.controller.get();
        d.pump();
        assertTrue(d.activity.showingTrackInfo);
        // Robolectric keeps no managed dialogs over recreation: show the dialog that was open, as the
        // framework does (create, prepare, show).
        d.activity.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance, built again, with track 2's title, tag and description.
        assertNotSame(dialog, again);
        assertEquals("Track 2", shown(again, R.id.title_text));
        assertEquals("Some Artist", shown(again, R.id.artist_text));
        assertEquals("Placeholder track 2", shown(again, R.id.description_text));
    }

    @Test
    public void parsesThe7HtmlLine() {
        // Fields in order: current listeners, status, peak, max, unique, bitrate, then the title,
        // which keeps its commas and loses the trailing newline.
        ShoutcastInfo info = ShoutcastInfo.parse("12,0,40,500,10,64,A, B and C\n");
        assertEquals(12, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B and C", info.getStreamTitle());

        // Fewer than seven fields, a non-number field, or no numbers at all all give the one
        // shared empty instance.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>1,1,2,3</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,2,x,4,128,Title"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>Not found</body></html>"));
    }

    private static Device started() {
        Device d = Device.start();
        // Every test needs the three rows in place before it opens a menu.
        assertTrue(d.await(() -> d.rows().size() == 3, 5000));
        return d;
    }

    // Gives the bundled file a tag; the retriever sees the file at its offset in the package.
    private static void tag(Device d, String file, int key, String value) throws Exception {
        // Keys each data source by offset alone, so the key built here equals the one built when
        // the app opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = d.activity.getAssets().openFd("Audio458324/playlist_885700_517578_458324/" + file);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), key, value);
        afd.close();
    }

    // Long-presses the row, chooses Track info and waits for the info dialog.
    private static Dialog trackInfo(Device d, int index) {
        // Group 6 is the menu group that trackInfo treats as Track info, and the item id is the
        // row index.
        d.activity.onContextItemSelected(d.contextItem(6, index));
        // A progress dialog comes first while the info loads; the wait ends once a different
        // dialog is the latest and showing.
        assertTrue(d.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    // Robolectric prepares a managed dialog only when creating it: drop it so the next one is prepared.
    private static void closeInfo(Device d) {
        d.activity.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView tv = dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert both absence and text.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    private static HttpServer server(String page) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (page != null) {
            server.createContext("/7.html", ex -> {
                // The length is known up front, so it is sent in the headers before the body.
                byte[] body = page.getBytes("ISO-8859-1");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
