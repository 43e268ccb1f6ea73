package gateway.gui.usb.modbusrtuusb;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that groups the Modbus RTU connections over USB.
 */
public class ModbusRTUUsbNode extends DefaultMutableTreeNode {

    public ModbusRTUUsbNode() {
        super("USB Modbus RTU");
    }
}
