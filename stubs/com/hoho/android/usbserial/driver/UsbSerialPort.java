/*
 * Stand-in for usb-serial-for-android's port (not available to this build): a CDC-ACM serial
 * port over an open UsbDeviceConnection, with bulk transfers for data and the SET_LINE_CODING
 * request for the line settings.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Claims the interface with bulk IN and OUT endpoints. */
    public void open(UsbDeviceConnection connection) throws IOException {
        UsbInterface datos = interfazDatos(device);
        if (connection == null || datos == null || !connection.claimInterface(datos, true)) {
            throw new IOException("No se puede abrir el puerto serie");
        }
        for (int i = 0; i < datos.getEndpointCount(); i++) {
            UsbEndpoint endpoint = datos.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        this.connection = connection;
    }

    /** CDC SET_LINE_CODING: baud rate, stop bits, parity and data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        int control = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = device.getInterface(i).getId();
                break;
            }
        }
        if (connection.controlTransfer(0x21, 0x20, 0, control, lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("El dispositivo no acepta los parametros de la linea");
        }
    }

    /** Bytes read within the timeout in milliseconds; 0 when none arrive. */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("Puerto cerrado");
        }
        return Math.max(connection.bulkTransfer(in, dest, dest.length, timeout), 0);
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null || connection.bulkTransfer(out, src, src.length, timeout) != src.length) {
            throw new IOException("No se ha podido escribir en el puerto serie");
        }
    }

    /** The first interface with a bulk IN and a bulk OUT endpoint, or null. */
    static UsbInterface interfazDatos(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            boolean in = false;
            boolean out = false;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                if (intf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    in |= intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN;
                    out |= intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT;
                }
            }
            if (in && out) {
                return intf;
            }
        }
        return null;
    }
}
