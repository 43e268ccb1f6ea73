package gateway.gui.serial.modbusrtuserial;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that groups the Modbus RTU connections of a serial port.
 */
public class ModbusRTUSerialNode extends DefaultMutableTreeNode {

    public ModbusRTUSerialNode() {
        super("Modbus RTU");
    }
}
