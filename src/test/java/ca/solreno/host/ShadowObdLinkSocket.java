package ca.solreno.host;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.obdlink.ObdLinkAdapter;

/**
 * Host part: the RFCOMM socket that the app connects is wired to the stand-in OBDLink adapter
 * plugged into the car that Host names; with no car the connection fails.
 */
@Implements(BluetoothSocket.class)
public class ShadowObdLinkSocket extends ShadowBluetoothSocket {

    private ObdLinkAdapter adapter;

    @Implementation
    @Override
    protected void connect() throws IOException {
        adapter = Host.plugIn();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return adapter != null && !adapter.isClosed();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return adapter.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return adapter.getOutputStream();
    }

    @Implementation
    @Override
    protected void close() {
        if (adapter != null) {
            adapter.close();
        }
    }
}
