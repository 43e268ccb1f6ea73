/*
 * Checks that the device telegram size of every port kind survives a store and reload, and that a
 * revision 1 ports file reads back with size 40 even though 20 was written. Both tests first build
 * the ports file on disk with writePorts, so they share conf/ under the working directory and each
 * one wipes it before starting.
 */
package gateway.application.xml;

import static org.junit.Assert.assertEquals;

import gateway.application.xml.generated.PortConfigListType;
import gateway.connectionhandler.ConnectionHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * PortConfigurationFile keeps the telegram size of a port, and upgrades a revision 1 file to 40.
 */
public class PortConfigurationFileTest {

    /**
     * A relative path, resolved against the working directory; writePorts writes it and loadFile
     * reads it, so both tests look at the same file.
     */
    static final String PORTS = Path.of("conf", ConnectionHandler.PORT_CONFIG_FILE_NAME).toString();
    /**
     * Size 20 differs from the 40 expected for revision 1, so the second test can tell that the
     * size was replaced rather than kept.
     */
    static final String PROTOCOL = "<modbusRTUprotocol device_telegram_size=\"20\"/>";

    /** Deletes conf/ and writes a ports file of this revision with a serial, a USB and an Ethernet port of telegram size 20. */
    static void writePorts(int revision) throws IOException {
        // Files.walk throws NoSuchFileException, an IOException, when conf/ does not exist yet;
        // the empty catch lets the first run go on.
        try (Stream<Path> files = Files.walk(Path.of("conf"))) {
            // Reverse order puts each path before its parent (conf/x.xml sorts ahead of conf), so
            // files are deleted before their folder, which File.delete could not remove while it
            // still held files.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException missing) {
        }
        Files.createDirectories(Path.of("conf"));
        // The com and Ethernet ports are lists, read below with get(0), while the USB port is a
        // single element.
        Files.writeString(Path.of(PORTS), "<PortsConfig revision=\"" + revision + "\"><PortConfigList><ComPortConfig port_name=\"ttyFile\">"
                + PROTOCOL + "</ComPortConfig><UsbPortConfig>" + PROTOCOL + "</UsbPortConfig><EthPortConfig host_name=\"127.0.0.1\" port=\"1502\">"
                + PROTOCOL + "</EthPortConfig></PortConfigList></PortsConfig>");
    }

    @Test
    public void job12TelegramSizeSurvivesStoreAndLoad() throws IOException {
        // Revision 2 is used, so the test expects the size of 20 to be kept rather than replaced.
        writePorts(2);
        ConnectionHandler.loadPorts();
        ConnectionHandler.getUsbCommPort(3);
        // The file is stored after the ports have been loaded into ConnectionHandler and USB port
        // 3 has been requested, so a size lost on that path would read back as something other
        // than 20.
        PortConfigurationFile.store();
        PortConfigListType list = PortConfigurationFile.loadFile(PORTS);
        assertEquals(20, list.getComPortConfig().get(0).getModbusRTUprotocol().getDeviceTelegramSize());
        assertEquals(20, list.getUsbPortConfig().getModbusRTUprotocol().getDeviceTelegramSize());
        assertEquals(20, list.getEthPortConfig().get(0).getModbusRTUprotocol().getDeviceTelegramSize());
    }

    @Test
    public void revisionOneFileLoadsWithTelegramSize40() throws IOException {
        writePorts(1);
        // Only loadFile is called here, so the change to 40 is expected from parsing alone.
        PortConfigListType list = PortConfigurationFile.loadFile(PORTS);
        assertEquals(40, list.getComPortConfig().get(0).getModbusRTUprotocol().getDeviceTelegramSize());
        assertEquals(40, list.getUsbPortConfig().getModbusRTUprotocol().getDeviceTelegramSize());
        assertEquals(40, list.getEthPortConfig().get(0).getModbusRTUprotocol().getDeviceTelegramSize());
    }
}
