/*
 * Serves as the gateway's own Modbus TCP server device. A function code 101 request carries a
 * connection string, and createConnection parses it into a USB, serial or Ethernet target. When
 * the request gives non-default values, port and protocol settings are adjusted to match. Write
 * Single Coil requests on coils 0 to 2 open the desktop window, exit the application or hide the
 * window. Other function codes go to the inherited handling, and the FTP client also calls
 * createConnection when its connection is set.
 */
package gateway;

import gateway.connectionhandler.ConnectionHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.exception.ServerFailureException;
import net.weg.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.weg.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;
import net.weg.wcomm.modbus.util.Util;
import net.weg.wcomm.modbus.wrapper.SubscribeClientIndicationWrapper;
import net.weg.wcomm.modbus.wrapper.SubscribeClientResponseWrapper;
import net.weg.wcomm.modbus.wrapper.WriteSingleCoilIndicationWrapper;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.UsbCommPort;

public class GatewayConnection extends ModbusTcpServerDeviceConnection {

    public GatewayConnection() {
        setName("SERVER_CONNECTION");
    }

    @Override
    protected ModbusPDU processWriteSingleCoil(ModbusPDU indicationPDU) {
        WriteSingleCoilIndicationWrapper wrapper = new WriteSingleCoilIndicationWrapper(indicationPDU);
        // Masking with 0xFFFF keeps both as unsigned 16-bit numbers, so a word of 0xFF00 compares
        // equal to 0xFF00 whatever sign the word type gives it.
        int intOutputAddress = 0xFFFF & Util.toWord(wrapper.getOutputAddress());
        int intOutputValue = 0xFFFF & Util.toWord(wrapper.getOutputValue());

        // The value is checked before the address: only 0xFF00 (on) and 0x0000 (off) are accepted,
        // and any other value gives exception code 3 (illegal data value).
        if (intOutputValue != 0xFF00 && intOutputValue != 0x0000) {
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), (byte) 3);
        }

        // Only coils 0, 1 and 2 exist, so address 3 or above gives exception code 2 (illegal data
        // address).
        if (intOutputAddress > 2) {
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), (byte) 2);
        }

        // Either valid value triggers the coil's action, because setCoil switches on the address
        // alone.
        setCoil(intOutputAddress, intOutputValue == 0xFF00);

        // On success the reply echoes the request bytes.
        return new ModbusPDU(indicationPDU.getBytes());
    }

    private void setCoil(int address, boolean value) {
        DesktopApplicationGateway application = DesktopApplicationGateway.getApplication();
        switch (address) {
            case 0:
                application.open();
                break;
            case 1:
                // The exit runs five seconds later on its own thread, so this handler returns its
                // response before the application shuts down.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    application.exit();
                }, 5, TimeUnit.SECONDS);
                break;
            case 2:
                // a window never opened has nothing to hide
                if (application.applicationView != null) {
                    application.hide(application.applicationView);
                }
                break;
        }
    }

    @Override
    public ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {
        byte functionCode = indicationPDU.getFunctionCode();

        switch (functionCode) {
            // subscribe client request
            case 101:
                final SubscribeClientIndicationWrapper wrapper = new SubscribeClientIndicationWrapper(indicationPDU);

                // The request's device ID serves as the connection string, and the reply is built
                // from the request whether or not a connection was created.
                createConnection(wrapper.getDeviceID());
                return new SubscribeClientResponseWrapper(indicationPDU);
            default:
                return super.processService(indicationPDU);
        }
    }

    /**
     * Does nothing when parsing gives null or when the physical layer matches none of the three
     * cases.
     */
    public static void createConnection(String connectionStr) {
        Util.SubscribeMessage commMessage = Util.createCommMessage(connectionStr);
        if (commMessage != null) {
            switch (commMessage.getPhysicalLayer()) {
                case "USB":
                    final Util.UsbMessage usbMessage = (Util.UsbMessage) commMessage;
                    UsbCommPort usbCommPort = ConnectionHandler.getUsbCommPort(commMessage.getUnitId());

                    // Protocol parameters are rewritten only when the message is non-default and
                    // at least one of timeout, transmission delay, response delay or telegram size
                    // differs from the port's protocol.
                    if (!usbMessage.isDefaultValue()
                            && (usbCommPort.getProtocol().getTransmissionDelay() != usbMessage.getTransmissionDelay()
                            || usbCommPort.getProtocol().getResponseDelay() != usbMessage.getResponseDelay()
                            || usbCommPort.getProtocol().getTimeout() != usbMessage.getTimeout()
                            || usbCommPort.getProtocol().getDeviceTelegramSize() != usbMessage.getDeviceTelegramSize())) {
                        usbCommPort.setProtocolParams(usbMessage.getTimeout(),
                                usbMessage.getTransmissionDelay(),
                                usbMessage.getResponseDelay(),
                                usbMessage.getDeviceTelegramSize());
                    }
                    break;

                case "Serial":
                    final Util.SerialMessage serialMessage = (Util.SerialMessage) commMessage;
                    SerialCommPort serialCommPort = ConnectionHandler.getSerialCommPort(serialMessage.getSerialPort());

                    // A serial port that does not exist is ignored entirely, and no connection is
                    // added.
                    if (serialCommPort.portExists()) {
                        if (!serialMessage.isDefaultValue()
                                && (serialCommPort.getBaudRate() != serialMessage.getBaudrate()
                                || serialCommPort.getDataBits() != serialMessage.getDatabits()
                                || serialCommPort.getStopBits() != serialMessage.getStopbits()
                                || serialCommPort.getParity() != serialMessage.getParity())) {

                            // If baud rate, data bits, stop bits or parity differ, the port is
                            // closed, reconfigured and then reopened.
                            serialCommPort.closePort();
                            serialCommPort.setPortParams(serialMessage.getBaudrate(), serialMessage.getDatabits(),
                                    serialMessage.getStopbits(), serialMessage.getParity(), serialMessage.getTimeout());
                            serialCommPort.openPort();
                        }

                        // The connection is added even for a default-valued message, and its
                        // protocol is then compared with the message without an isDefaultValue
                        // check.
                        ModbusSerialRTUDeviceConnection serialConnection = ConnectionHandler.addSerialConnection("",
                                serialCommPort, serialMessage.getUnitId(),  true);

                        ModbusSerialRTUMaster protocol = serialConnection.getProtocol();

                        if (protocol.getTransmissionDelay() != serialMessage.getTransmissionDelay()
                                || protocol.getResponseDelay() != serialMessage.getResponseDelay()
                                || protocol.getTimeout() != serialMessage.getTimeout()
                                || protocol.getDeviceTelegramSize() != serialMessage.getDeviceTelegramSize()) {
                            
                                // The new values are applied through the comm port, not through
                                // the connection's protocol object.
                                serialCommPort.setProtocolParams(serialMessage.getTimeout(),
                                        serialMessage.getTransmissionDelay(), serialMessage.getResponseDelay(),
                                        serialMessage.getDeviceTelegramSize());
                        }
                    }
                    break;

                case "Ethernet":
                    final Util.EthernetMessage ethernetMessage = (Util.EthernetMessage) commMessage;

                    // Ethernet targets are keyed by host, TCP port and unit id; any protocol
                    // changes are set directly on the connection's ModbusTCPMaster.
                    ModbusTCPDeviceConnection modbusTCPConnection = ConnectionHandler.addModbusTCPConnection("",
                            ethernetMessage.getHost(), ethernetMessage.getTcpPort(), ethernetMessage.getUnitId(), true);

                    ModbusTCPMaster protocol = modbusTCPConnection.getProtocol();
                    if (!ethernetMessage.isDefaultValue()
                            && (protocol.getTransmissionDelay() != ethernetMessage.getTransmissionDelay()
                            || protocol.getResponseDelay() != ethernetMessage.getResponseDelay()
                            || protocol.getTimeout() != ethernetMessage.getTimeout()
                            || protocol.getDeviceTelegramSize() != ethernetMessage.getDeviceTelegramSize())) {
                            protocol.setTimeout(ethernetMessage.getTimeout());
                            protocol.setTransmissionDelay(ethernetMessage.getTransmissionDelay());
                            protocol.setResponseDelay(ethernetMessage.getResponseDelay());
                            protocol.setDeviceTelegramSize(ethernetMessage.getDeviceTelegramSize());
                    }
                    break;
            }
        }
    }
}
