/*
 * Stand-in for the outside CAN communication library: the Modbus master over a CAN controller. No
 * device is attached, so every request fails as not answered.
 */
package br.ufc.locem.wcomm.can.client;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.client.ModbusMaster;

public class CanMaster extends ModbusMaster {

    private final CanController controller;

    public CanMaster(CanController controller) {
        this.controller = controller;
    }

    public CanController getController() {
        return controller;
    }

    @Override
    public ModbusPDU sendRequest(int address, ModbusPDU request) throws IOException {
        throw new IOException("No device answers on CAN controller " + controller.getName());
    }
}
