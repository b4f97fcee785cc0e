/*
 * Runs a playlist screen for an audio player. It builds or loads a playlist, lists it in a
 * RecyclerView and drives a bound AudioService by starting it with play, pause, stop, previous and
 * next actions. Receivers registered in onStart and removed in onStop carry playback state and
 * position from the service, and load, expand and error results from Audio530990_PlaylistManager;
 * the manager passes playlists through its static loaded-playlist slot, not through intents. A
 * loaded playlist is first merged with the service's copy by syncServicePlaylist and only then
 * bound to the list. Repeat and shuffle choices are kept in shared preferences, which take
 * priority over playlist and service values. A per-row context menu sets sounds after permission
 * steps, shares text and opens a track info dialog filled by background tasks.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio530990 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Copies audio service broadcasts into the on-screen controls, but only while the service
	 * holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped here first, so playback started
			// elsewhere never resets this seek bar, clock or title.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			String message;
			if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action)) {
				// STATE carries a PlaybackState name; valueOf throws IllegalArgumentException for
				// an unknown name and NullPointerException if the extra is missing.
				String stateName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");
				intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new track's text at once, switches to the pause button
					// and restarts the clock at 0:00 before any position arrives.
					case Preparing:
						if (Audio530990.this.audioService != null) {
							Audio530990.this.setTrackTitle(Audio530990.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						Audio530990.this.stopTitleBlink();
						if (Audio530990.this.seekBar != null) {
							Audio530990.this.seekBar.setProgress(0);
						}
						Audio530990.this.setCurrentTime("0:00");
						break;
					// onStop clears the cached seek bar, so it is looked up again before being
					// reset. The title is then blanked unless it already shows the no-track
					// string, so a stop leaves either an empty title or the placeholder.
					case Stopped:
						if (Audio530990.this.seekBar == null) {
							Audio530990.this.seekBar = (SeekBar) Audio530990.this.findViewById(R.id.seekbar);
						}
						if (Audio530990.this.seekBar != null) {
							Audio530990.this.seekBar.setProgress(0);
						}
						Audio530990.this.setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						Audio530990.this.stopTitleBlink();
						String currentTitle = Audio530990.this.statusText;
						if ((currentTitle != null) && (!currentTitle.equals(Audio530990.this.getString(R.string.no_track)))) {
							Audio530990.this.setTrackTitle("");
						}
						break;
					// updatePlaybackUi re-reads duration, position and title from the service and
					// posts the one-second progress poll.
					case Playing:
						Audio530990.this.updatePlaybackUi();
						updatePlayPauseButtons(true);
						Audio530990.this.stopTitleBlink();
						break;
					// While paused the current-time view blinks; the other states stop the
					// blinking and leave the clock visible.
					case Paused:
						updatePlayPauseButtons(false);
						Audio530990.this.startTitleBlink();
						break;
					default:
						break;
				}

				// Every state broadcast ends by rebinding all rows through notifyDataSetChanged,
				// whichever branch ran above.
				RecyclerView.Adapter adapter = Audio530990.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// SEEK_POSITION is in the same unit as the seek bar maximum, which updatePlaybackUi
			// takes from getDuration, so it is used as progress directly and formatted for the
			// clock.
			if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio530990.this.seekBar != null) {
					int position = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);
					Audio530990.this.seekBar.setProgress(position);
					Audio530990.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			// An empty or missing text shows the no-track string. While the service is stopped,
			// any other text becomes an empty title unless the placeholder is already shown,
			// matching the Stopped branch above.
			if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				message = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");
				if ((message == null) || (message.length() == 0)) {
					message = Audio530990.this.getString(R.string.no_track);
				} else if ((Audio530990.this.audioService != null) && (Audio530990.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					String currentTitle = Audio530990.this.statusText;
					if ((currentTitle != null) && (!currentTitle.equals(Audio530990.this.getString(R.string.no_track)))) {
						message = "";
					}
				}
				Audio530990.this.setTrackTitle(message);
				return;
			}
			// TRACK_CHANGED has no effect here; ERROR puts its message in the title, and a null
			// message leaves the title unchanged.
			if (!"com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action)) {
					message = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");
					if (message != null) {
						Audio530990.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and with what the audio
	 * service is playing, off the UI thread. doInBackground returns whether any record changed,
	 * and onPostExecute rebinds the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The screen whose playlist, services and list the task reads; doInBackground dereferences
		 * it without a check, so it has to be set before execute.
		 */
		Audio530990 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both network checks are read once per run, so every track in one pass is judged
				// against the same conditions.
				boolean streamingAvailable = NetworkState.isWifi();
				boolean queuedAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another playlist, playingTrack is AudioItem.empty()
					// and the playing-state block at the end of the loop is skipped for every
					// item, because currentPlaylistPlaying is false.
					boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nTracks = activity.playlist.size();
					changed = false;
					// The loop also stops once cancel(true) from onStop marks the task cancelled;
					// records written before that stay written.
					for (int i = 0; (i < nTracks) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							boolean trackIsPlaying = item.isSameTrack(playingTrack);
							// A flagged record keeps its flag only while isWifi holds and its
							// cached file exists, otherwise the flag is cleared. An unflagged
							// DOWNLOADED record is flagged under the same test or set back to
							// NONE. Example: a DOWNLOADED track whose cache file was deleted
							// becomes NONE and sets changed.
							if (activity.cacheService.hasEntry(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.flagged) {
									if (!(streamingAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setEntryFlag(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (streamingAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setEntryFlag(trackUri, true);
									} else {
										activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued records start downloading only while
								// NetworkState.isDownloadAllowed holds, and only for downloadable
								// items whose source is not live.
								if ((queuedAvailable) && (cacheStatus == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.source.isLive())) {
										activity.cacheService.download(item.uri);
									}
								} else if (((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING))
										&& ((!currentPlaylistPlaying) || (!trackIsPlaying))) {
									// A record left as PLAYING or STREAMING for a track that is
									// not the service's current track in this playlist is set to
									// STOPPED.
									activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays and PAUSED while paused; in any other service state the
							// continue leaves its record as it is.
							if (currentPlaylistPlaying && trackIsPlaying) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setEntryStatus(trackUri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the flag and DOWNLOADED checks run;
					// queued downloads are not started and playing states are not touched.
					int nTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < nTracks) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.cacheService.hasEntry(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.flagged) {
									if (streamingAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setEntryFlag(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (streamingAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setEntryFlag(trackUri, true);
									} else {
										activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after one of the flag or status writes above, since
								// each path that writes nothing ends in continue.
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// The boolean is boxed into the Object result, which onPostExecute casts back to
			// Boolean.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task, a run that changed nothing, or a missing list view leaves the rows
			// as they are.
			if (!isCancelled() && (Boolean) result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies results from Audio530990_PlaylistManager, which hands the playlist over through its
	 * static getLoadedPlaylist slot rather than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is worked out before the field is replaced: true when the service has no
				// playlist or holds this screen's old one, so the service can be moved to the new
				// instance below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio530990.this.playlist));
				// The effective modes are also read before the swap, so the loaded playlist takes
				// the screen's current repeat and shuffle choices instead of its own.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio530990_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging with the service first lets the new playlist's current index follow
					// the service's track before refreshList binds the rows.
					Audio530990.this.syncServicePlaylist(playlist);
					Audio530990.this.refreshList();
					updateShuffleIcon(Audio530990.this.getEffectiveShuffleMode());
					updateRepeatIcon(Audio530990.this.getEffectiveRepeatMode());
					// savePlaylist republishes this playlist in the manager's static slot and asks
					// the manager to write Audio530990_playlist.json.
					Audio530990.this.savePlaylist();
					// Every setPlaylist call in this class is followed by startIndex = 0, and this
					// hand-over keeps that order.
					if (playing) {
						audioService.setPlaylist(Audio530990.this.playlist);
						audioService.startIndex = 0;
					}
					Audio530990.this.updatePlaybackUi();
					// A paused service playing this playlist gets the blinking clock back here,
					// because updatePlaybackUi never starts the blink.
					AudioService service = audioService;
					if ((service != null)
							&&
							(Audio530990.this.isCurrentPlaylistPlaying())
							&&
							(service.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						Audio530990.this.startTitleBlink();
					}
				}
				return;
			}
			// With nothing loaded from the saved file, the playlist is rebuilt from the resource
			// arrays by the manager.
			if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same hand-over as PLAYLIST_LOADED, but without saving, since expandPlaylist already
			// asks the manager to save after expanding, and without the playback refresh or blink
			// check. The refresh spinner stops even when no playlist came back.
			if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio530990_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio530990.this.syncServicePlaylist(playlist);
					Audio530990.this.refreshList();
					updateShuffleIcon(Audio530990.this.getEffectiveShuffleMode());
					updateRepeatIcon(Audio530990.this.getEffectiveRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				Audio530990.this.stopRefreshAnimation();
				return;
			}
			// Saved broadcasts fall out here; only manager ERROR broadcasts reach the status
			// switch, where ERROR_EXPANDING stops the refresh spinner and other statuses have no
			// effect. An unknown status name makes valueOf throw.
			if (!"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");
				if (value != null) {
					switch (PlaylistStatus.valueOf(value)) {
						case ERROR_EXPANDING:
							Audio530990.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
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

	private static boolean ready = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last dark muted swatch from the toolbar, used as the background of the music controls.
	 */
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll view offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info text, saved with the instance state and reapplied once
	 * dialog 2 has been laid out.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are what dialog 2 shows; a null or empty one hides its heading,
	 * divider line and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is saved with the
	 * instance state, and its presence after recreation makes onCreate treat track info as
	 * showing.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Running metadata task; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared when its result is shown.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A live stream whose uri equals this value gets empty metadata in dialog 3 instead of a
	 * network fetch.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the track resources have to be expanded by the playlist manager; such playlists
	 * arrive by broadcast, are saved in onStop and are checked again in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set while a configuration-change instance is being retained, cleared again by the next
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Set in onCreate and read by the receivers, playTrack and the menu actions to rebind rows.
	 */
	protected RecyclerView playlistView;

	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
	 * set.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 until onCreate takes StationNames' default index; share text falls back to this station's
	 * name when no track text exists.
	 */
	int stationIndex = -1;

	/**
	 * Asks for track 0 to start once both playlist and service are ready; refreshList or the
	 * service connection consume it.
	 */
	private boolean autoPlayPending;

	/**
	 * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
	 * can start it; also saved with the instance state.
	 */
	private boolean refreshSpinning;

	/**
	 * Whether the options menu keeps its refresh item; set only for expandable playlists.
	 */
	private boolean needRefresh;

	private MenuItem refreshItem;

	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Context-menu action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm
	 * sound; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Holds the playlist position of the chosen row (the second argument of the permission
	 * helpers), which startSetRingtone later takes as its index; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the first showToast call and reused afterwards, with only its text replaced.
	 */
	private Toast toast = null;

	/**
	 * This screen's playlist; it can be replaced by the service's own instance when both describe
	 * the same playlist, or by one delivered from the manager.
	 */
	private Playlist playlist;

	/**
	 * Set by cacheConnection and null while unbound; CacheSyncTask then does nothing and the
	 * download menu actions send intents to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;

	private CacheLoader pendingSaveHelper;

	/**
	 * Tint for play, pause, previous, next, the title and both time views, and for the active
	 * shuffle and repeat icons.
	 */
	private int accentColor = -536870913;

	/**
	 * An argument of -1 derives the accent from the toolbar theme's primary text color, keeping
	 * the previous accent when the theme attribute is missing; any other value is used as given.
	 * The indicator color then starts as the accent and, with a toolbar theme, becomes that
	 * theme's secondary text color, called with the accent as its second argument.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
			}
		} else {
			this.accentColor = accentColor;
		}

		this.indicatorColor = this.accentColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), this.accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(this.accentColor);
		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(this.accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}
	}

	/**
	 * After binding, the screen adopts the service's playlist instance when it is the same
	 * playlist, so index and mode changes here act on the very object the service plays; a missing
	 * or empty service playlist is replaced by this screen's instead. Any pending autoplay starts
	 * afterwards.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
			// The checks below allow audioService to come back null from the binder's reference.
			Audio530990.this.audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceReference.get();
			Audio530990.this.serviceBound = true;
			updatePlaybackUi();
			if ((Audio530990.this.audioService != null) && (Audio530990.this.isCurrentPlaylistPlaying()) && (Audio530990.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				Audio530990.this.startTitleBlink();
			}

			if ((Audio530990.this.playlist != null) && (Audio530990.this.audioService != null)) {
				Playlist playlist = audioService.getPlaylist();
				if ((playlist != null) && (playlist.size() != 0)) {
					if (Audio530990.this.playlist.isSamePlaylist(playlist)) {
						Audio530990.this.playlist = playlist;
						Audio530990.this.audioService.startIndex = 0;
						Audio530990.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio530990.this.playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				} else {
					Audio530990.this.audioService.setPlaylist(Audio530990.this.playlist);
					Audio530990.this.audioService.startIndex = 0;
					Audio530990.this.audioService.setAutoResume(false);
				}
				// An AutoPlayTrack index from the launching intent takes priority over
				// autoPlayPending, and both are cleared so the start happens only once.
				if (Audio530990.this.autoPlayTrack >= 0) {
					playTrack(Audio530990.this.autoPlayTrack);
					Audio530990.this.autoPlayTrack = -1;
					Audio530990.this.autoPlayPending = false;
				} else if (Audio530990.this.autoPlayPending) {
					playTrack(0);
					Audio530990.this.autoPlayPending = false;
				}
			}

			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());

		}

		@Override
		public final void onServiceDisconnected(ComponentName paramComponentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			Audio530990.this.serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service selects the shared audio_cache.dat file and then runs
	 * loadAndMerge with this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
			Audio530990.this.cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceReference.get();
			Audio530990.this.cacheBound = true;
			Audio530990.this.cacheService.selectCache("audio_cache.dat");
			Audio530990.this.cacheService.loadAndMerge("Audio530990_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName paramComponentName) {
			Audio530990.this.cacheBound = false;
			Audio530990.this.pendingSaveHelper = null;
		}
	};
	/**
	 * Tint for the shuffle and repeat icons in their off state, also set in applyThemeColors.
	 */
	private int indicatorColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each of these flags gates one context-menu entry or the share action in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Text last passed to setTrackTitle, kept even when the view is missing; receivers compare it
	 * with the no-track string, and it is saved with the instance state.
	 */
	private String statusText;
	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Phase of the clock blink, flipped on each BlinkHelper tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted from background
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private int displayRotation = -1;
	/**
	 * Row index from the AutoPlayTrack extra, -1 for none; consumed once by refreshList or the
	 * service connection.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Blinks the current-time view, not the title view: each tick sets the view's visibility from
	 * titleVisible and then flips titleVisible.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (Audio530990.this.currentTimeView != null) {
				TextView local = Audio530990.this.currentTimeView;
				int n;
				if (Audio530990.this.titleVisible)
					n = 0;
				else
					n = 4;

				local.setVisibility(n);
				Audio530990.this.titleVisible = !Audio530990.this.titleVisible;
			}
		}
	});
	/**
	 * Polls the service once a second and reschedules itself on the seek bar only while isPlaying
	 * is true, so the loop ends on its own after a pause or stop. A position of -1 shows 0:00 on
	 * the clock.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio530990.this.audioService != null) {
				if (Audio530990.this.seekBar != null) {
					int position = Audio530990.this.audioService.getPosition();
					if (position != -1) {
						Audio530990.this.seekBar.setProgress(position);
						Audio530990.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio530990.this.seekBar.setProgress(position);
						Audio530990.this.setCurrentTime("0:00");
					}
					if (Audio530990.this.audioService.isPlaying()) {
						Audio530990.this.seekBar.postDelayed(Audio530990.this.progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)" from whichever of the three parts are non-empty and
	 * wraps it in the listening_to string. Example: title "Song", artist "A", year "1999" and no
	 * album give "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				trackTitle = title;
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					trackTitle = title + " (";
					if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + artist;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				}

				// Remote items also get their uri after a space; an item without a title falls
				// back to its uri alone, so the uri is never added twice.
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackTitle = item.uri;
				}
			}
		}
		// No title and no uri yields an empty string rather than a bare listening_to text, which
		// callers test for to pick a fallback.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so earlier releases count as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the type codes 1, 2 and 4 used by startSetRingtone to label strings; any other code
	 * throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelResId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					labelResId = R.string.ringtone;
					break;
				case 2:
					labelResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			labelResId = R.string.alarm_sound;
		}
		return getString(labelResId);
	}

	/**
	 * Publishes a playlist built from name, policy, modes and owner in the manager's static slot,
	 * then asks the manager to expand the four track resource arrays and save the result to
	 * Audio530990_playlist.json. The answer returns to PlaylistManagerReceiver as
	 * PLAYLIST_EXPANDED or ERROR, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio530990_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio530990/playlist_10";
		expander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerName = getClass().getName();
		Audio530990_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530990_track_files);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530990_track_titles);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530990_track_descriptions);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530990_track_types);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audio530990_playlist.json");
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Order of sources: saved preference, this playlist, the service, then OFF.
	 * loadSavedRepeatMode falls back to OFF whenever no value is stored, so the later sources are
	 * used only when the preferences object itself is null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode modeToUse = loadSavedRepeatMode();
		if (modeToUse == null) {
			if (playlist != null) {
				modeToUse = playlist.repeatMode;
			} else if (audioService != null) {
				modeToUse = audioService.getRepeatMode();
			} else {
				modeToUse = Playlist.RepeatMode.OFF;
			}
		}
		return modeToUse;
	}

	/**
	 * Same order as getEffectiveRepeatMode, ending in SEQUENTIAL; a stored PLAYLIST_MODE value
	 * decides whenever preferences exist.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode modeToUse = loadSavedShuffleMode();
		if (modeToUse == null) {
			if (playlist != null) {
				modeToUse = playlist.shuffleMode;
			} else if (audioService != null) {
				modeToUse = audioService.getShuffleMode();
			} else {
				modeToUse = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return modeToUse;
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE keys; mode 0 opens it as a private file.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity", 0);
	}

	/**
	 * A missing TelephonyManager still counts as telephony; only a reported phone type of 0 turns
	 * it off, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean telephonyPresent = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == 0))
			telephonyPresent = false;
		return telephonyPresent;
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise checks the file at the
	 * path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True when the service's playlist is the same playlist as this screen's, whatever its
	 * playback state; the receivers and control updates are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * False for null and for the uri recorded in lastBadUrl, so that uri never starts a metadata
	 * fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null) && (!url.equals(lastBadUrl));
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * An unknown stored name makes valueOf throw IllegalArgumentException, as does the shuffle
	 * twin below.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * Asks the manager to load Audio530990_playlist.json, passing minAge as MAX_AGE_MILLISECS; the
	 * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass one day (86400000
	 * ms), or 0 while track info is showing.
	 */
	private void loadPlaylistIfStale(long minAge) {
		Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.action.LOAD", null, this,
				Audio530990_PlaylistManager.class);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audio530990_playlist.json");
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(intent);
	}

	/**
	 * Moves the playlist's current index, hands the playlist to the service and starts its play
	 * action with TRACK_INDEX. Without an adapter item at that position or without a service
	 * nothing plays, although the index has already moved.
	 */
	private void playTrack(int i) {
		if (playlist != null)
			playlist.setCurrentIndex(i);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i)
				: null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", i);

			startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi take the service's
			// now-playing text, since it replaces the title whenever trackTitleView is null.
			trackTitleView = null;
			// When the connection is not up, the play intent is also used to bind;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Storage step of the sound actions: records the pending action and position, then asks for
	 * WRITE_EXTERNAL_STORAGE, first through a rationale dialog when the platform asks for one.
	 * With the permission already granted it goes straight to startSetRingtone, mapping request
	 * codes 1, 2 and 3 to types 1, 2 and 4, and clears the pending pair.
	 */
	private void requestStoragePermissionForRingtone(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -1 requests the permission with the stored request code; -2, any other
						// value and cancelling the dialog drop the pending request.
						switch (which) {
							case -2:
								Audio530990.this.pendingRequestCode = -1;
								Audio530990.this.pendingRingtoneType = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Audio530990.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio530990.this.pendingRequestCode);
								return;
							default:
								Audio530990.this.pendingRequestCode = -1;
								Audio530990.this.pendingRingtoneType = -1;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio530990.this.pendingRequestCode = -1;
								Audio530990.this.pendingRingtoneType = -1;
							}
						});
			} else {
				// The grant comes back in onRequestPermissionsResult, which reads
				// pendingRingtoneType for the position.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					startSetRingtone(ringtoneType, 1);
					break;
				case 2:
					startSetRingtone(ringtoneType, 2);
					break;
				case 3:
					startSetRingtone(ringtoneType, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Records the pending action and shows a dialog; -1 opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult continues with the storage step once
	 * access is granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2:
								Audio530990.this.pendingRequestCode = -1;
								Audio530990.this.pendingRingtoneType = -1;
								return;
							case -1:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
								Audio530990.this.startActivityForResult(intent, 50);
								return;
							default:
								Audio530990.this.pendingRequestCode = -1;
								Audio530990.this.pendingRingtoneType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio530990.this.pendingRequestCode = -1;
						Audio530990.this.pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
				playlistLayoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state and current index; commit writes synchronously on the calling
	 * thread.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(0);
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
	 * The playlist travels in the manager's static slot rather than in the intent; only the file
	 * name is passed.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.action.SAVE", null, this,
				Audio530990_PlaylistManager.class);
		intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", "Audio530990_playlist.json");
		Audio530990_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service's playlist is not the screen's current one but is the same
				// playlist as newPlaylist, its position is carried over: the service's index if it
				// still holds the playing item, otherwise the playing item's index in newPlaylist,
				// then its uri. Example: service at index 3 still holding the current item sets
				// newPlaylist to 3; a position isValidIndex rejects leaves newPlaylist's index
				// unchanged.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing an unrelated playlist keeps it; newPlaylist is not
						// handed over.
						return;
					}
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem cur = audioService.getCurrentItem();
						if (cur != null) {
							pos = newPlaylist.indexOf(cur);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(cur.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos))
						newPlaylist.setCurrentIndex(pos);
				}
				// Copying the state lets the new playlist report the same playback state the
				// service is in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist at all, which then just receives
			// newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
	 * row, then honours a pending autoplay. Autoplay starts only when the service is stopped, or
	 * paused on another playlist, so it does not take over a service that is playing; the request
	 * is cleared either way.
	 */
	private void refreshList() {
		RecyclerView listView = playlistView;
		if (listView == null) {
			return;
		}

		if (listView.getAdapter() == null) {
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio530990));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			boolean playEnabled = false;
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !currentPlaylist)) {
					playEnabled = true;
				}
				if (playEnabled) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !currentPlaylist)) {
					playEnabled = true;
				}
				if (playEnabled) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The time view is looked up on first use; calls before the controls exist are dropped.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets the mode on this playlist and, when SHUFFLE, shuffles it; the service's playlist is
	 * shuffled as well only when it does not match this one, so a shared instance is not shuffled
	 * twice. Switching to SEQUENTIAL only sets the mode field here. The choice is saved under
	 * PLAYLIST_MODE and toasted when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameAsLocal = false;
				if (playlist != null)
					sameAsLocal = servicePlaylist.matches(playlist);
				if ((playlist == null) || (!sameAsLocal)) {
					servicePlaylist.shuffle();
				}
			}

		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * The service gets the mode through its setter and the screen's playlist through its field;
	 * saving under REPEAT_MODE makes it the first source getEffectiveRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * statusText is updated even when the view is missing, so the receivers and
	 * onSaveInstanceState still see the last title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; back-press
	 * cancellation goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, listener).setNegativeButton(17039360, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String toastMessage) {
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Takes the metadata result, clears the task state at once and posts the dialog work to the
	 * main handler. With real metadata the stream title is appended to the item title and the info
	 * text lists online status, current and unique listeners, peak, maximum and bitrate; artist,
	 * album and year are always blanked.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String infoText;
					// Progress dialog 3 is removed before info dialog 2 is shown.
					Audio530990.this.removeDialog(3);
					// A reference comparison, so only the exact object empty() returns counts as
					// no metadata.
					if ((result != null) && (result != ShoutcastMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							Audio530990.this.trackInfoTitle = (item.title + lineSeparator + lineSeparator + result.getStreamTitle());
						} else {
							Audio530990.this.trackInfoTitle = item.title;
						}

						infoText = (Audio530990.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio530990.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator + Audio530990.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + Audio530990.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + Audio530990.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
					} else {
						Audio530990.this.trackInfoTitle = item.title;
						infoText = "";
					}
					Audio530990.this.trackInfoShoutcast = infoText;
					Audio530990.this.trackInfoArtist = "";
					Audio530990.this.trackInfoAlbum = "";
					Audio530990.this.trackInfoYear = "";
					Audio530990.this.trackInfoDescription = item.description;

					Audio530990.this.trackInfoScrollY = 0;
					Audio530990.this.showingTrackInfo = true;
					Audio530990.this.showDialog(2);
					Audio530990.this.isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * With the menu item present its action view is expanded now; otherwise refreshSpinning
	 * records the request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		boolean startAnimation = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startAnimation = false;
		}
		refreshSpinning = startAnimation;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, a non-live source, and
	 * a phone for ringtones; each failure shows a long toast and stops. Otherwise
	 * SetRingtoneService is started with the item, playlist folder and type.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if ((!hasTelephony()) && (ringtoneType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also clears refreshSpinning, so a later menu creation does not start the spin again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Leaves the clock visible whichever blink phase it stopped in.
	 */
	private void stopTitleBlink() {
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(0);
		}
	}

	/**
	 * Pause shows only when isPlaying is true and the service holds this screen's playlist;
	 * otherwise play shows. Example: another screen's playlist playing leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = false;

		if ((isPlaying) && (isCurrentPlaylistPlaying()))
			showPause = true;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the seek bar up again each call, since onStop clears it, and stops without one. With
	 * the service on this playlist it loads duration, position and title from the service and
	 * installs a seek listener; otherwise it resets everything to the no-track state and rebinds
	 * the rows.
	 */
	private void updatePlaybackUi() {
		boolean isPlaying;

		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar == null)
			return;
		if ((audioService != null) && (isCurrentPlaylistPlaying())) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (isPlaying) {
			seekBar.setEnabled(true);
			AudioService service = audioService;
			// Without a track only the progress is reset, but the seek listener and buttons are
			// still updated below.
			if (service.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when no title view is cached, no
				// status exists or the placeholder is shown, so a title set by a receiver survives
				// a refresh.
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
					String currentTitle = audioService.getNowPlayingText();
					setTrackTitle(currentTitle);
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");

				// Starts the one-second poll, which keeps rescheduling itself while the service
				// plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; progress set by code arrives with fromUser false and
					// is ignored, and seeking requires this playlist to still be the service's.
					if (fromUser) {
						if (audioService != null) {
							if (Audio530990.this.isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							Audio530990.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			};


			seekBar.setOnSeekBarChangeListener(listener);
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * OFF shows the plain icon in the indicator color; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView == null) {
			return;
		}

		switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE only re-tints with the accent and keeps whatever drawable is already set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}

		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that row through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids encode the action and item ids the row position, which onContextItemSelected reads
	 * back: 6 track info, 1 ringtone (only with telephony), 2 notification sound, 3 alarm sound, 4
	 * share. Positions outside the playlist get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio530990_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen: with access granted the pending action
	 * moves on to the storage step, otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1) {
					if (pendingRingtoneType != -1) {
						requestStoragePermissionForRingtone(pendingRequestCode, pendingRingtoneType);
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {

				// Play restarts the service on this screen's playlist at its current index, or at
				// 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX",
							playlist != null
									? playlist.getCurrentIndex()
									: 0);
					intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {

				// When the service plays another playlist, previous and next only move this
				// playlist's selection and rebind the rows, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {

					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {

				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {

					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, reading the current one with the same
				// priority the menu uses.
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
				// mode.
				Playlist.RepeatMode mode = getEffectiveRepeatMode();

				switch (mode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					default:
						break;
				}


			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position and the group id the action; an id of -1 goes
		// straight to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			int action = menuItem.getGroupId();
			// Group 6 opens progress dialog 3; onPrepareDialog then starts the metadata fetch for
			// pendingTrackInfoItem.
			if (action == 6) {

				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}

			} else {
				Intent intent;

				switch (action) {
					// Resets the row's resume point to 0: for the track the service is on it also
					// seeks to 0, for other rows only the cache entry's index is reset.
					case 18:

						boolean refresh = false;
						if ((audioService != null) && (playlist != null)) {
							boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
							if (isCurrent) {
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null)
									cacheService.setEntryIndex(playlist.uriAt(position), 0);
								refresh = true;
							} else if (cacheService != null) {
								cacheService.setEntryIndex(playlist.uriAt(position), 0);
								refresh = true;
							}
							if (refresh) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}

							}
						}

						return true;
					// Ringtone, notification and alarm actions first need write-settings access,
					// then storage access; the row position travels as the second argument.
					case 1:
						if (ringtoneMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermissionForRingtone(1, position);
							} else {
								requestWriteSettingsPermission(1, position);
							}
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermissionForRingtone(2, position);
							} else {
								requestWriteSettingsPermission(2, position);
							}
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermissionForRingtone(3, position);
							} else {
								requestWriteSettingsPermission(3, position);
							}
						}
						break;
					// Text comes from buildNowPlayingText for the row, falling back to the station
					// name when that is empty; the SEND intent is started directly, without a
					// chooser.
					case 4:
						Intent shareChooserIntent = null;
						if (shareMenuEnabled) {
							String body;
							if (playlist != null) {
								AudioItem item = playlist.getItem(position);
								if (item != null) {
									String released = buildNowPlayingText(item);
									if (released.length() == 0) {
										body = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

									} else {
										body = released;
									}
									shareChooserIntent = new Intent("android.intent.action.SEND");
									shareChooserIntent.setType("text/plain");
									shareChooserIntent.putExtra("android.intent.extra.TEXT", body);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}

							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareChooserIntent != null) {
								startActivity(shareChooserIntent);
							}
						}
						break;
					// For a downloadable, non-live row, a PLAY intent for AudioService with index,
					// playlist id, manager prefix and title is wrapped in a PendingIntent,
					// together with one that reloads the playlist file. It goes to
					// enqueueDownload, or, without a bound cache service, to AudioCacheService
					// with the DOWNLOAD action, AUTOPLAY true and the PendingIntent as
					// AUTOPLAY_INTENT.
					case 11:
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								boolean isDownloadable = (item.isDownloadable()) && (!item.source.isLive());
								if (isDownloadable) {

									int generateUniqueID = IdGenerator.next();
									Playlist p = playlist;
									String title = item.title;
									intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY",
											null,
											this, AudioService.class);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", position);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
									if (p != null) {
										intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID", p.id);
									}
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio530990_PlaylistManager.getActionPrefix());
									if ((title != null) && (!title.isEmpty())) {
										intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE", title);
									}
									Intent loadIntent = Audio530990_PlaylistManager.createLoadIntent(this, "Audio530990_playlist.json");
									// Each PendingIntent gets its own IdGenerator request code,
									// since PendingIntents with equal intents and request codes
									// are shared by the system.
									PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
									PendingIntent pendingIntent = PendingIntent.getService(this, generateUniqueID, intent, 0);
									if (pendingIntent != null) {
										AudioCacheService cacheService = this.cacheService;
										if (cacheService != null) {
											cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
										} else {
											intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", item.uri);
											intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", true);
											intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(intent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						break;
					// Cancelling a download needs a bound cache service; without one nothing
					// happens.
					case 13:
						if (playlist != null) {
							if (cacheService != null) {
								AudioItem item = playlist.getItem(position);
								if (item != null) {
									cacheService.cancelDownload(item.uri);
								}
							}
						}
						break;
					// Downloads without autoplay, through the bound cache service or, without it,
					// through the DOWNLOAD action.
					case 12:
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								if ((item.isDownloadable()) && (!item.source.isLive())) {
									if (cacheService == null) {
										intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", item.uri);
										intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
										startService(intent);
									} else {
										cacheService.download(item.uri);
									}
								}
							}
						}
						break;
					// Deletes the cached copy through the bound cache service or, without it,
					// through the DELETE action.
					case 19:
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								if (cacheService == null) {
									intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", item.uri);
									startService(intent);
								} else {
									cacheService.deleteCache(item.uri);
								}
							}
						}
						break;
					// Groups 14 and 15 both play the row.
					case 15:
					case 14:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					default:
						// Group 17 stops and 16 pauses, but only for the row the service is
						// currently on in this playlist; any other group goes to the superclass.
						switch (action) {
							case 17:
								if ((audioService != null) && (playlist != null)) {
									boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
									if (isCurrent) {

										audioService.startIndex = 0;
										audioService.setAutoResume(false);
										intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
										startService(intent);
									}
								}
								break;
							case 16:
								if ((audioService != null) && (playlist != null)) {
									boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
									if (isCurrent) {
										audioService.startIndex = 0;
										audioService.setAutoResume(false);
										intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
										startService(intent);
									}
								}
								break;
							default:
								return super.onContextItemSelected(menuItem);
						}

						break;
				}
			}
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio530990_activity_title);
		// The music controls come from a ViewStub; setInflatedId(-1) leaves the inflated root with
		// the id from its own layout.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);

			musicControlStub.setInflatedId(-1);
			View controls_inflated = musicControlStub.inflate();
			if (controls_inflated == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}
		boolean showingTrackInfoSaved = false;
		ImageButton localImageButton;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		localImageButton = (ImageButton) findViewById(R.id.prev);
		if (localImageButton != null)
			localImageButton.setOnClickListener(this);
		localImageButton = (ImageButton) findViewById(R.id.next);
		if (localImageButton != null)
			localImageButton.setOnClickListener(this);
		localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (localImageButton != null)
			localImageButton.setOnClickListener(this);
		localImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (localImageButton != null)
			localImageButton.setOnClickListener(this);

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);
		// Restores dialog text, status title and refresh flags; a fetch that was still in progress
		// also counts as showing track info.
		if (savedInstanceState != null) {
			showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoSaved;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null)
				showingTrackInfoSaved = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a row to start once service and playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);

		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent and the result
		// arrives by broadcast; on a fresh start the expandable flag is computed so the refresh
		// item appears.
		if (Audio530990_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio530990_track_types,
						R.array.Audio530990_track_files);

				needRefresh = playlistExpandable;
			}
			if (Audio530990_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio530990_track_types,
					R.array.Audio530990_track_files);
			// Expandable playlists are loaded from the saved file when younger than one day
			// (86400000 ms); with track info showing, 0 is passed instead.
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 86400000;
				if ((showingTrackInfo) || (showingTrackInfoSaved))
					maxAge = 0L;
				loadPlaylistIfStale(maxAge);
			} else {
				// Otherwise the playlist is built at once from the four resource arrays and listed
				// without involving the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio530990/playlist_10";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio530990_track_files,
						R.array.Audio530990_track_titles,
						R.array.Audio530990_track_descriptions,
						R.array.Audio530990_track_types);
				resourceExpander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getEffectiveShuffleMode();
				resourceExpander.repeatMode = getEffectiveRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		setVolumeControlStream(3);


		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);


		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the accent from the toolbar theme.
		applyThemeColors(-1);

	}

	/**
	 * Dialog 2 is the track info view, whose OK button and cancel clear showingTrackInfo; dialog 3
	 * is an indeterminate progress dialog whose cancel stops the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int paramAnonymousInt) {
						Audio530990.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio530990.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:

				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio530990.this.trackInfoTask != null) {
							Audio530990.this.trackInfoTask.cancel(true);
							Audio530990.this.trackInfoTask = null;
							Audio530990.this.pendingTrackInfoItem = null;

							Audio530990.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set, and a spin requested before the
		// item existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Show the ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata task and drops the pending item; audioService is cleared,
		// while unbinding happens in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The share text prefers the service's current track plus its uri when remote, then
			// this playlist's current item, then the StationNames name for stationIndex.
			case R.id.share:
				String body = "";
				if ((this.audioService != null) && (this.audioService.hasTrack())) {
					String currentTitle = this.audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
						body = getString(R.string.listening_to, currentTitle);
					}
					AudioItem streamInfo = audioService.getCurrentItem();
					if ((streamInfo != null) && (streamInfo.isRemote())) {
						if (body.length() > 0) {
							body = body + " ";
						}
						body += streamInfo.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item2 = playlist.getCurrentItem();
					body = buildNowPlayingText(item2);
				}

				if (body.length() == 0) {
					body = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
				}
				Intent intent31 = new Intent("android.intent.action.SEND");
				intent31.setType("text/plain");
				intent31.putExtra("android.intent.extra.TEXT", body);
				startActivity(intent31);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			// The shuffle entries return false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			// The repeat entries do nothing without a playlist and then fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.refresh:
				// The scroll row is saved before expanding so the rebuilt list can return to it.
				saveListPosition();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			default:
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row and current track on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {

			// Filled only while showingTrackInfo is set and the view exists.
			if ((!showingTrackInfo) || (trackInfoView == null))
				return;
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				String title = null;
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					title = trackInfoTitle;
				else
					title = getString(R.string.track_has_no_title);
				titleView.setText(title);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (artistHeading != null)
					artistHeading.setVisibility(0);
				if (artistLine != null)
					artistLine.setVisibility(0);
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistView != null)
					artistView.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumView != null)
					albumView.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearView != null)
					yearView.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastView != null)
					shoutcastView.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// The saved scroll offset is posted so it applies after layout; this only
					// happens when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio530990.this.trackInfoScrollY);
							}
						});
					}
					return;
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionView != null)
					descriptionView.setVisibility(View.GONE);
			}
		} else if (id == 3) {

			// Live items fetch stream metadata through a Listener unless their uri equals
			// lastBadUrl, which shows empty metadata instead; asset items are read through an
			// AssetFileDescriptor and other items through FileInfoTask on the uri. Each task is
			// kept in trackInfoTask so cancelling dialog 3 can cancel it.
			final AudioItem streamInfo2 = pendingTrackInfoItem;
			if (streamInfo2 != null) {
				if (streamInfo2.source.isLive()) {
					if (isDifferentFromLastBad(streamInfo2.uri)) {
						pendingTrackInfoItem = streamInfo2;
						Listener.Callback listener = new Listener.Callback() {
							@Override
							public final void onMetadata(ShoutcastMetadata result) {
								showTrackInfo(streamInfo2, result);
							}
						};
						Listener remoteTask = new Listener(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{streamInfo2.uri});
						return;
					}
					showTrackInfo(streamInfo2, ShoutcastMetadata.empty());
					return;
				}

				pendingTrackInfoItem = streamInfo2;
				TrackInfoCallback listener = new Audio530990_TrackInfoCallback(this, streamInfo2);

				// Asset paths are relative to playlist.folder when it is set: folder "music" and
				// uri "a.mp3" open "music/a.mp3".
				if (streamInfo2.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String file = streamInfo2.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if ((folder != null) && (!"".equals(folder)))
							file = folder + "/" + file;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									Toast.makeText(Audio530990.this,
											Audio530990.this.getString(R.string.error_unable_to_get_track_info_format, streamInfo2.title), Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileTask = new FileInfoTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{streamInfo2.uri});
				return;
			}
			// Without a pending item dialog 3 is closed with an error toast on the main thread.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);

						Toast.makeText(Audio530990.this, Audio530990.this.getString(R.string.error_unable_to_get_current_track_info), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the effective modes each time the menu is about to
		// show.
		Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
		MenuItem itemMode = menu.findItem(R.id.shuffle_mode);
		if (itemMode != null) {
			SubMenu subMenu = itemMode.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
		itemMode = menu.findItem(R.id.repeat_mode);
		if (itemMode != null) {
			SubMenu subMenu = itemMode.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Maps request codes 1, 2 and 3 to types 1, 2 and 4 and uses pendingRingtoneType as the
		// row position; a denial, an empty result or another code all end with the pending pair
		// cleared.
		int type = 0;
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					type = 1;
					startSetRingtone(pendingRingtoneType, type);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					type = 2;
					startSetRingtone(pendingRingtoneType, type);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					type = 4;
					startSetRingtone(pendingRingtoneType, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides: EXPANDED re-expands from
		// resources, SAVED reloads the file when it is older than one day.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio530990_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				long maxAge = 86400000;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destruction as a configuration change until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is saved only while dialog 2 is showing; the other fields are always
		// written so onCreate can restore them.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter intentFilter;

		playerType = PodcastPreferences.getPlayerType(this);


		// serviceBinding prevents a second bind while the first is still connecting.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, so repeated starts do not
		// register twice.
		if (audioServiceReceiver == null) {

			intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {

			intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {

			intentFilter = new IntentFilter(
					"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530990.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// When no service is known yet this shows the no-track state; onServiceConnected refreshes
		// the controls once bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio530990_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in flight.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// The cached views are dropped so the next updates look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int titleColor) {
		// A darkMutedColor of -1 leaves the controls background alone; titleColor goes to
		// applyThemeColors, where -1 again means deriving colors from the theme.
		if (darkMutedColor != -1) {
			toolbarColor = darkMutedColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main supplies the stub, recycler and ad layout that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
