/*
 * Provides the audio player screen. It lists a playlist's tracks in a RecyclerView and controls
 * playback by sending intents to AudioService, while reading that service's state through a bound
 * connection and its local broadcasts. The playlist is either built directly from resource arrays
 * or, when those arrays need expanding, loaded or expanded by the PlaylistManager service, whose
 * reply broadcasts install the new playlist, push it into the audio service and redraw the list.
 * onStart binds the service and registers three receivers, and onStop unbinds and unregisters
 * them, so service-driven updates arrive only between those two calls. Shuffle and repeat modes
 * are kept in shared preferences and mirrored into the local playlist, the service's playlist and
 * the indicator buttons, while per-track context actions cover ringtones, sharing, track info and
 * cache downloads.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioService.PlaybackState;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.CacheItem.CacheState;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.AdvanceReason;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.DownloadPolicy;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.PlaylistExpander;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.RepeatMode;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles playing audio streams and files.
 * 
 * Depends on the AudioService class. This activity is essentially a user interface
 * for that service.
 */
public class Audioplayer_1586834803_b22b080dc3 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Dialog ids for showDialog and onCreateDialog. DIALOG_GETTING_TRACKINFO is a progress dialog
	 * whose onPrepareDialog starts the info fetch, and showTrackInfo later removes it and shows
	 * DIALOG_TRACKINFO with the results.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACKINFO = 3;
	/**
	 * One file name is used by the load, save and expand requests and by createLoadIntent, so
	 * every PlaylistManager request reads and writes the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1586834803_b22b080dc3_playlist.json";

	private static boolean defaultFlag = true;
	
	/**
	 * Last text passed to setTrackTitle, even when the view was missing. It is saved across
	 * recreation and compared with the no_track string to decide whether an incoming title may
	 * replace the current one.
	 */
	private String statusText;
	
	/**
	 * True when the track resource arrays need PlaylistManager to expand them. It decides whether
	 * onCreate loads or builds the playlist, whether onRestart reloads it and whether onStop saves
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView or onServiceConnected starts track 0 and then clears the flag.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Set when a configuration-change instance is retained and reset on every onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh menu item found in onCreateOptionsMenu, or null when the menu is not built yet or
	 * the item was removed because no refresh is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so that onCreateOptionsMenu
	 * can start it once the item is available.
	 */
	private boolean startProgressWhenReady; 
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean refreshNeeded;
	
    /**
     * Shared helper that isParentReachable asks about the parent screen.
     */
    private static ParentChecker activityHelper = new ParentChecker();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * Starts at -1 and is replaced in onCreate by the default station index. It is used only for
	 * the share text fallback when a track gives no description.
	 */
	int								stationId = -1;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver 	playlistReceiver;
	private Playlist					playlist;
	private AudioService				audioService;
	private AudioServiceReceiver 	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	/**
	 * Ringtone action (1 ringtone, 2 notification, 3 alarm) and playlist position kept across the
	 * permission dialogs, the system settings screen and the permission callback. Both fields hold
	 * -1 when nothing is pending.
	 */
	private int						pendingType = -1;
	private int						pendingItemId = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Tints for the player controls. applyThemeColor overwrites both, and the indicator methods
	 * use activeColor for an enabled mode and inactiveColor for a disabled one.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop still unbinds a connection that has not
	 * completed yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the per-track context menu entries and the toolbar share item. They are checked
	 * both when the menu is built and when an entry is chosen.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view and
	 * onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts shown in the track info dialog. They are kept in fields and saved in the instance
	 * state so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;
	
	/**
	 * Track whose information is being fetched. It is non-null while the progress dialog still has
	 * work to start, is parcelled on save and is cleared once results or errors arrive.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is open. The OK button and cancel clear it, so a closed
	 * dialog is not brought back after recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * When a live item's uri equals this value, onPrepareDialog skips the remote fetch and shows
	 * empty metadata. The value is restored from and written to the instance state.
	 */
	volatile String lastBadHtml;

	// toggles the visibility of the current time while blinking
	private boolean enabledFlag = false;
	
	/**
	 * Created with the activity, so it posts to the main thread's looper. Task callbacks use it to
	 * run dialog changes there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
	 * of refreshPlaylistView or onServiceConnected runs first with both a playlist and a service
	 * consumes it once.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * When audioCacheService is null, the cache actions fall back to sending intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private CacheLoader streamInfo;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * Builds the "listening to" text for sharing. For a title "Song", album "A", no artist and
	 * year "1999", the text is "Song (A, 1999)", and a remote item then gets " " plus its uri
	 * appended before the result is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		
		if (item != null) {
			trackTitle = item.title;
			// Without a title the uri is used on its own, and album, artist, year and the remote
			// uri are not added.
			if (trackTitle == null || trackTitle.length() <= 0) {
				trackTitle = item.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					trackTitle = item.uri;
				} else {
					trackTitle = "";
				}
			} else {
		        String trackAlbum = item.album;
		        String trackArtist = item.artist;
		        String trackYear = item.year;
		        boolean albumFlag = false;
		        boolean artistFlag = false;
		        boolean yearFlag = false;
		        
		        if (trackAlbum != null && trackAlbum.length() > 0) {
		        	albumFlag = true;
		        }
		        if (trackArtist != null && trackArtist.length() > 0) {
		        	artistFlag = true;
		        }
		        if (trackYear != null && trackYear.length() > 0) {
		        	yearFlag = true;
		        }
		        
		        // Parts present are joined in the order album, artist, year inside one pair of
		        // parentheses. The parentheses are left out entirely when all three are empty.
		        if (albumFlag || artistFlag || yearFlag) {
		        	trackTitle += " (";
		        	if (albumFlag) {
		        		trackTitle += trackAlbum;
		        		if (artistFlag) {
		        			trackTitle += ", " + trackArtist;
		        		}
		        		if (yearFlag) {
		        			trackTitle += ", " + trackYear;
		        		}
		        	} else if (artistFlag) {
		        		trackTitle += trackArtist;
		        		if (yearFlag) {
		        			trackTitle += ", " + trackYear;
		        		}
		        	} else if (yearFlag) {
		        		trackTitle += trackYear;
		        	}
		        	trackTitle += ")";
		        }
		        
		        // Remote items add their uri so the shared text points to the stream.
		        if (item.isRemote()) {
		        	if (trackTitle.length() > 0) {
		        		trackTitle += " ";
		        	}
		        	trackTitle += item.uri;
		        }
			}
		}

		// Wrapped in the listening_to format; a null item or empty description yields "".
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}
	
	/**
	 * Asks PlaylistManager to load the saved playlist file, accepting a saved copy no older than
	 * maxAgeMillis. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
								"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.action.LOAD", 
								null, 
								this, 
								Audioplayer_1586834803_b22b080dc3_PlaylistManager.class
								);
		
		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME
				);
		
		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis
				);
		
		startService(intent);
	}
	
	/**
	 * Called when an info task finishes. The task and pending item are cleared first so a later
	 * onPrepareDialog does not start another fetch, and the dialog swap is posted to the handler
	 * so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override 
	        	public void run() {
	        		removeDialog(DIALOG_GETTING_TRACKINFO);
	        		
		            String trackInfo = "";
		            
		            // With no metadata, or the object ShoutcastMetadata.empty() returns, only the
		            // item title is set and the shoutcast text stays empty, so onPrepareDialog
		            // hides that section.
		            if (info == null || info == ShoutcastMetadata.empty()) {
		            	trackInfoTitle = item.title;
		            } else {
		            	String line = System.getProperty("line.separator");
		            	
		            	// A non-empty stream title goes below the item title after a blank line.
		            	if (info.getStreamTitle().length() > 0) {
		            		trackInfoTitle = item.title + line + line + info.getStreamTitle();
		            	} else {
		            		trackInfoTitle = item.title;
		            	}
		            	
		            	// Builds one line each for online status, current and unique listeners,
		            	// peak listeners, maximum listeners and bitrate.
		            	trackInfo += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
		            	
		            	trackInfo += line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners); 

		            	trackInfo += line + getString(R.string.metadata_peak_listeners, info.peakListeners); 
		            	trackInfo += line + getString(R.string.metadata_max_listeners, info.maxListeners); 

		            	trackInfo += line + getString(R.string.metadata_bitrate, info.bitrate); 
		            }

		            trackInfoShoutcast = trackInfo;
	            	// Artist, album and year are cleared so onPrepareDialog hides those sections
	            	// for every item shown this way.
	            	trackInfoArtist = "";
	            	trackInfoAlbum = "";
	            	trackInfoYear = "";
	            	
		            trackInfoDescription = item.description;
		            
		            // A newly fetched result always opens scrolled to the top.
		            trackInfoScrollY = 0;
		            
		            showingTrackInfo = true;
		            
		            showDialog(DIALOG_TRACKINFO);
		            isNewLastBad(item.uri);
	        	}
	        });
        }
	}
	
	/**
	 * SHUFFLE tints the current icon with activeColor. Every other mode resets the shuffle icon
	 * and tints it with inactiveColor.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color = 0;
			
			switch (shuffleMode) {
				case SHUFFLE: {
					color = activeColor;
					break;
				}

				case SEQUENTIAL:
				default: {
					color = inactiveColor;
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, shuffling each when
	 * the mode is SHUFFLE. The service copy is shuffled separately only when there is no local
	 * playlist or matches(playlist) is false. The mode is then saved under PLAYLIST_MODE, which
	 * loadSavedShuffleMode reads back.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.matches(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call that follows already sees
				// the new value.
				editor.commit();
			}
		}		
		
		// The menu handlers pass null to change the mode without a toast, while the indicator
		// button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS shows the repeat icon, and both end
	 * tinted with activeColor by the filter after the switch. OFF shows the repeat icon tinted
	 * with inactiveColor and returns early.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
	    	int color = inactiveColor;

			switch (repeatMode) {
	    		case ONE_TRACK: {
	    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    			color = activeColor;
	    			break;
	    		}
	    		case ALL_TRACKS: {
	    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	    			color = activeColor;
	    			break;
	    		}

	    		case OFF:
	    		default: {
	    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    			return;
	    		}
	    	}
	    	
	    	repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode into the service and the local playlist, then saves it under REPEAT_MODE for
	 * getRepeatMode and refreshes the indicator.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. Back or a tap outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Exactly one of play or pause is visible. Pause shows only when playing is true and the
	 * service is playing this screen's playlist, so another playlist's playback still shows play
	 * here.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
	    boolean show = playing && isPlayingCurrentPlaylist();
	    
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A file counts as cached only when the cache service is bound, the name is non-empty and a
	 * file exists at the service's cache path. CacheSyncTask calls this from its background
	 * thread.
	 */
	boolean isCachedFileAvailable(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Returns false for a null url, and also when the url equals lastBadHtml.
	 */
	private boolean isNewLastBad(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Type 1, 2 or 3 maps to a ringtone, notification or alarm. When storage permission is already
	 * held the item is set at once and the pending values are cleared; otherwise the type doubles
	 * as the permission request code, and onRequestPermissionsResult turns it back into a
	 * RingtoneManager type.
	 */
	private void requestRingtonePermission(int type, int position) {
		pendingType = type;
		pendingItemId = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1: {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case 2: {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case 3: {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
		
			// Nothing asynchronous is waiting in this branch, so the pending request is cleared
			// right away.
			pendingType = -1;
			pendingItemId = -1;
			
			return;
		}

		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Explain to the user why we need to write to external storage. 
            // Show dialog explaining why we need permission
			
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
				            ActivityCompat.requestPermissions(Audioplayer_1586834803_b22b080dc3.this,
				                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                    pendingType);
				            break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingType = -1;
							pendingItemId = -1;
							break;
						}
						default: {
							pendingType = -1;
							pendingItemId = -1;
							break;
						}
					}
				}
            },
    		new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingItemId = -1;
				}
            }
            );
			
            return;
		}

		// request the permission.
		// The callback method gets the
		// result of the request.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	}

	/**
	 * Keeps the pending type and position and offers to open the system screen that grants this
	 * package permission to modify system settings. onActivityResult then resumes the flow through
	 * requestRingtonePermission if permission was granted.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingItemId = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
						// the result comes back in onActivityResult with request code 50
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingItemId = -1;
						break;
					}
					default: {
						pendingType = -1;
						pendingItemId = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		);
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so older versions report true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// we can write settings before API 23
			return true;
		}
	}
	
	/**
	 * Refuses when external storage is not mounted, when there is no playlist or valid item, when
	 * the item is a live stream, or when a ringtone is requested on a device without telephony.
	 * Otherwise it passes the item, the playlist folder and the type to SetRingtoneService, which
	 * replies through the receiver registered in onStart.
	 */
	private void setAsRingtone(final int position, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) { 
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), 
								Toast.LENGTH_LONG
								).show();
						return;
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
				    	Intent intent = new Intent(this, SetRingtoneService.class);
				    	
				    	intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM", item);
				    	intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE", type);
				    	
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), 
					Toast.LENGTH_LONG
					).show();
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(final String message) {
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

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * A color of -1 takes activeColor from the primary text color of the toolbar theme, and any
	 * other value is used as given. If that theme attribute is missing, activeColor keeps its
	 * previous value. inactiveColor is then derived from the theme's secondary text color; player
	 * buttons and texts get activeColor, and the shuffle and repeat indicators get inactiveColor
	 * until their own update methods run.
	 */
	private void applyThemeColor(final int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Moves the local cursor and reads the item through the adapter to check that the position
	 * exists. It then hands the whole playlist to the service and sends a play intent carrying the
	 * index. The title view is dropped so the next setTrackTitle looks it up again.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Auto-resume is turned off because the user chose an explicit track.
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", position);
				startService(intent);
				
				trackTitleView = null;
				// After a disconnect audioService is still set but unbound, so binding again lets
				// onServiceConnected refresh the controls. When the service is still bound, the
				// controls are refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}
	
	private void setTrackTitle(final String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
		
	/**
	 * Only RingtoneManager's alarm, ringtone and notification types are accepted, and any other
	 * value throws IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String label;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
				break;
			}
				
			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		
		return label;
	}

	/**
	 * Stores an empty playlist skeleton, with the same name, download policy, modes and owner that
	 * onCreate uses, as the manager's current playlist. It then asks the manager to expand it from
	 * the four resource arrays and save afterwards. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
								"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.action.EXPAND", 
								null, 
								getApplicationContext(), 
								Audioplayer_1586834803_b22b080dc3_PlaylistManager.class
								);
		
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		
		playlistExpander.name = "Audioplayer_1586834803_b22b080dc3/playlist_9";
		playlistExpander.downloadPolicy = DownloadPolicy.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerName = getClass().getName();
		
		Audioplayer_1586834803_b22b080dc3_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audioplayer_1586834803_b22b080dc3_track_files
				);
		
		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audioplayer_1586834803_b22b080dc3_track_titles
				);

		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audioplayer_1586834803_b22b080dc3_track_descriptions
				);

		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audioplayer_1586834803_b22b080dc3_track_types
				);
		
		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME
				);

		intent.putExtra(
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true
				);

		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
	 * scroll position. A requested auto-play runs only when the service is stopped, or paused on a
	 * different playlist, so a paused session on this playlist is kept. For example, autoPlayTrack
	 * 3 with the service paused on this playlist plays nothing and still resets autoPlayTrack to
	 * -1.
	 */
	private void refreshPlaylistView() { 
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1586834803_b22b080dc3);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		// Without a playlist or a bound service, the auto-play request stays pending for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending, the method returns before the autoPlayPending reset below.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * A named preferences file for the shuffle and repeat modes. It is separate from the
	 * activity-private file that getPreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * loadSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
	 * fallbacks are reached only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
		
	/**
	 * Works like getRepeatMode. A missing stored value reads as SEQUENTIAL, and the fallbacks are
	 * reached only when there are no preferences.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// The stored value comes from name(), so valueOf succeeds as long as the enum constants
		// keep their names. An unknown name throws IllegalArgumentException.
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}
		
	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
	 * is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;
		
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(listIndex);
	    	}
		}
	}
	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible. It also saves the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) { 
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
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
	 * The gate for every piece of UI that reflects live playback. It is false when the service is
	 * not bound or is playing a different playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null  && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service, and only PHONE_TYPE_NONE counts
	 * as having none.
	 */
	private boolean hasPhoneService() {
	    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
	    
	    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Before the menu exists the request is only recorded. onCreateOptionsMenu replays it once the
     * refresh item is found.
     */
    private void startRefreshAnimation() {
    	if (refreshMenuItem != null) {
	    	MenuItemCompat.expandActionView(refreshMenuItem);
	    	
	    	startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * Always clears the deferred flag, so an animation requested earlier is not started by a later
     * menu build.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	
    	startProgressWhenReady = false;
    }
    
    /**
     * Looks up the seek bar again on every call, because onStop clears it. When the service is not
     * playing this playlist, every control is reset to the idle "no track" state and the list is
     * redrawn so rows lose their playing marks.
     */
    private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
		    	updatePlayPauseButtons(false);
	        	setCurrentTime("0:00");
	        	setTotalTime("0:00");
		    	setTrackTitle(getString(R.string.no_track));
		    	// startBlinkingTime stops the blinker and leaves the current time visible.
		    	startBlinkingTime();
		    	
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }

				return;
			} else {
				seekBar.setEnabled(true);
			}

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				
				// The service's now-playing text replaces the title only when no title is shown or
				// the title is no_track, so error or broadcast titles are not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
			    	setTrackTitle(audioService.getNowPlayingText());
				}
				
				int seekPosition = audioService.getPosition();
				// A position or duration of -1 from the service is shown as 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
		        	setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
		        	setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
		        	setTotalTime(TimeFormatter.format(duration));
				} else {
		        	setTotalTime("0:00");
				}

		        // Starts the once-per-second progress loop, which keeps reposting itself while
		        // playback continues.
		        if (audioService.isPlaying()) {
		        	seekBar.postDelayed(progressRunnable, 1000);
		        }
			} else {
				seekBar.setProgress(0);
			}
			
			// Seeking reaches the service only while this playlist is playing. Otherwise the drag
			// just moves the time label.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.format(progress));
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
		}
    }

    /**
     * The playlist is installed as the manager's current playlist before the SAVE request, so the
     * service writes this instance to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
    	Intent intent = new Intent(
    							"com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.action.SAVE", 
    							null, 
    							this, 
    							Audioplayer_1586834803_b22b080dc3_PlaylistManager.class
    							);
		
    	intent.putExtra(
    						"com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME
    						);
    	
		Audioplayer_1586834803_b22b080dc3_PlaylistManager.setCurrentPlaylist(playlist);
    	
    	startService(intent);
    }
    
    /**
     * Runs only once both the blinker and the time view exist.
     */
    private void startBlinkingTime() {
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Moves the service onto a freshly loaded or expanded playlist. If the service holds a
     * different playlist that does not match, it returns without touching the service. If the
     * service holds the same playlist in another form, the current track is carried over. For
     * example, if the service's index 4 no longer holds the playing item, that item is looked up
     * in the new playlist, first as an item and then by uri, and if found at 7 the new playlist's
     * index becomes 7.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.reset();
    			if (!servicePlaylist.matches(playlist)) {
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null) { 
    						index = newPlaylist.indexOf(item);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(item.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The new playlist takes the service's playback state so rows show the right
    			// status.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		
    		// Reached as well when the service had no playlist, so the new one is installed either
    		// way.
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }
    
	/* ******************** AndromoActivity overrides ******************** */
	
	@Override
	public String[] getParentClassNamesArray() {
    	// Parent activity class names come from a resource array.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent check is delegated to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/* ******************** Activity overrides ******************** */

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics title is the activity's localized title.
		return getString(R.string.Audioplayer_1586834803_b22b080dc3_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"
        ;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If
		// permission is now granted, the pending ringtone request continues to the storage
		// permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					requestRingtonePermission(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();

	}
	
	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Previous and next go through the service only while it is playing this
	 * playlist; otherwise they just move the local cursor and redraw the list without starting
	 * playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
				    	Intent repeater = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    	
					repeater.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				    repeater.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
					startService(repeater);
					
				    eventName();
				    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
				    playlist.previous();
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
				    	adapter.notifyDataSetChanged();
				    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
				    playlist.advance(AdvanceReason.MANUAL);
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
				    	adapter.notifyDataSetChanged();
				    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases 11 to 19 are handled here even though onCreateItemContextMenu adds only groups 1,
		// 2, 3, 4 and 6. Any unknown group goes to the superclass.
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		boolean startService = false;
		boolean doRefresh = false;
		Intent intent = null;
		boolean ret = false;
		
		// onCreateItemContextMenu stores the playlist position as the menu item id and the action as the
		// group id. An item id of -1 therefore carries no track and goes to the superclass.
		if (itemId != -1) {
			switch (groupId) {
				case 1: { // Ringtone
					// Ringtone-type actions first need permission to write system settings (API 23
					// and later), then storage permission. Each step keeps the type and position
					// in the pending fields.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
					}
					break;
				}
				
				case 2: { // Notification sound
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
					}
					break;
				}
				
				case 3: { // Alarm 
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
					}
					break;
				}
				
				case 4: { // Share
					if (showShareOption) {
						intent = null;
						
						int messageResId = 0;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemId);
							
							if (item2 != null) {
								// When describeTrack yields nothing, the station name is shared
								// instead.
								String trackTitle = describeTrack(item2);
								if (trackTitle.length() == 0) {
									trackTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							} else {
								messageResId = R.string.error_could_not_get_selected_item;
							}
						} else {
							messageResId = R.string.error_no_playlist;
						}
						
						if (intent != null) {
							startActivity(intent);
						} else {
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				
				case 6: { // Track Info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						
						if (item2 != null) {
							// Only records the item and opens the progress dialog. onPrepareDialog
							// for that dialog starts the actual fetch.
							gettingTrackInfo = item2;
				        	showDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
					break;
				}
				
				// Live or non-downloadable items are ignored. The play PendingIntent is fired
				// after the download completes.
				case 11: { // Download and play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						
						if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
							// Separate IdGenerator request codes keep the play and reload
							// PendingIntents distinct. With flags 0, an existing PendingIntent
							// with the same request code and an equal intent would be reused with
							// its old extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String trackTitleHint = item2.title;
							
							Intent playIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586834803_b22b080dc3_PlaylistManager.getActionPrefix());
							
							if (trackTitleHint != null && !trackTitleHint.isEmpty()) {
								playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE", trackTitleHint);
							}
							
							// The nested load intent lets the service reload the saved playlist
							// from PLAYLIST_FILENAME when it plays the downloaded track.
							Intent getPlaylist = Audioplayer_1586834803_b22b080dc3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT", 
									PendingIntent.getService(this, 
																IdGenerator.next(), 
																getPlaylist, 
																0));
							
							PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (servicePendingIntent != null) {
								// A bound cache service gets the download queued directly.
								// Otherwise a DOWNLOAD intent with autoplay is started below.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(item2.uri, false, true, servicePendingIntent);
								} else {
									startService = true;

									intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
										AudioCacheService.class);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", item2.uri);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", true);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT", servicePendingIntent);
								}
		
					            // ret true marks the actions that trigger the analytics calls
					            // after the switch.
					            ret = true;
							} else {
								Toast.makeText(
										this, 
										R.string.error_unable_to_start_audio_service, 
										Toast.LENGTH_LONG).show();
							}
						}
					}
					
					if (startService) {
						startService(intent);
					}

					break;
				}
				
				case 12: { // Cache
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						
						if (item2 != null) {
							// Caches the item without autoplay, either directly or through a
							// DOWNLOAD intent when the cache service is not bound.
							if (item2.isDownloadable() && !item2.source.isLive()) {
								if (audioCacheService == null) {
									startService = true;

									intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
										AudioCacheService.class);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", item2.uri);
									intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
								} else {
									audioCacheService.download(item2.uri);
								}
							}
						}
					}
					
					if (startService) {
						startService(intent);
					}

					break;
				}
				
				case 13: { // Cancel download, remove from queue
					// Cancelling requires a bound cache service, and nothing happens otherwise.
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(itemId);
						
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					
					break;
				}
				
				case 14: // Play clip
				case 15: { // Play clip immediate
					// Both play entries start the track at once through playTrackAt.
					playTrackAt(itemId);
		            ret = true;
					
					break;
				}
				
				case 16: { // Pause clip
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				
				case 17: { // Stop clip
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				
				case 18: { // Reset bookmark
					if (audioService != null && playlist != null) {
						// For the track now playing, playback also seeks to 0. In both cases the
						// cache entry's stored index is reset to 0 and the list is redrawn.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setEntryIndex(playlist.uriAt(itemId), 0);
							}
							doRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setEntryIndex(playlist.uriAt(itemId), 0);
							doRefresh = true;
						}
						
						if (doRefresh) {
				    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    		if (adapter != null) {
				    			adapter.notifyDataSetChanged();
				    		}
						}
					}
					
					break;
				}
				
				case 19: { // Delete cached file
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						
						if (item2 != null) {
							// Deletes directly through a bound cache service, or otherwise sends a
							// DELETE intent.
							if (audioCacheService == null) {
								startService = true;

								intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE", null, getApplicationContext(), 
									AudioCacheService.class);
								intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", item2.uri);
							} else {
								audioCacheService.deleteCache(item2.uri);
							}
						}
					}
					
					if (startService) {
						startService(intent);
					}
					
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
			
			// Handled cases without ret still report true so the menu stops dispatching.
			if (ret) {
				eventName();
				getActivityTitleForAnalytics();
			} else {
				ret = true;
			}
		} else {
			ret = super.onContextItemSelected(item);
		}
		
		return ret;
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1586834803_b22b080dc3_activity_title);
		
		// The control bar is a ViewStub. Setting NO_ID keeps the id given in the inflated layout,
		// which onToolbarSwatchReady later looks up as music_controls.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets adapter changes skip a full relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (stationId == -1) {
        	stationId = StationNames.getDefaultIndex(this);
        }
        
        boolean getTrackInfo = false;
        // Restores the fields that onSaveInstanceState wrote. The keys, including LastBad7Html,
        // must match those used there.
        if (state != null) {
        	showingTrackInfo = state.getBoolean("ShowingTrackInfo");
        	
        	lastBadHtml = state.getString("LastBad7Html");
        	
        	gettingTrackInfo = state.getParcelable("GettingTrackInfo");
        	if (gettingTrackInfo != null) {
        		// A restored pending fetch forces a fresh load, with maximum age 0 below.
        		getTrackInfo = true;
        	}
        	trackInfoTitle = state.getString("TrackInfoTitle");
        	trackInfoAlbum = state.getString("TrackInfoAlbum");
        	trackInfoArtist = state.getString("TrackInfoArtist");
        	trackInfoYear = state.getString("TrackInfoYear");
        	trackInfoShoutcast = state.getString("TrackInfoShoutcast");
        	trackInfoDescription = state.getString("TrackInfoDescription");
        	
        	trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
        	
        	statusText = state.getString("StatusText");
        	if (statusText != null) {
            	setTrackTitle(statusText);
        	}
    		startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
    		refreshNeeded = state.getBoolean("NeedRefreshAction");
    		playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

		// A new screen starts with no pending auto-play of track 0.
		autoPlayPending = false;
        
        // If the manager is already loading, the playlist is left null and the loaded or expanded
        // broadcast fills it in. A fresh start still works out expandability so the refresh menu
        // item appears.
        if (!Audioplayer_1586834803_b22b080dc3_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(
        			this,
        			R.array.Audioplayer_1586834803_b22b080dc3_track_types,
        			R.array.Audioplayer_1586834803_b22b080dc3_track_files
        	);
        	
        	// Expandable playlists are loaded through PlaylistManager. Maximum age 0 is used while
        	// track info is shown or being fetched.
        	if (playlistExpandable) {
	        	refreshNeeded = true;
	        	// cached playlist is accepted for one day
	        	loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0);
        	} else {
        		// Non-expandable playlists are built synchronously from the four resource arrays,
        		// with the saved modes, and displayed at once.
        		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        		
        		playlistExpander.name = "Audioplayer_1586834803_b22b080dc3/playlist_9";
        		PlaylistExpander builder = playlistExpander.withResources(
        				this,
        				R.array.Audioplayer_1586834803_b22b080dc3_track_files,
        				R.array.Audioplayer_1586834803_b22b080dc3_track_titles,
        				R.array.Audioplayer_1586834803_b22b080dc3_track_descriptions,
        				R.array.Audioplayer_1586834803_b22b080dc3_track_types
        		);
        		builder.downloadPolicy = DownloadPolicy.AUTOMATIC;
        		builder.shuffleMode = getShuffleMode();
        		builder.repeatMode = getRepeatMode();
        		builder.ownerName = getClass().getName();
        		
	        	playlist = builder.build();
	        	
	            refreshPlaylistView();
        	}
	    } else {
	    	if (state == null) {
	    		playlistExpandable = Playlist.isExpandable(
	        			this,
	        			R.array.Audioplayer_1586834803_b22b080dc3_track_types,
	        			R.array.Audioplayer_1586834803_b22b080dc3_track_files
	        	);
    			refreshNeeded = playlistExpandable;
	    	}
	    	
	    	if (Audioplayer_1586834803_b22b080dc3_PlaylistManager.isExpanding(this)) {
	    		startRefreshAnimation();
	    	}
	    }
	    
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
        // Initial colors come from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		
		switch (id) { 
			case DIALOG_GETTING_TRACKINFO: {
				// Cancelling the progress dialog cancels any running task and removes the dialog,
				// so the next showDialog builds it again.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
					
				});
				break;
			}
			
			case DIALOG_TRACKINFO: 
				// got the track info, now show it
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            
				dialog = new AlertDialog.Builder(this)
		                .setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
		                .setPositiveButton(
		                     android.R.string.ok,
		                     new DialogInterface.OnClickListener() {
		                         public void onClick(final DialogInterface dialog, final int which) {
		                        	 showingTrackInfo = false;
		                         }
		                     }
		                 )
		                 .setOnCancelListener(
		                	new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									showingTrackInfo = false;
								}
		                	 }
		                 )
		                 .create();
				break;
				
			default: 
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;
        if (showShareMenuItem) {
        	shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for playlists that need refreshing, and a deferred
        // animation starts here once it is found.
        if (refreshNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
    		
	    	if (startProgressWhenReady) {
	    		startRefreshAnimation();
	    	}
        } else {
		   	refreshMenuItem = null;
	       	menu.removeItem(R.id.refresh);
		}

        // Passes false as the third argument to the superclass's three-argument menu method.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the content ad layout after the delayed ad callback.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any info task so it does not call back into a destroyed activity. Unbinding is
		// done in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		
		audioService = null;

		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track : {
            	handled = true;
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	break;
            }
            case R.id.share: {
    			// Sharing prefers the service's now-playing text, plus the uri for remote items,
    			// and falls back to describing the local current track and then to the station
    			// name.
    			String trackTitle = "";
    			if (audioService != null && audioService.hasTrack()) {
    				String title = audioService.getNowPlayingText();
    				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    	    			trackTitle = getString(R.string.listening_to, title);
    				}
    				AudioItem item2 = audioService.getCurrentItem();
    				if (item2 != null && item2.isRemote()) {
    					if (trackTitle.length() > 0) {
			        		trackTitle += " ";
			        	}
			        	trackTitle += item2.uri;
    				}
    			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    				trackTitle = describeTrack(playlist.getCurrentItem());
    			}
    			if (trackTitle.length() == 0) {
    				trackTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
    			}
    			Intent intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
	            startActivity(intent);
            	handled = true;
            	break;
            }

            case R.id.refresh : {
            	// Saves the scroll position before the expand replaces the playlist, so the view
            	// can restore it.
            	saveListPosition();
            	
            	expandPlaylist();
            	
			    eventName();
			    getActivityTitleForAnalytics();
			    
			    handled = true;
			    break;
            }

            case R.id.shuffle_mode_on : {
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	break;
            }

            case R.id.shuffle_mode_off : {
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	break;
            }

            case R.id.repeat_mode_all : {
            	// Repeat items act only when a playlist exists.
            	if (playlist != null) {
	            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            	handled = true;
            	}
            	break;
            }

            case R.id.repeat_mode_single : {
            	if (playlist != null) {
	            	setRepeatMode(RepeatMode.ONE_TRACK, null);
	            	handled = true;
            	}
            	break;
            }

            case R.id.repeat_mode_off : {
            	if (playlist != null) {
	            	setRepeatMode(RepeatMode.OFF, null);
	            	handled = true;
            	}
            	break;
            }

            case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            	handled = true;
            	break;
            }

        }
        
        return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
    	super.onPause();
    	
    	// The list position is saved on every pause, so restoreListPosition has a fresh value.
    	saveListPosition();
    	retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
    	// Runs each time a managed dialog is shown, including after recreation, so both dialogs
    	// rebuild their content from fields.
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == DIALOG_TRACKINFO && showingTrackInfo && trackInfoView != null) {
    		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
    		if (tv != null) {
    			// An empty title shows the track_has_no_title string.
    			tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    		}

    		// Artist, album, year, shoutcast and description each show their heading, divider and
    		// text only when the text is non-empty, and are hidden otherwise.
    		View view = trackInfoView.findViewById(R.id.artist_heading);
    		View view2 = trackInfoView.findViewById(R.id.artist_line);
    		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    			if (view != null) {
    				view.setVisibility(View.VISIBLE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.VISIBLE);
    			}
    			if (tv != null) {
        			tv.setText(trackInfoArtist);
        			tv.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (view != null) {
    				view.setVisibility(View.GONE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.GONE);
    			}
    			if (tv != null) {
    				tv.setVisibility(View.GONE);
    			}
    		}

    		view = trackInfoView.findViewById(R.id.album_heading);
    		view2 = trackInfoView.findViewById(R.id.album_line);
    		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    			if (view != null) {
    				view.setVisibility(View.VISIBLE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.VISIBLE);
    			}
    			if (tv != null) {
        			tv.setText(trackInfoAlbum);
        			tv.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (view != null) {
    				view.setVisibility(View.GONE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.GONE);
    			}
    			if (tv != null) {
    				tv.setVisibility(View.GONE);
    			}
    		}
    		
    		view = trackInfoView.findViewById(R.id.year_heading);
    		view2 = trackInfoView.findViewById(R.id.year_line);
    		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
    			if (view != null) {
    				view.setVisibility(View.VISIBLE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.VISIBLE);
    			}
    			if (tv != null) {
        			tv.setText(trackInfoYear);
        			tv.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (view != null) {
    				view.setVisibility(View.GONE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.GONE);
    			}
    			if (tv != null) {
    				tv.setVisibility(View.GONE);
    			}
    		}

    		view = trackInfoView.findViewById(R.id.shoutcast_heading);
    		view2 = trackInfoView.findViewById(R.id.shoutcast_line);
    		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    			if (view != null) {
    				view.setVisibility(View.VISIBLE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.VISIBLE);
    			}
    			if (tv != null) {
        			tv.setText(trackInfoShoutcast);
        			tv.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (view != null) {
    				view.setVisibility(View.GONE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.GONE);
    			}
    			if (tv != null) {
    				tv.setVisibility(View.GONE);
    			}
    		}
            
    		view = trackInfoView.findViewById(R.id.description_heading);
    		view2 = trackInfoView.findViewById(R.id.description_line);
    		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    			if (view != null) {
    				view.setVisibility(View.VISIBLE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.VISIBLE);
    			}
    			if (tv != null) {
        			tv.setText(trackInfoDescription);
        			tv.setVisibility(View.VISIBLE);
	            
        			// The scroll is posted because the restored offset can be applied only after
        			// the dialog's views are laid out.
        			final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		            if (sv != null) {
		                sv.post(
		                   new Runnable() {
		                       public void run() {
		                           sv.scrollTo(0, trackInfoScrollY);
		                       }
		                   }
		               );
		            }
    			}
    		} else {
    			if (view != null) {
    				view.setVisibility(View.GONE);
    			}
    			if (view2 != null) {
    				view2.setVisibility(View.GONE);
    			}
    			if (tv != null) {
    				tv.setVisibility(View.GONE);
    			}
    		}
        } else if (id == DIALOG_GETTING_TRACKINFO && gettingTrackInfo != null) {
        	// Live items fetch remote metadata with a Listener task, unless the uri equals
        	// lastBadHtml, in which case empty metadata is shown at once.
        	if (gettingTrackInfo.source.isLive()) {
        		if (isNewLastBad(gettingTrackInfo.uri)) {
                	// get the remote track info
        			final AudioItem item = gettingTrackInfo;
        			gettingTrackInfo = item;
        			
        			final RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
	            	Listener task = new Listener(callback);
	            	trackInfoTask = task;
	            	task.execute(new String[] { 
	            		item.uri
	            	});
        		} else {
        			showTrackInfo(gettingTrackInfo, ShoutcastMetadata.empty());
        		}
        	} else {
        		// get the local track info
        		final AudioItem audioItem = gettingTrackInfo;
        		gettingTrackInfo = audioItem;
        		final LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, audioItem);
            	// Assets are opened as file descriptors from the playlist folder; for example,
            	// folder "audio" and uri "a.mp3" open "audio/a.mp3". Other local items go to
            	// FileInfoTask by uri.
            	if (audioItem.isAsset()) {
	        		AssetTrackInfoTask task = new AssetTrackInfoTask(callback); 
	        		trackInfoTask = task;

	            	try {
	            		String play = audioItem.uri;
	            		
	            		String audioFolderName = (playlist != null) ? playlist.folder : null;
	            		if (audioFolderName != null && !"".equals(audioFolderName)) {
	            			play = audioFolderName + "/" + play;
	            		}

	            		task.execute(getAssets().openFd(play));
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            		
	            		trackInfoTask = null;
	            		gettingTrackInfo = null;
	            		
						if (handler != null) {
			            	handler.post(new TrackInfoErrorRunnable(Audioplayer_1586834803_b22b080dc3.this, audioItem));
						}
	            	}
            	} else {
	        		FileInfoTask task = new FileInfoTask(callback); 
	            	trackInfoTask = task;
	            	task.execute(new String[] { 
	            		audioItem.uri
	            	});
        		}
        	}
        } else if (id == DIALOG_GETTING_TRACKINFO) {
        	if (handler != null) {
            	handler.post(new ClearTrackInfoRunnable(Audioplayer_1586834803_b22b080dc3.this));
        	}
        }
    }
    
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
	        final SubMenu subMenu = shuffleMenuItem.getSubMenu();
	        if (subMenu != null) {
		        
		        // Checks the submenu entries that match the stored shuffle and repeat modes each
		        // time the menu is shown.
		        final MenuItem menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (menuItem != null) {
		            menuItem.setChecked(true);
		        }
	        }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
	        final SubMenu subMenu = repeatMenuItem.getSubMenu();
	        if (subMenu != null) {
		        RepeatMode repeatMode = getRepeatMode();
		        
		        int id;
		        switch (repeatMode) {
		        	case ONE_TRACK: {
		        		id = R.id.repeat_mode_single;
		        		break;
		        	}
		        	case ALL_TRACKS: {
		        		id = R.id.repeat_mode_all;
		        		break;
		        	}
		        	case OFF: 
		        	default: {
		        		id = R.id.repeat_mode_off;
		        		break;
		        	}
		        }
		        
		        final MenuItem menuItem = subMenu.findItem(id);
		        if (menuItem != null) {
		            menuItem.setChecked(true);
		        }
	        }
        }
        
        return super.onPrepareOptionsMenu(menu);
	}

	// Callback with the request from calling requestPermissions(...)
	// This method is part of the ActivityCompat.OnRequestPermissionsResultCallback interface
	// implemented by the Activity class (or its derivatives).
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the type from requestRingtonePermission, so 1 and 2 match
		// RingtoneManager's ringtone and notification constants and 3 stands for alarm.
		switch (requestCode) {
			case RingtoneManager.TYPE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	
		// The pending request is cleared after any result, including a denial or a code passed to
		// the superclass.
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists refresh on restart. A manager status of EXPANDED triggers a
		// new expand, and SAVED reloads a saved copy up to one day old.
		if (playlistExpandable) {
			AdLoader.resume();
			
			PlaylistStatus status = Audioplayer_1586834803_b22b080dc3_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that a configuration-change instance is being retained.
    	retainingConfig = true;
    	
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);

        // The keys written here must match those onCreate reads. The scroll offset is taken from
        // the live dialog view, so it reflects the user's last position.
        if (gettingTrackInfo != null) {
        	state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        state.putString("LastBad7Html", lastBadHtml);
        
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
            	trackInfoScrollY = view.getScrollY();
            	state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
        
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}

	/**
	 * Reloads the player type, then binds the audio service. BIND_AUTO_CREATE creates it if
	 * needed, and onServiceConnected completes the setup.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
		    	Intent startService = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null, this, AudioService.class);
		    	startService.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
			bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if its field is null, and onStop nulls the fields, so
		// one start registers one instance of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}
        
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	        }
		}
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }

        }
		
		// Shows the idle state until the service connection arrives.
		updateControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving one.
		if (playlistExpandable) {
			if (!Audioplayer_1586834803_b22b080dc3_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds whether the connection completed or was only requested, then resets both flags
		// for the next onStart.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
		// View references are dropped, so the progress loop ends and later calls look the views up
		// again.
		trackTitleView = null;
		seekBar = null;
		
    	stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTitleColor) {
		// A toolbar color of -1 leaves the control bar background unchanged. The title color is
		// passed on, and -1 there falls back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColor(toolbarTitleColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// Supplies the audio_main layout as this screen's content.
		setContentView(R.layout.audio_main);
	}

	/* ******************** PlaylistAdapter listener overrides ******************** */

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);

	    eventName();
	    getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int listItemPosition) {
		// Each entry uses its action as the group id and the playlist position as the item id,
		// which onContextItemSelected decodes. The ringtone entry is offered only on devices with
		// phone service.
		if (playlist != null && playlist.isValidIndex(listItemPosition)) {
			
			AudioItem item = playlist.getItem(listItemPosition);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, listItemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (showRingtoneOption && hasPhoneService()) {
				contextMenu.add(1, listItemPosition, 0, R.string.audio_context_menu_ringtone);
			}
		
			if (showNotificationOption) {
				contextMenu.add(2, listItemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (showAlarmOption) {
				contextMenu.add(3, listItemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (showShareOption) {
				contextMenu.add(4, listItemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/* ******************** Runnables ******************** */
	
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// Each run shows or hides the current time in turn, producing the blink used while
			// playback is paused.
			if (currentTimeView != null) {
				if (enabledFlag) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				enabledFlag = !enabledFlag;
			}
		}
	});
	
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs once a second and reposts itself only while the service reports playing, so
			// pausing, stopping or clearing the seek bar in onStop ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/* ******************** BroadcastReceiver extensions ******************** */
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Registered in onStart for the RINGTONE_SET and ERROR actions from
			// SetRingtoneService.
			String action = intent.getAction();
			if (!"com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/* ******************** ServiceConnection class ******************** */
	
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override 
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the reference held by ServiceBinder. The controls
            // update first, and a paused session on this playlist starts the blinking time.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            
        	updateControls();
        			
    		if (audioService != null && isPlayingCurrentPlaylist() && 
    				audioService.getPlaybackState() == PlaybackState.Paused) {
    			if (blinker != null) {
    				blinker.start();
    			}
    		}
            
        	if (playlist != null && audioService != null) { 
        		Playlist servicePlaylist = audioService.getPlaylist();

    			// An empty service takes this playlist. If the service already holds the same
    			// playlist, this screen adopts the service's instance, so both share one index and
    			// state and the adapter shows it.
    			if (servicePlaylist == null || servicePlaylist.size() == 0) {
    				audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
        			audioService.setAutoResume(false);
    			} else if (playlist.isSamePlaylist(servicePlaylist)) {
    				playlist = servicePlaylist;
    				audioService.startIndex = 0;
        			audioService.setAutoResume(false);

    				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.setPlaylist(servicePlaylist);
    				}
    			}
    			
	    		// A pending auto-play runs here without the stopped or paused check that
	    		// refreshPlaylistView makes.
	    		if (autoPlayTrack >= 0) {
	    			playTrackAt(autoPlayTrack);
	    			autoPlayTrack = -1;
	    			autoPlayPending = false;
	    		} else if (autoPlayPending) {
	    			playTrackAt(0);
	    			autoPlayPending = false;
	    		}
        	}
        	
		    updateShuffleIndicator(getShuffleMode());
		    updateRepeatIndicator(getRepeatMode());
        }

        @Override 
        public final void onServiceDisconnected(final ComponentName name) {
        	// Only the flag is cleared, and audioService stays set, which makes playTrackAt bind
        	// again.
        	serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override 
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The shared cache file is selected before this screen's own cache file is merged into
            // it.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1586834803_b22b080dc3_cache.dat");
        }

        @Override 
        public final void onServiceDisconnected(final ComponentName name) {
        	// Clears the cached stream info along with the bound flag.
        	cacheBound = false;
        	streamInfo = null;
        }
    };
    
	/* ******************** BroadcastReceiver extensions ******************** */
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
	        // Broadcasts are ignored unless the service is playing this screen's playlist, so
	        // another player's events do not change these controls.
	        String action = intent.getAction();
	        
	        if (!isPlayingCurrentPlaylist()) {
	        	return;
	        }
	        
	        if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");
	        	intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
	        	// The sender must include a valid STATE name, because valueOf throws on null or
	        	// unknown names.
	        	PlaybackState playbackState = PlaybackState.valueOf(stateName);
	        	
				switch (playbackState) {
					// Preparing already shows the pause button and a zero time, so the UI responds
					// before audio starts.
					case Preparing: {
						if (audioService != null) {
				        	setTrackTitle(audioService.getNowPlayingText());
				        }
	    		    	updatePlayPauseButtons(true);
				    	startBlinkingTime();
				    	
				    	if (seekBar != null) {
				    		seekBar.setProgress(0);
				    	}
		        		setCurrentTime("0:00");
						break;
					}
					
					case Playing: {
						updateControls();
			    		updatePlayPauseButtons(true);
				    	startBlinkingTime();
				    	break;
					}
					
					case Paused: {
				    	updatePlayPauseButtons(false);
				    	if (blinker != null) {
				    		blinker.start();
				    	}
						break;
					}
					
					// Stopped resets the seek bar and time, and blanks the title unless it is
					// already no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
					    if (seekBar != null) {
					    	seekBar.setProgress(0);
					    }

			        	setCurrentTime("0:00");
			        	
				    	updatePlayPauseButtons(false);
				    	
				    	startBlinkingTime();
				    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					    	setTrackTitle("");
				    	}

				    	break;
					}
			        
				}
				
		        // Every state change redraws the list so the rows show the new playback status.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
	        } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					int seekPosition = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(seekPosition);
		        	setCurrentTime(TimeFormatter.format(seekPosition));
		        }
	        } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String title = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");
	        	// An empty text shows no_track. While the service is stopped, a new text blanks
	        	// the title instead, unless no_track is already shown.
	        	if (title == null || title.length() == 0) {
	        		title = getString(R.string.no_track);
	        	} else {
	        		if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        				title = "";
	        			}
	        		}
	        	}
	    	    setTrackTitle(title);
	        } else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action)) {
	        	// Service errors replace the track title with the error message.
	        	String message = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");
	        	if (message != null) {
	        		setTrackTitle(message);
	        	}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// isThisPlaylist is computed before the field is replaced, so it compares the service
			// with the previous playlist. If the service had none, or had that one, it is given
			// the loaded playlist. The saved modes are applied first, and the result is saved back
			// through PlaylistManager.
			if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1586834803_b22b080dc3_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					savePlaylist();

					if (isThisPlaylist) {				
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					
		    		if (audioService != null && isPlayingCurrentPlaylist() && 
		    				audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy is usable, the playlist is expanded from resources instead.
				expandPlaylist();
			} else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, but without saving, because the expand request
				// already saves, and it ends the refresh animation.
				boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1586834803_b22b080dc3_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isThisPlaylist) {				
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			} else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audioplayer_1586834803_b22b080dc3.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");
				
				if (statusName != null) {
					// valueOf throws IllegalArgumentException on a name PlaylistStatus does not
					// define. Only ERROR_EXPANDING needs handling, because it ends the refresh
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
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
	
    /**
     * Background pass that brings each playlist item's cache entry in line with files on disk,
     * network state and current playback. The activity field must be set before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1586834803_b22b080dc3 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Cached copies count as usable only on Wi-Fi, and queued downloads proceed only
				// when mobile downloads are allowed.
				boolean networkAvailable = NetworkState.isWifi();
				boolean mobileDownloadAllowed = NetworkState.isDownloadAllowed();
				
		        if (activity.audioService != null) {
		        	// With this playlist playing, the service's current item is compared with each
		        	// row. Otherwise an empty item is used, so no row counts as current.
		        	boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	        		AudioItem currentTrackInfo = playing ? activity.audioService.getCurrentItem() : AudioItem.empty(); 
	        		int count = activity.playlist.size();
	        		modified = false;
		            for (int index = 0; index < count && !isCancelled(); index++) {
		        		AudioItem item = activity.playlist.getItem(index);
		        		if (item == null) {
		        			continue;
		        		}
		            	String fromUri = item.uri;
		            	boolean currentTrack = item.isSameTrack(currentTrackInfo);
		            	
		            	if (activity.audioCacheService.hasEntry(fromUri)) {
		            		CacheItem cacheInfo = activity.audioCacheService.getCacheItem(fromUri);

		            		// Flagged entries lose the flag when not on Wi-Fi or the file is gone.
		            		// Unflagged DOWNLOADED entries gain the flag when both hold, and
		            		// otherwise fall back to NONE.
		            		if (cacheInfo.flagged) {
		            			if (!(networkAvailable && activity.isCachedFileAvailable(cacheInfo.fileName))) {
	            					activity.audioCacheService.setEntryFlag(fromUri, false);
	            					modified = true;
		            			}
		            		} else if (cacheInfo.state == CacheState.DOWNLOADED) {
		            			if (networkAvailable && activity.isCachedFileAvailable(cacheInfo.fileName)) {
		            				activity.audioCacheService.setEntryFlag(fromUri, true);
		            			} else {
		            				activity.audioCacheService.setEntryStatus(fromUri, CacheState.NONE);
		            			}
		            			
		            			modified = true;
		            		}
		            		
		            		CacheState cacheState = cacheInfo.state;
		            		// Queued downloadable, non-live items are started. Entries still
		            		// marked PLAYING or STREAMING that are no longer the playing track
		            		// become STOPPED.
		            		if (mobileDownloadAllowed && cacheState == CacheState.QUEUED) {
		            			if (item.isDownloadable() && !item.source.isLive()) {
		            				activity.audioCacheService.download(item.uri); 
		            			}
		            		} else if ((cacheState == CacheState.PLAYING || 
		            				cacheState == CacheState.STREAMING) &&
		            				(!playing || !currentTrack)) {
		            			activity.audioCacheService.setEntryStatus(fromUri, CacheState.STOPPED);
		            			modified = true;
		            		}
		            	}
		            	
		            	// The current track's entry takes STREAMING or PLAYING while audio runs
		            	// and PAUSED while paused.
		            	if (playing && currentTrack) {
		            		if (activity.audioService.isPlaying()) {
		            			activity.audioCacheService.setEntryStatus(fromUri, activity.audioService.isStreaming() ? 
		            					CacheState.STREAMING : CacheState.PLAYING);
		            			modified = true;
		            		} else if (activity.audioService.isPaused()) {
		            			activity.audioCacheService.setEntryStatus(fromUri, CacheState.PAUSED);
		            			modified = true;
		            		}
		            	}
		            }
		        } else {
		        	// Without a service only the flag reconciliation runs. Entries that need no
		        	// change skip the modified update.
		        	int count = activity.playlist.size();
		        	modified = false;
		            for (int index = 0; index < count && !isCancelled(); index++) {
		        		AudioItem item = activity.playlist.getItem(index);
		            	if (item == null) {
		            		continue;
		            	}
		            	String fromUri = item.uri;
		            	
		        		if (activity.audioCacheService.hasEntry(fromUri)) {
		        			CacheItem cacheInfo = activity.audioCacheService.getCacheItem(fromUri);
		
		        			if (cacheInfo.flagged) {
		            			if (networkAvailable && activity.isCachedFileAvailable(cacheInfo.fileName)) {
		            				continue;
		            			}
	            				activity.audioCacheService.setEntryFlag(fromUri, false);
		        			} else {
		        				if (cacheInfo.state != CacheState.DOWNLOADED) {
		        					continue;
		        				}
		            			if (networkAvailable && activity.isCachedFileAvailable(cacheInfo.fileName)) {
	            					activity.audioCacheService.setEntryFlag(fromUri, true);
		            			} else {
		            				activity.audioCacheService.setEntryStatus(fromUri, CacheState.NONE);
		            			}
		        			}
	        				modified = true;
		        		}
		        	}
		        }
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
		        	
			// The Boolean result is cast back in onPostExecute.
			return modified;
		}
	
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object modified) {
		    // The list is redrawn only when the pass changed something and was not cancelled, for
		    // example by onStop.
		    if (!isCancelled() && (Boolean)modified && activity.recyclerView != null) {
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
		    }
		}
    }
    
}
