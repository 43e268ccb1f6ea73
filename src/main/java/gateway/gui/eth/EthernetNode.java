package gateway.gui.eth;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that groups the Ethernet protocols.
 */
public class EthernetNode extends DefaultMutableTreeNode {
}
