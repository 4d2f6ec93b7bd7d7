/*
 * Shows one audio playlist as a scrolling list with a player bar, and drives playback through a
 * bound AudioService while a bound AudioCacheService keeps track of downloaded copies. The
 * playlist is either built at once from four parallel resource arrays or requested from
 * Audio458324_PlaylistManager, whose LOAD, EXPAND and SAVE results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them in the same pairing. When the player connects, the activity's
 * playlist is handed to the service or swapped for the service's matching copy, and any pending
 * auto-play runs then. Shuffle and repeat modes live in shared preferences and are mirrored into
 * both the activity's playlist and the service's playlist. A context menu sets sounds after
 * permission checks, shares, manages cached downloads and opens a track-info dialog that is filled
 * by background lookup tasks.
 */
package com.prirovex.laguperpisahansekolah;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player buttons and as both listeners passed to
 * PlaylistAdapter, so taps on rows and long-presses on rows all come back to this activity.
 */
public class Audio458324 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    // Index of this activity in the activity class list.
    int activityIndex = -1;

    // Intent extras
    private int autoPlayTrack = -1;

    // Pending action, used after checking permission
    private int pendingType = -1;
    /**
     * pendingType and pendingTrack are set together and reset to -1 together once a dialog, a
     * permission result or the write-settings result has been handled; -1 in either means nothing
     * is pending.
     */
    private int pendingTrack = -1;

    /**
     * Only set from onToolbarSwatchReady, and only when the swatch color is not white; it becomes
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Both colors start as the same translucent white and are replaced by applyToolbarTheme;
     * accentColor tints active controls and text, inactiveColor tints shuffle and repeat when they
     * are off.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Mirrors whatever setTrackTitle last received, even when the title view is missing; it is
     * saved across recreation and compared with the no_track string to decide whether the title
     * needs refreshing.
     */
    private String statusText;
    /**
     * The activity's own playlist object; it can be a different object from the service's
     * playlist, so code compares them with matches() rather than identity. It is replaced when the
     * playlist manager reports a load or expansion, or by the service's copy when the player
     * connects with a matching list.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Inflated when dialog 2 is created, filled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Created on first use and then reused, with only its text replaced, so each new message goes
     * through the same Toast instance.
     */
    private Toast toast = null;

    // Stored in onSaveInstanceState() and extracted in onCreate()
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status text that fillTrackInfo builds; an empty string means no
     * stream information and hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Background task that gets the track info that is
    // displayed when the user selects "Track Info" from
    // the context menu.
    AudioItem pendingItem;
    /**
     * Whichever lookup is running: a ShoutcastTask, an AssetMetadataTask or a MetadataTask. It is
     * cancelled when the progress dialog is cancelled or the activity is destroyed, and set back
     * to null when a result is shown.
     */
    TrackInfoTask infoTask;

    // Dialogs that may be active
    boolean showingTrackInfo;

    // Stream address that was last looked up without track info
    volatile String lastBadHtml;

    // Task that brings the cache states in line with the stored files
    private CacheSyncTask cacheSyncTask;

    // Whether the options menu contains the Share action item
    private boolean shareInToolbar = false;

    // Which sound and share items the context menu offers
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean notificationAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareAllowed = false;

    // Whether the playlist is loaded and expanded by the playlist manager
    private boolean playlistExpandable;

    // Play the first item when the activity is started
    private boolean autoPlayPending;

    // Set while the activity is retained across a configuration change
    private boolean retainingInstance;

    // Audio service binding state
    private boolean serviceBound = false;
    /**
     * serviceBinding turns true as soon as bindService is called and is only cleared in onStop, so
     * onStart never binds a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef when the player connects and set to null in onDestroy;
     * callers check it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * app-local receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate; playTrack, updateControls and several handlers call getAdapter() on it
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheCallbacks cacheCallbacks;

    // Refresh from the ActionBar
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh spinner is wanted but could not be shown because the menu item did not
     * exist yet; onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable on
     * a fresh start and is restored from saved state otherwise.
     */
    private boolean needRefreshAction;

    // Time views that are updated while playing
    private SeekBar seekBar;
    /**
     * The time views are looked up lazily on first use and cached afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Track title
    private TextView trackTitleView;

    // Action buttons
    private ImageButton playButton;
    /**
     * Play and pause are never visible together: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton pauseButton;

    /**
     * Created together with the activity on the main thread, so Runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int lastRotation = -1;

    // Blink the track time on the player while paused
    private boolean blinkVisible = false;
    /**
     * startBlink posts the task once through the BlinkRunner's handler; each run flips the
     * current-time label between visible and invisible, and blinkVisible holds the state to apply
     * on the next run.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet, in which case the run changes nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update the seekbar when playing
    private Runnable progressUpdater = new Runnable() {
        // Keeps the seek bar and current-time label in step with the service once per second, and
        // stops on its own because it only reposts itself while the service reports playing.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means there is no position yet; the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting through the seek bar's own queue keeps the loop alive only while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, followed by the non-empty artist, album and
     * year in parentheses, separated by commas. For example title "Song", artist "Ann", album
     * "Hits" and no year give "Song (Ann, Hits)"; with no title the uri is used instead, and URL
     * items also get their uri appended after a space. The result is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are only added when at least one of artist, album or year is
                // present; a bare title stays unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle = trackName + " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = trackName;
                }
                // For URL items the address is appended even after a parenthesised part, separated
                // by a single space.
                if (item.isUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Without a title the uri stands in for the whole text; a null or empty uri leaves
                // an empty string.
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }

        // A null item also reaches this line, with an empty track title.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Set the sound chosen by the request code (1 ringtone, 2 notification,
     * 3 alarm) for the specified track, having first asked for permission
     * to write to external storage if necessary.
     */
    private void setSoundWithPermission(int type, int index) {
        // Save the requested type and track so we can set the
        // sound later if permission has been obtained, or if
        // we've already obtained permission, set the sound now.
        pendingType = type;
        // The pending pair is stored before any dialog or permission request, because those finish
        // later in callbacks that only have these fields to go on.
        pendingTrack = index;
        // WRITE_EXTERNAL_STORAGE is requested with the sound type (1, 2 or 3) as the request code,
        // so onRequestPermissionsResult can tell which sound to set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission hasn't been granted, but have we already explained
            // to the user why we need it and did they deny?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))  {
                // Show the user so they know why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // OK requests the permission using the stored type as request
                                // code; Cancel falls through to default and discards the pending
                                // action.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio458324.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // the user denied
                                    default:
                                        // Both fields are reset so a later permission result
                                        // cannot set a sound the user turned down.
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user canceled
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(Audio458324.this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // Permission already held: the menu type maps to the RingtoneManager type (1 ringtone,
            // 2 notification, 3 alarm); any other type sets nothing but still clears the pending
            // pair.
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Runs once the player service is bound, and is the point where a playlist that loaded earlier
     * finally reaches the service and where any pending auto-play is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef and can be null, which is why the
            // following steps check it again.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // If the service is paused on this same playlist, the time label starts blinking to
            // show the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            // If the playlist loaded before the service was bound,
            // set the playlist in the service
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty playlist matching ours keeps it, and
                // the activity adopts that object so both share one position and shuffle order; a
                // non-empty service playlist that does not match is left alone.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        // From here on the activity and the service hold the same Playlist object.
                        playlist = p; // current
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // An empty or missing service playlist is simply replaced by the activity's
                    // playlist, with retries reset and auto-resume turned off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play the passed-in track or the first track
                // after the playlist has been set in the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences now that the service's state is
            // known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference itself is kept.
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service is bound: it makes sure the shared cache file is the one loaded,
     * merges this playlist's own cache file into it, and then starts the background sync of cache
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            String stationCache = "audio_cache.dat";
            if (stationCache.length() > 0) {
                if (cacheService.audioCacheMap != null) {
                    // When another cache file is loaded, it is saved and its name registered with
                    // null before the shared file replaces it.
                    if (!stationCache.equals(cacheService.currentFilename)) {
                        String loadedCache = cacheService.currentFilename;
                        if (loadedCache == null || loadedCache.length() <= 0) {
                            cacheService.setCurrentFile(stationCache, true);
                        } else {
                            // Save and close the loaded cache before switching
                            cacheService.saveCache(loadedCache);
                            AudioCacheService.registerMap(loadedCache, null);
                            cacheService.setCurrentFile(stationCache, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(stationCache, false);
                }
            }
            // Merge this playlist's cache into the loaded one
            String playlistCache = "Audio458324_cache.dat";
            // The per-playlist cache file is merged by AudioCacheLoader with the merge-and-delete
            // flag, unless the service reports it as not found or it is already the current file.
            if (playlistCache.length() > 0 && !AudioCacheService.isNotFound(cacheService, playlistCache)
                    && !playlistCache.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", playlistCache);
                intent.putExtra("com.prirovex.laguperpisahansekolah.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The sync task needs cacheService, so it can only start here; it reads audioService
            // too, which may still be null, in which case it takes its simpler path.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio458324.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the caller's maximum age;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes a
     * day, or 0 when restoring track-info state, and onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.action.LOAD",
                null, this, Audio458324_PlaylistManager.class);
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.FILENAME",
                "Audio458324_playlist.json");
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    // Get the track info into the variables that are displayed by the
    // track info dialog (since the dialog is managed the track info
    // doesn't persist over rotation without this).
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Uses the platform line separator so the dialog text breaks lines the same way on every
        // device.
        String br = System.getProperty("line.separator");
        String shoutcastInfo = "";

        // ShoutcastInfo.empty() is compared by identity, so only that exact empty object (or null)
        // counts as having no stream information.
        if (info != null && info != ShoutcastInfo.empty()) {
            StringBuilder scStr;
            // With a stream title the dialog title gets two blank-line-separated parts: an item
            // titled "Radio" whose stream title is "Song" becomes "Radio", a blank line, then
            // "Song".
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + br + br + info.getStreamTitle() : item.title;
            scStr = new StringBuilder();
            // A non-zero status counts as online; each listener, peak, maximum and bitrate value
            // goes on its own line below.
            scStr.append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            scStr.append(br);
            scStr.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners));
            scStr.append(br);
            scStr.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            scStr.append(br);
            scStr.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            scStr.append(br);
            scStr.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastInfo = scStr.toString();
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared here because only the file metadata callback fills
        // them, and it does so after calling this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Show the track info dialog on the main thread.
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing both fields first means onSaveInstanceState no longer saves a lookup in
        // progress once a result has arrived.
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // The dialog work is posted so it runs on the UI thread whichever thread delivered the
            // result.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog shown during the lookup and dialog 2 the
                    // track-info dialog; removing 3 drops it so the next lookup builds it afresh.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A fresh result always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Draw the shuffle indicator on the player.
     */
    private void updateShuffleIndicator(Playlist.Mode mode) {
        // The shuffle button is tinted with the accent color only in SHUFFLE mode; any other mode
        // gets the inactive tint and the plain shuffle icon.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.Mode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold another object or another playlist entirely; both get the new mode.
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.playlistMode = mode;
            // If the player is on the same playlist, they should have the
            // same shuffle sequence, otherwise they will probably get out of sync.
            if (mode == Playlist.Mode.SHUFFLE) {
                boolean shuffleSet = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The service playlist copies the activity's shuffle order when it is
                        // empty or has the same size, so both step through one sequence. For
                        // example an order of 5 entries against 5 service items is copied; against
                        // 6 items the service reshuffles on its own.
                        if (p.items == null || p.items.size() == 0 ||
                                playlist.shuffleOrder.size() == p.items.size()) {
                            p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffleSet = true;
                        }
                    }
                }
                if (!shuffleSet) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so the next getPlaylistMode call already reads
                // the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so only the toggle button produces a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the accent tint; OFF and ALL_TRACKS share the plain
     * repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service, records it on the activity's playlist, redraws the
     * indicator and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // Written synchronously so getRepeatMode sees the new value straight away.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button value; back or an
     * outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick);
        // Cancel button, handled by the same listener
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel).create().show();
    }

    // Show the play or pause button, depending on whether the
    // playlist correlated with the displayed activity is playing
    // or paused.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service only counts when it is playing this activity's playlist; otherwise the
        // play button is shown even while other audio plays.
        boolean playing = (isPlaying && isPlayingThisPlaylist());

        // Buttons are looked up lazily and cached; a layout without them is tolerated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called from the sync task's background thread; it only checks whether a file exists at the
     * path the cache service builds for the name, and returns false for a null or empty name or
     * when the service is not bound.
     */
    private boolean isCachedFile(String cacheFileName) {
        boolean has = false;
        if (cacheService != null &&
                cacheFileName != null && cacheFileName.length() > 0) {
            String path = cacheService.getCachedFilePath(cacheFileName);
            File file = new File(path);
            has = file.exists();
        }
        return has;
    }

    /**
     * A null uri is never treated as new, so a live stream without an address skips the network
     * lookup.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Used on API 23 and later when the app may not change system settings; the user is sent to
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the stored action.
     */
    private void requestWriteSettings(int type, int track) {
        // Store the pending action to define the type of sound and
        // track to set if the user approves the permission.
        pendingType = type;
        pendingTrack = track;

        // Show dialog asking for the write settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this package so the settings screen opens on
                                // its own entry.
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.prirovex.laguperpisahansekolah"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // the user denied
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user canceled
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while trying to keep the
     * service's current track. When the service's playlist no longer equals the activity's field
     * by field, the current index is carried over: the service's own index if it still points at
     * the playing item, otherwise the playing item is searched in the new list first by equals()
     * and then by case-insensitive uri.
     */
    private void syncPlaylist(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            // Compare the playlist we just updated with the current
            // player playlist, and if different, update the player.
            Playlist p = audioService.getPlaylist(); // current player playlist
            if (p != null) {
                boolean playerPlaylistUpdated = false;
                // When the activity already shares the service's object, no field comparison is
                // needed and only the player state is copied.
                if (playlist != p) {
                    if (playlist != null) {
                        Playlist l = playlist;
                        playerPlaylistUpdated = !ObjectUtils.equals(p.name, l.name) ||
                                !ObjectUtils.equals(p.id, l.id) ||
                                !ObjectUtils.equals(p.title, l.title) ||
                                !ObjectUtils.equals(p.folder, l.folder) ||
                                !ObjectUtils.equals(p.playlistMode, l.playlistMode) ||
                                !ObjectUtils.equals(p.position, l.position) ||
                                !ObjectUtils.equals(p.repeatMode, l.repeatMode) ||
                                !ObjectUtils.equals(p.lastUpdated, l.lastUpdated) ||
                                !ObjectUtils.equals(p.items, l.items) ||
                                !ObjectUtils.equals(p.shuffleOrder, l.shuffleOrder);
                    } else {
                        playerPlaylistUpdated = true;
                    }
                }
                if (playerPlaylistUpdated) {
                    // If the list playlist doesn't match the player playlist, we can't
                    // preserve the current track
                    if (!p.matches(listPlaylist)) {
                        // A service playing some other playlist is left untouched: nothing is
                        // synced and setPlaylist is not called.
                        return;
                    }
                    int currentIndex = p.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the one
                    // it reports as current; -1 or a mismatch triggers the search below.
                    if (currentIndex == -1 ||
                            !AudioItem.matches(p.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for the player's current item in the list
                        // playlist, first by object and then by URI.
                        AudioItem playerItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (playerItem != null) {
                            // Compare item by object.
                            if (listPlaylist.items != null) {
                                for (int i = 0, size = listPlaylist.items.size(); i < size; i++) {
                                    if (playerItem.equals(listPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                // Tried by object, try by URI.
                                String uri = playerItem.uri;
                                if (listPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = listPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(listPlaylist.items.get(i).uri)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Set the current track for the new playlist if it is in range.
                    if (listPlaylist.isValidIndex(currentIndex)) {
                        listPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Preserve the current player state.
                listPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist at all, which simply hands the new
            // list over.
            audioService.setPlaylist(listPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE means no color was given: the text color of the toolbar_theme attribute is then
     * used as accent, if the theme resolves. onCreate passes WHITE and onToolbarSwatchReady passes
     * the swatch accent, so a truly white accent is also treated as no color.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        int theme;

        // Without a given color, take the text color of the toolbar theme.
        if (toolbarTextColor == Color.WHITE) {
            if ((theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme)) != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, theme));
                accentColor = toolbarTextColor;
            }
        } else {
            accentColor = toolbarTextColor;
        }

        // The color to use for controls that are not active (shuffle button
        // with shuffle off, repeat button with repeat off).
        inactiveColor = accentColor;
        if ((theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme)) != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, theme), accentColor);
        }

        ImageView v;
        TextView t;
        if ((v = (ImageView) findViewById(R.id.play)) != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = (ImageView) findViewById(R.id.pause)) != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((t = (TextView) findViewById(R.id.track_title)) != null) {
            t.setTextColor(accentColor);
        }
        if ((t = (TextView) findViewById(R.id.time_current)) != null) {
            t.setTextColor(accentColor);
        }
        if ((v = (ImageView) findViewById(R.id.prev)) != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = (ImageView) findViewById(R.id.next)) != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; the indicator methods retint them
        // according to the current mode.
        if ((v = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((t = (TextView) findViewById(R.id.time_total)) != null) {
            t.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item exists; then refuses live streams and, for ringtones, devices without a phone
     * radio. Only after all that does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type; its outcome comes back as a SetRingtoneReceiver broadcast.
     */
    private void setSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.prirovex.laguperpisahansekolah.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.prirovex.laguperpisahansekolah.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.prirovex.laguperpisahansekolah.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Set the total time for the track that's playing or about to be played.
    private void setTotalTime(String totalTime) {
        // Looked up lazily; the text is dropped if the layout has no total-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Start playing the track at the given index of this playlist.
    private void playTrack(int index) {
        // The index is applied to the activity's playlist first; the item is then read through the
        // adapter's playlist, which refreshPlaylistView set to the same list. Without an item or a
        // service the call does nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null);
        if (item != null) {
            if (audioService != null) {
                // Handing the playlist over before the play intent means the service resolves
                // TRACK_INDEX against this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.prirovex.laguperpisahansekolah.extra.TRACK_INDEX", index);

                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;  // looked up again on the next update
                // When the service is not bound yet, the same play intent is used for binding and
                // controls update once it connects; otherwise they update now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Looked up lazily; the text is dropped if the layout has no current-time view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String eventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; callers here only pass the
     * ringtone, notification and alarm constants, and any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /** Ask the playlist manager to build the playlist from the track resources. */
    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from the four parallel track resource
        // arrays. A template playlist carrying the path, update type, stored shuffle and repeat
        // modes and this class name is handed over through the manager's static setPlaylist before
        // the EXPAND intent is sent, and the manager is told to save the result. The answer is a
        // PLAYLIST_EXPANDED or ERROR broadcast, which also ends the spinner started here.
        Intent intent = new Intent("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio458324_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio458324/playlist_885700_517578_458324";
        builder.updateType = Playlist.UpdateType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio458324_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio458324_track_files);
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio458324_track_titles);
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio458324_track_descriptions);
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio458324_track_types);
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.FILENAME",
                "Audio458324_playlist.json");
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll row and carries out any
     * pending auto-play. The adapter is created once with this activity for all three listener
     * arguments and afterwards only has its playlist replaced.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll row comes from the activity's private preferences written by savePreferences,
        // a different file from getPrefs(); 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a bound service the auto-play flags stay set, and
        // onServiceConnected consumes them instead.
        if (playlist != null && audioService != null) {
            // Auto-play the requested track or the first track if requested,
            // unless the player is busy with this playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. For example a service paused on this same playlist
                // is left alone, though the requested track is still discarded.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returning here leaves autoPlayPending false as it already was.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes under a fixed file name, separate from getPreferences(),
     * which holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.prirovex.laguperpisahansekolah.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name takes priority and defaults to OFF; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Default when nothing else is known
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The stored name takes priority and defaults to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.Mode getPlaylistMode() {
        Playlist.Mode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                // Default when nothing else is known
                mode = Playlist.Mode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Save the list position and the player state
    private void savePreferences() {
        // Called from onPause and before a refresh. The first fully visible row is saved; -1,
        // meaning no row is fully visible, is stored as 0.
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the list scroll index.
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        // Player state and current track are only written when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * "This playlist" is decided by matches(), not by object identity, so a reloaded copy still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime check for this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            // Before API 23 the write settings permission was granted at install
            return true;
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone, so only an explicit PHONE_TYPE_NONE
        // counts as no phone.
        boolean isPhone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    /**
     * With the menu item present a ProgressBar replaces its icon and nothing stays pending;
     * otherwise progressVisible records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Always clears the pending flag, even when no menu item exists.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    // Make the play button play or pause, and
    // update the track position along the way.
    private void updateControls() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If we are attached to audio service and it's playing
            // the same playlist as this activity, then really initialize.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Now set the progress bar to the current track,
                // initialize its maximum value and current value and the
                // text views to their current values and
                // start updating them if we are playing.
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, in the same units as getCurrentPosition
                    // and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // Make sure the track title has the current track name.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Reset the progress to the current position for the case where the
                    // track changed position while paused.
                    String time;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // Set the total time
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        time = TimeFormatter.format(pos);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // Starts the once-a-second updater, which keeps reposting itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set on each call; only user drags seek, and only when the
                // service still plays this playlist, while the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Playing something other than what this activity plays,
                // so display the play button and "No Track" status.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Redrawing the rows removes any playing or paused overlays left from before.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();  // update the text/icon overlays
                }
            }
        }
    }

    /**
     * The current playlist goes to the manager through its static setPlaylist before the SAVE
     * intent is sent; the result arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.action.SAVE",
                null, this, Audio458324_PlaylistManager.class);
        intent.putExtra("com.prirovex.laguperpisahansekolah.PlaylistManager.extra.FILENAME",
                "Audio458324_playlist.json");
        Audio458324_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Used when the service stops; the seek bar is looked up if the cached reference was cleared.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            // The running flag stops a second post of the blink task while one is already
            // scheduled.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopBlink() {
        // Does nothing while the time view has not been looked up; otherwise it cancels the task
        // and leaves the label visible rather than hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Music controls onClick
    @Override
    public void onClick(View v) {
        // Handles the player bar: play, pause and stop send intents to the service; previous and
        // next go through the service only when it plays this playlist and otherwise move the
        // list's own cursor; shuffle toggles and repeat cycles through its three modes.
        if (v != null) {
            int viewId = v.getId();
            Intent intent = null;

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, then starts at the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.prirovex.laguperpisahansekolah.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 /* trackIndex */);
                    intent.putExtra("com.prirovex.laguperpisahansekolah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service is busy with something else, previous only moves the activity's
                // cursor and redraws the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the advance kind for a user press.
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Alternate between SEQUENTIAL and SHUFFLE playlist modes
                if (getPlaylistMode() == Playlist.Mode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.Mode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.Mode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Alternate between OFF, ONE_TRACK, and ALL_TRACKS playlist modes
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // A track in the list was clicked: play it.
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a position for a row no longer in the adapter, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each menu item uses the track index as its item id and the action as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both.
        // For example a long-press on row 3 adds the info item with group 6 and id 3.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
                // Add menu title
                menu.setHeaderTitle(playlistItem.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the context menu items according to player options
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458324_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the same activity_000_classes array that onCreate searches for
        // activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared lookup with the key "material".
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Prepare the options menu just before it's likely to be seen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, SEQUENTIAL meaning the
        // off entry.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu menuGroup = mi.getSubMenu();
            if (menuGroup != null) {
                mi = menuGroup.findItem(getPlaylistMode() == Playlist.Mode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu menuGroup = mi.getSubMenu();
            if (menuGroup != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts from the off entry, so any mode outside the three cases checks off.
                int itemID = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }

                mi = menuGroup.findItem(itemID);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the options menu; the shuffle items and repeat items without a playlist are
        // marked unconsumed, so they are also passed to the superclass after any local handling.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before the playlist is rebuilt by the manager.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String trackTitle = "";
                // The share text prefers the service's now-playing text when it has a prepared
                // track, then the activity playlist's current item, and finally the activity
                // title. For example a prepared URL stream titled "News" gives the listening_to
                // text for "News", a space and the stream's uri.
                if (audioService != null && audioService.isPrepared()) {
                    // Build the now playing text string
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackName);
                    }
                    // Append the URL if the item has one
                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.isUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += i.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
            }
            break;
            default:
                consumed = false;
                break;
        }
        // Unconsumed items go to the superclass and its answer is returned instead.
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /*
     * Actions that are triggered from the context menu.
     * Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
     * 6 track info, 11 download and play, 12 download, 13 cancel download,
     * 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete from cache.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateContextMenu; -1 marks items this
        // activity did not add.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings permission is dealt with first; once granted,
                    // setSoundWithPermission still checks the storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Build the now playing text string
                            String trackTitle = buildNowPlayingText(audioItem);

                            // Show the send intent for "Share With"
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // Download, then play when cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate downloads do not share one PendingIntent.
                        int queueID = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.prirovex.laguperpisahansekolah.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio458324_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TITLE", title);
                        }

                        // Intent that loads the playlist for the service
                        Intent loadIntent = Audio458324_PlaylistManager.getLoadIntent(this,
                                "Audio458324_playlist.json");
                        playIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Build a pending intent to start the playback service when the
                        // download is complete
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                queueID, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
                            // the PendingIntent to the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.prirovex.laguperpisahansekolah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY", true);
                                intent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            // Breaking out, instead of returning, runs the analytics calls at the
                            // end of the method.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Plain download, only for items that report themselves cacheable; without a
                    // bound cache service a DOWNLOAD intent with autoplay off is sent.
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.prirovex.laguperpisahansekolah.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        if (service.audioCacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemStatus status = service.audioCacheMap.getStatus(uri);
                            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.prirovex.laguperpisahansekolah.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Both play groups start the row's track and then fall through to the analytics calls
            // after the switch.
            case 14:
            case 15:
                // Play track
                playTrack(index);
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting goes straight to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            intent = new Intent("com.prirovex.laguperpisahansekolah.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the play paths and a successful download-and-play reach this point; every other
        // branch returns inside the switch.
        eventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add Share to the toolbar
        if (shareInToolbar) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    // Force the item into the toolbar with its icon
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference so it can be animated
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same container that onCreate uses.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Result of the write settings screen started from requestWriteSettings().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. When the user granted the setting, the
        // stored sound action is retried through setSoundWithPermission, which may still ask for
        // the storage permission; otherwise the pending action is discarded.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Permission approved - set the sound.
                    if (pendingType != -1 && pendingTrack != -1) {
                        setSoundWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    // User denied permission - change nothing
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order: broadcast manager, title, player controls, list, activity index, restored
        // state, intent extras, then the playlist source, ending with ads, rotation and colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio458324_activity_title);

        // The stub is inflated with the music_controls layout; if inflation yields nothing, the
        // stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        if ((imageButton = (ImageButton) findViewById(R.id.prev)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the index of the activity is unassigned, look it up in the activity class list.
        if (activityIndex == -1) {
            Resources res = getResources();
            String[] array = res.getStringArray(R.array.activity_000_classes);
            String clName = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, j = array.length; i < j; i++) {
                if (clName.equals(prefix + array[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restore Activity state
        boolean retainedInfoDialog = false;
        if (savedInstanceState != null) {
            // Get the track info if it was displayed before so the dialog
            // can be displayed again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running when the state was saved.
            retainedInfoDialog = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for passed in start intent parameters and Activity state
        boolean isNewStart = true;
        boolean startNotificationPlaying = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once the service is ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startNotificationPlaying = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a start without saved state and not from the notification counts as new, and only
        // then is the first track auto-played.
        isNewStart = (savedInstanceState == null) && !startNotificationPlaying;

        autoPlayPending = (isNewStart);

        // When the manager holds no playlist, an expandable playlist is loaded from its saved file
        // (max age a day, or 0 when restoring track-info state), and a plain one is built at once
        // from the resource arrays.
        if (!Audio458324_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // A playlist refresh is offered.
                needRefreshAction = true;
                // Load the saved playlist, reloading it if older than a day.
                loadPlaylist(!showingTrackInfo && !retainedInfoDialog ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the track resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same path and arrays as in expandPlaylist, but built here directly without
                // the manager.
                builder.path = "Audio458324/playlist_885700_517578_458324";
                builder.source = Playlist.Builder.Source.RESOURCES;
                final Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio458324_track_files),
                    resources.getStringArray(R.array.Audio458324_track_titles),
                    resources.getStringArray(R.array.Audio458324_track_descriptions),
                    resources.getStringArray(R.array.Audio458324_track_types));
                builder.updateType = Playlist.UpdateType.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager already has a playlist: on a fresh start the expandable flags are
            // recomputed, and a spinner shows while the manager is still working.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;  // Build the action for available refresh
            }
            // Show progress while the playlist manager is busy
            if (Audio458324_PlaylistManager.isBusy(this)) {
                startRefreshProgress();
            }

        }

        // Volume controls refer to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is also loaded again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the rotation at creation time is recorded.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Take the colors from the toolbar theme
        applyToolbarTheme(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds each id once until removeDialog drops it, and
        // onPrepareDialog runs before every showing. Id 2 is the track-info dialog, id 3 the
        // progress dialog during the lookup.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3: {
                // Progress dialog with the "Getting Track Info..."
                // message while the track info is looked up.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup with
                        // interruption and forgets the item, so a late result has nothing pending;
                        // without a running task the dialog is only dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                // Not one of our dialogs
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancel the track info lookup and drop the service reference.
     */
    @Override
    protected void onDestroy() {
        // Stops any running lookup and drops the item and the service reference while the activity
        // goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved every time the activity leaves the
        // foreground.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 the saved track-info strings are copied into the view; for dialog 3 the
        // lookup for pendingItem is started.
        super.onPrepareDialog(id, dialog);
        // Change the title text and description
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View v;

                    if ((tv = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        tv.setText(title);
                    }
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View u = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description) has
                    // a heading, a divider line and a text view that are shown or hidden together,
                    // depending on whether its string is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (u != null) {
                            u.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (u != null) {
                            u.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    u = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (u != null) {
                            u.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (u != null) {
                            u.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    u = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (u != null) {
                            u.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (u != null) {
                            u.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    u = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (u != null) {
                            u.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (u != null) {
                            u.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    u = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (u != null) {
                            u.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog lays out; a
                                // saved position of 240 comes back as scrollTo(0, 240).
                                scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }});
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (u != null) {
                            u.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Start looking up the track info for the pending item.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams get a network lookup of stream status; files get their embedded
                    // tags read.
                    if (item.type.isLiveStream()) {
                        // Look up the stream's track info unless this address
                        // was already looked up without result.
                        if (isNewHtml(item.uri)) {
                            ShoutcastTask.Callback callback = new ShoutcastTask.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo shoutcast) {
                                    // A null or empty result records the address in lastBadHtml,
                                    // which is saved across recreation.
                                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                                        // Don't look this address up again
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, shoutcast);
                                }
                            };
                            pendingItem = item;
                            ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Get written metadata for a file
                        pendingItem = item;
                        MetadataTask.Callback metadataCallback = new MetadataTask.Callback() {
                                @Override
                                public void onMetadata(final String title, final String artist,
                                                       final String album, final String year) {
                                        // Show the dialog
                                        infoTask = null;
                                        pendingItem = null;
                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    fillTrackInfo(item, ShoutcastInfo.empty());
                                                    // The file's own title overrides the item title only
                                                    // when non-empty; null artist, album or year simply
                                                    // hide their sections.
                                                    if (title != null && title.length() > 0) {
                                                        trackInfoTitle = title;
                                                    }
                                                    trackInfoArtist = artist;
                                                    trackInfoAlbum = album;
                                                    trackInfoYear = year;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                            };
                        // Asset tracks are read through an AssetFileDescriptor, other items by
                        // uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                            infoTask = assetMetadataTask;
                            try {
                                // Asset files are in the playlist's folder, if it has one.
                                String uriString = item.uri;
                                // Assets live under the playlist folder when it has one: folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    uriString = playlist.folder + "/" + uriString;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uriString);
                                assetMetadataTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                    break;
                }
                // Nothing to look up, so close the progress dialog
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound types 1, 2 and 3 that setSoundWithPermission passed;
        // only the first result is checked because one permission was asked for. The pending
        // action is cleared for every code, including those passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a
        // SAVED one a reload if older than a day, and any other status nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus state = Audio458324_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Reload the playlist if the saved copy is older than a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The playlistExpandable flag is restored in onCreate()
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is collecting the non-configuration instance; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog state and the refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // The key names here must match those read back in onCreate.
        super.onSaveInstanceState(state);
        // A pending item is only saved while a lookup is running, so the progress dialog can
        // resume it.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live dialog view, so the restored dialog opens
            // where it was left.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressVisible);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /*
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds the player and cache services together, registers the three receivers and brings
        // the controls up to date.
        super.onStart();

        // The player type is refreshed from preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we are not already bound or binding to the audio player service,
        // let's start and bind to it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.prirovex.laguperpisahansekolah.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.prirovex.laguperpisahansekolah.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so every start registers it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirovex.laguperpisahansekolah.broadcast.STATE_CHANGED");
            filter.addAction("com.prirovex.laguperpisahansekolah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirovex.laguperpisahansekolah.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirovex.laguperpisahansekolah.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirovex.laguperpisahansekolah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.prirovex.laguperpisahansekolah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prirovex.laguperpisahansekolah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are updated immediately; with the service not bound yet they show the no_track
        // state until it connects.
        updateControls();
    }

    /*
     * Undo what was set up in onStart().
     */
    @Override
    protected void onStop() {
        // Saves the playlist if needed, stops the sync task, unbinds both services, unregisters
        // the receivers and drops cached views.
        super.onStop();

        // Save the playlist if the playlist manager hasn't saved it
        if (playlistExpandable && !Audio458324_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A connection still being set up is unbound as well, and both flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the view references; they are looked up again.
        trackTitleView = null;
        // The cached views are dropped; setTrackTitle and updateControls look them up again after
        // the next start.
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // Use the swatch color as the background of the music controls
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accent);  // Used for text color
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout as this activity's content.
        setContentView(R.layout.audio_main);
    }

    /*
     * Receives the broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the player bar from the service's local broadcasts: state changes, position
         * jumps, now-playing text and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore callbacks if we are not playing the same playlist
            // or something else is playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.prirovex.laguperpisahansekolah.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.prirovex.laguperpisahansekolah.extra.STATE");
                // Preparing and Playing show the pause button and stop blinking, Paused shows play
                // and starts blinking, and Stopped resets the time and blanks the title unless it
                // already shows no_track.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        // Set the status text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Update the current item indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prirovex.laguperpisahansekolah.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek jump moves the bar and the label to the position in the extra, 0 if it is
                // missing.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra(
                            "com.prirovex.laguperpisahansekolah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("com.prirovex.laguperpisahansekolah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra(
                        "com.prirovex.laguperpisahansekolah.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, any other text is
                // replaced by an empty title unless no_track is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.prirovex.laguperpisahansekolah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prirovex.laguperpisahansekolah.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.prirovex.laguperpisahansekolah.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * A background task that brings the cache states of the playlist items
     * in line with the files on storage and with the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute(); the background work reads the activity's
         * playlist and both services through it.
         */
        Audio458324 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changed = false;
            Playlist p = activity.playlist;
            if (p != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount also counts, since the check only needs to see whether files
                // exist.
                boolean canWriteToExternalStorage =
                        (Environment.MEDIA_MOUNTED.equals(storageState) ||
                         Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean usingCurrentPlaylist = p.matches(activity.audioService.getPlaylist());
                    // For another playlist a placeholder empty item stands in for the current
                    // item; current-track marking is skipped for it anyway because
                    // usingCurrentPlaylist is false.
                    AudioItem currentItem = (usingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = p.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean compareCurrentTrack =
                                currentItem != null &&
                                    item.uri != null && currentItem.uri != null;
                            if (compareCurrentTrack) {
                                // Uris are compared after normalizeUri and ignoring case, so small
                                // spelling differences of one address still match.
                                compareCurrentTrack =
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri));
                            }
                            // Set the cached state
                            boolean inCache = activity.cacheService.hasItem(fromUri);
                            if (inCache) {
                                // Check that a cached file is really there
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean keepFlag = canWriteToExternalStorage &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (!keepFlag) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean hasCachedFile = canWriteToExternalStorage &&
                                        activity.isCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        // Flag as having a cached file
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        // Reset to default state
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Start queued downloads when wifi is available, and
                                // stop items marked as playing that aren't the current track.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (wifiAvailable && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) {
                                    // Reset to stopped state if not the current track
                                    // or not using current station.
                                    boolean resetState = false;
                                    // An entry marked playing or streaming is set back to STOPPED
                                    // unless it is the current track of the playlist the service
                                    // is playing.
                                    if (!usingCurrentPlaylist || !compareCurrentTrack) {
                                        resetState = true;
                                    }
                                    if (resetState) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Mark the current track with the player state
                            if (usingCurrentPlaylist && compareCurrentTrack) {
                                CacheItem.CacheItemStatus status;
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; any other player state leaves its status as
                                // it is.
                                if (activity.audioService.isPlaying()) {
                                    status = (activity.audioService.isStreaming() ?
                                            CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheItemStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(fromUri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; playing states and
                    // queued downloads are left alone.
                    int count = p.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean inCache = activity.cacheService.hasItem(fromUri);
                            if (inCache) {
                                // Check that a cached file is really there
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean keepFlag = canWriteToExternalStorage &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (!keepFlag) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean hasCachedFile = canWriteToExternalStorage &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        // Flag as having a cached file
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        // Reset to default state
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is only redrawn when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Nothing notable happened
        }
    }

    /*
     * Receives the broadcasts of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prirovex.laguperpisahansekolah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prirovex.laguperpisahansekolah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results: a loaded or expanded playlist replaces the
         * activity's one, a failed load triggers expansion, and an expansion error ends the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Update the service if it has no other playlist
                boolean updateServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                // Keep the user's repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode playlistMode = getPlaylistMode();
                // Get the loaded playlist
                Playlist p = Audio458324_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Syncing first carries the service's current track over into the new list
                    // before the view and the service see it.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the loaded playlist
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // Show the correct state if paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If we could not load the playlist, build it.
                expandPlaylist();
            } else if ("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Update the service if it has no other playlist
                boolean updateServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                // Same sequence as for a load, without saving it again, since expansion was
                // started with the save-after-expanding flag.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode playlistMode = getPlaylistMode();
                // Get the expanded playlist
                Playlist p = Audio458324_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner started by expandPlaylist ends here.
                stopRefreshProgress();
            } else if ("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.prirovex.laguperpisahansekolah.Audio458324.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String code = intent.getStringExtra(
                        "com.prirovex.laguperpisahansekolah.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant; only ERROR_EXPANDING has an effect, ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
