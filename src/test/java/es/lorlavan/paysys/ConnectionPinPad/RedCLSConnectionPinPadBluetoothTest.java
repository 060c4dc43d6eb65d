/*
 * Tests a Bluetooth pinpad link under Robolectric: connect() starts PinPadBluetooth under the
 * configured device name, opens the link and pumps the main looper until a connection callback
 * reports. One test sends a long 3000 message through a small buffer and checks the 3010 answer;
 * the other sends a 0020, which gets no answer, and checks that reading times out after the
 * configured 500.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;

import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PinPadBluetooth;

@RunWith(RobolectricTestRunner.class)
public class RedCLSConnectionPinPadBluetoothTest {

    private final RedCLSConfigurationPinPadData configuration = new RedCLSConfigurationPinPadData(0, "PINPAD-STANDIN") {
        @Override
        public int getTimeOutUser() {
            return 500;
        }
    };
    /**
     * Starts at 0 for each test, since JUnit makes a new instance per test method; it becomes 1
     * after conexionPinPadRealizada and -1 after pinPadNoEncontrado.
     */
    private int connected;

    @Test
    public void longMessagesGoInConfirmedBlocks() throws Exception {
        // Makes the 200-character payload longer than one buffer.
        configuration.setSizeBufferPinPad(64);
        // PUP 18x: the blocks of a 3000 end DLE ENQ
        configuration.setPupVersion(185);
        RedCLSConnectionPinPadBluetooth link = connect();
        link.sendMessage(RedCLSPupGenerationManager.MSG3000(configuration, "P".repeat(200)));
        assertEquals("<Pup><id>3010</id><datosActualizados>1</datosActualizados></Pup>",
                RedCLSPupProcessingManager.responseProcess(configuration, link.readStreamTimeOut()));
    }

    @Test
    public void aPadThatDoesNotAnswerTimesOut() throws Exception {
        RedCLSConnectionPinPadBluetooth link = connect();
        // 0020 ends an operation; the pad does not answer it
        link.sendMessage(RedCLSPupGenerationManager.MSG0020(configuration, 1, ""));
        long start = System.nanoTime();
        assertThrows(TimeoutException.class, link::readStreamTimeOut);
        // nanoTime is monotonic; the lower bound of 0.5 s checks that the configured wait was
        // honoured, not only that the exception came.
        assertTrue(System.nanoTime() - start >= 500_000_000L);
    }

    private RedCLSConnectionPinPadBluetooth connect() throws Exception {
        PinPadBluetooth.start("PINPAD-STANDIN");
        RedCLSConnectionPinPadBluetooth link = new RedCLSConnectionPinPadBluetooth(new RedCLSPinPadInterface() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void conexionPinPadRealizada() {
                connected = 1;
            }

            @Override
            public void pinPadNoEncontrado() {
                connected = -1;
            }

            @Override
            public String seleccionMonedaPagoDCC(RedCLSDccSelectionData result) {
                return null;
            }

            @Override
            public String selectionDeferPayment(RedCLSDeferPaymentData result) {
                return null;
            }
        }, configuration);
        link.connectWithDevice();
        // Connection completes asynchronously: each round runs pending main-looper tasks and
        // sleeps 10 ms, for at most 500 rounds (about 5 s), stopping once a callback changes
        // connected.
        for (int i = 0; i < 500 && connected == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the pad was not found (-1) or if neither callback ran in time (0).
        assertEquals(1, connected);
        return link;
    }
}
