/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a saved file and discards it if
 * it is too old. Otherwise it becomes the static currentPlaylist. An expand builds a new playlist
 * from currentPlaylist plus four string-array resources, replaces currentPlaylist with it, and may
 * then save it. A save writes currentPlaylist to a file. Every status change is written to
 * SharedPreferences so that other components can query progress with the static read helpers.
 * Cancel requests are acted on in onStartCommand on the main thread, and they set volatile state
 * that the worker checks after loading or expanding.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530985_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530985.PlaylistManager."; 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives any one service instance; the package reads it through
	 * getCurrentPlaylist, and it changes only after a successful load or expand or a
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand, cancel and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value persisted by setStatus; the broadcasts report it in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio530985_PlaylistManager() {
		super(Audio530985_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * value is above 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530985_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class goes through this manager, so it must exist before the
		// first intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// While the status is SAVING the playlistFile holds the save in progress and is left
		// untouched; otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent: 1000*60*60*24 = 86,400,000 ms,
			// one day. createLoadIntent always passes 0 instead.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
		
			if (filename == null || "".equals(filename)) { //  Invalid filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			
			// This check runs after loading, so a playlist that was read successfully is still
			// dropped and currentPlaylist keeps its old value if a cancel arrived meanwhile. An
			// expander left from an earlier expand in this instance also counts.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		
			if (playlist != null) {
				
				if (playlist != null) {
					
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is assigned before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(loadedIntent);
				}
				
			} else {

				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It stays
				// LOADING when the file reports failure without throwing.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				// No current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = (originalPlaylist == null? null : originalPlaylist.id);
			
			// Callers must supply all four array ids, because getStringArray is called on each one
			// and 0 is not a valid resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag to be true and the filename not to be "". A null filename
			// passes this test, so with the flag true savePlaylist later rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filenameToSave);
			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && saveAfterExpanding;
			
			Playlist expandedPlaylist;
			if (cancelled) {
				
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (originalPlaylist == null? null : originalPlaylist.id));
				return;
				
			} else if (originalPlaylist != null) {
		
				Resources resources = getResources();
				if (resources != null) {
					
					expandedPlaylist = null;
					// The expander is stored in a field so that cancel() and onDestroy can stop it
					// while addTracks or build is running.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (expander != null) {
		
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
		
						// The header fields are copied from the original playlist, and the tracks
						// come only from the four resource arrays.
						expander.title = originalPlaylist.title;
						expander.author = originalPlaylist.author;
						expander.description = originalPlaylist.description;
						expander.coverImage = originalPlaylist.coverImage;
						expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}

				} else {
					// No resources found
					expandedPlaylist = null;				
				}
				
			} else {
				// No current playlist to expand
				expandedPlaylist = null;
			}
			
			// A cancelled expander takes priority even when build returned a playlist, so
			// currentPlaylist is not replaced.
			if (expander != null && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the expanded playlist, before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// The save runs after the expanded broadcast, moving the status to SAVING and then
				// to SAVED or ERROR_SAVING with its own broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filenameToSave);
				}
					
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}			

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever currentPlaylist holds when this intent is handled; null gives
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			// Cancellation is handled in onStartCommand
		} 
	}

	/**
	 * Returns a playlist only on the FRESH path. A cancel, a failure, a stale file, a missing file
	 * or an IOException returns null, and all but the cancel and failure cases also set a matching
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		long currentTime, ageMilliseconds;
  		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}
		
		try {
			// The clock is read before the file is loaded, so the age is measured from the start
			// of the read.
			currentTime = System.currentTimeMillis();
			
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				// Only return the Playlist if it wasn't cancelled
			} else {

				// Example: with a max age of 86,400,000 and a timestamp two days old, the age is
				// 172,800,000, which is larger, so the result is STALE. A timestamp in the future
				// makes the age negative and is also stale.
				ageMilliseconds = currentTime - playlistFile.timestamp; 
		  		if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) { 
					// Too old: report the STALE status without returning a Playlist
					setStatus(PlaylistStatus.STALE);
					return playlist;
		  		}
		  		
		  		playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService gets the playlist here, before onHandleIntent runs its cancellation
				// check and before currentPlaylist is assigned.
				AudioService.onPlaylistLoaded(playlist);
			}
			
		} catch (FileNotFoundException fe) {
			// This catch must come before the IOException one because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, unlike
		// onHandleIntent, which is queued. That lets a cancel reach work already running. The
		// intent is still passed on to super and later reaches the empty cancel branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancel();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void cancel() {
		
		// The flag is never reset, so any later LOAD or EXPAND handled by this instance reports a
		// cancellation.
		cancelled = true;
		
		if (playlistFile != null) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (expander != null) {
			expander.cancel();
		}
		
		stopSelf();
	}
	
	/**
	 * Uses the same preferences file and "STATUS" key as saveStatus. The stored string must be a
	 * PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// substring drops the final "." of ACTION_PREFIX to form the preferences file name.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * These helpers report the last persisted status, not whether the service is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding;
		
		PlaylistStatus status = readStatus(context);
		isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding;
		
		PlaylistStatus status = readStatus(context);
		isExpanding = (status == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}
	
	/**
	 * Returns true for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrLoading;
		
		PlaylistStatus status = readStatus(context);
		isSavingOrLoading = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return isSavingOrLoading;
	}
	/**
	 * The field and the stored value are updated together, so the broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		
		// Carries the status set just before this call, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

  	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) { //  Invalid playlist or filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

  		// This replaces any load object, and onDestroy relies on the SAVING status to leave this
  		// save object alone.
  		playlistFile = new Playlist.PlaylistFile(playlist);
  		if (playlistFile == null) {
  			return;
  		}
  		
		try {
			
			playlistFile.save(this, filename);
			// SAVED is set only when save returns without throwing.
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);			
		}
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}
}
