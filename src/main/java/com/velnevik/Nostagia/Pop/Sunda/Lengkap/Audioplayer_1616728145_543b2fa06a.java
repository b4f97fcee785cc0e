/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, mirrors playback from a
 * bound AudioService, and tracks per-track download state through a bound AudioCacheService. The
 * playlist is either built at once from string-array resources or obtained from a playlist manager
 * service. That service loads, expands and saves it as a JSON file and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers; onStop saves, cancels the sync task, unbinds and unregisters, so each start is paired
 * with one stop. User actions go to the services as intents, and AudioServiceReceiver updates the
 * seek bar, times, title and play/pause buttons from the broadcasts that come back. Shuffle and
 * repeat modes persist in shared preferences and are pushed to both the local and the service
 * playlist.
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

public class Audioplayer_1616728145_543b2fa06a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1, meaning no station chosen; onCreate replaces -1 with StationNames' default
     * index, and both share actions use it to name the station when a track gives no share text.
     */
    int stationIndex = -1;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Holds the visibility the next blink tick applies, then flips, so the current-time text
     * alternates between shown and hidden on each tick while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; track info
     * display and dialog removal are posted here from lookup callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * rather than queueing another one.
     */
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop, so a sync started while visible does not redraw the list
     * after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist position to play once both the list and the service are ready, read from the
     * "AutoPlayTrack" intent extra; -1 means none, and both consumers reset it to -1 after one
     * use.
     */
    private int autoPlayTrack = -1;
    /**
     * tintColor is overwritten by applyThemeColors, which onCreate calls; accentColor keeps this
     * starting value until a toolbar theme or a toolbar swatch supplies an accent.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set in onCreate from Playlist.isExpandable and carried across recreation; it decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * True while the track info dialog is open; it is saved with the instance state, and a
     * restored true makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    private int displayRotation = -1;
    AudioItem pendingTrackInfoItem;
    /**
     * Volatile, so a write from another thread is seen by the next read; isDifferentFromLastBad
     * compares a live stream's uri with it to decide whether to fetch stream metadata.
     */
    volatile String lastBadHtml;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) kept while the permission
     * chain waits on dialogs or other screens; -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the chosen track, not a ringtone type;
     * onRequestPermissionsResult and onActivityResult pass it on as the position. -1 when nothing
     * is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true for
     * expandable playlists, and it is carried across recreation.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when showRefreshAction runs before the menu item exists, so onCreateOptionsMenu can
     * expand the spinner later; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTrackTitle, kept even when no title view is found; several handlers
     * compare it with the no_track string before overwriting the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private CacheLoader pendingRequest;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice before
     * onServiceConnected; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When true, the first track is played once the service and the list are ready; onCreate
     * clears it, and every consumer resets it after one use.
     */
    private boolean refreshPlaylistPending;
    private MenuItem refreshMenuItem;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset, so both need dialog 2 created first.
     */
    private View trackInfoView;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * True only when the service is bound and holds the same playlist as the one shown; receivers
     * and controls use it to ignore playback that belongs to another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reconciles cache entries with the files on disk and with live playback state in the
     * background, then redraws the list if any entry was written. The player field must be set
     * before execute, as every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audioplayer_1616728145_543b2fa06a player;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever any entry's flag or status is written; onPostExecute redraws
            // the list only in that case.
            boolean synced = false;
            if (player.playlist != null && player.audioCacheService != null) {
                // The file checks below run only while NetworkState.isWifi() is true; while it is
                // false, exists is forced false, so every flagged entry is unflagged and every
                // unflagged DOWNLOADED entry is set to NONE.
                boolean online = NetworkState.isWifi();
                // Gates only the retry of QUEUED downloads further down.
                boolean wifi = NetworkState.isDownloadAllowed();

                // check against current track if playing
                if (player.audioService != null) {
                    boolean samePlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no row, so
                    // no row counts as now playing and the playing-state writes below are skipped.
                    AudioItem currentItem = samePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();

                    // check if rows need to be updated
                    int n = player.playlist.size();
                    // Checks cancellation on each row, so onStop's cancel ends the walk early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean sameAsNowPlaying = item.isSameTrack(currentItem);

                        if (player.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = player.audioCacheService.getCacheItem(url);
                            // A flagged entry is one whose file was confirmed on a previous pass;
                            // it loses the flag once the file can no longer be seen.
                            if (cacheItem.flagged) {
                                boolean exists = online && player.isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    player.audioCacheService.setEntryFlag(url, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = online && player.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    player.audioCacheService.setEntryFlag(url, true);
                                } else {
                                    player.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }

                            CacheItem.CacheState itemStatus = cacheItem.state;
                            // Queued entries are retried only while downloads are allowed and only
                            // for downloadable, non-live items.
                            if (wifi && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    // retry if on Wi-Fi
                                    player.audioCacheService.download(item.uri);
                                }
                            } else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameAsNowPlaying) {
                                    player.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                        }

                        // The now-playing row takes its status from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; other service states leave
                        // the entry untouched.
                        if (samePlaylist && sameAsNowPlaying) {
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    player.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                synced = true;
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                } else {
                    // check if rows need to be updated
                    int n = player.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;

                        if (player.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = player.audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged) {
                                boolean exists = online && player.isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    player.audioCacheService.setEntryFlag(url, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = online && player.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    player.audioCacheService.setEntryFlag(url, true);
                                } else {
                                    player.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                        }
                    }
                }
            }
            // Boxed into the Object result and unboxed again in onPostExecute.
            return synced;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object sync) {
            // Checked again because cancel can arrive after the work finished but before this
            // callback runs.
            if (!isCancelled()) {
                boolean synced = (Boolean) sync;
                if (synced) {
                    if (player.recyclerView != null) {
                        RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies broadcasts from AudioService to the controls. Every action is dropped unless the
     * service's playlist is the one shown, so another list's playback never moves this screen's
     * seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");
                intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown name, so the service must send a valid
                // PlaybackState name with every STATE_CHANGED broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The cached seek bar is null after onStop, so it is looked up again
                        // before being reset.
                        seekBar = seekBar != null ? seekBar : (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideLoadingBar();
                        // The title is blanked only when it shows something other than no_track,
                        // so the placeholder text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A preparing track shows its now-playing text and the pause button at once,
                    // with position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideLoadingBar();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateUi re-reads duration and position and restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        hideLoadingBar();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the time text blinking; hideLoadingBar stops it on the
                        // next Stopped, Preparing or Playing state.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row so the list reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track; non-empty text while the service is Stopped
                // is blanked unless the title already shows no_track, matching the Stopped case
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String displayText = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");
                if (displayText != null) {
                    setTrackTitle(displayText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs when a bind from onStart or playTrackAt completes: it stores the service, refreshes the
     * controls, then reconciles the shown playlist with the service's own list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // updateUi and the checks below all allow audioService to be null here.
            updateUi();
            // blink the time text if paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // using local playlist?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // skip if not the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // restart from beginning
                        audioService.startIndex = 0;
                        // Auto-resume is switched off each time this screen hands a list to the
                        // service.
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // restart from beginning
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // needed if a track was selected before the service was connected
                if (autoPlayTrack >= 0) {
                    // Both flags are cleared after the play, so a later refreshAdapter does not
                    // start the same track a second time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPlaylistPending = false;
                } else if (refreshPlaylistPending) {
                    playTrackAt(0);
                    refreshPlaylistPending = false;
                }
            }
            // Indicators are refreshed from the stored modes now that the service can serve as a
            // fallback source for them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, which playTrackAt
            // uses to bind again.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file and merges this screen's own cache file into it; a
     * disconnect drops any pending cache request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache is selected before this screen's file is merged, and the order of
            // the two calls is kept.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1616728145_543b2fa06a_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Blinks the current-time text while paused; hideLoadingBar stops it and forces the text
     * visible again.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // toggle the current time text on each tick
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing and reposts itself. It stops
     * rescheduling as soon as isPlaying is false, so a pause ends the loop without removing
     * callbacks.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means no known position; SeekBar clamps the -1 to its minimum, and the time
                // text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the next tick is queued through that view.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Plays list position pos: marks it current, hands the list to the service from index 0, then
     * sends the service's play action with TRACK_INDEX pos. The current index is set even when
     * nothing plays because the adapter has no item at pos or the service is not bound.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentAudioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (currentAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // An explicit intent to the service's own class carrying its play action string.
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1616728145_543b2fa06a.this, audioService.getClass());
            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Clearing the cached title view makes updateUi's trackTitleView == null check pass,
            // so the now-playing text is written on the next refresh.
            trackTitleView = null;
            // If the connection dropped, the play intent doubles as the bind intent so the screen
            // reconnects; bindRequested stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the local one, keeps
     * the stored shuffle and repeat modes, and goes to the service when the service had no list or
     * the same one. A failed load triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so the comparison is made against the
                // list shown until now.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audioplayer_1616728145_543b2fa06a_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    // The modes read just before the swap are applied to the new list, so the
                    // file's saved modes do not override the stored preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here; expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateUi();
                    // blink the time text if paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays, and
                // the manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audioplayer_1616728145_543b2fa06a_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist.
                hideRefreshAction();
            } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING acts, by
                    // hiding the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over the track the service is on when its
     * list is the same playlist but does not match the local one. If the service holds a different
     * playlist, returns without touching the service.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track that the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list reports index -1 while playing uri u, and u sits
                    // at index 6 of newPlaylist, so the new current index becomes 6. If service
                    // index 4 still holds the playing item, 4 is used as it is.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Looks the item up by identity first and by uri only when that fails;
                            // an index that is still -1 is rejected by isValidIndex below.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists match, so newPlaylist carries the service's current
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no list or a related one; the service then plays from
            // startIndex 0 of newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A null or empty name, or an unbound cache service, counts as missing without touching the
     * file system.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the controls, wires the click listeners, restores saved state, then takes one of
     * three playlist paths: wait for a load or expansion already running, ask the manager to load
     * the saved file, or build a fixed list from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1616728145_543b2fa06a_activity_title);

        // The stub is inflated once; NO_ID keeps whatever id the music_controls layout gives its
        // root view, which onToolbarSwatchReady later looks up.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        playButton = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler, since several methods call
        // recyclerView.getAdapter() without one.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // restore state
        boolean trackInfoPending;
        // trackInfoPending is true when the dialog was open or a lookup was still running, which
        // later forces a zero max age for the load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState, or the values come
            // back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written before any service state is known; updateUi may
            // replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means nothing to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPlaylistPending = false;

        // A load or expansion already under way will broadcast its result, so no new request is
        // sent; on a fresh start only the expandability flags are recomputed.
        if (Audioplayer_1616728145_543b2fa06a_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Chained assignment: both flags receive the same value.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1616728145_543b2fa06a_track_types, R.array.Audioplayer_1616728145_543b2fa06a_track_files);
            }
            if (Audioplayer_1616728145_543b2fa06a_PlaylistManager.isExpanding(this)) {
                // The spinner is recorded now and shown once the menu exists.
                showRefreshAction();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1616728145_543b2fa06a_track_types, R.array.Audioplayer_1616728145_543b2fa06a_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms (24 hours) normally and 0 when track info is open or
                // pending; for example, recreating the screen with the info dialog open restores
                // showingTrackInfo true, giving 0.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                startLoadPlaylist(maxAge);
            } else {
                // A fixed list is built from the four resource arrays and shown immediately with
                // no manager round trip; its name matches the one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1616728145_543b2fa06a/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audioplayer_1616728145_543b2fa06a_track_files, R.array.Audioplayer_1616728145_543b2fa06a_track_titles, R.array.Audioplayer_1616728145_543b2fa06a_track_descriptions, R.array.Audioplayer_1616728145_543b2fa06a_track_types);
                resourceExpander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only recorded here.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to load the saved JSON file, sending recheckInterval as
     * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver is registered only between onStart and onStop.
     */
    private void startLoadPlaylist(long recheckInterval) {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1616728145_543b2fa06a_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audioplayer_1616728145_543b2fa06a_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", recheckInterval);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with the list name, download policy and current modes,
     * then asks it to expand from the four resource arrays and save afterwards. The refresh
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Audioplayer_1616728145_543b2fa06a_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1616728145_543b2fa06a/playlist_0";
        expander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = this.getClass().getName();
        Audioplayer_1616728145_543b2fa06a_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1616728145_543b2fa06a_track_files);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1616728145_543b2fa06a_track_titles);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1616728145_543b2fa06a_track_descriptions);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1616728145_543b2fa06a_track_types);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audioplayer_1616728145_543b2fa06a_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager reads the list through setCurrentPlaylist, so it is set before the SAVE intent
     * goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1616728145_543b2fa06a_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audioplayer_1616728145_543b2fa06a_playlist.json");
        Audioplayer_1616728145_543b2fa06a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and rebinds it afterwards, restores the scroll position,
     * then runs any deferred play. Example: autoPlayTrack 3 with the service paused on this same
     * list plays nothing, but autoPlayTrack is still reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, item click listener and context menu
            // listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1616728145_543b2fa06a);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // needed if a track was selected before the service was connected
                if (autoPlayTrack >= 0) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Deferred play runs only when the service is stopped, or paused on a
                    // different list, so it does not interrupt the track already in progress.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPlaylistPending = false;
                } else if (refreshPlaylistPending) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrackAt(0);
                    }
                    refreshPlaylistPending = false;
                }
            }
        }
    }

    /**
     * A fixed, named preference file holds the modes; list position lives separately in this
     * activity's getPreferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored value wins; the fallbacks apply only when loadRepeatMode returns null, which
     * happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * An absent key gives OFF; a stored string that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String strMode = prefs.getString("REPEAT_MODE", defaultMode);
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(strMode);
            return mode;
        } else {
            return null;
        }
    }

    /**
     * Same scheme as loadRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String strMode = prefs.getString("PLAYLIST_MODE", defaultMode);
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(strMode);
            return mode;
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the saved first row, defaulting to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the list's playback state and current index;
     * commit writes synchronously before returning.
     */
    private void saveListPosition() {
        int pos = 0;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no fully visible row, as in an empty list or one row taller than the screen) is
            // stored as 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup and drops the item and service references before
        // the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // save list position
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into contentAdLayout when the base class signals a delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shows the info dialog for audioItem with optional stream data. All work is posted to handler
     * so the dialog calls run on the UI thread. It removes progress dialog 3, fills the trackInfo
     * fields that onPrepareDialog(2) reads, and clears artist, album and year.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Compared with ==, so only a null or the object returned by empty() counts as
                    // no stream data.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastMetadata.empty()) {
                        shoutcast = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        // Example: title "Song" with stream title "X" gives "Song", two line
                        // separators, then "X"; the stream block gets one line per statistic.
                        String endl = System.getProperty("line.separator");
                        if (shoutcastInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + endl + endl + shoutcastInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = "";
                        shoutcast += getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the
                    // sections only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Re-reads every control from the service. When bound to this list, the bar is enabled and
     * sized to the duration, position and times are written, the progress loop starts while
     * playing, and drags seek the service; otherwise every control resets to the no_track state.
     */
    private void updateUi() {
        // Looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is not cached, nothing was set, or
                    // it shows no_track, so other status text such as an error message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // An unknown duration of -1 is shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every updateUi call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the progress loop and
                        // the receivers, so only drags seek.
                        if (fromUser && audioService != null) {
                            // Dragging while another list plays moves only the time text, not
                            // playback.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(seekPos);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideLoadingBar();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and plays its current index, or 0 without a list;
            // it does nothing before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    // restart from beginning
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audioplayer_1616728145_543b2fa06a.this, audioService.getClass());
                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getActivityEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audioplayer_1616728145_543b2fa06a.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1616728145_543b2fa06a.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While another list plays, prev and next only move the local cursor and redraw
                // the rows; nothing is sent to the service.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audioplayer_1616728145_543b2fa06a.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audioplayer_1616728145_543b2fa06a.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    /**
     * SEQUENTIAL and unlisted modes reset the icon and use tintColor; SHUFFLE keeps the current
     * icon and switches to accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with tintColor; ALL_TRACKS ends with accentColor as its
     * filter, and ONE_TRACK uses the repeat-one icon with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stops blinking and leaves the time text visible; it does nothing until currentTimeView has
     * been looked up.
     */
    private void hideLoadingBar() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds at most once per start, since bindRequested blocks a second bind until onStop.
     * Receivers are registered only when absent, and updateUi runs at once with whatever is known,
     * before the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference is picked up when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null,
                    Audioplayer_1616728145_543b2fa06a.this, AudioService.class);
            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1616728145_543b2fa06a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save current list in storage
        if (playlistIsExpandable && !Audioplayer_1616728145_543b2fa06a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds any requested connection. bindRequested is reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are re-found later: updateUi looks up the seek bar, and setTrackTitle the
        // title view.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists are refreshed: an EXPANDED status re-expands from resources and SAVED
     * reloads with a 24-hour max age, while any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // re-populate playlist
        if (playlistIsExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audioplayer_1616728145_543b2fa06a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startLoadPlaylist(maxAge);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // setup share button
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is cached for the spinner only when needed; a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * startProgressWhenReady so onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        boolean spinnerNeeded = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinnerNeeded = false;
        }
        startProgressWhenReady = spinnerNeeded;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // handle menu item selection
        int itemId = item.getItemId();
        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (itemId == R.id.share) {
            // Share text priority: the service's now-playing text plus any remote uri, then the
            // local current track, then the station name. Example: title "Song" with remote uri u
            // gives listening_to("Song"), a space, then u.
            String displayText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    displayText = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }
                    displayText += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                displayText = describeTrack(playlist.getCurrentItem());
            }
            if (displayText.length() == 0) {
                displayText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, displayText);
            startActivity(intent);
            consumed = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items leave consumed false, so the base class also receives them.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first because the expanded list is rebound and
            // restoreListPosition reads it back.
            saveListPosition();
            expandPlaylist();
            getActivityEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audioplayer_1616728145_543b2fa06a.this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem textItem = menu.findItem(R.id.shuffle_mode);
        if (textItem != null) {
            SubMenu submenu = textItem.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = submenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        // repeat mode
        textItem = menu.findItem(R.id.repeat_mode);
        if (textItem != null) {
            SubMenu submenu = textItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem radioItem = submenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * -1 derives the accent from the toolbar theme's primary text color, and any other value
     * becomes the accent. tintColor is the theme's secondary text color for that accent, or the
     * accent itself without a toolbar theme. With -1 and no theme, accentColor keeps its previous
     * value.
     */
    private void applyThemeColors(int themedColor) {
        if (themedColor == -1) {
            // default to theme color
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, styleId));
                accentColor = themedColor;
            }
        } else {
            accentColor = themedColor;
        }
        tintColor = accentColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, styleId), accentColor);
        }
        // Play, pause, previous, next, title and both time texts take the accent; the shuffle and
        // repeat indicators take the tint.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Throws for any value other than the three RingtoneManager types; the callers here pass only
     * those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    @Override
    public void onItemClick(int position) {
        // if empty list or no selection...
        if (position < 0)
            return;
        playTrackAt(position);
        getActivityEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks in order: external storage mounted, playlist present, item at position, not a live
     * stream, and telephony when a ringtone is requested. The first failing check shows a toast;
     * otherwise SetRingtoneService gets the item, the folder and the type.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry's itemId is the list position and its group names the action, so
     * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (only with
     * telephony), 2 notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The itemId holds the list position set in onCreateItemContextMenu; -1 goes straight to
        // the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // The item is stored before showDialog(3), because onPrepareDialog(3) reads it
                    // to start the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        // WRITE_SETTINGS is checked first, then storage; the group number doubles
                        // as the permission request code that onRequestPermissionsResult maps back
                        // to a ringtone type.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's description, or the station name when the track yields no
                    // text; a missing list or item shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String displayText = describeTrack(audioItem);
                                if (displayText.length() == 0) {
                                    displayText = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, displayText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 12:
                    // Downloads a downloadable, non-live item, directly through the bound cache
                    // service or by intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download-then-play: builds a PLAY intent for the position, playlist id and
                    // manager prefix, plus a pending intent that reloads the playlist file, then
                    // gives the play pending intent to the cache service to fire after
                    // downloading.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own IdGenerator code, so the two do not
                            // resolve to the same PendingIntent and overwrite each other's extras.
                            int requestCode = IdGenerator.next();
                            Playlist songList = playlist;
                            String title = audioItem.title;
                            Intent downloadIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY", null,
                                    Audioplayer_1616728145_543b2fa06a.this, AudioService.class);
                            downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", position);
                            downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                            if (songList != null) {
                                downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID", songList.id);
                            }
                            downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1616728145_543b2fa06a_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audioplayer_1616728145_543b2fa06a_PlaylistManager.createLoadIntent(this, "Audioplayer_1616728145_543b2fa06a_playlist.json");
                            downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent2 = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", true);
                                    downloadIntent2.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent2);
                                }
                                getActivityEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getActivityEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pauses only when this list is on the service and the row is the current
                    // track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stops only when this list is on the service and the row is the current
                    // track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewinds: for the playing row the service seeks to 0 and the cache index
                    // resets; for any other row only the cache index resets, which needs the cache
                    // service. Both need a bound audio service.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.uriAt(position);
                                audioCacheService.setEntryIndex(url, 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.uriAt(position);
                            audioCacheService.setEntryIndex(url, 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, directly when the cache service is bound or by
                    // intent otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
     * when the platform says one is due) and returns, or, when already granted, sets the sound at
     * once. requestCode 1, 2 or 3 selects ringtone, notification or alarm; menuId is the list
     * position.
     */
    private void handleStoragePermission(int requestCode, int menuId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = menuId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending field is read here because the dialog answer comes
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audioplayer_1616728145_543b2fa06a.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audioplayer_1616728145_543b2fa06a.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(menuId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Empty grantResults, as from an interrupted request, counts as denied. The pending fields are
     * cleared for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M, apps get WRITE_SETTINGS at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request, then offers the system write-settings screen for this package; the
     * result returns to onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int menuId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = menuId;
        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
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
     * Keys must match the reads in onCreate. The scroll offset is refreshed only while the info
     * dialog is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 shows each of the artist, album, year, stream and description sections only when
     * its text is non-empty. Dialog 3 starts the lookup for pendingTrackInfoItem: stream metadata
     * for live sources, AssetTrackInfoTask for assets, FileInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped unless trackInfoView exists and showingTrackInfo is set, leaving the
                // dialog's earlier contents in place.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView item = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // For each section, the heading, the divider line and the text are shown
                    // together or all set to GONE, so an empty field leaves no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoArtist);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    item = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoAlbum);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    item = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoYear);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoShoutcast);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    item = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoDescription);
                            item.setVisibility(View.VISIBLE);
                            // scroll to last position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the ScrollView lays out the new
                                // text; an earlier scroll would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A uri equal to lastBadHtml skips the network lookup and shows the dialog
                        // with empty stream data.
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            Listener.Callback callback = new Listener.Callback() {
                                @Override
                                public void onMetadata(ShoutcastMetadata shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }
                            };
                            Listener shoutcastTask = new Listener(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                        // Live sources end here; the asset and file lookups below are for other
                        // sources.
                        break;
                    }
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback callback = new Audioplayer_1616728145_543b2fa06a_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3". An empty folder
                            // uses the url alone, as does a playlist not loaded yet.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then shows the info with no metadata.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Example: with lastBadHtml "u", "u" gives false, "v" gives true, and a null url gives false.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: the activity calls this once per id and reuses the result until
     * removeDialog. Dialog 2 clears showingTrackInfo on OK or cancel; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is running; otherwise the dialog is dismissed
                        // but kept for the next showDialog(3).
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The same listener serves both buttons, so callers switch on the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Applies mode to the local list and to the service's list, persists "PLAYLIST_MODE" with a
     * synchronous commit, and toasts a non-empty message; menu callers pass null for no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Selecting SHUFFLE reshuffles the local list every time, even when it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // don't reshuffle a list that matches the local one
            boolean isDifferent = playlist != null ? !servicePlaylist.matches(playlist) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && isDifferent) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes mode to the service and the local list, updates the indicator, persists "REPEAT_MODE"
     * with commit, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Example: title "Song", artist "A", year "1990", playable url "u" gives "Song (A, 1990) u".
     * Without a title only the url is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String titleLine1 = audioItem.title;
                // The parenthesis lists whichever of artist, album and year are present, comma
                // separated; for example album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    titleLine1 += " (";
                    if (hasArtist) {
                        titleLine1 += artist;
                        if (hasAlbum) {
                            titleLine1 += ", " + album;
                        }
                        if (hasYear) {
                            titleLine1 += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleLine1 += album;
                        if (hasYear) {
                            titleLine1 += ", " + year;
                        }
                    } else if (hasYear) {
                        titleLine1 += year;
                    }
                    titleLine1 += ")";
                }
                // The uri is appended only for remote items; a local file's path is never shared.
                if (audioItem.isRemote()) {
                    if (titleLine1.length() > 0) {
                        titleLine1 += " ";
                    }
                    titleLine1 += audioItem.uri;
                }
                trackTitle = titleLine1;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
     * which hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color, leaving the controls background as it is.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // change remaining colors
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getActivityEventName() {
        // Lowercasing gives "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1616728145_543b2fa06a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Ignores null or empty messages; the first call creates the shared toast, and later calls
     * reuse it.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pause shows only while isPlaying is true and the service is on this list; otherwise play
     * shows. Once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean useMusicControls = isPlaying && isPlayingCurrentPlaylist();
        // update play button
        playButton = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (useMusicControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // update pause button
        pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (useMusicControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
