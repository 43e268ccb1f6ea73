/*
 * Starts the gateway in-process once, from configuration files written into the working folder,
 * and then runs the numbered jobs in name order, each relying on the state left by the ones before
 * it. The jobs reach the gateway as a client would: raw Modbus TCP frames built by request, an FTP
 * client, the application's actions and Swing components found by name. waitFor absorbs the delays
 * of background loading and event-thread work. job14 instead starts a second gateway process in
 * its own folder, so that it can exit without ending the shared one.
 */
package gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gateway.application.ApplicationLock;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbConnectionNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the gateway as its users do, in the scratch working folder, and drives it through Modbus
 * TCP, FTP, its actions and its windows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesktopApplicationGatewayTest {

    /**
     * port serves with subscription enabled, and lockedPort only accepts the authorized address;
     * all three are picked before the configuration that names them is written.
     */
    static int port, lockedPort, ftpPort;
    static DesktopApplicationGateway application;

    @BeforeClass
    public static void start() throws Exception {
        // Each port is free when picked and is released at once, so the gateway can bind it a
        // moment later.
        port = freePort();
        lockedPort = freePort();
        ftpPort = freePort();
        writeConf(".", port, "<ModbusTcpServerList port_number=\"" + lockedPort
                + "\" subscribe=\"false\"><AuthorizedAddress>127.0.0.2</AuthorizedAddress></ModbusTcpServerList>",
                "<Connection name=\"Virtual/@7\" description=\"Virtual seven\"/><Connection name=\"USB/@3\" description=\"\"/>"
                + "<Connection name=\"FTPAutoStart\" description=\"true\"/>");
        Files.createDirectories(Path.of("ftphome"));
        Files.writeString(Path.of("conf/ftp_users.properties"), "ftpserver.user.alice.userpassword=secret\n"
                + "ftpserver.user.alice.homedirectory=ftphome\nftpserver.user.alice.enableflag=true\n"
                + "ftpserver.user.alice.writepermission=true\n");
        // job05 and job13 expect unit 3 to report the identification text Drive A, which comes
        // from this property.
        System.setProperty("usb.devices", "3=Drive A");
        System.setProperty("ftp.port", String.valueOf(ftpPort));
        DesktopApplicationGateway.main(new String[0]);
        // Connections are loaded in the background, so the test waits until the last configured
        // one is registered.
        waitFor(() -> TargetDeviceConnectionManager.getTargetDeviceConnectionByName("USB/@3") != null);
        // Running an empty task after everything already queued on the event thread lets the
        // start-up work posted there finish first.
        EventQueue.invokeAndWait(() -> { });
        application = DesktopApplicationGateway.getApplication();
    }

    @Test
    public void job01Start() throws Exception {
        assertTrue(new File("msg").exists());
        assertEquals("Virtual seven", TargetDeviceConnectionManager.getTargetDeviceConnectionByName("Virtual/@7").getDescription());
        assertTrue(TargetDeviceConnectionManager.getServerDeviceConnection() instanceof GatewayConnection);
        // FTP runs because the FTPAutoStart entry in the device file is "true".
        assertTrue(application.isFtpServerOn());
        new Socket("127.0.0.1", port).close();
    }

    @Test
    public void job02SingleInstance() {
        // A second lock attempt fails while the running gateway holds the lock.
        assertFalse(new ApplicationLock().lockUserDirectory());
    }

    @Test
    public void job03OpenAndHide() throws Exception {
        // Closing the window only hides it when a tray icon is available, so without a tray this
        // job cannot pass.
        assertTrue("a system tray is needed", SystemTray.isSupported());
        onEventThread(() -> application.getContext().getActionMap().get("open").actionPerformed(null));
        assertTrue(application.getMainFrame().isVisible());
        onEventThread(() -> application.getMainFrame().dispatchEvent(new WindowEvent(application.getMainFrame(), WindowEvent.WINDOW_CLOSING)));
        assertFalse(application.getMainFrame().isVisible());
    }

    @Test
    public void job04TreeFollowsConnections() throws Exception {
        onEventThread(application::open);
        JTree tree = find(application.getMainFrame(), JTree.class, null);
        ConnectionHandler.addVirtualConnection("Added", 9, false);
        EventQueue.invokeAndWait(() -> { });
        // Tree rows show the text of ConnectionNode.toString, so description Added and name
        // Virtual/@9 give "Added (Virtual/@9)".
        assertTrue(rows(tree).contains("Added (Virtual/@9)"));
        ConnectionHandler.removeConnection("Virtual/@9");
        EventQueue.invokeAndWait(() -> { });
        assertFalse(rows(tree).contains("Virtual/@9"));
        assertTrue(rows(tree).contains("Virtual seven (Virtual/@7)"));
    }

    @Test
    public void job05Gateway() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Function 6 writes 0x1234 to register 10 of unit 7 and is echoed back; function 3
            // then reads it back as byte count 2 followed by the two bytes.
            assertArrayEquals(bytes(6, 0, 10, 0x12, 0x34), request(socket, 7, 6, 0, 10, 0x12, 0x34));
            assertArrayEquals(bytes(3, 2, 0x12, 0x34), request(socket, 7, 3, 0, 10, 0, 1));
            // Function 17 (Report Server ID) on unit 3 reaches the USB connection, and its answer
            // ends with the identification text.
            assertTrue(new String(request(socket, 3, 17)).endsWith("Drive A"));
            ConnectionHandler.addSerialConnection("", "ttyNone", 4, false);
            // Nothing answers on this port, so the gateway replies 0x83 (function 3 with the
            // exception bit set) and exception code 0x0B, target device failed to respond.
            assertArrayEquals(bytes(0x83, 0x0B), request(socket, 4, 3, 0, 0, 0, 1));
        }
        ConnectionHandler.addCanConnection("", "Vector", false);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Unit 0 addresses the gateway itself; after subscribing, requests to unit 0 go to the
            // chosen CAN connection, which also does not answer.
            request(socket, 0, subscribe("CAN/Vector"));
            assertArrayEquals(bytes(0x83, 0x0B), request(socket, 0, 3, 0, 0, 0, 1));
        }
        try (Socket socket = new Socket("127.0.0.1", lockedPort)) {
            assertEquals(-1, socket.getInputStream().read());
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), lockedPort, InetAddress.getByName("127.0.0.2"), 0)) {
            assertArrayEquals(bytes(3, 2, 0x12, 0x34), request(socket, 7, 3, 0, 10, 0, 1));
            // 0xE5 is function 101 with the exception bit set, and code 1 rejects the function
            // itself.
            assertArrayEquals("subscribing is not allowed there", bytes(0xE5, 1), request(socket, 0, subscribe("Virtual/@7")));
        }
    }

    @Test
    public void job06Subscribe() throws Exception {
        // The connection points back at the gateway's own server, unit 7, so traffic sent through
        // it reaches the virtual device.
        String name = "Ethernet/Modbus-TCP/127.0.0.1:" + port + "/@7";
        try (Socket socket = new Socket("127.0.0.1", port)) {
            request(socket, 7, 6, 0, 11, 0, 42);
            byte[] subscription = subscribe(name + ",500,0,0,40");
            // A successful subscription echoes the request; its 500 becomes the protocol timeout
            // of that Ethernet port.
            assertArrayEquals(subscription, request(socket, 0, subscription));
            assertEquals(500, ConnectionHandler.getEthCommPort("127.0.0.1", port).getProtocol().getTimeout());
            // Register 11 was set to 42 on unit 7 directly, so reading it through unit 0 shows
            // that the subscription forwards requests.
            assertArrayEquals(bytes(3, 2, 0, 42), request(socket, 0, 3, 0, 11, 0, 1));
        }
        assertTrue(Files.readString(Path.of("conf/device_configuration.xml")).contains(name));
    }

    @Test
    public void job07RemoteControl() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Function 5 on unit 0 writes coils that control the application; coil 0 switched on
            // shows the main window.
            assertArrayEquals(bytes(5, 0, 0, 0xFF, 0), request(socket, 0, 5, 0, 0, 0xFF, 0));
            waitFor(() -> application.getMainFrame().isVisible());
            request(socket, 0, 5, 0, 2, 0xFF, 0);
            waitFor(() -> !application.getMainFrame().isVisible());
            // 0x1234 is neither on (0xFF00) nor off, so it gets exception code 3; coil 3 gets code
            // 2 because it is not a control coil.
            assertArrayEquals(bytes(0x85, 3), request(socket, 0, 5, 0, 0, 0x12, 0x34));
            assertArrayEquals(bytes(0x85, 2), request(socket, 0, 5, 0, 3, 0xFF, 0));
        }
    }

    @Test
    public void job08GatewayOnOff() throws Exception {
        onEventThread(() -> application.getContext().getActionMap().get("toggleCommunicationGateway").actionPerformed(null));
        assertFalse(application.isGatewayOn());
        // Binding the port succeeds only after the switched-off gateway has released it.
        new ServerSocket(port).close();
        onEventThread(() -> application.getContext().getActionMap().get("toggleCommunicationGateway").actionPerformed(null));
        assertTrue(application.isGatewayOn());
        // The server may take a moment to listen again, so connection failures are retried until a
        // read returns function 3.
        waitFor(() -> request(new Socket("127.0.0.1", port), 7, 3, 0, 10, 0, 1)[0] == 3);
    }

    @Test
    public void job09Settings() throws Exception {
        int newPort = freePort();
        // Queued rather than waited for, so the test thread stays free to poll for the dialog
        // while it is open.
        EventQueue.invokeLater(() -> application.getContext().getActionMap().get("showModbusTCPSettings").actionPerformed(null));
        waitFor(() -> dialog() != null);
        Window dialog = dialog();
        onEventThread(() -> {
            type(dialog, "userNameField", "bob");
            type(dialog, "passwordField", "pass");
        });
        // With no home directory filled in, adding the user shows a message and writes nothing to
        // the users file.
        EventQueue.invokeLater(() -> click(dialog, "addUserButton"));
        waitFor(() -> message() != null);
        assertTrue(String.valueOf(message().getMessage()).contains("Home directory"));
        assertFalse(Files.readString(Path.of("conf/ftp_users.properties")).contains("bob"));
        // Closing the message window lets the dialog take input again.
        onEventThread(() -> SwingUtilities.getWindowAncestor(message()).dispose());
        onEventThread(() -> {
            type(dialog, "portField", String.valueOf(newPort));
            type(dialog, "homeDirectoryField", "bobhome");
            click(dialog, "addServerButton");
            click(dialog, "addUserButton");
        });
        // The added server and user take effect at once, so logging in works before OK is pressed.
        assertTrue(login("bob", "pass"));
        onEventThread(() -> {
            ((javax.swing.JList<?>) find(dialog, javax.swing.JList.class, "userList")).setSelectedValue("bob", false);
            click(dialog, "removeUserButton");
            click(dialog, "ftpCheckBox");
        });
        // Clearing the checkbox stops FTP; ticking it again restarts the server, and the removed
        // user can no longer log in.
        assertFalse(application.isFtpServerOn());
        onEventThread(() -> click(dialog, "ftpCheckBox"));
        assertFalse(login("bob", "pass"));
        onEventThread(() -> click(dialog, "okButton"));
        // OK writes the server added in the dialog to the gateway configuration.
        assertTrue(Files.readString(Path.of("conf/gateway_configuration.xml")).contains("port_number=\"" + newPort + "\""));
    }

    @Test
    public void job10Ftp() throws Exception {
        application.stopFtpServer();
        // Stopping and starting the server record the FTPAutoStart choice in the device file each
        // time.
        assertTrue(Files.readString(Path.of("conf/device_configuration.xml")).contains("\"FTPAutoStart\" description=\"false\""));
        application.startFtpServer();
        assertTrue(Files.readString(Path.of("conf/device_configuration.xml")).contains("\"FTPAutoStart\" description=\"true\""));
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", ftpPort);
        assertTrue(ftp.login("alice", "secret"));
        // An upload is refused with reply 550 until a connection is chosen with SITE CONNECTION;
        // then the file lands in the user's home folder.
        assertFalse(ftp.storeFile("a.txt", new ByteArrayInputStream(bytes(1))));
        assertEquals(550, ftp.getReplyCode());
        assertEquals(200, ftp.sendCommand("SITE CONNECTION Virtual/@7"));
        assertTrue(ftp.storeFile("a.txt", new ByteArrayInputStream(bytes(1))));
        ftp.disconnect();
        assertTrue(new File("ftphome/a.txt").exists());
    }

    @Test
    public void job13UsbConnectionNode() throws Exception {
        JTree tree = find(application.getDesktopApplicationGatewayView().getComponent(), JTree.class, null);
        // The USB connection node is found by a breadth-first search from the tree's root.
        ModbusRTUUsbConnectionNode node = (ModbusRTUUsbConnectionNode) Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot())
                .breadthFirstEnumeration()).stream().filter(n -> n instanceof ModbusRTUUsbConnectionNode).findFirst().get();
        // The node's own action map holds the actions for that connection; refresh reads its
        // identification and saves it as the description.
        onEventThread(() -> application.getContext().getActionMap(node).get("refresh").actionPerformed(new ActionEvent(tree, 0, "refresh")));
        waitFor(() -> "Drive A".equals(TargetDeviceConnectionManager.getTargetDeviceConnectionByName("USB/@3").getDescription()));
        waitFor(() -> Files.readString(Path.of("conf/device_configuration.xml")).contains("\"USB/@3\" description=\"Drive A\""));
        // Removing the connection takes it out of both the registry and the device file at once.
        onEventThread(() -> application.getContext().getActionMap(node).get("removeConnection").actionPerformed(null));
        assertNull(TargetDeviceConnectionManager.getTargetDeviceConnectionByName("USB/@3"));
        assertFalse(Files.readString(Path.of("conf/device_configuration.xml")).contains("USB/@3"));
    }

    @Test
    public void job14ExitFreesTheLock() throws Exception {
        // The second gateway gets its own working folder and user home, so its lock and session
        // files stay apart from the running gateway.
        File folder = new File("exit");
        int exitPort = freePort();
        writeConf("exit", exitPort, "", "");
        Process gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + folder.getAbsolutePath(), "-cp",
                System.getProperty("java.class.path"), DesktopApplicationGateway.class.getName())
                .directory(folder).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Coil 1 switched on tells the gateway to exit; requests are retried until the new process
        // listens and echoes function 5.
        waitFor(() -> request(new Socket("127.0.0.1", exitPort), 0, 5, 0, 1, 0xFF, 0)[0] == 5);
        assertTrue(gateway.waitFor(30, TimeUnit.SECONDS));
        try (FileChannel channel = FileChannel.open(Path.of("exit", ApplicationLock.LOCK_FILE_NAME), StandardOpenOption.WRITE)) {
            // Getting the lock from this process shows that the exiting gateway released it.
            assertNotNull(channel.tryLock());
        }
        // The window was never shown, so exiting must not save a window session file.
        assertFalse("window state saved without a window", new File(folder, ".DesktopApplicationGateway/mainFrame.session.xml").exists());
    }

    static void writeConf(String folder, int serverPort, String servers, String connections) throws IOException {
        Path conf = Path.of(folder, "conf");
        Files.createDirectories(conf);
        // The main server always allows subscribing; servers adds further server elements after
        // it.
        Files.writeString(conf.resolve("gateway_configuration.xml"), "<GatewayConfig language=\"english\"><ModbusTcpServerList port_number=\""
                + serverPort + "\" subscribe=\"true\"/>" + servers + "</GatewayConfig>");
        Files.writeString(conf.resolve("ports_configuration.xml"), "<PortsConfig><PortConfigList/></PortsConfig>");
        Files.writeString(conf.resolve("device_configuration.xml"), "<ConnectionConfigs><ConnectionList>" + connections
                + "</ConnectionList></ConnectionConfigs>");
    }

    static int freePort() throws IOException {
        // Port 0 makes the system choose a free port, which is closed again before returning.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values above 127 such as 0x83 keep their low eight bits, so exception codes can be
            // written as unsigned numbers.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static byte[] subscribe(String connection) {
        // A name of 10 characters such as CAN/Vector gives 12 bytes: function 101, the length 10,
        // then the characters.
        byte[] pdu = new byte[connection.length() + 2];
        pdu[0] = 101;
        pdu[1] = (byte) connection.length();
        System.arraycopy(connection.getBytes(), 0, pdu, 2, connection.length());
        return pdu;
    }

    /** Sends one Modbus TCP request and returns the answer's PDU. */
    static byte[] request(Socket socket, int unitId, int... pdu) throws IOException {
        return request(socket, unitId, bytes(pdu));
    }

    static byte[] request(Socket socket, int unitId, byte[] pdu) throws IOException {
        // The timeout makes a missing answer fail the read after five seconds instead of blocking
        // the test.
        socket.setSoTimeout(5000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The header is transaction id 77, protocol id 0 and a length that counts the unit id plus
        // the PDU, so a 5-byte PDU gives 6.
        out.writeShort(77);
        out.writeShort(0);
        out.writeShort(pdu.length + 1);
        out.writeByte(unitId);
        out.write(pdu);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(77, in.readShort());
        in.readShort();
        // The answer's length also counts the unit id, so one byte less remains for the PDU.
        byte[] answer = new byte[in.readShort() - 1];
        assertEquals(unitId, in.readByte());
        in.readFully(answer);
        return answer;
    }

    static boolean login(String user, String password) throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", ftpPort);
        try {
            // The connection is closed whether or not the login succeeds.
            return ftp.login(user, password);
        } finally {
            ftp.disconnect();
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Conditions are tried every 100 ms for up to 20 seconds; an exception counts as not yet
        // and is rethrown only after the deadline.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
            // A false result after the deadline fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    static void onEventThread(Runnable runnable) throws Exception {
        EventQueue.invokeAndWait(runnable);
    }

    static Window dialog() {
        for (Window window : Window.getWindows()) {
            // Only a showing window counts, so a hidden settings window gives null.
            if ("ModbusTCPSettings".equals(window.getName()) && window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    static JOptionPane message() {
        for (Window window : Window.getWindows()) {
            // The first showing window that contains an option pane gives the message.
            JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }

    static String rows(JTree tree) {
        StringBuilder rows = new StringBuilder();
        // Only visible rows are listed, so nodes under collapsed parents are left out.
        for (int row = 0; row < tree.getRowCount(); row++) {
            rows.append(tree.getPathForRow(row).getLastPathComponent()).append('\n');
        }
        return rows.toString();
    }

    /**
     * The search goes depth first in component order, and the first match is returned; a null name
     * matches any component of the type.
     */
    static <T extends Component> T find(Container container, Class<T> type, String name) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (name == null || name.equals(component.getName()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Container container, String name, String text) {
        // Text fields and buttons are found by their component names.
        find(container, JTextComponent.class, name).setText(text);
    }

    static void click(Container container, String name) {
        find(container, AbstractButton.class, name).doClick();
    }
}
