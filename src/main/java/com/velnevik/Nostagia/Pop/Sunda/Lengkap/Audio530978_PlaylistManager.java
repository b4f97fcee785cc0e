/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each job records its progress through setStatus, which keeps the status in a volatile
 * field and also commits it to private SharedPreferences, so the static getStatus helpers can read
 * it from elsewhere. Results go out as local broadcasts, and a successful load or expansion
 * replaces the static currentPlaylist. A CANCEL intent is caught in onStartCommand on the calling
 * thread, where it marks the running loader or expander cancelled; onHandleIntent checks those
 * marks once the work returns.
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

public class Audio530978_PlaylistManager extends IntentService {
	//
	// Static fields
	//
	private static Playlist currentPlaylist = null;

	
	//
	// Instance fields
	//
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand when a CANCEL arrives; volatile so that the worker thread running
	 * onHandleIntent sees it.
	 */
	private volatile boolean cancelRequested;
	
	/*
	 * References to the loader and the expander of the playlist, kept so that they can be cancelled
	 */ 
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	
	//
	// Constructors
	//
	public Audio530978_PlaylistManager() {
		super("Audio530978_PlaylistManager");
	}
	

	//
	// Static methods
	//
	public static String getActionPrefix() {
		return "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.";
	}
	
	/**
	 * Reads the status last committed by putStatus and returns UNKNOWN when none has been stored.
	 * The stored string must be a PlaylistStatus name, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last job recorded even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	private static final String PREFS_FILE = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	
	//
	// Static methods *to be called from the UI thread*
	//
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530978_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so any readable file is
		// accepted; an intent without this extra falls back to 24 hours in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	

	//
	// Private methods
	//
	
	/**
	 * Loads a playlist file into memory, only if certain checks are passed.
	 */
	private Playlist loadPlaylist(String filename, long recentPlaylistMaxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		// Stored in the volatile field before loading so that a CANCEL handled in onStartCommand,
		// or onDestroy, can mark this loader cancelled mid-load.
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)  {
	    	try	{
	    		// Taken before loading, then compared below with the timestamp the file reports.
	    		long timestamp = System.currentTimeMillis();
	    		playlistFile.load(this, filename);
	    		// A cancelled or failed load leaves the status unchanged and returns null;
	    		// onHandleIntent detects the cancelled case itself.
	    		if (playlistFile.isCancelled()) {
	    			// Loading was cancelled
	    		} else if (playlistFile.hasFailed()) {
	    			// Loading failed
	    		} else {
	    			// Age of the loaded data in milliseconds. With a max age of 86,400,000 (24 h)
	    			// and a file timestamp 90,000,000 ms before now, the age exceeds the limit and
	    			// the result is STALE; a file timestamp later than now gives a negative age,
	    			// also STALE. A max age of 0 or less skips the test.
	    			long filenameTimeSuffix = timestamp - playlistFile.timestamp;
	    			if (recentPlaylistMaxAgeMillisecs > 0 && 
	    					(filenameTimeSuffix < 0 || filenameTimeSuffix > recentPlaylistMaxAgeMillisecs)) {
	    	    		// The file we've loaded is not recent enough
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				// At this point we have data so we create the playlist and return it
		    			loadedPlaylist = playlistFile.toPlaylist(this);
		    			
		    			setStatus(PlaylistStatus.FRESH);
		    			
		    			// AudioService is told before onHandleIntent makes the playlist current
		    			// and broadcasts it.
		    			AudioService.onPlaylistLoaded(loadedPlaylist);
	    			}
	    		}
	    	} catch (FileNotFoundException fnfe) {
	    		// FileNotFoundException is caught before its superclass IOException, so a missing
	    		// file is reported as NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
    	
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist pl, String filename) {
    	// A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
    	// broadcast, and no file is touched.
    	if (pl == null || filename == null ||  "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so onDestroy can see it; onDestroy does not mark it cancelled while
		// the status is SAVING.
		playlistFile = new Playlist.PlaylistFile(pl);
		if (playlistFile == null)
			return;
		
		try {
			playlistFile.save(this, filename);
			
			// SAVED is recorded before the broadcast, so receivers that call getStatus see it.
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
		} catch (IOException ioe) {
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Communication with the client
	
	private void broadcastSaved(String filename) {
		// Sent through LocalBroadcastManager, so only receivers in this process get it; the extra
		// carries the filename that was written.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio530978_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(Audio530978_PlaylistManager.EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Always carries the current status name so receivers can tell which job failed and how;
	 * filename and playlist id are added only when non-null, and EXPAND errors pass the base
	 * playlist id instead of a filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio530978_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every status change goes through here, so the in-memory field and the persisted copy stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String k, PlaylistStatus v) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(k, v.name());
				// commit writes synchronously, so the value is stored before the next step, such
				// as a broadcast, runs.
				editor.commit();
			}
		}
	}
	
	
	//
	// IntentService and Service methods
	//
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method uses this; onCreate runs before any intent reaches
		// onHandleIntent, so it is set in time.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A file being saved is not touched; only a loader that is still running or pending is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// Expansions are cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			Playlist loadedPlaylist = null;
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check so that isLoadingOrExpanding reports
				// true for the whole job.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 24 h, which is 86,400,000 ms; createLoadIntent
				// always sends 0, which disables the age test.
				final long recentPlaylistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24h
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				loadedPlaylist = loadPlaylist(filename, recentPlaylistMaxAgeMillisecs);
				
				// Cancellation takes precedence: even when a playlist was loaded, it is not made
				// current and CANCELLED_LOADING is reported. The expander test applies to one left
				// in the field by an earlier EXPAND job.
				if (cancelRequested || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio530978_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, or LOADING when the loader failed without another status being
					// set.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio530978_PlaylistManager.BROADCAST_PLAYLIST_NOTLOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// currentPlaylist is the basis for expansion
				Playlist plBase = currentPlaylist;
				if (plBase == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured first so that error broadcasts name the base playlist even when
				// expansion produces nothing.
				String playlistId = plBase.id;
				
				// All four ids default to 0 when absent; Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must pass
				// all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean userChoseToSave = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) && !"".equals(filename);
				
				// A CANCEL that arrived before this point stops the job before any resources are
				// read.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plBase.id);
					return;
				} else if (plBase != null) {
					Resources res = getResources();
					if (res != null) {
			            // Held in the field so that onStartCommand and onDestroy can cancel it
			            // while addTracks or build runs. It gets the base playlist's id and name,
			            // and the base's description, genre, category and version are copied in
			            // below.
			            playlistExpander = new Playlist.PlaylistExpander(plBase.id, plBase.name);
			            if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
					        playlistExpander.description = plBase.description;
							playlistExpander.genre = plBase.genre;
							playlistExpander.category = plBase.category;
							playlistExpander.version = plBase.version;
							
							loadedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
								.build();
			            }
					}
				} 
				
				// Checked first, so a cancelled expansion is reported as CANCELLED_EXPANDING even
				// when build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (loadedPlaylist != null) { 					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist, which becomes current
					// just after.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio530978_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(Audio530978_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs only after the EXPANDED broadcast, moving the status on to
					// SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
					if (userChoseToSave) {
						savePlaylist(loadedPlaylist, filename);
					}
				} else {
					// Reached when the resources object was null or build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist or filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Does nothing: the CANCEL action is handled by onStartCommand()
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before super queues the intent, so the running job sees the cancel marks
			// without waiting behind the CANCEL intent in the queue.
			if (Audio530978_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// onStartCommand() might run on a different thread from onHandleIntent(), so we need to set this flag to signal that we want to stop the service
				this.cancelRequested = true;
				// Propagate cancellation to the instance that's currently running
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy cancelling
				// whatever is still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	//
	// Constants
	//
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Action and broadcast strings share the prefix from getActionPrefix, while the EXTRA keys
	 * below use a fixed prefix of their own.
	 */
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOTLOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	final static String EXTRA_FILENAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME";
	final static String EXTRA_STATUS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/*
	 * If set to true, saves the playlist to the file indicated by EXTRA_FILENAME after expanding it
	 */
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";


}
