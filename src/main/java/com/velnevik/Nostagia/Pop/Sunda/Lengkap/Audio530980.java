/*
 * Shows a playlist of audio tracks in a RecyclerView above a player control bar, and drives a
 * bound AudioService through direct calls and start intents. The playlist is either built straight
 * from resource arrays or obtained from the playlist manager service, which loads a saved file or
 * expands the resources and reports back through PlaylistManagerReceiver. Playback changes come
 * back as local broadcasts to AudioServiceReceiver, which updates the seek bar, time labels,
 * play/pause buttons and the blinking time. Each row's context menu offers track info, sharing,
 * and setting the track as ringtone, notification or alarm sound behind a two-step permission
 * chain held in pendingPermissionType and pendingPermissionIndex. Binding and receiver
 * registration happen in onStart and are undone in onStop, while repeat and shuffle modes are
 * persisted in shared preferences.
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
 * Implements the control bar's click listener and the adapter's item-click and context-menu
 * callbacks, so row taps and menu creation for each row are reported back to this activity.
 */
@SuppressWarnings("ALL")
public class Audio530980 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    // Refresh menu state: whether the refresh animation should start once the
    // menu item exists, and whether the refresh item is shown at all
    private boolean progressPending;
    /**
     * Set in onCreate when the playlist is expandable; when false, onCreateOptionsMenu removes the
     * refresh item and leaves refreshMenuItem null. Saved and restored through
     * NEED_REFRESH_ACTION.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need the playlist
     * manager. It gates saving in onStop and the status-driven reload in onRestart, and is saved
     * under PLAYLIST_IS_EXPANDABLE.
     */
    private boolean playlistExpandable;

    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes. List position
     * and player state go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String PREF_NAME = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioActivity";

    /**
     * Values under these keys are enum constant names read back with valueOf, so renaming a
     * Playlist enum constant makes loadShuffleMode or loadRepeatMode throw
     * IllegalArgumentException on previously stored data.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Key for the first completely visible row, written by saveListPosition and read by
     * restoreListPosition.
     */
    private static final String LIST_INDEX_PREF = "listIndex";

    private static boolean firstLaunch = true;

    // Whether the first track should be played as soon as the service is ready
    private boolean autoPlayPending;

    // Whether the current instance state will be retained on soft restart
    private boolean retainingInstance;

    /**
     * Assigned in onCreate and dereferenced without null checks in playTrackAt, the receivers and
     * several menu handlers, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Obtained in onCreate; every receiver here is registered through it, so they only receive
     * broadcasts sent in-process through the same LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The activity's working playlist. It is replaced when the manager delivers a loaded or
     * expanded playlist, and by the service's own copy in onServiceConnected when both are the
     * same list, so its object identity can change at any of those points.
     */
    private Playlist playlist;
    /**
     * Starts at -1 and is set to the StationNames default in onCreate; it is used only to build
     * the fallback share text when no track text is available.
     */
    int sourceIndex = -1;
    private View trackInfoView;
    /**
     * True from the moment the info dialog is filled until OK or cancel. onPrepareDialog fills the
     * dialog only while it is true, and onCreate uses it to choose the max age passed to
     * startPlaylistLoad.
     */
    boolean showingTrackInfo;
    /**
     * Track info dialog texts, filled by showTrackInfo or the file-info callback. In
     * onPrepareDialog a null or empty value hides that section's heading, rule line and text,
     * except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved as a
     * parcelable, so a recreated activity marks the track info as active and the progress dialog
     * can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled in onDestroy and when the user cancels the progress
     * dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in hasNewHtml to decide whether to query the stream; saved
     * and restored under LAST_BAD7_HTML.
     */
    volatile String lastBad7Html;
    private CacheLoader cacheItem;
    /**
     * Request kind 1 for ringtone, 2 for notification, 3 for alarm, also used as the permission
     * request code. A value of -1 together with an index of -1 means no request is in progress;
     * both are always reset together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Cancelled and cleared in onStop so no reconciliation runs while the activity is stopped.
     */
    private CacheSyncTask cacheTask;

    // Changeable colors
    private int ACCENT_COLOR = 0xdfffffff;
    /**
     * ICON_COLOR tints the shuffle and repeat indicators when inactive, while ACCENT_COLOR marks
     * active modes and the other controls; both keep these defaults until applyThemeColors
     * resolves theme colors.
     */
    private int ICON_COLOR = 0xdfffffff;
    /**
     * Background taken from the toolbar swatch and painted onto the controls bar in
     * onToolbarSwatchReady.
     */
    private int TOOLBAR_COLOR;

    // Special view references
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * These views are looked up lazily by the setters. titleView and seekBar are cleared in
     * onStop, and titleView also in playTrackAt, so the next use fetches the current view again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    // Player references
    private boolean serviceBound = false;
    /**
     * bindRequested is set when bindService is issued and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind is never issued twice.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so the reference
     * stays set after the unbind in onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    // Cache player references
    private boolean cacheBound;
    /**
     * Assigned only by cacheConnection; while it is null, cache actions fall back to starting
     * AudioCacheService with an intent for that single request.
     */
    private AudioCacheService audioCacheService;

    // Ringtone setter reference
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager reference
    private PlaylistManagerReceiver playlistReceiver;

    // Menu item visibility
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide which context menu entries are added and whether the matching selection
     * handler acts. They start true and no code in this class assigns them.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    // Share options
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned as an always-shown action bar item; when false it is
     * removed from the options menu.
     */
    private boolean shareInOptions = true;

    // Toast reference
    private Toast toast = null;

    // Status text
    private String statusText;

    // Current time view visibility state while blinking
    private boolean titleVisible = false;

    // Handler
    private final Handler handler = new Handler();

    // Parent activity
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Screen orientation
    private int displayRotation = -1;

    // Auto play
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips currentTimeView between visible and invisible, with titleVisible
            // holding the state to apply next; stopBlinking forces the view back to visible.
            if (currentTimeView != null)
            {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Return the event prefix used for analytics events
     * @return the event prefix
     */
    private static String getEventPrefix()
    {
        // Returns audio_event; lowercasing the fixed prefix keeps event names in lower case.
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item: the title, then in parentheses the non-empty artist, album
     * and year joined by comma and space, then a space and the uri for remote items. For example,
     * title Song, artist A, no album and year 1999 give Song (A, 1999). Without a title only the
     * uri is used. A null item, or no title and no uri, gives an empty string; anything else is
     * wrapped by the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {

        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {

                // Order matters: index 0 is artist, 1 album, 2 year, and the branches below refer
                // to these positions.
                String[] details = {
                        item.artist,
                        item.album,
                        item.year
                };

                boolean hasArtist = details[0] != null && details[0].length() > 0;
                boolean hasAlbum = details[1] != null && details[1].length() > 0;
                boolean hasYear = details[2] != null && details[2].length() > 0;

                // The nested branches emit only the separators needed between present parts, so no
                // stray comma appears; album alone gives (Album) and album plus year gives (Album,
                // Year).
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += details[0];
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += details[1];
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += details[2];
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += details[1];
                        if (hasYear)
                        {
                            title += ", ";
                            title += details[2];
                        }
                    }
                    else if (hasYear)
                    {
                        title += details[2];
                    }
                    title += ")";
                }

                // Title is non-empty at this point, so the length check always passes and a single
                // space separates the details from the appended uri.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else
            {
                // Without a title none of the artist, album or year parts are shown; only a
                // non-empty uri becomes the text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // A non-empty result goes through the listening_to format string.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Checks if external storage is available for read and write
     * @return true if external storage is read/write, false if it isn't
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts as available; a read-only mount or removed storage gives
        // false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Write settings dialog callback - invoked if user selects OK or Cancel button of the permission request dialog
     */
    private void onWriteSettingsOK(int which)
    {
        // The positive button opens the system write-settings screen for this app and keeps the
        // pending type and index for onActivityResult with PERMISSION_WRITE_SETTINGS. Any other
        // button discards the pending request.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package uri makes the settings screen open on this app's own entry.
                intent.setData(Uri.parse("package:com.velnevik.Nostagia.Pop.Sunda.Lengkap"));
                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
                break;
            default:
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
                break;
        }
    }

    /**
     * Write settings dialog cancelled callback - invoked if user cancels request dialog by touching outside its area
     * @param dialog Dialog interface
     */
    private void onWriteSettingsCancel(DialogInterface dialog)
    {
        // Dismissing the dialog without a button clears the pending request the same way the
        // negative button does.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * External storage permission request dialog callback - invoked if user selects OK or Cancel button of the permission request dialog
     */
    private void onExternalStorageOK(int which)
    {
        // The positive button asks for WRITE_EXTERNAL_STORAGE with pendingPermissionType as the
        // request code, so onRequestPermissionsResult can tell ringtone, notification and alarm
        // requests apart.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
                break;
            default:
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
                break;
        }
    }

    /**
     * External storage permission request dialog cancelled callback - invoked if user cancels request dialog by touching outside its area
     * @param dialog Dialog interface
     */
    private void onExternalStorageCancel(DialogInterface dialog)
    {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Show a dialog with OK and Cancel buttons explaining a permission request
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that switches on the button id; the cancel listener
        // covers dismissal without pressing either button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Show dialog to request permission to write system settings
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        // The type and index are stored before the dialog appears so they survive the trip to the
        // settings screen and back to onActivityResult, where the storage permission step follows.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onWriteSettingsOK(which);
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        onWriteSettingsCancel(dialog);
                    }
                }
        );
    }

    /**
     * Request permission to write to external data storage, or set the sound directly if already granted
     */
    private void requestExternalStoragePermission(int type, int index)
    {
        // The request is recorded first. Each path either leaves it pending for a dialog or
        // permission result, or acts at once and clears it.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // When not yet granted, the rationale dialog is shown if the system asks for one;
        // otherwise the permission is requested directly with type as the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                onExternalStorageOK(which);
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                onExternalStorageCancel(dialog);
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Already have permission
            switch (type)
            {
                // Permission already held: type 1 maps to ringtone, 2 to notification and 3 to
                // alarm; any other value does nothing, and the pending state is cleared in every
                // case.
                case 1:
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Check if Write Settings permission has been granted
     * @return true if permission has been granted, false if not
     */
    private boolean canWriteSettings()
    {
        // The write-settings check only exists from Android M on; on earlier versions the
        // permission counts as granted.
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = android.provider.Settings.System.canWrite(this);
        }
        else
        {
            granted = true;
        }
        return granted;
    }

    /**
     * Check if device has telephony
     * @return true if device has a phone, false otherwise
     */
    private boolean hasTelephony()
    {
        // Defaults to true when the telephony service is not available; only PHONE_TYPE_NONE
        // counts as a device without a phone.
        boolean phone = true;
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                phone = false;
        }
        return phone;
    }

    /**
     * Get the display name of a ringtone type
     */
    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display string. Any other type throws
        // IllegalArgumentException, so callers must pass one of the three sound types.
        int resource;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * Ask the ringtone service to set the track at the given index as ringtone, notification or alarm sound
     */
    private void setSoundFromTrack(int index, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live source,
        // and telephony for ringtones. Each failure shows a long toast and stops. Only when all
        // pass is SetRingtoneService started with the item, the playlist folder and the type; its
        // outcome arrives through SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // isValidIndex guards getItem, so an out-of-range index yields a null item and the
                // could-not-get-item toast instead of a lookup.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    // Live sources are refused with a message that names the requested sound type.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones require telephony; notification and alarm sounds can still be
                    // set on a device without a phone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set ringtone/notification/alarm sound callback - called when audio track sound is set
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both the success and the error action are recognised here but cause no change to the
            // screen.
            String action = intent.getAction();
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * One Toast is created on first use and reused, so each new message updates the same toast;
     * null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        // If valid and non-empty string passed, show it in the shared toast
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Context menu items carry the row position as item id and the action as group id. Handled
     * groups return true, while unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int inx = item.getItemId();
        if (inx != -1)
        {
            Intent intent = null;

            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm follow the same chain: with write settings
                // already granted go straight to the storage step, otherwise ask for write
                // settings first. Types 1, 2 and 3 carry through to the final setSoundFromTrack.
                case RINGTONE_GROUP_ID:
                    // Set ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestExternalStoragePermission(1, inx);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, inx);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    // Set notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestExternalStoragePermission(2, inx);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, inx);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    // Set alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestExternalStoragePermission(3, inx);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, inx);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    // Share
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            // Share text comes from the row's item; if buildNowPlayingText returns
                            // nothing, the station name for sourceIndex is wrapped in listening_to
                            // instead.
                            AudioItem shareItem = playlist.getItem(inx);
                            // Share selected item
                            if (shareItem != null)
                            {
                                String shareMessage = buildNowPlayingText(shareItem);
                                if (shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, sourceIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                case TRACK_INFO_GROUP_ID:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(inx);
                        if (trackItem != null)
                        {
                            // The item is stored before the progress dialog is shown because
                            // onPrepareDialog reads pendingTrackItem to start the fetch.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case AUTOPLAY_GROUP_ID:
                    // Cache and autoplay audio
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(inx);
                        // Only downloadable items that are not live streams can be cached.
                        if (cacheItem != null &&
                                cacheItem.isDownloadable() && !cacheItem.source.isLive())
                        {
                            // Build intent to play service
                            int playIntentId = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = cacheItem.title;
                            Intent playIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", inx);
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                            {
                                playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio530980_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TITLE", title);
                            }
                            // Use the same manager as the audio service
                            Intent loadIntent = Audio530980_PlaylistManager.createLoadIntent(this,
                                    "Audio530980_playlist.json");
                            // The load request is also a PendingIntent. Each PendingIntent gets a
                            // fresh IdGenerator request code, so the play and load intents stay
                            // distinct instead of one replacing the other.
                            playIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, playIntentId,
                                            playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the service for this item
                                // with the same autoplay intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(cacheItem.uri,
                                            false, true, playPendingIntent);
                                }
                                else
                                {
                                    // Use temporary audio cache service to handle
                                    // download for this item
                                    intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI",
                                            cacheItem.uri);
                                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CACHE_GROUP_ID:
                    // Cache selected item, without subsequent auto play
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(inx);
                        if (cacheItem != null &&
                                cacheItem.isDownloadable() && !cacheItem.source.isLive())
                        {
                            // Same fallback as the autoplay case: without a bound cache service a
                            // DOWNLOAD intent with autoplay off starts it; otherwise download is
                            // called directly.
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(cacheItem.uri);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP_ID:
                    // User requested download for track be canceled
                    if (playlist != null && audioCacheService != null)
                    {
                        // Cancelling needs a bound cache service; without one the selection does
                        // nothing but is still reported as handled.
                        AudioItem cacheItem = playlist.getItem(inx);
                        if (cacheItem != null)
                        {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case PLAY_AUDIO_GROUP_ID:
                case PLAY_VIDEO_GROUP_ID:
                    playTrackAt(inx);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case CACHE_PAUSE_GROUP_ID:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds. startIndex is zeroed and auto-resume turned off before
                    // the intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(inx))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CACHE_STOP_GROUP_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(inx))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case REWIND_GROUP_ID:
                    // Reset the playback position of the selected track
                    if (audioService != null && playlist != null)
                    {
                        // For the service's current track the service seeks to 0 and the cache
                        // entry's index is reset; for any other track only the cache entry is
                        // reset. Rows redraw only if something changed.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(inx))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setEntryIndex(playlist.uriAt(inx), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setEntryIndex(playlist.uriAt(inx), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CLEAR_CACHE_GROUP_ID:
                    // Remove downloaded file, keeping cache entry
                    if (playlist != null)
                    {
                        // The downloaded file is removed while its cache entry stays; without a
                        // bound cache service a DELETE intent starts it for this single item.
                        AudioItem cacheItem = playlist.getItem(inx);
                        if (cacheItem != null)
                        {
                            // Delete cached track associated with selected item
                            if (audioCacheService == null)
                            {
                                // Use temporary audio cache service to handle
                                // delete for this item
                                intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCache(cacheItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Audio service receiver. Needed to receive intents broadcast by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback of another playlist never changes these controls.
            if (isCurrentPlaylistPlaying())
            {
                if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.STATE");
                    intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the state extra is missing or not a PlaybackState name, so
                    // the service must send one of those names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows pause and resets the position for the new track; Stopped
                        // clears the position, shows play and blanks the title unless it already
                        // reads no_track; Playing refreshes the whole player; Paused shows play
                        // and starts the time blinking.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            // seekBar may have been cleared in onStop, so it is looked up again
                            // before use.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        }
                        case Playing:
                        {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so each row reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra, 0 when absent, drives both the seek bar and the current
                    // time label.
                    if (seekBar != null)
                    {
                        final int pos = intent.getIntExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. When the service is stopped and the title shows
                    // something other than no_track, the text is blanked instead, matching the
                    // Stopped case.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR".equals(action))
                {
                    // Set error message in the display
                    String message = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.ERROR_MESSAGE");
                    // The error message replaces the title only when the broadcast carries one.
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Audio cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * PlaylistManager receiver. Needed to receive notifications from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service only gets the new playlist if it has none or already plays this one
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist
                Playlist loadedPlaylist = Audio530980_PlaylistManager.getCurrentPlaylist();

                // On a successful load the new playlist takes over: the stored repeat and shuffle
                // modes are applied, the service is synced, the adapter and icons refresh, and the
                // playlist is saved back through the manager.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService();
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // playlistPlaying was computed against the previous playlist before the
                    // replacement; when true the service is handed the new object and restarts
                    // from index 0.
                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi does not start the blinking, so a paused playback of this
                    // playlist restarts it here.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist not loaded from local storage, so expand it now
                expandPlaylist();
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover as after a load but without saving, since expandPlaylist already
                // asks the manager to save after expanding. The refresh animation stops afterwards
                // whether or not a playlist arrived.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist
                Playlist loadedPlaylist = Audio530980_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService();
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshing();
            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation. A missing
                // status is ignored; a status that is not a PlaylistStatus name makes valueOf
                // throw.
                String statusStr = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }

                }
            }
        }

        /**
         * Hands the local playlist to the service. If the service holds a list that does not
         * match, a different list leaves the service alone, while the same list first has its
         * current track located in the local copy.
         */
        private void syncPlaylistToService()
        {
            // Replace the service's playlist with the updated local one
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.reset();
                    if (!servicePlaylist.matches(playlist))
                    {
                        // A different playlist is playing, leave the service alone
                        if (!servicePlaylist.isSamePlaylist(playlist))
                            return;

                        // Same playlist except for state and track index:
                        // carry the current index over before replacing it
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is used only if it points at the service's current
                        // item; otherwise that item is searched with indexOf and then by uri. For
                        // example, a service index of -1 with the current item's uri at position 5
                        // locally gives index 5.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                index = playlist.indexOf(item);
                                if (index == -1)
                                    index = playlist.indexOfUri(item.uri);
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                        // Only a valid index is applied, so -1 leaves the local current index
                        // unchanged.
                        if (playlist.isValidIndex(index))
                            playlist.setCurrentIndex(index);
                    }
                    // Update playback state in local playlist
                    playlist.playbackState = audioService.getPlaybackState();
                }
                // Also reached when the service has no playlist at all; the service then receives
                // the local one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    /* ******************************************************************************** */
    /* ********************************* UI Helpers *********************************** */
    /* ******************************************************************************** */
    private void applyThemeColors(int themeColor)
    {
        // The value passed from onCreate means the accent comes from the toolbar theme's primary
        // text color; if the theme attribute is missing the default accent stays. Any other value
        // is used directly as the accent.
        if (themeColor == 0xffffffff)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, resId));
                ACCENT_COLOR = themeColor;
            }
        }
        else
        {
            ACCENT_COLOR = themeColor;
        }
        // ICON_COLOR starts equal to the accent and becomes the theme's secondary text color, with
        // the accent as fallback, when the toolbar theme attribute exists.
        ICON_COLOR = ACCENT_COLOR;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            ICON_COLOR = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, resId), ACCENT_COLOR);
        }

        // Each control is tinted only if it exists in the inflated controls layout.
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null)
            playIndicator.setColorFilter(ACCENT_COLOR, PorterDuff.Mode.SRC_IN);

        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null)
            pauseIndicator.setColorFilter(ACCENT_COLOR, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(ACCENT_COLOR);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(ACCENT_COLOR);

        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(ACCENT_COLOR, PorterDuff.Mode.SRC_IN);

        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(ACCENT_COLOR, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(ACCENT_COLOR);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        // A background of -1 leaves the controls bar color unchanged, while the foreground colors
        // are still applied.
        if (background != -1)
        {
            TOOLBAR_COLOR = background;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(TOOLBAR_COLOR);
        }
        applyThemeColors(foreground);
    }

    private void updatePlayerUi()
    {
        // If a service is bound and playing this playlist, update all player controls,
        // otherwise disable the player controls
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // Without a loaded track the seek bar stays enabled at 0 and the time labels and
                // title are left as they are.
                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, so positions from getPosition map
                    // directly onto the seek bar.
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when it holds nothing useful yet, so error or
                    // status text already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // -1 means the position is unknown and is shown as 0:00; the same rule applies
                    // to the duration below.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the progressUpdater chain, which keeps re-posting itself every
                        // second while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the service's; the current
                // time label follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without this playlist playing, everything resets: seek bar disabled at 0, both
                // labels 0:00, title no_track, blinking stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shuffle on only retints with the accent and keeps the current drawable; sequential, and any
     * other value, resets the drawable and uses the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(ACCENT_COLOR, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and
     * differ only in tint, accent versus icon color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(ACCENT_COLOR, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(ACCENT_COLOR, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause only when the caller reports playing and this playlist is the service's;
     * otherwise shows play. When both buttons exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean leftPlayingState)
    {
        boolean playing = leftPlayingState && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only when the time view exists, then forces it visible so stopping mid-blink never
     * leaves the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted on the seek bar, so it runs on the UI thread. It reschedules itself every 1000 ms
     * while the service reports playing and ends on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs in UI thread
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, because other methods compare it with
     * no_track and it is saved in the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * If the menu exists the refresh action view is expanded at once; otherwise progressPending
     * records the request and onCreateOptionsMenu starts it when the item appears.
     */
    private void startRefreshing()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Menu item not created yet, start once it is
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Also clears a pending start, so a later menu creation does not begin refreshing.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
     * row before any autoplay runs.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530980));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Handle autoplay intent or pending autoplay
        if (playlist != null && audioService != null)
        {
            // Autoplay fires only when the service is stopped, or paused on another playlist. A
            // track from the AutoPlayTrack extra takes precedence over autoPlayPending; when
            // neither is set the method returns without touching autoPlayPending.
            if (autoPlayTrack >= 0)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                    playTrackAt(autoPlayTrack);
                // The requested track is consumed even when playback did not start, so it is never
                // replayed by a later refresh.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                    playTrackAt(0);
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, then takes the item from the adapter; nothing is played if the
     * adapter has no item there or the service is not connected. The service then receives the
     * local playlist and a play intent carrying the index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // Start the service if not running and instruct it to play the specified track
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Title view is looked up again on the next update
            titleView = null;

            // If not bound, bind to the service
            if (!serviceBound)
            {
                // When not connected yet, the play intent is also used to bind; onServiceConnected
                // refreshes the UI once the connection arrives.
                bindRequested = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the resources and save it
     */
    private void expandPlaylist()
    {
        // Registers a playlist built from the expander's name, download policy, modes and owner
        // with the manager, then sends the resource array ids for files, titles, descriptions and
        // types. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent expandIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio530980_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio530980/playlist_2";
        pe.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerName = getClass().getName();
        Audio530980_PlaylistManager.setCurrentPlaylist(pe.build());

        expandIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530980_track_files);
        expandIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530980_track_titles);
        expandIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530980_track_descriptions);
        expandIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530980_track_types);
        expandIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                "Audio530980_playlist.json");
        expandIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives in
        // PlaylistManagerReceiver.
        startRefreshing();
    }

    /**
     * Start the playlist manager to load the saved playlist
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in
        // milliseconds, and onCreate passes 0 when restoring track info.
        Intent loadIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.action.LOAD", null,
                this, Audio530980_PlaylistManager.class);
        loadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                "Audio530980_playlist.json");
        loadIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /* ******************************************************************************** */
    /* **************** Callbacks implemented by current activity ********************* */
    /* ******************************************************************************** */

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
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static ParentChecker for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio530980_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from the write-settings screen, a granted permission continues to the
        // storage step with the stored type and index; otherwise the pending request is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    requestExternalStoragePermission(pendingPermissionType, pendingPermissionIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types used in requestExternalStoragePermission. An
        // empty grant array or a denial sets nothing. The pending request is cleared for every
        // code, including those passed to the base class.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public void onDestroy()
    {
        // The info fetch is cancelled and its pending item dropped, and audioService is cleared so
        // nothing later uses the service reference after destruction.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Clean up
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls bar, wires the listeners, restores dialog and refresh state, then
        // starts the playlist load, builds the playlist directly, or waits for the manager's
        // broadcast if it is already busy.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set Toolbar title
        setToolbarTitle(R.string.Audio530980_activity_title);

        // The stub is inflated with music_controls; setInflatedId with NO_ID lets the inflated
        // root keep the id from its own layout instead of taking a new one.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station index is resolved once, for share text fallbacks.
        if (sourceIndex == -1)
            sourceIndex = StationNames.getDefaultIndex(this);

        // True while the track info dialog is showing or being prepared
        boolean trackInfoActive;
        if (savedInstanceState != null)
        {
            // trackInfoActive becomes true if the dialog was showing or an info fetch was pending,
            // which forces a max age of 0 for the playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoActive = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restored title text is written straight to the view and statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoActive = false;
        }

        // Get autoPlay action for onServiceConnected
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra names a track index to start once both playlist and service
            // are ready; -1 means no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, the playlist source is chosen here;
        // otherwise the running job's broadcast will deliver the playlist.
        if (!Audio530980_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio530980_track_types, R.array.Audio530980_track_files);
            if (playlistExpandable)
            {
                // The refresh action is offered only for expandable playlists.
                refreshNeeded = true;
                // Allow a one day old saved playlist unless restoring the track info dialog
                startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else
            {
                // Playlist is not expandable, build it directly from the resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio530980/playlist_2";
                Playlist.PlaylistExpander expander = pe.withResources(this,
                        R.array.Audio530980_track_files,
                        R.array.Audio530980_track_titles,
                        R.array.Audio530980_track_descriptions,
                        R.array.Audio530980_track_types);
                expander.downloadPolicy = Playlist.DownloadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                // The playlist is built synchronously, so the adapter receives it immediately
                // without waiting for a broadcast.
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // Without saved state both flags are recomputed from the resources; with saved state
            // their restored values stand.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio530980_track_types, R.array.Audio530980_track_files);
            }
            // A running expansion resumes the refresh animation, deferred until the menu item
            // exists.
            if (Audio530980_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // The fixed value tells applyThemeColors to resolve the accent from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
     * playlist, which is shuffled on its own only when it does not match the local one. The icon
     * then updates, the enum name is stored and the optional toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service playlist too unless it contains the local one
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.matches(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(SHUFFLE_MODE_PREF, mode.name());
                // commit writes the preference synchronously before the toast is shown.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service is told through setRepeatMode while the local playlist field is set directly;
     * both happen before the icon and preference update, and the toast comes last.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; it returns null only if the preferences
     * object is unavailable.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are consulted
     * only when loadShuffleMode returns null. getRepeatMode follows the same order with OFF as
     * last resort.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Private preferences file named PREF_NAME, shared by the mode getters and setters.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    @Override
    public void onStart()
    {
        // Binds with a START intent unless a bind is already issued or established, registers the
        // three receivers once each, then refreshes the player UI. onStop undoes each step.
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind to player service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Binding completes asynchronously, so this may show the disabled state until
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds, unregisters the receivers, drops the cached views and stops the
        // refresh animation.
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio530980_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is also called for a bind that has not connected yet, since bindService
        // was already issued.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so lookups after a restart fetch the views again.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists, a manager status of EXPANDED triggers a new expansion, while
        // SAVED reloads the saved file accepting up to one day (86,400,000 ms) of age; other
        // statuses do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio530980_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Decides share placement and whether refresh exists. A refresh started before the menu
        // existed, recorded in progressPending, starts now that refreshMenuItem is known.
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareInOptions)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshing();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entry matching the stored mode is checked; a
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                int selected = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(selected);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int selected = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(selected);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // Handled items set result to true. Shuffle items return false after acting, so they also
        // reach the base class through the fallback at the end, as do repeat items when there is
        // no playlist.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before the playlist is replaced, so refreshAdapter
                // restores it after expansion.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.share:
            {
                // Share text prefers the service's now-playing text, excluding no_track, plus the
                // uri for remote items; then the local current item; and finally the station name
                // for sourceIndex.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, name);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, sourceIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Hand the playlist to the playlist manager to be saved
     */
    private void savePlaylist()
    {
        // The playlist travels through the manager's static current playlist rather than the
        // intent, and it is set before startService so it is in place when the SAVE request is
        // handled.
        Intent intent = new Intent("com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530980.PlaylistManager.action.SAVE", null,
                this, Audio530980_PlaylistManager.class);
        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.PlaylistManager.extra.FILENAME",
                "Audio530980_playlist.json");
        Audio530980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the row menu with the position as every item id and the action as group id, which
     * onContextItemSelected reads back. Track info appears only with a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony())
                    menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                if (notificationAllowed)
                    menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    menu.add(ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(SHARE_GROUP_ID, position, Menu.NONE,  R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so a tap with no adapter position does not play
        // anything.
        if (position >= 0)
        {
            playTrackAt(position);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * For the info dialog, copies the stored fields into the inflated view and hides each section
     * with empty text; for the progress dialog, starts the fetch that will fill those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text;
                View heading;
                View line;
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring trackInfoScrollY against the final content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Make sure we have a track to work on
            final AudioItem trackItem = pendingTrackItem;
            // A live item queries its stream only when hasNewHtml reports a new uri, otherwise the
            // dialog shows with empty metadata; file items read their tags from an asset or from
            // the uri.
            if (trackItem != null)
            {
                if (trackItem.source.isLive())
                {
                    // Only query the stream again if its information has changed
                    if (hasNewHtml(trackItem.uri))
                    {
                        // The Listener callback hands the stream metadata to showTrackInfo, which
                        // swaps the dialogs on the handler.
                        pendingTrackItem = trackItem;
                        Listener.Callback listener = new Listener.Callback()
                        {
                            @Override
                            public void onMetadata(ShoutcastMetadata metadata)
                            {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        Listener shoutcastTask = new Listener(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { trackItem.uri });
                    }
                    else
                    {
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    // The callback clears the fetch state at once, then on the handler replaces
                    // the progress dialog with the info dialog. The file's own title wins over the
                    // playlist title, and missing info gives empty artist, album and year.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo fileInfo)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String title = fileInfo != null ? fileInfo.title : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                        trackInfoArtist = fileInfo != null ? fileInfo.artist : "";
                                        trackInfoAlbum = fileInfo != null ? fileInfo.album : "";
                                        trackInfoYear = fileInfo != null ? fileInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    };
                    // Assets are opened through the asset manager by name, so they go through a
                    // descriptor-based task instead of the uri task.
                    if (trackItem.isAsset())
                    {
                        // Read the track information from the bundled asset
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetName = trackItem.uri;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder; folder music and uri a.mp3 give music/a.mp3.
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetName = audioFolder + "/" + assetName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still appears with the
                            // playlist's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Read the track information from the file or stream
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { trackItem.uri });
                    }
                }
            }
            else
            {
                // No item to inspect: the progress dialog is removed on the next handler turn.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
        }
    }

    /**
     * Whether the given stream address differs from the last one that was queried
     */
    private boolean hasNewHtml(String uri)
    {
        // True only for a non-null uri that differs from lastBad7Html.
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Fill the track information fields for the given item and show the track info dialog
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Fetch state is cleared at once. The dialog work is posted to the handler, created with
        // the activity, so the dialog calls run on that thread whichever thread the metadata
        // arrives on.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The shared empty instance counts as no metadata. A stream title goes below
                    // the item title after a blank line, and the status block lists online state,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + metadata.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no tag data, so artist, album and year are blank.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
    }

    /**
     * Managed dialogs created on first showDialog. The info dialog keeps its view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState; the progress dialog is indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Create the layout for this dialog
                final LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog builder adopts it as its
                // content view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Only an active task is cancelled and removed; cancelling the dialog
                        // itself dismisses it in either case.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The row position is saved on every pause, and retainingInstance is reset so only a
        // retain after this pause counts.
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll position is read live from the dialog only while it is showing; otherwise no
        // scroll value is written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first completely visible row, or 0 when none is completely visible, plus the
     * playlist's player state and current index in the activity's own preferences file.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(LIST_INDEX_PREF, firstVisible);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A missing entry scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    /**
     * Connection to the audio playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder whose serviceReference leads to the AudioService;
            // the cast fails otherwise.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the service already holds this same playlist with tracks, the activity adopts the
            // service's copy so both share one object. A missing or empty service playlist is
            // replaced by the local one, and a different non-empty one is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Assign current playlist to the empty service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Pending autoplay runs here because it needed the service; refreshAdapter
                // performs the same check when the playlist arrives after the connection.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Selects audio_cache.dat, then loads and merges this activity's cache file into it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio530980_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheItem = null;
        }
    };

    /**
     * True whenever the service is connected and holds the same playlist as this activity,
     * regardless of whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean result =  (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play always hands the local playlist to the service and plays its current index,
                // or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service while it holds this playlist; otherwise
                    // they only move the local current index and redraw the rows.
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent previousIntent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(previousIntent);
                    }
                    else if (playlist != null)
                    {
                        // If not current playlist playing, interact with local playlist
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        // If not current playlist playing, interact with local playlist
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast
                    // for the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    int msg;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = R.string.audio_shuffle_is_on;
                    }
                    else
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = R.string.audio_shuffle_is_off;
                    }
                    setShuffleMode(shuffleMode, getString(msg));
                    break;
                }
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int msg;
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            msg = R.string.repeating_current_song;
                            setRepeatMode(repeatMode, getString(msg));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            msg = R.string.repeating_all_songs;
                            setRepeatMode(repeatMode, getString(msg));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            msg = R.string.repeat_is_off;
                            setRepeatMode(repeatMode, getString(msg));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist tracks in line with the files present
     * and the current playback state
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * check.
         */
        Audio530980 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on a background thread, walking every playlist track to reconcile its cache
            // entry with the files and playback state. It returns whether any entry changed so
            // onPostExecute can redraw, and the loops stop early when cancelled.
            boolean updateNeeded = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean isOnWifi = NetworkState.isWifi();
                boolean mobileAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null)
                {
                    // When the service holds another playlist, current is the empty item, so no
                    // track here counts as current.
                    boolean isService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = isService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem item;
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem pldItem = owner.playlist.getItem(i);
                        if (pldItem != null)
                        {
                            String uri = pldItem.uri;
                            boolean isCurrent = pldItem.isSameTrack(current);
                            if (owner.audioCacheService.hasEntry(uri))
                            {
                                boolean hasFile = false;
                                item = owner.audioCacheService.getCacheItem(uri);
                                // A flagged entry keeps its flag only if on Wi-Fi with an existing
                                // file; an unflagged DOWNLOADED entry is flagged when its file
                                // exists and reset to NONE otherwise. hasFile also requires Wi-Fi,
                                // so off Wi-Fi flagged entries lose their flag.
                                if (item.flagged)
                                {
                                    hasFile = isOnWifi && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCachePath(item.fileName)).exists());

                                    // Persisted item without a usable file loses its keep flag
                                    if (!hasFile)
                                    {
                                        owner.audioCacheService.setEntryFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasFile = isOnWifi && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCachePath(item.fileName)).exists());

                                    // Downloaded item is kept if its file is usable, otherwise reset
                                    if (hasFile)
                                    {
                                        owner.audioCacheService.setEntryFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                // item.state is the value read before the updates above, so an
                                // entry just reset to NONE still follows its earlier state here.
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading when mobile downloads are
                                // allowed; a PLAYING or STREAMING entry that is not the service's
                                // current track is marked STOPPED.
                                if (mobileAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (pldItem.isDownloadable() && !pldItem.source.isLive())
                                        owner.audioCacheService.download(pldItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isService || !isCurrent))
                                {
                                    owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry unchanged.
                            if (isService && isCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                                    updateNeeded = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run and no playback states are
                    // touched.
                    CacheItem item;
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem pldItem = owner.playlist.getItem(i);
                        if (pldItem != null)
                        {
                            String uri = pldItem.uri;
                            if (owner.audioCacheService.hasEntry(uri))
                            {
                                boolean hasFile = false;
                                item = owner.audioCacheService.getCacheItem(uri);
                                if (item.flagged)
                                {
                                    hasFile = isOnWifi && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCachePath(item.fileName)).exists());

                                    // Persisted item without a usable file loses its keep flag
                                    if (!hasFile)
                                    {
                                        owner.audioCacheService.setEntryFlag(uri, false);
                                        updateNeeded = true;
                                    }

                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasFile = isOnWifi && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCachePath(item.fileName)).exists());

                                    // Downloaded item is kept if its file is usable, otherwise reset
                                    if (hasFile)
                                    {
                                        owner.audioCacheService.setEntryFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            return Boolean.valueOf(updateNeeded);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Rows redraw only when something changed and the task was not cancelled.
            Boolean updateNeeded = (Boolean) result;
            if (!isCancelled() && updateNeeded && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Context menu group ids
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Group ids of context menu actions, read back in onContextItemSelected; the item id of each
     * entry holds the row position.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int AUTOPLAY_GROUP_ID = 11;
    private static final int CACHE_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_AUDIO_GROUP_ID = 14;
    private static final int PLAY_VIDEO_GROUP_ID = 15;
    private static final int CACHE_PAUSE_GROUP_ID = 16;
    private static final int CACHE_STOP_GROUP_ID = 17;
    private static final int REWIND_GROUP_ID = 18;
    private static final int CLEAR_CACHE_GROUP_ID = 19;

    /**
     * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, kept apart from the 1 to 3 permission request
     * codes.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    // Keys of the activity state saved to and restored from the instance state bundle
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
}
