package gateway.gui.serial;

import javax.swing.tree.DefaultMutableTreeNode;

import net.weg.wcomm.serial.SerialCommPort;

/**
 * Tree node of a serial port, labelled with the port name.
 */
public class CommPortNode extends DefaultMutableTreeNode {

    public CommPortNode(SerialCommPort port) {
        super(port);
    }

    public SerialCommPort getPort() {
        return (SerialCommPort) getUserObject();
    }

    public boolean isPortOpen() {
        return getPort().isPortOpen();
    }

    @Override
    public String toString() {
        return getPort().getPortName();
    }
}
