/*
 * Stand-in for the outside Modbus communication library: a connection to a Modbus RTU device over
 * USB, named USB/@<device number>; its address is the device number.
 */
package net.weg.wcomm.modbus.usb;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

public class ModbusUsbRTUDeviceConnection extends TargetDeviceConnection {

    public ModbusUsbRTUDeviceConnection(ModbusUsbRTUMaster master, int deviceNumber) {
        super(createName(master, deviceNumber), master, deviceNumber);
    }

    public static String createName(ModbusUsbRTUMaster master, int deviceNumber) {
        return "USB/@" + deviceNumber;
    }

    public ModbusUsbRTUMaster getProtocol() {
        return (ModbusUsbRTUMaster) getModbusHelper();
    }
}
