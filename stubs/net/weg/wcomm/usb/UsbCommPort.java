/*
 * Stand-in for the outside Modbus communication library: the port of a USB device with its one
 * Modbus RTU master.
 */
package net.weg.wcomm.usb;

import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

public class UsbCommPort {

    private final int deviceNumber;
    private final ModbusUsbRTUMaster protocol;

    public UsbCommPort(int deviceNumber) {
        this.deviceNumber = deviceNumber;
        protocol = new ModbusUsbRTUMaster(deviceNumber, 1000, 0, 0, 0);
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public ModbusUsbRTUMaster getProtocol() {
        return protocol;
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, short deviceTelegramSize) {
        protocol.setProtocolParams(timeout, transmissionDelay, responseDelay, deviceTelegramSize);
    }
}
