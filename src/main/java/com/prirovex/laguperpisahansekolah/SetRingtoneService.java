/*
 * onStartCommand reads the track, its asset folder and the sound type from the intent, then runs
 * setSound on a new thread so the copy and the media-store calls stay off the main thread.
 * setSound copies the asset into the public folder for that type as a new audio row, by file path
 * before Android Q and through the content resolver from Q on, then makes that row the default
 * sound of the type. Its result picks which local broadcast is sent, and then the service stops
 * for that start id.
 */
package com.prirovex.laguperpisahansekolah;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled track into the public Ringtones, Notifications or Alarms
 * folder, adds it to the media store as that kind of sound and makes it the
 * default sound of its type; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends Service {
    private static final String TAG = "SetRingtoneService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(
                "com.prirovex.laguperpisahansekolah.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra(
                "com.prirovex.laguperpisahansekolah.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the sound becomes the ringtone.
        final int type = intent.getIntExtra(
                "com.prirovex.laguperpisahansekolah.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent(setSound(item, folder, type)
                        ? "com.prirovex.laguperpisahansekolah.SetRingtoneService.RINGTONE_SET"
                        : "com.prirovex.laguperpisahansekolah.SetRingtoneService.ERROR");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(result);
                // stopSelf with the start id stops the service only if no later start has come in,
                // so a newer request keeps running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    // Runs off the main thread; true when the sound has been made the default.
    private boolean setSound(AudioItem item, String folder, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "External storage is not mounted");
            return false;
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // TYPE_RINGTONE, and any type other than notification or alarm, uses the Ringtones
            // folder.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String asset = item.uri;
        // E.g. folder "tracks" and uri "a.mp3" give the asset "tracks/a.mp3"; with no folder, or
        // an empty one, the uri alone is the asset path.
        if (folder != null && !"".equals(folder)) {
            asset = folder + "/" + asset;
        }
        // Only the last part of the uri names the copy, e.g. "sub/a.mp3" gives "a.mp3", whose
        // "mp3" extension sets the MIME type; an extension that MimeTypeMap does not know puts
        // null there.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true for each of the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file in the public folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The same file set before has a row already: replace it.
            resolver.delete(media, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
        }
        // Declared outside the try so the catch can remove the row of a failed copy.
        Uri uri = null;
        try {
            // The asset is opened before the row is inserted, so a missing asset fails with no row
            // to undo.
            InputStream in = getAssets().open(asset);
            try {
                uri = resolver.insert(media, values);
                if (uri == null) {
                    Log.e(TAG, "Could not add " + name + " to the media store");
                    return false;
                }
                // Before Q the bytes go to the file named in DATA; from Q on, they go to the
                // stream the resolver opens for the new row.
                OutputStream out = file != null
                        ? new FileOutputStream(file) : resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not copy " + asset + " to " + directory, e);
            if (uri != null) {
                // Drops the inserted row so the media store keeps no entry for an incomplete copy.
                resolver.delete(uri, null, null);
            }
            return false;
        }
        // On a device this only logs (old default kept) where the store has no audio type for uri.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // Reads the setting back, so the result is true only if the new uri really became the
        // default.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }
}
