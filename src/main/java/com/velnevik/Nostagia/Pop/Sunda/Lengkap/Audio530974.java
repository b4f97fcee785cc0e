/*
 * Drives a playlist screen for audio tracks, with a track list, play, pause, previous and next
 * buttons, a seek bar, and shuffle and repeat toggles. The screen binds to AudioService to play
 * tracks, and it asks the Audio530974_PlaylistManager service to load, expand and save the
 * playlist; results come back as local broadcasts that replace the shared playlist field. Both the
 * activity and the bound service hold and change that playlist, so most actions first check with
 * isSamePlaylist whether the service is working on it. onCreate builds or requests the playlist,
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters. Context menu actions set a track as a sound through a write-settings step and a
 * storage-permission step, and show track details through a progress dialog (id 3) that leads to
 * an info dialog (id 2).
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevik.Nostagia.Pop.Sunda.Lengkap.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times: as the context, as the row click
 * listener and as the row context-menu listener. It is also the click listener for every control
 * button wired up in onCreate.
 */
public class Audio530974 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Analytics category for this screen. The value is always the fixed string "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Analytics title, taken from the same string resource that onCreate uses for the toolbar
     * title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530974_activity_title);
    }

    /*----------------------------------------------------------------------------
    /* Fields
    /*--------------------------------------------------------------------------*/

    //
    //  Data
    //

    private Playlist playlist;

    /**
     * Set by audioConnection.onServiceConnected from the binder and cleared in onDestroy. It stays
     * null until the first bind finishes, so every use below checks it first or goes through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;

    //
    //  Detailed track info
    //

    int trackInfoScrollY;
    /**
     * These trackInfo fields hold the text shown in the track info dialog (id 2). They are filled
     * by showTrackInfo or by the TrackInfoCallback in onPrepareDialog, read back in
     * onPrepareDialog, and written to the saved-state bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null only while the progress dialog (id
     * 3) is waiting. onSaveInstanceState stores it as "GettingTrackInfo", and onCreate then treats
     * the info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch now running, if any. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and set back to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose metadata request returned null. isNewHtml
     * compares against it, so the same stream is not queried again. It is volatile, so a write
     * made on one thread is seen on the others.
     */
    volatile String lastBadHtml;

    //
    //  View objects and view groups
    //
    protected RecyclerView recyclerView;

    /**
     * Used by restoreListPosition and saveListState to scroll to, and read back, the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /*----------------------------------------------------------------------------
    /* Action bar menu fields
    /*--------------------------------------------------------------------------*/

    //
    //  References to action bar menu items
    //

    private MenuItem refreshMenuItem;

    //
    //  Flag for whether to start progress animation when refresh menu item
    //  becomes available
    //

    private boolean startProgressWhenReady;

    //
    //  Flag for whether to display the refresh menu action
    //

    private boolean needRefreshAction;

    /*----------------------------------------------------------------------------
    /* Private fields
    /*--------------------------------------------------------------------------*/

    private static boolean firstRun = true;
    /**
     * A static instance, so every instance of this activity shares one checker. isParentReachable
     * asks it about the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //
    // State
    //

    int brandIndex = -1;

    // Pending request state for setting a track as a ringtone
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this field holds the track index that the context menu passed as the
     * second argument to ensureStoragePermission or requestWriteSettingsPermission. A value of -1,
     * like -1 in pendingRequestCode, means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    /**
     * One Toast is reused through showToast. Each new message replaces the old one's text instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting value only. applyThemeColors, which onCreate calls, replaces it from the toolbar
     * theme or from a swatch color.
     */
    private int accentColor = -536870913;
    /**
     * Colors the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from accentColor through the theme's secondary text color.
     */
    private int iconColor = -536870913;

    //
    //  Media service state
    //

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so that onStart does not bind twice before
     * onServiceConnected sets serviceBound. onStop unbinds when either flag is set, then clears
     * both.
     */
    private boolean bindRequested = false;

    /**
     * These four flags decide which entries onCreateItemContextMenu adds. onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu always shows the share item in the action bar with its icon.
     * When false, it removes the share item.
     */
    private boolean shareAsAction = true;

    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Last dark swatch color that was not white. It is applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view does not exist yet. It is
     * saved as "StatusText" and compared against the no_track string to decide whether a new title
     * may overwrite it.
     */
    private String statusText;
    /**
     * The seek bar and text views are looked up lazily and cached. onStop nulls titleView and
     * seekBar so they are found again after the next start.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Blink phase for the current-time text. Each blinkTimer tick flips it.
     */
    private boolean titleVisible = false;
    /**
     * True when the track resources need expanding through the playlist manager. In that case
     * loading, saving and the refresh action all go through that service.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready. onCreate
     * clears it, and refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread. Dialog
     * changes made from fetch callbacks are routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Index from the "AutoPlayTrack" launch extra, or -1. It is played once by refreshAdapter or
     * onServiceConnected, whichever finds both playlist and service first, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Set by cacheConnection when the cache service binds. The context-menu download actions use
     * it directly when present, and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader serviceHolder;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a running sync stops with the screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    //
    //  Local broadcaster and receivers
    //

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is registered in onStart only if its field is null, and unregistered and
     * nulled in onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*----------------------------------------------------------------------------
    /* Subclass callback overrides
    /*--------------------------------------------------------------------------*/

    @Override
    protected boolean isDetailActivity() {
        // Always false; this list screen is not a detail screen.
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Always true; the toolbar is enabled for this screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Always false; the base activity's custom window color handling is turned off.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*----------------------------------------------------------------------------
    /* Methods
    /*--------------------------------------------------------------------------*/

    /**
     * @return A "Listening to ..." string containing a brief description of the item
     */
    private String getTrackDescription(AudioItem item) {
        // The description has one of these forms:
        //
        // Title
        // Title (album)
        // Title (album, artist)
        // Title (album, artist, year)
        // Title (album, year)
        // Title (artist)
        // Title (artist, year)
        // Title (year)
        // Source
        // Title Source
        // Title (album) Source
        // Title (album, artist) Source
        // Title (album, artist, year) Source
        // Title (album, year) Source
        // Title (artist) Source
        // Title (artist, year) Source
        // Title (year) Source
        //
        // then wrap in a "Listening to ..." string.
        String  trackDescription = "";
        // Example: title "Song", album "Best", year "1999" gives "Song (Best, 1999)". A remote
        // item adds a space and its URI. With no title only the URI is used. A null item or one
        // with no text gives "".
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty. The nested branches place ", " only between fields that are
                // present, so album and year alone give "(album, year)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                trackDescription = title;
                // Add the source
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                // No title; just use the source
                String source = item.uri;
                if ((source != null) &&  (source.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        // Wraps the text in the listening_to format string. An empty description returns "" rather
        // than a wrapped blank, so the share handlers can notice it and fall back to the station
        // name.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    // Request codes 1, 2 and 3 set a ringtone, a notification sound and an alarm sound
    private void ensureStoragePermission(int requestCode, int ringtoneType) {
        // The request is stored first so the rationale dialog's OK button can reuse
        // pendingRequestCode, and so that onRequestPermissionsResult knows which track to act on
        // when the system reply arrives.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // Once WRITE_EXTERNAL_STORAGE is already granted, no dialog appears and the ringtone is
        // set at once in the else branch below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if the permission request should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the permission rationale
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission request
                                        ActivityCompat.requestPermissions
                                                (Audio530974.this, new String[]
                                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // OK is the only button that continues the request. Any
                                        // other button clears the pending state, so a later
                                        // permission result cannot act on a stale request.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Show the system permission request
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request code to sound type: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION and 3 is
            // TYPE_ALARM. The first argument is the stored track index. Any other code does
            // nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was completed here rather than through a system dialog, so the pending
            // state is cleared at once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, treating it as stale past
     * the given age in milliseconds. The result comes back as a PLAYLIST_LOADED broadcast, which
     * installs the playlist, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist. onCreate
     * passes 0 while track info is showing or pending and 86400000 otherwise (24 × 3600 × 1000,
     * one day); onRestart passes one day.
     */
    private void loadPlaylist(long staleThresholdMillis) {
        Intent intent =
                new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio530974_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                "Audio530974_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleThresholdMillis);
        startService(intent);
    }

    /**
     * The track is looked up through the adapter rather than the playlist, so nothing plays when
     * the adapter is missing or returns null for the index. The service must already be bound for
     * this method to act.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent is sent, so the
                // index refers to this playlist. startIndex is reset to 0 and auto-resume is turned
                // off.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi treat the title as stale
                // and show the service's now-playing text for the new track.
                titleView = null;
                // When not yet bound, this binds with the same play intent, and onServiceConnected
                // later refreshes the UI. When bound, the UI is refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist in, so the
     * RecyclerView keeps its adapter across loads and expansions.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Create an adapter if necessary; otherwise merely refresh the
        // playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio530974));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the saved scroll position after the data is in place, so the position refers to
        // the new rows.
        restoreListPosition();
        // Auto-play needs both the playlist and a bound service; otherwise the flags stay set for
        // onServiceConnected. Playback starts only if the service is stopped, or paused on a
        // different playlist. For example, with autoPlayTrack 3 and the service paused on this
        // same playlist, nothing plays, but the flags are still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Resolves the repeat mode from the saved preference first, then from the activity playlist,
     * then from the service, and finally falls back to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, falling back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Named preferences file for the repeat and shuffle modes. It is separate from getPreferences,
     * which the list-position methods use.
     */
    private SharedPreferences getActivityPrefs() {
        return this.getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The default OFF covers a missing key. Enum valueOf throws IllegalArgumentException for a
     * stored string that names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads the "PLAYLIST_MODE" key, which setShuffleMode writes. A missing key gives SEQUENTIAL,
     * and an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to 0, the top of the
     * list. It only scrolls when the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, the activity playlist's playback state name and its
     * current index. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example when the list is empty, so 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist object is handed over through the manager's static setter, and the intent
     * carries only the file name. The setter must run before startService so the service sees this
     * playlist.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio530974_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                "Audio530974_playlist.json");
        Audio530974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with this screen's name, download policy, saved modes and owner,
     * and passes it through the static setter. The track resource arrays go as extras for the
     * manager to fill in, and SAVE_AFTER_EXPANDING asks it to write the file. The local variable
     * shadows the field, which changes only when PLAYLIST_EXPANDED arrives. The refresh animation
     * started here stops on that broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio530974_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio530974/playlist_1";
        playlistExpander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio530974_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist manager saves the expanded playlist to the given file
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530974_track_files);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530974_track_titles);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530974_track_descriptions);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530974_track_types);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                "Audio530974_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * "Playing" here means only that the service holds the same playlist, whatever its playback
     * state. A true result also guarantees audioService is non-null, which callers such as onClick
     * rely on.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Re-finds the seek bar on every call. When the service holds this playlist, it copies
     * duration, position, title and button state from the service. Otherwise it resets every
     * control to the no-track state and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar =
                (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                int duration;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only overwrites the title when no title view is cached, or the status is
                    // empty or no_track. This keeps error text from the ERROR broadcast in place,
                    // while playTrack nulls titleView to force a refresh.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 from the service is treated as unknown, so the bar sits at
                    // 0 and the clock reads 0:00.
                    if ((duration = audioService.getPosition()) != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop only while playing. The
                    // updater reposts itself only while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1 * DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on every call. Only user drags seek, and only when
                // the service still holds this playlist; the time text follows the thumb as long
                // as the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the view lazily. If the layout has no time_current view, the call does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) this.findViewById(R.id.time_current);

        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the time_total view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) this.findViewById(R.id.time_total);

        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved in
     * onSaveInstanceState and reapplied in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        // Maybe we haven't created the view yet
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause shows only when the argument is true and the
     * service holds this playlist. For example, with an argument of true while the service plays
     * another playlist, the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean pausing) {
        boolean isPlaying = (pausing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, redraws the indicator, and
     * persists "REPEAT_MODE". A toast appears only for a non-empty message; the options menu
     * passes null, so menu changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity playlist. The service's playlist gets its mode
     * too, but it is reshuffled only when there is no activity playlist or when matches reports a
     * difference. The mode is then persisted as "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !audioServicePlaylist.matches(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * OFF and any other value use the plain repeat icon in iconColor. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolors the button and leaves whatever drawable is already set. SEQUENTIAL and
     * any other value reset the drawable and use iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * False for a null URI or for the URI whose metadata last came back null. True otherwise,
     * which lets onPrepareDialog decide whether to query the stream again.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Called from the stream metadata callback and from the asset error path. The pending fetch is
     * cleared first, so onSaveInstanceState no longer stores it. The dialog work is posted to the
     * handler, which removes the progress dialog (3) and opens the info dialog (2).
     */
    private void showTrackInfo(AudioItem item, ShoutcastMetadata metaData) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The metadata is compared by reference with the empty() value, which is how a
                    // failed or skipped lookup is passed in. In that case only the title and
                    // description are shown.
                    if ((metaData != null) && (metaData != ShoutcastMetadata.empty())) {
                        String sep = System.getProperty("line.separator");
                        // Station name
                        if (metaData.getStreamTitle().length() > 0) {
                            // The stream title goes below the track title, two line separators
                            // down, in the dialog's title text.
                            trackInfoTitle = item.title + sep + sep + metaData.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Station status
                        String status = getString((metaData.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // The stream details are built one line each: online status, current and
                        // unique listeners, peak, maximum and bitrate, each followed by a line
                        // separator.
                        shoutcastInfo += (status + sep);
                        // Current listeners
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                metaData.currentListeners, metaData.uniqueListeners);
                        shoutcastInfo += sep;
                        // Peak listeners
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                metaData.peakListeners);
                        shoutcastInfo += sep;
                        // Max listeners
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                metaData.maxListeners);
                        shoutcastInfo += sep;
                        // Top bitrate
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                metaData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Live items have no tag data, so artist, album and year are blanked, and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id. The separate
     * cancel listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult picks the request up from there and continues
     * to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open up the settings panel
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Stops the timer and forces the time text visible, because a blink may have left it
     * invisible. It does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null text is ignored. The shared Toast is created once and then only has its text
     * replaced.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE means no swatch color is available, so the accent comes from the toolbar theme's
     * primary text color. If that theme attribute is missing as well, the previous accent stays.
     * The icon color is the theme's secondary text color derived from the accent. onCreate passes
     * WHITE, and onToolbarSwatchReady passes the vibrant color.
     */
    private void applyThemeColors(int color) {
        if (color == Color.WHITE) {
            // No color given; use the toolbar theme's color
            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }
        // The accent goes on play, pause, previous, next, the title and both time texts. The
        // shuffle and repeat indicators get iconColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        ImageView imageView =
                (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView =
                (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView =
                (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView =
                (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView =
                (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Below Android M (API 23) no special grant is needed, so this is always true there. From M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // True unless the device reports no phone radio
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony. Only a reported PHONE_TYPE_NONE
        // blocks the ringtone choice.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The first argument is a track index, the second a RingtoneManager type. The request is
     * refused with a toast when external storage is not mounted, there is no playlist, the index
     * is invalid, the item is a live stream, or a ringtone is wanted on a device without
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item =
                        (playlist.isValidIndex(trackIndex)) ?
                                playlist.getItem(trackIndex) :
                                null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws. Every call in
     * this class passes one of those three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, so read-only or removed storage stops
     * setRingtone.
     */
    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_" + "event");
    }

    // Hands the playlist to the audio service; if the service holds a matching
    // playlist, its current track is carried over
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service has a playlist, the reconciliation runs only if that playlist does not
        // match the field playlist. A playlist that differs and is not the same playlist makes the
        // method return without handing anything over. When the service has no playlist, the
        // loaded one is handed over directly.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.reset();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when its item equals the
                    // service's current item. Otherwise the current item is looked up in the
                    // loaded playlist, first by item and then by URI. For example, if index 2
                    // holds item A while the service is playing B and B sits at 5 in the loaded
                    // playlist, the loaded playlist's current index becomes 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(
                            audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem =
                                audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index was left alone, so the list
                // shows the service's real state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*----------------------------------------------------------------------------
    /* Action bar methods
    /*--------------------------------------------------------------------------*/

    private void startRefreshAnimation() {
        // If the options menu has not been created yet, only the flag is set. onCreateOptionsMenu
        // starts the animation when it finds the refresh item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag in both cases, so a menu created later will not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*----------------------------------------------------------------------------
    /* onOptionsItemSelected callback method
    /*--------------------------------------------------------------------------*/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat items follow modes
        // changed through the indicator buttons. Any shuffle mode other than SEQUENTIAL checks
        // "on", and repeat defaults to the "off" item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = subMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items count as handled only when a playlist exists. The shuffle items never set
     * the flag, so the superclass also receives them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                // The description prefers the service's now-playing text, plus the URI for remote
                // tracks. Without a service track it uses the activity playlist's current item,
                // and when both give nothing it uses the station name for brandIndex.
                String description = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                            && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    // If the current track is remote, also include its URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = getTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description =
                            getString(R.string.listening_to,
                                    StationNames.getName(this, brandIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshAdapter can
                // scroll back to it after the PLAYLIST_EXPANDED broadcast.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /*----------------------------------------------------------------------------
    /* Click listener interface callback methods
    /*--------------------------------------------------------------------------*/

    @Override
    public void onClick(View view) {
        // Stop and pause are sent to the service whenever it is bound. Previous and next go to the
        // service only when it holds this playlist; otherwise the activity playlist's cursor moves
        // and the list redraws.
        if (view != null) {
            switch (view.getId()) {
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.play:
                    // Hands the activity playlist to the service before sending play, so the track
                    // index refers to it. The index is the playlist's current index, or 0 with no
                    // playlist, and player type 0 is requested.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX",
                                ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // SEQUENTIAL turns shuffle on; any other mode turns it off. The toast confirms the
                // new mode.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    switch (shuffleMode) {
                        case SEQUENTIAL:
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                            break;
                        default:
                        case SHUFFLE:
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                }
                break;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /*----------------------------------------------------------------------------
    /* Activity result callback methods
    /*--------------------------------------------------------------------------*/

    /**
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify which activity this is.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If writing is now allowed and
        // a request is still pending, the storage-permission step runs next; if not, the request
        // is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*----------------------------------------------------------------------------
    /* onRequestPermissionsResult callback method
    /*--------------------------------------------------------------------------*/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 set the matching sound type for the stored track, but only when the first
        // result is a grant. The pending state is cleared afterwards in every case, including
        // denial and unrelated codes.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /*----------------------------------------------------------------------------
    /* Item click listener
    /*--------------------------------------------------------------------------*/

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index is passed to playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*----------------------------------------------------------------------------
    /* ItemContextListener interface callback methods
    /*--------------------------------------------------------------------------*/

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound,
    // 4 share, 6 detailed track info
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the track index as its item id and the action as its group: 6 for info,
        // 1 for ringtone, 2 for notification, 3 for alarm and 4 for share. onContextItemSelected
        // reads them back the same way. The ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1,
                            index,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is taken as the track index, and -1 is left to the superclass. Unknown groups
     * return the superclass result directly; every known group counts as handled even when its
     * guards stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        if (index != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                // Only records the item and opens the progress dialog. The fetch itself starts in
                // onPrepareDialog(3).
                case 6: {
                    // Detailed track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        // The intent is built only when the item exists, so a missing playlist or
                        // item shows an error toast and nothing is shared.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String description = getTrackDescription(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            StationNames.getName(this, brandIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 first need permission to write system settings; the storage
                // permission is requested only after that.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Stops only when the service holds this playlist and the chosen row is its
                // current track, after turning off auto-resume.
                case 17:
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    Intent serviceIntent =
                                            new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Pauses under the same conditions as the stop entry.
                case 16:
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    Intent serviceIntent =
                                            new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // For the current track of a shared playlist, this seeks to 0 and also resets the
                // cache entry index. For any other track it resets only the cache entry, and only
                // when the cache service is bound. The list redraws after either change.
                case 18: {
                    // Reset the playback position
                    boolean refreshAdapter = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setEntryIndex(playlist.uriAt(index), 0);
                                }
                                refreshAdapter = true;
                            } else if (cacheService != null) {
                                cacheService.setEntryIndex(playlist.uriAt(index), 0);
                                refreshAdapter = true;
                            }
                            if (refreshAdapter) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items qualify. The play intent carries the index,
                // player type, playlist id, manager prefix, title and a pending reload intent, so
                // playback can start once the download finishes.
                case 11: {
                    // Download, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // PendingIntent.getService with flags 0 otherwise returns an
                                // existing matching PendingIntent with its old extras, which would
                                // attach the wrong track.
                                int requestId = IdGenerator.next();
                                Playlist thisPlaylist = playlist;
                                String title = item.title;
                                Intent autoplayIntent =
                                        new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                autoplayIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX",
                                        index);
                                autoplayIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE",
                                        0);
                                if (thisPlaylist != null) {
                                    autoplayIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID",
                                            thisPlaylist.id);
                                }
                                autoplayIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio530974_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    autoplayIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE",
                                            title);
                                }
                                Intent reloadIntent =
                                        Audio530974_PlaylistManager.createLoadIntent(this,
                                                "Audio530974_playlist.json");
                                PendingIntent reloadPendingIntent =
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                reloadIntent, 0);
                                autoplayIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT",
                                        reloadPendingIntent);
                                PendingIntent autoplayPendingIntent =
                                        PendingIntent.getService(this, requestId,
                                                autoplayIntent, 0);
                                if (autoplayPendingIntent != null) {
                                    // A bound cache service queues the download directly. Without
                                    // one, a DOWNLOAD intent with the autoplay PendingIntent goes
                                    // to AudioCacheService.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(item.uri, false,
                                                true, autoplayPendingIntent);
                                    } else {
                                        Intent intent =
                                                new Intent(
                                                        "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI",
                                                item.uri);
                                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT",
                                                autoplayPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Plain download with no autoplay, limited to downloadable, non-live items, sent
                // either directly or through a DOWNLOAD intent.
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri);
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or else through a DELETE
                // intent.
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling only works through a bound cache service; there is no intent
                // fallback.
                case 13: {
                    // Cancel the download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return (handled || super.onContextItemSelected(menuItem));
    }

    /*----------------------------------------------------------------------------
    /* Activity lifecycle callback methods
    /*--------------------------------------------------------------------------*/

    /**
     * Set up activity components
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ViewStub must be inflated before the buttons are looked up, because they live in the
        // music_controls layout. Both receivers and the service connection wait until onStart.
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530974_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View contentLayout = stub.inflate();
            if (contentLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // brandIndex starts at -1, so the station index is fetched once per instance.
        if (brandIndex == -1) {
            brandIndex = StationNames.getDefaultIndex(this);
        }
        // Restore state information
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The info dialog counts as pending when it was showing, or when a fetch was running
            // ("GettingTrackInfo" saved).
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check whether the activity was started programmatically. We use the following
        // extras:
        //
        //     AutoPlayTrack = -1; // Index of track to play
        //
        Intent intent = getIntent();
        if (intent != null) {
            // A launch extra "AutoPlayTrack" of 0 or more asks for that track to play once the
            // playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // plain one is built at once from the resource arrays. When the manager is busy, its
        // broadcast will deliver the playlist instead.
        if (!Audio530974_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio530974_track_types,
                            R.array.Audio530974_track_files);
            if (playlistExpandable) {
                // Initiate a request to load the playlist
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo || trackInfoPending)
                        ? (0L) : (86400000L)));
            } else {
                // Build the playlist from the local resources
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio530974/playlist_1";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio530974_track_files,
                        R.array.Audio530974_track_titles,
                        R.array.Audio530974_track_descriptions,
                        R.array.Audio530974_track_types);
                resourceExpander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                // A resource-built playlist exists immediately, so refreshAdapter can fill the
                // list before any service binds.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // On recreation the flags come from the bundle. On a fresh start while the manager is
            // busy they are computed here, and the refresh animation resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Audio530974_track_types,
                                        R.array.Audio530974_track_files);
            }
            if (Audio530974_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Color.WHITE makes applyThemeColors take colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Restores the activity's state information.
     *
     * @param savedInstanceState The data most recently supplied in onSaveInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; the state is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, the manager's last status decides what to do: EXPANDED expands
     * again and SAVED reloads with a one-day limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status =
                    Audio530974_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Register the service connection and the broadcast receivers
     */
    @Override
    public void onStart() {
        // Binds with a START intent only when neither bound nor already binding. The receivers are
        // registered only when their fields are null, so repeated starts do not register twice.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Called right away, so the controls show the no-track state until onServiceConnected
        // fills them in.
        updatePlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set up dynamic dialog content
     *
     * @param dialogId The ID of the dialog created by the call to onCreateDialog(int, Bundle)
     * @param dialog   The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Dialog 2 fills the info sections, and each heading, divider and text is shown only when
        // its value is non-empty. Dialog 3 starts the fetch that will later replace it with dialog
        // 2.
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Track info dialog
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the description
                            ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known. Restoring it earlier would do
                                // nothing.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Progress dialog while the track info is fetched
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            Listener task = new Listener(new Listener.Callback() {
                                @Override
                                public void onMetadata(ShoutcastMetadata metadata) {
                                    if (metadata == null) {
                                        // A null result marks this URI, so reopening info for the
                                        // same stream skips the network query.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            });
                            trackInfoTask = task;
                            // Request the stream metadata
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result becomes an empty TrackInfo, so the dialog still
                                // shows the item's title and description.
                                if (info == null) {
                                    info = new TrackInfo();
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = ((info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task =
                                    new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Read the track info from the bundled asset file
                                String fileName = item.uri;
                                // The asset path is prefixed with the playlist folder when there
                                // is one. For example, folder "music" and URI "a.mp3" give
                                // "music/a.mp3".
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // An asset that cannot be opened still gives a dialog, with null
                                // metadata, so the user sees the title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Dialog 3 being prepared with no pending item means the fetch was cleared,
                    // for example by showTrackInfo before recreation, so the leftover progress
                    // dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A shared share item is forced into the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable playlists. A start request
        // made before the menu existed is carried out here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Tear down data
     */
    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the service reference dropped, so no callback works
        // on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the ad into the content layout once more after the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Create the track info dialog (2) and the progress dialog (3)
     *
     * @param id The dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog. OK and cancel
        // both clear showingTrackInfo, so recreation does not reopen it. Dialog 3 is an
        // indeterminate progress dialog whose cancel stops the fetch.
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Save the restorable state information to the supplied bundle
     *
     * @param outState The bundle where the activity's state information is stored
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The info dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored offset is saved.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Note that the configuration is changing
     *
     * @return The retained instance from the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the list position
     */
    @Override
    public void onPause() {
        // Saves the list position on every pause, so restoreListPosition has a current value for
        // the next load.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Tear down service connections
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is still saving or expanding. It then
        // cancels the cache sync, unbinds, unregisters all three receivers, drops the cached views
        // and stops the refresh animation.
        super.onStop();
        if (playlistExpandable && !Audio530974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A white dark swatch is ignored for the controls background. The vibrant color always goes to
     * applyThemeColors, where white falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
        if (darkVibrantColor != Color.WHITE) {
            toolbarColor = darkVibrantColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    /**
     * Uses the audio_main layout, which contains the music_controls stub and the recycler list.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*----------------------------------------------------------------------------
    /* ServiceConnection objects
    /*--------------------------------------------------------------------------*/

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The UI is refreshed first, and a paused service on this playlist starts the blink. An
        // empty service gets the activity playlist. A service on the same playlist keeps its own
        // instance, which then replaces the field and the adapter's data, so both sides share one
        // object. Any auto-play request runs last.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            boolean setPlaylist = false;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null)
                        || (audioServicePlaylist.size() == 0)) {
                    setPlaylist = true;
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                if (setPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears the flag; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service selects "audio_cache.dat" and merges in this screen's
     * "Audio530974_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio530974_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /*----------------------------------------------------------------------------
    /* BroadcastReceiver objects
    /*--------------------------------------------------------------------------*/

    /**
     * Broadcast receiver for receiving state changes from the audio
     * service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive a Intent from the AudioService for state changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback never changes these controls.
            String action = intent.getAction();
            // If the audio service is not playing the current
            // playlist, there is nothing to do here
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");
                intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; enum valueOf throws for
                // other names and for null.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the bar and clock and clears any real title. Paused starts
                    // the blink. Preparing shows the new title and resets the clock. Playing
                    // refreshes everything and stops the blink. The list redraws after each state.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Start the time display blinking
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped and
                // a real title is already shown becomes blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action)) {
                String errorString =
                        intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist and reapply the saved repeat and
     * shuffle modes. LOADED saves the file again; EXPANDED instead stops the refresh animation.
     * NOT_LOADED expands the resources, and an ERROR with status ERROR_EXPANDING stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive a Intent from the PlaylistManagerService
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced: the service gets the new playlist only if
                // it had none or held the old one.
                boolean updateServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio530974_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for PLAYLIST_LOADED, taken before the expanded playlist replaces
                // the field.
                boolean updateServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio530974_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * The task reconciles the cache entries with the files on disk and with the service's
     * playback. It returns Boolean true when any entry changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        /**
         * Bring the cache entries of the playlist in line with the cached files
         * and the playback state
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean pollForStatus = false;
            if ((playlist != null) && (cacheService != null)) {
                // Off Wi-Fi, useCache is false, so no cached file counts as present: flagged
                // entries are unflagged and DOWNLOADED entries are reset to NONE.
                boolean useCache = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem =
                            (isCurrentPlaylist ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty());
                    int n = playlist.size();
                    for (int i = 0; (i < n); ++i) {
                        // Bail out if we've been canceled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Compared against the service's current item only when the service
                            // holds this playlist; otherwise against AudioItem.empty().
                            boolean isFlagItem = item.isSameTrack(currentAudioItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean cacheExists = false;
                                    if (useCache && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                        cacheExists = file.exists();
                                    }
                                    // Clear the flag if the cached file can't be used
                                    if (!cacheExists) {
                                        cacheService.setEntryFlag(uri, false);
                                        pollForStatus = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (useCache && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                        cacheExists = file.exists();
                                    }
                                    if (cacheExists) {
                                        cacheService.setEntryFlag(uri, true);
                                    } else {
                                        cacheService.setEntryStatus(uri, CacheState.NONE);
                                    }
                                    pollForStatus = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed.
                                // Entries marked PLAYING or STREAMING are set to STOPPED unless
                                // they are the service's current track on this playlist.
                                if (canDownload && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING)
                                        || (state == CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isFlagItem) {
                                        cacheService.setEntryStatus(uri, CacheState.STOPPED);
                                        pollForStatus = true;
                                    }
                                }
                            }
                            // The current track's entry then takes the service's actual state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isFlagItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setEntryStatus(uri, CacheState.STREAMING);
                                    } else {
                                        cacheService.setEntryStatus(uri, CacheState.PLAYING);
                                    }
                                    pollForStatus = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setEntryStatus(uri, CacheState.PAUSED);
                                    pollForStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run; the play states are left
                    // unchanged.
                    int n = playlist.size();
                    for (int i = 0; (i < n); ++i) {
                        // Bail out if we've been canceled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (!cacheService.hasEntry(uri)) {
                                continue;
                            }
                            CacheItem cacheItem =
                                    cacheService.getCacheItem(uri);
                            if (cacheItem.flagged) {
                                boolean cacheExists = false;
                                if (useCache && (cacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)) {
                                    File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                    cacheExists = file.exists();
                                }
                                // Clear the flag if the cached file can't be used
                                if (!cacheExists) {
                                    cacheService.setEntryFlag(uri, false);
                                    pollForStatus = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean cacheExists = false;
                                if (useCache && (cacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)) {
                                    File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                    cacheExists = file.exists();
                                }
                                if (cacheExists) {
                                    cacheService.setEntryFlag(uri, true);
                                } else {
                                    cacheService.setEntryStatus(uri, CacheState.NONE);
                                }
                                pollForStatus = true;
                            }
                        }
                    }
                }
            }
            return pollForStatus;
        }

        /**
         * Skipped after cancellation or when the recycler is gone.
         */
        @Override
        protected void onPostExecute(Object param) {
            boolean pollForStatus = ((Boolean) param).booleanValue();
            if (!isCancelled() && pollForStatus && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receive a Intent from the AudioCacheService
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*----------------------------------------------------------------------------
    /* Miscellaneous helpers
    /*--------------------------------------------------------------------------*/

    private Runnable progressUpdater = new Runnable() {
        // Runs once a second from updatePlaybackUi and reposts itself only while the service is
        // playing and the seek bar exists. onStop nulls the seek bar, which ends the loop.
        @Override
        public void run() {
            if (audioService != null) {
                int duration;
                if (seekBar != null) {
                    if ((duration = audioService.getPosition()) != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1 * DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. stopBlinking stops the
     * timer and makes the text visible again.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
}
