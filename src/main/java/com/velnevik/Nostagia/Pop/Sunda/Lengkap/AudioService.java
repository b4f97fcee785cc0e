package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer: bundled assets, remote files and live streams.
 * The screens bind to it for its state and send it commands with startService; it tells them
 * what happens through local broadcasts and shows an ongoing notification while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Travels by name in the state extra of the STATE_CHANGED broadcast.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String P = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.";
    private static final String ACTION = P + "audio.action.";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist hooks; touched on the main thread only. */
    private static AudioService instance;

    /** Offset in ms at which the next prepared track starts; used once, then back to 0. */
    public int startIndex;

    private Playlist playlist;
    /** Whether the list a playlist hook brings starts by itself (a PLAY waits for it). */
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private MediaPlayer player;
    private AudioItem currentItem;
    /** Class name of the screen that owns the list being played; the notification opens it. */
    private String owner;
    private boolean prepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist managers on their worker thread after a playlist was loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by the playlist managers on their worker thread after a playlist was expanded, with
     * the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /** Hands the list to the running instance on the main thread. */
    private static void deliver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    /** Plays the PLAY that waits for this list, if any and if it holds the track. */
    private void playlistArrived(Playlist list) {
        if (autoResume && (list != null) && TextUtils.equals(pendingPlaylistId, list.id)) {
            int index = (pendingIndex == -1) ? list.getCurrentIndex() : pendingIndex;
            if (list.getItem(index) != null) {
                autoResume = false;
                setPlaylist(list);
                playTrack(index);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY: the track at TRACK_INDEX (-1 = the list's current one); the paused track resumes. A
     * PLAYLIST_ID of a list not held fires PLAYLIST_LOAD_INTENT and waits for the hook to bring it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                pendingPlaylistId = id;
                pendingIndex = index;
                autoResume = true;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    autoResume = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (isPaused() && currentItem.isSameTrack(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /** Prepares the list's track at the index from its start; onPrepared starts it. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        owner = playlist.id;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                        ? item.uri : playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The track ended: the list moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops, then shows the error as the title line (Stopped would blank it). */
    private void fail() {
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Records the state, broadcasts it and shows or removes the notification. */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private android.app.Notification buildNotification() {
        Intent open = new Intent().setClassName(this, owner)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(currentItem.description)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous),
                        command(getPrevAction()));
        if (isPaused()) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play),
                    command(getPlayAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause),
                    command(getPauseAction()));
        }
        return builder
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next),
                        command(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_menu_stop), command(getStopAction()))
                .build();
    }

    private PendingIntent command(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts this list object; the screens change its modes in place. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Playing from the network rather than from a bundled file. */
    public boolean isStreaming() {
        return isPlaying() && currentItem.isRemote();
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared: duration, position and now-playing text are valid. */
    public boolean hasTrack() {
        return prepared;
    }

    /** In ms; -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        return (prepared && !currentItem.source.isLive()) ? player.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
