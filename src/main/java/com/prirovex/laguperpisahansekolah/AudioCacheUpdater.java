/*
 * Marks one address as downloaded at a given path in a cache file and writes the file, running in
 * the foreground on AudioCacheMap's shared file executor. It changes the map registered with
 * AudioCacheService when there is one, so the in-memory state stays in step with the file;
 * otherwise it reads the file, or starts an empty map when the file is absent. A local SAVED or
 * ERROR broadcast echoing every extra of the request reports the outcome.
 */
package com.prirovex.laguperpisahansekolah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.prirovex.laguperpisahansekolah.CacheItem.CacheItemStatus;

import org.json.JSONException;

import java.io.IOException;

// SET_DOWNLOADED: marks KEY downloaded at PATH in a cache file that is not the current one, and saves it.
public class AudioCacheUpdater extends Service {
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Id 458326 keeps this notification apart from the saver's 458325, with the same channel
        // and look.
        startForeground(458326, AudioCacheSaver.buildNotification(getApplicationContext()));
        AudioCacheMap.FILE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.KEY");
                String action = "com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.SAVED";
                try {
                    AudioCacheMap map = AudioCacheService.getMap(filename);
                    if (map == null) {
                        // A missing file is not an error here: the update starts a new map and
                        // creates the file.
                        map = (getFileStreamPath(filename).exists()
                                ? AudioCacheMap.read(AudioCacheUpdater.this, filename) : new AudioCacheMap(null));
                    }
                    map.setPath(key, intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.PATH"));
                    map.setDownloaded(key, true);
                    // On a registered map this can fire its status callback, since the status
                    // changes to DOWNLOADED.
                    map.setStatus(key, CacheItemStatus.DOWNLOADED);
                    // The whole map is written, so any other changes on a registered map are saved
                    // as well.
                    map.write(AudioCacheUpdater.this, filename);
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    action = "com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.ERROR";
                }
                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Every extra of the request is copied, so the receiver gets back KEY, PATH and
                // the file name.
                result.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(result);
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
