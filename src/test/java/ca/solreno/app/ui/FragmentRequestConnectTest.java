/*
 * Drives the Scan tab's adapter connection through the Host helpers. Three devices are paired with
 * a car from the description file, and the last-used adapter is stored in preferences. Connections
 * are held so the connecting status can be seen before they are released and the VIN and
 * year/make/model appear. A second test pairs an adapter with a null vehicle and expects the
 * not-connected status, an alert, and an enabled Connect button.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.widget.Spinner;
import android.widget.TextView;

import ca.solreno.app.R;
import ca.solreno.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.obdlink.Vehicle;

/** Connecting to the OBDLink adapter and identifying the vehicle, through the Scan tab. */
@RunWith(RobolectricTestRunner.class)
public class FragmentRequestConnectTest {

    private static String text(ActivityMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsToTheLastAdapterUsedAndIdentifiesTheVehicle() throws Exception {
        // Three paired devices, of which the spinner must list two; the "Headset" device is the
        // one expected to be left out.
        Host.pairAdapters(Vehicle.load("toyota"), "OBDLink LX", "Headset", "OBDLink MX");
        // LAST_DEVICE names the second adapter, so the spinner's selection has to come from this
        // preference rather than from list order. commit() writes it before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0).edit()
                .putString("LAST_DEVICE", "OBDLink MX").commit();
        // Holding connections lets the check below see the connecting status; releaseConnections
        // then lets the attempt finish.
        Host.holdConnections();
        ActivityMain activity = Host.openMainScreen();

        Spinner devices = activity.findViewById(R.id.device_spinner);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("OBDLink MX", ((BluetoothDevice) devices.getSelectedItem()).getName());
        Host.waitFor(() -> text(activity, R.id.tv_bt_device_status).equals(activity.getString(R.string.text_bluetooth_connecting)));
        Host.releaseConnections();
        // Waiting for the year/make/model covers the checks after it, which the test expects to be
        // filled by the time that text is set.
        Host.waitFor(() -> !text(activity, R.id.tv_year_make_model).isEmpty());
        assertEquals(activity.getString(R.string.text_bluetooth_connected), text(activity, R.id.tv_bt_device_status));
        assertEquals("5YFBURHEXHP714947", text(activity, R.id.tv_vin_frame_number));
        assertEquals("2017 Toyota Corolla", text(activity, R.id.tv_year_make_model));
    }

    @Test
    public void aConnectionThatFailsShowsNotConnected() throws Exception {
        // No car is given for the adapter, and the test expects the connection attempt to fail.
        Host.pairAdapters(null, "OBDLink MX");
        ActivityMain activity = Host.openMainScreen();

        Host.waitFor(() -> text(activity, R.id.tv_bt_device_status)
                .equals(activity.getString(R.string.text_bluetooth_not_connected)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Connect is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
    }
}
