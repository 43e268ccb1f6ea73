package gateway.gui.serial;

import gateway.DesktopApplicationGateway;

import javax.swing.Icon;

import net.weg.wcomm.serial.SerialCommPort;

/**
 * Icon and tooltip of a serial port node in the connections tree.
 */
public class CommPortTreeCellRenderer {

    /**
     * @return the "icon" resource of the node's class
     */
    public static Icon getIcon(CommPortNode node) {
        return DesktopApplicationGateway.getApplication().getContext().getResourceMap(node.getClass()).getImageIcon("icon");
    }

    /**
     * @return the port settings
     */
    public static String getTooltip(CommPortNode node) {
        SerialCommPort port = node.getPort();
        return port.getBaudRate() + " baud, " + port.getDataBits() + " data bits, parity " + port.getParity()
                + ", " + port.getStopBits() + " stop bits, timeout " + port.getTimeout() + " ms";
    }
}
