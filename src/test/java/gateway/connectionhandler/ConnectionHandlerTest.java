/*
 * Drives ConnectionHandler's static calls against the process-wide registry in
 * TargetDeviceConnectionManager and the files under conf/, recording every listener event in HEARD
 * so the events and their order can be compared. Listeners are added once for the class, while
 * emptyStart resets the registry, the port lists, the USB devices, the files and HEARD before each
 * test, because all of that is static and would otherwise leak from one test into the next. The
 * main test adds one connection of each kind, removes them, and then waits on a latch for a saved
 * serial connection to load on a worker thread.
 */
package gateway.connectionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gateway.DesktopApplicationGateway;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.weg.wcomm.deviceconnections.CommDevice;
import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.USBCommProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConnectionHandler's public calls add and remove connections and ports, and its listeners hear of
 * each change.
 */
public class ConnectionHandlerTest {

    /** What the listeners heard: "+" or "-", then a connection's name or a port's class. */
    static final List<String> HEARD = new ArrayList<>();

    /**
     * This runs once per class; adding the listeners before every test would record each event
     * twice.
     */
    @BeforeClass
    public static void listen() {
        // The tests depend on devices 3 and 4: "Drive" gets @3, and with 3 in use the next free
        // device is @4, after which none is left.
        System.setProperty("usb.devices", "3=Drive A;4=Drive B");
        // A single object implements both interfaces, so connection and port events land in one
        // list in the order they happened.
        class Recorder implements ConnectionHandler.ConnectionHandlerListener, ConnectionHandler.PortHandlerListener {
            public void connectionInserted(TargetConnection connection) { HEARD.add("+" + connection.getName()); }
            public void connectionRemoved(TargetConnection connection) { HEARD.add("-" + connection.getName()); }
            public void portInserted(Object commport) { HEARD.add("+" + commport.getClass().getSimpleName()); }
            public void portRemoved(Object commport) { HEARD.add("-" + commport.getClass().getSimpleName()); }
        }
        Recorder recorder = new Recorder();
        ConnectionHandler.addConnectionHandlerListener(recorder);
        ConnectionHandler.addPortHandlerListener(recorder);
    }

    /** Starts each test with no connection, no port, closed USB devices and a ports file that knows CAN port Vector. */
    @Before
    public void emptyStart() throws IOException {
        // Removal goes through the manager itself, not through ConnectionHandler.
        TargetDeviceConnectionManager.getTargetDevices().forEach(TargetDeviceConnectionManager::removeTargetDeviceConnection);
        ConnectionHandler.SERIAL_PORTS.clear();
        ConnectionHandler.USB_PORTS.clear();
        ConnectionHandler.ETH_PORTS.clear();
        ConnectionHandler.CAN_PORTS.clear();
        // The device is closed here so that the later check that device 3 is open reflects only
        // this test.
        USBCommProvider.getInstance().closeUSBComm();
        // The empty file still defines CAN port Vector, which addCanConnection needs at the start
        // of the main test.
        writeConf("", "");
        ConnectionHandler.loadPorts();
        // HEARD is cleared last so that events caused by loadPorts are not counted.
        HEARD.clear();
    }

    @Test
    public void job15PublicCalls() throws Exception {
        ConnectionHandler.addCanConnection("Motor", "Vector", true).get();
        ConnectionHandler.addSerialConnection("Pump", "ttyJob", 7);
        // The list holds only ttyJob, because emptyStart cleared it.
        SerialCommPort serialPort = ConnectionHandler.SERIAL_PORTS.get(0);
        serialPort.openPort();
        ModbusUsbRTUDeviceConnection usb = ConnectionHandler.addUSBAvailableConnection("Drive");
        ConnectionHandler.addModbusTCPConnection("PLC", "127.0.0.1", 1502, 1);
        ConnectionHandler.addVirtualConnection("Simulator", 9);
        // The list keeps the order of insertion; each name encodes kind, port and address, and the
        // description is the name that was passed in.
        assertEquals(List.of("CAN/Vector Motor", "Serial/ttyJob/Modbus-RTU/@7 Pump", "USB/@3 Drive",
                "Ethernet/Modbus-TCP/127.0.0.1:1502/@1 PLC", "Virtual/@9 Simulator"), registered());
        CommDevice device = USBCommProvider.getInstance().getUSBDevices().get(3);
        assertTrue(device.isOpen());

        ConnectionHandler.removeConnection(usb);
        ConnectionHandler.removeConnection("Virtual/@9");
        // The upper-case name still removes the ttyJob port, as "-SerialCommPort" below shows, but
        // the line after the removals expects its connection to stay registered.
        ConnectionHandler.removeSerialCommPort("TTYJOB");
        ConnectionHandler.removeEthCommPort("127.0.0.1", 1502);
        ConnectionHandler.removeCanPort("Vector");
        // Serial, USB and Ethernet each fire a port event before the connection event, while CAN
        // and Virtual fire none; removing a port is heard only as a port event.
        assertEquals(List.of("+CAN/Vector", "+SerialCommPort", "+Serial/ttyJob/Modbus-RTU/@7", "+UsbCommPort", "+USB/@3",
                "+EthCommPort", "+Ethernet/Modbus-TCP/127.0.0.1:1502/@1", "+Virtual/@9", "-USB/@3", "-Virtual/@9", "-SerialCommPort", "-EthCommPort"), HEARD);
        assertEquals(List.of("CAN/Vector Motor", "Serial/ttyJob/Modbus-RTU/@7 Pump", "Ethernet/Modbus-TCP/127.0.0.1:1502/@1 PLC"), registered());
        assertFalse(serialPort.isPortOpen() || device.isOpen());
        // CAN_PORTS is expected to be empty, even though removeCanPort fires no event and the CAN
        // connection stays registered.
        assertTrue(ConnectionHandler.USB_PORTS.isEmpty() && ConnectionHandler.CAN_PORTS.isEmpty());

        // A serial connection kept in conf/ loads at start on a worker thread; its port's listener hears when it is done.
        writeConf("<Connection name=\"Serial/ttyLoad/Modbus-RTU/@4\"/>", "<ComPortConfig port_name=\"ttyLoad\"><modbusRTUprotocol/></ComPortConfig>");
        CountDownLatch loaded = new CountDownLatch(1);
        // The listener is added before load, so a worker that finishes quickly cannot be missed.
        ConnectionHandler.SerialLoader.addListener("ttyLoad", port -> loaded.countDown());
        ConnectionHandler.load(DesktopApplicationGateway.getApplication());
        // await returns false after 5 seconds with no countDown, which fails the test with this
        // message.
        assertTrue("serial loader listener not told", loaded.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void sameConnectionTwiceIsAddedAndHeardOnce() {
        List<TargetDeviceConnection> added = addEach();
        // HEARD is copied because the second call changes it in place.
        List<String> heard = new ArrayList<>(HEARD);
        // The second round is expected to return the same connections and to add no events.
        assertEquals(added, addEach());
        assertEquals(heard, HEARD);
    }

    static List<TargetDeviceConnection> addEach() {
        return List.of(ConnectionHandler.addSerialConnection("", "ttyTwice", 1), ConnectionHandler.addModbusTCPConnection("", "localhost", 1502, 1),
                ConnectionHandler.addVirtualConnection("", 1), ConnectionHandler.addCanConnection("", "Vector", false).get());
    }

    @Test(expected = IllegalAccessError.class)
    public void usbAvailableSkipsDevicesInUseAndFailsWhenNoneIsFree() {
        // Taking device 3 first makes the next call pick @4 and the call after it find no free
        // device, which throws the expected error.
        ConnectionHandler.getUsbCommPort(3);
        assertEquals("USB/@4", ConnectionHandler.addUSBAvailableConnection("").getName());
        ConnectionHandler.addUSBAvailableConnection("");
    }

    @Test
    public void usbConnectionOfAnUnpluggedDeviceIsRemoved() {
        // Kept in conf/ while the device was plugged in, loaded at start after it was unplugged.
        ConnectionHandler.addUSBConnection("", false, 9);
        // Device 9 is not among the listed devices 3 and 4, yet removing it by name is expected to
        // clear it and to be heard.
        ConnectionHandler.removeConnection("USB/@9");
        assertTrue(TargetDeviceConnectionManager.getTargetDevices().isEmpty());
        assertEquals("-USB/@9", HEARD.get(HEARD.size() - 1));
    }

    /** Each registered connection as "name description". */
    static List<String> registered() {
        // Name and description are joined into one string so that a single list comparison checks
        // both.
        return TargetDeviceConnectionManager.getTargetDevices().stream().map(c -> c.getName() + " " + c.getDescription()).collect(Collectors.toList());
    }

    /** Deletes conf/ and writes a device file with these entries and a ports file with these ports and CAN port Vector. */
    static void writeConf(String connections, String ports) throws IOException {
        try (Stream<Path> files = Files.walk(Path.of("conf"))) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException missing) {
        }
        Files.createDirectories(Path.of("conf"));
        Files.writeString(Path.of("conf", ConnectionHandler.DEVICE_CONFIG_FILE_NAME),
                "<ConnectionConfigs><ConnectionList>" + connections + "</ConnectionList></ConnectionConfigs>");
        // Every ports file ends with CAN port Vector after the ports passed in, so CAN connections
        // can always be added.
        Files.writeString(Path.of("conf", ConnectionHandler.PORT_CONFIG_FILE_NAME),
                "<PortsConfig><PortConfigList>" + ports + "<CanPortConfig port_name=\"Vector\"/></PortConfigList></PortsConfig>");
    }
}
