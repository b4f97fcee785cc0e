/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. Each request
 * moves a volatile status through setStatus, which also commits the status name to shared
 * preferences, so the static status helpers can check progress from any context. Results go out as
 * local broadcasts. A successful load or expansion also becomes the static currentPlaylist, which
 * later save and expand requests use as their input. The loader and expander fields let
 * onStartCommand and onDestroy cancel work that the worker thread is still running.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists on a background worker
 * thread, reporting the results through local broadcasts and keeping the
 * latest status in shared preferences.
 */
public class Audio530983_PlaylistManager extends IntentService {
	/**
	 * PREFS_NAME is derived from this prefix by dropping its final character, the trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530983.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.";

	// Service actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * A save request carries only a filename; the playlist written is the static currentPlaylist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Acted on in onStartCommand as soon as it arrives, not in queue order.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts sent in response
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ended without cancellation but produced no playlist; its status extra
	 * gives the reason, such as STALE or NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Shared by load, save and expand failures and cancellations; receivers tell them apart by the
	 * status extra and by which of filename and playlist id are present.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Shared preferences
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);
	/**
	 * Key under which setStatus stores the enum name of the status.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Intent "extras"
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// A value of 0 or less accepts a cached playlist of any age
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * This and the next three extras are string-array resource ids read by an expand request; a
	 * missing extra defaults to 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written only by setStatus; volatile because the worker thread sets it while onDestroy and
	 * the broadcast helpers read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; set by successful loads and expansions or by
	 * setCurrentPlaylist, and read as input by save and expand requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onStartCommand on the main thread and checked by the worker thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	// Non-null once a load/save or an expansion has been started
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Replaced for each expansion; onStartCommand and onDestroy use it to cancel one that is still
	 * running.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio530983_PlaylistManager() {
		// The IntentService(String) superclass constructor is used to name the
		// worker thread, important only for debugging.
		super("Audio530983_PlaylistManager");
	}

	// Builds an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent start this service rather than being resolved by
		// its action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530983_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super enqueues the intent, so a cancel takes effect while
		// the worker thread is still inside an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age defaults to 1000*60*60*24 = 86,400,000 ms, one
				// day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				playlist = null;	
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// omits the filename extra only when it is null.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Any of the three cancellation signals turns the result into CANCELLED_LOADING
				// even when a playlist was loaded, and that playlist is then not made current.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					if (playlist != null) {
						sendSuccessBroadcast(filename, playlist);
					} else {
						// No playlist and no cancellation: status holds the reason set by
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null current playlist or a null filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once, so a concurrent setCurrentPlaylist cannot swap the input partway
				// through the expansion.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String playlistId = inputPlaylist.id;
				String filename;
				boolean saveAfterExpansion = false;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saving may still be requested and then ends
				// in ERROR_SAVING inside savePlaylist.
				if (!"".equals(filename)) {
					saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, inputPlaylist.id);
					return;
				} else {
					Resources resources = null;
					if ((resources = this.getResources()) != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {
							// Each resource id must name a string array; getStringArray throws
							// Resources.NotFoundException otherwise, including for the default 0.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the remaining playlist details into the expander
							// before proceeding
							expander.description = inputPlaylist.description;						
							expander.author = inputPlaylist.author;
							expander.category = inputPlaylist.category;
							expander.artwork = inputPlaylist.artwork;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// An expander cancelled by onStartCommand or onDestroy during addTracks is
				// reported as CANCELLED_EXPANDING before any result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				// Order matters: AudioService is notified and the broadcast makes the result
				// current before the optional save, which then moves the status on to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					sendExpandedBroadcast(expandedPlaylist);
					if (saveAfterExpansion) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
	    loader = new Playlist.PlaylistFile();
	    Playlist newPlaylist = null;
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that is cancelled or fails without an exception returns null and leaves
				// the status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A positive maxAgeMilliSecs rejects cached copies that are older
					// than it or dated in the future
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// No cached copy of the requested Playlist exists
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing loader makes a later cancel target this save; onDestroy leaves it alone
        	// while the status is SAVING.
        	loader = new Playlist.PlaylistFile(playlist);
        	if (loader != null) {
        		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					// Returns early, so the shared failure path below runs only when saving did
					// not succeed.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
	    setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preference serves the static readers in other
		// components.
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	// Some operations should only run if an operation isn't already in progress.
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus preexistingStatus = readStatus(context);
		return (preexistingStatus == PlaylistStatus.LOADING || preexistingStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus preexistingStatus = readStatus(context);
		return (preexistingStatus == PlaylistStatus.SAVING || preexistingStatus == PlaylistStatus.EXPANDING);
	}

	// returns the most recent status for the Playlist Manager
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The status is stored by its enum name
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			returnStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null && (prefsEditor = prefs.edit()) != null) {
			prefsEditor.putString(key, value.name());
			// commit() writes synchronously, so the status is stored before the worker continues.
			prefsEditor.commit();
		}
	}

	@Override
	public void onDestroy() {
	    // While saving, a running loader is left to finish its write; otherwise a pending or
	    // running loader is marked cancelled, as is a pending or running expander in every case.
	    if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
	    			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	    		}
	    	}
	    }
	    if (expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
	    		expander.cancel();
	    	}
	    }
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell cancellations from errors.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendSuccessBroadcast(String filename, Playlist resultPlaylist) {
		if (resultPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only here, when a success broadcast is actually
			// sent.
			currentPlaylist = resultPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendExpandedBroadcast(Playlist resultPlaylist) {
		if (resultPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = resultPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the input for later save and expand requests.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
