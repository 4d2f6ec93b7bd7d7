/*
 * Runs SetRingtoneService once for each ringtone type and checks the result through the content
 * resolver. The bundled track2.mp3 must be copied byte for byte into that type's external storage
 * directory, registered with its title and MIME type, flagged for its own type only, and made that
 * type's default. With storage removed the service must report ERROR. The start helper builds and
 * starts the service itself, then waits both for its broadcast and for it to stop itself.
 */
package com.prirovex.laguperpisahansekolah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and its broadcast actions.
     */
    static final String P = "com.prirovex.laguperpisahansekolah.SetRingtoneService.";
    /**
     * Asset folder holding the bundled track; the test reads it directly and also passes it to the
     * service.
     */
    static final String FOLDER = "Audio458324/playlist_885700_517578_458324";
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void makesTheTrackTheDefaultOfEachTypeAndFailsWithoutStorage() throws Exception {
        // Copying only works with storage mounted; the ERROR case at the end switches it off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] track = ctx.getAssets().open(FOLDER + "/track2.mp3").readAllBytes();
        // Indexed alongside i, so type 1 << i belongs to dirs[i] and flags[i].
        String[] dirs = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        for (int i = 0; i < 3; i++) {
            int type = 1 << i;  // TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
            assertEquals(P + "RINGTONE_SET", start(type));
            // Robolectric's FakeMediaProvider holds the row, as scoped storage does.
            Cursor row = ctx.getContentResolver().query(
                    RingtoneManager.getActualDefaultRingtoneUri(ctx, type), null, null, null, null);
            assertTrue(row.moveToFirst());
            // The _data column holds the copied file's path, whose parent must be the type's
            // directory.
            File file = new File(row.getString(row.getColumnIndex("_data")));
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]),
                    file.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
            assertEquals("Two", row.getString(row.getColumnIndex("title")));
            assertEquals("audio/mpeg", row.getString(row.getColumnIndex("mime_type")));
            // For example, at i = 1 only is_notification is 1, and is_ringtone and is_alarm are 0.
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndex(flags[j])));
            }
            row.close();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(P + "ERROR", start(RingtoneManager.TYPE_ALARM));
    }

    // Starts the service; returns the action it broadcasts, once it has stopped itself.
    String start(int type) throws InterruptedException {
        // A one-element array lets the anonymous receiver hand back the action it saw.
        final String[] action = new String[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { action[0] = intent.getAction(); }
        };
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        Intent intent = new Intent(ctx, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("track2.mp3", "Two", "", AudioItem.Type.FILE))
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create().startCommand(0, 1).get();
        // Waits up to 500 × 10 ms until a broadcast has arrived and the service has stopped
        // itself; idling the main looper delivers the local broadcast.
        for (int i = 0; i < 500 && (action[0] == null || !shadowOf(service).isStoppedBySelf()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistering keeps this receiver from recording the next call's broadcast.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        // A service that never stopped itself yields "not stopped", so the caller's assertion
        // fails on that text.
        return shadowOf(service).isStoppedBySelf() ? action[0] : "not stopped";
    }
}
