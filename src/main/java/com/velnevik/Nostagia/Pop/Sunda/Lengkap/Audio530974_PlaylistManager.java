/*
 * An IntentService that loads, expands and saves playlists on its worker thread, stores each
 * step's status in shared preferences and reports results through local broadcasts. onHandleIntent
 * dispatches on the intent action. Load reads a PlaylistFile and, if it is young enough, makes it
 * the current playlist. Expand appends tracks from four string-array resources to the current
 * playlist through a PlaylistExpander, and can save the result afterwards. Save writes the current
 * playlist to a file. The static current playlist is shared by these requests and by callers, and
 * a cancel action is caught in onStartCommand, which flags the in-flight file and expander through
 * volatile fields the worker reads.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.PlaylistExpander;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.PlaylistFile;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio530974_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every broadcast from this service goes through it, so receivers must
	 * register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile playlistFile;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
	 * error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared by load, expand and save
	 * requests and by getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Request actions; ACTION_CANCEL is checked in onStartCommand, the other three in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions of the local broadcasts that receivers filter on.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Send command to load playlist - see {@link Audio530974_PlaylistManager}
	 * 
	 * @param context
	 *            Context in which to create {@link Intent}
	 * @param fileName
	 *            Name of the playlist file to load
	 * @return Intent with which to start this service
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Explicit intent, so it reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio530974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist, so the file is accepted however old;
		// without this extra onHandleIntent would use its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public Audio530974_PlaylistManager() {
		super("Audio530974_PlaylistManager");
	}

	/**
	 * Returns null unless the file loaded and is young enough, and the status tells why. Example:
	 * maxAge 86400000 and a timestamp 90000000 ms before now gives an age above the limit, so
	 * STALE and null; a timestamp in the future gives a negative age and is also STALE. A load
	 * that is cancelled or fails without throwing sets no status here.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel it during the load.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled()) {
					if(!playlistFile.hasFailed()) {
						long age = now - playlistFile.timestamp;
						if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
							playlist = playlistFile.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a context can query it without binding;
	 * with no stored value it returns UNKNOWN. The stored string must name a current
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Builds the prefix shared by the request and broadcast action constants (the extra keys use a
	 * different prefix), so receivers can match those actions by prefix.
	 */
	public static String getActionPrefix() {
		String actionPrefix = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.";
		String logtag = "PlaylistManager";

		String pkgname = actionPrefix + logtag;
		return pkgname + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio530974_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
	 * writing anything; otherwise the status moves SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field; onDestroy leaves it alone while the status is SAVING, so a
			// write is not cancelled.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the preferences read by readStatus
	 * stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously before returning; setStatus is only reached from the
				// worker thread, so this does not block the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the reason; filename and playlist id are added only when non-null,
	 * so receivers must test for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it sees the state written by whichever worker thread last
	 * changed it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On destruction, an unfinished load or expansion is marked cancelled so the worker stops
	 * reporting it; a save in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist = null;

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Persisted first, so isLoadingOrExpanding is true for the whole request.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is missing; createLoadIntent always
			// sets 0.
			final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Even with a playlist in hand, a cancel flag on the service, file or expander
				// turns the outcome into CANCELLED_LOADING and an error broadcast.
				if (!cancelled
						&& (playlistFile == null || !playlistFile.isCancelled())
						&& (expander == null || !expander.isCancelled())) {

					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status names the cause: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
						// when the file failed without throwing.
						notLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the static current playlist, so a load or setCurrentPlaylist must
			// come first; otherwise ERROR_EXPANDING.
			playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four resource ids must be supplied; with a default of 0, getStringArray finds no
			// such resource and throws NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving; a null filename still passes the flag through,
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename)) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Checked before the expander is created, so a cancel that has already arrived skips
			// the resource reads.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			} else if (playlist == null) {
				playlist = null;

			} else {
				Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				} else {
					// Kept in the field so a cancel can reach it during addTracks.
					expander = new PlaylistExpander(playlist.id,
							playlist.name);
					if (expander == null) {
						playlist = null;
					} else {
						String[] filesArray = resources
								.getStringArray(filesResId);
						String[] titlesArray = resources
								.getStringArray(titlesResId);
						String[] descrArray = resources
								.getStringArray(descrResId);
						String[] trackTypesArray = resources
								.getStringArray(trackTypesResId);

						// Seeded with the existing files, descriptions and track types, so the
						// resource tracks are added to them; the build result becomes the new
						// playlist.
						expander.name = playlist.name;
						expander.files = playlist.files;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;
						playlist = expander.addTracks(filesArray, titlesArray,
								descrArray, trackTypesArray).build();
					}
				}
			}
			// A cancel during addTracks discards the built playlist and reports
			// CANCELLED_EXPANDING with the original id.
			if (expander != null && expander.isCancelled()) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before setCurrentPlaylist below
				// makes it current.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers read the expanded playlist.
					setCurrentPlaylist(playlist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// Saving runs after the expanded broadcast, so the status moves on from EXPANDED
				// to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
			playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a worker that is
	 * busy with an earlier request. The cancel intent is still queued by super and matches no
	 * branch in onHandleIntent. cancelled is never reset, so any later load or expand on this
	 * instance is reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
