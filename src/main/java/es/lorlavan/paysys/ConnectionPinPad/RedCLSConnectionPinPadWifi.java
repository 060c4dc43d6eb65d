/*
 * Connects to a PIN pad over a TCP socket, frames outgoing PUP messages and hands complete
 * incoming frames to callers through a shared queue. connectWithDevice opens the socket on a
 * background task and reports the outcome to the RedCLSPinPadInterface callback. The first read
 * starts ConnectionReadThread, which pulls bytes from the socket, cuts out each frame between its
 * start and end markers and queues it under the queue's monitor, keeping the bytes read after it
 * for the next frame. readStreamTimeOut then takes frames off that queue. Messages larger than
 * the pin pad buffer are sent as blocks, and each block except the last must be confirmed by an
 * acknowledgement frame read back through the same queue.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.os.AsyncTask;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class RedCLSConnectionPinPadWifi implements RedCLSConnectionPinPad {
    public static final String TAG = RedCLSConnectionPinPadWifi.class.getName();
    /**
     * Supplies the address, port, buffer size, PUP version and user timeout used throughout; it is
     * fixed for the life of the connection.
     */
    final RedCLSConfigurationPinPadData configuration;
    /**
     * Null until openSocket succeeds, and set back to null by closeConnection, a failed connect or
     * the reader finding no stream; isDeviceConnected depends on this.
     */
    Socket socket = null;
    final RedCLSPinPadInterface pinPadInterface;
    /**
     * Frames handed from the reader thread to readStreamTimeOut; every producer and consumer
     * access, cleanQueue included, synchronizes on this object, and its wait and notify pair wakes a
     * waiting reader.
     */
    final Queue<byte[]> messageQueue = new LinkedList<>();
    /**
     * A Thread can be started only once, so the reader swaps in a fresh instance whenever it
     * stops, letting ensureReadThreadStarted start a new one later.
     */
    volatile ConnectionReadThread readThread;
    /**
     * Set true by ensureReadThreadStarted just before it starts the reader, so the same thread is
     * never started twice, and cleared when the reader stops.
     */
    volatile boolean readerRunning = false;
    InputStream inputStream;
    private OutputStream outputStream;

    public RedCLSConnectionPinPadWifi(RedCLSPinPadInterface mPinPadInterface, RedCLSConfigurationPinPadData configuration) {
        this.pinPadInterface = mPinPadInterface;
        readThread = new ConnectionReadThread();
        this.configuration = configuration;
    }

    /**
     * Takes the next queued frame and reports whether RedCLSPupProcessingManager treats it as a
     * confirmation; a missing frame surfaces as the TimeoutException from readStreamTimeOut.
     */
    private boolean readAck()
            throws TimeoutException, RedCLSProcesoErroneoException {
        byte[] rBuffer = readStreamTimeOut();
        Log.e("respuesta DLACK", RedCLSiTPVPCUtils.bytetoHex(rBuffer));
        return RedCLSPupProcessingManager.isConfirmation(rBuffer);
    }

    /**
     * Starts the reader lazily on first read, and only when a socket exists and is connected;
     * otherwise it raises error 1009.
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

    /**
     * Runs on the ConnectTask background thread; on success the socket and both stream fields are
     * ready for the reader and senders.
     */
    void openSocket(String ipAddress, int port) throws IOException {
        Logger.writeToFile("abrimos socket ip: " + ipAddress + " puerto:" + port);
        try {
            // The validation below accepts only dotted IPv4 text, so the name localhost is
            // rewritten first to pass it.
            if (ipAddress.equals("localhost")) {
                ipAddress = "127.0.0.1";
            }

            TpvLibUtils.validate(ipAddress, TpvLibUtils.PATTERN_IPV4);

            // Connect timeout in milliseconds; a SocketTimeoutException is logged and rethrown,
            // while other IOExceptions propagate untouched to ConnectTask.
            int timeout = 5000;
            InetSocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
            socket = new Socket();
            socket.connect(sockaddr, timeout);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (SocketTimeoutException ex ) {
            Log.w("Timeout", "Timed out waiting for the socket.");
            Logger.writeToFile("Timeout esperando conexión con el socket.");
            throw ex;
        }

    }

    @Override
    public void cleanQueue(){
        synchronized (messageQueue) {
            this.messageQueue.clear();
        }
    }

    @Override
    public int closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), "CloseSocket:" + e.getLocalizedMessage());
            Logger.writeToFile("CloseSocket:" + e.getLocalizedMessage());
            return -1;
        }
        this.socket = null;
        return 0;
    }


    @Override
    public void connectWithDevice() {
        new ConnectTask().execute();
    }

    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad(){
        return this.configuration;
    }

    @Override
    public boolean isDeviceConnected() {
        return  (socket != null && socket.isConnected());
    }

    @Override
    public boolean isUsbConnected() {
        return false;
    }

    @Override
    public byte[] readStreamTimeOut()
            throws TimeoutException, RedCLSProcesoErroneoException {
        ensureReadThreadStarted();
        synchronized (messageQueue) {
            byte[] rBuffer = messageQueue.poll();
            if ( rBuffer == null) {
                try {
                    messageQueue.wait(this.configuration.getTimeOutUser());
                    rBuffer = messageQueue.poll();
                    if (rBuffer == null) {
                        Logger.writeToFile("no se recibe mensaje respuesta, devolvemos timeoutexception: " + this.configuration.getTimeOutUser() + " ms en la lectura vencido.");

                        throw new TimeoutException("readStreamTimeOut: TimeOut (" + this.configuration.getTimeOutUser() + ")ms en la lectura vencido.");
                    }
                } catch (InterruptedException e) {
                    Log.w("RedCLSConectionPinPad","InterruptedException in readStreamTimeOut");
                    Logger.writeToFile("RedCLSConectionPinPad : InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(1008,
                            e.getMessage());
                }
            }
            Log.d("MSG recibido", RedCLSPupUtils.recuperaMsgSinCabeceras(rBuffer));
            Logger.writeToFile("MSG recibido: " + RedCLSPupUtils.recuperaMsgSinCabeceras(rBuffer));
            return rBuffer;
        }
    }

    @Override
    public void sendMessage(byte[] message) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(message));
        // The message type read from this span of the message decides, together with the PUP
        // version, which wrapping call is used for intermediate blocks.
        final String tipoMsg = RedCLSPupUtils.recuperaStringPosiciones(message, 2, 5);
        // Compares the whole framed message, headers included, against the configured buffer size.
        if (message.length > configuration.getSizeBufferPinPad()) {
            byte[] msgSinCabeceras = RedCLSPupUtils.recuperaMsgSinCabeceras(message).getBytes();
            // VOLVEMOS DE ENCAPSULAR EN BLOQUES
            while ((msgSinCabeceras.length + RedCLSPupUtils.longitudCabecerasYCrc()) > configuration.getSizeBufferPinPad()) {
                // sacamos bloque
                byte[] bloqueTmp = new byte[configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(msgSinCabeceras, 0, bloqueTmp, 0, configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc());
                byte[] msgMasCabeceras;
                // For these PUP versions and message type 3000, intermediate blocks are wrapped
                // with the extra argument 5; all other cases use the two-argument form.
                if ((configuration.getPupVersion() == 184 || configuration.getPupVersion() == 185 ||
                        configuration.getPupVersion() == 186 || configuration.getPupVersion() == 187 ||
                        configuration.getPupVersion() == 190 || configuration.getPupVersion() == 191 ||
                        configuration.getPupVersion() == 202) && tipoMsg.equals("3000")) {
                    msgMasCabeceras = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(bloqueTmp), true, 5);
                } else {
                    msgMasCabeceras = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(bloqueTmp), true);
                }
                try {
                    outputStream.write(msgMasCabeceras);
                } catch (IOException e) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,
                            "Exception writing msg fragment in outputStream");
                }
                // sacamos fragmento del mensaje restante
                byte[] msgFragmento = new byte[msgSinCabeceras.length - configuration.getSizeBufferPinPad() + RedCLSPupUtils.longitudCabecerasYCrc()];
                // Keeps the bytes after the block just sent as the new remainder, so the loop
                // condition is checked again on a shorter array.
                System.arraycopy(msgSinCabeceras, configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc(), msgFragmento, 0, msgSinCabeceras.length - configuration.getSizeBufferPinPad()+ RedCLSPupUtils.longitudCabecerasYCrc());
                msgSinCabeceras = msgFragmento;
                // Each intermediate block must be confirmed before the next is built; a negative
                // confirmation raises 1009 and a timeout is wrapped as a
                // RedCLSProcesoErroneoException with code 1009.
                try {
                    // Verificamos el ack
                    boolean confirmacion = readAck();
                    if (!confirmacion) {
                        Log.d("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009,
                                "RedCLSConectionPinPad: " +
                                        "Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                    Log.d("RedCLSConectionPinPad", "confirmacion = true");
                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    Logger.writeToFile("TimeOutException waiting for a confirmation block");
                    throw new RedCLSProcesoErroneoException(e, e.getMessage(), 1009);

                }

            }
            // The remainder that fits one buffer is wrapped with the flag false, where
            // intermediate blocks use true, and is written without waiting for a confirmation
            // here.
            byte[] ultimoMsg = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(msgSinCabeceras), false);
            try {
                outputStream.write(ultimoMsg);
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "Exception writing msg final fragment in outputStream");
            }
        }else {

            // Short path: one write of the caller's bytes plus a flush, done only when an output
            // stream exists.
            Log.i("redCLSConectionPinPad","Envio:" + tipoMsg);
            try {
                if (outputStream != null) {
                    outputStream.write(message);
                    outputStream.flush();
                }
                Logger.writeToFile("MSG enviado:" + RedCLSPupUtils.recuperaMsgSinCabeceras(message));
            } catch (Exception e) {
                // After a failed write the output stream is closed; if that close also fails, its
                // 1009 error is raised instead of the write error.
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,
                            "Exception closing outputStream");
                }
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("Exception writing msg 1 fragment in outputStream: " + errors);

                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "Exception writing msg 1 fragment in outputStream");
            }
        }
    }

    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad redCLSConnectionPinPad, String message, int sizeBuffer)
            throws RedCLSProcesoErroneoException {

        int longPinPad = redCLSConnectionPinPad.getConfigurationPinPad().getSizeBufferPinPad();
        // The packet count uses sizeBuffer minus 16, while chunks below use the other connection's
        // buffer minus 16. With 1000 characters and sizeBuffer 516, ceil(1000 / 500) gives 2
        // packets.
        int numPaquetes=(int) Math.ceil((double) message.length() / (double) (sizeBuffer - 16));


        String datos = "";
        for (int i = 0; i < numPaquetes; i++) {

            // Takes at most longPinPad minus 16 characters per packet; the last packet takes
            // whatever is left.
            if (message.length() > longPinPad - 16) {
                datos = message.substring(0, longPinPad - 16);
            } else {
                datos = message;
            }

            // Drops the characters just taken so the next pass starts after them.
            message = message.substring(datos.length(), message.length());
            // The chunk passes through duplicateDLEChar before hexToString, so escaping happens on
            // the chunk text before conversion.
            datos = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(datos));

            //creamos el CRC y con esto acabamos de montar el mensaje a enviar
            String cubierto = datos + ((i == (numPaquetes - 1)) ? RedCLSPupUtils.DlEx() : RedCLSPupUtils.DlEb());

            // The CRC covers the data and its trailer but not the DlSx prefix added afterwards.
            int crc16 = RedCLSPupUtils.CRC16Telecarga(cubierto.toCharArray());

            byte[] byteCRC = new byte[2];
            // High byte goes first: a CRC of 0x1234 is sent as 0x12 then 0x34.
            byteCRC[1] = (byte) (crc16 & 0xFF);
            byteCRC[0] = (byte) ((crc16 >> 8) & 0xFF);


            datos = RedCLSPupUtils.DlSx() + cubierto;

            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the byte length
            // matches the character length and the CRC lands right after the data.
            byte[] bEnvio = new byte[datos.getBytes(StandardCharsets.ISO_8859_1).length + 2];

            System.arraycopy(datos.getBytes(StandardCharsets.ISO_8859_1), 0, bEnvio, 0, datos.getBytes(StandardCharsets.ISO_8859_1).length);
            System.arraycopy(byteCRC, 0, bEnvio, datos.getBytes(StandardCharsets.ISO_8859_1).length, 2);

            try {
                android.util.Log.e("Fragmento enviado con len: " + bEnvio.length, RedCLSiTPVPCUtils.bytetoHex(bEnvio));
                outputStream.write(bEnvio);
                // Only the last packet is flushed and not acknowledged here; every earlier packet
                // waits for a positive acknowledgement before the next is built, and a timeout
                // becomes error 1009.
                if(i == (numPaquetes - 1)){ // Ultimo paquete
                    outputStream.flush();
                }else { // Si no es el ultimo espera ack de respuesta
                    try {
                        // Verificamos el ack
                        boolean confirmacion = readAck();
                        if (!confirmacion) {
                            Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                            throw RedCLSErrorCodes.getExceptionFromCode(1009,
                                    "RedCLSConectionPinPad: " +
                                            "Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                        }
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                    } catch (TimeoutException e) {
                        Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, e.getMessage());
                    }
                }

            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "Exception writing msg in outputStream");
            }
        }
    }

    /**
     * Moves the blocking socket connect off the calling thread; AsyncTask runs doInBackground in
     * the background and onPostExecute on the main thread.
     */
    class ConnectTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Connection failures are only logged here; the outcome is reported by onPostExecute
            // from the socket state.
            try {
                //noinspection deprecation
                openSocket(configuration.getAddrDestination(), configuration.getDestPort());
            } catch (IOException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("OpenSocketFailed cannot connect socket wifi: " + errors);
                // Clearing the socket makes isDeviceConnected false, so onPostExecute reports the
                // pin pad as not found.
                socket = null;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Decides which callback fires purely from the socket state left by doInBackground.
            if(isDeviceConnected()){
                Logger.writeToFile("conexionPinPadRealizada");
                pinPadInterface.conexionPinPadRealizada();
            }else {
                Logger.writeToFile("pinPadNoEncontrado");
                pinPadInterface.pinPadNoEncontrado();
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Producer side of messageQueue: reads socket bytes into bBuffer until one complete frame is
     * found, queues it, then starts over with fresh buffers for the next frame, beginning with the
     * bytes read after the one queued.
     */
    class ConnectionReadThread extends Thread{

        /**
         * Number of bytes gathered into bBuffer for the current frame.
         */
        int i= 0;
        /**
         * Byte count returned by the most recent read.
         */
        int leidos = 0;
        byte[] realBuffer = null;
        byte[] bBuffer = null;
        /**
         * Bytes read after the last frame queued, the start of the next one.
         */
        byte[] resto = new byte[0];
        /**
         * Cleared only when the stream is missing or an exception occurs, which ends the outer
         * loop and the thread.
         */
        private Boolean running = true;
        @Override
        public void run() {
            while (true) {
                try {
                    i = 0;
                    leidos = 0;
                    // Both buffers are sized to the pin pad buffer and reallocated for every
                    // frame; only the bytes read after the previous frame carry over, in resto.
                    realBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    bBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    running = true;
                    boolean leidoFinish = false;
                    while (!leidoFinish){
                        leidos = 0;
                        if (resto.length > 0) {
                            // The bytes after the previous frame come before the next read.
                            leidos = resto.length;
                            System.arraycopy(resto, 0, realBuffer, 0, leidos);
                            resto = new byte[0];
                        } else if(inputStream != null){
                            leidos =  inputStream.read(realBuffer);
                            // -1: the pin pad closed the connection; handled as a read error.
                            if (leidos < 0) {
                                throw new IOException("El pinpad ha cerrado la conexión");
                            }
                        }else {
                            // With no stream the reader shuts down: it clears the socket, replaces
                            // itself with a fresh thread object and wakes any waiting reader so it
                            // times out promptly.
                            running = false;
                            socket = null;

                            readThread  = new ConnectionReadThread();
                            readerRunning = false;
                            synchronized (messageQueue) {
                                // Se notifica que resuelva la petición y se duerme
                                messageQueue.notify();
                                leidoFinish = true;
                            }
                        }
                        Log.i("ConectionPinPadWifi", "id:" + getId() +"-- Se han leido:" + leidos + " bytes");

                        if(leidos > 0){
                            // Copies no more than bBuffer has room for; bytes beyond its capacity
                            // are not kept.
                            int copiar = Math.min(leidos, bBuffer.length - i);
                            if(copiar > 0){
                                System.arraycopy(realBuffer, 0, bBuffer, i, copiar);
                                i = i + copiar;
                            }
                        }
                        // Stops at i minus 1 so that j and j plus 1 always fall inside the
                        // gathered bytes.
                        for( int j =0; j < i - 1; j++) {
                            // Fin de mensaje: DLE (16) seguido de ETX (3), ACK (6) o NAK (21); tras ETX,
                            // solo cuando ya han llegado los dos bytes de CRC
                            if((j + 1) < bBuffer.length && (( bBuffer[j] == 16 && bBuffer[j + 1] == 3 && j + 3 < i)
                                    || (bBuffer[j] == 16 && bBuffer[j + 1] == 6)
                                    || (bBuffer[j] == 16 && bBuffer[j + 1] == 21))){
                                //  Se ha leido el final de la cadena de caracteres
                                boolean encontradoInicio = false;
                                // Inicio de mensaje: DLE (16) seguido de STX (2), ACK (6) o NAK (21)
                                for (int z=0; z == 0 || z < j; ++z) {
                                    // Searches for a start marker only before the end marker, at
                                    // least once even when j is 0; the first match is taken as the
                                    // frame start and any bytes before it are left out.
                                    if ((bBuffer[z] == 16 && bBuffer[z + 1] == 2)
                                            || (bBuffer[z] == 16 && bBuffer[z + 1] == 6)
                                            || (bBuffer[z] == 16 && bBuffer[z + 1] == 21)) {

                                        encontradoInicio = true;
                                        Log.i(TAG, "Cabecera reconocida correctamente.");

                                        if (z != 0) {
                                            Log.i(TAG, "Cabecera estaba desplazada "+ z + " posiciones");
                                        }
                                        Log.i(TAG, "LeidoFinish == TRUE");
                                        synchronized (messageQueue) {
                                            // Sized to the full buffer, so a queued frame is
                                            // followed by zero bytes up to that size.
                                            byte[] messageLocal = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                                            // Se incluyen los dos bytes de CRC tras el fin de mensaje
                                            j += 2;
                                            // After j is moved past the end marker, the copy runs
                                            // through the two CRC bytes. With the start at 0 and
                                            // the end marker at 10 and 11, j becomes 12 and 14
                                            // bytes are copied, the two CRC bytes having arrived.
                                            System.arraycopy(bBuffer, z, messageLocal, 0, Math.min((j + 2) - z, bBuffer.length - z));
                                            // What follows the frame (its CRC, or DLE ACK or NAK)
                                            // is kept for the next one.
                                            resto = Arrays.copyOfRange(bBuffer, bBuffer[j - 1] == 3 ? j + 2 : j, i);
                                            // Only the head of the queue is compared, by id, with
                                            // the frame just cut; a match is treated as a retry and
                                            // is not queued again.
                                            byte[] mensaje = messageQueue.peek();
                                            if (mensaje != null) {
                                                
                                                if (RedCLSPupUtils.recuperaStringIdMsg(mensaje).equals(RedCLSPupUtils.recuperaStringIdMsg(messageLocal))) {
                                                    Log.w(getClass().getName(), "Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma");
                                                    Logger.writeToFile("Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma: " + RedCLSPupUtils.recuperaStringIdMsg(mensaje));
                                                } else {
                                                    Log.i(getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar(" + RedCLSPupUtils.recuperaStringIdMsg(mensaje) + ") se añade el mensaje: " + RedCLSPupUtils.recuperaStringIdMsg(messageLocal));
                                                    Logger.writeToFile("Existe un mensaje en la cabeza de la cola sin procesar(" + RedCLSPupUtils.recuperaStringIdMsg(mensaje) + ") se añade el mensaje: " + RedCLSPupUtils.recuperaStringIdMsg(messageLocal));
                                                    messageQueue.add(messageLocal);
                                                    messageQueue.notify();
                                                }
                                            }else{
                                                Log.i(getClass().getName(), "La cola está vacia - Se añade");
                                                messageQueue.add(messageLocal);
                                                messageQueue.notify();
                                            }

                                        }
                                        leidoFinish = true;
                                        break;

                                    }

                                }
                                // An end marker with no start before it ends this attempt, and the
                                // gathered bytes are discarded when the outer loop reallocates.
                                if(!encontradoInicio){
                                    // Se han limpiado el buffer hasta encontrar la cadena de final de msg pero no comienzo
                                    leidoFinish = true;
                                    Log.d(TAG, "No se ha encontrado la cabecera antes del fin del mensaje");
                                    Logger.writeToFile("No se ha encontrado la cabecera antes del fin del mensaje");

                                }

                                break;
                            }
                        }
                        // A full buffer with no end marker also ends this attempt, and its bytes
                        // are discarded.
                        if (!leidoFinish && i >= bBuffer.length) {
                            // Buffer lleno sin encontrar el fin del mensaje
                            leidoFinish = true;
                            Log.d(TAG, "No se ha encontrado el fin del mensaje en el buffer de lectura");
                            Logger.writeToFile("No se ha encontrado el fin del mensaje en el buffer de lectura");
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including an IOException from the read, stops the reader,
                    // replaces its thread object, wakes a waiting reader and tells the callback
                    // that the pin pad was not found.
                    Log.i("redCLSConectionPinPad", "readStreamTimeOut:Error en la lectura del buffer de entrada");
                    running = false;
                    readThread  = new ConnectionReadThread();
                    readerRunning = false;
                    synchronized (messageQueue) {
                        // Se notifica que resuelva la petición y se duerme
                        messageQueue.notify();
                    }
                    pinPadInterface.pinPadNoEncontrado();

                }
                // After a frame or a discarded attempt the loop reads the next frame; only the
                // failure paths that clear running end the thread.
                if(!running){
                    break;
                }
            }
        }
    }
}
