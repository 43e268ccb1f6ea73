/*
 * The main window: a menu (Modbus TCP settings, the communication gateway switch, exit) and the
 * tree of ports, protocols and connections. The tree is rebuilt from ConnectionHandler's ports and
 * the registered connections on the event thread whenever a connection or a port comes or goes.
 * A right click on a node shows the node's own actions.
 */
package gateway;

import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.eth.EthPortNode;
import gateway.gui.eth.EthernetNode;
import gateway.gui.eth.ModbusTCPNode;
import gateway.gui.serial.CommPortNode;
import gateway.gui.serial.SerialNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialConnectionNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialNode;
import gateway.gui.tree.ConnectionNode;
import gateway.gui.tree.ConnectionsTreeCellRenderer;
import gateway.gui.tree.RootNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbConnectionNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbNode;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.tcp.EthCommPort;
import net.weg.wcomm.serial.SerialCommPort;

import org.jdesktop.application.FrameView;

/**
 * Builds the menu and the tree once; afterwards only the tree's model changes, and each rebuild
 * replaces it with freshly made nodes, so no node object survives from one rebuild to the next.
 */
public class DesktopApplicationGatewayView extends FrameView {

    /** Starts empty: the renderer can't draw JTree's default sample nodes. */
    private final JTree tree = new JTree(new DefaultTreeModel(null));

    public DesktopApplicationGatewayView(DesktopApplicationGateway application) {
        super(application);
        ActionMap actionMap = getContext().getActionMap();
        JMenu menu = new JMenu(getResourceMap().getString("menu.text"));
        menu.add(actionMap.get("showModbusTCPSettings"));
        JCheckBoxMenuItem gatewayMenuItem = new JCheckBoxMenuItem(actionMap.get("toggleCommunicationGateway"));
        // appframework starts a selectedProperty action unselected; this shows the gateway's state.
        gatewayMenuItem.setSelected(application.isGatewayOn());
        menu.add(gatewayMenuItem);
        menu.addSeparator();
        menu.add(actionMap.get("quit"));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setMenuBar(menuBar);

        tree.setCellRenderer(new ConnectionsTreeCellRenderer());
        // JTree asks its renderer for tool tips only while it is registered with the shared
        // ToolTipManager, so without this line no node tool tips appear.
        ToolTipManager.sharedInstance().registerComponent(tree);
        // Both press and release go to showPopup because some platforms report the popup trigger
        // with the press and others with the release; showPopup drops whichever event is not the
        // trigger.
        tree.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(480, 360));
        setComponent(scrollPane);

        // One listener object takes both connection and port events. It is registered before the
        // first build, so any change from then on queues a later rebuild.
        TreeRefresher refresher = new TreeRefresher();
        ConnectionHandler.addConnectionHandlerListener(refresher);
        ConnectionHandler.addPortHandlerListener(refresher);
        refreshMainPanel();
    }

    /**
     * Rebuilds the tree from the ports and the registered connections, placed by their names.
     */
    public void refreshMainPanel() {
        // The list is read once and scanned again for each port. A connection whose name matches
        // no port prefix below and is not USB, Virtual or CAN does not appear in the tree.
        List<TargetDeviceConnection> connections = TargetDeviceConnectionManager.getTargetDevices();
        RootNode root = new RootNode(getResourceMap().getString("Application.title"));
        SerialNode serial = new SerialNode();
        root.add(serial);
        // Each serial port gets a node with one Modbus-RTU child, which holds the connections
        // named "Serial/<port>/Modbus-RTU/...". The trailing slash keeps ports apart: for COM1 the
        // prefix is "Serial/COM1/Modbus-RTU/", which "Serial/COM10/Modbus-RTU/1" does not start
        // with.
        for (SerialCommPort port : ConnectionHandler.SERIAL_PORTS) {
            CommPortNode portNode = new CommPortNode(port);
            ModbusRTUSerialNode modbusRTU = new ModbusRTUSerialNode();
            portNode.add(modbusRTU);
            serial.add(portNode);
            for (TargetConnection connection : connections) {
                if (connection.getName().startsWith("Serial/" + port.getPortName() + "/Modbus-RTU/")) {
                    modbusRTU.add(new ModbusRTUSerialConnectionNode(connection.getName(), connection.getDescription()));
                }
            }
        }
        ModbusRTUUsbNode usb = new ModbusRTUUsbNode();
        root.add(usb);
        EthernetNode ethernet = new EthernetNode();
        ModbusTCPNode modbusTCP = new ModbusTCPNode();
        ethernet.add(modbusTCP);
        root.add(ethernet);
        for (EthCommPort port : ConnectionHandler.ETH_PORTS) {
            String hostAndPort = port.getProtocol().getHostAddress() + ":" + port.getProtocol().getPortNumber();
            EthPortNode portNode = new EthPortNode(hostAndPort);
            modbusTCP.add(portNode);
            for (TargetConnection connection : connections) {
                if (connection.getName().startsWith("Ethernet/Modbus-TCP/" + hostAndPort + "/")) {
                    portNode.add(new ConnectionNode(connection.getName(), connection.getDescription()));
                }
            }
        }
        // USB connections go under the USB node, which was placed earlier. Virtual and CAN ones
        // hang straight off the root, after the transport nodes.
        for (TargetConnection connection : connections) {
            if (connection.getName().startsWith("USB/")) {
                usb.add(new ModbusRTUUsbConnectionNode(connection.getName(), connection.getDescription()));
            } else if (connection.getName().startsWith("Virtual/") || connection.getName().startsWith("CAN/")) {
                root.add(new ConnectionNode(connection.getName(), connection.getDescription()));
            }
        }
        // A new model drops the old nodes together with their expansion state, so the loop below
        // opens them again.
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount is read on every pass and grows as rows open, and an opened row's children
        // come right after it. The loop therefore also reaches every deeper level and leaves the
        // whole tree expanded.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    /**
     * On a popup trigger, selects the node under the mouse and shows its own actions, if any.
     */
    private void showPopup(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // An event that is not the platform's popup trigger, or that lands on no node, changes
        // nothing.
        if (!e.isPopupTrigger() || path == null) {
            return;
        }
        // The node under the pointer becomes the selection, so the selection matches the node
        // whose popup appears.
        tree.setSelectionPath(path);
        // The action map is built for the node object itself. Its keys() lists only that map's own
        // entries, not those of parent maps, which is why the popup holds just the node's actions.
        ActionMap actionMap = getContext().getActionMap(path.getLastPathComponent());
        // keys() returns null when the map has no entries of its own, so a node without actions
        // shows no popup.
        if (actionMap.keys() == null) {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        for (Object key : actionMap.keys()) {
            popup.add(actionMap.get(key));
        }
        popup.show(tree, e.getX(), e.getY());
    }

    /**
     * Rebuilds the tree on the event thread whenever a connection or a port comes or goes.
     */
    private class TreeRefresher implements ConnectionHandler.ConnectionHandlerListener, ConnectionHandler.PortHandlerListener {

        /**
         * Listeners may be called off the event thread, so each event only queues a full rebuild
         * there. Several events close together each queue their own rebuild.
         */
        public void connectionInserted(TargetConnection connection) {
            EventQueue.invokeLater(DesktopApplicationGatewayView.this::refreshMainPanel);
        }

        public void connectionRemoved(TargetConnection connection) {
            EventQueue.invokeLater(DesktopApplicationGatewayView.this::refreshMainPanel);
        }

        public void portInserted(Object commport) {
            EventQueue.invokeLater(DesktopApplicationGatewayView.this::refreshMainPanel);
        }

        public void portRemoved(Object commport) {
            EventQueue.invokeLater(DesktopApplicationGatewayView.this::refreshMainPanel);
        }
    }
}
