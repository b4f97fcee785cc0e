/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status name kept in shared preferences. Callers
 * start the service with an action intent, such as the one from createLoadIntent, and
 * onHandleIntent dispatches it to loadPlaylist, the expansion steps or savePlaylist. Every status
 * change goes through setStatus, which updates the field the broadcasts read and persists it so
 * the static query helpers work from any component. A cancel intent is caught in onStartCommand on
 * the main thread and flags the running file or expander, which the worker checks once its
 * blocking step returns.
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

public class Audioplayer_1616728145_543b2fa06a_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * this process get them.
	 */
	private static final String ACTION_BROADCAST_ERROR = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS";
	/**
	 * readStatus and saveStatus must use this same preferences file and key, because the stored
	 * value is the enum name.
	 */
	private static final String STATUS_PREFS_NAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are created on the worker and read on the main thread by onStartCommand and onDestroy
	 * to cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static so it outlives each service instance; the loaded and expanded broadcasts set
	 * it, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a cancel intent sets this and nothing resets it, so it lasts for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1616728145_543b2fa06a_PlaylistManager() {
		super("Audioplayer_1616728145_543b2fa06a_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616728145_543b2fa06a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// This reads the persisted status rather than the instance field, so it works when no
		// service instance is alive.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPackagePrefix(){
		return "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Falls back to UNKNOWN when no status was ever written.
		SharedPreferences sp = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result;
		// Cancel is handled here because onHandleIntent runs queued intents in turn and could not
		// reach a load or expansion that is already running.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	@Override
	public void onDestroy() {
		// This is skipped while saving, so a save in progress is not marked cancelled; pending or
		// running loads and expansions are stopped.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole request, including
				// the early error path.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns because the load blocks; any of the three
					// flags discards the result even if a playlist was built.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means the file was stale, missing, failed or cancelled;
						// the not-loaded broadcast carries the current status name.
						if(newPlaylist != null)
							broadcastPlaylistLoaded(newPlaylist, filename);
						else
							broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept before expansion so error broadcasts still name the playlist.
					final String playlistType = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string; a
					// null name still passes here, and savePlaylist turns it into ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if(playlist != null) {
							final Resources resources = getResources();
							if(resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if(playlistExpander != null) {
									// The four string arrays are read from resources and handed to
									// addTracks in the order files, titles, descriptions, track
									// types.
									final String[] baseUrls = resources.getStringArray(filesResId);
									final String[] songTitles = resources.getStringArray(titlesResId);
									final String[] songDescriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copies the current playlist's metadata so the expanded
									// playlist keeps it.
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.description = playlist.description;
									playlistExpander.category = playlist.category;
									expandedPlaylist = playlistExpander.addTracks(baseUrls, songTitles, songDescriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is tested before the result, so a cancelled expander's output
					// is dropped even if build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistType);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the broadcast then makes the expanded
						// playlist current, and the save uses it directly.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistType);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current; a null playlist or an empty filename
				// ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus status = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// With a one-day limit (86400000) and a file timestamped two hours earlier,
					// age is 7200000, which counts as fresh; a future timestamp gives a negative
					// age and marks the file stale.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				} else
					result = null;
				// The normal path returns here, so the setStatus below runs only after an
				// exception; a cancelled or failed load without an exception keeps the LOADING
				// status.
				return result;
			} catch(FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Any failed check falls through to the ERROR_SAVING path at the end.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// The return skips the error path below.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting because the broadcast helpers read it right after.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call just after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Setting this before the broadcast lets receivers fetch the new playlist through
			// getCurrentPlaylist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * This sends the status name from the field, so callers set the error status first; the
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistType) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistType != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistType);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
