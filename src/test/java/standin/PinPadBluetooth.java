/*
 * The pin pad stand-in (stubs/standin/PinPadStandIn) on Robolectric's Bluetooth shadows, for tests and the launcher
 * (Robolectric is a test dependency, so this part cannot live in stubs/).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class PinPadBluetooth {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Inside a Robolectric test or run, before each connection of the link: a bonded device named name on an enabled
     * adapter, and the stand-in on the far ends of its RFCOMM socket. Robolectric hands every caller of
     * createRfcommSocketToServiceRecord one socket, kept until reset; a closed one cannot connect again.
     */
    public static BluetoothDevice start(String name) throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
        PinPadStandIn.serve(new WriterThreadsEnd(socket.getOutputStreamSink()), socket.getInputStreamFeeder());
        return device;
    }

    /**
     * The socket's output pipe: the link writes from several threads, and a pipe whose last writer thread ended
     * reports "Write end dead" / "Pipe broken" while empty; that is no end of stream, so the read waits on.
     */
    private static class WriterThreadsEnd extends FilterInputStream {

        WriterThreadsEnd(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            while (true) {
                try {
                    return super.read();
                } catch (IOException e) {
                    if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
                        throw e;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
