package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadUsb;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadWifi;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.Utils.TpvLibUtils;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import standin.PinPadBluetooth;
import standin.PinPadStandIn;
import standin.PinPadUsb;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RedCLSPinPadManagerLinksTest {

    /**
     * Both frames come from the library's own framing code, so reads are compared byte for byte
     * with what that code produces.
     */
    private final byte[] frame2011 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("20110008", false);
    private final byte[] frame2012 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("20120014ABCDEF", false);

    @Test
    public void initialisesThePadOverBluetooth() throws Exception {
        PinPadBluetooth.start("PINPAD-STANDIN");
        initialises(new RedCLSConfigurationPinPadData(0, "PINPAD-STANDIN"));
    }

    @Test
    public void initialisesThePadOverWifi() throws Exception {
        PinPadStandIn.startTcp(9999);
        RedCLSConfigurationPinPadData configuration = new RedCLSConfigurationPinPadData(2);
        configuration.setAddrDestination("localhost");
        configuration.setDestPort(9999);
        initialises(configuration);
    }

    /**
     * The shadow replaces the USB connection, so PinPadUsb serves the device's data.
     */
    @Test
    @Config(shadows = PinPadUsb.Connection.class)
    public void initialisesThePadOverUsb() throws Exception {
        PinPadUsb.start();
        initialises(new RedCLSConfigurationPinPadData(1, "PINPAD-STANDIN"));
    }

    @Test
    public void wifiKeepsWhatFollowsAFrameAndStopsWhenThePadCloses() throws Exception {
        PinPadCaller caller = new PinPadCaller();
        // Port 0 lets the system choose a free port. The server is bound to loopback with a
        // backlog of 1, since only the link connects.
        try (ServerSocket pad = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            RedCLSConfigurationPinPadData configuration = new RedCLSConfigurationPinPadData(2);
            configuration.setAddrDestination("localhost");
            configuration.setDestPort(pad.getLocalPort());
            RedCLSConnectionPinPadWifi link = new RedCLSConnectionPinPadWifi(caller, configuration);
            link.connectWithDevice();
            // accept blocks until the link's socket reaches this server.
            try (Socket s = pad.accept()) {
                awaitCallback(caller);
                // two frames in one read, the second one's last CRC byte in a later one
                OutputStream out = s.getOutputStream();
                // Both frames are written at once, minus the final byte. With lengths a and b,
                // that is a+b-1 bytes. The first read must return frame2011 and keep the rest, and
                // the second read can only end once the missing byte arrives.
                out.write(Arrays.copyOf(ArrayUtils.addAll(frame2011, frame2012), frame2011.length + frame2012.length - 1));
                // Only frame2011.length bytes are compared, so the check holds even if the
                // returned array is longer.
                assertArrayEquals(frame2011, Arrays.copyOf(link.readStreamTimeOut(), frame2011.length));
                out.write(frame2012[frame2012.length - 1]);
                assertArrayEquals(frame2012, Arrays.copyOf(link.readStreamTimeOut(), frame2012.length));
                // Clearing the flag lets the awaitCallback below wait for the callback sent when
                // the socket closes, not the earlier one.
                caller.connected = null;
            }
        }
        // the pad closes the link: the reader stops and says so
        awaitCallback(caller);
        // FALSE means pinPadNoEncontrado was called.
        assertEquals(Boolean.FALSE, caller.connected);
    }

    @Test
    @Config(shadows = PinPadUsb.Connection.class)
    public void usbKeepsWhatFollowsABlockAndTimesOut() throws Exception {
        // The connection field is static and outlives a test, so it is cleared so that this test
        // opens its own.
        RedCLSConnectionPinPadUsb.connection = null;
        PinPadUsb.start();
        PinPadCaller caller = new PinPadCaller();
        // A 500 ms wait keeps the final, empty read short.
        RedCLSConnectionPinPadUsb link = new RedCLSConnectionPinPadUsb(caller, new RedCLSConfigurationPinPadData(1, "PINPAD-STANDIN") {
            @Override
            public int getTimeOutUser() {
                return 500;
            }
        });
        link.connectWithDevice();
        // There is no polling here, because the callback is expected during connectWithDevice.
        assertEquals(Boolean.TRUE, caller.connected);
        // The shadow of the open connection lets the test push bytes as if the device had sent
        // them.
        PinPadUsb.Connection pad = Shadow.extract(RedCLSConnectionPinPadUsb.connection);
        pad.writeIncomingData(ArrayUtils.addAll(frame2011, frame2012));
        assertArrayEquals(frame2011, link.readStreamTimeOut());
        assertArrayEquals(frame2012, link.readStreamTimeOut());
        // After two frames the buffer is empty, so the third read waits 500 ms and throws.
        assertThrows(TimeoutException.class, link::readStreamTimeOut);
    }

    @Test
    @Config(shadows = PinPadUsb.Connection.class)
    public void usbConnectsOnTheAnswerToARepeatedPermissionRequest() throws Exception {
        RedCLSConnectionPinPadUsb.connection = null;
        UsbDevice device = PinPadUsb.start();
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Without the permission, the connect must ask for it and wait for the answer broadcast.
        shadowOf(usb).revokePermission(device, RuntimeEnvironment.getApplication().getPackageName());
        PinPadCaller caller = new PinPadCaller();
        new RedCLSConnectionPinPadUsb(caller, new RedCLSConfigurationPinPadData(1, "PINPAD-STANDIN")).connectWithDevice();
        // an answer without the permission asks again; the user grants it on the second
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("es.lorlavan.paysys.USB_PERMISSION")
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
            // Idling runs the receiver on the main looper before permission is granted, so the
            // first answer still lacks it.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(usb).addOrUpdateUsbDevice(device, true);
        }
        assertEquals(Boolean.TRUE, caller.connected);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, idling the main looper so that posted callbacks
     * run. On timeout it returns quietly and the caller's assertions fail.
     */
    private static void awaitCallback(PinPadCaller caller) throws InterruptedException {
        for (int i = 0; i < 100 && caller.connected == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aUsbDeviceDescriptionPassesItsCheck() throws Exception {
        // There is no assertion: the test passes as long as validate throws nothing for this
        // device description.
        TpvLibUtils.validate("UsbDevice[mName=/dev/bus/usb/001/002,mVendorId=4554,mProductId=1,mClass=2,mSubclass=0,mProtocol=0,"
                + "mManufacturerName=STANDIN,mProductName=PINPAD-STANDIN,mVersion=1.0,mSerialNumber=1,mConfigurations=[]", TpvLibUtils.PATTERN_DEVICE);
    }

    /**
     * Connects a manager with the given configuration to terminal 1 of merchant 999008881, then
     * initialises it.
     */
    private void initialises(RedCLSConfigurationPinPadData configuration) throws Exception {
        StandIn.start();
        PinPadCaller caller = new PinPadCaller();
        RedCLSPinPadManager manager = caller.connect(new RedCLSPinPadManager(caller, configuration, PinPadCaller.terminal("999008881", "1")));
        assertEquals(Boolean.TRUE, caller.connected);
        assertTrue(manager.isPinPadConnected());

        // 2000 out, the pad's 2010 back and relayed to the payment server stand-in, which accepts it (Accion 1)
        RedCLSInitPinPadResponse response = manager.inicializarPinPad();
        assertEquals(0, response.getStatus());
        assertTrue(response.toString(), response.toString().contains("fabricantePinPad='STANDIN'"));
        assertTrue(response.toString(), response.toString().contains("indiceClavePin=1,"));
        // The initialisation writes the buffer size and PUP version into the configuration object
        // it was given, so the test reads them there.
        assertEquals(1024, configuration.getSizeBufferPinPad());
        assertEquals(185, configuration.getPupVersion());
    }
}
