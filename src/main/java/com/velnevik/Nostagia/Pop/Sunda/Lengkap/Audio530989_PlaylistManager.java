/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps one
 * process-wide current playlist in a static field. Each queued request reaches onHandleIntent.
 * LOAD reads a file through Playlist.PlaylistFile and checks its age. EXPAND builds a fuller
 * playlist from four string-array resources with Playlist.PlaylistExpander. SAVE writes the
 * current playlist. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static status helpers can answer from outside the service, and
 * outcomes are reported as local broadcasts. A CANCEL request is caught in onStartCommand on the
 * main thread, so it can flag the loader and expander while a worker-thread job is still running.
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

public class Audio530989_PlaylistManager extends IntentService {

  /**
   * An action to load a saved playlist from file on a separate thread. Associated extras:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS
   */
  public static final String ACTION_LOAD = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.action.LOAD";

  /**
   * An action to expand a minimal playlist on a separate thread. Associated extras:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING
   */
  public static final String ACTION_EXPAND = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.action.EXPAND";

  /**
   * An action to save the current playlist on a separate thread. Associated extras:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME
   */
  public static final String ACTION_SAVE = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.action.SAVE";

  /**
   * An action to cancel loading or expanding a playlist.
   */
  public static final String ACTION_CANCEL = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.action.CANCEL";

  /**
   * The filename that a playlist is loaded from or saved to.
   */
  public static final String EXTRA_FILENAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME";

  /**
   * The maximum age in milliseconds for a loaded playlist; older playlists are treated as stale, zero or less means no limit. The default is 86400000 milliseconds (= one day).
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The resource ID of the file paths for expanding a playlist.
   */
  public static final String EXTRA_FILES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID";

  /**
   * The resource ID of the titles for expanding a playlist.
   */
  public static final String EXTRA_TITLES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * The resource ID of the descriptions for expanding a playlist.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * The resource ID of the types for expanding a playlist.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * The status of the playlist manager.
   */
  public static final String EXTRA_STATUS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS";

  /**
   * The ID of the playlist associated with a broadcast.
   */
  public static final String EXTRA_PLAYLIST_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Indicates whether to save the playlist to file after expanding it.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Action indicating that loading a playlist succeeded. Associated extra:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Action indicating that loading a playlist failed. Associated extras:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Action indicating that expanding a playlist succeeded. Associated extra:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Action indicating that saving a playlist succeeded. Associated extras:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME
   */
  public static final String BROADCAST_PLAYLIST_SAVED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Action indicating that a loading/expanding/saving error occurred. Associated extras:
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME - optional, if a file was associated with the operation
   *   com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID - optional, if a playlist was associated with the operation
   */
  public static final String BROADCAST_ERROR = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.ERROR";

  /**
   * Static, so it is shared with other classes through the accessors below. It is replaced only
   * after a successful load or expand, just before the matching broadcast is sent.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * assigns it on the worker thread. savePlaylist also stores its PlaylistFile here.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this field's name, so each failure
   * path sets the status before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL request on the main thread. LOAD checks it after loading finishes, and EXPAND
   * checks it before building.
   */
  private volatile boolean cancelled;

  /**
   * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which lack
   * the Audio530989 segment.
   */
  public static String getActionPrefix() {
    return "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.";
  }

  /*package*/ static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /*package*/ static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio530989_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
    // These helpers read the persisted preference rather than the instance field, so they work
    // without a reference to a running service.
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /*package*/ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    // Returns UNKNOWN when no status has been written yet. A stored string that is not a
    // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    PlaylistStatus value = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager", 0);
    if (settings != null && settings.contains("STATUS")) {
      value = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return value;
  }

  /**
   * Updates the field and the preference together, so the worker thread and getStatus callers see
   * the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatusPreference("STATUS", status);
  }

  private void writeStatusPreference(String field, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager", 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(field, value.name());
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from this.status, so callers set the failure status first. The filename
   * and playlist ID extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Audio530989_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio530989_PlaylistManager.EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(Audio530989_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(Audio530989_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(Audio530989_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio530989_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio530989_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // An age limit of 0 disables the staleness check in loadPlaylist, which overrides the one-day
    // default that applies when the extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audio530989_PlaylistManager() {
    // The name passed to IntentService names its worker thread.
    super("Audio530989_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any request is handled, because every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // loader also holds the PlaylistFile of a save in progress, so a save is not marked cancelled.
    // A pending or running load is cancelled by writing its state directly.
    if (status == PlaylistStatus.SAVING) {
      /* saving is left running */
    }
    else {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent processes one intent at a time, so
      // a queued cancel would only be seen after the running job ends. The intent still goes on to
      // super and later reaches onHandleIntent, which just returns.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Flow: validate the filename, load, check for cancellation, then broadcast success or
        // failure.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default 86400000 is 24 × 60 × 60 × 1000 milliseconds, i.e. one day.
        long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename fails before any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
        // Cancellation takes priority: even if loadPlaylist returned a playlist, it is dropped and
        // not installed as current.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Installed before the broadcast is sent, so receivers that call getCurrentPlaylist
            // get the new playlist.
            Audio530989_PlaylistManager.setCurrentPlaylist(playlist);
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(notifyIntent);
          }
        }
        else {
          Intent notifyIntent = new Intent();
          notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
          // stays LOADING when the loader reported cancellation or failure without throwing.
          notifyIntent.putExtra(EXTRA_STATUS, status.name());
          notifyIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notifyIntent);
        }
      }

      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        /* make a local reference to the current playlist */
        Playlist currentPlaylist = Audio530989_PlaylistManager.getCurrentPlaylist();
        // Expansion needs an existing current playlist as its base, because its ID, name and
        // metadata are carried over.
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        /* get parameters we need for expanding playlist */
        String playlistId = currentPlaylist.id;
        // An absent extra gives 0, which is never a valid resource ID, so getStringArray below
        // would throw Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // Only an empty-string filename suppresses saving. A null filename still reads the flag,
        // and savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        Resources resources;
        Playlist playlist = null;
        // A cancel that arrives before expansion starts skips building entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          playlist = null;
          return;
        }
        else if ((currentPlaylist) != null && (resources = getResources()) != null) {
          this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Copies the base playlist's metadata, so the expanded playlist keeps it.
            this.expander.description = currentPlaylist.description;
            this.expander.imageUrl = currentPlaylist.imageUrl;
            this.expander.author = currentPlaylist.author;
            this.expander.link = currentPlaylist.link;
            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }

        // The expander may be cancelled during addTracks/build, either by CANCEL or by onDestroy.
        // In that case the built result is discarded.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // This receives the expanded playlist, which is only installed below.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio530989_PlaylistManager.setCurrentPlaylist(playlist);
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(notifyIntent);
          }

          /* save to file if specified */
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again after its own validation. The playlist saved is whatever
        // is current when this request runs, and null ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = Audio530989_PlaylistManager.getCurrentPlaylist();
        savePlaylist(playlist, filename);
      }

      else if (ACTION_CANCEL.equals(action)) {
        return;
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null and
   * leaves a status describing why. The loader is stored in the field so CANCEL and onDestroy can
   * mark it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistFile();
    if (loader == null) {
      return playlist;
    }
    try {
      // The time is taken before reading, so the age is measured from when the request started.
      final long timeNow = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) {
        return playlist;
      }

      // Example: maxAge 86400000 and a timestamp two hours old give an age of 7200000, which is
      // within the limit, so FRESH. A timestamp in the future gives a negative age, which is STALE
      // unless maxAge ≤ 0.
      long ageInMilliSec = timeNow - loader.timestamp;
      if (maxAgeMilliSec <= 0 || (ageInMilliSec >= 0 && ageInMilliSec <= maxAgeMilliSec)) {
        playlist = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent installs the playlist as current and
        // broadcasts.
        AudioService.onPlaylistLoaded(playlist);
      }
      else {
        setStatus(PlaylistStatus.STALE);
      }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Any invalid input ends with ERROR_SAVING and an error broadcast, before the loader field is
    // touched.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Reuses the loader field for the save, which is why onDestroy checks for SAVING before
    // cancelling loader.
    this.loader = new Playlist.PlaylistFile(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
}
