/*
 * Test fixture: the caller's side of RedCLSPinPadManager (context, link callbacks, cardholder choices) over the
 * payment server stand-in and the pin pad stand-in, served on a port of this run's own for the Wi-Fi link.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import standin.PinPadStandIn;
import standin.StandIn;

class PinPadCaller implements RedCLSPinPadInterface {

    private static ServerSocket pinPad;

    volatile Boolean connected;
    /** Deferred-payment option the cardholder picks. */
    String deferOption = "3";
    /** Milliseconds the link waits for a pad reply; 0 keeps the configuration's (the cardholder's) wait. */
    int padTimeout;

    static RedCLSTerminalData terminal(String fuc, String number) {
        return new Gson().fromJson("{fuc:'" + fuc + "',terminal:'" + number + "',tipo:2,servicios:['100101','100102'],moneda:978,"
                + "firmaUnica:'1',claveComercio:'sq7HjrUOBfKmC576ILgskD5srU870gJ7',claveTerminal:'4D5A9F2C7E1B3A6D8C0F2E4A6B8D0C1E'}",
                RedCLSTerminalData.class);
    }

    RedCLSPinPadManager wifi(String number) throws Exception {
        return wifi("999008881", number);
    }

    /** A manager of the terminal over the Wi-Fi link to the pin pad stand-in, connected. */
    synchronized RedCLSPinPadManager wifi(String fuc, String number) throws Exception {
        StandIn.start();
        if (pinPad == null) {
            pinPad = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread accepting = new Thread(() -> {
                try {
                    while (true) {
                        Socket link = pinPad.accept();
                        PinPadStandIn.serve(new BufferedInputStream(link.getInputStream()), link.getOutputStream());
                    }
                } catch (IOException e) {
                    // test run over
                }
            });
            accepting.setDaemon(true);
            accepting.start();
        }
        RedCLSConfigurationPinPadData configuration = padTimeout == 0 ? new RedCLSConfigurationPinPadData(2)
                : new RedCLSConfigurationPinPadData(2) {
                    @Override
                    public int getTimeOutUser() {
                        return padTimeout;
                    }
                };
        configuration.setAddrDestination("localhost");
        configuration.setDestPort(pinPad.getLocalPort());
        return connect(new RedCLSPinPadManager(this, configuration, terminal(fuc, number)));
    }

    RedCLSPinPadManager connect(RedCLSPinPadManager manager) throws InterruptedException {
        connected = null;
        manager.connectWithPinPad();
        for (int i = 0; i < 100 && connected == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return manager;
    }

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void conexionPinPadRealizada() {
        connected = true;
    }

    @Override
    public void pinPadNoEncontrado() {
        connected = false;
    }

    @Override
    public String seleccionMonedaPagoDCC(RedCLSDccSelectionData result) {
        return result.getCurrencyChangeCode();
    }

    @Override
    public String selectionDeferPayment(RedCLSDeferPaymentData result) {
        return deferOption;
    }
}
