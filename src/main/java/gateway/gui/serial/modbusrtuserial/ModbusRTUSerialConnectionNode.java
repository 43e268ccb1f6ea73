package gateway.gui.serial.modbusrtuserial;

import gateway.gui.tree.ConnectionNode;

/**
 * Tree node of a Modbus RTU connection on a serial port.
 */
public class ModbusRTUSerialConnectionNode extends ConnectionNode {

    public ModbusRTUSerialConnectionNode(String name, String description) {
        super(name, description);
    }
}
