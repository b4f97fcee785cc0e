package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The host's part: `mvn -q test -Dtest=StartApp [-Dopen=ScreenClass]` starts the launcher, or opens that
 * screen through its tile (serving the track data on localhost:8765), and writes
 * target/screenshots/<name>.png and <name>.txt (the views shown).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String open = System.getProperty("open", "");
        if (open.isEmpty()) {
            AppRunner.bindServicesFromManifest();
            record(AppRunner.launch(), "start");
            return;
        }
        // The screens' track data points at localhost:8765.
        LocalServer.start();
        try {
            record(AppRunner.openScreen(open).get(), open);
        } finally {
            LocalServer.stop();
        }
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
