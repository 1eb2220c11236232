package ca.solreno.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ca.solreno.app.dagger.NetworkModule;

import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * The host's part of the start and the tests: the stand-in server that the app is pointed at, and
 * waiting while the app's background work runs.
 */
public final class Host {

    private static StandInServer sServer;

    /** Starts the stand-in server once; call it before the app starts (e.g. in @BeforeClass). */
    public static synchronized StandInServer server() {
        if (sServer == null) {
            sServer = StandInServer.start(0);
            System.setProperty(NetworkModule.API_ROOT_PROPERTY, sServer.root());
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
