/*
 * Plays the tracks of a playlist on a MediaPlayer inside a service that is both started and bound.
 * onStartCommand turns action intents into play, pause, stop, previous and next; a play request
 * for a different playlist first sends the playlist manager's load intent and waits for its
 * PLAYLIST_LOADED broadcast. startTrack builds a new player for each track, from an asset, from a
 * downloaded copy in the audio cache, or from the URL itself, and prepares it asynchronously.
 * onPrepared, onCompletion and onError then carry playback on. Each state change goes through
 * setState, which copies it into the playlist, moves the service into or out of the foreground,
 * and broadcasts it.
 */
package com.prirovex.laguperpisahansekolah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist on the framework's MediaPlayer and reports
 * its state to the activity through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or an error. Playing and Paused are the
     * only states in which the player is prepared, so position, duration and seeking work only in
     * those states. Stopped is set once the player has been released.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The same id is used on every startForeground call, so each new notification replaces the
     * earlier one.
     */
    private static final int NOTIFICATION_ID = 458324;
    /**
     * The channel is created in onCreate on Android O and later, and buildNotification must post
     * to this same id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    // How often a network track that failed is tried again
    private static final int MAX_RETRIES = 3;

    /**
     * Counts the retries made for the current streamed track. failed raises it to at most
     * MAX_RETRIES, and playIndex sets it back to zero.
     */
    public int retryCount;

    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only when the source is a URL with no downloaded copy; only such tracks are retried.
     */
    private boolean streaming;
    /**
     * Set by a passing focus loss while playing, so a later AUDIOFOCUS_GAIN resumes playback. A
     * user pause, a play, a stop or a full focus loss clears it.
     */
    private boolean autoResume;
    private String nowPlayingText = "";
    /**
     * Taken from the latest start intent that carries it and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * The one-shot receiver of a pending playlist load; at most one is registered at a time.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later post nothing without a channel. Low importance and no lights or
        // vibration keep the ongoing playback notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients read the service from the binder's weak reference and call its public getters
        // and setters directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The current value is the default, so an intent without the extra keeps the earlier
        // player type.
        playerType = intent.getIntExtra("com.prirovex.laguperpisahansekolah.extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.prirovex.laguperpisahansekolah.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.prirovex.laguperpisahansekolah.extra.PLAYLIST_LOAD_INTENT");
            // A load happens only when both a playlist id and a load intent are given and the id
            // differs from the loaded playlist's. With playlist "a" loaded, a request for "a" goes
            // straight to play(index), which does nothing while no playlist is set.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylist(loadIntent, intent.getStringExtra(
                        "com.prirovex.laguperpisahansekolah.extra.PLAYLIST_MANAGER_PREFIX"), index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Cleared so that a later focus gain does not restart a track the user paused.
            autoResume = false;
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // playIndex stops the service where the playlist returns -1.
                playIndex(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playIndex(playlist.next(Playlist.Advance.MANUAL));
            }
        }
        // The system does not recreate the service after killing it; playback needs a new start
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered so that a late PLAYLIST_LOADED cannot reach a destroyed service.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    // Send the playlist manager's load intent and play the track once it has loaded.
    private void loadPlaylist(PendingIntent loadIntent, String prefix, final int index) {
        // Replaces any earlier pending load, so only the latest request's track index is played.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the receiver removes itself on the first broadcast. If the manager
                // then has no playlist, nothing plays.
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                Playlist p = Audio458324_PlaylistManager.getPlaylist();
                if (p != null) {
                    setPlaylist(p);
                    play(index);
                }
            }
        };
        // The action is the manager's prefix plus ".broadcast.PLAYLIST_LOADED". An intent that
        // carries the default category matches only a filter that lists it.
        IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the intent is sent, so an immediate reply is not
        // missed.
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The load intent was cancelled: the receiver is dropped and nothing is played.
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    // Play the track at the index, or resume it where it is the paused track.
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        autoResume = false;
        if (state != State.Stopped && AudioItem.matches(item, currentItem)) {
            if (state == State.Paused) {
                resume();
            }
        } else {
            startTrack(item);
        }
    }

    // Start the track the playlist moved to, or stop where it moved past its end (-1).
    private void playIndex(int index) {
        // A new track starts with a fresh retry budget.
        retryCount = 0;
        if (index == -1) {
            stop();
        } else {
            startTrack(playlist.getItem(index));
        }
    }

    private void startTrack(AudioItem item) {
        // Each track gets a new MediaPlayer, so the old one is released first.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(buildNowPlayingText(item));
        // Sent before preparing, so listeners can show the new track while it loads.
        broadcast(new Intent("com.prirovex.laguperpisahansekolah.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // Asset tracks are read from the playlist's folder, for example folder "songs" and
                // uri "a.mp3" give "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String path = getDownloadedPath(item.uri);
                // A cached file or a non-URL uri is not counted as streaming, so it is never
                // retried.
                streaming = (path == null && item.isUrl());
                player.setDataSource(path != null ? path : item.uri);
            }
            // Preparing is set before prepareAsync; onPrepared or onError moves playback on from
            // here.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            failed();
        }
    }

    // The path of a downloaded copy of the URL, where the audio cache holds one.
    private static String getDownloadedPath(String uri) {
        // Returns the cached path only if the map has it marked downloaded and the file still
        // exists; otherwise null, and the URL is played.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        if (map != null && map.isDownloaded(uri)) {
            String path = map.getPath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Title "Song" with artist "Band" gives "Song - Band". An empty title uses the no-title
     * string, and a null or empty artist adds nothing.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = item.title;
        if (text == null || text.length() == 0) {
            text = getString(R.string.track_has_no_title);
        }
        if (item.artist != null && item.artist.length() > 0) {
            text += " - " + item.artist;
        }
        return text;
    }

    private void pause() {
        // Only a playing track pauses; Preparing, Paused and Stopped are left alone.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Resuming needs audio focus; if focus is denied, the track stays Paused.
        if (state == State.Paused && requestFocus()) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        autoResume = false;
        releasePlayer();
        // Stopped removes the foreground notification in setState, and stopSelf then ends the
        // started service.
        setState(State.Stopped);
        setNowPlayingText("");
        audioManager.abandonAudioFocus(this);
        stopSelf();
    }

    // The current track can't be played: try a network track again, else stop with an error.
    private void failed() {
        // Only streamed tracks are retried, at most 3 times, so a failing stream is tried 4 times
        // in all. Each retry goes through startTrack and broadcasts TRACK_CHANGED again.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(currentItem);
            return;
        }
        // The message is built before stop, because stop clears nowPlayingText.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        Intent intent = new Intent("com.prirovex.laguperpisahansekolah.broadcast.ERROR");
        intent.putExtra("com.prirovex.laguperpisahansekolah.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // If focus is denied, the prepared track waits in Paused for a resume instead of playing.
        if (requestFocus()) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances automatically; playIndex stops the service where the playlist returns -1.
        playIndex(playlist.next(Playlist.Advance.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain resumes only after a passing loss armed autoResume.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A full loss pauses for good; playback needs a new play or resume.
            autoResume = false;
            pause();
        } else if (state == State.Playing) {
            // Lost for a while: resume when the focus comes back
            pause();
            // This branch takes any loss other than a full loss, such as a transient or can-duck
            // loss, and only while Playing, so a track the user paused is never resumed by a focus
            // gain.
            autoResume = true;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so holders of the playlist see the player's state.
            playlist.playerState = newState;
        }
        // Playing posts the foreground notification. Preparing keeps whatever foreground status
        // exists, so moving to the next track leaves it up. Paused and Stopped remove it.
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != State.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent("com.prirovex.laguperpisahansekolah.broadcast.STATE_CHANGED");
        intent.putExtra("com.prirovex.laguperpisahansekolah.extra.STATE", newState.name());
        intent.putExtra("com.prirovex.laguperpisahansekolah.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Stored before the broadcast, so getNowPlayingText already returns the new text to
        // listeners.
        nowPlayingText = text;
        Intent intent = new Intent("com.prirovex.laguperpisahansekolah.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.prirovex.laguperpisahansekolah.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast of this service carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // The notification of the now playing text; a tap opens the playlist's activity.
    private Notification buildNotification() {
        Intent open = new Intent().setClassName(this, playlist.activityClassName);
        // SINGLE_TOP reuses the activity when it is already on top, and the extra marks that it
        // was opened from the notification.
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras are
        // replaced each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing and alert-once, so the notification stays while playing and re-posting it on
        // each Playing makes no new alert.
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setTicker(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .build();
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Only Playing and Paused have a prepared player.
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        // False once stopped, even though the flag keeps its last value.
        return streaming && state != State.Stopped;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        // The playlist takes the player's current state at once.
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    public Playlist.Mode getPlaylistMode() {
        // Without a playlist these report sequential mode and repeat off.
        return playlist != null ? playlist.playlistMode : Playlist.Mode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        // Lets a client arm a resume on the next focus gain.
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // Returns -1 while no player is prepared, and the same goes for getDuration.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeking is ignored unless the player is prepared. POSITION_CHANGED carries the requested
        // milliseconds, not the player's reported position.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent("com.prirovex.laguperpisahansekolah.broadcast.POSITION_CHANGED");
            intent.putExtra("com.prirovex.laguperpisahansekolah.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        // These action strings are the ones onStartCommand compares against.
        return "com.prirovex.laguperpisahansekolah.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.prirovex.laguperpisahansekolah.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.prirovex.laguperpisahansekolah.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.prirovex.laguperpisahansekolah.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.prirovex.laguperpisahansekolah.audio.action.NEXT";
    }
}
