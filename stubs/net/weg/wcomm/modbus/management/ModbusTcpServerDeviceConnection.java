/*
 * Stand-in for the outside Modbus communication library: the connection that answers requests
 * addressed to the Modbus TCP server itself. Write Single Coil (5) goes to processWriteSingleCoil;
 * other functions get exception 01.
 */
package net.weg.wcomm.modbus.management;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.exception.ServerFailureException;

public class ModbusTcpServerDeviceConnection {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ModbusPDU processService(ModbusPDU indication) throws ServerFailureException {
        if (indication.getFunctionCode() == 5) {
            return processWriteSingleCoil(indication);
        }
        return new ModbusExceptionResponsePDU(indication.getFunctionCode(), (byte) 1);
    }

    protected ModbusPDU processWriteSingleCoil(ModbusPDU indication) {
        return new ModbusExceptionResponsePDU(indication.getFunctionCode(), (byte) 1);
    }
}
