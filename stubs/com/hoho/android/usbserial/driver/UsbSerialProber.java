/*
 * Stand-in for usb-serial-for-android's prober (not available to this build): the members the
 * USB link calls, over Android's UsbManager. Every attached device with bulk IN and OUT endpoints
 * is offered as a serial device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (UsbSerialPort.interfazDatos(device) != null) {
                drivers.add(new UsbSerialDriver(device));
            }
        }
        return drivers;
    }
}
