/*
 * Runs the playlist jobs of Audio458324 (load from a file, fill from resource arrays, save to a
 * file) as a started service on one worker thread, so jobs finish in the order they are asked for.
 * The playlist itself is a static field that callers and jobs share; the stage reached is kept as
 * a PlaylistStatus name in shared preferences, and a static counter of unfinished jobs lets
 * hasPlaylist and isBusy tell a live job from a status left behind by an earlier process. Each job
 * reports its outcome as a local broadcast whose action is the prefix plus ".broadcast." plus a
 * name, with a STATUS extra for errors.
 */
package com.prirovex.laguperpisahansekolah;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads, expands and saves the playlist of Audio458324 on a worker thread and
 * tells the activity by local broadcasts.
 */
public class Audio458324_PlaylistManager extends Service {

    /**
     * Volatile, so a playlist published by the worker thread is seen by the main thread without
     * further locking.
     */
    private static volatile Playlist playlist;
    // Jobs started and not yet finished in this process
    private static int jobs;

    /**
     * A single thread, so an EXPAND followed by a SAVE always runs in that order.
     */
    private ExecutorService worker;

    public static void setPlaylist(Playlist p) {
        playlist = p;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static String getPrefix() {
        return "com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager";
    }

    public static Intent getLoadIntent(Context context, String filename) {
        // The action must match the LOAD test in onStartCommand exactly, or the command is dropped
        // with no status change.
        Intent intent = new Intent(getPrefix() + ".action.LOAD", null, context, Audio458324_PlaylistManager.class);
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(getPrefix(), Context.MODE_PRIVATE);
    }

    public static PlaylistStatus getStatus(Context context) {
        // With nothing stored yet the default NONE is used; the stored text must be an enum name,
        // as setStatus writes it.
        return PlaylistStatus.valueOf(prefs(context).getString("status", PlaylistStatus.NONE.name()));
    }

    private static void setStatus(Context context, PlaylistStatus status) {
        // commit writes the preferences before returning, so the new status is in place before the
        // job goes on to its next step.
        prefs(context).edit().putString("status", status.name()).commit();
    }

    /**
     * Static synchronized locks the class object, the same lock onStartCommand and the job wrapper
     * take when changing the counter.
     */
    private static synchronized boolean running() {
        return jobs > 0;
    }

    // A LOAD or EXPAND is under way; its broadcast will bring the playlist.
    public static boolean hasPlaylist(Context context) {
        PlaylistStatus status = getStatus(context);
        // Both parts are needed: a LOADING status left over from a process that was killed mid-job
        // has a counter of 0 here and counts as no job under way.
        return running() && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    public static boolean isBusy(Context context) {
        // Like hasPlaylist but a save under way also counts as busy.
        PlaylistStatus status = getStatus(context);
        return running() && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING);
    }

    public static boolean isSaved(Context context) {
        return getStatus(context) == PlaylistStatus.SAVED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        String action = (intent != null ? intent.getAction() : null);
        final String extra = "com.prirovex.laguperpisahansekolah.PlaylistManager.extra.";
        // Read once when the command arrives, so EXPAND and SAVE work on the playlist that was set
        // before the command, even if setPlaylist replaces it while the job waits in the queue.
        final Playlist p = playlist;
        final Runnable job;
        PlaylistStatus status;
        if ((getPrefix() + ".action.LOAD").equals(action)) {
            status = PlaylistStatus.LOADING;
            job = new Runnable() {
                @Override
                public void run() {
                    // A missing MAX_AGE_MILLISECS extra gives 0, which load treats as any age.
                    load(intent.getStringExtra(extra + "FILENAME"),
                            intent.getLongExtra(extra + "MAX_AGE_MILLISECS", 0L));
                }
            };
        } else if ((getPrefix() + ".action.EXPAND").equals(action)) {
            status = PlaylistStatus.EXPANDING;
            job = new Runnable() {
                @Override
                public void run() {
                    // A missing resource id extra gives 0, which getStringArray rejects, ending in
                    // ERROR_EXPANDING. The file name is passed only when SAVE_AFTER_EXPANDING is
                    // set, and null tells expand not to save.
                    expand(p, intent.getIntExtra(extra + "FILES_RES_ID", 0),
                            intent.getIntExtra(extra + "TITLES_RES_ID", 0),
                            intent.getIntExtra(extra + "DESCRIPTIONS_RES_ID", 0),
                            intent.getIntExtra(extra + "TRACK_TYPES_RES_ID", 0),
                            intent.getBooleanExtra(extra + "SAVE_AFTER_EXPANDING", false)
                                    ? intent.getStringExtra(extra + "FILENAME") : null);
                }
            };
        } else if ((getPrefix() + ".action.SAVE").equals(action)) {
            status = PlaylistStatus.SAVING;
            // Take the playlist as it is now; the activity goes on changing it.
            final String json = (p != null ? toJson(p) : null);
            // With no playlist the job writes nothing and sends no broadcast; the status stays
            // SAVING, though isBusy reports false once the counter is back to 0.
            job = new Runnable() {
                @Override
                public void run() {
                    if (json != null && save(json, intent.getStringExtra(extra + "FILENAME"))) {
                        broadcast("PLAYLIST_SAVED", null);
                    }
                }
            };
        } else {
            // Unknown or missing actions start no job and leave the stored status as it was.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        synchronized (Audio458324_PlaylistManager.class) {
            // Counted before the status is written, so a caller that sees the new status also sees
            // a job running.
            jobs++;
        }
        // Written on the calling thread, so LOADING, EXPANDING or SAVING is in place as soon as
        // onStartCommand returns.
        setStatus(this, status);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The job's own status changes and broadcasts happen inside run; the finally
                    // block runs even if the job throws.
                    job.run();
                } finally {
                    synchronized (Audio458324_PlaylistManager.class) {
                        jobs--;
                    }
                    // stopSelf with this start id stops the service only when it is the latest
                    // start, so earlier jobs finishing first do not stop it while later ones wait
                    // in the queue.
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    // Read the saved playlist unless it is missing or older than maxAge (0: any age).
    private void load(String filename, long maxAge) {
        File file = new File(getFilesDir(), filename);
        // With maxAge 3600000 and a file last written two hours ago, the age 7200000 is over the
        // limit and the playlist counts as not loaded, as it does when the file is absent.
        if (!file.exists() || maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge) {
            setStatus(this, PlaylistStatus.NOT_LOADED);
            broadcast("PLAYLIST_NOT_LOADED", null);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // The buffer is sized from the file's length, so the whole file is read in one
            // readFully call.
            byte[] data = new byte[(int) file.length()];
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            // The parsed playlist replaces the shared one before LOADED is stored and broadcast,
            // so a receiver of PLAYLIST_LOADED finds it through getPlaylist.
            playlist = fromJson(new String(data, "UTF-8"));
            setStatus(this, PlaylistStatus.LOADED);
            broadcast("PLAYLIST_LOADED", null);
        } catch (IOException | JSONException e) {
            setStatus(this, PlaylistStatus.ERROR_LOADING);
            broadcast("ERROR", PlaylistStatus.ERROR_LOADING);
        }
    }

    // Put the tracks of the resource arrays into the playlist and save it where asked.
    private void expand(Playlist p, int filesId, int titlesId, int descriptionsId, int typesId, String filename) {
        try {
            Resources res = getResources();
            // All four arrays are read from resources and passed to Playlist.tracks together, and
            // the result replaces the list of items.
            p.items = Playlist.tracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        } catch (RuntimeException e) {
            // No playlist was handed over, or a resource is missing
            setStatus(this, PlaylistStatus.ERROR_EXPANDING);
            broadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        // A refilled playlist starts again at its first track and, in SHUFFLE mode, gets a fresh
        // shuffle of the new items.
        p.position = 0;
        if (p.playlistMode == Playlist.Mode.SHUFFLE) {
            p.shuffle();
        }
        p.lastUpdated = System.currentTimeMillis();
        // Published only after the playlist is complete, so readers never see half-filled items.
        playlist = p;
        if (filename == null) {
            setStatus(this, PlaylistStatus.EXPANDED);
        } else {
            // save stores SAVED or ERROR_SAVING itself, and on failure broadcasts ERROR before the
            // PLAYLIST_EXPANDED that follows in both cases.
            save(toJson(p), filename);
        }
        broadcast("PLAYLIST_EXPANDED", null);
    }

    /**
     * Returns true only when the whole text was written and closed; the SAVE job broadcasts
     * PLAYLIST_SAVED on true, while expand ignores the result.
     */
    private boolean save(String json, String filename) {
        try {
            OutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setStatus(this, PlaylistStatus.SAVED);
            return true;
        } catch (IOException e) {
            setStatus(this, PlaylistStatus.ERROR_SAVING);
            broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
            return false;
        }
    }

    private void broadcast(String name, PlaylistStatus error) {
        // For example, name "ERROR" gives the action prefix + ".broadcast.ERROR"; receivers filter
        // on that action and the default category.
        Intent intent = new Intent(getPrefix() + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null) {
            intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.STATUS", error.name());
        }
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    static String toJson(Playlist p) {
        try {
            JSONObject o = new JSONObject();
            // put with a null value drops the key, and fromJson's optString brings such fields
            // back as null.
            o.put("name", p.name).put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("activityClassName", p.activityClassName).put("position", p.position)
                    .put("playlistMode", p.playlistMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("lastUpdated", p.lastUpdated);
            if (p.shuffleOrder != null) {
                o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            // Items are stored in list order, so position and shuffleOrder still point at the same
            // tracks after a reload.
            return o.put("items", items).toString();
        } catch (JSONException e) {
            // JSON errors here are turned into an unchecked exception, so callers of toJson need
            // no try block.
            throw new IllegalStateException(e);
        }
    }

    static Playlist fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Playlist p = new Playlist();
        p.name = o.optString("name", null);
        p.id = o.optString("id", null);
        p.title = o.optString("title", null);
        p.folder = o.optString("folder", null);
        p.activityClassName = o.optString("activityClassName", null);
        // position, both modes and lastUpdated are required: a missing one throws JSONException,
        // which load reports as ERROR_LOADING.
        p.position = o.getInt("position");
        p.playlistMode = Playlist.Mode.valueOf(o.getString("playlistMode"));
        p.repeatMode = Playlist.RepeatMode.valueOf(o.getString("repeatMode"));
        p.lastUpdated = o.getLong("lastUpdated");
        JSONArray order = o.optJSONArray("shuffleOrder");
        if (order != null) {
            p.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
        }
        JSONArray items = o.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.getJSONObject(i);
            AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                    j.optString("description", null), AudioItem.Type.fromString(j.optString("type", null)));
            item.artist = j.optString("artist", null);
            item.album = j.optString("album", null);
            item.year = j.optString("year", null);
            p.items.add(item);
        }
        return p;
    }
}
