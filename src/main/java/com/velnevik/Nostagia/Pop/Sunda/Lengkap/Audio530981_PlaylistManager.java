/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each Intent's action. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences, so the static helpers can report progress to other components
 * without a service instance. Results go out as local broadcasts, and loaded or expanded playlists
 * also go to AudioService. The current playlist lives in a static field that expand and save read,
 * so an expand needs an earlier load or setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand, which flags the PlaylistFile or PlaylistExpander in use.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530981_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last status written to preferences. broadcastError copies it into EXTRA_STATUS,
	 * and onDestroy reads it so a save in progress is not cancelled; volatile because
	 * onStartCommand and onDestroy read it on the main thread while onHandleIntent writes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by the worker thread for each load or save, and read on the main thread by
	 * onStartCommand and onDestroy to mark the work cancelled.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset in this class, so every later load or expand on
	 * the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; a successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio530981_PlaylistManager()
	{
		super("Audio530981_PlaylistManager");
	}

	/**
	 * A max age of 0 means loadPlaylist accepts a file of any age; an intent without this extra
	 * gets DEFAULT_MAX_AGE_MILLISECS instead.
	 */
	static Intent createLoadIntent(Context context, String file)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530981_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
		return intent;
	}
	/**
	 * Returns the playlist and passes it to AudioService only when the file is read and young
	 * enough. Otherwise it returns null and sets status to NOT_FOUND, ERROR_LOADING or STALE, or
	 * leaves it LOADING when the file reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		long now;
		long age;

		Playlist playlist = null;

		playlistFile = new PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				// Taken before the read, so age is measured from the start of loading.
				now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					// Cancelled or destroyed
				}
				else
				{
					age = now - playlistFile.timestamp;

					// Example: with maxAge 86,400,000 and a file stamped 2 hours ago, age is
					// 7,200,000 and it loads. A timestamp in the future gives a negative age,
					// which is STALE unless maxAge is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet, so callers never get null.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;

		sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);

		if (sharedPreferences != null && sharedPreferences.contains(INTENT_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
				INTENT_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	public static String getPrefix()
	{
		return PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Saves only a non-null playlist under a non-empty name and then broadcasts SAVED. A null
	 * playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);

			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates the field first, so a broadcast sent right after carries the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(INTENT_STATUS, status);
	}
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void writeStatus(String name, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor;

		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(name, value.name());
				// commit writes synchronously, so readStatus elsewhere sees the status before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	/**
	 * Filename and id are added only when non-null, so receivers must allow for either extra being
	 * absent.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);

		localBroadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before onStartCommand and onHandleIntent, so the broadcast manager is
		// ready for every handler.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A save is left to finish so the file is not left half written; a pending or running load
		// and expander are cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = PlaylistFile.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		Playlist source;
		long maxAge;
	
		String action;
		String filename;
		boolean saveAfterExpanding;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String[] tracks;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Resources resources;

		if (intent != null)
		{
			action = intent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
	
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without the extra, files older than 24 hours are treated as stale.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);

					// Checked after loading, so a cancel that arrives after the file was read
					// still ends as CANCELLED_LOADING here, even though loadPlaylist has already
					// passed the playlist to AudioService.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// New playlist
								Intent broadcastIntent = new Intent();
	
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored so later expand and save requests work on this playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a cancelled or failed read.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				playlist = getCurrentPlaylist();

				if (playlist != null)
				{
					String id = playlist.id;

					source = playlist;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off even when the flag is set; a null
					// filename keeps the flag, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						playlist = null;
						return;
					}
					else
					{
						if (playlist == null)
						{
							playlist = null;
						}
						else
						{
							resources = getResources();
				
							if (resources == null)
							{
								playlist = null;
							}
							else
							{
								// The new expander keeps the current playlist's id and name and
								// copies its metadata. It then appends tracks from four parallel
								// resource arrays, and the built result replaces the playlist.
								expander = new PlaylistExpander(playlist.id, playlist.name);

								if (expander == null)
								{
									playlist = null;
								}
								else
								{
									tracks = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expander.copyright = playlist.copyright;

									playlist = expander.addTracks(tracks, titles, descriptions,
										trackTypes).build();
								}
							}
						}
					}

					// Catches a cancel made through onStartCommand while tracks were being added
					// or built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
	
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a following save or expand
							// starts from it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again; both writes store the same value.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * A cancel flags the running work and stops the service; it is then passed to onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
				playlistFile.state = PlaylistFile.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	private static final String PREFIX =
		"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.";
	private static final String PREFERENCES_NAME =
		"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager";
	/**
	 * Actions and broadcasts use PREFIX but extras use this different prefix, so senders and
	 * receivers must use these constants rather than build the keys themselves.
	 */
	private static final String EXTRA_PREFIX =
		"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.";
	private static final String INTENT_STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
		+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 3,600,000 ms per hour times 24 gives 86,400,000 ms, which fits in an int before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 3600000 * 24; // 24 hours
}
