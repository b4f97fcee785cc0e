package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The host's part: `mvn -q test -Dtest=StartApp [-Dopen=ScreenClass]` starts the launcher, and then the
 * screen whose tile is tapped, writing target/screenshots/<name>.png and <name>.txt (the views shown).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner.bindServicesFromManifest();
        Activity launcher = AppRunner.launch();
        record(launcher, "start");
        String open = System.getProperty("open", "");
        if (open.isEmpty()) {
            return;
        }
        RecyclerView tiles = (RecyclerView) launcher.findViewById(R.id.tiles);
        String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].endsWith("." + open)) {
                tiles.scrollToPosition(i);
                AppRunner.screenshot(launcher, "start");
                View tile = tiles.getLayoutManager().findViewByPosition(i);
                tile.performClick();
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                record(AppRunner.start(intent), open);
                return;
            }
        }
        throw new IllegalArgumentException("no tile for " + open);
    }

    private static void record(Activity activity, String name) throws Exception {
        AppRunner.settle();
        File png = AppRunner.screenshot(activity, name);
        String text = AppRunner.dump(activity.getWindow().getDecorView());
        File txt = new File(png.getParentFile(), name + ".txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(text);
        System.out.println("wrote " + png + " and " + txt);
    }
}
