/*
 * Stand-in for the outside Modbus communication library: a connection to a Modbus TCP device,
 * named Ethernet/Modbus-TCP/<host>:<tcp port>/@<unit id>.
 */
package net.weg.wcomm.modbus.tcp;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;

public class ModbusTCPDeviceConnection extends TargetDeviceConnection {

    public ModbusTCPDeviceConnection(ModbusTCPMaster master, int unitId) {
        super(createName(master, unitId), master, unitId);
    }

    public static String createName(ModbusTCPMaster master, int unitId) {
        return "Ethernet/Modbus-TCP/" + master.getHostAddress() + ":" + master.getPortNumber() + "/@" + unitId;
    }

    public ModbusTCPMaster getProtocol() {
        return (ModbusTCPMaster) getModbusHelper();
    }
}
