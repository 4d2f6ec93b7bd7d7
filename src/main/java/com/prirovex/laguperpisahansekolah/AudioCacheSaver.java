/*
 * Writes the map that AudioCacheService has registered under a file name back to that file in the
 * app's files. The service goes into the foreground with a notification first, then queues the
 * write on AudioCacheMap's shared file executor, so writes and reads of cache files happen one at
 * a time in the order asked. It answers with a local SAVED or ERROR broadcast carrying the file
 * name and stops itself for this start id. buildNotification is shared with the updater.
 */
package com.prirovex.laguperpisahansekolah;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

// Writes the map registered under a cache file's name to that file, in the foreground.
public class AudioCacheSaver extends Service {
    // The notification of saver and updater while they work, in AudioCacheService's channel
    static Notification buildNotification(Context context) {
        // Built with channel id "audio_cache"; the notification is silent about time and uses the
        // platform's sync icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The foreground call comes before the write is queued, so the service is in the
        // foreground while it waits its turn. Id 458325 differs from the updater's, so both can be
        // in the foreground at once.
        startForeground(458325, buildNotification(getApplicationContext()));
        AudioCacheMap.FILE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
                String action = "com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.ERROR";
                // Only a registered map is written; with none, nothing touches the file and the
                // reply is ERROR.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map != null) {
                    try {
                        map.write(AudioCacheSaver.this, filename);
                        action = "com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.SAVED";
                    } catch (IOException | JSONException e) {
                        // broadcast ERROR
                    }
                }
                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Only the file name is echoed, unlike the loader and updater, which copy every
                // extra of the request.
                result.putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(result);
                // stopSelf with this start id stops the service only when it is the latest start,
                // so queued saves still run.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
