// Stand-in for WCH's CH34x USB-serial driver of the scale (WCH's jar is not served): the device is
// found in UsbManager's list by WCH's vendor id, and the serial line is the file named by the
// System property "ch34x.serial" (default /dev/ttyUSB0); reads never block.
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.FileInputStream;
import java.io.IOException;

public class CH34xUARTDriver {
    public static final String SERIAL_PROPERTY = "ch34x.serial";
    private static final int WCH_VENDOR_ID = 0x1A86;

    private final UsbManager usbManager;
    private final Context context;
    private UsbDevice device;
    private FileInputStream serial;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
    }

    public boolean UsbFeatureSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public UsbDevice EnumerateDevice() {
        if (usbManager == null) return null;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getVendorId() == WCH_VENDOR_ID) return d;
        }
        return null;
    }

    public void OpenDevice(UsbDevice usbDevice) {
        device = usbDevice;
        openSerial();
    }

    public boolean UartInit() {
        return device != null && openSerial();
    }

    private boolean openSerial() {
        if (serial != null) return true;
        try {
            serial = new FileInputStream(System.getProperty(SERIAL_PROPERTY, "/dev/ttyUSB0"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return serial != null;
    }

    public boolean isConnected() {
        return device != null && usbManager != null
                && usbManager.getDeviceList().containsValue(device);
    }

    /** The bytes waiting on the serial line, up to len; 0 when nothing waits. */
    public int ReadData(byte[] buf, int len) {
        if (serial == null) return 0;
        try {
            int n = Math.min(serial.available(), Math.min(len, buf.length));
            return n > 0 ? Math.max(serial.read(buf, 0, n), 0) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    public void CloseDevice() {
        if (serial != null) {
            try {
                serial.close();
            } catch (IOException ignored) {
            }
        }
        serial = null;
        device = null;
    }
}
