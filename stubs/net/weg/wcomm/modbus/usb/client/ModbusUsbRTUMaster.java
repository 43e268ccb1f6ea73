/*
 * Stand-in for the outside Modbus communication library: the Modbus RTU master of a USB device. It
 * hands each request to the device of its number in USBCommProvider.
 */
package net.weg.wcomm.modbus.usb.client;

import java.io.IOException;

import net.weg.wcomm.deviceconnections.CommDevice;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.client.ModbusMaster;
import net.weg.wcomm.usb.USBCommProvider;

public class ModbusUsbRTUMaster extends ModbusMaster {

    private final int deviceNumber;

    public ModbusUsbRTUMaster(int deviceNumber, int timeout, int transmissionDelay, int responseDelay, int retries) {
        this.deviceNumber = deviceNumber;
        setProtocolParams(timeout, transmissionDelay, responseDelay, getDeviceTelegramSize());
    }

    @Override
    public ModbusPDU sendRequest(int address, ModbusPDU request) throws IOException {
        CommDevice device = USBCommProvider.getInstance().getUSBDevices().get(deviceNumber);
        if (device == null) {
            throw new IOException("No USB device " + deviceNumber);
        }
        return device.process(request);
    }
}
