/*
 * Tracks cached audio files, keyed by source URI, in an AudioCacheMap and coordinates the helper
 * services that download, save, load and update them. Requests arrive as intents through
 * onStartCommand or as direct calls from bound clients. Work goes to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through intents, and their results come
 * back as local broadcasts handled by four inner receivers registered in onCreate. The current map
 * and its file name are shared state that switchFile swaps, and a static registry holds maps by
 * file name. Status changes stamp lastChangeTime, which isDirty compares with lastSaveTime, and a
 * download counter keeps the service in the foreground until the last download ends.
 */
package com.quavero.ringtoneherovoiceml.savagee;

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

import com.quavero.ringtoneherovoiceml.savagee.AudioCacheMap.DeleteCallback;
import com.quavero.ringtoneherovoiceml.savagee.CacheItem.CacheState;
import com.quavero.ringtoneherovoiceml.savagee.FileDeleteTask.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service driven by action intents and as a bound service whose clients
 * call the public methods below on the main thread.
 */
public class AudioCacheService extends Service implements CacheConnectionHandle {
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaver ignores a
     * second request for the same name until a saver result broadcast clears this field.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose plain load is in flight, or "". loadCache skips a repeat
     * request for this name, and the loader receiver clears the field on each outcome it accepts.
     */
    private String loadingFileName;
    /**
     * File that the active map belongs to. It stays "" until switchFile first runs. Downloads are
     * tagged with it so the downloader receiver can tell results for this map from results for
     * other files.
     */
    private String currentFileName = "";
    /**
     * File to load once the save in flight ends. The saver receiver loads it and clears it, and
     * loadCache clears it when that name is loaded directly.
     */
    private String nextFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional extra listener that receives each status change after it has been broadcast.
     */
    private StatusListener callback;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates edit the one ongoing download notification
     * instead of posting new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that enqueueDownload handed to the downloader. It is decremented when a
     * download finishes, is cancelled or fails, is clamped at 0, and stopForeground runs when it
     * reaches 0.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last status change or merge. Compared against lastSaveTime to decide
     * whether there is anything to persist.
     */
    private long lastChangeTime;
    /**
     * Wall-clock time at which the last SAVED broadcast for savingFileName arrived.
     */
    private long lastSaveTime;
    /**
     * URIs handed to the downloader or reported as downloading. Each removal sets the field back
     * to null once the set is empty, so every reader must check for null first.
     */
    private Set<String> pendingDownloads;

	/**
	 * Stores a map under a file name, or removes the entry when cache is null. An empty or null
	 * name is ignored. The concurrent map is created on first use.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;
		if (cache != null)
			cacheMaps.put(filename, cache);
		else
			cacheMaps.remove(filename);
	}

	/**
	 * Returns null for an empty name or before anything has been registered, so callers treat null
	 * as meaning no map is known.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0)
			return null;
		if (cacheMaps == null)
			return null;
		return cacheMaps.get(filename);
	}

	/**
	 * Writes "notfound_" plus the file name as true into this service's private preferences. For
	 * example, "a.cache" is stored under the key "notfound_a.cache". loadAndMerge reads that key
	 * to skip the file from then on. apply() writes in the background and does not block.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SERIVCE_CLASSNAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean(PREFS_NOT_FOUND_KEY_PREFIX + filename, true);
		editor.apply();
	}

	/**
	 * Given to every map this service creates or adopts. It turns each deletion result into a
	 * DELETED broadcast or an error broadcast whose message names the path.
	 */
	private DeleteCallback deleteCallback = new DeleteCallback() {
		@Override
		public void onDelete(String fromuri, String path, boolean deleted) {
			if(deleted)
				broadcastDeleted(fromuri, path);
			else
				broadcastErrorMessage(fromuri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created with the instance, before onCreate. onCreate replaces it only when it is null or the
	 * EMPTY marker map.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

	/**
	 * Starts a save under currentFileName only when something has changed since the last confirmed
	 * save. startSaver ignores an empty name, so nothing is saved before a current file is set.
	 */
	private void persistIfChanged() {
		if(isDirty()) {
			long now = System.currentTimeMillis();
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Sets up everything the service needs before any command arrives. Each receiver is registered
	 * only when its field is still null, so it is never registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Android 8 and later require a channel before the foreground download notification can be
		// posted. The channel is quiet: low importance, hidden on the lock screen, and with no
		// badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteCallback);
		// With the listener attached, every status update on the map stamps lastChangeTime and
		// goes out as a STATUS_CHANGE broadcast.
		cache.statusListener = statusListener;
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so helper results that arrive later no longer reach this
	 * instance. The save started by persistIfChanged still runs, but its result broadcast is not
	 * received here.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		persistIfChanged();
		// The map may still be held in the static registry, so its callbacks are detached to stop
		// it calling back into the destroyed service.
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only cause the service to start. The
	 * other actions map onto the same methods that bound clients call.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no file-name extra, the command falls back to the current file. When both are
			// empty, startSaver or loadCache ignore the request.
			if (filename == null || filename.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					filename = currentFileName;
			// Saves unless ONLY_IF_CHANGED is set and nothing is dirty. For example, with the
			// extra true, lastChangeTime 1000 and lastSaveTime 2000, the save is skipped.
			if (intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) == false || isDirty() ) {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					filename = currentFileName;
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			enqueueDownload(fromuri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromuri);
		}
		// Not sticky: if the process is killed, the system does not recreate the service unless
		// start intents are still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; //pass this onRebind()
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance, so clients call its
		// public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		//the user swiped this application away
	}

	/**
	 * Also used as the name of the preferences file that holds the not-found flags.
	 */
	public static final String AUDIO_CACHE_SERIVCE_CLASSNAME = "AudioCacheService";
	public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	private static final String PREFS_NOT_FOUND_KEY_PREFIX = "notfound_";
	/**
	 * Static registry of maps by cache file name. It is shared by every instance of the service
	 * and created lazily by registerCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * filename must not be null. Setting the same name again does nothing. The first file ever set
	 * is switched to with merging, so items tracked before any file was set join the map for that
	 * file. Otherwise the old map is registered and saved under its own name, and the switch
	 * happens without merging. For example, "a" to "b" saves "a" and then switches to "b".
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFileName))
					return;
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchFile(filename, true);
					return;
				}
				registerCache(currentFileName, cache);
				saveCache(currentFileName);
			}
			switchFile(filename, false);
		}
	}

	/**
	 * Asks the loader to load another cache file in merge-and-delete mode. Files that are already
	 * flagged as not found, and the current file, are skipped. The loader receiver then merges the
	 * current map into the loaded one, makes the result current, and deletes the source file.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean isFileNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_SERIVCE_CLASSNAME, Context.MODE_PRIVATE);
				if (prefs != null) {
					isFileNotFound = prefs.getBoolean(PREFS_NOT_FOUND_KEY_PREFIX + filename, false);
				}
			}
			if (isFileNotFound == false && filename.equals(currentFileName) == false) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * These delegates work with the map that is current at the moment of the call. Once onDestroy
	 * has cleared it, they return neutral values instead of touching it.
	 */
	public final void updateStatus(String fromuri, CacheState status) {
		if (cache != null)
			cache.updateStatus(fromuri, status);
	}

	public final void updateProgress(String fromuri, int progress) {
		if (cache != null)
			cache.updateProgress(fromuri, progress);
	}

	public final void setDownloaded(String fromuri, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(fromuri, downloaded);
	}

	/**
	 * When there is no map, returns CacheItem.empty() instead of null, so callers never need a
	 * null check.
	 */
	public final CacheItem getItem(String fromuri) {
		if (cache != null)
			return cache.getItem(fromuri);
		else
			return CacheItem.empty();
	}

	public final boolean isTracked(String fromuri) {
		if (cache != null)
			return cache.isTracked(fromuri);
		else
			return false;
	}

	public final boolean isInCache(String fromuri) {
		if (cache != null)
			return cache.isInCache(fromuri);
		else
			return false;
	}

	public final String getFilePath(String fromuri) {
		if (cache != null)
			return cache.getFilePath(fromuri);
		else
			return "";
	}

	/**
	 * Returns true once an item found in the cache has been handled. This covers an empty path and
	 * a file that is already gone, and it does not wait for the asynchronous delete to finish. It
	 * returns false when the URI is empty, when caching is not allowed, or when the item is not
	 * cached.
	 */
	public final boolean deleteCachedFile(String fromuri) {
		if (cache != null && fromuri != null && fromuri.length() > 0) {
			if (CacheSettings.isAllowed()) {
				if (cache.isInCache(fromuri)) {
					final String filename = fromuri;
					// The map is captured here so that the delete result updates the map that held
					// the item, even if the current map is switched before the task finishes.
					final AudioCacheMap map = cache;
					final String path = cache.getFilePath(fromuri);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// The delete runs on FileDeleteTask. On success the item goes back to
							// not downloaded and READY, and a DELETED broadcast is sent. On
							// failure, an error broadcast carries the path.
							new FileDeleteTask(new FileDeleteListener() {
								@Override
								public void onDeleted(boolean deleted) {
									if (deleted) {
										map.setDownloaded(filename, false);
										map.updateStatus(filename, CacheState.READY);
										broadcastDeleted(filename, path);
									} else {
										broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							// The file is already missing, so the item is only reset. No DELETED
							// broadcast is sent.
							cache.setDownloaded(filename, false);
							cache.updateStatus(filename, CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Convenience form with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadFile(String fromuri) {
		return enqueueDownload(fromuri, false, false, null);
	}

	/**
	 * The foreground notification and the counter increment come only with a download handed to
	 * the downloader, whose end brings the decrement. A URI already pending returns true without
	 * counting again.
	 */
	public final boolean enqueueDownload(String fromuri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already pending is not queued a second time.
		if (isPending(fromuri)) {
			return true;
		}
		if (cache != null) {
			if (fromuri != null && fromuri.length() > 0) {
				// When the map lists the item and its file exists, the download is skipped: the
				// item is set to READY and ALREADY_IN_CACHE is broadcast. If the map lists the
				// item but the file is missing, control falls through and the file is downloaded
				// again.
				if (overwrite == false && cache.isInCache(fromuri)) {
					String filepath = cache.getFilePath(fromuri);
					File file = new File(filepath);
					if (file.exists()) {
						cache.updateStatus(fromuri, CacheState.READY);
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, fromuri);
						intent.putExtra(EXTRA_TO_PATH, filepath);
						broadcastManager.sendBroadcast(intent);
						return true;
					}
				}
				// When caching is not allowed, nothing is queued and the method returns false.
				if (CacheSettings.isAllowed()) {
					cache.updateStatus(fromuri, CacheState.QUEUED);
					// The cache directory is created first, so the downloader has a place to write
					// the file.
					File dir = new File(cache.getCacheDir());
					dir.mkdirs();
					// The target path is stored in the map before the intent is built, and the
					// intent then reads the path back from the map.
					String filepath = cache.createFilePath(fromuri);
					cache.setPath(fromuri, filepath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromuri);
					intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromuri));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Tags the download with the current file name. Result broadcasts echo this
					// tag, so the receiver can tell whether a result belongs to the main map or
					// should be forwarded to the updater.
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					// The downloader always receives overwrite=false. The overwrite argument only
					// decides whether the existing-file shortcut above is skipped.
					intent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					// Responses typed text/html are listed as unacceptable for an audio download.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
					Notification notification = buildNotification()
												 .setContentText("")
												 .build();
					// Counter, foreground notification, downloader start and pending mark happen
					// together, so each download that ends later has a matching increment.
					activeDownloads += 1;
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					addPendingDownload(fromuri);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only sends a cancel request while the item is QUEUED or DOWNLOADING. The downloader's
	 * CANCELLED broadcast, handled below, updates the status and the counter.
	 */
	public final void cancelDownload(String fromuri) {
		if (cache != null && fromuri != null && fromuri.length() > 0) {
			CacheState state = cache.getState(fromuri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromuri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Both stamps start at 0, so nothing counts as dirty until the first status change. For
	 * example, a change at 5000 after a save confirmed at 4000 makes this true.
	 */
	private boolean isDirty() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Registers the map under the file name before starting the saver, and marks that name as in
	 * flight. ContextCompat starts the saver with startForegroundService on Android 8 and later,
	 * and with startService below that.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null) {
			if(filename.equals(savingFileName) == false) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Skips a repeat load for the name already loading. The LOADED broadcast is applied only if
	 * the name is still currentFileName by then.
	 */
	final void loadCache(String filename) {
		if(filename != null && filename.length() > 0) {
			if(filename.equals(loadingFileName) == false) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(nextFileName)) {
					nextFileName = "";
				}
			}
		}
	}

	/**
	 * Attached to every map this service owns. Each change updates lastChangeTime, which makes
	 * persistIfChanged and ONLY_IF_CHANGED saves act.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void updateStatus(String fromuri, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(fromuri, status);
			if(callback != null)
				callback.updateStatus(fromuri, status);
		}
	};

	/**
	 * Returns the shared builder. Callers set the content text, and optionally the progress,
	 * before each build, because the builder keeps the values from earlier calls.
	 */
	private NotificationCompat.Builder buildNotification() { 
		if(notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download) //setSmallIcon is required
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String fromuri) {
		if(pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(fromuri);
	}

	/**
	 * A null URI or a null set counts as not pending.
	 */
	final boolean isPending(String fromuri) {
		return (pendingDownloads != null && fromuri != null && pendingDownloads.contains(fromuri));
	}

	// Broadcasts
	LocalBroadcastManager broadcastManager;
	/**
	 * Local broadcasts this service sends to its own clients under the AudioCache prefix.
	 */
	private static final String BROADCAST_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.AudioCache.broadcast";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + ".STATUS_CHANGE";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + ".DELETED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String EXTRA_STATUS = "com.quavero.ringtoneherovoiceml.savagee.extra.STATUS";
	public static final String EXTRA_FILE = "com.quavero.ringtoneherovoiceml.savagee.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.quavero.ringtoneherovoiceml.savagee.extra.ERROR_MESSAGE";
    private static final String ACTION_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.AudioCache.action";
    public static final String ACTION_START = ACTION_PREFIX + ".START";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + ".SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + ".LOAD_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + ".SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + ".DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX + ".DELETE";
    public static final String EXTRA_FROM_URI = "com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.quavero.ringtoneherovoiceml.savagee.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.quavero.ringtoneherovoiceml.savagee.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.quavero.ringtoneherovoiceml.savagee.extra.ONLY_IF_CHANGED";
    /**
     * Extras exchanged with the helper services. Their strings must match the keys those services
     * read and write.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PROGRESS_BYTES = "com.quavero.ringtoneherovoiceml.savagee.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.quavero.ringtoneherovoiceml.savagee.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quavero.ringtoneherovoiceml.savagee.extra.MERGE_AND_DELETE";
    private static final String EXTRA_KEY = "com.quavero.ringtoneherovoiceml.savagee.extra.KEY";
    private static final String EXTRA_PATH = "com.quavero.ringtoneherovoiceml.savagee.extra.PATH";
    private static final String EXTRA_TIMESTAMP = "com.quavero.ringtoneherovoiceml.savagee.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.quavero.ringtoneherovoiceml.savagee.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quavero.ringtoneherovoiceml.savagee.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Generic error with an empty file value and no message extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastStatusChanged(String filename, CacheState status) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string.
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloading(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_DELETED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, fromUri);
	    intent.putExtra(EXTRA_TO_PATH, path);
	    broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromuri, String path) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_DOWNLOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, fromuri);
	    intent.putExtra(EXTRA_TO_PATH, path);
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles results from AudioCacheLoader. A plain load replaces the current map, while a
	 * merge-and-delete load folds another file into it. Only results for loadingFileName, or merge
	 * results, are acted on.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0)
					return;
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A plain load is applied only if the loaded file is still current. A load that
				// finishes after a switch to another file is ignored here.
				if (mergeAndDelete == false) {
					//For current filename, switch cache to saved cache
					if (filename.equals(currentFileName)) {
						// If the loader registered a different map under this name, the entries
						// gathered in memory while loading are merged into it, and it becomes
						// current.
						switchFile(filename, true);
						if (filename.equals(nextFileName))
							nextFileName = "";
						// The merged result counts as unsaved, so a later persistIfChanged writes
						// it out.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				} else {
					boolean loaded = false;
					if (filename != null && filename.length() > 0 && filename.equals(currentFileName) == false) {
						AudioCacheMap cacheMap = getCache(filename);
						if (cacheMap != null) {
							cacheMap.deleteCallback = deleteCallback;
							cacheMap.statusListener = statusListener;
							// The current map is merged into the loaded one, which then becomes
							// current and is registered under the current file name rather than
							// the loaded name.
							if (cacheMap != cache && cache != null)
								cacheMap.mergeFrom(cache);
							cache = cacheMap;
							registerCache(currentFileName, cache);
							// The merged source file in the app's private files directory is
							// deleted in the background, and the result is ignored. It is then
							// flagged as not found and dropped from the registry, so it is never
							// merged again.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteListener() {
									@Override
									public void onDeleted(boolean deleted) {
									}
								}).execute(path);
							}
							markNotFound(AudioCacheService.this, filename);
							loaded = true;
							if (filename != null && filename.length() > 0) {
								if (cacheMaps != null)
									cacheMaps.remove(filename);
							}
						}
					}
					if (loaded) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Merge failures are silent. Only a plain load of the name in flight reports an
				// error.
				if (mergeAndDelete) {
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * With no registered map, a new empty map becomes current at once, is registered, and a load
	 * is started; the LOADED broadcast later merges it into the loaded data. With a registered
	 * map, that map is rewired to this service and, when combineData is set, absorbs the old
	 * current map. For example, switchFile("b", false) with nothing registered loads "b" into a
	 * new map.
	 */
	private void switchFile(String filename, boolean combineData) {
		AudioCacheMap cacheMap = getCache(filename);
		if(cacheMap == null) {
			cache = new AudioCacheMap(deleteCallback);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			loadCache(filename);
		} else {
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = statusListener;
			if(combineData && cache != null && cacheMap != cache) {
				cacheMap.mergeFrom(cache);
			}
			cache = cacheMap;
		}
		// Set last, so loadCache above runs while currentFileName still names the old file.
		currentFileName = filename;
	}

	/**
	 * Handles results from AudioCacheSaver for savingFileName only. Every outcome frees the save
	 * slot and starts a queued next load, and only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// Because the save time is now later than the last change, isDirty stays false
					// until the next status change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from FileDownloader. A result counts when its tag names the current file, or
	 * when the current map already tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean mainCache = (filename != null && filename.equals(currentFileName));
			if ("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainCache || cache.isTracked(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.updateStatus(fromUri, CacheState.DOWNLOADING);
						// Recording the URI as pending keeps enqueueDownload from queuing it again
						// while the download runs.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// The action strings are distinct, so only one branch of this chain matches a given
			// broadcast.
			if ("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainCache || cache.isTracked(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setDownloaded(fromUri, true);
						cache.updateStatus(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								// A cancelled PendingIntent is ignored, and the download still
								// completes normally.
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URI is removed from the pending set, because that
						// removal changes what isPending returns.
						boolean fromQueue = (mainCache || isPending(fromUri));
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if(fromQueue) {
							activeDownloads -= 1;
							// Clamped at 0. When the last download ends, pending changes are saved
							// and the foreground state is dropped, along with its notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								persistIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads for another cache file are recorded by the updater service
					if (mainCache == false) {
						// The original extras are forwarded, plus the file name, key and path, to
						// AudioCacheUpdater. This needs a non-empty file name, URI and path.
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.isEmpty() == false) {
							if (fromUri != null && fromUri.isEmpty() == false) {
								if (toPath != null && toPath.isEmpty() == false) {
									Intent updateIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										updateIntent.putExtras(intent.getExtras());
									updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
									updateIntent.putExtra(EXTRA_KEY, fromUri);
									updateIntent.putExtra(EXTRA_PATH, toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainCache || cache.isTracked(fromUri)) {
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Shows only the part after the last '/' or, when there is none, after the
						// last '\'. For example, "/data/x/song.mp3" shows "song.mp3".
						String filepart = "";
						if (path != null) {
							filepart = path;
							int hpos = filepart.lastIndexOf('/');
							if (hpos < 0)
								hpos = filepart.lastIndexOf('\\');
							if (hpos >= 0)
								filepart = filepart.substring(hpos + 1);
						}
						Notification notification = buildNotification()
															.setContentText(filepart)
															.setProgress((int) total, (int) progress, false)
															.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainCache || cache.isTracked(fromUri)) {
						cache.updateStatus(fromUri, CacheState.CANCELLED);
						// The check comes before the removal, so only a queued or main-cache
						// download lowers the counter.
						if (mainCache || isPending(fromUri)) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								persistIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainCache || cache.isTracked(fromUri)) {
						cache.updateStatus(fromUri, CacheState.ERROR);
						String errormsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A non-empty message is sent with the URI as its file value. Otherwise
						// the generic error is sent.
						if(errormsg != null && errormsg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errormsg);
							errorIntent.putExtra(EXTRA_FILE, fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						boolean fromQueue = (mainCache || isPending(fromUri));
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						if(fromQueue) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								persistIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belong to another cache file. Only URIs
	 * still pending here lower the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri == null || fromUri.length() <= 0)
					return;
				String path = intent.getStringExtra(EXTRA_PATH);
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				// The autoplay extras arrive here because the downloader receiver copied the
				// original extras into the updater intent.
				if(autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if(autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				if(isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, path);
					activeDownloads -= 1;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						persistIfChanged();
						stopForeground(true);
					}
				} else {
					// A URI that is not pending still gets a DOWNLOADED broadcast, but the counter
					// is left unchanged.
					broadcastDownloaded(fromUri, path);
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					// For a cancelled or failed update, only a pending URI is cleared and counted.
					// No broadcast is sent.
					if (isPending(fromUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	};

}
