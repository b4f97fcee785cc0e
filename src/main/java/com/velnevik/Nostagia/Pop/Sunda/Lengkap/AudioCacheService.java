/*
 * Keeps one in-memory audio cache map as the current cache, selected by a cache file name, and
 * drives helper services through intents: a loader reads cache files, a saver writes them, a
 * downloader fetches audio into cache paths, and an updater records finished downloads that belong
 * to a cache that is not current. Their replies arrive as local broadcasts at four inner receivers
 * registered in onCreate. The receivers update the current map, the loading, saving and pending
 * name fields and the pending-download set, then re-broadcast AudioCache events to the app. A
 * static registry shared by all instances holds maps by file name, so switching back to a name
 * reuses its map. While downloads are pending the service stays in the foreground; when the count
 * reaches zero it saves any unsaved changes and leaves the foreground.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Obtained in onCreate, and every broadcast helper sends through it, so those helpers need
	 * onCreate to have run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The four receivers are registered in onCreate only while null, and are unregistered and set
	 * back to null in onDestroy, so a second onCreate does not register duplicates.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name handed to the running loader, or "" when none. startLoader will not start a second
	 * loader for the same name, and the CANCELLED, FILE_NOT_FOUND and ERROR loader replies are
	 * ignored unless their name matches this one.
	 */
	private String loadingFileName;
	/**
	 * Name handed to the running saver, or "" when none. startSaver will not restart a save for
	 * the same name, and saver replies are handled only when their name matches.
	 */
	private String savingFileName;
	/**
	 * A load held back until the current save ends: once the saver reports saved, cancelled or
	 * error, a non-empty value here is passed to startLoader and cleared. startLoader and a
	 * matching LOADED reply also clear it.
	 */
	private String pendingFileName;

	/**
	 * Optional extra receiver of status changes; statusListener forwards each change to it only
	 * when it is non-null.
	 */
	private CacheStatusListener listener;

	/**
	 * hasChanges compares lastChangeTime with lastSaveTime. On SAVED, lastSaveTime takes the
	 * save's start time rather than its finish time, so a change made while the save ran still
	 * counts as unsaved. Example: a save starts at 1000, a status change happens at 1500 and SAVED
	 * arrives at 2000; lastSaveTime becomes 1000, which is less than 1500, so hasChanges stays
	 * true.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * Created lazily as an ArraySet and set back to null whenever the last entry is removed;
	 * isPendingDownload treats null as empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Built in the constructor and attached to every map made current, so deletions the map
	 * reports become DELETED or ERROR broadcasts from this service.
	 */
	private AudioCacheMap.CacheDeleteListener cacheDeleteListener;

	/**
	 * "" means no cache file is selected yet; selectCache relies on this to merge the entries of
	 * an unnamed cache into the first file chosen.
	 */
	private String currentFileName = "";
	/**
	 * Shared by every instance and by the static helpers, and created lazily by registerCache as a
	 * ConcurrentHashMap. findCache returns null until the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The map every entry method works on. The constructor creates an empty map, so it is non-null
	 * from construction until onDestroy sets it to null.
	 */
	private AudioCacheMap currentCache;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised for every enqueueDownload call whose file is not already pending, and lowered again
	 * at once when that call queues nothing. Lowered once per finished, cancelled or failed pending
	 * download. When it reaches zero a save starts and the foreground notification is removed. For
	 * example, two downloads queued gives 2; after the first finishes it is 1 and the notification
	 * stays; after the second it is 0 and the service saves and stops the foreground.
	 */
	private int foregroundCount;

	/**
	 * Attached to each map that becomes current. Every status change stamps lastChangeTime, which
	 * is what makes hasChanges true and lets saveIfChanged start a save.
	 */
	private CacheStatusListener statusListener;

	/**
	 * Handles the loader's replies; a LOADED reply either replaces the current map or merges into
	 * it, depending on the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
				if(fileName != null && fileName.length() > 0)
				{
					boolean merge = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.MERGE_AND_DELETE", false);
					if(merge)
					{
						// Merge mode applies only to a file other than the current one. The loaded
						// map is looked up in the static registry, and the reply is dropped when
						// nothing is registered under that name.
						if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap cacheToMerge = findCache(fileName);
							if(cacheToMerge != null)
							{
								// Take over the loaded cache, merge the current entries into it and delete its file
								cacheToMerge.deleteListener = cacheDeleteListener;
								cacheToMerge.statusListener = statusListener;
								// Example: with current file "b" and loaded file "a", the map for
								// "a" receives b's entries, becomes current and is re-registered
								// under "b". The "a" file is then deleted, marked not found and
								// removed from the registry, so only the name "b" remains.
								if(cacheToMerge != currentCache && currentCache != null)
								{
									cacheToMerge.mergeFrom(currentCache);
								}
								currentCache = cacheToMerge;
								AudioCacheService.registerCache(currentFileName, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, the same place the deletion task is pointed at.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if(file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										public void onResult(boolean success)
										{
											// The result of the deletion is not used
										}
									});
									task.execute(path);
								}
								// Marking the old name lets loadAndMerge skip it on later calls,
								// even while the asynchronous delete has not yet finished.
								AudioCacheService.markNotFound(AudioCacheService.this, fileName);
								if(cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else
					{
						// Plain loads are applied only for the current file; a late reply for a
						// name the user has since left is ignored. loadingFileName is cleared only
						// after switchCache, so if no map is registered under the name, the
						// startLoader call inside switchCache sees the same name still loading and
						// does not start a second loader.
						if(fileName.equals(currentFileName))
						{
							switchCache(fileName, true);
							if(fileName.equals(pendingFileName))
							{
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing old file is marked not found so that loadAndMerge does
				// not ask for it again. Otherwise the error is reported only for the load being
				// tracked.
				if(merge)
				{
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if(fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.MERGE_AND_DELETE", false);
				// Errors from a merge load are dropped without a broadcast; only a tracked plain
				// load reports an error.
				if(!merge)
				{
					if(fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's replies. Each outcome clears savingFileName and then runs any load held
	 * in pendingFileName, so a deferred load starts only after the save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					// Uses the start time, not the current time, so changes made during the save
					// keep hasChanges true; see lastChangeTime.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Capacity passed to every AudioCacheMap this service builds.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Raises the count before startForeground. Every call uses the same notification id, so
	 * repeated calls replace one notification instead of stacking, and progress updates use that
	 * id too.
	 */
	private void startForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Ignores null or empty names; a null cache removes the registry entry for the name instead of
	 * storing it.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps != null)
			{
				if(cache != null)
				{
					cacheMaps.put(fileName, cache);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for null or empty names, and before any cache has been registered.
	 */
	public static AudioCacheMap findCache(String fileName)
	{
		AudioCacheMap result = null;
		if(fileName != null && fileName.length() > 0 && cacheMaps != null)
		{
			result = cacheMaps.get(fileName);
		}
		return result;
	}

	/**
	 * Stores the flag in the private "AudioCacheService" preferences under "notfound_" plus the
	 * name, which is the key isMarkedNotFound reads. apply writes asynchronously, but the
	 * in-memory preferences return the new value at once.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name before starting the saver, so the registry holds the map
	 * that is being saved. A save for a different name replaces savingFileName, after which
	 * replies for the earlier save no longer match. startForegroundService is used so the start is
	 * accepted on newer platforms while the app is in the background.
	 */
	private void startSaver(String fileName, AudioCacheMap cache)
	{
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(fileName, cache);
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * If a map is registered under the name, it becomes current, takes over both listeners and,
	 * when merge is true, absorbs the old current map's entries. Otherwise a fresh empty map is
	 * made current and registered, and a load of the file is started to fill it. Either way
	 * currentFileName moves to the new name.
	 */
	private void switchCache(String fileName, boolean merge)
	{
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		if(cache == null)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
			currentCache.statusListener = statusListener;
			AudioCacheService.registerCache(fileName, currentCache);
			startLoader(fileName);
		}
		else
		{
			cache.deleteListener = cacheDeleteListener;
			cache.statusListener = statusListener;
			if(merge && currentCache != null && cache != currentCache)
			{
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = fileName;
	}

	private static boolean isMarkedNotFound(Context context, String fileName)
	{
		boolean result = false;
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				result = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return result;
	}

	/**
	 * Starts a save of the current map under the current name only when a status change came after
	 * the last save's start time.
	 */
	private void saveIfChanged()
	{
		if(hasChanges())
		{
			System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	}
	
	/**
	 * Tells the app that a requested file already exists at its cache path, so no download is
	 * started.
	 */
	private void broadcastAlreadyInCache(String fileName, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", fileName);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Registers the current map under its name first, so the registry points at the map being
	 * written before the switch moves currentCache elsewhere.
	 */
	private void saveCurrent()
	{
		AudioCacheService.registerCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}

	private boolean hasChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so the notification keeps its settings; only the text and progress
	 * change. The "audio_cache" channel it posts to is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveFile(String fileName)
	{
		startSaver(fileName, currentCache);
	}

	private void addPendingDownload(String fileName)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fileName);
	}

	/**
	 * The loader is started with plain startService, unlike the saver. Clearing pendingFileName
	 * here stops the saver receiver from starting the same load a second time.
	 */
	final void startLoader(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if(fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * This method and the other entry setters below do nothing when no current map exists.
	 */
	public final void setEntryIndex(String fileName, int file_id)
	{
		if(currentCache != null)
		{
			currentCache.setIndex(fileName, file_id);
		}
	}

	public final void setEntryIndexStatus(String fileName, int file_id, CacheItem.CacheState state)
	{
		if(currentCache != null)
		{
			currentCache.setIndexStatus(fileName, file_id, state);
		}
	}

	public final void setEntryStatus(String fileName, CacheItem.CacheState state)
	{
		if(currentCache != null)
		{
			currentCache.setStatus(fileName, state);
		}
	}
	
	final void broadcastDownloaded(String fileName, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", fileName);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setEntryFlag(String fileName, boolean flag)
	{
		if(currentCache != null)
		{
			currentCache.setFlag(fileName, flag);
		}
	}

	/**
	 * Returns true when the file is already pending, is already cached with its file present, or
	 * has just been queued. It returns false when there is no current map, the name is empty, or
	 * the network is unavailable. The overwrite argument only decides whether an existing cached
	 * file ends the call early.
	 */
	public final boolean enqueueDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent onComplete)
	{
		boolean result = false;
		if(isPendingDownload(fileName))
		{
			result = true;
		}
		else
		{
			// The notification is raised before the checks; any branch that leaves the file not
			// pending lowers the count again below.
			startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
			if(currentCache != null && fileName != null && fileName.length() > 0)
			{
				// Example: with the count at 0, a call for a cached file whose file exists raises
				// the count to 1, broadcasts ALREADY_IN_CACHE, and, because nothing became
				// pending, drops the count back to 0, then saves if changed and leaves the
				// foreground.
				if(!overwrite && currentCache.isCached(fileName))
				{
					String path = currentCache.getCachePath(fileName);
					File file = new File(path);
					if(file.exists())
					{
						currentCache.setStatus(fileName, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fileName, path);
						result = true;
					}
				}
				if(result == false && NetworkState.isAvailable())
				{
					currentCache.setStatus(fileName, CacheItem.CacheState.QUEUED);
					// The cache directory is created before a path is made inside it, so the
					// downloader has somewhere to write.
					File file = new File(currentCache.getDirectory());
					file.mkdirs();
					String cachePath = currentCache.createPath(fileName);
					currentCache.setPath(fileName, cachePath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", fileName);
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH", currentCache.getCachePath(fileName));
					// The downloader is asked for audio and told to reject text/html responses, so
					// an HTML page is not stored as an audio file.
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", autoplay);
					// Tags the download with the cache it was queued for; FileDownloaderReceiver
					// compares this tag with currentFileName to tell whether the reply belongs to
					// the current map or must go to the updater.
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TIMESTAMP", System.currentTimeMillis());
					if(onComplete != null)
					{
						intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT", onComplete);
					}
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.OVERWRITE", false);
					ArrayList<String> badMimeTypes = new ArrayList<String>();
					badMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
					startService(intent);
					addPendingDownload(fileName);
					result = true;
				}
			}
			// Reached both after an early return from the cache check and when nothing could be
			// queued; only a freshly queued download keeps the raised count.
			if(!isPendingDownload(fileName))
			{
				foregroundCount--;
				if(foregroundCount <= 0)
				{
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
		return result;
	}

	/**
	 * Returns "" when there is no current map.
	 */
	public final String getCacheDirectory()
	{
		String result = "";
		if(currentCache != null)
		{
			result = currentCache.getDirectory();
		}
		return result;
	}

	final void broadcastDeleted(String fileName, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", fileName);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty FILE extra, used when no message or file name can be given.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts a merge load of an older cache file unless the name is empty, was already marked not
	 * found, or is the current file. AudioCacheLoaderReceiver takes its merge branch for replies
	 * that carry MERGE_AND_DELETE set to true.
	 */
	public final void loadAndMerge(String oldFileName)
	{
		if(oldFileName.length() > 0 && !isMarkedNotFound(this, oldFileName) && !oldFileName.equals(currentFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", oldFileName);
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	final void broadcastErrorMessage(String fileName, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Three cases. Selecting the current name does nothing. When no name was selected yet, the
	 * unnamed map's entries are merged into the chosen file's map. Otherwise the current map is
	 * saved under its old name first, then the new file is switched to without merging. Without a
	 * current map the switch happens with no save.
	 */
	public final void selectCache(String fileName)
	{
		if(fileName.length() > 0)
		{
			if(currentCache != null)
			{
				if(fileName.equals(currentFileName))
				{
					return;
				}
				if(currentFileName == null || currentFileName.length() <= 0)
				{
					switchCache(fileName, true);
					return;
				}
				else
				{
					saveCurrent();
				}
			}
			switchCache(fileName, false);
		}
	}

	/**
	 * Handles replies from the updater, which records downloads finished for a cache other than
	 * the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.KEY");
				if(id != null && id.length() > 0)
				{
					String path = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
					// The autoplay PendingIntent travels through the downloader and updater
					// extras, so playback can still start after the download was recorded into
					// another cache.
					if(autoplay)
					{
						PendingIntent onComplete = intent.getParcelableExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT");
						if(onComplete != null)
						{
							try
							{
								onComplete.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// The autoplay intent is no longer valid
							}
						}
					}
					// Only downloads this service counted as pending lower the foreground count;
					// others are only re-broadcast as DOWNLOADED.
					if(isPendingDownload(id))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(id);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(id, path);

						foregroundCount--;
						// Clamping at zero keeps an extra reply from pushing the count negative,
						// which would otherwise hold the notification up after the next download.
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(id, path);
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.KEY");
				if(id != null && id.length() > 0)
				{
					if(isPendingDownload(id))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(id);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.KEY");
				if(id != null && id.length() > 0)
				{
					if(isPendingDownload(id))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(id);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Null-safe both for the set, which is null when empty, and for the name.
	 */
	final boolean isPendingDownload(String fileName)
	{
		return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
	}

	/**
	 * Plain download: no overwrite, no autoplay and no completion intent.
	 */
	public final boolean download(String fileName)
	{
		return enqueueDownload(fileName, false, false, null);
	}

	/**
	 * Sends a cancel only while the entry is QUEUED or DOWNLOADING. The status and the foreground
	 * count change later, when the CANCELLED reply is handled, not here.
	 */
	public final void cancelDownload(final String fileName)
	{
		if(currentCache != null && fileName != null && fileName.length() > 0)
		{
			CacheItem.CacheState status = currentCache.getStatus(fileName);
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", fileName);
				intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false when there is no current map, the name is empty, the network is unavailable,
	 * or the entry is not cached, and true otherwise, even when the path is empty.
	 */
	public final boolean deleteCache(final String fileName)
	{
		boolean result = false;
		if(currentCache != null && fileName != null && fileName.length() > 0)
		{
			if(!NetworkState.isAvailable())
			{
				result = false;
			}
			else if(currentCache.isCached(fileName))
			{
				final String path = currentCache.getCachePath(fileName);
				if(path != null && path.length() > 0)
				{
					File file = new File(path);
					// An existing file is deleted asynchronously, and only a successful delete
					// resets the entry and broadcasts DELETED. A file that is already gone resets
					// the entry at once and broadcasts nothing.
					if(file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
						{
							public void onResult(boolean success)
							{
								if(success)
								{
									currentCache.setFlag(fileName, false);
									currentCache.setStatus(fileName, CacheItem.CacheState.READY);
									broadcastDeleted(fileName, path);
								}
								else
								{
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					}
					else
					{
						currentCache.setFlag(fileName, false);
						currentCache.setStatus(fileName, CacheItem.CacheState.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no current map.
	 */
	public final CacheItem getCacheItem(String fileName)
	{
		CacheItem result;
		if(currentCache != null)
		{
			result = currentCache.getItem(fileName);
		}
		else
		{
			result = CacheItem.empty();
		}
		return result;
	}

	public final boolean hasEntry(String fileName)
	{
		boolean result = false;
		if(currentCache != null)
		{
			result = currentCache.hasEntry(fileName);
		}
		return result;
	}

	public final boolean isCached(String fileName)
	{
		boolean result = false;
		if(currentCache != null)
		{
			result = currentCache.isCached(fileName);
		}
		return result;
	}

	public final String getCachePath(String fileName)
	{
		String result = "";
		if(currentCache != null)
		{
			result = currentCache.getCachePath(fileName);
		}
		return result;
	}

	/**
	 * Returns "" when there is no current map.
	 */
	public final String getCacheFileName(String fileKey)
	{
		String result = "";
		if(currentCache != null)
		{
			result = currentCache.getCacheFileName(fileKey);
		}
		return result;
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the downloader's replies. A reply is applied to the current map when it was tagged
	 * with the current cache file, or when the current map already has an entry for its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUDIO_CACHE_FILENAME");
			boolean currentCacheDownload = (cacheFileName != null && cacheFileName.equals(currentFileName));
			// A download reported as running is added to the pending set even when it was not
			// queued through enqueueDownload, but the foreground count is not raised here; the
			// clamp at zero absorbs the later decrement.
			if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
				if(id != null && id.length() > 0)
				{
					if(currentCacheDownload || currentCache.hasEntry(id))
					{
						String path = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH");
	
						currentCache.setStatus(id, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(id);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", id);
						downloadingIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
				if(id != null && id.length() > 0)
				{
					if(currentCacheDownload || currentCache.hasEntry(id))
					{
						String path = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH");

						currentCache.setFlag(id, true);
						currentCache.setStatus(id, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent onComplete = intent.getParcelableExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT");
							if(onComplete != null)
							{
								try
								{
									onComplete.send();
								}
								catch(PendingIntent.CanceledException e)
								{
									// The autoplay intent is no longer valid
								}
							}
						}
	
						// Read before the removal below, because removing the URI would make
						// isPendingDownload false.
						boolean updateForeground = currentCacheDownload || isPendingDownload(id);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(id);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(id, path);
	
						if(updateForeground)
						{
							foregroundCount--;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Example: a download queued for cache "a" finishes while "b" is current. If
					// b's map also has the URI, b is updated above, and in both cases the updater
					// is started with all the original extras plus KEY and PATH so that "a"
					// records it.
					if(!currentCacheDownload)
					{
						// The download belongs to another cache file, let the updater record it there
						String path = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH");
						if(cacheFileName != null && cacheFileName.length() > 0 &&
							id != null && id.length() > 0 &&
							path != null && path.length() > 0)
						{
							Intent updaterIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
							{
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.KEY", id);
							updaterIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
				if(id != null && id.length() > 0)
				{
					if(currentCacheDownload || currentCache.hasEntry(id))
					{
						long progress = intent.getLongExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TOTAL_BYTES", 0);
	
						String path = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TO_PATH");
						// Extracts the last path segment for the notification text:
						// "/music/song.mp3" gives "song.mp3", a path with only backslashes splits
						// on "\", and a path with no separator is shown whole.
						String fileName = "";
						if(path != null)
						{
							String delimiter = "/";
							int i = path.lastIndexOf(delimiter.charAt(0));
							if(i < 0)
							{
								delimiter = "\\";
								i = path.lastIndexOf(delimiter.charAt(0));
							}
							if(i >= 0)
							{
								fileName = path.substring(i + 1);
							}
							else
							{
								fileName = path;
							}
						}
	
						// The byte counts are cast to int for setProgress.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Posting under the foreground notification's id updates that notification
						// in place instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
				if(id != null && id.length() > 0)
				{
					if(currentCacheDownload || currentCache.hasEntry(id))
					{
						currentCache.setStatus(id, CacheItem.CacheState.CANCELLED);
	
						// Unlike DOWNLOADED, the URI is removed from the pending set only when the
						// reply counts toward the foreground.
						boolean updateForeground = currentCacheDownload || isPendingDownload(id);
						if(updateForeground)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(id);
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.ERROR".equals(action))
			{
				String id = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
				if(id != null && id.length() > 0)
				{
					if(currentCacheDownload || currentCache.hasEntry(id))
					{
						currentCache.setStatus(id, CacheItem.CacheState.ERROR);
						
						String errorMessage = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is passed on with the URI;
						// otherwise the generic error is sent.
						if(errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorMessage(id, errorMessage);
						}
						else
						{
							broadcastError();
						}

						boolean updateForeground = currentCacheDownload || isPendingDownload(id);
						if(updateForeground)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(id);
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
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
	 * The delete listener is created before the initial map because the map's constructor receives
	 * it. The status listener is created after, so this first map gets its status listener only in
	 * onCreate.
	 */
	public AudioCacheService()
	{
		cacheDeleteListener = new AudioCacheMap.CacheDeleteListener()
		{
			@Override
			public void onDelete(String group, String path, boolean success)
			{
				if(success)
				{
					broadcastDeleted(group, path);
				}
				else
				{
					broadcastErrorMessage(group, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

		currentFileName = "";
		pendingFileName = "";

		currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

		statusListener = new CacheStatusListener()
		{
			public void onStatusChanged(String key, CacheItem.CacheState status)
			{
				// This stamp is what hasChanges compares against the last save's start time.
				lastChangeTime = System.currentTimeMillis();

				Intent intent = new Intent();
				intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATUS", status.name());
				intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILE", key);
				localBroadcastManager.sendBroadcast(intent);

				if(listener != null)
				{
					listener.onStatusChanged(key, status);
				}
			}
		};
	}

	/**
	 * Each bind returns a new binder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		IBinder result = null;
		result = new ServiceBinder<AudioCacheService>(this);
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; this one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing or shared EMPTY map with a fresh one before the status listener is
		// attached, so this service never attaches its listener to the shared instance.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}
		currentCache.statusListener = statusListener;

		// Each receiver is registered only once, and its loading or saving name is reset at
		// registration so that stale names do not block new loads or saves.
		if(downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered, pending changes are saved, and the listeners are detached, so a
	 * map kept in the static registry no longer calls back into this destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if(currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Returns START_NOT_STICKY, so the system does not recreate the service on its own after
	 * killing it. SAVE_CACHE and LOAD_CACHE fall back to the current file name when FILENAME is
	 * missing or empty. SAVE_CACHE always writes the current map under the chosen name, and
	 * ONLY_IF_CHANGED skips the save when hasChanges is false. The START and SET_ITEM actions only
	 * keep the service running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int result = START_NOT_STICKY;
		String action = intent.getAction();
		if(action.equals("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if(action.equals("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasChanges())
			{
				saveFile(fileName);
			}
		}
		else if(action.equals("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			startLoader(fileName);
		}
		else if(action.equals("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if(action.equals("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD"))
		{
			String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
			PendingIntent onComplete = intent.getParcelableExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT");
			enqueueDownload(fileName, overwrite, autoplay, onComplete);
		}
		else if(action.equals("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE"))
		{
			String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI");
			deleteCache(fileName);
		}
		return result;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true makes the system call onRebind when new clients bind after all clients have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
}
