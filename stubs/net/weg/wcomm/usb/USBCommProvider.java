/*
 * Stand-in for the outside Modbus communication library: the provider of the USB devices. The
 * devices are those named by the system property usb.devices, e.g. "3=Drive A;4=Drive B" (number
 * and identification); each answers, while open, like a virtual device with that identification.
 */
package net.weg.wcomm.usb;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.weg.wcomm.deviceconnections.CommDevice;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.virtual.VirtualDevice;

public class USBCommProvider {

    private static final USBCommProvider INSTANCE = new USBCommProvider();
    private final Map<Integer, UsbDevice> devices;

    private USBCommProvider() {
        TreeMap<Integer, UsbDevice> found = new TreeMap<>();
        for (String entry : System.getProperty("usb.devices", "").split(";")) {
            int separator = entry.indexOf('=');
            if (separator > 0) {
                found.put(Integer.valueOf(entry.substring(0, separator).trim()), new UsbDevice(entry.substring(separator + 1)));
            }
        }
        devices = Collections.unmodifiableMap(found);
    }

    public static USBCommProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The devices by number, in ascending order.
     */
    public Map<Integer, ? extends CommDevice> getUSBDevices() {
        return devices;
    }

    public void closeUSBComm() {
        devices.values().forEach(UsbDevice::closePort);
    }

    /**
     * A USB device that answers like a virtual device while open.
     */
    public static class UsbDevice implements CommDevice {

        private final VirtualDevice device;
        private volatile boolean open = false;

        UsbDevice(String identification) {
            device = new VirtualDevice(identification);
        }

        @Override
        public void openPort() {
            open = true;
        }

        @Override
        public void closePort() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public ModbusPDU process(ModbusPDU request) throws IOException {
            if (!open) {
                throw new IOException("USB device is closed");
            }
            return device.process(request);
        }
    }
}
