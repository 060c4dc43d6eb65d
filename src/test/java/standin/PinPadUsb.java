/*
 * The pin pad stand-in (stubs/standin/PinPadStandIn) on Robolectric's USB shadows, for tests: a CDC device on the
 * UsbManager, and the stand-in on each connection that claims its interface (test run with shadows = Connection).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public class PinPadUsb {

    /** Attaches a communications-class device with one interface of bulk IN and OUT endpoints, permission granted. */
    public static UsbDevice start() {
        UsbInterface datos = new UsbInterface(0, 0, "datos", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        datos.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuracion = new UsbConfiguration(1, "pinpad", 0x80, 50);
        configuracion.setInterfaces(new Parcelable[]{datos});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 4554, 1, UsbConstants.USB_CLASS_COMM, 0, 0,
                "STANDIN", "PINPAD-STANDIN", "1.0", new UsbConfiguration[]{configuracion}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Robolectric's connection sends every bulk transfer, IN ones too, to getOutgoingDataStream() and gives
     * writeIncomingData only to UsbRequests; here the link's bulk IN reads get what writeIncomingData brings.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {

        private final LinkedBlockingQueue<Byte> entrada = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            if (!super.claimInterface(intf, force)) {
                return false;
            }
            PinPadStandIn.serve(getOutgoingDataStream(), new OutputStream() {
                @Override
                public void write(int b) {
                    writeIncomingData(new byte[]{(byte) b});
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    writeIncomingData(Arrays.copyOfRange(b, off, off + len));
                }
            });
            return true;
        }

        @Override
        public void writeIncomingData(byte[] data) {
            for (byte b : data) {
                entrada.add(b);
            }
        }

        /** IN: the bytes come within timeout ms (up to length), or -1 when none. */
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            try {
                int n = 0;
                for (Byte b = entrada.poll(timeout, TimeUnit.MILLISECONDS); b != null; b = n < length ? entrada.poll() : null) {
                    buffer[n++] = b;
                }
                return n > 0 ? n : -1;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }
}
