/*
 * Checks that connections are written to the device file and loaded again at the next start, for
 * each kind of connection. start imitates a new process by emptying the connection registry and
 * the port maps before loading from conf/, and writeConf rebuilds conf/ before each test.
 * registered and stored give name-to-description maps of the registry and of the file, so the two
 * can be compared with those written.
 */
package gateway.application.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gateway.DesktopApplicationGateway;
import gateway.connectionhandler.ConnectionHandler;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connections written to conf/device_configuration.xml (and their ports to
 * conf/ports_configuration.xml) come back at the next start.
 */
public class ConnectionsKeptTest {

    static final String DEVICES = new File("conf", ConnectionHandler.DEVICE_CONFIG_FILE_NAME).getPath();

    @BeforeClass
    public static void usbDevice() {
        // USB address 3 must answer for the USB entry to be registered at load.
        System.setProperty("usb.devices", "3=Drive A");
    }

    @Test
    public void job11ConnectionsAreStoredAndComeBack() throws Exception {
        // Every kind of connection appears once, so the check covers each loader.
        Map<String, String> connections = Map.of("Serial/ttyKept/Modbus-RTU/@7", "Pump", "USB/@3", "Drive",
                "Ethernet/Modbus-TCP/127.0.0.1:1502/@1", "PLC", "Virtual/@9", "Simulator", "CAN/Vector", "Motor");
        writeConf(connections);
        Map<String, String> stored = new HashMap<>(connections);
        // Storing also writes the FTP auto start entry, which is "false" here.
        stored.put(ConfigurationFile.FTP_AUTO_START, "false");
        // The second pass loads what the first pass stored, so a loss in either direction shows
        // up.
        for (int start = 1; start <= 2; start++) {
            start();
            // Serial and USB connections register in the background, so the comparison waits for
            // them first.
            waitFor(() -> registered().equals(connections));
            assertEquals("start " + start, connections, registered());
            ConnectionHandler.store();
            assertEquals("start " + start, stored, stored());
        }
    }

    @Test
    public void serialConnectionRemovedAfterStartLeavesTheFile() throws Exception {
        String name = "Serial/ttyGone/Modbus-RTU/@2";
        writeConf(Map.of(name, "Old"));
        start();
        waitFor(() -> registered().containsKey(name));
        ConnectionHandler.removeConnection(name);
        // Removing the connection must also rewrite the device file, without a separate store
        // call.
        assertFalse("a removed serial connection stays in the device file", stored().containsKey(name));
    }

    @Test
    public void serialEntryStillLoadingIsKept() throws Exception {
        String name = "Serial/ttySlow/Modbus-RTU/@5";
        writeConf(Map.of(name, "Kept"));
        // As at a real start, loading runs on the event thread, so no serial loader is done yet.
        EventQueue.invokeAndWait(() -> {
            start();
            ConnectionHandler.store();
        });
        assertEquals("Kept", stored().get(name));
    }

    /** Deletes conf/ and writes a device file with these entries and a ports file with the serial ports and CAN port Vector. */
    static void writeConf(Map<String, String> connections) throws IOException {
        try (Stream<Path> files = Files.walk(Path.of("conf"))) {
            // Reverse order puts files before their folders, so each folder is empty by the time
            // it is deleted; a missing conf/ is ignored.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException missing) {
        }
        Files.createDirectories(Path.of("conf"));
        Files.writeString(Path.of(DEVICES), connections.entrySet().stream()
                .map(c -> "<Connection name=\"" + c.getKey() + "\" description=\"" + c.getValue() + "\"/>")
                .collect(Collectors.joining("", "<ConnectionConfigs><ConnectionList>", "</ConnectionList></ConnectionConfigs>")));
        // The ports file declares every serial port the tests use, plus the CAN port Vector.
        Files.writeString(Path.of("conf", ConnectionHandler.PORT_CONFIG_FILE_NAME), Stream.of("ttyKept", "ttyGone", "ttySlow")
                .map(port -> "<ComPortConfig port_name=\"" + port + "\"><modbusRTUprotocol/></ComPortConfig>")
                .collect(Collectors.joining("", "<PortsConfig><PortConfigList>", "<CanPortConfig port_name=\"Vector\"/></PortConfigList></PortsConfig>")));
    }

    /** Empties the registries, as in a new process, and loads ports and connections from conf/. */
    static void start() {
        // Clearing the registry and all four port maps leaves the loader with nothing from an
        // earlier start.
        TargetDeviceConnectionManager.getTargetDevices().forEach(TargetDeviceConnectionManager::removeTargetDeviceConnection);
        ConnectionHandler.SERIAL_PORTS.clear();
        ConnectionHandler.USB_PORTS.clear();
        ConnectionHandler.ETH_PORTS.clear();
        ConnectionHandler.CAN_PORTS.clear();
        ConnectionHandler.load(DesktopApplicationGateway.getApplication());
    }

    static Map<String, String> registered() {
        return TargetDeviceConnectionManager.getTargetDevices().stream()
                .collect(Collectors.toMap(TargetDeviceConnection::getName, TargetDeviceConnection::getDescription));
    }

    static Map<String, String> stored() {
        // Each loaded entry holds the name at index 0 and the description at index 1.
        return ConfigurationFile.loadFile(DEVICES).stream().collect(Collectors.toMap(c -> c[0], c -> c[1]));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to five seconds and never fails; the assertion that follows
        // decides.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
    }
}
