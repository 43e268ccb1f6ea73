package gateway.gui.serial;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that groups the serial ports; its label is the "CommunicationPorts" resource.
 */
public class SerialNode extends DefaultMutableTreeNode {
}
