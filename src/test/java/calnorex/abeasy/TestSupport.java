package calnorex.abeasy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import calnorex.abeasy.backend.BackendServer;

/** What the tests share: the backend stand-in and waiting for the app's callbacks. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in if it isn't running and puts its seed data back. */
    public static void startBackend() {
        BackendServer.ensureStarted();
        BackendServer.reset();
    }

    /** Runs the main looper for ms milliseconds: for answers that leave nothing to wait on. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until cond holds, for 10 s at the most. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
