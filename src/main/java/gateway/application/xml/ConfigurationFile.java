/*
 * Reads and writes the device file, conf/device_configuration.xml: one Connection entry, name and
 * description, for every target connection, and a last FTPAutoStart entry whose description tells
 * whether the FTP server runs. The FTPAutoStart entry comes last because loadConnections reads the
 * entries in file order and starting FTP stores the file again: every other connection is then
 * already back. Serial connections whose port is still being loaded are kept from the old file.
 * Also holds the XML reading and writing that GatewayConfigurationFile shares.
 */
package gateway.application.xml;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.generated.ConnectionConfigsType;
import gateway.application.xml.generated.ConnectionListType;
import gateway.application.xml.generated.ConnectionType;
import gateway.application.xml.generated.ObjectFactory;
import gateway.connectionhandler.ConnectionHandler.SerialLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

public class ConfigurationFile {

    public static final String FTP_AUTO_START = "FTPAutoStart";

    /**
     * Returns each stored entry as {name, description}; an empty list when the file is missing or
     * unreadable.
     */
    public static ArrayList<String[]> loadFile(String strFileName) {
        ArrayList<String[]> connections = new ArrayList<>();
        ConnectionConfigsType configs = (ConnectionConfigsType) read(strFileName);
        if (configs != null && configs.getConnectionList() != null) {
            configs.getConnectionList().getConnection().forEach(c -> connections.add(
                    new String[]{c.getName(), c.getDescription() == null ? "" : c.getDescription()}));
        }
        return connections;
    }

    public static void writeFile(String strFileName) {
        ObjectFactory obj = new ObjectFactory();
        ConnectionListType list = obj.createConnectionListType();
        for (TargetConnection connection : TargetDeviceConnectionManager.getTargetDevices()) {
            add(list, connection.getName(), connection.getDescription());
        }
        // A serial connection is registered only when its loader is done: until then the old
        // entry stands for it.
        loadFile(strFileName).stream()
                .filter(c -> c[0].startsWith("Serial/") && SerialLoader.isLoading(c[0].split("/")[1]))
                .filter(c -> list.getConnection().stream().noneMatch(n -> n.getName().equals(c[0])))
                .forEach(c -> add(list, c[0], c[1]));
        add(list, FTP_AUTO_START, String.valueOf(DesktopApplicationGateway.getApplication().isFtpServerOn()));

        ConnectionConfigsType configs = obj.createConnectionConfigsType();
        configs.setConnectionList(list);
        write(strFileName, obj.createConnectionConfigs(configs));
    }

    private static void add(ConnectionListType list, String strName, String strDescription) {
        ConnectionType connection = new ObjectFactory().createConnectionType();
        connection.setName(strName);
        connection.setDescription(strDescription);
        list.getConnection().add(connection);
    }

    /**
     * Unmarshals a file with DTDs and external entities turned off; null when it is missing or
     * unreadable.
     */
    static Object read(String strFileName) {
        if (!new File(strFileName).exists()) {
            return null;
        }
        try (FileInputStream inputStream = new FileInputStream(strFileName)) {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            JAXBElement<?> element = (JAXBElement<?>) JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller()
                    .unmarshal(xmlInputFactory.createXMLStreamReader(inputStream));
            return element.getValue();
        } catch (JAXBException | IOException | XMLStreamException e) {
            Logger.getLogger(ConfigurationFile.class.getName()).severe(e.getMessage());
        }
        return null;
    }

    /**
     * Writes a root element as indented XML, creating the folder when needed.
     */
    static void write(String strFileName, JAXBElement<?> root) {
        File xmlFile = new File(strFileName);
        xmlFile.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream outputStream = new FileOutputStream(xmlFile)) {
            Marshaller marshaller = JAXBContext.newInstance(ObjectFactory.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(root, outputStream);
        } catch (JAXBException | IOException e) {
            Logger.getLogger(ConfigurationFile.class.getName()).severe(e.getMessage());
        }
    }
}
