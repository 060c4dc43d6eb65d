package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PinPadBluetooth;
import standin.PinPadStandIn;
import standin.PinPadUsb;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RedCLSPinPadManagerLinksTest {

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
        PinPadCaller caller = new PinPadCaller();
        RedCLSPinPadManager manager = caller.connect(new RedCLSPinPadManager(caller, configuration, PinPadCaller.terminal("999008881", "1")));
        assertEquals(Boolean.TRUE, caller.connected);
        assertTrue(manager.isPinPadConnected());

        // 2000 out, the pad's 2010 back and relayed to the payment server stand-in, which accepts it (Accion 1)
        RedCLSInitPinPadResponse response = manager.inicializarPinPad();
        assertEquals(0, response.getStatus());
        assertTrue(response.toString(), response.toString().contains("fabricantePinPad='STANDIN'"));
        assertTrue(response.toString(), response.toString().contains("indiceClavePin=1,"));
        assertEquals(1024, configuration.getSizeBufferPinPad());
        assertEquals(185, configuration.getPupVersion());
    }
}
