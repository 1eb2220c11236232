package ca.solreno.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Host part: each RFCOMM socket the app creates is a new one, as on a device. */
@Implements(BluetoothDevice.class)
public class ShadowObdLinkDevice extends ShadowBluetoothDevice {

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return Shadow.newInstanceOf(BluetoothSocket.class);
    }
}
