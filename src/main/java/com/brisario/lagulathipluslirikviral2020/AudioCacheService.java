/*
 * Runs an Android service, used both bound and started, that holds the active audio cache map and
 * queues downloads into it through FileDownloader. It saves and loads cache files through the
 * AudioCacheSaver and AudioCacheLoader services, and shares cache maps by file name through a
 * static registry so other code can look up the map being saved or loaded. Outcomes arrive as
 * local broadcasts at four inner receivers, which update item states, the pending-download set and
 * the foreground download count, then rebroadcast AudioCache events to the app. Item changes stamp
 * lastChangeTime and finished saves stamp lastSaveTime, and comparing the two decides whether a
 * save is due.
 */
package com.brisario.lagulathipluslirikviral2020;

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

import com.brisario.lagulathipluslirikviral2020.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController mostly by delegating to currentCache; when no map is set, as
 * after onDestroy, the delegates return "", false or CacheItem.empty() instead of calling it.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	// AudioCacheUpdater action types
	protected final static String UPDATE_SET_DOWNLOADED = "com.example.lagulathipluslirikviral2020.AudioCacheUpdater.action.SET_DOWNLOADED";

	// AudioCacheUpdater broadcast events
	protected final static String EVT_BROADCAST_SAVED = "com.example.lagulathipluslirikviral2020.AudioCacheUpdater.broadcast.SAVED";
	/**
	 * Together with EVT_BROADCAST_SAVED, these are the three actions AudioCacheUpdaterReceiver is
	 * registered for in onCreate.
	 */
	protected final static String EVT_BROADCAST_CANCELLED = "com.example.lagulathipluslirikviral2020.AudioCacheUpdater.broadcast.CANCELLED";
	protected final static String EVT_BROADCAST_ERROR = "com.example.lagulathipluslirikviral2020.AudioCacheUpdater.broadcast.ERROR";

	// extras
	protected final static String EXTRA_KEY = "com.example.lagulathipluslirikviral2020.extra.KEY";

	/**
	 * Capacity passed to every AudioCacheMap this service creates; getDefaultCacheSize returns the
	 * same value.
	 */
	protected static final int DEFAULT_CAPACITY = 1024;

	/**
	 * Static, so it outlives any one service instance; created lazily by registerCache and keyed
	 * by cache file name, with ConcurrentHashMap allowing lookups from other threads.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * savingFileName and loadingFileName hold the name of the save or load in flight, or "" when
	 * idle; they stop duplicate starts and filter out result broadcasts for other files.
	 */
	private String currentCacheName = "", queuedCacheName = "", savingFileName, loadingFileName;

	LocalBroadcastManager broadcastManager;
	/**
	 * Millisecond timestamps; a change is unsaved while lastChangeTime is later than lastSaveTime,
	 * so both starting at 0 means nothing is due.
	 */
	private long lastChangeTime, lastSaveTime;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Source URIs whose download this service started or saw begin; kept null instead of empty so
	 * isPendingDownload can short-circuit.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads holding the foreground notification; decrementActiveDownloads clamps it
	 * at 0 and drops the foreground state when it gets there.
	 */
	private int activeDownloadCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheController.StatusListener statusListener;

	/**
	 * Turns removals reported by an AudioCacheMap into a DELETED broadcast, or into an ERROR
	 * broadcast with the file path when the file could not be deleted.
	 */
	private AudioCacheMap.EntryRemovalListener entryRemovalListener = 
		new AudioCacheMap.EntryRemovalListener() {
		@Override
		public final void onEntryRemoved(String key, String filePath, boolean deleteSuccess) {
			if (deleteSuccess) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Built at field initialization with only the removal listener; onCreate attaches
	 * itemStatusListener before the map is used.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, entryRemovalListener);

	/**
	 * Attached to every map that becomes current, so every item state change reaches the app as a
	 * STATUS_CHANGE broadcast carrying the state name and the key.
	 */
	private AudioCacheController.StatusListener itemStatusListener = 
		new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItemState state) {
			// Stamping the time here is what makes hasUnsavedChanges true after any item change,
			// which later lets saveIfChanged start a save.
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.STATUS", state.name());
			statusIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILE", key);
			broadcastManager.sendBroadcast(statusIntent);
			if (statusListener!=null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	};

	static int getDefaultCacheSize() {
		return DEFAULT_CAPACITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder around this service on each bind; clients call the
		// AudioCacheController methods through it.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; the id "audio_cache" must match the one
		// getNotificationBuilder uses. Low importance and no lights, vibration or badge keep the
		// download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new 
				NotificationChannel("audio_cache", 
						    channelName, 
						    NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the shared EMPTY map, so item calls never write into that
		// shared instance.
		if (currentCache==null || currentCache==AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(DEFAULT_CAPACITY, entryRemovalListener);
		}
		// The initial map has no status listener until this point, so changes made before onCreate
		// send no broadcast and leave lastChangeTime unset.
		currentCache.onStatusListener = itemStatusListener;

		// Each receiver is registered only once, and only with LocalBroadcastManager, so only
		// broadcasts from inside this app process reach it; onDestroy unregisters all four.
		if (downloaderReceiver==null) {
			IntentFilter updateFilter = new IntentFilter("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.DOWNLOADED");
			updateFilter.addAction("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.DOWNLOADING");
			updateFilter.addAction("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.PROGRESS");
			updateFilter.addAction("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.CANCELLED");
			updateFilter.addAction("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver!=null) {
				broadcastManager.registerReceiver(
					downloaderReceiver, updateFilter);
			}
		}

		if (saverReceiver==null) {
			IntentFilter saveFilter = 
			new IntentFilter("com.example.lagulathipluslirikviral2020.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.example.lagulathipluslirikviral2020.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.example.lagulathipluslirikviral2020.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				broadcastManager.registerReceiver(
					saverReceiver, saveFilter);
				// Starts with no save in flight, so the first startSaver call is not taken for a
				// duplicate.
				savingFileName = "";
			}
		}

		if (loaderReceiver==null) {
			IntentFilter loadFilter = 
			new IntentFilter("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				broadcastManager.registerReceiver(
					loaderReceiver, loadFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver==null) {
			IntentFilter updateFilter = new IntentFilter(EVT_BROADCAST_SAVED);
			updateFilter.addAction(EVT_BROADCAST_CANCELLED);
			updateFilter.addAction(EVT_BROADCAST_ERROR);
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null) {
				broadcastManager.registerReceiver(
					updaterReceiver, updateFilter);
			}
		}
	}

	/**
	 * Handles a finished merge-load: merges the current map's entries into the map loaded from
	 * mergeFile, keeps the result as current under the current name, then deletes mergeFile's file
	 * and its registry entry. It returns false when mergeFile is empty, is the current cache, or
	 * has no registered map.
	 */
	private boolean mergeAndDelete(String mergeFile) { 
		if (mergeFile==null || mergeFile.length()<=0 || mergeFile.equals(currentCacheName)) {
			return false;
		}
		AudioCacheMap mergeCache = AudioCacheService.getCache(mergeFile);
		if (mergeCache!=null) {
			mergeCache.onRemovalListener = entryRemovalListener;
			mergeCache.onStatusListener = itemStatusListener;
			// The merge runs into the loaded map, so the loaded map is the object kept from here
			// on.
			if (mergeCache!=currentCache && currentCache!=null) {
				mergeCache.mergeFrom(currentCache);
			}
			currentCache = mergeCache;
			// Registered under currentCacheName, not mergeFile, so later saves write the merged
			// contents to the current cache's file.
			AudioCacheService.registerCache(currentCacheName, currentCache);
			File cacheFile = getFileStreamPath(mergeFile);
			final String cachePath = cacheFile.getAbsolutePath();
			// The file under the app's private files directory is deleted off the calling thread;
			// the result is not acted on.
			if (cacheFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onResult(boolean success) {
					}
				}).execute(cachePath);
			}
			// Flagging the name stops loadAndMergeCache from starting another merge of the same
			// file later.
			markNotFound(AudioCacheService.this, mergeFile);
			if (mergeFile!=null && mergeFile.length()>0 && cacheRegistry!=null) {
				cacheRegistry.remove(mergeFile);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Registers a map under a file name; an empty name is ignored and a null map removes that
	 * name's entry.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName==null || fileName.length()<=0) return;
		if (cacheRegistry==null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry!=null) {
			if (cache!=null) {
				cacheRegistry.put(fileName, cache);
			}  else {
				cacheRegistry.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, before the first registerCache, or when no map is registered
	 * under that name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName==null || fileName.length()<=0 || cacheRegistry==null) return null;
		return cacheRegistry.get(fileName);
	}

	/**
	 * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences.
	 * A name "x.dat" gives key "notfound_x.dat".
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName==null || fileName.length()<=0) return;

		SharedPreferences settings = 
			context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
	    if (settings!=null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor!=null) {
	    		editor.putBoolean("notfound_"+fileName, true);
	        	editor.apply();
	    	}
	    }
	}

	/**
	 * Starts AudioCacheSaver for one cache. The map is registered first so it can be found by name
	 * through getCache, and savingFileName is set before the start so a second request for the
	 * same name returns early until a SAVED, CANCELLED or ERROR broadcast clears it.
	 */
	private void startSaver(String cacheName, AudioCacheMap cache) {
		if (cacheName==null || cacheName.length()<=0 || cache==null) return;
		if (cacheName.equals(savingFileName)) return;
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCache(cacheName, cache);
		saveIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME", cacheName);
		savingFileName = cacheName;
		// Started as a foreground service through ContextCompat, which uses startForegroundService
		// on Android O and later and startService below that.
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Makes the named cache current. With no registered map, a fresh empty map becomes current
	 * under that name and a load is started; when the loader's LOADED broadcast arrives, this
	 * method runs again with merging on and picks up the registered map.
	 */
	private void setCurrentCache(String cacheName, boolean mergeExisting) {
		AudioCacheMap cache = AudioCacheService.getCache(cacheName);
		if (cache==null) {
			currentCache = new AudioCacheMap(DEFAULT_CAPACITY, entryRemovalListener);
			currentCache.onStatusListener = itemStatusListener;
			AudioCacheService.registerCache(cacheName, currentCache);
			startLoader(cacheName);
		} else {
			cache.onRemovalListener = entryRemovalListener;
			cache.onStatusListener = itemStatusListener;
			// Carries items of the outgoing map into the incoming one only when the caller asks
			// and the two are distinct objects.
			if (mergeExisting && currentCache!=null && cache!=currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentCacheName = cacheName;
	}

	/**
	 * Called when the last active download ends and from onDestroy, so item changes reach disk
	 * without a save per item.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentCacheName, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.ALREADY_IN_CACHE");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI", from);
		doneIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(doneIntent);
	}

	/**
	 * Example: a change at 1000 ms and a save at 1500 ms gives false; a further change at 2000 ms
	 * gives true again.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSaveTime;
	}

	/**
	 * Built once and reused, so the content text and progress bar set by one PROGRESS event remain
	 * on the builder until something overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
						"audio_cache")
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
	 * Sets the set back to null once the last URI leaves it.
	 */
	private void removePending(String fromUri) {
		if (pendingDownloads!=null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Called once for each download that ends or was never started; reaching 0 triggers a save of
	 * pending changes and removes the foreground notification, because stopForeground(true) also
	 * removes it.
	 */
	private void decrementActiveDownloads() {
		activeDownloadCount--;
		if (activeDownloadCount<=0) {
			activeDownloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Every queued download calls startForeground with the same notification id, so a single
	 * notification is shown no matter how many downloads are active.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Keeps the part after the last separator: "/music/a/song.mp3" gives "song.mp3" and
	 * "C:\a\b.mp3" gives "b.mp3". Backslashes are tried only when there is no forward slash, and a
	 * path with neither comes back unchanged.
	 */
	private static String getFileNameFromPath(String path) {
		if (path==null) return "";
		int forwardSlash = path.lastIndexOf('/');
		if (forwardSlash<0) {
			forwardSlash = path.lastIndexOf('\\');
		}
		if (forwardSlash>=0) {
			path = path.substring(forwardSlash+1);
		}
		return path;
	}

	/**
	 * An empty name or the current name changes nothing.
	 */
	@Override
	public final void selectCache(String filename) {
		if (filename.length()<=0) return;
		if (currentCache==null) {
			setCurrentCache(filename, false);
			return;
		}
		if (filename.equals(currentCacheName)) {
			return;
		}
		// With no name yet, the unnamed map's items are merged into the selected cache so entries
		// recorded before any selection survive.
		if (currentCacheName==null || currentCacheName.length()<=0) {
			setCurrentCache(filename, true);
		} else {
			// The outgoing cache is registered and saved under its own name before switching, and
			// the new cache is taken without merging.
			AudioCacheService.registerCache(currentCacheName, currentCache);
			saveCache(currentCacheName);
			setCurrentCache(filename, false);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.DOWNLOADED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI", fromUri);
		doneIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(doneIntent);
	}
	
	/**
	 * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set;
	 * AudioCacheLoaderReceiver then folds it into the current cache. Names flagged "notfound_" by
	 * markNotFound, and the current cache name, are skipped.
	 */
	public final void loadAndMergeCache(String filename) {
		if (filename.length()<=0) return;
		boolean notFound = false;
		SharedPreferences settings = 
			getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (settings!=null) {
			notFound = 
				settings.getBoolean("notfound_"+filename, false);
		}
		if (!notFound && !filename.equals(currentCacheName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME", filename);
			loaderIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	@Override
	public final void setItemState(String key, CacheItemState state) {
		if (currentCache!=null) {
			currentCache.setItemState(key, state);
		}
	}

	@Override
	public final void setItemSize(String key, int size) {
		if (currentCache!=null) {
			currentCache.setItemSize(key, size);
		}
	}

	@Override
	public final void updateItem(String key, int size, CacheItemState state) {
		if (currentCache!=null) {
			currentCache.updateItem(key, size, state);
		}
	}

	@Override
	public final String getCacheDirectory() {
		if (currentCache!=null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	@Override
	public final void setItemAvailable(String key, boolean available) {
		if (currentCache!=null) {
			currentCache.setItemAvailable(key, available);
		}
	}

	/**
	 * Always saves currentCache; the key only chooses the file name it is saved under.
	 */
	private void saveCache(String key) {
		startSaver(key, currentCache);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(deletedIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.LOADED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(doneIntent);
	}

	/**
	 * Returns true when the download started, was already pending, or the file is already cached;
	 * false when there is no map, the URI is empty, or the device is offline.
	 */
	@Override
	public final boolean queueDownload(String fromUri, boolean overwrite, 
		boolean autoPlay, PendingIntent playIntent) {
		// A repeat request for a pending URI neither starts a second download nor raises the
		// active count.
		if (isPendingDownload(fromUri)) return true;
		// The foreground notification and the count increment happen before the checks below.
		// A return that starts no download takes the count back; a started download leaves it
		// to the finish and cancel paths.
		Notification note = getNotificationBuilder().setContentText("").build();
		showForegroundNotification(note);
		if (currentCache==null) {
			decrementActiveDownloads();
			return false;
		}
		if (fromUri==null || fromUri.length()<=0) {
			decrementActiveDownloads();
			return false;
		}

		// Without overwrite, an entry whose file still exists on disk is reported through
		// ALREADY_IN_CACHE instead of being downloaded again; an entry whose file is gone falls
		// through and downloads.
		if (!overwrite) {
			if (currentCache.isItemCached(fromUri)) {
				String filePath = currentCache.getItemPath(fromUri);
				File f = new File(filePath);
				if (f.exists()) {
					currentCache.setItemState(fromUri, CacheItemState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					decrementActiveDownloads();
					return true;
				}
			}
		}
		if (!ConnectivityChecker.isConnected()) {
			decrementActiveDownloads();
			return false;
		}
		// Setting QUEUED goes through the status listener, which broadcasts the state and marks
		// the cache as changed.
		currentCache.setItemState(fromUri, CacheItemState.QUEUED);
		new File(currentCache.getDirectory()).mkdirs();

		// The target path comes from the map and is stored on the item before the intent reads it
		// back with getItemPath.
		String itemPath = currentCache.createItemPath(fromUri);

		currentCache.setItemPath(fromUri, itemPath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH", 
			currentCache.getItemPath(fromUri));
		downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY", autoPlay);
		// The cache name tags the download so FileDownloaderReceiver can tell whether its result
		// belongs to the current cache or to one selected earlier.
		downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.TIMESTAMP", System.currentTimeMillis());

		if (playIntent!=null) {
			downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY_INTENT", playIntent);
		}
		downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.OVERWRITE", false);
		// Tells FileDownloader to refuse text/html responses, while the accept header above asks
		// for audio.
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		downloadIntent.putStringArrayListExtra(
			"com.example.lagulathipluslirikviral2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(downloadIntent);
		// Marked pending only after the service start, so every early return above leaves the set
		// untouched.
		addPendingDownload(fromUri);
		return true;
	}

	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads!=null && 
			fromUri!=null && pendingDownloads.contains(fromUri));
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads==null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	@Override
	public final boolean downloadItem(String fromUri) {
		return queueDownload(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items produce a cancel request; the state change to CANCELLED
	 * comes later from FileDownloader's CANCELLED broadcast.
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		if (currentCache==null) return;
		if (fromUri==null || fromUri.length()<=0) return;
		CacheItemState itemState = currentCache.getItemState(fromUri);
		if (itemState==CacheItemState.QUEUED || itemState==CacheItemState.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.example.lagulathipluslirikviral2020.FileDownloader.action.CANCEL", 
				null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI", fromUri);
			cancelIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.AUDIO_CACHE_FILENAME", currentCacheName);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns false with no map, an empty URI, no connection, or an item that is not cached;
	 * otherwise returns true before the file deletion finishes, and the outcome arrives as a
	 * DELETED or ERROR broadcast.
	 */
	@Override
	public final boolean deleteItem(String fromUri) {
		if (currentCache==null) return false;
		if (fromUri==null || fromUri.length()<=0) return false;
		if (!ConnectivityChecker.isConnected()) return false;
		if (!currentCache.isItemCached(fromUri)) return false;
		final String filePath = currentCache.getItemPath(fromUri);
		if (filePath!=null && filePath.length()>0) {
			File f = new File(filePath);
			// An existing file is deleted off the calling thread and the item is marked
			// unavailable only on success. A file already missing is marked unavailable at once,
			// with no broadcast.
			if (f.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onResult(boolean success) {
						if (success) {
							currentCache.setItemAvailable(fromUri, false);
							currentCache.setItemState(fromUri, CacheItemState.READY);
							broadcastDeleted(fromUri, filePath);
						} else {
							broadcastErrorMessage(fromUri, 
								getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			} else {
				currentCache.setItemAvailable(fromUri, false);
				currentCache.setItemState(fromUri, CacheItemState.READY);
			}
		}
		return true;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		if (currentCache!=null) {
			return currentCache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri) {
		if (currentCache!=null) {
			return currentCache.hasItem(fromUri);
		}
		return false;
	}

	@Override
	public final boolean isItemCached(String fromUri) {
		if (currentCache!=null) {
			return currentCache.isItemCached(fromUri);
		}
		return false;
	}

	@Override
	public final String getItemPath(String fromUri) {
		if (currentCache!=null) {
			return currentCache.getItemPath(fromUri);
		}
		return "";
	}

	@Override
	public final String getItemFileName(String fromUri) {
		if (currentCache!=null) {
			return currentCache.getItemFileName(fromUri);
		}
		return "";
	}

	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message; used when no file name or
	 * message is at hand.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILE", filename);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Starts AudioCacheLoader unless the same name is already loading; loadingFileName is cleared
	 * again by the loader's LOADED, CANCELLED or error broadcasts.
	 */
	final void startLoader(String loadFilename) {
		if (loadFilename==null || loadFilename.length()<=0) return;
		if (loadFilename.equals(loadingFileName)) return;
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME", loadFilename);
		loadingFileName = loadFilename;
		startService(loadIntent);
		if (loadFilename.equals(queuedCacheName)) {
			queuedCacheName = "";
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes Android call onRebind rather than onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are unregistered first so no late broadcast reaches a destroyed service; this also
	 * sets savingFileName to "", so the save below is not mistaken for a duplicate.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver!=null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver!=null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver!=null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver!=null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		// Detaches both listeners because the map may still be held in the static registry and
		// must not call back into this instance.
		if (currentCache!=null) {
			currentCache.onStatusListener = null;
			currentCache.onRemovalListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	/**
	 * Dispatches started-service requests by action. START and SET_ITEM only make sure the service
	 * is running, and an unknown action does nothing. START_NOT_STICKY means the system does not
	 * recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.example.lagulathipluslirikviral2020.AudioCache.action.START")) {
			// no action needed
		} else if (action.equals("com.example.lagulathipluslirikviral2020.AudioCache.action.SAVE_CACHE")) {
			String saveFile = 
				intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the current cache name when no FILENAME extra
			// is given.
			if ((saveFile==null || saveFile.length()==0) && 
				currentCacheName!=null && currentCacheName.length()>0) {
				saveFile = currentCacheName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.ONLY_IF_CHANGED", false);
			// Example: ONLY_IF_CHANGED true with lastChangeTime 2000 and lastSaveTime 3000 skips
			// the save; without the flag the save always starts.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(saveFile);
			}
		} else if (action.equals("com.example.lagulathipluslirikviral2020.AudioCache.action.LOAD_CACHE")) {
			String loadFile = 
				intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
			if ((loadFile==null || loadFile.length()==0) && 
				currentCacheName!=null && currentCacheName.length()>0) {
				loadFile = currentCacheName;
			}
			startLoader(loadFile);
		} else if (action.equals("com.example.lagulathipluslirikviral2020.AudioCache.action.SET_ITEM")) {
			// no action needed
		} else if (action.equals("com.example.lagulathipluslirikviral2020.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI");
			boolean overwriteTarget = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY_INTENT");
			queueDownload(url, overwriteTarget, autoPlay, playIntent);
		}  else if (action.equals("com.example.lagulathipluslirikviral2020.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI");
			deleteItem(url);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Handles FileDownloader broadcasts. An event is applied to the current map when it is tagged
	 * with the current cache name or when the current map already holds that URI; otherwise most
	 * events are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive (Context context, Intent intent) {
	    	String action = intent.getAction();
	    	String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.AUDIO_CACHE_FILENAME");
	    	// True only when the download was queued while this same cache was current, as
	    	// queueDownload tags each download with currentCacheName.
	    	boolean currentCacheOwner = (filename!=null && filename.equals(currentCacheName));

	    	if ("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI");
	    		if (fromUri==null || fromUri.length()<=0) return;
	    		if (!currentCacheOwner && !currentCache.hasItem(fromUri)) return;
	    		String itemPath = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH");
    			currentCache.setItemState(fromUri, CacheItemState.DOWNLOADING);
    			// Also records downloads that arrive only as DOWNLOADING events, so the finish,
    			// cancel and error paths treat them as pending.
    			addPendingDownload(fromUri);
    			Intent downloadIntent = new Intent();
    			downloadIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.DOWNLOADING");
    			downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI", fromUri);
    			downloadIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH", itemPath);
    			broadcastManager.sendBroadcast(downloadIntent);
	    	}

	    	if ("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI");
	    		if (fromUri==null || fromUri.length()<=0) return;

	    		// A download from another cache still updates the current map if it holds the same
	    		// URI, and the block below hands it to AudioCacheUpdater as well.
	    		if (currentCacheOwner || currentCache.hasItem(fromUri)) {
	    			String itemPath = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH"); 
		    		currentCache.setItemAvailable(fromUri, true);
		    		currentCache.setItemState(fromUri, CacheItemState.DOWNLOADED);

		    		boolean autoPlay = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY", false);
		 
		    		// Autoplay fires only after the item is marked available and DOWNLOADED; a
		    		// cancelled PendingIntent is ignored.
		    		if (autoPlay) {
		    			PendingIntent playIntent = 
		    				intent.getParcelableExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY_INTENT");
		    			if (playIntent!=null) {
		    				try {
		    					playIntent.send();
					        } catch (PendingIntent.CanceledException ee) {
					        }
		    			}
		    		}

	    			// Read before removePending, which would otherwise make isPendingDownload
	    			// return false and skip the decrement.
	    			boolean wasPending = (currentCacheOwner || isPendingDownload(fromUri));
 
	    			removePending(fromUri);
		    		broadcastDownloaded(fromUri, itemPath);

		    		if (wasPending) {
		    			decrementActiveDownloads();
		    		}
	    		}

	    		// A download tagged with a different cache name is passed to AudioCacheUpdater
	    		// with UPDATE_SET_DOWNLOADED, but only when the name, key and path are all
	    		// non-empty. AudioCacheUpdaterReceiver listens for that service's result
	    		// broadcasts.
	    		if (!currentCacheOwner) {
		    		String itemPath = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH"); 
		    		if (filename!=null && !filename.isEmpty() &&  
		    			fromUri!=null && !fromUri.isEmpty() &&
		    			itemPath!=null && !itemPath.isEmpty()) {
		        		Intent updateIntent = new Intent(UPDATE_SET_DOWNLOADED, null,
					        getApplicationContext(), AudioCacheUpdater.class);
					
		    			if (intent!=null) {
		    				// Copies every downloader extra, autoplay ones included, then sets the
		    				// cache name, key and path explicitly.
		    				updateIntent.putExtras(intent.getExtras());
		    			}

		    			updateIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.AUDIO_CACHE_FILENAME", filename);
		        		updateIntent.putExtra(EXTRA_KEY, fromUri);
		        		updateIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.PATH", itemPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
		    		}
	    		}
	    	}
	 
	    	// Progress only updates the notification text and bar; item states are not changed
	    	// here.
	    	if ("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI");
	    		if (fromUri==null || fromUri.length()<=0) return;
	    		if (!currentCacheOwner && !currentCache.hasItem(fromUri)) return;
				long loaded = intent.getLongExtra("com.example.lagulathipluslirikviral2020.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.example.lagulathipluslirikviral2020.extra.TOTAL_BYTES", 0L);
			    String toPath = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.TO_PATH");
			    String toFile = "";
			    if (toPath!=null) {
			    	toFile = getFileNameFromPath(toPath);
			    }

				// Uses the same id as startForeground, so this redraws the existing foreground
				// notification. The byte counts are cast to int, so sizes above Integer.MAX_VALUE
				// wrap; a missing total of 0 gives an empty bar.
				Notification note = getNotificationBuilder()
					.setContentText(toFile)
					.setProgress((int)total, (int)loaded, false).build();
				notificationManager.notify(R.id.audio_download_notification, note);
	    	}

	    	// The CANCELLED state is applied to the item even when the download is not pending;
	    	// only pending ones release the active count.
	    	if ("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI");
	    		if (fromUri==null || fromUri.length()<=0) return;
	    		if (!currentCacheOwner && !currentCache.hasItem(fromUri)) return;
    			currentCache.setItemState(fromUri, CacheItemState.CANCELLED);
    			if (currentCacheOwner || isPendingDownload(fromUri)) {
    				removePending(fromUri);
    				decrementActiveDownloads();
    			}
	    	}

	    	// Sends the downloader's message when there is one, otherwise a plain ERROR broadcast.
	    	if ("com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.ERROR".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FROM_URI");
	    		if (fromUri==null || fromUri.length()<=0) return;
	    		if (!currentCacheOwner && !currentCache.hasItem(fromUri)) return;
				currentCache.setItemState(fromUri, CacheItemState.ERROR);
				String errorMessage = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.ERROR_MESSAGE");
				if (errorMessage!=null && errorMessage.length()>0) {
					broadcastErrorMessage(fromUri, errorMessage);
				} else {
					broadcastError();
				}
    			if (currentCacheOwner || isPendingDownload(fromUri)) {
    				removePending(fromUri);
    				decrementActiveDownloads();
    			}
	    	}
	    }
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads finished under another cache. A SAVED result
	 * always rebroadcasts DOWNLOADED and fires autoplay when asked, while every action releases
	 * the active count only for URIs still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive (Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (EVT_BROADCAST_SAVED.equals(action)) {
	    		String key = intent.getStringExtra(EXTRA_KEY);
	    		if (key==null || key.length()<=0) return;
	    		String path = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.PATH");
	    		boolean autoPlay = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY", false);
    			if (autoPlay) {
	    			PendingIntent playIntent = 
	    				intent.getParcelableExtra("com.example.lagulathipluslirikviral2020.extra.AUTOPLAY_INTENT");
	    			if (playIntent!=null) {
	    				try {
	    					playIntent.send();
				        } catch (PendingIntent.CanceledException ee) {
				        }
	    			}
	    		}
	    		if (isPendingDownload(key)) {
    				removePending(key);
    				broadcastDownloaded(key, path);
    				decrementActiveDownloads();
	    		} else {
		    		broadcastDownloaded(key, path);
	    		}
	    	}
	    	if (EVT_BROADCAST_CANCELLED.equals(action)) {
	    		String key = intent.getStringExtra(EXTRA_KEY);
	    		if (key==null || key.length()<=0) return;

	    		if (isPendingDownload(key)) {
    				removePending(key);
    				decrementActiveDownloads();
	    		}
	    	}
	    	if (EVT_BROADCAST_ERROR.equals(action)) {
	    		String key = intent.getStringExtra(EXTRA_KEY);
	    		if (key==null || key.length()<=0) return;
	    		if (isPendingDownload(key)) {
    				removePending(key);
    				decrementActiveDownloads();
	    		}
	    	}
	    }
	}

	/**
	 * Handles AudioCacheSaver results; broadcasts for any file other than the save in flight are
	 * ignored, so an outdated result cannot clear savingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive (Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.example.lagulathipluslirikviral2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	    		String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
	    		if (filename==null || !filename.equals(savingFileName)) return;
	    		// Only a confirmed save moves lastSaveTime; a cancelled or failed save leaves the
	    		// changes counted as unsaved.
	    		lastSaveTime = System.currentTimeMillis();
	    		Intent savedIntent = new Intent();
	    		savedIntent.setAction("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.SAVED");
	    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		savedIntent.putExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME", filename);
	    		broadcastManager.sendBroadcast(savedIntent);
	    		savingFileName = "";

	    		// Each of the three outcomes, once the save has ended, starts any load waiting in
	    		// queuedCacheName.
	    		if (queuedCacheName!=null && queuedCacheName.length()>0) {
	    			startLoader(queuedCacheName);
	    			queuedCacheName = "";
	    		}
	    	}
	    	if ("com.example.lagulathipluslirikviral2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	    		String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
	    		if (filename==null || !filename.equals(savingFileName)) return;
	    		broadcastCancelled(filename);
	    		savingFileName = "";
	    		if (queuedCacheName!=null && queuedCacheName.length()>0) {
	    			startLoader(queuedCacheName);
	    			queuedCacheName = "";
	    		}
	    	}
	    	if ("com.example.lagulathipluslirikviral2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	    		String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
	    		if (filename==null || !filename.equals(savingFileName)) return;
	    		broadcastError();
	    		savingFileName = "";
	    		if (queuedCacheName!=null && queuedCacheName.length()>0) {
	    			startLoader(queuedCacheName);
	    			queuedCacheName = "";
	    		}
	    	}
	    }
	}

	/**
	 * Handles AudioCacheLoader results, splitting them by the MERGE_AND_DELETE extra: merge loads
	 * come from loadAndMergeCache and plain loads from setCurrentCache or LOAD_CACHE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive (Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	    		String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
	    		if (filename==null || filename.length()<=0) return;
	    		boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.MERGE_AND_DELETE", false);

			    // A merged load counts as a change, so the merged map gets saved later under the
			    // current name.
			    if (mergeAndDelete) {
			    	if (mergeAndDelete(filename)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
			    	}
			    } else {

		    		// A plain load is applied only if its file is still the current cache; a load
		    		// for a cache switched away from is dropped.
		    		if (filename!=null && filename.equals(currentCacheName)) {
		    			setCurrentCache(filename, true);
		    			if (filename.equals(queuedCacheName)) {
		    				queuedCacheName = "";
		    			}
						lastChangeTime = System.currentTimeMillis();
			    		broadcastLoaded(filename);
			    		loadingFileName = "";
		    		}
		    	}
	    	}
	    	
	    	if ("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	    		String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
	    		// Only the load in flight is reported as cancelled.
	    		if (filename==null || !filename.equals(loadingFileName)) return;
	    		broadcastCancelled(filename);
	    		loadingFileName = "";
	    	}
	    	
	    	if ("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	    		String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
	    		boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.MERGE_AND_DELETE", false);
			    // A missing merge file is flagged so loadAndMergeCache skips it from then on; a
			    // missing plain load is reported as an error.
			    if (mergeAndDelete) {
		    		markNotFound(AudioCacheService.this, filename);
			    } else {
		    		if (filename==null || !filename.equals(loadingFileName)) return;
		    		broadcastError();
		    		loadingFileName = "";
			    }
	    	}
	    	
	    	if ("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	    		String filename = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILENAME");
	    		boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagulathipluslirikviral2020.extra.MERGE_AND_DELETE", false);
			    // Errors during a merge load are dropped without a broadcast; only the plain load
			    // in flight reports one.
			    if (!mergeAndDelete) {
		    		if (filename==null || !filename.equals(loadingFileName)) return;
		    		broadcastError();
		    		loadingFileName = "";
			    }
	    	}
	    }
	}
}
