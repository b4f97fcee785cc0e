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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the player control buttons and both PlaylistAdapter
 * listeners, so the adapter reports row taps to onItemClick and context-menu creation to
 * onCreateItemContextMenu.
 */
public class Audio530978 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    // Common
    protected static final String PREF_LISTINDEX = "listIndex";
    /**
     * PREF_STATE and PREF_CURTRACK are written by saveListPosition into the activity's own
     * preferences next to PREF_LISTINDEX; restoreListPosition reads back only PREF_LISTINDEX.
     */
    protected static final String PREF_STATE = "playerState";
    protected static final String PREF_CURTRACK = "currentTrack";
    /**
     * ARG_FROMNOTIFICATION and ARG_AUTOPLAYTRACK name launch-intent extras read in onCreate;
     * ARG_AUTOPLAYTRACK becomes autoPlayIndex, with -1 meaning no track to start.
     */
    protected static final String ARG_FROMNOTIFICATION = "fromNotification";
    protected static final String ARG_AUTOPLAYTRACK = "AutoPlayTrack";
    /**
     * The keys from here to ARG_PLAYLISTISEXPANDABLE are Bundle keys written by
     * onSaveInstanceState and read back by onCreate; ARG_GETTINGTRACKINFO holds the pending
     * AudioItem as a Parcelable, so its presence means a track info fetch was under way.
     */
    protected static final String ARG_SHOWINGTRACKINFO = "ShowingTrackInfo";
    protected static final String ARG_GETTINGTRACKINFO = "GettingTrackInfo";
    protected static final String ARG_LASTBADHTML = "LastBad7Html";
    protected static final String ARG_STATUSTEXT = "StatusText";
    protected static final String ARG_TRACKINFOTITLE = "TrackInfoTitle";
    protected static final String ARG_TRACKINFOALBUM = "TrackInfoAlbum";
    protected static final String ARG_TRACKINFOARTIST = "TrackInfoArtist";
    protected static final String ARG_TRACKINFOYEAR = "TrackInfoYear";
    protected static final String ARG_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    protected static final String ARG_TRACKINFODESCRIPTION = "TrackInfoDescription";
    protected static final String ARG_TRACKINFOSCROLLY = "TrackInfoScrollY";
    protected static final String ARG_NEEDREFRESHACTION = "NeedRefreshAction";
    protected static final String ARG_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
    protected static final String ARG_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
    /**
     * Carries the track uri on the DOWNLOAD and DELETE intents sent to AudioCacheService when no
     * bound cache service is available.
     */
    protected static final String EXTRA_FROM_URI = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI";
    protected static final String PLAYLIST_FILENAME = "Audio530978_playlist.json"; // Main list JSON filename
    protected static final String CACHE_FILENAME = "Audio530978_cache.dat"; // Download cache data filename
    protected static final String PLAYLIST_FOLDER = "Audio530978/playlist_3"; // Main list expansion cache subfolder
    /**
     * Action of the play intent that cache-and-play wraps in a PendingIntent for AudioCacheService
     * to fire once the download finishes.
     */
    protected static final String ACTION_PLAY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY";
    /**
     * Extras read by AudioService: TRACK_INDEX is a position in the playlist, PLAYER_TYPE is
     * always sent as 0 here, and the remaining keys let the service find or reload this playlist.
     */
    protected static final String PREF_EXTRA_TRACK_INDEX = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX";
    protected static final String PREF_EXTRA_PLAYER_TYPE = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE";
    protected static final String PREF_EXTRA_TITLE = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE";
    protected static final String PREF_EXTRA_PLAYLIST_ID = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID";
    protected static final String PREF_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX";
    protected static final String PREF_EXTRA_PLAYLIST_LOAD_INTENT = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT";

    // Special
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; both share paths use
     * it for the fallback text when no track can be described.
     */
    int stationIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved under
     * ARG_STATUSTEXT, and compared with R.string.no_track to decide whether a real title is on
     * screen.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * These two form one pending request: the code is 1 for ringtone, 2 for notification and 3 for
     * alarm, and the type field holds the track index. Both are -1 when nothing is pending and are
     * reset after every grant, denial or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; almost every control
     * checks it for null because clicks can arrive before binding completes.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; while it is null, cache actions fall back to starting
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader playlistLoader;

    // Data model
    private Playlist playlist;
    /**
     * autoPlayPending asks refreshPlaylistView or onServiceConnected to play track 0 once;
     * refreshNeeded decides whether the refresh menu item is kept; progressStartPending records a
     * refresh animation requested before the menu existed.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressStartPending;

    // UI members
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast.
     */
    private Toast toast = null;
    private TextView currentTimeView; // text view for current time
    private TextView totalTimeView; // text view for total time
    private TextView titleView; // text view for title of currently playing

    /**
     * Both start as ARGB white with alpha 0xdf; applyThemeColor replaces them. accentColor marks
     * active controls and controlColor marks inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private boolean cacheBound;
    /**
     * bindStarted turns true as soon as bindService is issued, before the connection arrives, so
     * onStart does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindStarted = false;
    /**
     * Feature switches checked both when building the context menu and again when an item is
     * chosen; shareOnToolbar also decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;
    /**
     * Toggled on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // track info dialog
    private View trackInfoView; // currently displayed dialog view
    boolean trackInfoShowing; // flag indicating that track info is currently showing
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog; onPrepareDialog hides the heading, divider and text of
     * any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Utility
    AudioItem pendingItem; // audio item displaying info for
    /**
     * The running metadata task; cancelled when its progress dialog is cancelled and in onDestroy,
     * and cleared when its result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a track uri in isStatusChanged; it is restored from ARG_LASTBADHTML, and
     * volatile because the metadata callbacks can read it off the main thread.
     */
    volatile String lastBad7Html;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null when refreshNeeded removed
     * it; startRefreshAnimation then only sets progressStartPending.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so runnables posted to it from background callbacks run on the
     * activity's looper, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Consumed once: after refreshPlaylistView or onServiceConnected act on it, it returns to -1
     * so a later refresh does not restart playback.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds the share text. For example, title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)", and a stream adds a space and its uri. Without a title, only the uri is used.
     * A non-empty result passes through R.string.listening_to; an empty one stays "".
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part lists only the non-empty fields in the order artist,
                // album, year. For example, an empty artist with album "Live" and year "1999"
                // gives "Song (Live, 1999)", while no artist, album or year adds no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";

                    if (hasArtist) {
                        result += artist;

                        if (hasAlbum) {
                            result += ", " + album;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // Only remote items get their uri appended; a local track with the title "Song"
                // stays "Song (Band)".
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                // Without a title the uri is used as it stands, whether the item is remote or not;
                // a null or empty uri leaves the result empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // An empty result stays "" so callers can test length() == 0 and use their own fallback
        // text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    // Called for permission request
    private void applyAfterStoragePermission(int requestCode, int itemIndex) {
        // Stored before anything else because the rationale dialog and onRequestPermissionsResult
        // run later and need to know which sound type and track were asked for.
        permissionRequestCode = requestCode;
        permissionRequestType = itemIndex;

        // When the storage permission is missing, the grant or denial arrives in
        // onRequestPermissionsResult with requestCode 1, 2 or 3, which repeats the switch below
        // for a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first; only the positive
            // button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User wants to allow
                                        ActivityCompat.requestPermissions(Audio530978.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User wants to deny
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a touch outside the dialog counts as a denial.
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps the request code to a RingtoneManager type; for example, code 2 with
                // itemIndex 5 sets track 5 as the notification sound. Any other code does nothing.
                case 1: // Ringtone
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // No permission callback will follow on this path, so the pair is cleared here.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON list. It answers with
        // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the list
        // from resources. onCreate passes 0 when the track info dialog was being restored and
        // 86400000, that is 24 × 60 × 60 × 1000 ms, otherwise.
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.action.LOAD",
                null, this, Audio530978_PlaylistManager.class);

        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        // Cleared at once because the fetch has finished; this also stops the progress dialog's
        // cancel listener from cancelling a task that is already done.
        infoTask = null;
        pendingItem = null;

        // Dialog work is posted to the handler because this method is reached from the metadata
        // task's callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the "getting track info" progress dialog before the info dialog
                    // replaces it.
                    removeDialog(DIALOG_PLAYLIST_METADATA);

                    String shoutcast;

                    // The empty() sentinel is compared by reference and treated like null: the
                    // dialog then shows only the item title and no listener block.
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A stream title is placed under the item title after a blank line; with
                        // an empty stream title the item title stands alone.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline (online == 0 means offline),
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString((result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // A live stream has no artist, album or year here, so these are cleared and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens at the top rather than at the previous dialog's
                    // scroll position.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isStatusChanged(item.uri);
                }
            });
        }
    }

    /*
     * This method changes the icons and color for the shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours the current drawable with the accent; SEQUENTIAL also resets the
        // drawable and uses controlColor.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * This method sets the current shuffle mode and updates the shuffle indicator
     * @param mode New shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set playlist shuffle mode and re-shuffle
        if (playlist != null) {
            // The activity's list is reshuffled whenever SHUFFLE is chosen, even when it was
            // already shuffled.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set player shuffle mode and re-shuffle, if necessary
        Playlist playerPlaylist = (playerService != null ? playerService.getPlaylist() : null);

        // The player's list is reshuffled only when playlist is null or
        // playerPlaylist.matches(playlist) is false, so a list matching the one shuffled above is
        // not shuffled a second time.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playerPlaylist.matches(playlist)) {
                    playerPlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIcon(mode);

        // Save shuffle mode in preferences
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode parses it with valueOf, so renaming a
                // ShuffleMode constant would make older stored values throw
                // IllegalArgumentException.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show optional confirmation toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * This method changes the icons and color for the repeat mode indicator.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS use the accent colour with different drawables; OFF uses the
        // plain repeat drawable in controlColor.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * This method sets the repeat mode and updates the repeat mode indicator.
     * @param mode New repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service, the activity's list and the icon are updated in turn, then the mode is
        // stored under REPEAT_MODE, which resolveRepeatMode reads first from then on.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save repeat mode in preferences
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show optional confirmation toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * This method shows a confirmation dialog with the specified text.
     * @param dialogText Text to display in the dialog
     * @param buttonListener DialogInterface.OnClickListener object to receive dialog click events
     * @param cancelListener DialogInterface.OnCancelListener object to receive dialog cancel events
     */
    private void showConfirmDialog(String dialogText,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set texts
        builder.setMessage(dialogText);

        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to cancelListener instead.
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /*
     * This method updates the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only when asked for and the service holds this activity's
        // playlist; otherwise play is shown. Exactly one of the two buttons is visible.
        boolean playing = showPause && isCurrentPlaylistPlaying();

        // Update play button
        if (playButton == null) {
            // Button references are looked up lazily and cached, so a layout without these ids
            // leaves them null and the visibility updates are skipped.
            View view = findViewById(R.id.play);

            if (view != null) {
                playButton = (ImageButton) view;
            }
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null) {
            View view = findViewById(R.id.pause);

            if (view != null) {
                pauseButton = (ImageButton) view;
            }
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * This method returns whether or not the status for the specified item has changed since
     * the last metadata displayed.
     * @param uri The address of the item being checked
     */
    private boolean isStatusChanged(String uri) {
        // A null uri never counts as changed. lastBad7Html survives recreation through
        // ARG_LASTBADHTML.
        return (uri != null && !uri.equals(lastBad7Html));
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Stored before the dialog so onActivityResult can resume the same request after the
        // system settings screen returns.
        permissionRequestCode = requestCode;
        permissionRequestType = itemIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User wants to allow
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The system settings screen opens for this package only; its
                                // return comes to onActivityResult with
                                // REQUESTCODE_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
                                startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User wants to deny
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    // Hands the new playlist to the player service, keeping the current track if it is the same list
    private void sharePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list nothing is handed over.
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.reset();

                // When the player's list does not match the activity's playlist field, the current
                // track has to be carried over by hand; a list that is not the same playlist at
                // all is left in the service untouched.
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The player's index is reused only when it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // identity and then by uri; for example, a current uri at position 6 of the
                    // new list makes 6 the current index.
                    int index = playerPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem playerItem = playerService.getCurrentItem();

                        if (playerItem != null) {
                            index = newPlaylist.indexOf(playerItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state lets the new list show playing or paused just like
                // the list it replaces.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            // startIndex is reset to 0 every time a list is handed to the service, as in the other
            // hand-over paths.
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /*
     * This method shows the specified string in a floating toast.
     * @param text
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /*
     * This method displays the overall color theme.
     * @param selectedColor Theme color of the toolbar, as specified in any AppCompat theme.
     */
    private void applyThemeColor(int selectedColor) {
        // -1 means no swatch colour: the accent is then the primary text colour of the toolbar
        // theme, and stays unchanged when no toolbar theme attribute resolves (0).
        if (selectedColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = selectedColor;
        }

        // controlColor defaults to the accent and is replaced by the toolbar theme's secondary
        // text colour when that theme exists.
        controlColor = accentColor; // start with same color for all controls

        // controlColor is from toolbar overlay theme
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next and the three texts get the accent; shuffle and repeat get
        // controlColor until updateShuffleIcon or updateRepeatIcon recolours them for an active
        // mode.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);

        if (track != null) {
            track.setTextColor(accentColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);

        if (current != null) {
            current.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);

        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    private void setAsSound(final int trackIndex,
                            int soundType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, a
        // non-live item, and telephony for ringtones; the first failure shows a long toast and
        // nothing is sent.
        if (isExternalStorageMounted()) {
            Playlist currentList = playlist;

            if (currentList != null) {
                // An index outside the list yields null and the "could not get selected item"
                // toast.
                AudioItem item = (currentList.isValidIndex(trackIndex) ? currentList.getItem(trackIndex) : null);

                if (item != null) {
                    // Live streams cannot be set as any sound type; the toast names the type
                    // through getSoundTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephonyService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the actual work; it receives the item, the
                        // playlist folder for resolving the file and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        // The current index is set even when no service is bound, so the list highlights the
        // chosen row although nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter and the playlist share positions, so the same index is read from the
        // adapter; recyclerView must already be set by onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null);

        // Playback needs both a real item and a bound service; the service gets the activity's
        // list, startIndex 0 and no auto-resume before the play action is sent.
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoResume(false);

            boolean updatePlayerUi = false;
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

            intent.putExtra(PREF_EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Nulling titleView makes updatePlayerUi treat the title as not yet set and replace it
            // with the service's now-playing text.
            titleView = null; // will let updatePlayerUi() know to set the title

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the UI; when bound, the UI is refreshed now.
            if (!serviceBound) {
                bindStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi = true;
            }

            if (updatePlayerUi) {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Caching the view here is what lets stopTimeBlink act; until this has run once,
        // currentTimeView stays null.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for an unknown position, are ignored.
        if (position < 0) return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                        int position) {
        // Each entry uses the track position as its item id and the action as its group id;
        // onContextItemSelected reads both back.
        int titleRes = R.string.audio_context_menu_title;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem current = playlist.getItem(position);

            // The track info entry is only offered for a real item; a null item gets the generic
            // header and no info entry.
            if (current != null) {
                menu.setHeaderTitle(current.title);

                // Track info
                menu.add(MENU_GROUP_PLAYINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(titleRes);
            }

            // Use as ringtone
            if (ringtoneEnabled && hasTelephonyService()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // Use as notification sound
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Use as alarm sound
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530978_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here: once writing is allowed the pending
        // request moves on to the storage permission step, and if it is still refused the pair is
        // cleared. Every result is also passed to super.
        if (requestCode == REQUESTCODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    applyAfterStoragePermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands the activity's list to the service and starts at its current index, or 0
            // without a playlist; with no bound service the click does nothing.
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;

                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

                    intent.putExtra(PREF_EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(PREF_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, previous and next are sent to it; otherwise
                // only the activity's cursor moves and the list is redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and announces the new one in a toast.
                Playlist.ShuffleMode currentMode = resolveShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode currentMode = resolveRepeatMode();

                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position placed by onCreateItemContextMenu; -1 skips all
        // handling and goes to super.
        final int trackIndex = item.getItemId();
        boolean handled = false;

        if (trackIndex != -1) {
            Intent intent = null;
            boolean sendEvent = false;

            // Assumed handled; only the default branch resets this so unknown groups reach super.
            handled = true;

            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog for DIALOG_PLAYLIST_METADATA.
                case MENU_GROUP_PLAYINFO:
                    if (playlist != null) {
                        AudioItem fromList = playlist.getItem(trackIndex);

                        if (fromList != null) {
                            pendingItem = fromList;
                            showDialog(DIALOG_PLAYLIST_METADATA);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE: // Use as ringtone
                    if (ringtoneEnabled) {
                        // With write-settings access the chain goes straight to the storage step;
                        // otherwise the user is asked for that access first. Codes 1, 2 and 3 must
                        // match those handled in applyAfterStoragePermission and
                        // onRequestPermissionsResult.
                        if (canWriteSettings()) {
                            applyAfterStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION: // Use as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyAfterStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM: // Use as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyAfterStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE: // Share
                    if (shareEnabled) {
                        // Uses describeItem for the selected track, with the station-name text
                        // when the description is empty, and opens a plain-text send chooser.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);

                            if (current != null) {
                                String stationText = describeItem(current);

                                if (stationText.length() == 0) {
                                    // The fallback text uses the default station name chosen
                                    // through stationIndex in onCreate.
                                    stationText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, stationText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only downloadable, non-live items are cached. With a bound cache service the
                // download starts directly; otherwise a DOWNLOAD intent without autoplay is built
                // and started after the switch.
                case MENU_GROUP_DOWNLOADS:
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(trackIndex);

                        if (current != null && current.isDownloadable() && !current.source.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, current.uri);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
                            } else {
                                cacheService.download(current.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track.
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.startIndex = 0;
                        playerService.setAutoResume(false);
                        intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    }
                    break;
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(trackIndex);

                        if (current != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, current.uri);
                            } else {
                                cacheService.deleteCache(current.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(trackIndex);
                    sendEvent = true;
                    break;
                case MENU_GROUP_STOP:
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.startIndex = 0;
                        playerService.setAutoResume(false);
                        intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    }
                    break;
                // Cache reset rewinds the track: the current playing track also seeks to 0, and
                // the cache entry index is set to 0 whenever the cache service is bound; the list
                // is redrawn only if something changed.
                case MENU_GROUP_CACHE_RESET:
                    if (playerService != null && playlist != null) {
                        boolean changed = false;
                        boolean current = (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                        if (current) {
                            playerService.startIndex = 0;
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setEntryIndex(playlist.uriAt(trackIndex), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setEntryIndex(playlist.uriAt(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem current = playlist.getItem(trackIndex);

                        if (current != null) {
                            cacheService.cancelDownload(current.uri);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(trackIndex);

                        // Cache-and-play builds a play request that the cache service runs after
                        // downloading, carrying the track index, playlist id, manager action
                        // prefix, optional title and a nested PendingIntent that reloads the
                        // playlist file.
                        if (current != null && current.isDownloadable() && !current.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = current.title;
                            Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);

                            playIntent.putExtra(PREF_EXTRA_TRACK_INDEX, trackIndex);
                            playIntent.putExtra(PREF_EXTRA_PLAYER_TYPE, 0);

                            if (currentList != null) {
                                playIntent.putExtra(PREF_EXTRA_PLAYLIST_ID, currentList.id);
                            }

                            playIntent.putExtra(PREF_EXTRA_PLAYLIST_MANAGER_PREFIX, Audio530978_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(PREF_EXTRA_TITLE, title);
                            }

                            Intent loadIntent = Audio530978_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            playIntent.putExtra(PREF_EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A bound cache service queues the download with the PendingIntent;
                            // otherwise an AUTOPLAY DOWNLOAD intent carries the same PendingIntent
                            // to the service.
                            if (serviceIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(current.uri, false, true, serviceIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra(EXTRA_FROM_URI, current.uri);
                                    cacheIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT", serviceIntent);
                                    startService(cacheIntent);
                                }

                                sendEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }

            // Branches that only prepare an intent leave it here so it is started once after the
            // switch.
            if (intent != null) {
                startService(intent);
            }

            if (sendEvent) {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Unknown groups and the -1 id fall through to the parent class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title text
        setToolbarTitle(R.string.Audio530978_activity_title);

        // Get player controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null) {
            // The stub is inflated with the music_controls layout; NO_ID lets the inflated view
            // keep the id from that layout.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);

            View result = controlStub.inflate();

            if (result == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // All control buttons report to onClick; a control missing from the layout is simply
        // skipped.
        if (playButton == null) {
            View view = findViewById(R.id.play);

            if (view != null) {
                playButton = (ImageButton) view;
            }
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            View view = findViewById(R.id.pause);

            if (view != null) {
                pauseButton = (ImageButton) view;
            }
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Setup list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, as the result is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share fallbacks pass it to StationNames.getName.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Check for reconnection of dynamic objects
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // A restored bundle brings back the track info dialog state, the refresh flags and the
        // last title; a non-null pendingItem means a fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWINGTRACKINFO);
            trackInfoShowing = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString(ARG_LASTBADHTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(ARG_GETTINGTRACKINFO);

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(ARG_TRACKINFOTITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACKINFOALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACKINFOARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACKINFOYEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACKINFOSHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACKINFODESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACKINFOSCROLLY, 0);
            statusText = savedInstanceState.getString(ARG_STATUSTEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(ARG_STARTPROGRESSWHENACTIONREADY);
            refreshNeeded = savedInstanceState.getBoolean(ARG_NEEDREFRESHACTION);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLISTISEXPANDABLE);
        }

        // Handle launching from any external activity
        Intent intent = getIntent();

        if (intent != null) {
            // The -1 default means no autoplay; any value of 0 or more is played once the list and
            // the service are both ready.
            autoPlayIndex = intent.getIntExtra(ARG_AUTOPLAYTRACK, -1);
            intent.getBooleanExtra(ARG_FROMNOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, forcing age
        // 0 when dialog state is being restored and allowing 24 hours otherwise; a non-expandable
        // list is built here from the resource arrays and shown at once.
        if (!Audio530978_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530978_track_types, R.array.Audio530978_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = PLAYLIST_FOLDER;

                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Audio530978_track_files,
                        R.array.Audio530978_track_titles,
                        R.array.Audio530978_track_descriptions,
                        R.array.Audio530978_track_types);

                // The list built here downloads tracks automatically and takes its shuffle and
                // repeat modes from the stored preferences.
                withTracks.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
                withTracks.shuffleMode = resolveShuffleMode();
                withTracks.repeatMode = resolveRepeatMode();
                withTracks.ownerName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its broadcast will deliver the list; the flags are
            // recomputed only on a fresh start, because a restored bundle already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio530978_track_types, R.array.Audio530978_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress gets the refresh animation now; if the menu is not built
            // yet, progressStartPending carries the request.
            if (Audio530978_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad views
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch colour.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancelling clears the flag, so the dialog is not
                        // restored after recreation.
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_PLAYLIST_METADATA:
                // An indeterminate spinner shown while track info is fetched; onPrepareDialog
                // starts the fetch.
                ProgressDialog track = new ProgressDialog(this);

                track.setMessage(getString(R.string.getting_track_info));
                track.setIndeterminate(true);
                track.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and drops the pending item, so a late
                        // result cannot open the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLAYLIST_METADATA);
                        }
                    }
                });
                dialog = track;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; when disabled it is removed
        // from the menu.
        if (shareOnToolbar) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; an animation requested before the
        // menu was built starts here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The parent's overload is given the inflater and false as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelled so its callback cannot show dialogs on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        playerService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            // Only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveListPosition();
                startPlaylistExpand();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the parent class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries take effect only with a playlist loaded; otherwise they fall
                // through to the parent.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            case R.id.share:
                String stationText = "";

                // The service's now-playing text is preferred unless it is the no_track
                // placeholder. For example, "Song A" on a remote item gives the listening_to text
                // for "Song A", then a space and the stream uri.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        stationText = getString(R.string.listening_to, title);
                    }

                    AudioItem playerItem = playerService.getCurrentItem();

                    if (playerItem != null && playerItem.isRemote()) {
                        if (stationText.length() > 0) {
                            stationText += " ";
                        }

                        stationText += playerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the list's current item is described; if that is
                    // empty too, the station-name fallback below applies.
                    stationText = describeItem(playlist.getCurrentItem());
                }

                if (stationText.length() == 0) {
                    stationText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent i = new Intent(Intent.ACTION_SEND);

                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, stationText);
                startActivity(i);
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Pass up the hierarchy to our parent class if it was not handled
        if (!handled) {
            // Anything not handled above, the shuffle entries included, goes to the parent class.
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playback index every time the activity leaves the
        // foreground.
        saveListPosition();
        // Cleared because a configuration change retain, if any, has happened by the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while the dialog should be showing; each of the five
            // sections below shows its heading, divider and text only for a non-empty string.
            if (trackInfoShowing && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PLAYLIST_METADATA) {
            // Chooses the fetch from the pending item: stream metadata for live sources, embedded
            // tags for assets and files; with no pending item the spinner is removed.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live item whose status counts as unchanged is shown at once with empty
                    // metadata instead of querying the stream.
                    if (isStatusChanged(item.uri)) {
                        pendingItem = item;

                        Listener task = new Listener(new Listener.Callback() {
                            @Override
                            public void onMetadata(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });

                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // Shared by the asset and file tasks; a null result is replaced by an empty
                    // TrackInfo, so the dialog still opens with whatever fields are set.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                info = new TrackInfo();
                            }
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLAYLIST_METADATA);

                            trackInfoTitle = info.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        infoTask = task;

                        try {
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set;
                            // with a null or empty folder, or no playlist yet, the uri is used as is.
                            String folderPath = (playlist != null) ? playlist.folder : null;

                            if (folderPath != null && !"".equals(folderPath)) {
                                filePath = folderPath + "/" + filePath;
                            }

                            // openFd throws IOException for a path that cannot be opened, which
                            // the catch below turns into closing the spinner.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);

                            task.execute(afd);
                        } catch (IOException e) {
                            // The failure clears the task state and removes the spinner through
                            // the handler, since this runs inside dialog preparation.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PLAYLIST_METADATA);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);

                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Nothing to fetch, so the spinner is removed; posting delays the removal until
                // the dialog being prepared has been shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PLAYLIST_METADATA);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set selected shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentMode = resolveShuffleMode();
                // Checks the submenu entry matching the resolved mode, so the radio group reflects
                // stored preferences each time the menu opens.
                int shuffleModeItemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(shuffleModeItemId);

                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = resolveRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;

                switch (currentMode) {
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeItemId);

                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: { // Use as ringtone
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before reading the first result; the track index comes from the stored
                // permissionRequestType.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: { // Use as notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: { // Use as alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                // Request codes other than 1, 2 and 3 belong to the parent class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, granted or not, so each request completes only once.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists re-sync: an EXPANDED status triggers another expand, and SAVED
        // reloads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio530978_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // it again.
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save track metadata async task
        if (pendingItem != null) {
            // Written only while a fetch is pending; onCreate treats its presence as
            // gettingTrackInfo.
            state.putParcelable(ARG_GETTINGTRACKINFO, pendingItem);
        }

        state.putString(ARG_LASTBADHTML, lastBad7Html);

        // Save whether track info dialog is showing and its contents
        state.putBoolean(ARG_SHOWINGTRACKINFO, trackInfoShowing);

        // The scroll offset is read live only while the dialog is showing; otherwise no key is
        // written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(ARG_TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }

        state.putString(ARG_TRACKINFOTITLE, trackInfoTitle);
        state.putString(ARG_TRACKINFOALBUM, trackInfoAlbum);
        state.putString(ARG_TRACKINFOARTIST, trackInfoArtist);
        state.putString(ARG_TRACKINFOYEAR, trackInfoYear);
        state.putString(ARG_TRACKINFOSHOUTCAST, trackInfoShoutcast);
        state.putString(ARG_TRACKINFODESCRIPTION, trackInfoDescription);

        // Other state
        state.putBoolean(ARG_STARTPROGRESSWHENACTIONREADY, progressStartPending);
        state.putBoolean(ARG_NEEDREFRESHACTION, refreshNeeded);
        state.putBoolean(ARG_PLAYLISTISEXPANDABLE, playlistExpandable);
        state.putString(ARG_STATUSTEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Handle preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindStarted) {
            // Set before bindService so another onStart during the same binding does not bind
            // again.
            bindStarted = true;

            // The START action binds with auto-create, so the service is created if it is not
            // running.
            Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null, this, AudioService.class);

            intent.putExtra(PREF_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop; the local
        // broadcast manager delivers only broadcasts sent inside this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");

            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state until onServiceConnected calls this again with a service.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio530978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection has arrived or is still pending, then clears both flags
        // so the next onStart binds afresh.
        if (serviceBound || bindStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindStarted = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updates look them up again; the refresh animation
        // is stopped along with them.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int contentColor) {
        // -1 means no swatch; the control bar keeps its colour but the content colour still goes
        // to applyThemeColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);

            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout through the parent class's setContentView hook.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player's state on a background
     * thread, returning true when any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio530978 owner;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean listUpdated = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // connected is true only on Wi-Fi and governs the flagged state;
                // connectedToInternet governs whether queued downloads may start.
                boolean connected = NetworkState.isWifi();
                boolean connectedToInternet = NetworkState.isDownloadAllowed();

                if (owner.playerService != null) {
                    boolean sameAsPlaying = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    // When the service holds another list, an empty item is used, so isSameTrack
                    // never matches and no row is treated as playing.
                    AudioItem playingItem = (sameAsPlaying ? owner.playerService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    int i = 0;

                    // The cancel flag is checked before each item so onStop's cancel ends the loop
                    // early.
                    while (i < count && !isCancelled()) {
                        AudioItem item = owner.playlist.getItem(i);

                        i++;

                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isListedAndPlaying = (item.isSameTrack(playingItem));

                        if (owner.cacheService.hasEntry(uri)) {
                            CacheItem entry = owner.cacheService.getCacheItem(uri);

                            // A flagged entry is unflagged when Wi-Fi is down or its file name is
                            // empty or its cached file does not exist.
                            if (entry.flagged) {
                                if (!connected || owner.cacheService == null || entry.fileName == null || entry.fileName.length() <= 0 || !new File(owner.cacheService.getCachePath(entry.fileName)).exists()) {
                                    owner.cacheService.setEntryFlag(uri, false);
                                    listUpdated = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is flagged when Wi-Fi is up and the file
                                // exists; otherwise its status returns to NONE. Either way the
                                // list counts as changed.
                                if (connected && owner.cacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(owner.cacheService.getCachePath(entry.fileName)).exists()) {
                                    owner.cacheService.setEntryFlag(uri, true);
                                } else {
                                    owner.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                }

                                listUpdated = true;
                            }

                            // The state read here comes from the entry fetched before the updates
                            // above.
                            CacheItem.CacheState state = entry.state;

                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not live; a PLAYING or STREAMING entry
                            // that is not the service's current track becomes STOPPED.
                            if (connectedToInternet && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsPlaying || !isListedAndPlaying)) {
                                // Not the playing item, show as stopped
                                owner.cacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                listUpdated = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped service leaves its status alone.
                        if (sameAsPlaying && isListedAndPlaying) {
                            // Fix the list status, if needed
                            if (owner.playerService.isPlaying()) {
                                if (owner.playerService.isStreaming()) {
                                    owner.cacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                listUpdated = true;
                            } else if (owner.playerService.isPaused()) {
                                owner.cacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the flag and downloaded states are reconciled; the
                    // continue statements skip entries that need no change so listUpdated stays
                    // false for them.
                    int count = owner.playlist.size();
                    int i = 0;

                    while (i < count && !isCancelled()) {
                        AudioItem item = owner.playlist.getItem(i);

                        i++;

                        if (item == null) continue;

                        String uri = item.uri;

                        if (owner.cacheService.hasEntry(uri)) {
                            CacheItem entry = owner.cacheService.getCacheItem(uri);

                            if (entry.flagged) {
                                if (connected && owner.cacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(owner.cacheService.getCachePath(entry.fileName)).exists()) {
                                    continue;
                                }

                                owner.cacheService.setEntryFlag(uri, false);
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && owner.cacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(owner.cacheService.getCachePath(entry.fileName)).exists()) {
                                    owner.cacheService.setEntryFlag(uri, true);
                                } else {
                                    owner.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            listUpdated = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return listUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean listUpdated) {
            // The list is redrawn only when something changed, the task was not cancelled and the
            // view still exists.
            if (!isCancelled() && listUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Listeners

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // Replaces the activity's list with the manager's current playlist, applies the stored
            // modes, hands it to the service, rebinds the adapter, refreshes the icons and writes
            // the list back to its file.
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare with the list the service had before the load.
                boolean upateService = (playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // A null result leaves the current list and UI untouched.
                Playlist playlistTemp = Audio530978_PlaylistManager.getCurrentPlaylist();

                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sharePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    savePlaylistFile();

                    // A service that had no list or the previous version of this one is pointed at
                    // the new list directly.
                    if (upateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    // updatePlayerUi stops the time blink in its idle branch, so a paused player
                    // restarts the blink here.
                    updatePlayerUi();

                    // A paused player starts the time blink that updatePlayerUi may have stopped.
                    if (playerService != null && isCurrentPlaylistPlaying()) {
                        if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build list and save it
                startPlaylistExpand();
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, except no save is sent here, because the expand intent
                // already asked the manager to save, and the refresh animation ends.
                boolean upateService = (playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist playlistTemp = Audio530978_PlaylistManager.getCurrentPlaylist();

                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sharePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (upateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must be a PlaylistStatus constant name, since valueOf throws
                // for any other value; only ERROR_EXPANDING stops the refresh animation.
                String error = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");

                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another list's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState constant name; valueOf throws for null
                // or any other string.
                String state = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");

                intent.getIntExtra(PREF_EXTRA_PLAYER_TYPE, 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops the time blink and resets the
                    // display to 0:00.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Pausing starts the blink so the paused time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopping resets the seek bar and time, shows play, stops the blink and
                    // clears a real title to "", while the no_track placeholder is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after any state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been found, and
                // TimeFormatter gives the same text format as updatePlayerUi.
                if (seekBar != null) {
                    // Update progress bar
                    int position = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder; a non-empty text arriving while
                // stopped blanks the title instead if a real title is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * showDialog ids resolved in onCreateDialog and onPrepareDialog.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_PLAYLIST_METADATA = 3;
    /**
     * Context-menu group ids select the action in onContextItemSelected; the item id in each menu
     * entry carries the track position.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_PLAYINFO = 6;
    static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOADS = 12;
    static final int MENU_GROUP_CACHE_CANCEL = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_RESUME = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_CACHE_RESET = 18;
    static final int MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Keys in the shared "AudioActivity" preferences file that hold shuffle and repeat modes by
     * enum name.
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code of the system write-settings screen; onActivityResult matches it.
     */
    static final int REQUESTCODE_WRITE_SETTINGS = 50;

    private static String analyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Start/stop utilities

    private String getSoundTypeName(int soundType) {
        int typeResId;

        // Accepts only the three RingtoneManager types and throws IllegalArgumentException for
        // anything else.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + String.valueOf(soundType)));
        }

        return (getString(typeResId));
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // comparisons follow the last requested text.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startPlaylistExpand() {
        // Sets a playlist built from the expander as the manager's current list, then sends EXPAND
        // with the four resource array ids. The manager fills and saves it because
        // SAVE_AFTER_EXPANDING is true, then broadcasts PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio530978_PlaylistManager.class);
        Playlist.PlaylistExpander wip = new Playlist.PlaylistExpander(this);

        wip.name = PLAYLIST_FOLDER;
        wip.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
        wip.shuffleMode = resolveShuffleMode();
        wip.repeatMode = resolveRepeatMode();
        wip.ownerName = getClass().getName();
        // Must come before startService, because the manager expands the playlist it holds as
        // current.
        Audio530978_PlaylistManager.setCurrentPlaylist(wip.build());
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530978_track_files);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530978_track_titles);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530978_track_descriptions);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530978_track_types);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Runs now or, without a menu yet, once onCreateOptionsMenu builds one.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has set up the list view.
        if (recyclerView == null) return;

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();

        // The adapter is created once and later given each new list, so the RecyclerView keeps its
        // adapter across loads.
        if (currentAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530978));
        } else {
            if (currentAdapter != null) {
                ((PlaylistAdapter) currentAdapter).setPlaylist(playlist);
            }
        }

        // Restores the saved scroll position from the activity's own preferences on every refresh.
        restoreListPosition();

        boolean upateService = (playlist != null && playerService != null);

        if (upateService) {
            // A requested autoplay starts only when the service is stopped, or paused on a
            // different list; either way the request is consumed.
            if (autoPlayIndex >= 0) {
                boolean needPlay = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || (playerService.isPaused() && !needPlay)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // autoPlayPending starts track 0 under the same conditions and is then cleared.
                boolean needPlay = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || (playerService.isPaused() && !needPlay)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // The stored preference comes first. loadSavedRepeatMode returns OFF whenever preferences
        // exist, so the list and service fallbacks apply only when getAppPreferences returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    private SharedPreferences getAppPreferences() {
        // A preferences file shared by name, separate from getPreferences, which holds the list
        // position for this activity alone.
        return (getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity", MODE_PRIVATE));
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // A value that is not a RepeatMode constant name makes valueOf throw; a missing key
            // yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return (repeatMode);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // A missing key yields SEQUENTIAL; an unknown name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return (shuffleMode);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to the top of the list when nothing was saved.
            int listIndex = prefs.getInt(PREF_LISTINDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, listIndex);

                    if (playlist != null) {
                        // Stored alongside the scroll position whenever a playlist exists.
                        editor.putString(PREF_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURTRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return (playerService != null &&
                playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API level 23 writing settings needs no runtime grant, so it counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephonyService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only the fully mounted state counts; read-only or shared storage fails the check.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress; the pending flag is cleared
        // since the request has been met.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true; // will start when menu is created
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a later onCreateOptionsMenu does not start an
        // animation that was already stopped.
        progressStartPending = false;
    }

    // Method to send updates to the panel based on playlist state
    private void updatePlayerUi() {
        // Looked up on every call rather than cached, since onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The active display is used only while the bound service holds this playlist;
            // otherwise everything resets to 0:00 and the no_track title.
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    // The bar's maximum is the track duration, and the progress updates below use
                    // the same units from getPosition.
                    seekBar.setMax(playerService.getDuration());

                    // The title is replaced only when none is set, it shows no_track, or titleView
                    // was dropped, so a title from the broadcasts is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    // Update progress
                    String time;
                    int position = playerService.getPosition();

                    // A position of -1 shows 0:00 with the bar at 0; a total of -1 likewise shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    int total = playerService.getDuration();

                    if (total != -1) {
                        time = TimeFormatter.format(total);
                    } else {
                        time = "0:00";
                    }

                    setTotalTimeText(time);

                    // Start if playing
                    if (playerService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater keeps
                        // rescheduling itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; only user drags seek, and only while the
                // service still holds this list, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // Set default display state
                seekBar.setEnabled(false);
                // The idle state also redraws the list so no row stays marked as playing.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // More methods

    private void savePlaylistFile() {
        // The manager saves whatever playlist is set as current, so setCurrentPlaylist must
        // precede startService.
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530978.PlaylistManager.action.SAVE",
                null, this, Audio530978_PlaylistManager.class);

        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio530978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink() {
        // Needs currentTimeView, which setCurrentTimeText finds lazily. Before that view is found,
        // the blink is left running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // data items independent of configuration

    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the time flashes while paused; ticks before the time
            // view has been found do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while the service plays and stops by not rescheduling when
            // playback ends; a position of -1 shows 0:00.
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Playlist check
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder holds a reference to the service instance, read through
            // serviceReference.get().
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // Restores the paused blink after updatePlayerUi, because the player may already be
            // paused when the activity reconnects.
            if (playerService != null && isCurrentPlaylistPlaying()) {
                if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();

                    // A service with no list or an empty one takes the activity's list without
                    // starting playback.
                    if (playerPlaylist == null || playerPlaylist.size() == 0) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                        playerService.setAutoResume(false);
                    } else {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance and points the adapter at it, so both show one
                        // shared current index and state.
                        if (playlist.isSamePlaylist(playerPlaylist)) {
                            playlist = playerPlaylist;
                            playerService.startIndex = 0;
                            playerService.setAutoResume(false);

                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                            if (listAdapter != null) {
                                ((PlaylistAdapter) listAdapter).setPlaylist(playerPlaylist);
                            }
                        }
                    }

                    // A pending autoplay request is honoured once the service is connected and a
                    // list exists, then cleared.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are set from the resolved modes after the list may have been swapped for the
            // service's instance.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; playerService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The cache service is selected and merged with this activity's cache file as soon as
            // it connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the cache connection also drops playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };
}
