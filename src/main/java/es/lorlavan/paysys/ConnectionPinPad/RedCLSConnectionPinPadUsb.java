/*
 * Opens and drives a USB link to a pinpad. Devices with vendor ID 12216 or 3238 use a USB serial
 * port; all others use raw bulk transfers on a claimed interface. connectWithDevice picks a
 * device, requests permission through permissionReceiver when needed, and ends by calling
 * conexionPinPadRealizada or pinPadNoEncontrado on pinPadInterface. The static connection, the
 * endpoints found by openDeviceInterface and the lazily opened serialPort are shared by
 * sendMessage and readStreamTimeOut, so a connection must be open before either runs. sendMessage
 * splits long messages into blocks and waits for a confirmation after each one but the last, while
 * detachReceiver closes the connection when the device is removed.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ArrayUtils;

/*
 * Clase encargada de realizar las la conexión usb
 */
public class RedCLSConnectionPinPadUsb implements RedCLSConnectionPinPad {

    /**
     * Supplies the device name, the block size limit and the timeout used for every read and
     * write.
     */
    private final RedCLSConfigurationPinPadData configuration;
    final RedCLSPinPadInterface pinPadInterface;
    /**
     * Static, so the one open connection is shared by every instance of this class. Null means
     * closed, and isDeviceConnected also checks its file descriptor.
     */
    public static UsbDeviceConnection connection;
    /**
     * Bulk endpoints of the claimed interface, set by openDeviceInterface and used only on the
     * bulk-transfer path.
     */
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    BroadcastReceiver permissionReceiver = null;
    BroadcastReceiver detachReceiver = null;
    /**
     * Device chosen by the last connectWithDevice call. Its vendor ID decides whether reads and
     * writes go through serialPort or through bulk transfers, so it must be set before sendMessage
     * or readStreamTimeOut run.
     */
    private UsbDevice usbDevice;
    /**
     * Opened either in connectWithDevice or on first write by initSerialPort, then reused. It is
     * used only for vendor IDs 12216 and 3238.
     */
    private UsbSerialPort serialPort;
    /**
     * Bytes read after the last block that readStreamTimeOut returned, the start of the next one.
     */
    private byte[] resto = new byte[0];

    /**
     * Interfaz de comunicación con el módulo para ejecutar operaciones contra los pinpad.
     *
     * @param pinPadInterface
     * @param conf
     */
    public RedCLSConnectionPinPadUsb(RedCLSPinPadInterface pinPadInterface, RedCLSConfigurationPinPadData conf) {
        // Only stores collaborators and builds the two receivers; nothing is registered or opened
        // until connectWithDevice runs.
        this.pinPadInterface = pinPadInterface;
        configuration = conf;
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires after the user answers the request sent by requestUsbPermission. The
                // granted flag in the intent is not read: if already connected it reports success,
                // otherwise it runs connectWithDevice again, which asks for permission again if
                // none was given.
                if ("es.lorlavan.paysys.USB_PERMISSION".equals(intent.getAction())) {
                    synchronized (this) {
                        // Unregisters itself first so each permission request is handled once;
                        // requestUsbPermission, run again by connectWithDevice below when the
                        // permission is still missing, registers it for the next answer.
                        pinPadInterface.getContext().unregisterReceiver(permissionReceiver);
                        Log.d("mPOSLOG_permissionUsbReceiver", "Permiso autorizado para la comunicación USB");
                        Log.d("mPOSLOG_permissionUsbReceiver", "Permiso autorizado para la comunicación USB");
                        boolean connected = isDeviceConnected();
                        if (connected) {
                            Log.d("mPOSLOG_isDeviceConnected()", "conexion pinpad realizada");
                            pinPadInterface.conexionPinPadRealizada();
                        } else {
                            Log.d("mPOSLOG_isDeviceConnected()", "pinpadNoEncontrado");
                            connectWithDevice();
                        }
                    }
                }
            }
        };

        //Instrucciones a ejecutar cuando el dispositivo se desconecta.
        detachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                try {
                    // Checks the device's text form against the expected UsbDevice field layout. A
                    // mismatch, or a null device, only logs a warning and handling continues.
                    TpvLibUtils.validate(usbDevice.toString(), TpvLibUtils.PATTERN_DEVICE);
                } catch (Exception e) {
                    Log.w("RedCLSConnectionPinPadUsb", "No se ha podido " +
                            "validar el " +
                            "dispositivo");
                }

                //Miramos que estamos escuchando un evento de comunicacion.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    synchronized (this) {
                        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                            Log.i("RedCLSConnectionPinPadUsb", "Device disconnected");
                            closeConnection();
                            pinPadInterface.getContext().unregisterReceiver(detachReceiver);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void cleanQueue() {
        Log.d("CreanQueue", "cleanqueue");
    }

    @Override
    public int closeConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
            try {
                pinPadInterface.getContext().unregisterReceiver(permissionReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered (it unregisters itself once answered): the close still succeeded.
            }
            return 0;
        }

        return -1;
    }

    @Override
    public void connectWithDevice() {
        try {

            // The outcome is reported through callbacks rather than a return value. It is
            // conexionPinPadRealizada on success, or pinPadNoEncontrado for no device, an
            // unsupported class, or an open or driver error. When permission is missing, the
            // outcome arrives later through permissionReceiver.
            UsbManager usbManager = (UsbManager) pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Log.d("mPOSLOG_connectWithDevice", "num dispositivos disponibles: " + deviceList.size());

            if (deviceList.size() >= 1) {
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                // Reset so that a previous device is not kept. If no device matches, the loop
                // leaves the last one listed in usbDevice.
                this.usbDevice = null;
                while (deviceIterator.hasNext()) {
                    this.usbDevice = deviceIterator.next();

                    // A device matches if its class is communications, or if it reports class 0
                    // (per-interface) with one of the listed vendor IDs; the first match ends the
                    // search.
                    if (this.usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM ||
                            (this.usbDevice.getDeviceClass() == 0 && this.usbDevice.getVendorId()==4554) ||
                            (this.usbDevice.getDeviceClass() == 0 && this.usbDevice.getVendorId()==12216) ||
                            (this.usbDevice.getDeviceClass() == 0 && this.usbDevice.getVendorId()==3238)) {
                        Log.d("mPOSLOG_dispositivoCfwriteToFileonnect", getDeviceName() + " - " + this.usbDevice.getDeviceClass());
                        break;
                    }
                }

                // Permission is checked on whichever device the loop ended on, even one that did
                // not match.
                if (!usbManager.hasPermission(this.usbDevice)) {
                    requestUsbPermission(usbManager, this.usbDevice);
                } else {
                    // Communications-class devices are opened directly; class-0 devices are opened
                    // once for each communications interface they expose.
                    if (this.usbDevice != null && this.usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                        connectWithUsbDevice(usbManager, this.usbDevice);
                    } else if (this.usbDevice != null && this.usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {

                        for (int i = 0; i < this.usbDevice.getInterfaceCount(); i++) {
                            // Check if the interface is a communication type
                            if(this.usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                                connectWithUsbDevice(usbManager, this.usbDevice);
                                // For these two vendor IDs, the same connection is also wrapped by
                                // the first port of the first serial driver found, set to 115200
                                // baud, 8 data bits, 1 stop bit and no parity. readStreamTimeOut
                                // and sendMessage then use serialPort instead of bulk transfers.
                                if (this.usbDevice.getVendorId()==12216 || this.usbDevice.getVendorId()==3238){
                                    List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                                    serialPort = drivers.get(0).getPorts().get(0); // First port of the first driver found
                                    serialPort.open(connection);
                                    serialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                                }
                            }
                        }
                    } else {
                        Logger.writeToFile("error: " + this.usbDevice.getDeviceId() + " : pinPadNoEncontrado");
                        pinPadInterface.pinPadNoEncontrado();
                    }

                }
            } else {
                Log.d("mPOSLOG_pinpadNoEncontrado", "No PinPad detected for connection");
                Logger.writeToFile("No PinPad detected for connection");
                pinPadInterface.pinPadNoEncontrado();
            }
        } catch (NoClassDefFoundError | IOException e) {
            Log.d("mPOSLOG_CannotConnectUSB", "error connecting USB");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Logger.writeToFile("Exception connecting USB: " + sw);
            pinPadInterface.pinPadNoEncontrado();
        }
    }

    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return configuration;
    }

    @Override
    public boolean isDeviceConnected() {
        // getFileDescriptor returns -1 for a connection that is not open, so a non-null but closed
        // connection counts as disconnected.
        if (connection != null && connection.getFileDescriptor() != -1) {
            return true;
        }
        return false;
    }

    /**
     * Blocks on readStreamTimeOut for the next block and asks RedCLSPupProcessingManager whether
     * it is a confirmation.
     */
    private boolean readConfirmation() throws TimeoutException, RedCLSProcesoErroneoException {
        byte[] messageReceived = readStreamTimeOut();
        return RedCLSPupProcessingManager.isConfirmation(messageReceived);
    }

    /**
     * Returns the configured name, not one read from the USB device, and null while no connection
     * is open, so logs written before connecting show null.
     */
    private String getDeviceName() {
        if (isDeviceConnected()) {
            return configuration.getName();
        }

        return null;
    }

    // Devuelve false si se ha abierto el dispositivo y reclamado la interfaz; true en caso contrario.
    private boolean openDeviceInterface(UsbManager usbManager, UsbDevice usbDevice) {

        // Cleared first so that every failure path below leaves connection null.
        connection = null;

        // Acquire access to the device
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);

            // Endpoints are reset for each interface so a pair is never mixed across two
            // interfaces; the last bulk IN and last bulk OUT found on an interface win.
            inEndpoint = null;
            outEndpoint = null;

            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                if (usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // Get the input and output endpoints
                    if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = usbInterface.getEndpoint(j);
                    } else if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = usbInterface.getEndpoint(j);
                    }
                }
            }

            if (inEndpoint == null || outEndpoint == null) {
                //Si epIn o epOut están a null, nos saltamos la interfaz e intentamos con la siguiente
                continue;
            }

            // Only the first interface that has both bulk endpoints is tried. Success returns
            // false, and an open or claim failure returns true without trying later interfaces.
            connection = usbManager.openDevice(usbDevice);

            // claimInterface with force true disconnects a kernel driver from the interface if
            // necessary.
            if (connection != null && connection.claimInterface(usbInterface, true)) {
                return false;
            } else if (connection == null) {
                Log.d("mPOSLOG_connectioNull", "No se ha podido abrir el dispositivo a pesar de tener epIn y epOut");
            } else {
                Log.d("mPOSLOG_claimInterface", "No se ha podido realizar el acceso exclusivo al dispositivo");
                connection.close();
                connection = null;
            }
            return true;
        }

        // Reached when no interface has both a bulk IN and a bulk OUT endpoint, with connection
        // still null.
        return true;
    }

    @Override
    public boolean isUsbConnected() {
        boolean usbConnected = true;
        UsbManager usbManager = (UsbManager) pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d("mPOSLOG_isUsbConnected", "num ispositivos conectados: " + deviceList.size());
        Logger.writeToFile("Dispositivos usb conectados: " + deviceList.size());
        if (deviceList.size() >= 1) {

            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                usbDevice = deviceIterator.next();
                Log.d("mPOSLOG_dispositivo detectado", getDeviceName() + " - " + usbDevice.getDeviceClass());
                if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                    Log.d("mPOSLOG_dispositivo tipoUSB", "" + getDeviceName());
                    break;
                }
            }

            if (usbDevice != null && usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {

                // An open connection is kept, not opened a second time.
                if (usbManager.hasPermission(usbDevice) && !isDeviceConnected()) {
                    boolean openFailed = openDeviceInterface(usbManager, usbDevice);
                    if (!openFailed) {
                        usbConnected = true;
                    } else {
                        usbConnected = false;
                    }
                } else {
                    usbConnected = true;
                }
            } else {
                usbConnected = true;
            }

            return usbConnected;
        } else {
            return false;
        }
    }

    @Override
    public byte[] readStreamTimeOut() throws TimeoutException, RedCLSProcesoErroneoException {
        boolean lastPart = RedCLSPupUtils.posicionCaracteresFinDeBloque(resto) > 0;
        // Bytes read after the previous block come first; they may already hold a whole one.
        byte[] response = resto;
        resto = new byte[0];
        // The two vendor IDs opened as a serial port read through serialPort; every other device
        // reads from the bulk IN endpoint.
        if (this.usbDevice.getVendorId()==12216 || this.usbDevice.getVendorId()==3238) {
            while (!lastPart) {
                try {
                    byte[] buffer = new byte[configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()];
                    int leidos = serialPort.read(buffer, configuration.getTimeOutUser());
                    // Nothing within the user timeout ends the wait, as on the other links.
                    if (leidos <= 0) {
                        throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");
                    }
                    // The bytes read are kept as they are, and the end of the block is looked
                    // for in everything gathered so far.
                    response = ArrayUtils.addAll(response, Arrays.copyOf(buffer, leidos));
                    lastPart = RedCLSPupUtils.posicionCaracteresFinDeBloque(response) > 0;
                } catch (IOException e) {
                    throw new RedCLSProcesoErroneoException(e, e.getMessage(), 1009);
                }
            }
        }else{
            while (!lastPart) {
                byte[] buffer = new byte[configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()];
                // A transfer that brings nothing within the user timeout ends the wait; the bytes
                // that do arrive are kept as they are.
                int leidos = connection.bulkTransfer(inEndpoint, buffer, buffer.length, configuration.getTimeOutUser());
                if (leidos <= 0) {
                    throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");
                }
                response = ArrayUtils.addAll(response, Arrays.copyOf(buffer, leidos));
                lastPart = RedCLSPupUtils.posicionCaracteresFinDeBloque(response) > 0;
            }
        }
        // Only the first block is returned; what was read after it is kept for the next call.
        int finDeBloque = RedCLSPupUtils.posicionCaracteresFinDeBloque(response);
        resto = Arrays.copyOfRange(response, finDeBloque, response.length);
        response = Arrays.copyOf(response, finDeBloque);

        Log.d("MSG recibido", RedCLSPupUtils.recuperaMsgSinCabeceras(response));
        Logger.writeToFile("MSG recibido: " + RedCLSPupUtils.recuperaMsgSinCabeceras(response));
        return response;
    }

    @Override
    public void sendMessage(byte[] message) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(message));
        Logger.writeToFile("MSG Enviado: " + RedCLSPupUtils.recuperaMsgSinCabeceras(message));
        // The leading header string is kept only for the final log line.
        String cabecera = RedCLSPupUtils.recuperaStringPosiciones(message, 0, 5);

        Log.i("RedCLSConectionPinPad", "Enviando...");
        int trozos = 1;
        if (message.length > configuration.getSizeBufferPinPad()) {
            byte[] msg = RedCLSPupUtils.recuperaMsgSinCabeceras(message).getBytes();
            // Loops while the remaining body plus header and CRC would not fit in one buffer.
            // Example: with buffer 100, header and CRC 10 and a 200-byte body, the first part of
            // 90 bytes leaves 110 and the second leaves 20. Since 20 plus 10 fits, it goes as the
            // last part and trozos ends at 3.
            while (!(msg.length + RedCLSPupUtils.longitudCabecerasYCrc() <= configuration.getSizeBufferPinPad())) {
                byte[] srcPortion = new byte[configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(msg, 0, srcPortion, 0, srcPortion.length);
                srcPortion = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(srcPortion), true);

                if(this.usbDevice.getVendorId()==12216 || this.usbDevice.getVendorId()==3238) {
                    try {
                        // Opens the serial port here if connectWithDevice did not.
                        initSerialPort();
                        Logger.writeToFile("Port: "+ serialPort+"----");
                        Logger.writeToFile("Fragment: "+ srcPortion);
                        Logger.writeToFile("ConfigPinpad timeput: "+ configuration.getTimeOutUser());
                        serialPort.write(srcPortion, configuration.getTimeOutUser());
                    } catch (IOException e) {
                        throw new RedCLSProcesoErroneoException(e.getMessage(), 1009);
                    }
                }else{
                    // A negative bulkTransfer result means the write failed; it is reported with
                    // error code 1009, like every other send failure.
                    if (connection.bulkTransfer(outEndpoint, srcPortion, srcPortion.length, configuration.getTimeOutUser()) < 0) {
                        throw new RedCLSProcesoErroneoException("Problem writing msg in destination device", 1009);
                    }
                }

                trozos++;
                // Drops the part just sent: the new body is the old length minus the buffer size
                // plus the header and CRC length, copied from that offset.
                byte[] restante = new byte[msg.length - configuration.getSizeBufferPinPad() + RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(msg, configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc(), restante, 0, restante.length);
                msg = restante;

                try {
                    // Each intermediate part must be acknowledged before the next is sent. A
                    // negative answer aborts the whole message with code 1009, and a
                    // TimeoutException from readConfirmation is rethrown with the same code.
                    boolean confirmacion = readConfirmation();
                    if (!confirmacion) {
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw new RedCLSProcesoErroneoException("RedCLSConectionPinPad: Se ha recibo una confirmación negativa al " +
                                "envio de un bloque que forma parte de un mensaje.", 1009);
                    } else {
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                    }

                } catch (TimeoutException e1) {
                    Log.e("RedCLSConectionPinPad","TimeOutException waiting for a confirmation block");
                    throw new RedCLSProcesoErroneoException(e1, e1.getMessage(), 1009);
                }
            }
            // The remainder now fits in one buffer and is wrapped with false as the final block.
            byte[] srcPortion = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(msg), false);
            if(this.usbDevice.getVendorId()==12216 || this.usbDevice.getVendorId()==3238){
                try {
                    initSerialPort();
                    Logger.writeToFile("Port2: "+ serialPort+"----");
                    Logger.writeToFile("mensaje: "+ srcPortion);
                    Logger.writeToFile("ConfigPinpad timeput2: "+ configuration.getTimeOutUser());
                    serialPort.write(srcPortion, configuration.getTimeOutUser());
                } catch (IOException e) {
                    throw new RedCLSProcesoErroneoException(e.getMessage(), 1009);
                }
            }else{
                if (connection.bulkTransfer(outEndpoint, srcPortion, srcPortion.length, configuration.getTimeOutUser()) < 0) {
                    throw new RedCLSProcesoErroneoException("Problem writing msg in destination device", 1009);
                }
            }

            Log.d("mPOSLOG_redCLSConectionPinPad", "Envio:" + cabecera + " divido en " + trozos + " trozos.");
        } else {
            //Comprobamos que la conexión sigue abierta
            if (connection == null) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Device not connected");
            }

            if(this.usbDevice.getVendorId()==12216 || this.usbDevice.getVendorId()==3238){
                try {
                    initSerialPort();
                    serialPort.write(message, configuration.getTimeOutUser());
                } catch (IOException e) {
                    throw new RedCLSProcesoErroneoException(e.getMessage(), 1009);
                }
            }else{
                if (connection.bulkTransfer(outEndpoint, message, message.length, configuration.getTimeOutUser()) < 0) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009, "Problem writing msg in destination device");
                }
            }
        }
    }


    /**
     * Software download: the hex message goes in packets of sizeBuffer - 16 hex characters, as
     * bytes, framed like blocks (the same packets as on the Wi-Fi link); every packet but the last
     * waits for its confirmation.
     */
    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad connectionPinPad, String message, int sizeBuffer) throws RedCLSProcesoErroneoException {
        while (!message.isEmpty()) {
            String datos = message.substring(0, Math.min(sizeBuffer - 16, message.length()));
            message = message.substring(datos.length());
            byte[] paquete = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(RedCLSiTPVPCUtils.hexToString(datos), !message.isEmpty());
            try {
                if (this.usbDevice.getVendorId() == 12216 || this.usbDevice.getVendorId() == 3238) {
                    initSerialPort();
                    serialPort.write(paquete, configuration.getTimeOutUser());
                } else if (connection.bulkTransfer(outEndpoint, paquete, paquete.length, configuration.getTimeOutUser()) < 0) {
                    throw new IOException("Problem writing msg in destination device");
                }
                if (!message.isEmpty() && !readConfirmation()) {
                    throw new RedCLSProcesoErroneoException("Confirmación negativa a un paquete de la telecarga", 1009);
                }
            } catch (IOException | TimeoutException e) {
                throw new RedCLSProcesoErroneoException(e, e.getMessage(), 1009);
            }
        }
    }

    /**
     * Only when serialPort is still null, opens the first port of the first driver found over the
     * current connection, with the same 115200 8N1 settings as connectWithDevice. It needs an open
     * connection and at least one driver, since it takes element 0 of each list.
     */
    private void initSerialPort() throws IOException {
        if(serialPort == null){
            Logger.writeToFile("Port es null, lo inicializamos antes de enviar mensaje");
            UsbManager usbManager = (UsbManager) pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
            List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            serialPort  = drivers.get(0).getPorts().get(0); // First port of the first driver found
            serialPort .open(connection);
            serialPort .setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        }
    }

    /**
     * Opens and claims the device through openDeviceInterface, then reports through
     * pinPadInterface whether a connection with a valid file descriptor now exists.
     */
    private void connectWithUsbDevice(UsbManager usbManager, UsbDevice usbDevice) {
        boolean openFailed = openDeviceInterface(usbManager, usbDevice);
        if (openFailed && connection != null)
            connection.close();
        if (isDeviceConnected()) {
            Log.d("mPOSLOG_connectWithUsbDevice", usbDevice.getDeviceId() + " : conexionPinPadRealizada");
            pinPadInterface.conexionPinPadRealizada();
        } else {
            Log.d("mPOSLOG_connectWithUsbDevice", usbDevice.getDeviceId() + " : pinPadNoEncontrado");
            Logger.writeToFile("connectWithUsbDevice: " + usbDevice.getDeviceId() + " : pinPadNoEncontrado");
            pinPadInterface.pinPadNoEncontrado();
        }
    }

    /**
     * Registers permissionReceiver for the custom action and asks the system to show the
     * permission dialog. The answer arrives as a broadcast of that action through an immutable
     * PendingIntent with request code 0. Any exception is only logged, and no callback is then
     * made.
     */
    private void requestUsbPermission(UsbManager usbManager, UsbDevice usbDevice) {
        final String ACTION_USB_PERMISSION = "es.lorlavan.paysys.USB_PERMISSION";
        // Registration of the BroadcastReceiver that is notified when the user grants permission
        // to connect with the device
        PendingIntent permissionIntent;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        // Intent broadcast by the system with the user's answer
        Intent explicitIntent = new Intent(ACTION_USB_PERMISSION);

        try {
            // Registered before the request, so the answer cannot arrive before the receiver is
            // listening.
            // Not exported: the answer comes through this app's own PendingIntent; from Android 14
            // a receiver registered without this flag is refused.
            ContextCompat.registerReceiver(pinPadInterface.getContext(), permissionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // Create a pending intent for taking a permission request to read data from USB on the user
            permissionIntent = PendingIntent.getBroadcast(pinPadInterface.getContext(), 0, explicitIntent, PendingIntent.FLAG_IMMUTABLE);
            // Send intent to take permission to the user
            usbManager.requestPermission(usbDevice, permissionIntent);
        } catch (Exception e) {
            Log.w("InterruptedException", "" + e.getMessage());
        }
    }
}
