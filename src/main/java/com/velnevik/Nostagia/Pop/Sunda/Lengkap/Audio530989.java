/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. When the playlist is not
 * expandable it is built at once from resource arrays. When it is expandable it is loaded or
 * expanded through Audio530989_PlaylistManager, and PlaylistManagerReceiver turns that manager's
 * local broadcasts into the playlist field; syncPlaylist and onServiceConnected keep that field
 * and the service's playlist on the same current track. AudioServiceReceiver updates the title,
 * seek bar and buttons from service broadcasts, but only while the service holds this activity's
 * playlist. onCreate sets up views and starts loading, onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters. A long press on a track
 * offers track info, sharing, and setting it as a ringtone, notification or alarm sound; the last
 * three first need write-settings and storage permission.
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
 * Implements the button click listener and the adapter's item click and context hooks, so one
 * instance receives every tap on the controls and every tap or long press on a row; refreshAdapter
 * passes this activity as those listeners. State is spread over fields declared next to the
 * methods that use them, and playlist and audioService are the two that nearly every method reads.
 */
public class Audio530989 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     * DIALOG_GETTING_INFO_ID shows an indeterminate progress dialog, and preparing it starts the
     * metadata load. When the load finishes, onTrackInfoLoaded removes that dialog and shows
     * DIALOG_TRACK_INFO_ID with the collected fields.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_INFO_ID = 3;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept in pendingRequestCode;
     * checkStoragePermissionThenSet and onRequestPermissionsResult map each one back to a
     * RingtoneManager type. They share the values 1 to 3 with the context menu group ids, but
     * onContextItemSelected translates the two sets separately.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // constructor
    public Audio530989()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager for messages from the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio530989_activity_title);

        // Inflate the stub for the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is present only in layouts that reserve room for the controls. When it is
        // missing, each button lookup below returns null and its listener hookup is skipped by the
        // null check.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // set up play button events
        if (playButton == null)
        {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // switches their visibility on every state change; the other buttons only need a
            // listener and stay local.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        // set up pause button events
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // set up prev button events
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        // set up next button events
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        // set up shuffle button events
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        // set up repeat button events
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Get RecyclerView and layout manager for the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so the frequent
        // notifyDataSetChanged calls from the receivers can skip a layout request to the parent.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station index as unset. The default index is later passed to
        // StationNames.getName to build the fallback share text when no track text is available.
        if (channelId == -1)
        {
            channelId = StationNames.getDefaultIndex(this);
        }

        // restore activity parameters from saved instance state
        boolean gettingTrackInfo;
        // The keys read here must match those written in onSaveInstanceState. trackInfoReady and
        // gettingTrackInfo both start from "ShowingTrackInfo", and a saved pendingTrackItem also
        // sets gettingTrackInfo, because a metadata load cut off by a rotation still counts as
        // track info in progress.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoReady = gettingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            dialogTitle = savedInstanceState.getString("TrackInfoTitle");
            dialogAlbum = savedInstanceState.getString("TrackInfoAlbum");
            dialogArtist = savedInstanceState.getString("TrackInfoArtist");
            dialogYear = savedInstanceState.getString("TrackInfoYear");
            dialogComment = savedInstanceState.getString("TrackInfoShoutcast");
            dialogSubtitle = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Passing statusText through setTrackTitle puts the last title back into the view at
            // once, before the service connects and updateSeekAndControls may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These flags drive the refresh action. progressStartPending replays an animation
            // requested before the menu existed, needRefreshAction keeps the refresh item in the
            // menu, and playlistExpandable records that the playlist comes from the playlist
            // manager rather than being built here.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack -1 means no track was requested. A value of 0 or more is consumed by
        // onServiceConnected or refreshAdapter, whichever first finds both a playlist and a
        // service, and is then reset to -1.
        if (intent != null)
        {
            // autoplay track from intent extra if present
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // import playlist items from resources if PlaylistManager has no stored playlist
        autoPlayOnLoad = false;
        // When the playlist manager is idle, this activity starts the load or build itself. When a
        // load or expansion is already under way, its result is delivered as a broadcast to
        // PlaylistManagerReceiver, which onStart registers.
        if (!Audio530989_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530989_track_types, R.array.Audio530989_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist arrives asynchronously, so the refresh action is kept and
                // the list stays empty until PLAYLIST_LOADED delivers it. If PLAYLIST_NOT_LOADED
                // arrives instead, the receiver calls launchPlaylistExpand and the playlist comes
                // with PLAYLIST_EXPANDED.
                needRefreshAction = true;

                // load the saved playlist, accepting any age while track info is being shown
                long maxAge = !trackInfoReady && !gettingTrackInfo ? 86400000L : 0L;
                // Example: a fresh launch has trackInfoReady and gettingTrackInfo both false, so
                // maxAge is 86,400,000 ms, which is 24 hours. A restore while the info dialog is
                // open or loading passes 0 instead.
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // build a new playlist immediately from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the playlist synchronously from four resource
                // arrays. The name, download policy, modes and owner match those set in
                // launchPlaylistExpand, so both paths describe the playlist the same way.
                playlistExpander.name = "Audio530989/playlist_8";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio530989_track_files, R.array.Audio530989_track_titles, R.array.Audio530989_track_descriptions, R.array.Audio530989_track_types);
                // set download policy
                playlistExpander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
                // persist shuffle and repeat modes across sessions
                playlistExpander.shuffleMode = getShuffleMode();
                // The service is not bound yet and playlist is still null here, so both modes come
                // from the saved preferences, which default to SEQUENTIAL and OFF when nothing was
                // stored.
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerName = getClass().getName();

                // The built playlist is shown by refreshAdapter, which creates the adapter on this
                // first call and restores the saved scroll position. Autoplay waits, because
                // audioService is still null in a new instance.
                playlist = playlistExpander.build();

                // refresh the adapter
                refreshAdapter();
            }
        }
        else
        {
            // Without saved state the expandable flag is computed fresh. After a rotation, the
            // value restored from the bundle is kept, so the refresh item matches the earlier
            // instance.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio530989_track_types, R.array.Audio530989_track_files);
            }

            // refreshMenuItem is still null during onCreate, so startRefreshAnimation only sets
            // progressStartPending. onCreateOptionsMenu sees that flag and expands the refresh
            // action view once the menu exists.
            if (Audio530989_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Read once per creation; -1 remains when no display is returned.
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colours from the toolbar theme.
        // onToolbarSwatchReady later calls it again with a concrete text colour.
        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start, so a preference changed elsewhere takes effect when the user
        // returns to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService while the first is still waiting for
        // onServiceConnected. onStop clears both flags after unbinding, so each start binds once.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // This intent, with player type 0, is used only to bind. Playback itself starts later
            // with the service's play action in playTrack and onClick.
            Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null, this, AudioService.class);  // explicit intent
            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so a stopped activity gets no broadcasts and a
        // restarted one registers exactly once.
        if (audioServiceReceiver == null)
        {
            // These five actions are the ones AudioServiceReceiver.onReceive compares against; an
            // action added here also needs a branch there.
            IntentFilter messageFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Registers the AudioServiceReceiver and its intent filters
                localBroadcastManager.registerReceiver(audioServiceReceiver, messageFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // RINGTONE_SET and ERROR are the two results expected from the SetRingtoneService
            // request that setTrackAsSound starts.
            IntentFilter messageFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                // Registers the SetRingtoneReceiver and its intent filters
                localBroadcastManager.registerReceiver(setRingtoneReceiver, messageFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answer loadPlaylistWithMaxAge,
            // PLAYLIST_EXPANDED answers launchPlaylistExpand, and ERROR carries a PlaylistStatus
            // name in its STATUS extra.
            IntentFilter messageFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            messageFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                // Registers the PlaylistManagerReceiver and its intent filters
                localBroadcastManager.registerReceiver(playlistManagerReceiver, messageFilter);
            }
        }

        // update the seek bar and the play/pause buttons to reflect the current playback state
        updateSeekAndControls();
    }

    /**
     * A background pass that reconciles each playlist item's cache entry with the file system, the
     * network and the service's current track. doInBackground returns whether any entry changed as
     * a Boolean, and onPostExecute reads it to decide on a redraw. onStop cancels a running pass,
     * and the loops check isCancelled, so a cancelled pass stops touching entries.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Audio530989 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a connected cache service there is nothing to reconcile, so
            // the task returns false and no redraw follows.
            if (activityPlaylist != null && activity.audioCacheService != null)
            {
                // Network state is sampled once per pass, so every item in one pass is judged
                // against the same Wi-Fi and download-permission values.
                boolean isWifi = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // if the playlist is still the one the AudioService is playing, get the item that is currently playing
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem;
                    // When the service plays a different playlist, an empty item takes the place
                    // of its current item, and playlistIsPlaying, being false, also keeps the
                    // now-playing update below from running.
                    if (playlistIsPlaying)
                    {
                        currentlyPlayingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentlyPlayingItem = AudioItem.empty();
                    }

                    int playlistLength = activity.playlist.size();
                    // isCancelled is checked before every item, so a cancel from onStop stops the
                    // pass between items instead of after the whole playlist.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean thisItemIsPlaying = item.isSameTrack(currentlyPlayingItem);

                            if (activity.audioCacheService.hasEntry(itemUrl))
                            {
                                CacheItem entry = activity.audioCacheService.getCacheItem(itemUrl);

                                // A flagged entry keeps its flag only while the device is on Wi-Fi
                                // and the cached file still exists. Example: a flagged entry with
                                // Wi-Fi off loses its flag and sets changed, even if the file is
                                // on disk.
                                if (entry.flagged)
                                {
                                    // don't unpin an item that can still be played offline
                                    if (!(isWifi && isFileCached(activity, entry.fileName)))
                                    {
                                        activity.audioCacheService.setEntryFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unflagged DOWNLOADED entry is always resolved. With Wi-Fi
                                    // and the file present it gets flagged; otherwise its state
                                    // drops to NONE. Both outcomes count as a change.
                                    if (isWifi && isFileCached(activity, entry.fileName))
                                    {
                                        activity.audioCacheService.setEntryFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setEntryStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // start queued downloads or mark items that are no longer playing
                                CacheItem.CacheState status = entry.state;
                                // The state tested here was read from the entry object fetched
                                // above, before this iteration's flag and status calls. A QUEUED
                                // entry is downloaded only when downloads are allowed and the item
                                // is downloadable and not a live stream; a queued live item stays
                                // queued.
                                if (allowDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // no longer playing
                                    if (!playlistIsPlaying || !thisItemIsPlaying)
                                    {
                                        // An entry still marked PLAYING or STREAMING becomes
                                        // STOPPED once its track is not the service's current one,
                                        // or the service plays another playlist.
                                        activity.audioCacheService.setEntryStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // update the status of the now playing track
                            if (playlistIsPlaying && thisItemIsPlaying)
                            {
                                // The current track's state follows the service: playing while
                                // streaming gives STREAMING, playing otherwise gives PLAYING, and
                                // paused gives PAUSED. Any other service state leaves the entry
                                // untouched. This runs whether or not the track has a cache entry.
                                CacheItem.CacheState currentStatus = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        currentStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        currentStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    currentStatus = CacheItem.CacheState.PAUSED;
                                }
                                if (currentStatus != CacheItem.CacheState.NONE)
                                {
                                    activity.audioCacheService.setEntryStatus(itemUrl, currentStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service there is no current track, so only the flag
                    // reconciliation runs; queued downloads and playing states wait for a pass
                    // made while the service is connected.
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;

                            if (activity.audioCacheService.hasEntry(itemUrl))
                            {
                                CacheItem entry = activity.audioCacheService.getCacheItem(itemUrl);

                                if (entry.flagged)
                                {
                                    // don't unpin an item that can still be played offline
                                    if (!(isWifi && isFileCached(activity, entry.fileName)))
                                    {
                                        activity.audioCacheService.setEntryFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isWifi && isFileCached(activity, entry.fileName))
                                    {
                                        activity.audioCacheService.setEntryFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setEntryStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                // The task does not record which rows changed, so a change redraws every row.
                if (changed && activity.recyclerView != null)
                {
                    // refresh the list so the items show their current state
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes, such as -1, are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        // playTrack moves the playlist cursor, hands the playlist to the service and sends the
        // play action.
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id selects the action and its item id carries the track index, so
     * onContextItemSelected recovers both from one MenuItem. Example: a long press on track 3 with
     * every option enabled adds (6,3), (1,3), (2,3), (3,3) and (4,3). The first is added only when
     * the item exists, and the ringtone entry only when isNotCellPhone returns true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Track info needs a real item to store as pendingTrackItem, so that entry is
                // added only when getItem returns one.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNotCellPhone())
            {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled)
            {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu. -1 marks an item that did
        // not come from that menu, and it goes to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the progress dialog. onPrepareDialog for
        // DIALOG_GETTING_INFO_ID reads pendingTrackItem and starts the metadata task.
        if (groupId == 6)
        {
            // show track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_INFO_ID);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId)
        {
            // Setting a sound takes two grants in sequence: write access to system settings, then
            // storage permission. Both paths store the request code and track index in
            // pendingRequestCode and pendingItemIndex, so the result callbacks can finish the job.
            case 1:
                // set as ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:
                // set as notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case 3:
                // set as alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case 4:
                // share this item
                if (shareTrackEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // buildNowPlayingText returns an empty string when the item has
                            // neither title nor URI. In that case the text becomes listening_to
                            // formatted with the station name from StationNames.getName(this,
                            // channelId).
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                String siteName = StationNames.getName(this, channelId);
                                nowPlayingText = getString(R.string.listening_to, siteName);
                            }

                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text; no chooser is forced.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a PendingIntent for the service's PLAY action carrying the track index,
            // playlist id and manager prefix, and hands it to the cache service as the action to
            // run with the download. Live and non-downloadable items are ignored.
            case 11:
            {
                // play while downloading
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, an existing PendingIntent whose intent compares equal and whose
                        // request code matches would be returned unchanged, extras and all.
                        int requestCode = IdGenerator.next();
                        Playlist activityPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                        if (activityPlaylist != null)
                        {
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID", activityPlaylist.id);
                        }
                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio530989_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE", title);
                        }

                        // The service also receives a PendingIntent that loads the saved playlist
                        // file through the playlist manager, using the same file name as
                        // savePlaylist.
                        Intent playlistLoadIntent = Audio530989_PlaylistManager.createLoadIntent(this, "Audio530989_playlist.json");
                        playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        // intent to play the track once the download has started
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With the cache service connected, the download is queued directly.
                            // Otherwise AudioCacheService is started with the DOWNLOAD action, and
                            // both paths carry the same autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // getService returned null, so nothing is queued and the user is told.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Uses the same choice between the connected service and an intent as above, but with
            // AUTOPLAY false and no PendingIntent. Live and non-downloadable items are skipped.
            case 12:
            {
                // download for offline use
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService == null)
                        {
                            Intent audioCacheServiceIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  // explicit intent
                            audioCacheServiceIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", audioItem.uri);
                            audioCacheServiceIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
                            startService(audioCacheServiceIntent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the connected cache service; without it the request is dropped
            // without a message.
            case 13:
            {
                // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups start the track, the same as a tap on the row.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the pressed row is the current track of the playlist
            // the service holds; for any other row they do nothing. startIndex 0 and
            // setAutoResume(false) are set before the action intent, as in the other places that
            // command the service.
            case 16:
            {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17:
            {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Reset rewinds the track. When it is the service's current item, the service also
            // seeks to 0; in either case a connected cache service sets the entry's stored index
            // to 0. The list is redrawn only when one of these happened.
            case 18:
            {
                // reset
                if (audioService != null && playlist != null)
                {
                    boolean playlistChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setEntryIndex(playlist.uriAt(trackIndex), 0);
                        }
                        playlistChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setEntryIndex(playlist.uriAt(trackIndex), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes through the connected cache service, or, when none is connected, by starting
            // AudioCacheService with the DELETE action for the item's URI.
            case 19:
            {
                // delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent audioCacheDeleteService = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheDeleteService.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", audioItem.uri);
                            startService(audioCacheDeleteService);
                        }
                        else
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups return the base class's result; every handled group falls through to
            // true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The framework calls this once per id until removeDialog, and afterwards onPrepareDialog runs
     * before each showing. The track info view is kept in trackInfoView, so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton)
                            {
                                // Clearing trackInfoReady on OK or Back means a later save no
                                // longer records the dialog as showing, so a rotation does not
                                // bring it back.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            // handle event when dialog is dismissed with the back button
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                trackInfoReady = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_INFO_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog with Back stops the running metadata task,
                // forgets the item and removes the dialog, so the next request builds a fresh one.
                // With no task running, only the dialog's own cancel takes place.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO_ID);
                        }
                    }
                });
                break;
            }

            // Other ids go to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio530989_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", no album, year
     * "1999" and a remote item with URI u give "Song (Band, 1999) u", which is then wrapped by
     * listening_to. With no title but a URI, the URI alone is wrapped. A null item, or one with
     * neither title nor URI, yields "", and callers substitute the station name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artistName = item.artist;
                String albumName = item.album;
                String trackYear = item.year;
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);

                // The part in parentheses lists whichever of artist, album and year are present,
                // in that order and separated by commas; it is left out when all three are empty.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artistName;
                        if (haveAlbum)
                        {
                            title += ", " + albumName;
                        }
                        if (haveYear)
                        {
                            title += ", " + trackYear;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += albumName;
                        if (haveYear)
                        {
                            title += ", " + trackYear;
                        }
                    }
                    else if (haveYear)
                    {
                        title += trackYear;
                    }
                    title += ")";
                }

                // only include the track URL if it's marked as shareable
                if (item.isRemote())
                {
                    // The URI is appended whenever isRemote() is true, after a single space.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                // fallback to URL only if there is no title
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format.
        if (nowPlayingText.length() > 0)
        {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share action is forced onto the toolbar with its icon.
        // Otherwise it is removed, so onOptionsItemSelected never receives it.
        if (shareEnabled)
        {
            MenuItem shareOptionMenuItem = menu.findItem(R.id.share);
            if (shareOptionMenuItem != null)
            {
                shareOptionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOptionMenuItem != null)
                {
                    shareOptionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOptionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is wanted. A start requested
        // while the menu did not exist yet is replayed here through progressStartPending.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE. This file holds REPEAT_MODE and PLAYLIST_MODE; the list position
        // goes to the separate file returned by getPreferences.
        return getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity", 0);
    }

    /**
     * Resolves in this order: saved preference, activity playlist, service, then OFF.
     * getSavedRepeatMode returns OFF for a missing key, so the later fallbacks are reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode currentMode = getSavedRepeatMode();
        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getRepeatMode();
            }
            else
            {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
        // name, so this key must hold only names written by setRepeatMode.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default. The key is PLAYLIST_MODE,
     * written by setShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode currentMode = getSavedShuffleMode();
        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getShuffleMode();
            }
            else
            {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same valueOf rule: a stored value that is not a ShuffleMode name throws.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index written by saveListPosition from the activity's own preferences file; with
     * nothing saved it scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because none is fully visible. Also stores the playlist's playback state and current
     * index. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition()
    {
        // store current list view position and restore on resume
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Only shows a toast; the list does not scroll.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saving first lets refreshAdapter return to the same scroll position when the
            // expanded playlist arrives.
            case R.id.refresh:
            {
                // save the list index before expanding the playlist again
                saveListPosition();
                launchPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries are handled only when a playlist exists; otherwise they fall to
            // the base class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                // The text is chosen in this order: the service's now-playing text unless it is
                // the no_track placeholder, plus the URI of a remote current item; then the
                // activity playlist's current item; then the station name. Example: the service
                // plays a local item whose now-playing text is "X", so the result is listening_to
                // formatted with X and no URI.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    String siteName = StationNames.getName(this, channelId);
                    nowPlayingText = getString(R.string.listening_to, siteName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the base class is still called after the
            // mode changes.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop counts as handled even when no service is bound and nothing was sent.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current shuffle mode: shuffle_mode_on, unless
        // the mode is SEQUENTIAL.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int subItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                    {
                        subItemId = R.id.shuffle_mode_off;
                    }
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Repeat works the same way: off by default, single for ONE_TRACK and all for
                // ALL_TRACKS. Both modes come from getShuffleMode and getRepeatMode, so the saved
                // preference decides.
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        subItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        subItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again whenever that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation has been requested but could not start because the menu item
     * did not exist yet; saved across rotation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Example: called from onCreate before the menu exists, it sets progressStartPending to true.
     * Called after onCreateOptionsMenu, it expands the action view and sets the flag to false.
     */
    private void startRefreshAnimation()
    {
        boolean waitingForRefreshMenuItem = (refreshMenuItem == null);
        if (!waitingForRefreshMenuItem)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressStartPending = waitingForRefreshMenuItem;
    }

    /**
     * Collapses the action view when one exists, and always drops a pending start so that a menu
     * created later does not begin animating.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettingsPermission passes to
        // startActivityForResult. The result code is not used; canWriteSettings is asked again. If
        // write access is now granted and a request is pending, the flow moves on to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            // returned from the write settings screen
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Every request code, including 50, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad layout is loaded again after the base class handles the delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The running metadata task is cancelled and the item and service references are dropped.
        // audioService is cleared here, not in onStop, which only unbinds.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause lets restoreListPosition, called from refreshAdapter, return to
        // the same row.
        saveListPosition();
        // onRetainCustomNonConfigurationInstance sets this again during a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each known code completes with the track index stored before the request. A denial, or
        // an empty grantResults array, does nothing. The pending values are cleared after every
        // result, including codes passed to the base class.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only playlists managed by the playlist manager are refreshed on return. An EXPANDED
        // status starts a new expansion and returns at once; SAVED reloads the saved file with the
        // same 86,400,000 ms maximum age as a fresh launch; any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio530989_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                launchPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written below is read back in onCreate.
        super.onSaveInstanceState(outState);

        // Saved only while metadata is loading, so a restore knows a load was in progress; when
        // the key is absent, onCreate leaves pendingTrackItem null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is written only while the info dialog is marked as showing and its
        // view exists; otherwise the key is absent and onCreate reads the default 0.
        if (trackInfoReady && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", dialogTitle);
        outState.putString("TrackInfoAlbum", dialogAlbum);
        outState.putString("TrackInfoArtist", dialogArtist);
        outState.putString("TrackInfoYear", dialogYear);
        outState.putString("TrackInfoShoutcast", dialogComment);
        outState.putString("TrackInfoDescription", dialogSubtitle);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View view;
        TextView textView;

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                // Fields are filled only once the info is ready and the view exists. Each optional
                // field follows one rule: a null or empty value hides its heading, divider line
                // and text, and any value shows all three. A missing title shows
                // track_has_no_title instead of being hidden.
                if (trackInfoReady && trackInfoView != null)
                {
                    // set the values of each of the metadata fields

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (dialogTitle == null || dialogTitle.length() <= 0)
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            textView.setText(dialogTitle);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (dialogArtist == null || dialogArtist.length() <= 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(dialogArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (dialogAlbum == null || dialogAlbum.length() <= 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(dialogAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (dialogYear == null || dialogYear.length() <= 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(dialogYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (dialogComment == null || dialogComment.length() <= 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(dialogComment);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (dialogSubtitle == null || dialogSubtitle.length() <= 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(dialogSubtitle);
                            textView.setVisibility(View.VISIBLE);

                            // restore the scroll position of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is restored only inside this branch, so it
                            // applies only when the description is present and its text view
                            // exists. post delays the scroll until after layout, when the content
                            // has a height to scroll within.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }

            // Preparing this dialog starts the load that matches the item's source, and
            // metadataTask holds the running task so the dialog's cancel and onDestroy can stop
            // it.
            case DIALOG_GETTING_INFO_ID:
            {
                // start loading the track info in the background while the progress dialog is showing
                if (pendingTrackItem != null)
                {
                    AudioItem item = pendingTrackItem;
                    // A live item is queried only when its URI differs from lastBad7Html. When it
                    // equals that value, the network task is skipped and empty metadata is
                    // reported at once, which setTrackInfo turns into a dialog showing just the
                    // title and description.
                    if (item.source.isLive())
                    {
                        if (isNewHtml(item.uri))
                        {
                            // store item so dialog can be regenerated when rotating the screen
                            pendingTrackItem = item;
                            // The listener wraps this activity and the item; the task receives the
                            // URI as its only parameter.
                            Audio530989_TrackInfoListener metadataDialogHandler = new Audio530989_TrackInfoListener(this, item);

                            Listener task = new Listener(metadataDialogHandler);
                            metadataTask = task;

                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        // store item so dialog can be regenerated when rotating the screen
                        pendingTrackItem = item;
                        Audio530989_TrackInfoCallback metadataDialogHandler = new Audio530989_TrackInfoCallback(this, item);

                        // Bundled assets are opened through an AssetFileDescriptor; any other item
                        // that is not live goes to FileInfoTask by URI.
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(metadataDialogHandler);
                            metadataTask = task;

                            try
                            {
                                String urlString = item.uri;
                                // Example: folder "music" and URL "a.mp3" open the asset
                                // "music/a.mp3"; an empty folder, or no playlist yet, uses the URL
                                // as given.
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    urlString = assetFolder + "/" + urlString;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(urlString);

                                task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, no task starts. The task and
                                // pending item are cleared before the item is handed to a runnable
                                // posted on the handler, so a later cancel of the progress dialog
                                // finds no task.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio530989_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(metadataDialogHandler);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to load, so an error runnable is
                    // posted to the handler instead.
                    if (handler != null)
                    {
                        handler.post(new Audio530989_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    // audio service
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested is true from bindService until onStop. onStop unbinds when either is set.
     * audioService, declared above, is cleared only in onDestroy, so it can stay non-null after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The bound service is reached through binder.serviceReference.get(), which may yield null.
            // Every later use checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // update the seek bar and the play/pause buttons to reflect the current playback state
            updateSeekAndControls();

            // When the service is paused on this activity's playlist, the elapsed time blinks, as
            // it does when a Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // prefer audio service playlist when it's the same as activity playlist
            if (playlist != null && audioService != null)
            {
                // When the service's playlist is non-empty and the same playlist, it wins: the
                // activity field and the adapter both switch to that instance, so the list shows
                // the service's current index and state. A service with no playlist, or an empty
                // one, receives the activity's playlist. A different non-empty playlist in the
                // service leaves both sides untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // the service has no playlist yet, so give it the one the activity loaded
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // if an autoplay item is set, start playing it
                if (autoPlayTrack >= 0)
                {
                    // A track requested by the launching intent takes precedence over
                    // autoPlayOnLoad. Both are cleared once used, so a later reconnect does not
                    // restart playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // getShuffleMode and getRepeatMode still prefer the saved preferences, so the
            // indicators show the stored choice rather than the service's.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its old reference, and each use still
            // checks it for null.
            serviceBound = false;
        }
    };

    /**
     * Fills audioCacheService when connected and selects the shared cache file before loading and
     * merging this activity's cache file. On disconnect only the flag and dialogLoader are
     * cleared, so audioCacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio530989_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            dialogLoader = null;
        }
    };
    private CacheLoader dialogLoader;

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /**
     * Stopping the blinker can leave the time hidden partway through a cycle, so the time view is
     * made visible again. Nothing happens while the view has not been looked up yet.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * The Handler binds to the looper of the thread that constructs the activity, the main thread,
     * so runnables posted to it run on the UI thread. onTrackInfoLoaded and the dialog code post
     * their UI work through it.
     */
    private final Handler handler = new Handler();

    private String statusText;
    private int toolbarColor;
    /**
     * -1 in both means no sound-setting request is pending. They are set together in the
     * permission helpers and cleared together after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Package-private; -1 until onCreate picks the default station index.
     */
    int channelId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These switches gate the matching context menu entries and their actions; shareEnabled
     * controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * The playlist shown in the list. It is replaced whole by the playlist manager broadcasts, and
     * by onServiceConnected when the service holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Kept so onStop can cancel a running sync pass.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // toggles the visibility of the current time while playback is paused
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Each blinker tick sets currentTimeView from this flag and then flips it. Because it starts
     * false, the first tick hides the time and the second shows it; stopTitleBlink forces the time
     * visible again.
     */
    private boolean titleVisible = false;

    /**
     * Redraws the position and elapsed time, then reposts itself every 1000 ms while the service
     * is playing. The loop ends at the first tick after playback stops, or once onStop sets
     * seekBar to null. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int offset = audioService.getPosition();
                if (offset != -1)
                {
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormatter.format(offset));
                }
                else
                {
                    seekBar.setProgress(offset);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and the title
     * checks in updateSeekAndControls and the receiver see the latest text. The view is cached,
     * and onStop and playTrack clear the cache so it is looked up again.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private TextView titleView;

    /**
     * Looked up once and cached; the blinker and stopTitleBlink use the same field.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event"; it is static because it uses nothing from the instance.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context listener, and
     * afterwards only swaps its playlist, so the listeners stay in place across reloads. It then
     * restores the saved scroll position and handles any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530989));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // handle autoplay once both the playlist and the service are available
        if (playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped, or paused on another playlist.
            // Example: launched with AutoPlayTrack 2 while the service is paused on this same
            // playlist, nothing restarts, the paused track keeps its position, and autoPlayTrack
            // is still reset to -1. autoPlayOnLoad plays track 0 under the same condition.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnLoad)
                {
                    return;
                }
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
                {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; on earlier versions true is returned and no
        // settings grant is requested.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request first, because a permission dialog delivers the outcome later to
     * onRequestPermissionsResult, which reads pendingItemIndex. With storage already granted, the
     * sound is set at once and the pending values are cleared.
     */
    private void checkStoragePermissionThenSet(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When shouldShowRequestPermissionRationale is true, a confirm dialog comes before
                // the system request. OK requests the permission with the stored code; Cancel or
                // Back clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio530989.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * After the user confirms, opens the system screen that manages this package's write-settings
     * grant, using request code 50; onActivityResult continues from there. Declining clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The checks run in order, each failing one ending with a toast: storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones isNotCellPhone must return true.
     * The item, the playlist folder and the RingtoneManager type then go to SetRingtoneService.
     */
    private void setTrackAsSound(int itemIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isNotCellPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to the display name used in the toasts. Any type other than
     * alarm, ringtone or notification, such as TYPE_ALL, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the message instead of queueing
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the primary colour from the toolbar theme; when that theme attribute is
     * missing, primaryColor keeps its previous value. The secondary colour is derived from the
     * primary one through the same theme. Play, pause, previous, next, the title and both times
     * use the primary colour. The shuffle and repeat indicators start with the secondary one until
     * their update methods recolour them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Shuffle is drawn in the primary colour and sequential play in the secondary colour; any
     * other mode also gets the secondary colour and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the activity's playlist and separately to the service's playlist, and
     * each is shuffled when switching to SHUFFLE. Then the indicator is redrawn, the mode is saved
     * under PLAYLIST_MODE for getSavedShuffleMode, and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the indicator and the REPEAT_MODE
     * preference, so the choice survives restarts and getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both modes resolve through getShuffleMode and getRepeatMode, so a saved preference wins over
     * the playlist and the service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns true when no telephony service is available or the phone type is anything other than
     * PHONE_TYPE_NONE, and false only for devices that report PHONE_TYPE_NONE.
     */
    private boolean isNotCellPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True from the moment metadata arrives until the info dialog is closed; saved as
     * ShowingTrackInfo.
     */
    boolean trackInfoReady;
    /**
     * Vertical scroll offset of the info dialog; saved on rotation and reset to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Texts shown by onPrepareDialog; a null or empty value hides the matching row.
     */
    String dialogTitle;
    String dialogAlbum;
    String dialogArtist;
    String dialogYear;
    String dialogComment;
    String dialogSubtitle;
    /**
     * The item whose info is loading; cleared when loading finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * volatile makes a write on one thread visible to reads on any other.
     */
    volatile String lastBad7Html;

    /**
     * With metadata present, the title gets two line separators and the stream title appended. The
     * comment field then lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Example: title "Radio" with stream title "Song" gives "Radio", a
     * blank line, then "Song". Without metadata, or with the instance from
     * ShoutcastMetadata.empty() (compared by reference), only the item title is shown and the
     * comment is empty. Artist, album and year are always blanked, so those rows hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metaData)
    {
        String infoShoutcast;
        if (metaData != null && metaData != ShoutcastMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            dialogTitle = metaData.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metaData.getStreamTitle() : item.title;
            infoShoutcast = new StringBuilder()
                    .append(getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate))).toString();
        }
        else
        {
            dialogTitle = item.title;
            infoShoutcast = "";
        }
        dialogComment = infoShoutcast;
        dialogArtist = "";
        dialogAlbum = "";
        dialogYear = "";
        dialogSubtitle = item.description;
    }

    /**
     * Clears the task and pending item first, then posts the dialog switch to the handler so it
     * runs on the UI thread. Inside the runnable, trackInfoReady must be true before showDialog,
     * because onPrepareDialog fills the fields only when it is set.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata metaData)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_INFO_ID);
                    setTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only with a connected cache service, a non-empty file name, and a file that exists at
     * the cache path the service resolves.
     */
    private static boolean isFileCached(Audio530989 activity, String filePath)
    {
        return activity.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(activity.audioCacheService.getCachePath(filePath)).exists();
    }

    /**
     * True for any non-null string other than lastBad7Html; null never counts as new.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the sync pass,
     * unbinds, unregisters every receiver and drops the cached views. Unbinding also runs when
     * only bindRequested is set. Setting seekBar to null ends the progressRunnable loop at its
     * next tick, and stopRefreshAnimation clears any pending start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save the playlist when the activity stops
        if (playlistExpandable && !Audio530989_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means there is no swatch colour, so the background stays as it is, but the text
        // colour is still applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The playlist reaches the manager through its static setter rather than the intent, so it
     * must be set before startService. The file name is the same one the load and expand requests
     * use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.action.SAVE", null, this, Audio530989_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audio530989_playlist.json");

        // pass the playlist to the playlist manager through a static reference
        Audio530989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state; the
     * receivers and controls use it to ignore service activity on other playlists.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared in onStop and looked up again by updateSeekAndControls and resetSeekBar;
     * progressRunnable and the receiver skip their seek bar work while it is null.
     */
    private SeekBar seekBar;

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
     * service holds this playlist. Example: while the service plays another playlist, play shows
     * here even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cursor moves even without a service. The service is commanded only when the adapter has
     * an item at that index; it then receives this playlist and a play intent with the index. If
     * the service is not bound yet, the same intent is used to bind it, and onServiceConnected
     * refreshes the controls instead of this method.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndControls();
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service
     * holds this playlist, the bar is enabled, sized to the duration, positioned and kept moving
     * by progressRunnable while playing. Otherwise every control returns to the no-track state and
     * the list is redrawn.
     */
    private void updateSeekAndControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no view is
                    // cached yet or the current text is missing or the no_track placeholder, so an
                    // error message set by the receiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; progress set from code arrives with
                        // fromUser false. The elapsed time follows the thumb even when the service
                        // plays another playlist, but in that case no seek is sent.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play gives this activity's playlist to the service and starts its current index,
                // or index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the activity playlist's cursor moves and the list redraws,
                // without starting playback.
                case R.id.prev:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The expander carries only name, policy, modes and owner; the track data travels as resource
     * ids in the intent, and SAVE_AFTER_EXPANDING asks the manager to save the result. The refresh
     * animation runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
     */
    private void launchPlaylistExpand()
    {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530989_PlaylistManager.class);  // explicit intent

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio530989/playlist_8";
        playlistExpander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();

        Audio530989_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530989_track_files);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530989_track_titles);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530989_track_descriptions);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530989_track_types);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audio530989_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts; the
     * latter starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.action.LOAD", null, this, Audio530989_PlaylistManager.class);  // explicit intent

        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audio530989_playlist.json");
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * other playlists never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");
                intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name.
                // Preparing shows the pause button and zeroes the bar, Stopped resets the bar and
                // blanks a real title, Playing does a full refresh, and Paused shows play and
                // blinks the time. The list is redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped track's title is blanked, but the no_track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int offset = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormatter.format(offset));
                }
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder. Non-empty text is
                // blanked while the service is stopped and a real title is already showing.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needSync is computed before playlist is replaced, so it compares the service's
                // playlist with the one about to go. The service receives the new playlist only
                // when it had none or held the old one.
                boolean needSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // keep the current shuffle and repeat modes for the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so the incoming playlist takes on the
                // current choice rather than the modes it was saved with.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio530989_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current track over to the new instance
                    // before the adapter shows it.
                    syncPlaylist(Audio530989.this, playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved straight back before needSync hands it to the
                    // service.
                    savePlaylist();
                    if (needSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no saved playlist, so expand a fresh one
                launchPlaylistExpand();
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as for a loaded playlist, without the save: the expand request
                // already asked the manager to save after expanding.
                boolean needSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // keep the current shuffle and repeat modes for the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio530989_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Audio530989.this, playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    if (needSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returns no playlist.
                stopRefreshAnimation();
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530989.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws on a name that is not a PlaylistStatus. Only ERROR_EXPANDING
                    // has an effect, and it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when the playlist is loaded and expanded through the playlist manager; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;

    /**
     * Hands workPlaylist to the service while keeping the service's current track. Callers set
     * activity.playlist to workPlaylist first, so matches compares the service's playlist with the
     * incoming one. When they do not match but are the same playlist, the current index is
     * recomputed; when they are different playlists, the method returns without touching the
     * service. Example: the service plays URI u at index 4 of its copy, and the new list holds u
     * at index 2, so index 2 becomes current.
     */
    private static void syncPlaylist(Audio530989 activity, Playlist workPlaylist)
    {
        if (activity.audioService != null && workPlaylist != null)
        {
            // preserve the current item index of the service playlist
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                if (!servicePlaylist.matches(activity.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(workPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first as an item and then by URI, and the index stays -1 when neither finds
                    // it.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            itemIndex = workPlaylist.indexOf(currentItem);
                            if (itemIndex == -1)
                            {
                                itemIndex = workPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }

                    if (workPlaylist.isValidIndex(itemIndex))
                    {
                        workPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even when the
                // two matched.
                workPlaylist.playbackState = activity.audioService.getPlaybackState();
            }

            // A service without a playlist receives workPlaylist directly.
            activity.audioService.setPlaylist(workPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
