/*
 * Loads, expands and saves a single shared playlist in the background, handling queued intents one
 * at a time and reporting each outcome as a local broadcast. onHandleIntent picks a branch by
 * action: a load reads a playlist file and checks its age, an expand rebuilds currentPlaylist with
 * tracks from string-array resources, and a save writes currentPlaylist to a file. Every status
 * change goes through setStatus, which keeps it in a field and in shared preferences so that
 * static helpers such as readStatus can query it from other components. A cancel intent is caught
 * in onStartCommand before it is queued, and it flags the loader or expander that is in use.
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

public class Audio530980_PlaylistManager extends IntentService {
    /**
     * Prefix for all action and broadcast names; with its trailing dot removed it also names the
     * preferences file that stores the status.
     */
    private static final String ACTION_PREFIX =
            "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.";
    /**
     * Preference key that setStatus writes the status name under; STATUS_KEY2 is the matching
     * extra in broadcasts.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String PLAYLIST_ID_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME";
    private static final String STATUS_KEY2 = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts go out through LocalBroadcastManager with the default category, so only receivers
     * registered with that manager in this process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; expand and save read it, and a successful load
     * or expand replaces it before broadcasting.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio530980_PlaylistManager() {
        // The class's simple name becomes the name of the worker thread.
        super(Audio530980_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra
     * onHandleIntent would use a one-day default.
     */
    static Intent createLoadIntent(final Context context, final String path) {
        final Intent result = new Intent(
                ACTION_LOAD, null, context,
                Audio530980_PlaylistManager.class);
        result.putExtra(FILENAME_KEY, path);
        result.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
        return result;
    }

    /**
     * Returns null for stale, cancelled, failed, missing or unreadable files, leaving the reason
     * in status. The loader is kept in a field so that a cancel can reach it mid-read.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before the read, so age is measured from when loading started.
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds maxAge
                // and the result is STALE. A future timestamp gives a negative age and also counts
                // as stale.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled or failed read returns null without a new status, leaving the
                // LOADING status the caller set.
                final boolean noData = loader.isCancelled() || loader.hasFailed();

                if (!noData) {
                    final long age = now - loader.timestamp;

                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus last persisted and returns UNKNOWN if none is stored.
     * valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name is ACTION_PREFIX without its last character, the same name that saveStatus
        // writes to.
        final SharedPreferences prefs = cw.getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist, or a null or empty fileName, goes straight to ERROR_SAVING and an error
     * broadcast. On success the early return skips that error tail.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);

                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    /**
     * Both the field and the preferences are updated together so that broadcastError and
     * readStatus report the same value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(final String fileName) {
        final Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(FILENAME_KEY, fileName);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * commit writes synchronously, so the status is stored before the following broadcast goes
     * out.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(STATUS_KEY2, status.name());
        if (fileName != null) {
            msg.putExtra(FILENAME_KEY, fileName);
        }
        if (playlistId != null) {
            msg.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so callers don't need a reference to the running
     * service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every branch of onHandleIntent
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in use for a save is left alone; otherwise a running or pending load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_KEY);
                // When the extra is absent the maximum age is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
                        24L * 60L * 60L * 1000L);

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(ACTION_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            msg.putExtra(FILENAME_KEY, fileName);
                            msg.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        final Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING after a failed read.
                        msg.putExtra(STATUS_KEY2, status.name());
                        msg.putExtra(FILENAME_KEY, fileName);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that the rest of the branch works on one playlist even
                // though the static field can be replaced.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    // All four resource ids must be supplied, because 0 is not a valid id and
                    // getStringArray would throw for it.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    final String fileName = intent.getStringExtra(FILENAME_KEY);
                    // Needs the flag plus a fileName that isn't empty; a null fileName gets
                    // through here and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false)
                            && !"".equals(fileName);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The id and name go through the constructor and the other fields are
                            // copied below, so the expanded playlist keeps the original's
                            // identity.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.creator = originalPlaylist.creator;
                                expander.annotation = originalPlaylist.annotation;
                                expander.info = originalPlaylist.info;
                                expander.image = originalPlaylist.image;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then receivers, and only then is the
                        // expanded playlist saved, so a save failure comes after the EXPANDED
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(ACTION_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msg.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(FILENAME_KEY);
                // Saves whatever the last load or expand stored in currentPlaylist.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the active loader
     * or expander at once. The intent is still passed to super, which queues it. stopSelf then
     * leads to onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
