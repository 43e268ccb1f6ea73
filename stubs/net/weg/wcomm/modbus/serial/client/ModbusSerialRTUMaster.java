/*
 * Stand-in for the outside Modbus communication library: the Modbus RTU master of a serial port.
 * No device is attached, so every request fails as not answered.
 */
package net.weg.wcomm.modbus.serial.client;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.client.ModbusMaster;

public class ModbusSerialRTUMaster extends ModbusMaster {

    private final String portName;

    public ModbusSerialRTUMaster(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    @Override
    public ModbusPDU sendRequest(int address, ModbusPDU request) throws IOException {
        throw new IOException("No device answers on serial port " + portName);
    }
}
