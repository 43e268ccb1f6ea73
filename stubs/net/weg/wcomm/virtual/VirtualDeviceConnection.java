/*
 * Stand-in for the outside Modbus communication library: a connection to a virtual device, named
 * Virtual/@<address>.
 */
package net.weg.wcomm.virtual;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.virtual.client.VirtualMaster;

public class VirtualDeviceConnection extends TargetDeviceConnection {

    public VirtualDeviceConnection(VirtualMaster master, int address) {
        super(createName(master, address), master, address);
    }

    public static String createName(VirtualMaster master, int address) {
        return "Virtual/@" + address;
    }
}
