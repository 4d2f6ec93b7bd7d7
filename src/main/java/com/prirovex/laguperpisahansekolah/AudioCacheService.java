/*
 * Keeps the audio download cache for one current cache file and runs its downloads, saves and
 * loads by starting worker services and reacting to their local broadcasts. The download, save,
 * load and update paths each follow the same pattern: a request records its filename or URL in a
 * field, starts the matching worker service, and a receiver later matches the worker's reply to
 * that field before clearing it. Downloads are counted in activeDownloads and tracked by URL in
 * pendingDownloads. The service stays in the foreground until the count returns to zero, and then
 * saves the map if it has changed since the last save. Cache maps are handed to other components
 * through a static registry keyed by filename. Every outcome is reported to the rest of the app as
 * an AudioCache broadcast.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.prirovex.laguperpisahansekolah.AudioCacheMap.CacheDeleteListener;
import com.prirovex.laguperpisahansekolah.CacheItem.CacheItemStatus;
import com.prirovex.laguperpisahansekolah.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Not-found flags are stored as booleans under this prefix followed by the cache filename.
	 */
	private static final String PREF_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Static registry of cache maps by filename, shared by every user of this class. It is created
	 * lazily and is never cleared as a whole, only entry by entry.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Registers a map under a filename, or removes that filename's entry when map is null. Calls
	 * with a null or empty filename are ignored.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			// ConcurrentHashMap rejects null values, so a null map is turned into a removal
			// instead of a put.
			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Reports whether markNotFound flagged this filename earlier. It returns false for an empty
	 * name, when the preferences are unavailable, or when no flag has been stored.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() <= 0) {
			return false;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return false;
		}
		return settings.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
	}

	/**
	 * Starts a save of the current map to currentFilename only when a status change happened after
	 * the last completed save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			saveFile(currentFilename, audioCacheMap);
		}
	}
	/**
	 * Hands a map to the AudioCacheSaver service. Only one save per filename can be in flight: a
	 * second request for the name in savingFilename is dropped until a saver reply clears that
	 * field.
	 */
	private void saveFile(String filename, AudioCacheMap theMap) {
		if (filename == null || filename.length() <= 0 || theMap == null || filename.equals(savingFilename)) {
			return;
		}
		Intent saveCacheIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// The saver intent carries only the filename, so the map has to be in the registry before
		// the saver starts so it can be found by name.
		registerMap(filename, theMap);
		saveCacheIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", filename);
		// Set before the service starts, so that a SAVED, CANCELLED or ERROR reply for this name
		// is accepted by AudioCacheSaverReceiver.
		savingFilename = filename;
		ContextCompat.startForegroundService(AudioCacheService.this, saveCacheIntent);
	}

	public static AudioCacheMap getMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Persists a not-found flag for a cache filename so that isNotFound returns true for it later.
	 * Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
		// apply() writes the flag asynchronously, but the in-memory preferences see it at once, so
		// a following isNotFound call already returns true.
		editor.apply();
	}

	/**
	 * One notification ID is used both for the foreground notification and for progress updates,
	 * so each progress notify replaces the foreground notification.
	 */
	public static final int NOTIFICATION_ID = R.id.audio_download_notification;
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs whose download this service is still waiting on. The field is set to null rather than
	 * left as an empty set, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads started by download(). Each finish, cancel or error for a current or
	 * pending URL decrements it, and it is clamped at zero. When it reaches zero the service saves
	 * if needed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Filename of the save in progress, or an empty string when none is running.
	 */
	private String savingFilename;
	/**
	 * Filename of the load in progress, or an empty string. loadCache uses it to refuse a second
	 * load of the same file.
	 */
	private String loadingFilename;
	/**
	 * Name of the cache file that audioCacheMap belongs to. Downloads are tagged with it so their
	 * replies can be matched to this map.
	 */
	String currentFilename = "";
	private String queuedFilename = "";
	private long lastSaveTime;
	/**
	 * hasChanged compares this with lastSaveTime, so any status change after a save marks the map
	 * dirty.
	 */
	private long lastChangeTime;

	LocalBroadcastManager broadcastManager;
	private StatusCallback callback;

	/**
	 * Installed on every map this service adopts. It turns the map's delete results into DELETED
	 * broadcasts on success and ERROR broadcasts on failure.
	 */
	private CacheDeleteListener deleteListener = new CacheDeleteListener() { @Override public final void onDeleted(String filename, String path, boolean deleted) {
		if (deleted) {
			broadcastDeleted(filename, path);
		} else {
			broadcastError(filename, getString(R.string.unable_to_delete_file, path));
		}
	}};
	AudioCacheMap audioCacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Installed on every adopted map. Each status change stamps lastChangeTime so the next
	 * saveIfChanged writes the file, then broadcasts STATUS_CHANGE and forwards the change to
	 * callback if one is set.
	 */
	private StatusCallback statusCallback = new StatusCallback() { @Override public final void onStatusChanged(String filename, CacheItemStatus status) {
		lastChangeTime = System.currentTimeMillis();
		Intent statusChangeIntent = new Intent();
		statusChangeIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.STATUS_CHANGE");
		statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusChangeIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.STATUS", status.name());
		statusChangeIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILE", filename);
		broadcastManager.sendBroadcast(statusChangeIntent);
		if (callback != null) {
			callback.onStatusChanged(filename, status);
		}
	}};



	/**
	 * Turns FileDownloader broadcasts into changes to the cache map and the download counters. A
	 * broadcast is acted on only if it was tagged with the current cache file or its URL is
	 * already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started while this same cache file was current. Replies
			// tagged with another cache file are treated as belonging to a different map.
			final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename));
			if ("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (!isCurrent && !AudioCacheService.this.audioCacheMap.hasItem(downloadUrl)) {
						return;
					}
					String destinationPath = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH");
					AudioCacheService.this.audioCacheMap.setStatus(downloadUrl, CacheItemStatus.DOWNLOADING);
					// A download reported as started is also marked pending. This covers downloads
					// that were not started through download() here; since the set ignores
					// duplicates, adding again is harmless.
					addPending(downloadUrl);
					Intent activityBroadcastIntent = new Intent();
					activityBroadcastIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.DOWNLOADING");
					activityBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					activityBroadcastIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI", downloadUrl);
					activityBroadcastIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH", destinationPath);
					broadcastManager.sendBroadcast(activityBroadcastIntent);
				}
			}
			if ("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(downloadUrl)) {
						final String destinationPath = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH");
						AudioCacheService.this.audioCacheMap.setDownloaded(downloadUrl, true);
						AudioCacheService.this.audioCacheMap.setStatus(downloadUrl, CacheItemStatus.DOWNLOADED);
						// The autoplay PendingIntent travels with the download, so playback can
						// start as soon as the file is on disk. A cancelled PendingIntent is
						// ignored.
						final boolean autoplay = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Whether to decrement must be decided before the URL is removed from
						// pendingDownloads below, because isPending would return false afterwards.
						boolean needsDecrement = (isCurrent || isPending(downloadUrl));
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(downloadUrl, destinationPath);
						if (needsDecrement) {
							activeDownloads--;
							// The count is clamped at zero in case more replies arrive than
							// downloads were counted. Reaching zero saves the changed map and
							// removes the foreground notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is not recorded in this map.
					// Instead the full reply goes to AudioCacheUpdater, which records the
					// downloaded path in that other file. It is skipped if the filename, URL or
					// path is missing.
					if (!isCurrent) {
						final String destPath = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH");
						if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
						if (downloadUrl == null || downloadUrl.isEmpty()) return;
						if (destPath == null || destPath.isEmpty()) return;
						final Intent updateIntent = new Intent("com.prirovex.laguperpisahansekolah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Copying all original extras keeps AUTOPLAY and AUTOPLAY_INTENT, so the
						// updater's SAVED reply can still trigger playback.
						updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updateIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.KEY", downloadUrl);
						updateIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.PATH", destPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
				return;
			}
			if ("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(downloadUrl)) {
						long progressBytes = intent.getLongExtra("com.prirovex.laguperpisahansekolah.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.prirovex.laguperpisahansekolah.extra.TOTAL_BYTES", 0);
						String destinationPath = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH");
						// Only the last path segment is shown. For example, "/music/a/song.mp3"
						// becomes "song.mp3". A path with only backslashes, such as "C:\x\y.mp3",
						// becomes "y.mp3", and a path with neither separator is shown whole.
						String notificationString = "";
						if (destinationPath != null) {
							int slash = destinationPath.lastIndexOf('/');
							if (slash < 0) {
								slash = destinationPath.lastIndexOf('\\');
							}
							if (slash >= 0) {
								notificationString = destinationPath.substring(slash + 1);
							} else {
								notificationString = destinationPath;
							}
						}
						// The byte counts are cast to int for the notification's progress bar, and
						// a total of 0 comes from the defaults when the extras are missing.
						Notification notification = getNotificationBuilder().setContentText(notificationString)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(NOTIFICATION_ID, notification);
					}
				}
				return;
			}
			if ("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(downloadUrl)) {
						AudioCacheService.this.audioCacheMap.setStatus(downloadUrl, CacheItemStatus.CANCELLED);
						// Cancelled downloads release their pending entry and count just as
						// finished ones do, and the item keeps the CANCELLED status.
						if (isCurrent || isPending(downloadUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.ERROR".equals(action)) {
				final String downloadUrl = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(downloadUrl)) {
						AudioCacheService.this.audioCacheMap.setStatus(downloadUrl, CacheItemStatus.ERROR);
						final String errorMessage = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.ERROR_MESSAGE");
						// Without a message from the downloader, sendError broadcasts a generic
						// ERROR with an empty FILE extra.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastError(downloadUrl, errorMessage);
						} else {
							sendError();
						}
						if (isCurrent || isPending(downloadUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clears savingFilename when the AudioCacheSaver reports a result for the file being saved,
	 * and then runs the load of queuedFilename if one is queued.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
				// Replies for any file other than the one recorded in savingFilename are stale and
				// are ignored.
				if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
					return;
				}
				// Recording the save time makes hasChanged false until the next status change.
				lastSaveTime = System.currentTimeMillis();
				broadcastSaved(filename);
				savingFilename = "";
				// The queued load waits until the save has finished, so the map being written is
				// not replaced while it is saved.
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			} else if ("com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
					return;
				}
				broadcastCancelled(filename);
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			} else if ("com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
					return;
				}
				sendError();
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A normal load makes the loaded file the current one. A
	 * merge-and-delete load folds another file's map into the current map and then removes that
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				final boolean mergeAndDelete = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A merge is skipped when the loaded file is the current one, since that would
					// merge the map into itself.
					if (!filename.equals(AudioCacheService.this.currentFilename)) {
						// merge the loaded cache into the current one
						AudioCacheMap map = getMap(filename);
						if (map != null) {
							map.deleteListener = deleteListener;
							map.statusCallback = statusCallback;
							if (map != audioCacheMap) {
								if (audioCacheMap != null) {
									// mergeFrom is called on the loaded map with the current map
									// as its argument, and the loaded map then replaces
									// audioCacheMap.
									map.mergeFrom(audioCacheMap);
								}
							}
							audioCacheMap = map;
							// The merged map is registered under the current filename, so saving
							// that file writes the combined entries.
							registerMap(currentFilename, audioCacheMap);
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							// The merged source file is deleted in the background. Only a failure
							// is reported, as an ERROR broadcast tagged with the current filename.
							if (file.exists()) {
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
									@Override
									public void onFinished(boolean deleted) {
										if (!deleted) {
											broadcastError(currentFilename, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								deleteTask.execute(path);
							}
							// Flagging the merged file as not found and removing its registry
							// entry keeps it from being loaded or merged again.
							markNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				} else {
					// A normal load is applied only if the file is still the current one, so a
					// reply for a file that was switched away from is dropped.
					if (filename.equals(AudioCacheService.this.currentFilename)) {
						// setCurrentFile picks up the map registered under this name.
						// loadingFilename is cleared only afterwards, so if setCurrentFile calls
						// loadCache for the same name, that call returns early instead of starting
						// a second load.
						setCurrentFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
					return;
				}
				broadcastCancelled(filename);
				loadingFilename = "";
			} else if ("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
				// we only get to this broadcast when the cache file wasn't found
				final boolean mergeAndDelete = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.MERGE_AND_DELETE", false);
				// In a merge, a missing file is expected and is only recorded as not found, with
				// no error broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
						return;
					}
					sendError();
					loadingFilename = "";
				}
			} else if ("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// ignore errors in this case
				} else {
					if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
						return;
					}
					sendError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that were recorded in a non-current cache
	 * file. A pending URL releases its pending entry and download count here, the same way
	 * FileDownloaderReceiver does for current downloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				final String path = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					// The DOWNLOADED broadcast goes out even when the URL was not pending here, so
					// listeners still learn of the finished file.
					broadcastDownloaded(key, path);
				}
			} else if ("com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Sends the app-wide ERROR broadcast with a message. The filename or URL goes in the FILE
	 * extra.
	 */
	void broadcastError(String filename, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILE", filename);
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this service, so clients call its public
		// methods directly.
		return new LocalBinder<>(this);
	}

	/**
	 * Sets up notifications, makes sure a usable map has the status callback, and registers the
	 * four local receivers. Each receiver is guarded by a null check, so a receiver that is
	 * already set is not registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. This one is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// create the audioCacheMap
		if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
			audioCacheMap = new AudioCacheMap(deleteListener);
		}
		// Without this callback, status changes would not update lastChangeTime, so saveIfChanged
		// would never save.
		audioCacheMap.statusCallback = statusCallback;

		if (downloaderReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.DOWNLOADED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.DOWNLOADING");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.PROGRESS");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.CANCELLED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.ERROR");
			// Every broadcast sent here adds CATEGORY_DEFAULT, and each filter declares it too so
			// those intents match.
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, localFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.SAVED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.CANCELLED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.AudioCacheSaver.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, localFilter);
				// Resetting the in-flight name when the receiver is registered means no earlier
				// save blocks saveFile.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.LOADED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.CANCELLED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.AudioCacheLoader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, localFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.SAVED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.CANCELLED");
			localFilter.addAction("com.prirovex.laguperpisahansekolah.AudioCacheUpdater.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, localFilter);
			}
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message.
	 */
	void sendError() {
		sendError("");
	}
	private void sendError(String file) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILE", file);
		broadcastManager.sendBroadcast(errorIntent);
	}
	/**
	 * The builder is created once and then reused. Callers change its content text and progress
	 * before each build, so each notification shows the values set by the last caller.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Receivers are unregistered before the final save. Because savingFilename is cleared first,
	 * that save is not blocked by a save that was still in flight.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();

		if (audioCacheMap != null) {
			// The map is detached from this service's callbacks, so a map that stays in the static
			// registry does not call back into a destroyed service.
			audioCacheMap.statusCallback = null;
			audioCacheMap.deleteListener = null;
		}
		audioCacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Sends each intent action to save, load, download or delete. SET_ITEM and any unknown action
	 * do nothing. START_NOT_STICKY means the system does not restart the service on its own after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.prirovex.laguperpisahansekolah.AudioCache.action.SAVE_CACHE")) {
			String theFileName = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the current cache file.
			if ((theFileName == null || theFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				theFileName = currentFilename;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only if hasChanged() is true. Otherwise
			// the map is always saved.
			if (!onlyIfChanged || hasChanged()) {
				saveCache(theFileName);
			}
		} else if (action.equals("com.prirovex.laguperpisahansekolah.AudioCache.action.LOAD_CACHE")) {
			String theFileName = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME");
			if ((theFileName == null || theFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				theFileName = currentFilename;
			}
			loadCache(theFileName);
		} else if (!action.equals("com.prirovex.laguperpisahansekolah.AudioCache.action.SET_ITEM")) {
			if (action.equals("com.prirovex.laguperpisahansekolah.AudioCache.action.DOWNLOAD")) {
				final String downloadUrl = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY", false);
				final PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY_INTENT");
				download(downloadUrl, overwrite, autoplay, autoplayIntent);
			} else if (action.equals("com.prirovex.laguperpisahansekolah.AudioCache.action.DELETE")) {
				final String downloadUrl = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
				delete(downloadUrl);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Saves the current map under the given name, subject to saveFile's guards.
	 */
	void saveCache(String filename) {
		saveFile(filename, this.audioCacheMap);
	}
	/**
	 * Starts AudioCacheLoader for a file. A null or empty name, or a repeat of the load in
	 * progress, is ignored. A load that starts also removes that file from the queue.
	 */
	void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
			return;
		}
		// start the AudioCacheLoader service for the given file
		Intent loadCacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loadCacheIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", filename);
		// Recorded before the service starts, so the loader's reply matches and duplicate requests
		// are refused.
		this.loadingFilename = filename;
		startService(loadCacheIntent);

		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}
	/**
	 * These setters pass calls through to the current map and do nothing after onDestroy has
	 * cleared it.
	 */
	public void setSecondsLeft(String downloadUrl, int secondsLeft) {
		if (this.audioCacheMap != null) {
			this.audioCacheMap.setSecondsLeft(downloadUrl, secondsLeft);
		}
	}
	public void setStatus(String downloadUrl, CacheItemStatus status) {
		if (this.audioCacheMap != null) {
			this.audioCacheMap.setStatus(downloadUrl, status);
		}
	}
	public void setPosition(String downloadUrl, int position) {
		if (this.audioCacheMap != null) {
			this.audioCacheMap.setPosition(downloadUrl, position);
		}
	}
	/**
	 * Joins the map's storage directory with the given name, for example directory plus "x.mp3".
	 */
	String getCachedFilePath(String fileName) {
		return new File(AudioCacheMap.getDirectory(), fileName).getPath();
	}
	public boolean download(String downloadUrl) {
		return download(downloadUrl, false, false, null);
	}
	/**
	 * Removes a downloaded file and marks its item READY and not downloaded. It returns false when
	 * there is no map, the URL is empty, ConnectivityUtil.isConnected() is false, or the item is
	 * not marked downloaded. Otherwise it returns true.
	 */
	public boolean delete(String downloadUrl) {
		if (this.audioCacheMap != null && downloadUrl != null && downloadUrl.length() > 0) {
			if (ConnectivityUtil.isConnected()) {
				boolean isDownloaded = this.audioCacheMap.isDownloaded(downloadUrl);
				if (isDownloaded) {
					final String path = this.audioCacheMap.getPath(downloadUrl);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// For an existing file, the flags change and DELETED is broadcast only
							// after the background delete succeeds. A failure leaves the item as
							// it was and broadcasts ERROR.
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
								@Override
								public void onFinished(boolean deleted) {
									if (!deleted) {
										broadcastError(downloadUrl, getString(R.string.unable_to_delete_file, path));
									} else {
										audioCacheMap.setDownloaded(downloadUrl, false);
										audioCacheMap.setStatus(downloadUrl, CacheItemStatus.READY);
										broadcastDeleted(downloadUrl, path);
									}
								}
							});
							deleteTask.execute(path);
							return true;
						}
						// If the recorded file is already gone, the flags are reset right away and
						// no DELETED broadcast is sent.
						this.audioCacheMap.setDownloaded(downloadUrl, false);
						this.audioCacheMap.setStatus(downloadUrl, CacheItemStatus.READY);
					}
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Makes filename the current cache. If no map is registered under that name, an empty map is
	 * registered and a disk load is started. Otherwise the registered map is adopted and, when
	 * unloadPrevious is true, the previous map's entries are merged into it.
	 */
	void setCurrentFile(String filename, boolean unloadPrevious) {
		AudioCacheMap map = getMap(filename);
		if (map == null) {
			// create a new empty cache
			this.audioCacheMap = new AudioCacheMap(deleteListener);
			this.audioCacheMap.statusCallback = statusCallback;
			registerMap(filename, this.audioCacheMap);
			// load cache from disk
			loadCache(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusCallback = statusCallback;
			if (unloadPrevious && this.audioCacheMap != null && map != this.audioCacheMap) {
				map.mergeFrom(audioCacheMap);
			}
			this.audioCacheMap = map;
		}
		// currentFilename changes only after the map is in place, so new downloads are tagged with
		// the file whose map is now current.
		this.currentFilename = filename;
	}
	/**
	 * After onDestroy the map is null, and an empty CacheItem is returned instead of null.
	 */
	public CacheItem getItem(String downloadUrl) {
		if (this.audioCacheMap != null) {
			return this.audioCacheMap.getItem(downloadUrl);
		}
		return CacheItem.empty();
	}
	public boolean isDownloaded(String downloadUrl) {
		if (this.audioCacheMap != null) {
			return this.audioCacheMap.isDownloaded(downloadUrl);
		}
		return false;
	}
	/**
	 * The set is created on first use, matching the rule that a null pendingDownloads means
	 * nothing is pending.
	 */
	private void addPending(String downloadUrl) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(downloadUrl);
	}
	boolean isPending(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	/**
	 * Starts a download or confirms it is cached. It returns true if the URL is already pending,
	 * if the file is already present, or once FileDownloader has been started. It returns false
	 * for a missing map or empty URL, or when there is no connection.
	 */
	public boolean download(String downloadUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(downloadUrl)) return true;

		if (this.audioCacheMap == null || downloadUrl == null || downloadUrl.length() <= 0) {
			return false;
		}
		// Unless overwrite is set, a downloaded item whose file still exists only becomes READY
		// and is announced with ALREADY_IN_CACHE, without any network use. If the file is gone, a
		// new download starts.
		if (!overwrite && this.audioCacheMap.isDownloaded(downloadUrl)) {
			final String path = this.audioCacheMap.getPath(downloadUrl);
			File file = new File(path);
			if (file.exists()) {
				this.audioCacheMap.setStatus(downloadUrl, CacheItemStatus.READY);
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.ALREADY_IN_CACHE");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI", downloadUrl);
				downloadedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH", path);
				this.broadcastManager.sendBroadcast(downloadedIntent);
				return true;
			}
		}
		if (!ConnectivityUtil.isConnected()) {
			return false;
		}

		Notification notification = getNotificationBuilder().setContentText("")
				.build();
		// The count goes up before startForeground. Each later reply for this URL brings it back
		// down, and the foreground notification is removed at zero.
		activeDownloads++;
		startForeground(NOTIFICATION_ID, notification);

		this.audioCacheMap.setStatus(downloadUrl, CacheItemStatus.QUEUED);

		// The storage directory is created before the target path is built and stored in the map,
		// so the downloader can write to it.
		File destPath = new File(this.audioCacheMap.getDirectory());
		destPath.mkdirs();
		// get the path of the download target for this file
		String destFile = this.audioCacheMap.buildPath(downloadUrl);
		this.audioCacheMap.setPath(downloadUrl, destFile);
		// start the FileDownloader service for this item
		Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
		downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI", downloadUrl);
		downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH", this.audioCacheMap.getPath(downloadUrl));
		downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY", autoplay);
		// The current cache filename is tagged on the download, and the receivers use it to tell
		// current replies from replies that belong to another file.
		downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
		downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader is always started with OVERWRITE false, whatever value this method
		// received.
		downloadIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.OVERWRITE", false);
		// Responses of type text/html are listed as unacceptable, so an HTML page is not stored as
		// audio.
		ArrayList<String> invalidTypes = new ArrayList<>();
		invalidTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.prirovex.laguperpisahansekolah.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
		startService(downloadIntent);
		// The URL is marked pending only after the service is started, and from then on repeated
		// calls return early.
		addPending(downloadUrl);
		return true;
	}
	void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	void broadcastCancelled(String filename) {
		Intent cancelIntent = new Intent();
		cancelIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.CANCELLED");
		cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelIntent);
	}
	/**
	 * Announces a finished download with its source URL and local path. Downloader and updater
	 * replies both use it.
	 */
	void broadcastDownloaded(String downloadUrl, String path) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI", downloadUrl);
		downloadedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(downloadedIntent);
	}
	void broadcastDeleted(String downloadUrl, String path) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI", downloadUrl);
		deletedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(deletedIntent);
	}
	void broadcastLoaded(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.prirovex.laguperpisahansekolah.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.prirovex.laguperpisahansekolah.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}
	public boolean hasItem(String downloadUrl) {
		if (this.audioCacheMap != null) {
			return this.audioCacheMap.hasItem(downloadUrl);
		}
		return false;
	}
	/**
	 * Example: a status change at 1500 ms after a save at 1200 ms gives 1500 > 1200, so the map is
	 * dirty. A save at 1600 ms makes it clean again.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}
	public void setDownloaded(String downloadUrl, boolean downloaded) {
		if (this.audioCacheMap != null) {
			this.audioCacheMap.setDownloaded(downloadUrl, downloaded);
		}
	}
	/**
	 * Returns an empty string instead of null after onDestroy has cleared the map.
	 */
	public String getPath(String downloadUrl) {
		if (this.audioCacheMap != null) {
			return this.audioCacheMap.getPath(downloadUrl);
		}
		return "";
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
