/*
 * A link to the pin pad (Bluetooth, USB or Wi-Fi): opens it, sends framed PUP messages and hands
 * back the frames received.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.util.concurrent.TimeoutException;

public interface RedCLSConnectionPinPad {

    /** Drops the frames received and not read yet. */
    void cleanQueue();

    /** 0 when closed, -1 on failure. */
    int closeConnection();

    /** Opens the link and reports to conexionPinPadRealizada or pinPadNoEncontrado. */
    void connectWithDevice();

    RedCLSConfigurationPinPadData getConfigurationPinPad();

    boolean isDeviceConnected();

    boolean isUsbConnected();

    /** The next frame received, waiting at most the user timeout. */
    byte[] readStreamTimeOut() throws TimeoutException, RedCLSProcesoErroneoException;

    void sendMessage(byte[] message) throws RedCLSProcesoErroneoException;

    /** Sends a hex message (software download) in packets, each but the last confirmed. */
    void sendMessageFractionated(RedCLSConnectionPinPad connectionPinPad, String message, int sizeBuffer)
            throws RedCLSProcesoErroneoException;
}
