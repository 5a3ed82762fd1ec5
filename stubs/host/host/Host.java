package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, where Android itself would act: it installs the
 * APK's native programs (stand-ins from stubs/bin), runs the services the app starts, and lets the
 * main thread work while waiting for an answer.
 */
public class Host {
    /** Puts libss-local.so in the app's native library dir, as Android installs the APK's libraries. */
    public static void installNatives(Application app) throws Exception {
        File lib = new File(app.getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        File out = new File(lib, "libss-local.so");
        Files.copy(new File("stubs/bin/libss-local.so").toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        out.setExecutable(true);
    }

    /** Runs the next service the app started, as Android would; null when none is waiting. */
    public static Service runNextService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                return Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().get();
            }
            return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until cond holds or timeoutMs passes; gives cond's last value. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
