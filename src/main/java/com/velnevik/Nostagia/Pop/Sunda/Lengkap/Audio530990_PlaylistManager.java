/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to listeners in the same process through LocalBroadcastManager. Each
 * step records its progress as a PlaylistStatus, held in a volatile field and also written to
 * private SharedPreferences, so the static helpers can query it from any ContextWrapper without a
 * service instance. A loaded or expanded playlist is kept in a static field that outlives the
 * service; it is returned by getLoadedPlaylist and is the input for expansion and saving. Cancel
 * intents are intercepted in onStartCommand on the main thread, so they can flag running work
 * before the queued intent reaches onHandleIntent.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists
 * on a separate handler thread and reports the outcome through local broadcasts.
 */
public class Audio530990_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; only ACTION_LOAD has a factory method in this
     * class.
     */
    private static final String ACTION_LOAD = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.action.CANCEL";

    /**
     * Every action and broadcast string starts with the value returned by getActionPrefix, so a
     * receiver can match them by that prefix.
     */
    private static final String BROADCAST_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio530990 segment, so unlike the action strings they
     * do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key under which setStatus persists the status name for readStatus.
     */
    private static final String PERSISTENCE_PREFS = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager";
    private static final String PERSISTENCE_STATUS = "STATUS";

    /**
     * Static so the playlist survives after the service stops once its queue is empty, and stays
     * readable through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a cancel intent and never reset here, so once set it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio530990_PlaylistManager() {
        super("Audio530990_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeInMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio530990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even after the service
     * has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PERSISTENCE_PREFS,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PERSISTENCE_STATUS)) {
            status =
                    PlaylistStatus.valueOf(prefs.getString(PERSISTENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; the framework calls onCreate before any
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to run; only a running or pending load has its PlaylistFile
        // marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            // Cancel any in-progress file I/O.
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // Expansion is cancelled whatever the current status is.
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the limit is 86400000 ms, one day; createLoadIntent
                // always supplies 0, which disables the check.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if(filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Any of three signals counts as cancellation: the flag, the file's state, or
                    // an expander left in the field by an earlier expand on this instance.
                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder ==  null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {

                            // If the file was loaded successfully, send a broadcast to notify listeners.

                            if (playlist != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Keep the playlist in memory so listeners can fetch it with getLoadedPlaylist().

                                loadedPlaylist = playlist;

                                // Listeners get the filename and playlist id; the playlist itself
                                // is fetched through getLoadedPlaylist.
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Load failed
                            Intent broadcast = new Intent();
                            // The status extra carries whatever loadPlaylist last set, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, so listeners can tell why the
                            // load produced nothing.
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once into a local, so a later setLoadedPlaylist call
                // does not change the input partway through expansion.
                final Playlist playlistToExpand = loadedPlaylist;
                String playlistToExpandID = null;
                if(playlistToExpand != null) {
                    playlistToExpandID = playlistToExpand.id;
                    // A missing resource-id extra arrives as 0, which Resources.getStringArray
                    // rejects with Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag; a null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while addTracks runs.
                            playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if(playlistBuilder != null) {
                                // The four arrays are passed together to addTracks, one entry per
                                // track.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Carry the playlist's own properties over to the expanded copy.
                                playlistBuilder.name = playlistToExpand.name;
                                playlistBuilder.category = playlistToExpand.category;
                                playlistBuilder.description = playlistToExpand.description;
                                playlistBuilder.coverImage = playlistToExpand.coverImage;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins even when build() has already returned a playlist.
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpandID);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before listeners are told
                        // through the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        // If the playlist was expanded successfully, send a broadcast to notify listeners.

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the playlist in memory so listeners can fetch it with getLoadedPlaylist().

                            loadedPlaylist = playlist;

                            // Only the playlist id is sent; the expanded playlist replaces
                            // loadedPlaylist just above.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving follows the broadcast and moves the status from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if(save) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpandID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {

                // Saves whatever loadedPlaylist holds when the intent is handled; a null playlist
                // yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancellation must happen here: onHandleIntent runs intents in order, so a queued cancel
        // would only be seen after the current work had finished.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Request any operations be cancelled, then stop the service.
            cancelled = true;

            // Cancel any in-progress file I/O and expansion.
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if(playlistBuilder != null)
                playlistBuilder.cancel();

            // Stopping the IntentService quits its worker looper, so queued intents not yet
            // handled are dropped, and onDestroy cancels expansion again.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Each load gets a fresh PlaylistFile, held in the field so cancellation can reach it.
        playlistFile = new Playlist.PlaylistFile();

        Playlist result = null;

        if (playlistFile == null)
            return result;

        try {
            // The time is taken before load, so the time spent reading is not counted in the age.
            long now = System.currentTimeMillis();

            // If the file is loaded without being cancelled or failing:
            //      1) check whether the age of the file data is within the maximum age
            //      2) return the playlist read from the file
            //      3) hand the playlist to the audio service

            playlistFile.load(this, filename);

            // A cancelled or failed load returns null without changing the status from LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                long ageInMillisecs = now - playlistFile.timestamp;

                // Example: with now 5000 and timestamp 1000, the age is 4000 and passes a one-day
                // limit; a timestamp later than now gives a negative age and is treated as STALE.
                if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                Playlist playlist = playlistFile.toPlaylist(this);
                result = playlist;

                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the loaded playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch(FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for
            // NOT_FOUND to be reported apart from other I/O errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Lets other code install the playlist that expand and save will use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio530990_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist( Playlist playlist, String filename ) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, with the
        // filename in the broadcast when there is one.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any load's PlaylistFile, so a cancel intent during a save marks this saving
            // file CANCELLED.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // The file was saved successfully. Send a broadcast to notify listeners.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
    }

    /**
     * Updates the in-memory status used in broadcasts and the persisted copy read by the static
     * helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PERSISTENCE_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PERSISTENCE_PREFS,
                Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status at the moment of sending, so listeners can tell a cancellation from
        // an error.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Only the identifiers that are known are attached; callers pass null for the others.
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the filename is sent, because the saved playlist is still the one held in
        // loadedPlaylist.
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }
}
