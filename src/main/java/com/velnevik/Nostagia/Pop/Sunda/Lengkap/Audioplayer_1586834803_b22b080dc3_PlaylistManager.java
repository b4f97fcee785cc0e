/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action: a
 * load reads a file through PlaylistFile, an expand builds a new playlist from string-array
 * resources with PlaylistExpander, and a save writes the shared static current playlist, which
 * loads and expands also replace. Each step goes through setStatus, which keeps the status in a
 * field and also persists its enum name to private SharedPreferences. readStatus and the
 * isLoading, isSaving and isExpanding helpers answer from there for other components. Cancel
 * intents are caught in onStartCommand on the main thread, ahead of the queue, and flag the
 * running loader or expander.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.PlaylistExpander;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.PlaylistFile;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586834803_b22b080dc3_PlaylistManager extends IntentService {
	private static final String PKG = "com.velnevik.Nostagia.Pop.Sunda.Lengkap";
	private static final String ACTION_PREFIX = PKG + ".Audioplayer_1586834803_b22b080dc3.PlaylistManager";
	
	/**
	 * Sent after a successful expand; it carries PLAYLIST_ID but no FILENAME.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	/* External actions: */
	public static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	/* Extras for intents: */
	public static final String PLAYLIST_ID = PKG + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILENAME    = PKG + ".PlaylistManager.extra.FILENAME";
	public static final String STATUS      = PKG + ".PlaylistManager.extra.STATUS";
	public static final String MAX_AGE_MILLISECS = PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID    = PKG + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID   = PKG + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* Actions for broadcasts: */
	public static final String BROADCAST_ERROR            = ACTION_PREFIX + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Shared by all instances: set by a successful load or expand and by setCurrentPlaylist, and
	 * read as the input of expand and save; null until one of those runs.
	 */
	private static Playlist currentPlaylist = null;

	
	/* Current playlist manager operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	/* We can cancel a create or perform operation */
	private volatile boolean cancelled = false;

	/**
	 * Created in onCreate, so it exists before any onHandleIntent call; every broadcast here goes
	 * through it and so stays inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/* For loading and saving playlists */
	private volatile PlaylistFile loader;
	/* 
	 * We can cancel an expand, so we keep a threadsafe reference 
	 * to the ongoing expand 
	 */
	private volatile PlaylistExpander expander;
	
	
	
	public Audioplayer_1586834803_b22b080dc3_PlaylistManager() {
		super("Audioplayer_1586834803_b22b080dc3_PlaylistManager");
	}
	
	
	/**
	 * Call this if you want to load the latest state of the playlist
	 */
	static Intent createLoadIntent(Context ctx, String plFile) {
		final Intent intent = new Intent(ACTION_LOAD,
				null, ctx, Audioplayer_1586834803_b22b080dc3_PlaylistManager.class);
    	intent.putExtra(FILENAME, plFile);
    	// loadPlaylist checks age only when the value is above zero, so this 0 overrides the
    	// one-day default used when the extra is absent.
    	intent.putExtra(MAX_AGE_MILLISECS, 0L);  /* Note: Zero means no timeout */
    	return intent;
    }
	
	

	/**
	 * Fetch a local playlist from storage 
	 * 
	 * Multithreading issues:
	 * This function can also be interrupted by an Android OS thread that is 
	 * calling the onDestroy() method of this service.  The onDestroy() method
	 * may set the state of the PlaylistFile to cancelled.  
	 * 
	 * @param plFile name of the playlist file
	 * @param MaxAgeInMillisecs Ignore the saved playlist and return null
	 * 		if it is older than MaxAgeInMillisecs.  Zero or negative values
	 * 		will always return the playlist.
	 * 
	 * @return Playlist object, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String plFile, long MaxAgeInMillisecs) {
		// Kept in the field rather than a local, so onStartCommand and onDestroy can mark this
		// load cancelled while it runs on the worker thread.
		loader = new PlaylistFile();
		
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, plFile);
				
				// On cancel or failure the status stays LOADING; onHandleIntent then chooses
				// between CANCELLED_LOADING and a not-loaded broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					/* Playlist has been cancelled */
					return null;
				}
				
				// Age is the load start time minus the file's saved timestamp: for example, start
				// 10,000 and timestamp 4,000 give 6,000 ms, which is stale for a 5,000 ms limit. A
				// negative age, from a timestamp later than start, also counts as stale when a
				// limit is set.
				long fileAgeInMillisecs = start - loader.timestamp;
				
				if (MaxAgeInMillisecs > 0 &&
						(fileAgeInMillisecs < 0 || fileAgeInMillisecs > MaxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				/* File is not stale */
				Playlist pl = loader.toPlaylist(this);
				
				// FRESH is set and the audio service is notified before onHandleIntent sends the
				// loaded broadcast.
				setStatus(PlaylistStatus.FRESH);
				/* Remember most recent playlist for the service */
				AudioService.onPlaylistLoaded(pl);
				return pl;
					
			} catch (FileNotFoundException FNFE) {
				/* Not an error per se */
				setStatus( PlaylistStatus.NOT_FOUND);
			} catch (IOException IOE) {
				// Any other read error ends as ERROR_LOADING, and null is returned.
				IOE.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the status persisted by saveStatus from the same preferences file, so any context in
	 * the app can call it; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status =  PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				PKG + ".Audioplayer_1586834803_b22b080dc3.PlaylistManager", 
        		                                           android.content.Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String currentStatusStr = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()); 
				// saveStatus writes name(), so valueOf maps the stored string back to the same
				// constant.
				status = PlaylistStatus.valueOf(currentStatusStr);
			}
		}
		return status;
	}
	
	/**
	 * Returns prefix that is used as the initial part of an Intent
	 * @return the action prefix, ending with a dot
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Replaces the playlist that the next expand or save acts on.
	 */
	static void setCurrentPlaylist(Playlist newPl) {
		currentPlaylist = newPl;
	}
	
	/**
	 * Save the playlist to the given destination 
	 * 
	 * @param pl Playlist object to save
	 * @param destination output file name for saving the playlist
	 */
	private void savePlaylist(Playlist pl, String destination) {
		boolean errorOccurred = false;
		
		// A missing playlist, or a null or empty destination, skips writing and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if (pl == null || destination == null || "".equals(destination)) {
			errorOccurred = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared field that onDestroy checks; while the status is SAVING,
			// onDestroy leaves this loader alone.
			loader = new PlaylistFile(pl);
			
			if (loader == null) {
				return;
			}
			
			try {
				if (false) { throw new IOException(); }
				loader.save(this, destination);
				setStatus(PlaylistStatus.SAVED);
				// On success only BROADCAST_PLAYLIST_SAVED goes out, since errorOccurred stays
				// false.
				broadcastSaved(destination);
			} catch (IOException IOE) {
				IOE.printStackTrace();
				errorOccurred = true;
			}
		}
		
		if (errorOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destination, null);
		}
	}
	
	/**
	 * The in-memory copy feeds broadcastError and the not-loaded broadcast, and the persisted copy
	 * lets the static helpers see the change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String savedAs) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, savedAs);    					
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(
				PKG + ".Audioplayer_1586834803_b22b080dc3.PlaylistManager", 
				android.content.Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before any broadcast that follows.
				prefsEditor.commit();
			}
		} 
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell a cancel from a failure by the STATUS extra, for example
		// CANCELLED_LOADING versus ERROR_LOADING; filename and id are added only when they are
		// known.
		intent.putExtra(STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		} 
		broadcaster.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		
		// EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
		// for the whole expand.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On shutdown, a running or pending load is marked cancelled unless the status is SAVING, and
	 * a running or pending expand is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel ongoing load and expand tasks
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in turn; each branch persists a starting
	 * status first and then a final one, followed by a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// from the start.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME);				
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
				// passes 0 instead.
				long maxAgeInMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 
                        24L*60L*60L*1000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename,
							maxAgeInMilliSecs);
					
					// cancelled is set by onStartCommand and never cleared in this class, so once
					// it is set, each later load on this instance reports CANCELLED_LOADING. A
					// cancelled expander left over from an earlier expand has the same effect.
					if (cancelled ||
							(loader != null && loader.isCancelled()
							|| this.expander != null && this.expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							final Intent loadedIntent = new Intent();
    						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The loaded playlist becomes the shared current one before the
    						// broadcast, so receivers can fetch it with getCurrentPlaylist.
    						currentPlaylist = loaded;
    						loadedIntent.putExtra(FILENAME, filename);
                			loadedIntent.putExtra(PLAYLIST_ID, loaded.id);	
    						broadcaster.sendBroadcast(loadedIntent);
    					}
					} else {
						// Reached for stale, missing or unreadable files. STATUS then holds STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without
						// throwing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(STATUS, status.name());
						notLoadedIntent.putExtra(FILENAME, filename);
	        			broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;
				String destFile;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand works on the shared current playlist, so a load or setCurrentPlaylist
				// must come first; with none it ends as ERROR_EXPANDING.
				Playlist plToExpand = currentPlaylist;
				Playlist expanded = null;
	
				if (plToExpand == null) {
					/* Nothing to expand */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = plToExpand.id;
				
				/* Resource ids of the string arrays used for expanding */
            	final int fileListResId = intent.getIntExtra(FILES_RES_ID, 0);
            	final int titleListResId = intent.getIntExtra(TITLES_RES_ID, 0);
            	final int descriptionListResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            	final int trackTypeListResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            	destFile = intent.getStringExtra(FILENAME);
            	
            	// A null FILENAME passes the empty-string test; savePlaylist then rejects it and
            	// reports ERROR_SAVING.
            	final boolean saveAfterExpanding = 
            	!"".equals(destFile) 
            	&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            	
				// A cancel that arrived before this point stops the expand before any resources
				// are read.
				if	(this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plToExpand.id);
					return;
				} else  if (plToExpand != null) {
    				final Resources res = this.getResources();
    				
    				if (res != null) {
    					
    					// Stored in the field so a cancel from onStartCommand or onDestroy can
    					// reach it while addTracks runs.
    					this.expander = new PlaylistExpander(plToExpand.id, plToExpand.name); 
        				
        				if (this.expander != null) {
        					// The four arrays are passed together to addTracks; a missing extra
        					// leaves its resource id at 0.
        					String files[] = res.getStringArray(fileListResId);
        					String titles[] = res.getStringArray(titleListResId);
        					String descriptions[] = res.getStringArray(descriptionListResId);
        					String trackTypes[] = res.getStringArray(trackTypeListResId);
        					this.expander.description = plToExpand.description;
        					this.expander.artist = plToExpand.artist;
        					this.expander.genre = plToExpand.genre;
        					this.expander.artwork = plToExpand.artwork;	
        					expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
        				}
    				} 
				} 
				
				// The expander's cancel flag wins over a built result, so a cancelled expand does
				// not replace the current playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					/* Make service aware of the latest playlist for continuity */
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null) {
						final Intent expandedIntent = new Intent();
                		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The expanded playlist replaces the shared current one, so a later
                		// ACTION_SAVE writes it.
                		currentPlaylist = expanded;
                		expandedIntent.putExtra(PLAYLIST_ID, expanded.id);
                		broadcaster.sendBroadcast(expandedIntent);
					}
					
					// Saving comes after the expanded broadcast, so receivers get that first and
					// then a saved or error broadcast for destFile.
					if (saveAfterExpanding) {
						/* Save the playlist after it is expanded */
						savePlaylist(expanded, destFile);
					}
				} else {
					/* Did not expand correctly */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
				// playlist it reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String destFile = intent.getStringExtra(FILENAME);	
				
				savePlaylist(currentPlaylist, destFile); 
				
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand() */
			} 
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, while onHandleIntent may
			// still be working on an earlier intent, so the flags reach work already in progress.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// After stopSelf, onDestroy runs its own cancel checks on the loader and the
				// expander.
				stopSelf();
			}
		}
		// super still queues the cancel intent, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
}
