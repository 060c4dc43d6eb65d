package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.PinPadBluetooth;
import standin.PinPadStandIn;
import standin.PinPadUsb;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RedCLSPinPadManagerLinksTest {

    private static final String TERMINAL = "{\"fuc\":\"999008881\",\"terminal\":\"1\",\"tipo\":2,\"servicios\":[\"100101\"],\"moneda\":978,"
            + "\"firmaUnica\":\"1\",\"claveComercio\":\"sq7HjrUOBfKmC576ILgskD5srU870gJ7\",\"claveTerminal\":\"4D5A9F2C7E1B3A6D8C0F2E4A6B8D0C1E\"}";
    private int connected;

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

    @Test
    @Config(shadows = PinPadUsb.Connection.class)
    public void initialisesThePadOverUsb() throws Exception {
        PinPadUsb.start();
        initialises(new RedCLSConfigurationPinPadData(1, "PINPAD-STANDIN"));
    }

    private void initialises(RedCLSConfigurationPinPadData configuration) throws Exception {
        StandIn.start();
        RedCLSPinPadManager manager = new RedCLSPinPadManager(new RedCLSPinPadInterface() {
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
        }, configuration, new Gson().fromJson(TERMINAL, RedCLSTerminalData.class));
        manager.connectWithPinPad();
        for (int i = 0; i < 500 && connected == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, connected);
        assertTrue(manager.isPinPadConnected());

        // 2000 out, the pad's 2010 back and relayed to the payment server stand-in, which accepts it (Accion 1)
        RedCLSInitPinPadResponse response = manager.inicializarPinPad();
        assertEquals(0, response.getStatus());
        assertTrue(response.toString(), response.toString().contains("fabricantePinPad='STANDIN'"));
        assertEquals(1024, configuration.getSizeBufferPinPad());
        assertEquals(185, configuration.getPupVersion());
    }
}
