package uk.co.dalnotra.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.reader.ReaderPrefs;
import stubs.MobapiStub;

/**
 * Shared by the job tests: the stubs/ server on a free loopback port with the app's endpoint setting pointed at it,
 * and a wait that keeps the main looper running while the app's background threads work.
 */
public final class TestSupport {
    private TestSupport() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a fresh stub server (state from the files in stubs/) and points the endpoint setting at it. */
    public static MobapiStub startServer() {
        MobapiStub server = MobapiStub.start(new File("stubs"), "127.0.0.1", 0);
        ReaderPrefs.setMobapiEndpoint(context(), server.mobapiUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
