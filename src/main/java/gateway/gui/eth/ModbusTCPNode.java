package gateway.gui.eth;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that groups the Modbus TCP ports.
 */
public class ModbusTCPNode extends DefaultMutableTreeNode {
}
