package gateway.gui.eth;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node of a Modbus TCP port, labelled "host:port".
 */
public class EthPortNode extends DefaultMutableTreeNode {

    public EthPortNode(String hostAndPort) {
        super(hostAndPort);
    }
}
