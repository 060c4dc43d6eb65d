/*
 * Stand-in for usb-serial-for-android's driver (not available to this build): one device with
 * a single serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device) {
        ports = Collections.singletonList(new UsbSerialPort(device));
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
