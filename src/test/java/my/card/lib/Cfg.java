package my.card.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import my.card.lib.app.GlobalVariable;
import my.card.lib.common.ConfigManager;

/** Gives the app a config through ConfigManager's own loading, from a file: URL. */
public class Cfg {
    public static void Load(GlobalVariable gv, String... lines) throws Exception {
        File f = File.createTempFile("config", ".txt");
        // The file is removed when the JVM exits.
        f.deleteOnExit();
        Files.writeString(f.toPath(), String.join("\n", lines));
        gv.mConfigManager = new ConfigManager(gv, f.toURI().toString());
        gv.mConfigManager.Load(null);
        // Loading may finish on another thread, so this polls instead of asserting at once.
        WaitFor(() -> gv.mConfigManager.isConfigLoadSuccess());
    }

    /** Runs the main looper until the condition holds (work done on other threads included). */
    public static void WaitFor(java.util.function.BooleanSupplier done) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s of real time. Each round also runs due
        // main-thread work that completion may wait for.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
