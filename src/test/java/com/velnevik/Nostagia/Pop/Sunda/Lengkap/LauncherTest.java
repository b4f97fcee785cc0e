/*
 * Checks three parts of the launcher: the tile list opens the screen for the tapped tile,
 * ColumnGridLayoutManager sizes its column count to the RecyclerView's width, and the app's Glide
 * setup applies ARGB_8888 decoding. The qualifiers fix a 360dp-wide xhdpi screen, so layout widths
 * are predictable in pixels.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * 360dp at xhdpi (2 px per dp) gives a 720 px wide screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

    @Test
    public void listsElevenScreensAndOpensTheTappedOne() throws Exception {
        Activity launcher = AppRunner.launch();
        RecyclerView tiles = (RecyclerView) launcher.findViewById(R.id.tiles);
        // One tile for each of the app's eleven screens.
        assertEquals(11, tiles.getAdapter().getItemCount());
        // Tile 1 carries the title of the Audio530978 screen.
        TextView title = (TextView) tiles.getLayoutManager().findViewByPosition(1).findViewById(R.id.tile_title);
        assertEquals(launcher.getString(R.string.Audio530978_activity_title), title.getText().toString());

        tiles.getLayoutManager().findViewByPosition(1).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping that tile starts the activity named by the package plus ".Audio530978".
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".Audio530978", started.getComponent().getClassName());
    }

    @Test
    public void gridTakesTheColumnCountClosestToTheTargetWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // The same argument gives 2 columns at a width of 720 px and 4 at 1440 px, so doubling the
        // width doubles the count.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        RecyclerView view = new RecyclerView(context);
        // Set directly, so the manager measures this view without the view being attached to it.
        manager.recyclerViewRef = new WeakReference<>(view);
        // Laying the view out is enough to give it a width; height plays no part in the count.
        view.layout(0, 0, 720, 100);
        assertEquals(2, manager.computeSpanCount(2));
        view.layout(0, 0, 1440, 100);
        assertEquals(4, manager.computeSpanCount(2));
    }

    @Test
    public void glideModuleSetsTheDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached through reflection and setAccessible.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
