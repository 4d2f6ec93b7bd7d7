/*
 * Reads one cache file named by the FILENAME extra and, when it parses, registers the resulting
 * map with AudioCacheService under that file name. The work runs on AudioCacheMap's shared file
 * executor, so it takes its turn with saves and updates of cache files. It ends with one local
 * broadcast, LOADED, FILE_NOT_FOUND or ERROR, that carries all of the request's extras, then stops
 * itself for this start id.
 */
package com.prirovex.laguperpisahansekolah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

// Reads a cache file from the app's files and registers its map with AudioCacheService.
public class AudioCacheLoader extends Service {
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        AudioCacheMap.FILE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
                String action = "com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.LOADED";
                // A missing file is reported as FILE_NOT_FOUND and registers nothing.
                if (!getFileStreamPath(filename).exists()) {
                    action = "com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
                } else {
                    try {
                        // The map is registered only after it has been read and parsed in full;
                        // IllegalArgumentException covers a status name that is not a
                        // CacheItemStatus.
                        AudioCacheService.registerMap(filename, AudioCacheMap.read(AudioCacheLoader.this, filename));
                    } catch (IOException | JSONException | IllegalArgumentException e) {
                        action = "com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.ERROR";
                    }
                }
                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // All the request's extras are copied, so the receiver can match the reply to its
                // request by the file name or anything else it sent.
                result.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(result);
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
