/*
 * Stand-in for the outside Modbus communication library: a connection to a target device, which
 * sends requests through its master to its address.
 */
package net.weg.wcomm.modbus.management;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.client.ModbusMaster;

public abstract class TargetDeviceConnection implements TargetConnection {

    private final String name;
    private final ModbusMaster master;
    private final int address;
    private String description = "";

    protected TargetDeviceConnection(String name, ModbusMaster master, int address) {
        this.name = name;
        this.master = master;
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAddress() {
        return address;
    }

    public ModbusMaster getModbusHelper() {
        return master;
    }

    /**
     * Sends the request to the device; IOException when it does not answer.
     */
    public ModbusPDU sendRequest(ModbusPDU request) throws IOException {
        return master.sendRequest(address, request);
    }
}
