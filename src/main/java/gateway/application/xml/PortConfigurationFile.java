/*
 * Saves the gateway's serial, USB and Ethernet port settings to an XML file and reads them back.
 * store copies the live port objects held in ConnectionHandler's static collections into a JAXB
 * object tree, wraps it in a PortsConfig root element and writes it as indented XML to
 * conf/ports_configuration.xml. loadFile parses a given file with a StAX reader that has DTD and
 * external-entity support turned off, unmarshals it, passes the result through checkRevision to
 * upgrade older files, and returns only the port list. Both methods log failures at SEVERE and do
 * not throw, so callers get no exception to react to.
 */
package gateway.application.xml;

import gateway.application.xml.generated.ComPortConfigType;
import gateway.application.xml.generated.EthPortConfigType;
import gateway.application.xml.generated.ModbusRTUProtocolType;
import gateway.application.xml.generated.ObjectFactory;
import gateway.application.xml.generated.PortConfigListType;
import gateway.application.xml.generated.PortsConfigType;
import gateway.application.xml.generated.UsbPortConfigType;
import gateway.connectionhandler.ConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.weg.wcomm.modbus.tcp.EthCommPort;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.UsbCommPort;

public class PortConfigurationFile {

    /**
     * The path "conf/ports_configuration.xml" is relative, so it resolves against the process
     * working directory, and each call overwrites the whole file.
     */
    public static void store() {
        String strFileName = new File("conf", ConnectionHandler.PORT_CONFIG_FILE_NAME).getPath();

        try {
            ObjectFactory obj = new ObjectFactory();
            PortsConfigType portsConfig = obj.createPortsConfigType();
            PortConfigListType listPorts = obj.createPortConfigListType();

            // Each serial port becomes one ComPortConfig entry in collection order; the serial
            // timeout is written twice, once on the port element and once in its Modbus block,
            // while the delays come from the port object itself rather than from its protocol.
            for (SerialCommPort serialPort : ConnectionHandler.SERIAL_PORTS) {
                ComPortConfigType commport = obj.createComPortConfigType();
                commport.setPortName(serialPort.getPortName());
                commport.setBaudRate(serialPort.getBaudRate());
                commport.setDataBits(serialPort.getDataBits());
                commport.setStopBits(serialPort.getStopBits());
                commport.setParity(serialPort.getParity());
                commport.setTimeout(serialPort.getTimeout());
                ModbusRTUProtocolType modbus = obj.createModbusRTUProtocolType();
                modbus.setTimeout(serialPort.getTimeout());
                modbus.setTransmissionDelay(serialPort.getTransmissionDelay());
                modbus.setResponseDelay(serialPort.getResponseDelay());
                modbus.setDeviceTelegramSize(serialPort.getProtocol().getDeviceTelegramSize());
                commport.setModbusRTUprotocol(modbus);
                listPorts.getComPortConfig().add(commport);
            }

            // Only a single USB port configuration is stored; the last USB port wins
            for (UsbCommPort usbPort : ConnectionHandler.USB_PORTS) {
                // A fresh Modbus block is built on every pass; if USB_PORTS is empty,
                // UsbPortConfig stays null and no USB element is written at all.
                ModbusRTUProtocolType modbus = obj.createModbusRTUProtocolType();
                modbus.setTimeout(usbPort.getProtocol().getTimeout());
                modbus.setTransmissionDelay(usbPort.getProtocol().getTransmissionDelay());
                modbus.setResponseDelay(usbPort.getProtocol().getResponseDelay());
                modbus.setDeviceTelegramSize(usbPort.getProtocol().getDeviceTelegramSize());
                // The container is created only on the first pass, so later passes replace its
                // Modbus block; its timeout attribute is never set here, so it is written as 0.
                if (listPorts.getUsbPortConfig() == null) {
                    listPorts.setUsbPortConfig(new UsbPortConfigType());
                }
                listPorts.getUsbPortConfig().setModbusRTUprotocol(modbus);
            }

            // Unlike serial ports, Ethernet ports take host, port number, timeout and delays all
            // from their protocol object.
            for (EthCommPort ethPort : ConnectionHandler.ETH_PORTS) {
                EthPortConfigType commport = obj.createEthPortConfigType();
                commport.setHostName(ethPort.getProtocol().getHostAddress());
                commport.setPort(ethPort.getProtocol().getPortNumber());
                ModbusRTUProtocolType modbus = obj.createModbusRTUProtocolType();
                modbus.setTimeout(ethPort.getProtocol().getTimeout());
                modbus.setTransmissionDelay(ethPort.getProtocol().getTransmissionDelay());
                modbus.setResponseDelay(ethPort.getProtocol().getResponseDelay());
                modbus.setDeviceTelegramSize(ethPort.getProtocol().getDeviceTelegramSize());
                commport.setModbusRTUprotocol(modbus);
                listPorts.getEthPortConfig().add(commport);
            }

            // CAN controllers are configured in the file alone, so its CAN entries are kept.
            PortConfigListType oldPorts = loadFile(strFileName);
            if (oldPorts != null) {
                listPorts.getCanPortConfig().addAll(oldPorts.getCanPortConfig());
            }

            portsConfig.setPortConfigList(listPorts);
            // The context is built from ObjectFactory, so every type it creates is known to the
            // marshaller; it is rebuilt on each call.
            JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
            Marshaller marshaller = context.createMarshaller();

            // set this flag to true to format the output
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            File xmlFile = new File(strFileName);
            // The parent is always "conf", so getParentFile is never null here; if the directory
            // cannot be created, the FileOutputStream below fails with an IOException that is
            // logged.
            xmlFile.getParentFile().mkdirs();

            try (FileOutputStream outputStream = new FileOutputStream(xmlFile)) {
                // PortsConfigType is wrapped through createPortsConfig so the document gets the
                // PortsConfig root tag; try-with-resources closes the stream even when marshalling
                // fails.
                marshaller.marshal(obj.createPortsConfig(portsConfig), outputStream);
            }

        } catch (JAXBException | IOException e) {
            // Only the message is logged, not the stack trace, and it may be null for some
            // exceptions.
            Logger.getLogger(PortConfigurationFile.class.getName()).severe(e.getMessage());
        }
    }

    /**
     * Returns null when the file is missing or unreadable, when the XML is malformed, or when JAXB
     * rejects it, so callers must check for null before use.
     */
    public static PortConfigListType loadFile(String strFileName) {
        try {
            JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            try (FileInputStream inputStream = new FileInputStream(strFileName)) {
                // DTDs and external entities are not needed in the configuration file
                XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                // The unmarshaller reads from this preconfigured reader, so the parsing
                // restrictions set above apply to the whole document.
                XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(inputStream);
                // The result is expected to wrap a PortsConfigType, which means the file's root
                // element must be PortsConfig.
                JAXBElement<?> element =(JAXBElement<?>)  unmarshaller.unmarshal(reader);
                // The revision upgrade changes only the returned objects in memory; the file on
                // disk is unchanged until store runs.
                PortsConfigType configs = checkRevision((PortsConfigType)element.getValue());
                return configs.getPortConfigList();
            }
        } catch (JAXBException | IOException | XMLStreamException e) {
            Logger.getLogger(PortConfigurationFile.class.getName()).severe(e.getMessage());
        }
        return null;
    }

    // Files with a revision below 2 are upgraded to revision 2 by setting the
    // device telegram size of every port configuration to 40.
    private static PortsConfigType checkRevision(PortsConfigType configs) {
        // Example: a revision 1 file whose com port has a device telegram size of 20 comes back
        // with 40 and revision 2; a file at revision 2 or higher is returned untouched.
        if (configs.getRevision() < 2) {
            configs.getPortConfigList().getComPortConfig().forEach(c ->
                    c.getModbusRTUprotocol().setDeviceTelegramSize((short) 40));
            // USB is a single optional element that may be null, whereas the com and eth getters
            // always return a list, possibly empty, so only USB needs this check.
            if (configs.getPortConfigList().getUsbPortConfig() != null) {
                configs.getPortConfigList().getUsbPortConfig().getModbusRTUprotocol().setDeviceTelegramSize((short) 40);
            }
            configs.getPortConfigList().getEthPortConfig().forEach(c ->
                    c.getModbusRTUprotocol().setDeviceTelegramSize((short) 40));
            // The tree is marked as revision 2 so a second pass over the same objects would change
            // nothing.
            configs.setRevision(2);
        }
        return configs;
    }
}
