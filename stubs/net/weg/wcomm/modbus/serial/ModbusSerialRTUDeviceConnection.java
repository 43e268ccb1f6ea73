/*
 * Stand-in for the outside Modbus communication library: a connection to a Modbus RTU device on a
 * serial port, named Serial/<port>/Modbus-RTU/@<address>.
 */
package net.weg.wcomm.modbus.serial;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

public class ModbusSerialRTUDeviceConnection extends TargetDeviceConnection {

    public ModbusSerialRTUDeviceConnection(ModbusSerialRTUMaster master, int address) {
        super(createName(master, address), master, address);
    }

    public static String createName(ModbusSerialRTUMaster master, int address) {
        return "Serial/" + master.getPortName() + "/Modbus-RTU/@" + address;
    }

    public ModbusSerialRTUMaster getProtocol() {
        return (ModbusSerialRTUMaster) getModbusHelper();
    }
}
