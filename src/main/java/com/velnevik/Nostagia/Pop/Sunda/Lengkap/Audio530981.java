/*
 * Runs a music player screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, showing playback state in a seek bar, time labels, a title and play/pause buttons.
 * The playlist is built straight from resource arrays or, when it is expandable, fetched from a
 * playlist manager service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the
 * `playlist` field and hand it to the audio service. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the local and the service playlist. A long-press menu sets a
 * track as ringtone, notification or alarm sound once the write-settings and storage permissions
 * are granted, shares it, manages cached downloads, or opens a track-info dialog that background
 * tasks fill in. onStart binds the audio service and registers three local broadcast receivers,
 * and onStop undoes both.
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
 * The activity is its own listener for the control buttons and for the adapter's row taps and row
 * long-presses, so onClick, onItemClick and onCreateItemContextMenu all run on this instance.
 */
public class Audio530981 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextListener {
    /**
     * This empty text blanks the title after a stop and clears track-info fields; later checks
     * treat any text with length() <= 0 as missing, so these fields are hidden in the dialog.
     */
    private static final String STOPPED_INFO = "";
    /**
     * saveScrollState writes the playback state name and current index under these keys, next to
     * "listIndex", in the activity's own preferences from getPreferences.
     */
    private static final String SAVE_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * getPrefs uses this only as the name of the shared preferences file that holds REPEAT_MODE
     * and PLAYLIST_MODE. It is a separate file from the one getPreferences returns.
     */
    private static final String FIRST_LAUNCH_KEY = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity";

    private static boolean firstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * isParentReachable asks this checker whether the parent screen can be reached, passing
     * "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate from Playlist.isExpandable and restored from saved state; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshAdapter call starts track 0, and then the
     * flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It
     * takes priority over autoPlayPending and is reset to -1 once used, so it fires at most once.
     */
    private int autoPlayTrack;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    private Playlist playlist;

    private CacheLoader cacheLoader;

    private SeekBar seekBar;

    private ImageButton pauseButton;

    private ImageButton playButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private String statusText;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound;

    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind even when the connection never completed.
     */
    private boolean bindRequested;

    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private boolean ringtoneEnabled;

    private boolean notificationEnabled;

    private boolean alarmEnabled;

    private boolean shareEnabled;

    private boolean shareActionEnabled;

    /**
     * Refreshed from PodcastPreferences on each onStart; STREAM is the value until then.
     */
    private PlayerType preferences;

    /**
     * Flipped on every tick of the blink runnable so the current time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkState;

    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;

    private MenuItem refreshMenuItem;

    /**
     * Records that refresh progress should be shown while the refresh menu item does not exist
     * yet; onCreateOptionsMenu applies it once the item is found. It is also kept across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item (true) or removes it from the
     * menu (false).
     */
    private boolean needRefresh;

    private int toolbarColor;

    /**
     * showToast reuses one Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast;

    /**
     * Starts at -1 so onCreate asks StationNames for a default index.
     */
    int stationIndex;

    /**
     * accentColor tints the play, pause, prev and next buttons, the title and the time labels.
     * accentTint is used for the shuffle and repeat indicators when they are off. applyThemeColors
     * sets both.
     */
    private int accentColor;

    private int accentTint;

    /**
     * Ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, with -1
     * meaning nothing is pending. It survives the rationale dialog, the system permission prompt
     * and the write-settings screen so the request can resume afterwards.
     */
    private int pendingPermissionCode;

    /**
     * Row index of the track to set as a sound; it is -1 whenever pendingPermissionCode is -1.
     */
    private int pendingTrackIndex;

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * True while track-info dialog 2 is meant to be on screen; its OK and cancel handlers clear
     * it. It is saved in the instance state so the dialog contents are restored after recreation.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched for progress dialog 3. onSaveInstanceState saves it, so a
     * recreated activity can tell a fetch was interrupted.
     */
    AudioItem pendingTrackItem;

    /**
     * The running background fetch; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * isNewText compares a track uri with this value, and it is saved under "LastBad7Html".
     * Declaring it volatile makes a write on any thread visible to reads on other threads.
     */
    volatile String lastLoadedHtml;

    /**
     * Playback binding. On connect it reconciles this screen's playlist with the one the service
     * already holds, consumes any pending auto-play, then refreshes the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service; the null checks below allow for get()
            // returning null.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // If the service is paused on this playlist when the screen attaches, the current time
            // starts blinking straight away, just as a Paused broadcast would make it do.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();

                // An empty service gets this playlist. If the service already holds the same list,
                // the activity adopts the service's instance so both share one current index and
                // playback state, and the adapter is pointed at it. A different list in the
                // service is left alone.
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(list)) {
                    playlist = list;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }

                // An explicit track wins over autoPlayPending. Both are cleared after use so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences first, so they match what setShuffleMode
            // and setRepeatMode last stored.
            Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getDefaultRepeat();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it selects the shared cache file before loading and merging this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio530981_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing cacheLoader on disconnect drops the cache state tied to that binding.
            cacheLoader = null;
        }
    };

    /**
     * blinkHelper runs this toggle. stopBlinking stops it and forces the label back to VISIBLE, so
     * the label is never left hidden once blinking ends.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    int visibility = (blinkState ? View.VISIBLE : View.INVISIBLE);
                    currentTimeView.setVisibility(visibility);
                    blinkState = !blinkState;
                }
            }
        }
    );

    /**
     * Updates the seek bar and current time once, then reposts itself every 1000 ms only while the
     * service reports isPlaying(), so the loop ends by itself on pause or stop, or if seekBar is
     * null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none. The bar still gets -1, which a
                    // SeekBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * All four context-menu features start enabled. Both accent colors start at 0xDFFFFFFF until
     * applyThemeColors runs. The -1 values mark no station, no pending permission, no auto-play
     * track and no known rotation.
     */
    public Audio530981() {
        stationIndex = -1;
        blinkState = false;
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
        preferences = PlayerType.STREAM;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        accentColor = 0xDFFFFFFF;
        accentTint = 0xDFFFFFFF;
        toast = null;
        serviceBound = false;
        bindRequested = false;
        autoPlayTrack = -1;
        displayRotation = -1;
    }

    /**
     * Builds the share text for an item. For example, title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)". With no title, only the uri is used, and the uri is appended when
     * showsUri is true. A non-empty result is wrapped in the listening_to string; empty metadata
     * gives "".
     */
    private String describeItem(AudioItem item) {
        String metadata = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    metadata = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        // When the artist is missing, album and year fill the brackets instead:
                        // album "B" with year "1999" gives "Song (B, 1999)", and year alone gives
                        // "Song (1999)".
                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The uri is appended only for items whose isRemote() is true, after a space, for
                // example "Song (A) " followed by the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                metadata = title;
            }
        }

        // The finished text is passed as the argument of the listening_to string resource.
        return metadata.length() > 0 ? getString(R.string.listening_to, metadata) : "";
    }

    /**
     * Stores the type and index first, so any path that leaves this method to ask for permission
     * can come back to the same request. With WRITE_EXTERNAL_STORAGE granted, it maps type 1, 2 or
     * 3 to a RingtoneManager type, calls setAsSound, and clears the pending request.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingPermissionCode = type;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(this, permission);

        // Without the permission, it either explains the request in a confirm dialog when the
        // platform says a rationale should be shown, or asks for the permission directly.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    // The request code is the stored type (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Audio530981.this, permissions, pendingPermissionCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }

                                default: {
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };
                // Dismissing the rationale dialog by back or outside touch also drops the pending
                // request, the same as pressing cancel.
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            // Here the request code is the type itself, so onRequestPermissionsResult can tell
            // ringtone, notification and alarm apart.
            ActivityCompat.requestPermissions(this, new String[] { permission }, type);
            return;
        }

        int ringtoneType;

        // Any type other than 1, 2 or 3 sets nothing but still clears the pending request below.
        switch (type) {
            case 1: {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsSound(index, ringtoneType);
                break;
            }

            case 2: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(index, ringtoneType);
                break;
            }

            case 3: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsSound(index, ringtoneType);
                break;
            }

            default: {
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist. The maximum age is in
     * milliseconds; onCreate and onRestart pass 86400000, which is 24 hours, or 0. The reply
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.action.LOAD",
                                   null, this, Audio530981_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                        "Audio530981_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Produces "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called with the result of a track-info fetch. It clears the pending fetch at once, then
     * posts the dialog work to the handler. That handler was created with the activity, so the
     * dialog calls run on its thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            Runnable showDialogInUIThread = new Runnable() {
                    @Override
                    @SuppressWarnings({"deprecation"})
                    public void run() {
                        // The "getting track info" progress dialog is removed before the info
                        // dialog is shown.
                        removeDialog(3);

                        // The comparison uses ==, so only the exact value returned by empty()
                        // counts as no metadata, along with null.
                        if (result == null || result == ShoutcastMetadata.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = STOPPED_INFO;
                        } else {
                            String br = System.getProperty("line.separator");

                            // An empty stream title falls back to the item title. Otherwise the
                            // item title comes first, then two line breaks, then the stream title.
                            trackInfoTitle = result.getStreamTitle();

                            if (trackInfoTitle.length() <= 0) {
                                trackInfoTitle = item.title;
                            } else {
                                String title = item.title;
                                trackInfoTitle = title + br + br + trackInfoTitle;
                            }

                            // Five lines built from the metadata: online or offline status,
                            // current and unique listeners, peak listeners, maximum listeners and
                            // bitrate.
                            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                                 getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                                 getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                                 getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                                 getString(R.string.metadata_bitrate, result.bitrate);
                        }

                        // Artist, album and year are blanked, so onPrepareDialog hides their rows;
                        // only title, stream info and description can show.
                        trackInfoArtist = STOPPED_INFO;
                        trackInfoAlbum = STOPPED_INFO;
                        trackInfoYear = STOPPED_INFO;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewText(item.uri);
                    }
                };
            handler.post(showDialogInUIThread);
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row and consumes any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is built with this activity as both its click and its context-menu listener,
        // using the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            Context context = this;
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            PlaylistAdapter.ItemContextListener itemContextListener = this;
            Playlist init = playlist;
            int layoutId = R.layout.audio_list_row_audio530981;
            recyclerView.setAdapter(new PlaylistAdapter(context, itemClickListener, itemContextListener, init, layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll restore runs after the data is set, so the saved row index refers to the current
        // list.
        restoreScroll();

        // Auto-play starts only if the service is stopped, or is paused on a different list. A
        // track already playing or paused from this same list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist list = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(list);

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                // The explicit track is consumed even when no playback started, so it cannot fire
                // later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                Playlist list = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(list);

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, not through the
     * intent, so it has to be set before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.action.SAVE",
                                   null, this, Audio530981_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                        "Audio530981_playlist.json");
        Audio530981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shared preferences file holding the saved shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(FIRST_LAUNCH_KEY, MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. loadSavedRepeat returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getDefaultRepeat() {
        Playlist.RepeatMode repeatMode = loadSavedRepeat();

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

    private Playlist.ShuffleMode getDefaultShuffle() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffle();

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
     * Reads REPEAT_MODE, defaulting to the name of OFF. It returns null only when there is no
     * preferences object.
     */
    private Playlist.RepeatMode loadSavedRepeat() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. As with repeat, it returns null only without
     * a preferences object.
     */
    private Playlist.ShuffleMode loadSavedShuffle() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode, and shows the message if one is given. Passing null shows nothing, which
     * the options-menu items rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service list always takes the new mode. It is shuffled on its own only when there is
        // no local playlist or matches(playlist) is false.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the getDefaultShuffle call right after sees the
                // new value.
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the local playlist, the indicator and the preference each receive the mode, in
     * that order; a missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the dimmer accentTint. SHUFFLE keeps the current
     * drawable and colours it accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentTint;
                    break;
                }

                case SHUFFLE: {
                    color = accentColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in accentTint. ONE_TRACK shows the repeat-one icon in accentColor.
     * ALL_TRACKS shows the repeat icon in accentColor. The last setColorFilter decides the colour
     * that shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentTint;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls to the row stored as "listIndex" in the activity's own preferences, or row 0 when
     * nothing is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. If no row is fully visible, the result is
     * RecyclerView.NO_POSITION, which is stored as 0.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", index);

                    if (playlist != null) {
                        // Playback state and current index are stored too, but only when a
                        // playlist exists.
                        prefsEdit.putString(SAVE_STATE_KEY, playlist.playbackState.name());
                        prefsEdit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the cache path that
     * service builds for it exists as a file.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
               new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * A null url gives false; otherwise it is true only when the url differs from lastLoadedHtml.
     */
    private boolean isNewText(String url) {
        boolean isNewText = false;

        if (url != null) {
            isNewText = !url.equals(lastLoadedHtml);
        }

        return isNewText;
    }

    /**
     * True when both sides exist and the service holds the same playlist as this screen. Many UI
     * paths use this to decide whether playback state belongs to this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) apps need no runtime grant to write system settings, so the method returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package.
     * onActivityResult resumes the request under code 50; cancelling clears it.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }

                        default: {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist sourcePlaylist) {
        if (audioService != null && sourcePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service list differs from the local one, it must at least be the same
                // playlist as the source; otherwise the method returns and the service keeps its
                // own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(sourcePlaylist)) {
                        return;
                    }

                    // The service's index is kept only if that slot still holds the item the
                    // service is playing. Otherwise the item is looked up in the source list,
                    // first as an item and then by uri. For example, if the service plays "b.mp3"
                    // at index 3 and the source lists it at 5, the track becomes 5.
                    int track = servicePlaylist.getCurrentIndex();

                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            track = sourcePlaylist.indexOf(currentTrack);

                            if (track == -1) {
                                track = sourcePlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    if (sourcePlaylist.isValidIndex(track)) {
                        sourcePlaylist.setCurrentIndex(track);
                    }
                }

                // Copying the service's playback state lets the adapter show playing or paused on
                // the right row.
                sourcePlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, so an empty service receives the
            // source list.
            audioService.setPlaylist(sourcePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty or null messages are ignored, and the Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An activityColor of -1 means no color was given. The accent then comes from the primary text
     * color of the toolbar theme, if one is set; otherwise accentColor keeps its value. The tint
     * is the toolbar theme's secondary text color, or the accent when there is no toolbar theme.
     */
    private void applyThemeColors(int activityColor) {
        int overrideRes;

        if (activityColor != -1) {
            accentColor = activityColor;
        } else {
            overrideRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (overrideRes != 0) {
                activityColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, overrideRes));
                accentColor = activityColor;
            }
        }

        accentTint = accentColor;
        overrideRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (overrideRes != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, overrideRes), accentColor);
        }

        // The accent goes on play, pause, prev, next, the title and both time labels; the tint
        // goes on the shuffle and repeat indicators.
        ImageView playImg = (ImageView)findViewById(R.id.play);

        if (playImg != null) {
            playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView)findViewById(R.id.pause);

        if (pauseImg != null) {
            pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImg = (ImageView)findViewById(R.id.prev);

        if (prevImg != null) {
            prevImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = (ImageView)findViewById(R.id.next);

        if (nextImg != null) {
            nextImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImg != null) {
            shuffleImg.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImg != null) {
            repeatImg.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types
     * handled, so callers must pass one of those.
     */
    private String soundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return typeName;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, an item that is not a
     * live stream, and telephony when the type is ringtone. Each failure shows its own long toast.
     * On success, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        String error;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a sound; the message
                    // names the requested type.
                    if (item.source.isLive()) {
                        String typeName = soundTypeName(type);
                        error = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs phone hardware; notification and alarm sounds skip this
                        // check.
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                error = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeName = soundTypeName(type);
            error = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The expander only sets the name, download policy, modes and owner, and is
     * published through the manager's static slot before the EXPAND intent. The refresh progress
     * then shows until an expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Class<?> cls = Audio530981_PlaylistManager.class;
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.action.EXPAND",
                                   null, context, cls);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio530981/playlist_4";
        expander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getDefaultRepeat();
        expander.repeatMode = repeatMode;
        expander.ownerName = getClass().getName();
        Playlist expand = expander.build();
        Audio530981_PlaylistManager.setCurrentPlaylist(expand);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio530981_track_files);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio530981_track_titles);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio530981_track_descriptions);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio530981_track_types);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                        "Audio530981_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void showRefreshAction() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        // Progress is deferred when the menu item does not exist yet; onCreateOptionsMenu shows it
        // later.
        progressWhenReady = pending;
    }

    /**
     * Collapsing the action view ends the refresh progress, and clearing the flag stops it
     * reappearing when the menu is rebuilt.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. With no service, or a
     * service playing another list, everything resets to an idle "no track" state. Otherwise the
     * bar, times and title follow the service and a user-drag listener is installed.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The bar's maximum is the track duration, so progress and seeks use the same
                    // units as getPosition and seekTo.
                    seekBar.setMax(duration);

                    // The service's title is used only when nothing useful is shown yet, so a
                    // title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTitle(title);
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Duration is read again for the label, and -1 shows as "0:00".
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop; it continues only while playback
                    // lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // A drag seeks the service only when it plays this playlist, but
                                // the time label follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    String time = TimeFormatter.format(progress);
                                    setCurrentTime(time);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Pause is shown only while the service is playing this playlist, and play is shown in every
     * other case. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int id;
        boolean showPause;

        if (!playing || !isPlayingCurrentPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }

        if (playButton == null) {
            id = R.id.play;
            playButton = (ImageButton)findViewById(id);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            id = R.id.pause;
            pauseButton = (ImageButton)findViewById(id);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current time label is found once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String text) {
        int id;

        if (currentTimeView == null) {
            id = R.id.time_current;
            currentTimeView = (TextView)findViewById(id);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        int id;

        if (totalTimeView == null) {
            id = R.id.time_total;
            totalTimeView = (TextView)findViewById(id);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText, which other code compares with the no_track string to see
     * whether a real title is shown.
     */
    private void setTitle(String text) {
        statusText = text;
        int id;

        if (titleView == null) {
            id = R.id.track_title;
            titleView = (TextView)findViewById(id);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects the row locally, then starts the service's play action for that index. Nothing is
     * sent without an adapter item or a service. titleView is cleared so the next title update
     * looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            String action = audioService.getPlayAction();

            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // When not bound yet, it binds with the same intent and leaves the UI update to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                ServiceConnection connection = serviceConnection;
                bindService(intent, connection, BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    /**
     * Blinking stops only if the time label exists, because that label is the one made visible
     * again.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions are ignored. The analytics helpers are called, but their return values
     * are not used.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id names the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share), and its item id is the row position, which onContextItemSelected reads
     * back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    // Track info is offered only for a non-null item; a null item gets a generic
                    // header instead.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone option appears only on devices with telephony, matching the check
                // in setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resid = R.string.Audio530981_activity_title;
        return getString(resid);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. If access is now granted, the stored
     * request resumes, and setSoundWithPermission may still ask for the storage permission. If
     * not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play, pause and stop go to the service as intents; prev and next
     * move the service or only the local selection; the indicators cycle modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                String action = audioService.getPlayAction();

                Intent intent = new Intent(action, null, this, audioService.getClass());
                int value;

                // Play resumes at the playlist's current index, or index 0 with no playlist, with
                // player type 0.
                if (playlist != null) {
                    value = playlist.getCurrentIndex();
                } else {
                    value = 0;
                }

                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", value);
                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        // When the service plays this list, the service moves to the previous track. Otherwise
        // only the local selection moves and the list is redrawn.
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With no service playback of this list, only the highlighted row changes; nothing
                // starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }

            return;
        }

        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }

            return;
        }

        // The shuffle button toggles between SEQUENTIAL and SHUFFLE from the saved mode and
        // announces the change in a toast.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
            Playlist.ShuffleMode newMode;
            String toastMessage;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newMode, toastMessage);
            return;
        }

        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
        // each step.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getDefaultRepeat();
            Playlist.RepeatMode newMode;
            String toastMessage;

            switch (repeatMode) {
                case OFF: {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, toastMessage);
                    break;
                }

                case ONE_TRACK: {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, toastMessage);
                    return;
                }

                case ALL_TRACKS: {
                    newMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, toastMessage);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position stored when the menu was built; an id of -1 is left to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem selected;

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                selected = playlist.getItem(id);

                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }

            return true;
        }

        Intent intent;

        switch (groupId) {
            // Write-settings access is checked first; if it is granted, setSoundWithPermission
            // then checks the storage permission. A feature that is turned off makes its item do
            // nothing.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }

                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }

                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }

                break;
            }

            // Shares a text line for the selected row through ACTION_SEND, falling back to the
            // station name when the item gives no text.
            case 4: {
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        selected = playlist.getItem(id);

                        if (selected != null) {
                            // describeItem gives "" for an item with no title and no uri.
                            String shareText = describeItem(selected);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Download the track, then play it
            case 11: {
                if (playlist != null) {
                    selected = playlist.getItem(id);

                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        // The play intent is wrapped in a PendingIntent handed to the cache
                        // service, which can start playback once the download finishes. Separate
                        // IdGenerator request codes keep this PendingIntent and the reload
                        // PendingIntent distinct.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio530981_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE", title);
                        }

                        // A PendingIntent that reloads this screen's JSON playlist travels with
                        // the play intent.
                        Intent loadIntent = Audio530981_PlaylistManager.createLoadIntent(this, "Audio530981_playlist.json");
                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selected.uri, false, true, service);
                            } else {
                                intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }

                break;
            }

            // Download
            case 12: {
                // Plain download: allowed only for downloadable, non-live items. It uses the bound
                // cache service when there is one, and a DOWNLOAD intent with AUTOPLAY false
                // otherwise.
                if (playlist != null) {
                    selected = playlist.getItem(id);

                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }

                break;
            }

            // Cancel download
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    selected = playlist.getItem(id);

                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }

                break;
            }

            // Play
            case 14:
            case 15: {
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16: {
                // Pause acts only when the row is the current index of the playlist the service
                // holds, so pausing another row does nothing.
                if (audioService != null && playlist != null) {
                    Playlist list = audioService.getPlaylist();
                    boolean isServicePlaying = playlist.isSamePlaylist(list) && playlist.isCurrentIndex(id);

                    if (isServicePlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Stop
            case 17: {
                // Stop follows the same rule as pause: only the row the service is on can stop
                // playback.
                if (audioService != null && playlist != null) {
                    Playlist list = audioService.getPlaylist();
                    boolean isServicePlaying = playlist.isSamePlaylist(list) && playlist.isCurrentIndex(id);

                    if (isServicePlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Reset the playback position
            case 18: {
                // For the row now playing, the service seeks to 0 and the cache entry's index is
                // reset. For any other row, only the cache entry is reset, which needs a bound
                // cache service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    Playlist list = audioService.getPlaylist();
                    boolean isServicePlaying = playlist.isSamePlaylist(list) && playlist.isCurrentIndex(id);
                    boolean changed = false;

                    if (isServicePlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setEntryIndex(playlist.uriAt(id), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryIndex(playlist.uriAt(id), 0);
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
            }

            // Delete the cached file
            case 19: {
                // The cached copy is deleted through the bound service, or by a DELETE intent when
                // the cache service is not bound.
                if (playlist != null) {
                    selected = playlist.getItem(id);

                    if (selected != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", selected.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(selected.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the player controls, wires the buttons and the list, restores dialog and menu
     * state, and then chooses the playlist source. The order matters: the views must exist before
     * refreshAdapter or setTitle touch them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the services arrive through this manager; onStart registers the
        // receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int resid = R.string.Audio530981_activity_title;
        setToolbarTitle(resid);
        int stubId = R.id.music_controls;
        ViewStub stub = (ViewStub)findViewById(stubId);

        if (stub != null) {
            int layoutId = R.layout.music_controls;
            stub.setLayoutResource(layoutId);
            // Passing -1, which is View.NO_ID, lets the inflated controls keep the id from their
            // own layout.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();

            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // need this activity as their listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        int toId = R.id.prev;
        ImageButton button = (ImageButton)findViewById(toId);

        if (button != null) {
            button.setOnClickListener(this);
        }

        toId = R.id.next;
        button = (ImageButton)findViewById(toId);

        if (button != null) {
            button.setOnClickListener(this);
        }

        toId = R.id.indicator_shuffle;
        button = (ImageButton)findViewById(toId);

        if (button != null) {
            button.setOnClickListener(this);
        }

        toId = R.id.indicator_repeat;
        button = (ImageButton)findViewById(toId);

        if (button != null) {
            button.setOnClickListener(this);
        }

        int recyclerViewId = R.id.recycler;
        recyclerView = (RecyclerView)findViewById(recyclerViewId);
        // Adapter changes never resize the RecyclerView itself, which lets it skip some layout
        // passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex is only passed back to StationNames.getName to build fallback share text.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean startTrackInfoTask = false;

        // A saved pendingTrackItem means a track-info fetch was interrupted; startTrackInfoTask
        // records that for the max-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                startTrackInfoTask = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitle(statusText);
            }

            // Menu state is restored here so onCreateOptionsMenu rebuilds the refresh item and its
            // progress as before.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means the intent asked for no track; the service connection or refreshAdapter
            // consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded asynchronously; otherwise the
        // playlist is built here from the resource arrays and shown at once. If the manager is
        // busy, the screen waits for its broadcast and shows refresh progress while it expands.
        if (!Audio530981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530981_track_types,
                                                       R.array.Audio530981_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;

                // The max age stays 0 when the track-info dialog is open or a fetch is pending;
                // otherwise it is 24 hours in milliseconds.
                if (!showingTrackInfo && !startTrackInfoTask) {
                    maxAge = 86400000L;
                }

                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable path: the expander is filled from the files, titles, descriptions
                // and types arrays and given the saved modes.
                int fileres = R.array.Audio530981_track_files;
                int titleres = R.array.Audio530981_track_titles;
                int descriptionres = R.array.Audio530981_track_descriptions;
                int typeres = R.array.Audio530981_track_types;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio530981/playlist_4";
                expander = expander.withResources(this, fileres, titleres, descriptionres, typeres);
                expander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                expander.repeatMode = repeatMode;
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start computes these; after recreation the values restored from the
            // bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio530981_track_types,
                                                           R.array.Audio530981_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio530981_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int containerId = R.id.contentAdLayout;
        LinearLayout adLayout = (LinearLayout)findViewById(containerId);
        AdLoader.load(this, adLayout);

        // The rotation is read once here.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme.
        int activityColor = -1;
        applyThemeColors(activityColor);
    }

    /**
     * Managed dialogs: each is built once per id, and onPrepareDialog refills it on every
     * showDialog. Id 2 is the track-info dialog and id 3 the indeterminate "getting track info"
     * progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int resource = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(resource, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   showingTrackInfo = false;
                               }
                           })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           });
                dialog = builder.create();
                break;
            }

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                DialogInterface.OnCancelListener listener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress cancels the running fetch and forgets
                                // the track; removeDialog(3) makes the next request build a fresh
                                // dialog.
                                if (pendingTask != null) {
                                    TrackInfoTask task = pendingTask;
                                    task.cancel(true);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        };
                ((ProgressDialog)dialog).setOnCancelListener(listener);
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then removes the share and refresh items when their features are
     * off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int resid = R.menu.audio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(resid, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and deferred progress is applied
        // now that the item exists.
        if (needRefresh) {
            int itemRes = R.id.refresh;
            refreshMenuItem = menu.findItem(itemRes);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            int itemId = R.id.refresh;
            menu.removeItem(itemId);
        }

        boolean isPopup = false;
        // The superclass receives the inflater and menu, with isPopup false.
        return super.onCreateOptionsMenu(inflater, menu, isPopup);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        int resid = R.id.contentAdLayout;
        LinearLayout layout = (LinearLayout)findViewById(resid);
        AdLoader.load(this, layout);
    }

    /**
     * Cancels any running fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items handled here. The shuffle items and unmatched ids leave handled
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows a "no current track" toast.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshAdapter can restore it when
                // the new list arrives.
                saveScrollState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The repeat items apply their mode without a toast, and only when a playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }

            // Share text comes from the service's now-playing text when it has a track, with the
            // uri appended for remote items. Otherwise it comes from the playlist's current item
            // through describeItem. If both are empty, the station name is used.
            case R.id.share: {
                String shareText = "";

                // A now-playing text equal to the no_track placeholder is treated as having no
                // title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    boolean trackHasTitle = (trackName != null && trackName.length() > 0 &&
                                             !trackName.equals(getString(R.string.no_track)));

                    if (trackHasTitle) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This branch needs a current index other than -1, so a playlist with nothing
                    // selected falls through to the station-name text.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }

                if (shareText.length() == 0) {
                    int resid = R.string.listening_to;
                    shareText = getString(resid, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and playback info are saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        // This clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * For dialog 2, it fills each section from the trackInfo fields and hides the heading, rule
     * and text of any empty one. For dialog 3, it starts the background fetch that suits the
     * track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled unless the info is marked as showing and the dialog view has been
        // inflated.
        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
                String titleText;

                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    int resid = R.string.track_has_no_title;
                    titleText = getString(resid);
                } else {
                    titleText = trackInfoTitle;
                }

                titleView.setText(titleText);
            }

            // Artist, album, year, stream info and description follow one pattern: an empty value
            // hides all three views of its section, and a value shows them with the text set.
            View artistTitleLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistTitleLabelLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTitleView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistTitleLabel != null) {
                    artistTitleLabel.setVisibility(View.GONE);
                }

                if (artistTitleLabelLine != null) {
                    artistTitleLabelLine.setVisibility(View.GONE);
                }

                if (artistTitleView != null) {
                    artistTitleView.setVisibility(View.GONE);
                }
            } else {
                if (artistTitleLabel != null) {
                    artistTitleLabel.setVisibility(View.VISIBLE);
                }

                if (artistTitleLabelLine != null) {
                    artistTitleLabelLine.setVisibility(View.VISIBLE);
                }

                if (artistTitleView != null) {
                    artistTitleView.setText(trackInfoArtist);
                    artistTitleView.setVisibility(View.VISIBLE);
                }
            }

            View albumTitleLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumTitleLabelLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTitleView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumTitleLabel != null) {
                    albumTitleLabel.setVisibility(View.GONE);
                }

                if (albumTitleLabelLine != null) {
                    albumTitleLabelLine.setVisibility(View.GONE);
                }

                if (albumTitleView != null) {
                    albumTitleView.setVisibility(View.GONE);
                }
            } else {
                if (albumTitleLabel != null) {
                    albumTitleLabel.setVisibility(View.VISIBLE);
                }

                if (albumTitleLabelLine != null) {
                    albumTitleLabelLine.setVisibility(View.VISIBLE);
                }

                if (albumTitleView != null) {
                    albumTitleView.setText(trackInfoAlbum);
                    albumTitleView.setVisibility(View.VISIBLE);
                }
            }

            View yearTitleLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearTitleLabelLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTitleView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearTitleLabel != null) {
                    yearTitleLabel.setVisibility(View.GONE);
                }

                if (yearTitleLabelLine != null) {
                    yearTitleLabelLine.setVisibility(View.GONE);
                }

                if (yearTitleView != null) {
                    yearTitleView.setVisibility(View.GONE);
                }
            } else {
                if (yearTitleLabel != null) {
                    yearTitleLabel.setVisibility(View.VISIBLE);
                }

                if (yearTitleLabelLine != null) {
                    yearTitleLabelLine.setVisibility(View.VISIBLE);
                }

                if (yearTitleView != null) {
                    yearTitleView.setText(trackInfoYear);
                    yearTitleView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastTitleLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastTitleLabelLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTitleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastTitleLabel != null) {
                    shoutcastTitleLabel.setVisibility(View.GONE);
                }

                if (shoutcastTitleLabelLine != null) {
                    shoutcastTitleLabelLine.setVisibility(View.GONE);
                }

                if (shoutcastTitleView != null) {
                    shoutcastTitleView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastTitleLabel != null) {
                    shoutcastTitleLabel.setVisibility(View.VISIBLE);
                }

                if (shoutcastTitleLabelLine != null) {
                    shoutcastTitleLabelLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastTitleView != null) {
                    shoutcastTitleView.setText(trackInfoShoutcast);
                    shoutcastTitleView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionTitleLabel = trackInfoView.findViewById(R.id.description_heading);
            View descriptionTitleLabelLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTitleView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionTitleLabel != null) {
                    descriptionTitleLabel.setVisibility(View.GONE);
                }

                if (descriptionTitleLabelLine != null) {
                    descriptionTitleLabelLine.setVisibility(View.GONE);
                }

                if (descriptionTitleView != null) {
                    descriptionTitleView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionTitleLabel != null) {
                    descriptionTitleLabel.setVisibility(View.VISIBLE);
                }

                if (descriptionTitleLabelLine != null) {
                    descriptionTitleLabelLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTitleView != null) {
                    descriptionTitleView.setText(trackInfoDescription);
                    descriptionTitleView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog lays out its text;
                    // scrolling earlier could clamp to a shorter height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        Runnable scrollRunnable =
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                        scrollView.post(scrollRunnable);
                    }
                }
            }
        } else if (id == 3) {
            // The track comes from pendingTrackItem, set before showDialog(3) or restored from
            // saved state.
            AudioItem track = pendingTrackItem;

            if (track != null) {
                // For a live stream, a fetch through Listener runs only when the uri differs from
                // lastLoadedHtml; otherwise the info shows at once with empty metadata.
                if (track.source.isLive()) {
                    if (isNewText(track.uri)) {
                        pendingTrackItem = track;
                        AudioTrackLoadCallback callback = new AudioTrackLoadCallback(this, track);
                        Listener task = new Listener(callback);
                        pendingTask = task;
                        String[] parameters = { track.uri };
                        task.execute(parameters);
                    } else {
                        showTrackInfo(track, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    AudioSetupResultCallback callback = new AudioSetupResultCallback(this, track);

                    // Assets are opened as file descriptors and read by AssetTrackInfoTask; other
                    // sources go to FileInfoTask by uri.
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTask = task;

                        try {
                            String uri = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // A non-empty playlist folder becomes a path prefix: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            AssetFileDescriptor[] parameters = { afd };
                            task.execute(parameters);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            // If the asset cannot be opened, the pending state is cleared and
                            // AudioRefreshTask is posted to the handler with the track.
                            if (handler != null) {
                                Runnable errorTask = new AudioRefreshTask(this, track);
                                handler.post(errorTask);
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        String[] parameters = { track.uri };
                        task.execute(parameters);
                    }
                }
            } else if (handler != null) {
                // Showing the progress dialog with no track posts an error task instead.
                Runnable errorTask = new AudioInfoErrorTask(this);
                handler.post(errorTask);
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id = R.id.shuffle_mode;
        MenuItem item = menu.findItem(id);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        id = R.id.repeat_mode;
        item = menu.findItem(id);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to ringtone, notification
     * and alarm. A grant sets the sound for the stored row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared in every case, including a denial or an empty result
        // array.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back for an expandable playlist, the manager's saved status decides:
     * EXPANDED expands again, SAVED reloads with a 24 hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio530981_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch and the dialog fields so onCreate can rebuild the track-info dialog
     * and the menu state. The scroll offset is read from the live dialog view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastLoadedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            int id = R.id.scrollview;
            View scrollView = trackInfoView.findViewById(id);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 0 when neither bound nor already
     * binding, registers each receiver once, then refreshes the player UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        preferences = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
            ServiceConnection connection = serviceConnection;
            bindService(intent, connection, BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so registrations always pair up.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                BroadcastReceiver receiver = audioServiceReceiver;
                broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                BroadcastReceiver receiver = ringtoneReceiver;
                broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                BroadcastReceiver receiver = playlistReceiver;
                broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        // The UI is refreshed right away; if the service is not bound yet, this shows the idle
        // state until onServiceConnected refreshes it again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds the audio service, unregisters the receivers, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean loaded = Audio530981_PlaylistManager.isSavingOrExpanding(this);

            if (!loaded) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected; both flags reset
        // so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes setTitle and updatePlayerUi look the views up again after the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A res other than -1 becomes the background color of the controls bar; the applied color then
     * goes to applyThemeColors as the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int res, int appliedColor) {
        if (res != -1) {
            toolbarColor = res;
            int controlsId = R.id.music_controls;
            LinearLayout musicControls = (LinearLayout)findViewById(controlsId);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        int color = appliedColor;
        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the playlist and the playback state on a background thread and
     * reports whether any entry changed; onPostExecute then redraws the list. It reads the
     * activity's fields through `audio`.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio530981 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] none) {
            Playlist list = audio.playlist;
            boolean changed = false;

            if (list != null && audio.audioCacheService != null) {
                // The first flag holds the result of NetworkState.isWifi() and governs flag and
                // DOWNLOADED handling; the second holds isDownloadAllowed() and governs QUEUED
                // downloads.
                boolean isNetworkConnected = NetworkState.isWifi();
                boolean isWiFiConnected = NetworkState.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean isPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays a different list, the current track is
                    // AudioItem.empty(), and the branches tied to the playing item need isPlaying
                    // anyway.
                    AudioItem currentTrack = isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentTrack);

                            // Only items that already have a cache entry are checked. A flagged
                            // entry loses its flag unless the first network flag is true and the
                            // cached file exists. A DOWNLOADED entry gains the flag under that
                            // same condition; otherwise it drops back to NONE.
                            if (audio.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.flagged) {
                                    if (!(isNetworkConnected && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        audio.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isNetworkConnected && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // QUEUED entries start downloading when the second flag allows it
                                // and the item is downloadable and not live. PLAYING or STREAMING
                                // entries that are not the track now playing become STOPPED.
                                if (isWiFiConnected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                           (!isPlaying || !isCurrentItem)) {
                                    audio.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track being played gets STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and no change when it is stopped.
                            if (isPlaying && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState status;

                                if (audio.audioService.isPlaying()) {
                                    audioCacheService = audio.audioCacheService;

                                    if (audio.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }

                                    audioCacheService = audio.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setEntryStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and DOWNLOADED reconciliation runs; playing
                    // states are left alone.
                    int size = audio.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audio.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.flagged) {
                                    if (isNetworkConnected && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    audio.audioCacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isNetworkConnected && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }

            return changed;
        }

        /**
         * The Boolean is the boxed result of doInBackground. The list is redrawn only when the
         * task was not cancelled, something changed, and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. It then maps state
     * changes, positions, now-playing text and errors onto the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylist = isPlayingCurrentPlaylist();

            if (!currentPlaylist) {
                return;
            }

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");
                intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and resets the bar and time. Stopped resets
                    // them, shows play, and blanks a real title. Playing runs a full UI refresh.
                    // Paused shows play and starts the time blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // After any state change the list is redrawn, so the row markers follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position updates move the bar and the time label only while the seek bar exists,
            // which is between updatePlayerUi and onStop.
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }

                return;
            }

            String title;

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track placeholder. A real text that
                // arrives while the service is stopped, and while a real title is shown, blanks
                // the title instead.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = STOPPED_INFO;
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTitle(title);
                return;
            }

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title; a missing message leaves the title unchanged.
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action)) {
                title = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");

                if (title != null) {
                    setTitle(title);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the local one
     * and are synced to the service; a playlist that was not loaded triggers an expand; an
     * expanding error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restartAudioService;

            // Whether the service restarts is decided before the field is replaced: true when the
            // service has no list or holds the same list as the old local one.
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                restartAudioService = false;

                if (audioService != null) {
                    Playlist list = audioService.getPlaylist();

                    if (list == null) {
                        restartAudioService = true;
                    } else {
                        restartAudioService = list.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
                Playlist loaded = Audio530981_PlaylistManager.getCurrentPlaylist();

                // The loaded playlist gets the saved repeat and shuffle modes, then is synced to
                // the service and shown, before the indicators refresh.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    shuffleMode = getDefaultShuffle();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getDefaultRepeat();
                    updateRepeatIndicator(repeatMode);
                    // The loaded list is saved back through the manager, and the player UI and
                    // pause blink follow the new list.
                    savePlaylist();

                    // restartAudioService becomes true only inside the non-null service check, so
                    // the service exists here.
                    if (restartAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded path matches the loaded path but does not save or refresh the
                // player UI; it ends the refresh progress instead.
                restartAudioService = false;

                if (audioService != null) {
                    Playlist list = audioService.getPlaylist();

                    if (list == null) {
                        restartAudioService = true;
                    } else {
                        restartAudioService = list.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
                Playlist loaded = Audio530981_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    shuffleMode = getDefaultShuffle();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getDefaultRepeat();
                    updateRepeatIndicator(repeatMode);

                    if (restartAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                       "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530981.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for any other text.
                // Only ERROR_EXPANDING has an effect here, and a PLAYLIST_SAVED broadcast does
                // nothing.
                String message = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");

                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
