/*
 * Connects to a PIN pad over Bluetooth: an RFCOMM serial-port socket to the bonded device whose
 * name is the configured name. Framing, queue, reader and timeouts are those of the Wi-Fi link:
 * connectWithDevice opens the socket on a background task and reports the outcome to the
 * RedCLSPinPadInterface callback, the first read starts ConnectionReadThread, which cuts complete
 * frames out of the socket bytes and queues them, and readStreamTimeOut takes them off the queue
 * within the user timeout. Messages larger than the pin pad buffer go as blocks, each but the last
 * confirmed by the pad.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public class RedCLSConnectionPinPadBluetooth implements RedCLSConnectionPinPad {
    public static final String TAG = RedCLSConnectionPinPadBluetooth.class.getName();
    /**
     * Serial Port Profile service record.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    final RedCLSConfigurationPinPadData configuration;
    final RedCLSPinPadInterface pinPadInterface;
    /**
     * Null until openSocket succeeds and after closeConnection.
     */
    BluetoothSocket socket = null;
    /**
     * Set when the socket opens; cleared by closeConnection, by the reader when the link fails and
     * by the manager (setIsConnected) when the pad stops answering.
     */
    private volatile boolean isConnected = false;
    /**
     * Frames handed from the reader thread to readStreamTimeOut, under the queue's monitor.
     */
    final Queue<byte[]> messageQueue = new LinkedList<>();
    ConnectionReadThread readThread;
    boolean readerRunning = false;
    InputStream inputStream;
    private OutputStream outputStream;

    public RedCLSConnectionPinPadBluetooth(RedCLSPinPadInterface mPinPadInterface, RedCLSConfigurationPinPadData configuration) {
        this.pinPadInterface = mPinPadInterface;
        readThread = new ConnectionReadThread();
        this.configuration = configuration;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Runs on the ConnectTask background thread: finds the bonded device by name and connects the
     * serial-port socket.
     */
    void openSocket(String deviceName) throws IOException {
        Logger.writeToFile("abrimos socket bluetooth con: " + deviceName);
        BluetoothManager manager = (BluetoothManager) pinPadInterface.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth no disponible");
        }
        BluetoothDevice pinPad = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getName() != null && device.getName().equals(deviceName)) {
                pinPad = device;
            }
        }
        if (pinPad == null) {
            throw new IOException("No hay ningún dispositivo emparejado con el nombre " + deviceName);
        }
        // Discovery slows the connection down, so it is stopped first.
        adapter.cancelDiscovery();
        socket = pinPad.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        socket.connect();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        isConnected = true;
    }

    /**
     * Starts the reader on first read, only when the link is up; otherwise error 1009.
     */
    private synchronized void ensureReadThreadStarted() throws RedCLSProcesoErroneoException {
        if (!readerRunning) {
            if (!isDeviceConnected()) {
                Logger.writeToFile("Socket not connected, imposible start readThread");
                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "Socket not connected, imposible start readThread");
            }
            readerRunning = true;
            readThread.start();
        }
    }

    private boolean readAck() throws TimeoutException, RedCLSProcesoErroneoException {
        byte[] rBuffer = readStreamTimeOut();
        Log.e("respuesta DLACK", RedCLSiTPVPCUtils.bytetoHex(rBuffer));
        return RedCLSPupProcessingManager.isConfirmation(rBuffer);
    }

    /**
     * Sends one block that is not the last and waits for its confirmation; a negative one or none
     * within the user timeout gives 1009.
     */
    private void sendBlock(byte[] block) throws RedCLSProcesoErroneoException {
        write(block);
        try {
            if (!readAck()) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
            }
        } catch (TimeoutException e) {
            Logger.writeToFile("TimeOutException waiting for a confirmation block");
            throw new RedCLSProcesoErroneoException(e, e.getMessage(), 1009);
        }
    }

    private void write(byte[] bytes) throws RedCLSProcesoErroneoException {
        try {
            if (outputStream == null) {
                throw new IOException("Sin conexión");
            }
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            Logger.writeToFile("Exception writing msg in outputStream: " + e.getMessage());
            throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg in outputStream");
        }
    }

    @Override
    public void cleanQueue() {
        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }

    @Override
    public int closeConnection() {
        isConnected = false;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "CloseSocket:" + e.getLocalizedMessage());
            Logger.writeToFile("CloseSocket:" + e.getLocalizedMessage());
            return -1;
        }
        socket = null;
        return 0;
    }

    @Override
    public void connectWithDevice() {
        new ConnectTask().execute();
    }

    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return configuration;
    }

    @Override
    public boolean isDeviceConnected() {
        return isConnected && socket != null && socket.isConnected();
    }

    @Override
    public boolean isUsbConnected() {
        return false;
    }

    @Override
    public byte[] readStreamTimeOut() throws TimeoutException, RedCLSProcesoErroneoException {
        ensureReadThreadStarted();
        synchronized (messageQueue) {
            byte[] rBuffer = messageQueue.poll();
            if (rBuffer == null) {
                try {
                    messageQueue.wait(configuration.getTimeOutUser());
                } catch (InterruptedException e) {
                    Logger.writeToFile("RedCLSConectionPinPad : InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(1008, e.getMessage());
                }
                rBuffer = messageQueue.poll();
                if (rBuffer == null) {
                    Logger.writeToFile("no se recibe mensaje respuesta, devolvemos timeoutexception: " + configuration.getTimeOutUser() + " ms en la lectura vencido.");
                    throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");
                }
            }
            Logger.writeToFile("MSG recibido: " + RedCLSPupUtils.recuperaMsgSinCabeceras(rBuffer));
            return rBuffer;
        }
    }

    @Override
    public void sendMessage(byte[] message) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(message));
        if (message.length <= configuration.getSizeBufferPinPad()) {
            write(message);
            return;
        }
        // As on the Wi-Fi link: the body is cut into blocks that fit the pad buffer once framed;
        // the 3000 parameter blocks of PUP 18x and 202 end with control byte 5.
        int pup = configuration.getPupVersion();
        boolean bloques3000 = RedCLSPupUtils.recuperaStringPosiciones(message, 2, 5).equals("3000")
                && (pup == 184 || pup == 185 || pup == 186 || pup == 187 || pup == 190 || pup == 191 || pup == 202);
        int sizeBloque = configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc();
        String resto = RedCLSPupUtils.recuperaMsgSinCabeceras(message);
        while (resto.length() > sizeBloque) {
            String bloque = resto.substring(0, sizeBloque);
            resto = resto.substring(sizeBloque);
            sendBlock(bloques3000 ? RedCLSPupGenerationManager.finalizacionMSGSinCabecera(bloque, true, 5)
                    : RedCLSPupGenerationManager.finalizacionMSGSinCabecera(bloque, true));
        }
        write(RedCLSPupGenerationManager.finalizacionMSGSinCabecera(resto, false));
    }

    /**
     * Software download: the hex message goes in packets of sizeBuffer - 16 hex characters, as
     * bytes, each framed like a block; every packet but the last waits for its confirmation.
     */
    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad redCLSConnectionPinPad, String message, int sizeBuffer)
            throws RedCLSProcesoErroneoException {
        while (message.length() > sizeBuffer - 16) {
            String datos = message.substring(0, sizeBuffer - 16);
            message = message.substring(datos.length());
            sendBlock(RedCLSPupGenerationManager.finalizacionMSGSinCabecera(RedCLSiTPVPCUtils.hexToString(datos), true));
        }
        write(RedCLSPupGenerationManager.finalizacionMSGSinCabecera(RedCLSiTPVPCUtils.hexToString(message), false));
    }

    /**
     * Moves the blocking socket connect off the calling thread; onPostExecute runs on the main
     * thread and reports the outcome from the socket state.
     */
    class ConnectTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                openSocket(configuration.getName());
            } catch (IOException | SecurityException e) {
                Logger.writeToFile("OpenSocketFailed cannot connect socket bluetooth: " + e.getMessage());
                socket = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isDeviceConnected()) {
                Logger.writeToFile("conexionPinPadRealizada");
                pinPadInterface.conexionPinPadRealizada();
            } else {
                Logger.writeToFile("pinPadNoEncontrado");
                pinPadInterface.pinPadNoEncontrado();
            }
        }
    }

    /**
     * Producer side of messageQueue: gathers socket bytes until the first complete frame (start
     * marker through CRC) or confirmation, queues it and keeps what came after it for the next
     * frame. A frame whose id equals the unread head of the queue is a retry and is dropped.
     */
    class ConnectionReadThread extends Thread {

        @Override
        public void run() {
            byte[] resto = new byte[0];
            try {
                while (true) {
                    byte[] bBuffer = Arrays.copyOf(resto, Math.max(configuration.getSizeBufferPinPad(), resto.length));
                    int i = resto.length;
                    int fin = RedCLSPupUtils.posicionCaracteresFinDeBloque(resto);
                    while (fin == 0 && i < bBuffer.length) {
                        int leidos = inputStream.read(bBuffer, i, bBuffer.length - i);
                        if (leidos < 0) {
                            throw new IOException("El pinpad ha cerrado la conexión");
                        }
                        i += leidos;
                        fin = RedCLSPupUtils.posicionCaracteresFinDeBloque(Arrays.copyOf(bBuffer, i));
                    }
                    if (fin == 0) {
                        // A full buffer without the end of a frame is discarded.
                        Logger.writeToFile("No se ha encontrado el fin del mensaje en el buffer de lectura");
                        resto = new byte[0];
                        continue;
                    }
                    resto = Arrays.copyOfRange(bBuffer, fin, i);
                    // The frame starts at the first DLE followed by STX, ACK or NAK.
                    int inicio = 0;
                    while (inicio + 1 < fin && !(bBuffer[inicio] == 16 && (bBuffer[inicio + 1] == 2 || bBuffer[inicio + 1] == 6 || bBuffer[inicio + 1] == 21))) {
                        inicio++;
                    }
                    if (inicio + 1 >= fin) {
                        Logger.writeToFile("No se ha encontrado la cabecera antes del fin del mensaje");
                        continue;
                    }
                    byte[] trama = Arrays.copyOfRange(bBuffer, inicio, fin);
                    synchronized (messageQueue) {
                        byte[] cabeza = messageQueue.peek();
                        if (cabeza != null && RedCLSPupUtils.recuperaStringIdMsg(cabeza).equals(RedCLSPupUtils.recuperaStringIdMsg(trama))) {
                            Logger.writeToFile("Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma: " + RedCLSPupUtils.recuperaStringIdMsg(trama));
                        } else {
                            messageQueue.add(trama);
                            messageQueue.notify();
                        }
                    }
                }
            } catch (Exception e) {
                // A failed or closed link stops the reader; a later read starts a fresh one. The
                // callback hears of it unless the link was closed on purpose.
                Log.i(TAG, "ConnectionReadThread: " + e.getMessage());
                readThread = new ConnectionReadThread();
                readerRunning = false;
                synchronized (messageQueue) {
                    messageQueue.notify();
                }
                if (isConnected) {
                    isConnected = false;
                    pinPadInterface.pinPadNoEncontrado();
                }
            }
        }
    }
}
