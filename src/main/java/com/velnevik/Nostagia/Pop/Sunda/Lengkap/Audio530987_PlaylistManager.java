/*
 * Runs playlist load, expand and save requests one queued intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent picks the
 * branch by intent action: loading goes through loadPlaylist, saving goes through savePlaylist,
 * and expanding builds a new playlist from four string-array resources. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, so the static readStatus helpers can
 * answer from other components. The static currentPlaylist is the input for expand and save, and
 * it is replaced whenever a loaded or expanded playlist is broadcast. A CANCEL intent is acted on
 * in onStartCommand on the main thread, while the worker may still be busy.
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

public class Audio530987_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; callers reach it through getCurrentPlaylist
	 * and setCurrentPlaylist, and the broadcast methods overwrite it just before sending.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Kept in memory so that broadcasts can put the latest status name in their extras; setStatus
	 * mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	    
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio530987_PlaylistManager() {
		super("Audio530987_PlaylistManager");
	}

	/**
	 * The returned prefix is the common start of every action and broadcast string used below.
	 */
	public static String getActionPrefix() {
		return "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio530987_PlaylistManager.currentPlaylist = playlist;
	}
	
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.action.LOAD", null, ctx, Audio530987_PlaylistManager.class);
    	intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", filename);
    	// A maximum age of 0 disables the freshness check in loadPlaylist, so a file of any age is
    	// accepted.
    	intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return intent;
	}    
	
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}    
    
    static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}    
 
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}    
    
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager", 0);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				// Reads the value that writeStatusPref stores with commit, so a caller sees the
				// last status the service wrote, even after the service has stopped.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}    

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast method uses it, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// CANCEL must be handled here rather than in onHandleIntent, because intents queue
			// behind the running one; marking the loader and expander lets the worker's own checks
			// see the cancellation.
			if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
    	
		// Every intent, CANCEL included, is still passed on and queued; onHandleIntent returns
		// without doing anything for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is holding a save, so it is left running rather than being
		// marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME");
				// The extra falls back to 86400000 ms, which is 24 hours, when the intent does not
				// carry it; createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						                                86400000L);
				// Both a null and an empty filename end as ERROR_LOADING without touching the
				// loader.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, since loadPlaylist returns null for a
					// cancelled load just as it does for a failed or stale one.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// For STALE, NOT_FOUND or ERROR_LOADING, the receiver learns which one
						// from the STATUS extra.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				
				return;
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the shared playlist, so a load or setCurrentPlaylist must have
				// supplied one first; with none, the outer else reports ERROR_EXPANDING with no
				// ids.
				Playlist inputPlaylist = currentPlaylist;
				Playlist outputPlaylist = null;
				if(inputPlaylist != null) {
					String inputPlaylistId = inputPlaylist.id;
					
					// All four resource ids default to 0 when the extra is missing, and each is
					// passed straight to getStringArray.
					int filesResId = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME");
					// Saving is requested only when the flag is set and the filename is not empty;
					// a null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
					// A CANCEL that arrived before this point stops the work before any resources
					// are read.
					if(cancelled) {
						outputPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if(inputPlaylist != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							// expand playlist
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);							
							if(expander != null) {
					    		String[] fileNames = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		
					    		expander.title = inputPlaylist.title;
					    		expander.category = inputPlaylist.category;
					    		expander.description = inputPlaylist.description;
					    		expander.imageName = inputPlaylist.imageName;

								// The four arrays are handed over together as parallel lists of
								// file names, titles, descriptions and track types, and build
								// produces the output playlist.
								outputPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from the main thread during addTracks, so its
					// state is checked before the result is used.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if(outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is notified before the broadcast, and the broadcast is
						// what makes the expanded playlist current; the save uses outputPlaylist
						// directly.
						AudioService.onPlaylistExpanded(outputPlaylist);
						broadcastPlaylistExpanded(outputPlaylist);
						if(saveAfterExpanding) {
							savePlaylist(outputPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}		
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.action.SAVE".equals(action)) {
				// This status is set before the save starts, so onDestroy will not cancel the
				// loader while the file is being written.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
				return;			
			}
			else if("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
				return;
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			PlaylistStatus status = null;
			try {
				// The time is taken before loading, so the file age is measured against the moment
				// the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
				// loading interrupted: null is returned and onHandleIntent
				// checks for cancellation afterwards
				} else {
					long fileAgeMillis = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 2 hours old, fileAgeMillis is
					// 7200000, which is within the limit, so the result is FRESH; a timestamp in
					// the future gives a negative age and is STALE unless maxAgeMillis is 0 or
					// less.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);

						// record that a fresh playlist was loaded
						status = PlaylistStatus.FRESH;
						setStatus(status);

						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale file is not converted, so the method returns null and the caller
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				}
			}
			catch(FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch(IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The file object is stored in the loader field, so onStartCommand can mark a running
			// save as cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Only a completed save returns here; an invalid argument or an IOException
					// falls through to ERROR_SAVING and an error broadcast.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    
	/**
	 * The field and the preference are updated together, so in-process broadcasts and
	 * out-of-process readStatus calls report the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// persist status so that other components can read it
		writeStatusPref("STATUS", status);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The shared playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets the playlist named in the broadcast.
			currentPlaylist = playlist;
			
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Uses the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The current status is the only way a receiver can tell which operation failed and why; a
		// filename or id is added only when one is known.
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530987.PlaylistManager", 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// or the service stops.
				editor.commit();
			}
		}
	}

}
