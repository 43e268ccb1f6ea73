/*
 * Stand-in for the outside CAN communication library: a connection to a device behind a CAN
 * controller, named CAN/<controller name>, at address -1, which no unit id reaches.
 */
package br.ufc.locem.wcomm.can;

import br.ufc.locem.wcomm.can.client.CanMaster;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;

public class CanDeviceConnection extends TargetDeviceConnection {

    public CanDeviceConnection(CanMaster master) {
        super(createName(master), master, -1);
    }

    public static String createName(CanMaster master) {
        return "CAN/" + master.getController().getName();
    }
}
