/*
 * Stand-in for the outside Modbus communication library: the master of a virtual device, which
 * hands each request to the device.
 */
package net.weg.wcomm.virtual.client;

import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.client.ModbusMaster;
import net.weg.wcomm.virtual.VirtualDevice;

public class VirtualMaster extends ModbusMaster {

    private final VirtualDevice device;

    public VirtualMaster(byte address, VirtualDevice device) {
        this.device = device;
    }

    @Override
    public ModbusPDU sendRequest(int address, ModbusPDU request) {
        return device.process(request);
    }
}
