/*
 * Parameterized Robolectric tests that run every test method once for each screen class name that
 * screens() lists. Each test first calls open(), which launches the screen through AppRunner and
 * stores the controller and activity; it then drives the screen through clicks, options and
 * context menus, dialogs and the notification. The expected rows come from the screen's own string
 * arrays, and rows(false) and shownTitles() are compared against them. Playback is checked on the
 * AudioService taken from AppRunner.SERVICES. The helpers idle the main looper after each action,
 * so posted work has run before the next assertion.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * One short test per job of a screen, driven through the screen as the launcher opens it (tile
 * tap), with the track data served on localhost:8765. Generic: it uses only what all screens share
 * (ids, menu, context groups, dialogs 2 and 3, R.array.&lt;Screen&gt;_track_*, the manager's status
 * file); a screen joins by adding its simple class name to {@link #screens()}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenTest {

    /**
     * Package prefix put in front of simple names to build the screen's component name, the
     * SetRingtoneService broadcast actions, the AudioService key and the manager's prefs file
     * name.
     */
    private static final String P = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.";

    /**
     * Each row holds one screen's simple class name. The runner builds one ScreenTest instance per
     * row and labels its runs with that name through "{0}".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio530974"},
                {"Audio530978"},
                {"Audio530980"},
                {"Audio530981"},
                {"Audio530983"},
                {"Audio530985"},
                {"Audio530987"},
                {"Audio530989"},
                {"Audio530990"},
                {"Audioplayer_1586834803_b22b080dc3"},
                {"Audioplayer_1616728145_543b2fa06a"},
        });
    }

    private final String screen;
    /**
     * Replaced by every open() and after each controller.recreate(); the helpers read these
     * fields, so they must point at the live activity.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    /**
     * Runs once before the first test of the class, so all parameter runs share one local server.
     */
    @BeforeClass
    public static void serve() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServing() {
        LocalServer.stop();
    }

    /**
     * Waits for the manager's persisted status to become "SAVED", then expects the shown titles to
     * match the expected rows and a "<screen>_playlist.json" file to exist in the app's files
     * directory.
     */
    @Test
    public void opensWithItsPlaylist() throws Exception {
        open();
        AppRunner.settleUntil(() -> status().equals("SAVED"));
        assertEquals(rows(false), shownTitles());
        assertEquals("SAVED", status());
        assertTrue(new File(app().getFilesDir(), screen + "_playlist.json").exists());
    }

    /**
     * Taps the second row and checks that it plays: its title is shown, pause replaces play, and
     * only that row shows the playing icon.
     */
    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        row(1).performClick();
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals(rows(false).get(1), text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_row_playing, image(row(1).findViewById(R.id.row_state)));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    /**
     * Walks play, pause, resume, next, previous, seek and stop in order; each step depends on the
     * state the one before it left.
     */
    @Test
    public void musicControlsDrivePlayback() throws Exception {
        open();
        click(R.id.play);
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals(rows(false).get(0), text(R.id.track_title));
        click(R.id.pause);
        waitFor(AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time should disappear at some sample; after resuming it must
        // stay visible.
        assertTrue(timeBlinks());
        click(R.id.play);
        waitFor(AudioService.PlaybackState.Playing);
        assertFalse(timeBlinks());
        click(R.id.next);
        waitFor(AudioService.PlaybackState.Playing);
        // After next, the playlist index moves from 0 to 1, and prev brings it back to 0.
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(rows(false).get(1), text(R.id.track_title));
        click(R.id.prev);
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the SeekBar listener directly with fromUser true, as a drag would. 15000 ms is
        // expected as "0:15"; the position check uses >= because playback may already have moved
        // on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        idle();
        assertTrue(service().getPosition() >= 15000);
        assertEquals("0:15", text(R.id.time_current));
        menu(R.id.stop);
        waitFor(AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleModesAreShownToldAndKept() throws Exception {
        open();
        // Sets single-repeat and shuffle on the first activity. The second open() below builds a
        // new one, and its assertions check that both modes carry over.
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, image(activity.findViewById(R.id.indicator_repeat)));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, image(activity.findViewById(R.id.indicator_repeat)));
        Menu menu = optionsMenu();
        // Prepares the menu by hand so the checked states come from the screen's current modes
        // rather than from the menu's defaults.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void goesToTheCurrentTrackAndRefreshesWithASpinner() throws Exception {
        open();
        // Nothing is playing yet, so going to the current track only shows the no-current-track
        // toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The item is taken before refreshing so its action view (the spinner) can be seen
        // expanding and then collapsing when the reload ends.
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppRunner.settleUntil(() -> !refresh.isActionViewExpanded());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows(false), shownTitles());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        open();
        // Group 6 of a row's context menu opens the track-info dialog; it is used here on the
        // first row whose type is "live".
        contextMenu(rows(true).indexOf("live"), 6);
        String status = activity.getString(R.string.metadata_current_listeners, 12, 9);
        AppRunner.settleUntil(() -> infoText(R.id.shoutcast_text).contains(status));
        assertTrue(infoText(R.id.shoutcast_text).contains(status));
        assertTrue(infoText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Opens the bundled intro asset to learn where it starts. The shadow retriever looks up
        // metadata by DataSource, so the tags must be registered under the same key the screen's
        // read will produce.
        String asset = screen + "/" + LocalServer.intro(screen).getParentFile().getName() + "/intro.mp3";
        AssetFileDescriptor fd = app().getAssets().openFd(asset);
        long offset = fd.getStartOffset();
        fd.close();
        // Maps any file descriptor to a key built from its start offset, so the descriptor the
        // screen opens later matches the DataSource registered here.
        DataSource.setFileDescriptorTransform((descriptor, start) -> "fd@" + start);
        DataSource tagged = DataSource.toDataSource("fd@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        contextMenu(rows(true).indexOf("asset"), 6);
        AppRunner.settleUntil(() -> infoText(R.id.artist_text).length() > 0);
        assertEquals("Tag artist", infoText(R.id.artist_text));
        assertEquals("Tag album", infoText(R.id.album_text));
        assertEquals("1999", infoText(R.id.year_text));
        // The expected description sits at the same index as the first "asset" entry in the
        // screen's _track_types array.
        int entry = Arrays.asList(array("_track_types")).indexOf("asset");
        assertEquals(array("_track_descriptions")[entry], infoText(R.id.description_text));
    }

    /**
     * Runs the ringtone flow through both permission steps: the write-settings dialog and system
     * screen first, then the storage request, and finally one RINGTONE_SET broadcast.
     */
    @Test
    public void setsARingtoneThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the screen's write-settings check fail, which forces it through the
        // request path.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // Registered before the menu action so that no result broadcast from SetRingtoneService is
        // missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // Group 1 of the context menu on the first "asset" row starts setting the ringtone.
        contextMenu(rows(true).indexOf("asset"), 1);
        // Write-settings first: the screen asks, then opens the system screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The mode is switched to allowed before the result is delivered, so the screen's check on
        // return finds permission granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then storage.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRunner.settleUntil(() -> !results.isEmpty());
        // List equality proves that exactly one broadcast arrived and that it was RINGTONE_SET,
        // not ERROR.
        assertEquals(Arrays.asList(P + "SetRingtoneService.RINGTONE_SET"), results);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        open();
        // Group 4 on row 1 shares that row, and its title must appear in the sent text. The share
        // menu item then shares the playing first track in the listening_to format.
        contextMenu(1, 4);
        assertTrue(sharedText().contains(rows(false).get(1)));
        click(R.id.play);
        waitFor(AudioService.PlaybackState.Playing);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, rows(false).get(0)), sharedText());
    }

    @Test
    public void notificationControlsPlaybackAndOpensTheScreen() throws Exception {
        open();
        click(R.id.play);
        waitFor(AudioService.PlaybackState.Playing);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken to be playback's. Its content intent must reopen
        // this same screen class.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(P + screen, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Fires the pause action, found by its title, as a tap in the notification shade would.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(activity.getString(R.string.audio_pause))) {
                action.actionIntent.send();
            }
        }
        waitFor(AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    @Config(qualifiers = "+land")
    public void recreationKeepsListPositionTrackAndInfoDialog() throws Exception {
        open();
        row(1).performClick();
        waitFor(AudioService.PlaybackState.Playing);
        contextMenu(rows(true).indexOf("live"), 6);
        AppRunner.settleUntil(() -> infoText(R.id.shoutcast_text).length() > 0);
        String info = infoText(R.id.title_text) + infoText(R.id.shoutcast_text);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling to the last item makes the first fully visible position greater than 0, so an
        // equal value after recreation shows it was restored rather than reset.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // recreate() builds a new Activity instance, so the field is refreshed before any helper
        // reads views.
        controller.recreate();
        activity = controller.get();
        AppRunner.settleUntil(() -> shownTitles().size() > 0);
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(rows(false).get(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Checks identity: the restored dialog must belong to the new activity, not to the
        // destroyed one.
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == activity);
        assertEquals(info, infoText(R.id.title_text) + infoText(R.id.shoutcast_text));
    }

    @Test
    public void stoppingBeforeTheServiceConnectsUnbindsIt() throws Exception {
        open();
        // Stops the screen once and records the number of bound connections. After a restart and a
        // stop, an equal count after idling shows the binding made on restart does not stay
        // behind.
        controller.pause().stop();
        int bound = shadowOf(app()).getBoundServiceConnections().size();
        controller.restart().stop();
        idle();
        assertEquals(bound, shadowOf(app()).getBoundServiceConnections().size());
    }

    @Test
    public void recreationWhileAnAssetsInfoIsReadEndsTheRead() throws Exception {
        open();
        // A no-op executor means the asset-info task never runs, so the progress dialog stays up
        // while recreation happens.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(rows(true).indexOf("asset"), 6);
        assertTrue(progressShows());
        // The executor is restored before recreate(), so work the new activity starts does run.
        ShadowPausedAsyncTask.reset();
        controller.recreate();
        activity = controller.get();
        AppRunner.settleUntil(() -> !progressShows());
        assertFalse(progressShows());
    }

    // Plumbing

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task already due on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen from the launcher and waits for its rows. */
    private void open() throws Exception {
        // Opens the screen as the launcher's tile does, then waits until the list shows as many
        // rows as rows(false) expects.
        controller = AppRunner.openScreen(screen);
        activity = controller.get();
        int count = rows(false).size();
        AppRunner.settleUntil(() -> shownTitles().size() == count);
    }

    private String[] array(String suffix) {
        // The array id differs per screen, so it is looked up by the name "<screen><suffix>".
        // getIdentifier returns 0 when no such array exists, and getStringArray then throws
        // Resources.NotFoundException.
        return app().getResources().getStringArray(
                app().getResources().getIdentifier(screen + suffix, "array", app().getPackageName()));
    }

    /** The rows the screen's data gives (a "playlist" entry stands for the served list): titles or types. */
    private List<String> rows(boolean types) {
        // The title and type arrays are read as parallel: the same index describes the same track.
        String[] titles = array("_track_titles");
        String[] kinds = array("_track_types");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Example: types [asset, playlist] and titles [A, P] with M3U_TITLES [X, Y] give
            // rows(false) = [A, X, Y] and rows(true) = [asset, file, file].
            if (kinds[i].equals("playlist")) {
                for (String title : LocalServer.M3U_TITLES) {
                    rows.add(types ? "file" : title);
                }
            } else {
                rows.add(types ? kinds[i] : titles[i]);
            }
        }
        return rows;
    }

    private List<String> shownTitles() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // The adapter is checked on every pass, so the result is an empty list until the screen
        // sets one.
        for (int i = 0; (list.getAdapter() != null) && (i < list.getAdapter().getItemCount()); i++) {
            titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    /** The manager's persisted status (prefs file P.&lt;Screen&gt;.PlaylistManager, key STATUS). */
    private String status() {
        // Returns "" while the key is absent, so waits for "SAVED" stay false until the manager
        // first writes its status.
        return app().getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "");
    }

    private View row(int position) {
        // Idles first so the list has laid out. The position must already be bound, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // Gives the drawable resource id the image was created from, so assertions can compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Whether the current time is hidden at some point over two blink periods. */
    private boolean timeBlinks() {
        // Four samples taken 500 ms apart span 2000 ms; a single hidden sample is enough to return
        // true.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static AudioService service() {
        // The running AudioService, looked up by its full class name in AppRunner's service map.
        return (AudioService) AppRunner.SERVICES.get(P + "AudioService");
    }

    private void waitFor(AudioService.PlaybackState state) throws Exception {
        AppRunner.settleUntil(() -> service().getPlaybackState() == state);
        // Asserting after the wait makes a timed-out wait report the actual state. The idle that
        // follows lets UI updates posted by the state change run.
        assertEquals(state, service().getPlaybackState());
        idle();
    }

    /** The options menu in the action bar, as the user opens it. */
    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private void menu(int id) {
        // Runs the item's action as a tap would, then idles so its effects are visible.
        optionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-press menu of a row: chooses the item of that group (the item id is the row). */
    private void contextMenu(int position, int group) {
        // Builds the context menu the row would show on a long press, and selects each item in the
        // given group. Each such item's id must equal the row's adapter position.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertEquals(position, menu.getItem(i).getItemId());
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        idle();
    }

    /** A text of the track-info dialog (dialog 2); "" while it is not shown. */
    private String infoText(int id) {
        // Returns "" when no dialog is shown or the view is missing, so settleUntil conditions
        // stay false instead of throwing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = (dialog != null) && dialog.isShowing() ? dialog.findViewById(id) : null;
        return (view != null) ? ((TextView) view).getText().toString() : "";
    }

    private static boolean progressShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only while the newest dialog is a ProgressDialog that is showing.
        return (dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    private String sharedText() {
        // Takes the next started activity off the shadow's queue, so each call reads a new share.
        // A chooser is unwrapped to reach the ACTION_SEND intent inside it.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
