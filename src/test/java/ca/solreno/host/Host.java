package ca.solreno.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;

import ca.solreno.app.R;
import ca.solreno.app.dagger.NetworkModule;
import ca.solreno.app.ui.ActivityMain;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.obdlink.ObdLinkAdapter;
import stubs.obdlink.Vehicle;
import stubs.server.StandInServer;

/**
 * The host's part of the start and the tests: the stand-in server that the app is pointed at, the
 * phone's Bluetooth with its bonded OBDLink adapters and the car they are plugged into, and waiting
 * while the app's background work runs.
 */
public final class Host {

    public static final String DEMO_EMAIL = "demo@solreno.test";
    public static final String DEMO_PASSWORD = "Solreno-demo-1";

    private static StandInServer sServer;
    private static Vehicle sVehicle;
    private static ObdLinkAdapter sAdapter;
    private static CountDownLatch sConnecting = new CountDownLatch(0);

    /** Starts the stand-in server once; call it before the app starts (e.g. in @BeforeClass). */
    public static synchronized StandInServer server() {
        if (sServer == null) {
            // As on a phone: Retrofit then calls back on the main thread.
            System.setProperty("java.vm.name", "Dalvik");
            sServer = StandInServer.start(0);
            System.setProperty(NetworkModule.API_ROOT_PROPERTY, sServer.root());
        }
        return sServer;
    }

    /**
     * Logs in with the demo account through the login screen, as a user would (or lets the app log
     * in with the saved credentials), and opens the main screen that the login starts.
     */
    public static ActivityMain openMainScreen() throws Exception {
        return openMainScreen(DEMO_EMAIL, DEMO_PASSWORD);
    }

    public static ActivityMain openMainScreen(String email, String password) throws Exception {
        return Robolectric.buildActivity(ActivityMain.class, logIn(email, password)).setup().get();
    }

    /** Logs in as openMainScreen does and gives the intent of the main screen that the login starts. */
    public static Intent logIn(String email, String password) throws Exception {
        server();
        android.app.Activity login = StartApp.launch();
        // Unless the app logs in by itself with the saved credentials.
        if (login.findViewById(R.id.fl_login).isEnabled()) {
            ((EditText) login.findViewById(R.id.email)).setText(email);
            ((EditText) login.findViewById(R.id.password)).setText(password);
            login.findViewById(R.id.fl_login).performClick();
        }
        Intent[] main = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(ActivityMain.class.getName())) {
                main[0] = next;
            }
            return main[0] != null;
        });
        return main[0];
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

    /**
     * Grants the Bluetooth permissions, turns Bluetooth on and bonds devices with these names; the
     * adapters are plugged into the given car (null: no car answers, so connecting fails).
     */
    public static void pairAdapters(Vehicle vehicle, String... names) {
        releaseConnections();
        sVehicle = vehicle;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:04:3E:00:00:%02X", i + 1));
            shadowOf(device).setName(names[i]);
            bonded.add(device);
        }
        shadowOf(bluetooth).setBondedDevices(bonded);
    }

    /**
     * Puts the phone at this place: Play services' location gives the fix, and the Geocoder turns
     * it into an address with these lines.
     */
    public static void setLocation(double latitude, double longitude, String... addressLines) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        ShadowLocationServices.sFix = fix;
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        for (int i = 0; i < addressLines.length; i++) {
            address.setAddressLine(i, addressLines[i]);
        }
        ShadowPlacesGeocoder.sPlaces.add(address);
    }

    /** How many location update requests the app has made and not removed. */
    public static int locationUpdatesRequested() {
        return ShadowLocationServices.updatesRequested();
    }

    /** The adapter that the app's socket is connected to now. */
    public static ObdLinkAdapter adapter() {
        return sAdapter;
    }

    /** Connections wait, as a slow Bluetooth link does, until releaseConnections(). */
    public static void holdConnections() {
        sConnecting = new CountDownLatch(1);
    }

    public static void releaseConnections() {
        sConnecting.countDown();
    }

    static ObdLinkAdapter plugIn() throws IOException {
        try {
            sConnecting.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (sVehicle == null) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        sAdapter = new ObdLinkAdapter(sVehicle);
        return sAdapter;
    }
}
