/*
 * Keeps process-wide registries of serial, USB, Ethernet and CAN ports and builds Modbus RTU,
 * Modbus TCP, CAN and virtual device connections on top of them. Each lookup reuses an existing
 * port or connection with the same key and creates one only on a miss. load stores the gateway
 * reference, then loadPorts applies the XML port settings, then loadConnections rebuilds every
 * stored device line; ports must be loaded first because USB port creation reads the protocol
 * block that loadPorts fills in. Every new connection passes through addConnection, which
 * registers it with TargetDeviceConnectionManager, may open its USB device, optionally rewrites
 * the device file and notifies connection listeners. Serial connections read at start-up are built
 * on SwingWorker threads by SerialLoader, which tracks per-port loading state and fires one-shot
 * listeners when a port finishes.
 */
package gateway.connectionhandler;

import br.ufc.locem.wcomm.can.CanDeviceConnection;
import br.ufc.locem.wcomm.can.client.CanController;
import br.ufc.locem.wcomm.can.client.CanMaster;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.ConfigurationFile;
import gateway.application.xml.PortConfigurationFile;
import gateway.application.xml.generated.ModbusRTUProtocolType;
import gateway.application.xml.generated.PortConfigListType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import net.weg.wcomm.deviceconnections.CommDevice;
import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;
import net.weg.wcomm.modbus.tcp.EthCommPort;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;
import net.weg.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.USBCommProvider;
import net.weg.wcomm.usb.UsbCommPort;
import net.weg.wcomm.virtual.VirtualDevice;
import net.weg.wcomm.virtual.VirtualDeviceConnection;
import net.weg.wcomm.virtual.client.VirtualMaster;

public class ConnectionHandler{

    /**
     * Both file names are always resolved through new File("conf", name), so they are read from a
     * conf directory relative to the process working directory.
     */
    static public final String PORT_CONFIG_FILE_NAME = "ports_configuration.xml";
    static public final String DEVICE_CONFIG_FILE_NAME = "device_configuration.xml"; //Arquivo onde ficará armazenado os dispositivos configurados pelo usuário.
    /**
     * Shared registries used by every static method: get* methods search them first and create*
     * methods append to them, so callers that go through get* get one object per port key.
     */
    public final static ArrayList<SerialCommPort> SERIAL_PORTS = new ArrayList<>();
    public final static ArrayList<UsbCommPort> USB_PORTS = new ArrayList<>();
    public final static ArrayList<EthCommPort> ETH_PORTS = new ArrayList<>();
    public final static ArrayList<CanController> CAN_PORTS = new ArrayList<>();

    /**
     * Set by load before any ports or connections are read.
     */
    public static DesktopApplicationGateway desktopAppGateway;
    /**
     * The single timeout, delay and telegram-size block applied to every USB port. It is filled by
     * loadPorts and stays null until then, so createUsbCommPort needs loadPorts to have run first
     * or it throws NullPointerException.
     */
    private static ModbusRTUProtocolType modbusRtuProtocolUsb;

    /**
     * Retorna uma porta serial, criando-a se ainda não existir.
     *
     * @param strPort: nome da porta serial
     * @return porta serial a partir do nome da porta
     */
    static public synchronized SerialCommPort getSerialCommPort(String strPort){
        // Names compare case-insensitively, so "com1" returns a port registered as "COM1". A miss
        // falls through to creation, and since creation uses new, this never returns null.
        for (SerialCommPort commport : SERIAL_PORTS)
            if (commport.getPortName().equalsIgnoreCase(strPort))
                return commport;
        return createSerialCommPort(strPort);
    }

    /**
     * Cria uma nova porta serial a partir do nome da porta.
     *
     * @param strPort: nome da porta serial
     * @return porta serial criada
     */
    private static synchronized SerialCommPort createSerialCommPort(String strPort){
        // The port starts with only its name; if no entry in the port file matches, it keeps the
        // defaults SerialCommPort gives it.
        SerialCommPort commport = new SerialCommPort(strPort);
        SERIAL_PORTS.add(commport);

        // configura a porta de acordo com o arquivo xml
        PortConfigListType list = PortConfigurationFile.loadFile(new File("conf", PORT_CONFIG_FILE_NAME).getPath());
        // The port file is read from disk again on every creation. Every entry whose name matches
        // case-insensitively is applied in file order, so with duplicate entries the last one
        // wins.
        list.getComPortConfig().stream().filter(commportconfig -> (commportconfig.getPortName().equalsIgnoreCase(strPort))).forEach(commportconfig -> {
            commport.setPortParams(
                commportconfig.getBaudRate(),//baudrate
                commportconfig.getDataBits(),//databits
                commportconfig.getStopBits(),//stopbits
                commportconfig.getParity(),//parity
                commportconfig.getModbusRTUprotocol().getTimeout()//timeout
            );
            // Protocol settings come from the same entry's Modbus RTU block: timeout, transmission
            // delay, response delay and telegram size, in that order. The timeout is thus passed
            // both as a port parameter and as a protocol parameter.
            commport.setProtocolParams(
                    commportconfig.getModbusRTUprotocol().getTimeout(),
                    commportconfig.getModbusRTUprotocol().getTransmissionDelay(),
                    commportconfig.getModbusRTUprotocol().getResponseDelay(),
                    commportconfig.getModbusRTUprotocol().getDeviceTelegramSize()
            );
         });
        
        // Listeners hear of the port only after it is configured, and they run inside this
        // synchronized method, so they hold the class lock while they run.
        firePortInserted(commport);
        return commport;
    }

    /**
     * Remove uma porta serial a partir do nome da porta.
     *
     * @param strPort: nome da porta serial
     */
    public static synchronized void removeSerialCommPort(String strPort){
        // An explicit Iterator lets entries be removed during the scan without
        // ConcurrentModificationException. Every case-insensitive match is closed, removed and
        // announced, not only the first.
        for (Iterator<SerialCommPort> it = SERIAL_PORTS.iterator(); it.hasNext();) {
            SerialCommPort commport = it.next();
            if (commport.getPortName().equalsIgnoreCase(strPort)){
                // The port is closed before removal, so removal listeners receive a port that is
                // already closed.
                commport.closePort();
                it.remove();
                firePortRemoved(commport);
            }
        }
    }

    /**
     * Adiciona uma nova conexão serial Modbus a partir do nome da porta, nome
     * do dispositivo e endereço do dispositivo.
     *
     * @param strDescription: descrição do dispositivo
     * @param strPort: nome da porta serial
     * @param intAddress: endereço do dispositivo na rede
     * @return Conexão serial
     */
    public static ModbusSerialRTUDeviceConnection addSerialConnection(String strDescription, String strPort, int intAddress){
        // Storing defaults to true, so the device file is rewritten after the connection is added.
        return addSerialConnection(strDescription, strPort, intAddress, true);
    }
   
    /**
     * Adiciona uma nova conexão serial Modbus a partir do nome da porta, nome
     * do dispositivo e endereço do dispositivo.
     *
     * @param strDescription: descrição do dispositivo
     * @param strPort: nome da porta serial
     * @param intAddress: endereço do dispositivo na rede
     * @param blnStore: flag indicando se deve ser salvo no arquivo
     * @return Conexão serial
     */
    public static ModbusSerialRTUDeviceConnection addSerialConnection(String strDescription, String strPort, int intAddress, boolean blnStore){
        // Resolves or creates the port, which loads its XML settings on first use.
        SerialCommPort commport = getSerialCommPort(strPort);
        if (commport == null) return null;
        return addSerialConnection(strDescription, commport, intAddress, blnStore);
    }
     
    /**
     * Adiciona uma nova conexão serial Modbus a partir da porta serial e
     * endereço do dispositivo.
     *
     * @param strDescription: descrição do dispositivo
     * @param commport: porta serial
     * @param intAddress: endereço do dispositivo na rede
     * @param blnStore: flag indicando se deve ser salvo no arquivo
     * @return Conexão serial
     */
    public static ModbusSerialRTUDeviceConnection addSerialConnection(String strDescription, SerialCommPort commport, int intAddress, boolean blnStore){
        // Every connection on this port shares its Modbus RTU master. The connection name is
        // derived from this master together with the address.
        ModbusSerialRTUMaster serialProtocol = commport.getProtocol();
        
        // If a registered connection already carries the name createName builds for this master
        // and address, that connection is returned and nothing is added, stored or announced. The
        // cast relies on such a name belonging only to a serial RTU connection.
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()){
            if (ModbusSerialRTUDeviceConnection.createName(serialProtocol, intAddress).equals(tdc.getName()))
                return (ModbusSerialRTUDeviceConnection) tdc;
        }
        
        ModbusSerialRTUDeviceConnection connection = new ModbusSerialRTUDeviceConnection(serialProtocol, intAddress);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }
    
    /**
     * Ports are keyed by device number, so repeated calls with the same number share one port; a
     * miss creates and announces a new one.
     */
    public static UsbCommPort getUsbCommPort(int deviceNumber){
        for(UsbCommPort commport : USB_PORTS)
            if(deviceNumber==commport.getDeviceNumber())
                return commport;
        return createUsbCommPort(deviceNumber);
    }

    /**
     * Returns the USB protocol block set by loadPorts, or null before loadPorts has run.
     */
    public static ModbusRTUProtocolType getModbusRTUProtocolUsb() {
        return modbusRtuProtocolUsb;
    }
    
    /**
     * Unlike serial and Ethernet ports, USB ports have no per-device settings: every one of them
     * receives the single modbusRtuProtocolUsb block.
     */
    private static UsbCommPort createUsbCommPort(int deviceNumber){
        UsbCommPort commport = new UsbCommPort(deviceNumber);
        USB_PORTS.add(commport);
        
        commport.setProtocolParams(
            modbusRtuProtocolUsb.getTimeout(), 
            modbusRtuProtocolUsb.getTransmissionDelay(), 
            modbusRtuProtocolUsb.getResponseDelay(), 
            modbusRtuProtocolUsb.getDeviceTelegramSize()
        );

        firePortInserted(commport);
        return commport;
    }
    
    
    public static ModbusUsbRTUDeviceConnection addUSBAvailableConnection(String strDescription){
        // Picks the first device number in the USB provider's map that has no entry in USB_PORTS
        // yet; which device counts as first depends on the iteration order of that map.
        for (Map.Entry<Integer, ? extends CommDevice> usbDevice : USBCommProvider.getInstance().getUSBDevices().entrySet()) {
            int deviceNumber = usbDevice.getKey().intValue();
            // marca com -1 os dispositivos que já possuem porta em uso
            for (int j = 0; j < USB_PORTS.size() && deviceNumber != -1; j++) {
                if (USB_PORTS.get(j).getDeviceNumber() == usbDevice.getKey().intValue()) {
                    deviceNumber = -1;
                }
            }
            if (deviceNumber != -1) {
                // Always stores, so the device file is rewritten after the new USB connection is
                // added.
                return addUSBConnection(strDescription, true, deviceNumber);
            }   
        }
        
        // Reached when the provider lists no devices or every listed device already has a port.
        throw new IllegalAccessError("USB device not available.");
    }
    
    public static ModbusUsbRTUDeviceConnection addUSBConnection(String strDescription, boolean blnStore, int deviceNumber){
        // Reuses or creates the port for this number; a newly created port is announced to port
        // listeners before the connection exists.
        UsbCommPort usbport = getUsbCommPort(deviceNumber);
        if(usbport==null) return null;
        
        // The description is set before addConnection so that connection listeners already see it.
        ModbusUsbRTUDeviceConnection connection = createUSBConnection(usbport, deviceNumber);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        
        return connection;
    }    
             
    /**
     * Builds a connection without registering it; a caller that wants it tracked, stored or
     * announced must pass it to addConnection.
     */
    public static ModbusUsbRTUDeviceConnection createUSBConnection(UsbCommPort usbPort, int deviceNumber){
        return new ModbusUsbRTUDeviceConnection(usbPort.getProtocol(), deviceNumber);
    }
    
    /**
     * A port matches only when both values read back from its TCP master agree: the host address,
     * compared case-insensitively, and the exact port number.
     */
    public static EthCommPort getEthCommPort(String strHostName, int intPort){
        for (EthCommPort commport : ETH_PORTS)
            if (commport.getProtocol().getHostAddress().equalsIgnoreCase(strHostName)
                    && commport.getProtocol().getPortNumber() == intPort)
                return commport;
        return createEthCommPort(strHostName, intPort);
    }

    private static EthCommPort createEthCommPort(String strHostName, int intPort){
        // The port is registered first. If no entry matches both host and port, its protocol keeps
        // the settings EthCommPort starts with.
        EthCommPort commport = new EthCommPort(strHostName, intPort);
        ETH_PORTS.add(commport);
        
        // configura a porta de acordo com o arquivo xml
        PortConfigListType list = PortConfigurationFile.loadFile(new File("conf", PORT_CONFIG_FILE_NAME).getPath());
        // Only protocol settings are applied here, since a TCP port has no baud rate or framing.
        // They are taken from the entry's Modbus RTU block, and every matching entry is applied in
        // order.
        list.getEthPortConfig().stream().filter(commportconfig -> (commportconfig.getHostName().equalsIgnoreCase(strHostName) && commportconfig.getPort() == intPort)).forEach(commportconfig -> {
            commport.setProtocolParams(
                    commportconfig.getModbusRTUprotocol().getTimeout(),
                    commportconfig.getModbusRTUprotocol().getTransmissionDelay(),
                    commportconfig.getModbusRTUprotocol().getResponseDelay(),
                    commportconfig.getModbusRTUprotocol().getDeviceTelegramSize()
            );
         });
        
        firePortInserted(commport);
        return commport;
    }
    
    /**
     * Uses the same iterator-removal pattern as removeSerialCommPort: every match is closed,
     * removed and then announced to port listeners.
     */
    public static void removeEthCommPort(String strHostName, int intPort){
        for (Iterator<EthCommPort> it = ETH_PORTS.iterator(); it.hasNext();) {
            EthCommPort commport = it.next();
            if (commport.getProtocol().getHostAddress().equalsIgnoreCase(strHostName)
                    && commport.getProtocol().getPortNumber() == intPort){
                commport.closePort();
                it.remove();
                firePortRemoved(commport);
            }
        }
    }

    /**
     * Adiciona uma nova conexão TCP Modbus a partir do host, porta TCP e
     * endereço do dispositivo.
     *
     * @param strDescription: descrição do dispositivo
     * @param strHostName: nome do host
     * @param intPort: porta TCP do host
     * @param intUnitID: endereço do dispositivo na rede
     * @return Conexão TCP
     */
    public static ModbusTCPDeviceConnection addModbusTCPConnection(String strDescription, String strHostName, int intPort, int intUnitID){
        // Storing defaults to true.
        return addModbusTCPConnection(strDescription, strHostName, intPort, intUnitID, true);
    }
    
    /**
     * Adiciona uma nova conexão TCP Modbus a partir do host, porta TCP e
     * endereço do dispositivo.
     *
     * @param strDescription: descrição do dispositivo
     * @param strHostName: nome do host
     * @param intPort: porta TCP do host
     * @param intUnitID: endereço do dispositivo na rede
     * @param blnStore: flag indicando se deve ser salvo no arquivo
     * @return Conexão TCP
     */
    public static ModbusTCPDeviceConnection addModbusTCPConnection(String strDescription, String strHostName, int intPort, int intUnitID, boolean blnStore){
        EthCommPort commport = getEthCommPort(strHostName, intPort);
        if(commport==null) return null;
        
        ModbusTCPMaster tcpProtocol = commport.getProtocol();
        // An existing connection with the name derived from this master and unit ID is returned as
        // it is, keeping its old description and skipping storage and notification.
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()) {
            if (ModbusTCPDeviceConnection.createName(tcpProtocol, intUnitID).equals(tdc.getName()))
                return (ModbusTCPDeviceConnection) tdc;
        }

        ModbusTCPDeviceConnection connection = new ModbusTCPDeviceConnection(tcpProtocol, intUnitID);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }
    
    public static Optional<UsbCommPort> getUsbConnection(TargetConnection connection) {
        if (connection.getName().startsWith("USB")) {
            int deviceNumber = Integer.valueOf(connection.getName().substring((connection.getName().indexOf('@') + 1)));
            return USB_PORTS.stream().filter(u -> (u.getDeviceNumber() == deviceNumber)).findAny();
        }
        return Optional.empty();
    }
    
    /**
     * Looks up a controller by name, case-insensitively, and creates one on a miss.
     */
    public static synchronized CanController getCanPort(String canDevice){
        for (CanController controller : CAN_PORTS)
            if (controller.getName().equalsIgnoreCase(canDevice))
                return controller;
        return createCanPort(canDevice);
    }

    private static synchronized CanController createCanPort(String canDeviceName){
        // configura a porta de acordo com o arquivo xml
        PortConfigListType list = PortConfigurationFile.loadFile(new File("conf", PORT_CONFIG_FILE_NAME).getPath());
        // Builds the controller from the first CAN entry whose name matches case-insensitively.
        // Going by the argument order in the mapping lambda, the fallback values are the wcomm CAN
        // address, device CAN address, priority, channel mask and baud rate. The fallback is built
        // only when no entry matches, and under the requested name, so a later getCanPort finds it.
        CanController canController = list.getCanPortConfig().stream()
            .filter(config -> (config.getPortName().equalsIgnoreCase(canDeviceName)))
            .map(c -> new CanController(canDeviceName,
                                        c.getWcommCanAddress(),
                                        c.getDeviceCanAddress(),
                                        c.getPriority(),
                                        c.getDeviceChannelMask(),
                                        c.getBaudRate()))
            .findAny()
            .orElseGet(() -> new CanController(canDeviceName, 0x40, 0x20, 6, 0, 500000));
        
        
        // CAN controllers are added to the registry but are not announced through
        // firePortInserted.
        CAN_PORTS.add(canController);
        return canController;
    }
    
        
    /**
     * Remove uma porta CAN a partir do nome do dispositivo.
     *
     * @param canDeviceName: nome do dispositivo CAN
     */
    public static synchronized void removeCanPort(String canDeviceName){
        for (Iterator<CanController> it = CAN_PORTS.iterator(); it.hasNext();) {
            CanController controller = it.next();
            if (controller.getName().equalsIgnoreCase(canDeviceName)){
                // The controller's device is closed before removal; no port-removed event is fired
                // for CAN.
                controller.closeDevice();
                it.remove();
            }
        }
    }
    
    /**
     * Adiciona uma nova conexão CAN a partir do nome do dispositivo CAN.
     * Disponível apenas em arquitetura de 64 bits.
     *
     * @param strDescription: descrição do dispositivo
     * @param canDeviceName: nome do dispositivo CAN
     * @param blnStore: flag indicando se deve ser salvo no arquivo
     * @return Conexão CAN, ou vazio em arquitetura de 32 bits
     */
    public static Optional<CanDeviceConnection> addCanConnection(String strDescription, String canDeviceName, boolean blnStore) {
        Optional<CanDeviceConnection> deviceConnection;
        // CAN support depends on the data model the JVM reports in sun.arch.data.model. Any value
        // other than "64" logs a warning and returns empty without touching CAN_PORTS or the
        // manager.
        String arch = System.getProperty("sun.arch.data.model");
        if (arch.equals("64")) {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "Reading CAN port info");
            CanController canPort = getCanPort(canDeviceName);
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "creating CAN connection", canPort.getName());
            // Optional.of would throw on null, but the controller overload always returns a
            // connection.
            deviceConnection = Optional.of(addCanConnection(strDescription, canPort, blnStore));
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "{0} created", canPort.getName());
        } else {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.WARNING, "CAN Vector disabled on 32-bit architecture.");
            deviceConnection = Optional.empty();
        }
        return deviceConnection;
    }
    /**
     * Adiciona uma nova conexão CAN a partir do controlador CAN.
     *
     * @param strDescription: descrição do dispositivo
     * @param canController: controlador CAN
     * @param blnStore: flag indicando se deve ser salvo no arquivo
     * @return Conexão CAN
     */
    public static CanDeviceConnection addCanConnection(String strDescription, CanController canController, boolean blnStore){
        // For every registered connection, a fresh CanMaster is built only to compute the derived
        // name. A match returns the existing connection, so at most one CAN connection is kept per
        // derived name.
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()) {
            CanMaster protocol = new CanMaster(canController);
            if (CanDeviceConnection.createName(protocol).equals(tdc.getName())){
                return (CanDeviceConnection) tdc;
            }
        }

        // The registered connection wraps its own new CanMaster around the shared controller.
        CanDeviceConnection connection = new CanDeviceConnection(new CanMaster(canController));
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }

    /**
     * Adiciona uma conexão virtual e salva no arquivo.
     *
     * @param strDescription: descrição do dispositivo
     * @param intAddress: endereço do dispositivo
     * @return conexão virtual
     */
    public static VirtualDeviceConnection addVirtualConnection(String strDescription, int intAddress){
        // Storing defaults to true.
        return addVirtualConnection(strDescription, intAddress, true);
    }
    
    /**
     * Adiciona uma conexão virtual
     *
     * @param strDescription: descrição do dispositivo
     * @param intAddress: endereço do dispositivo
     * @param blnStore: flag indicando se deve ser salvo no arquivo
     * @return conexão virtual
     */
    public static VirtualDeviceConnection addVirtualConnection(String strDescription, int intAddress, boolean blnStore){
        // A new virtual device and master are built before the duplicate check, so a duplicate
        // call discards them and returns the registered connection. The (byte) cast keeps the low
        // 8 bits: 300 becomes 44 for the master, while the name and the connection use the full
        // int 300.
        VirtualDevice device = new VirtualDevice();
        VirtualMaster protocol = new VirtualMaster((byte) intAddress, device);
        
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices())
            if (VirtualDeviceConnection.createName(protocol, intAddress).equals(tdc.getName()))
                return (VirtualDeviceConnection) tdc;
        
        VirtualDeviceConnection connection = new VirtualDeviceConnection(protocol, intAddress);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }
    
    /**
     * Adiciona uma conexão a lista de conexões e atualiza o arquivo.
     *
     * @param connection: conexão a ser adicionada
     * @param blnStore: flag indicando se deve ser salvo no arquivo
     * @return conexão
     */
    public static TargetDeviceConnection addConnection(TargetDeviceConnection connection, boolean blnStore) {
        // A null connection skips registration but still reaches store and the listeners below,
        // which then receive null.
        if(connection!=null){
            TargetDeviceConnectionManager.addTargetDeviceConnection(connection);
            // For a USB connection, the provider's matching device is opened if the provider still
            // lists it; other connection types yield empty here and skip this step.
            Optional<UsbCommPort> commPort = getUsbConnection(connection);
            // A device number missing from the provider's map leaves the connection registered but
            // its device closed.
            if (commPort.isPresent() && USBCommProvider.getInstance() != null) {
                Map<Integer, ? extends CommDevice> usbDevices = USBCommProvider.getInstance().getUSBDevices();
                if(usbDevices.containsKey(commPort.get().getDeviceNumber())){
                    usbDevices.get(commPort.get().getDeviceNumber()).openPort();
                }
            }
        }
        
        // writeFile is given only the path, so the file content comes from state outside this
        // call; the write runs after registration.
        if (blnStore) {
            store();
        }
        
        // Listeners are notified last, after the optional write, synchronously and in registration
        // order.
        fireConnectionInserted(connection);
        return connection;
    }

    /**
     * Remove uma conexão da lista de conexões e atualiza o arquivo.
     *
     * @param connection: conexão a ser removida
     * @return true
     */
    public static boolean removeConnection(TargetDeviceConnection connection){
        // instanceof is false only for null, so every non-null connection is disconnected before
        // it leaves the manager.
        if(connection instanceof TargetDeviceConnection){
            connection.getModbusHelper().disconnect();
        }

        TargetDeviceConnectionManager.removeTargetDeviceConnection(connection);
        
        // USB connections also close the provider's device and drop the port from USB_PORTS, so a
        // later addUSBConnection for the same number creates and announces a fresh port.
        if(connection instanceof ModbusUsbRTUDeviceConnection){
            Optional<UsbCommPort> commPort = getUsbConnection(connection);
            if (commPort.isPresent()) {
                // A device that the provider no longer lists has nothing to close.
                Optional.ofNullable(USBCommProvider.getInstance().getUSBDevices().get(commPort.get().getDeviceNumber())).ifPresent(CommDevice::closePort);
                USB_PORTS.remove(commPort.get());
            }
        }
        
        // Removal always rewrites the device file; unlike addConnection, there is no flag to skip
        // it.
        store();
        fireConnectionRemoved(connection);
        // Always true once the steps above complete; failures surface as exceptions instead.
        return true;
    }

    /**
     * Remove uma conexão da lista de conexões e atualiza o arquivo.
     *
     * @param connectionName: nome da conexão a ser removida
     * @return true
     */
    public static boolean removeConnection(String connectionName){
        // Looks the connection up by name in the manager and delegates to the overload that takes
        // a connection.
        TargetDeviceConnection connection = TargetDeviceConnectionManager.getTargetDeviceConnectionByName(connectionName);
        return removeConnection(connection);
    }

    /**
     * Carrega as portas e as conexões a partir dos arquivos de configuração.
     */
    public static void load(DesktopApplicationGateway gateway){
        // The order matters: ports and the USB protocol block must exist before loadConnections
        // creates connections on them.
        desktopAppGateway = gateway;
        loadPorts();
        loadConnections();
    }

    /**
     * Atualiza config TCP, Serial e USB baseado no arquivo de configuração de portas.
     */
    public static void loadPorts(){
        // configura a porta de acordo com o arquivo xml
        PortConfigListType list = PortConfigurationFile.loadFile(new File("conf", PORT_CONFIG_FILE_NAME).getPath());
        // Each serial entry goes through getSerialCommPort, so an unknown port is created (reading
        // the file once more) and is then configured again here; a known port has its settings
        // refreshed from the file.
        list.getComPortConfig().stream().map((commportconfig) -> {
            SerialCommPort commport = getSerialCommPort(commportconfig.getPortName());
            commport.setPortParams(
                commportconfig.getBaudRate(),//baudrate
                commportconfig.getDataBits(),//databits
                commportconfig.getStopBits(),//stopbits
                commportconfig.getParity(),//parity
                commportconfig.getModbusRTUprotocol().getTimeout()//timeout
            );
            commport.setProtocolParams(
                commportconfig.getModbusRTUprotocol().getTimeout(),
                commportconfig.getModbusRTUprotocol().getTransmissionDelay(),
                commportconfig.getModbusRTUprotocol().getResponseDelay(),
                commportconfig.getModbusRTUprotocol().getDeviceTelegramSize()
            );
            return commport;  
        }).filter(commport -> !SerialLoader.isLoading(commport.getPortName())).forEach(commport -> {
            SerialLoader.setLoaded(commport.getPortName());
        });
        
        // USB settings are global: either the file's USB block, or defaults of zero delays, a
        // timeout of 1000 and a telegram size of 40.
        if(list.getUsbPortConfig()!=null){
            modbusRtuProtocolUsb = list.getUsbPortConfig().getModbusRTUprotocol();
        }else{
            modbusRtuProtocolUsb = new ModbusRTUProtocolType();
            modbusRtuProtocolUsb.setResponseDelay(0);
            modbusRtuProtocolUsb.setTransmissionDelay(0);
            modbusRtuProtocolUsb.setTimeout(1000);
            modbusRtuProtocolUsb.setDeviceTelegramSize((short) 40);
        }
        
        // Ethernet entries get the same get-or-create then refresh treatment. CAN entries are not
        // read here; createCanPort reads them on demand.
        list.getEthPortConfig().forEach((commportconfig) -> {
            EthCommPort commport = getEthCommPort(commportconfig.getHostName(), commportconfig.getPort());
            commport.setProtocolParams(
                    commportconfig.getModbusRTUprotocol().getTimeout(),
                    commportconfig.getModbusRTUprotocol().getTransmissionDelay(),
                    commportconfig.getModbusRTUprotocol().getResponseDelay(),
                    commportconfig.getModbusRTUprotocol().getDeviceTelegramSize()
            );
        });
    }

    /**
     * Cria as conexões salvas no arquivo de configuração de dispositivos.
     */
    public static void loadConnections(){
        // Each element is an array whose first item is a slash-separated key and whose second item
        // is the description; the port file is read here as well to check serial entries.
        ArrayList<String[]> connections = ConfigurationFile.loadFile(new File("conf", DEVICE_CONFIG_FILE_NAME).getPath());
        PortConfigListType list = PortConfigurationFile.loadFile(new File("conf", PORT_CONFIG_FILE_NAME).getPath());
        
        //Para cada conexão no arquivo de dispositivos
        connections.forEach( strConnectionConfig -> {
            // The key splits into fields by '/': the first field picks the branch, and the later
            // fields carry the port, the protocol and an address that has a one-character prefix.
            String[] strConnectionName = strConnectionConfig[0].split("/");
            String strDescription = strConnectionConfig[1];
            // This key is not a device: its description holds the flag, and only the exact string
            // "true" starts the FTP server. An IOException is logged and the loop carries on; the
            // key then matches none of the device branches below.
            if(strConnectionName[0].equalsIgnoreCase("FTPAutoStart")){
                try {
                    if(strDescription.equals("true")) DesktopApplicationGateway.getApplication().startFtpServer();
                } catch (IOException ex) {
                    Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            //Se device for Serial
            if (strConnectionName[0].equalsIgnoreCase("Serial")) {
                String strCommPortName = strConnectionName[1];
                String strProtocol = strConnectionName[2];
                //Se protocolo for Modbus-RTU
                if (strProtocol.equalsIgnoreCase("Modbus-RTU") && list.getComPortConfig() != null) {
                    list.getComPortConfig().stream()
                            .filter(comPort -> comPort.getPortName().equals(strCommPortName))
                            .map((_item) -> {
                                // The fourth key field without its first character is the Modbus
                                // address: "@7" gives 7. A bad number throws NumberFormatException
                                // out of loadConnections and stops all later entries.
                                return Integer.parseInt(strConnectionName[3].substring(1));
                            }).map((intAddress) -> {
                        // The constructor marks the port as loading on this thread, before the
                        // worker starts.
                        return new SerialLoader(strCommPortName, strDescription, intAddress);
                    }).forEachOrdered((serial) -> {
                        // execute hands doInBackground to SwingWorker's worker thread; done later
                        // runs on the Swing event thread.
                        serial.execute();
                    });
                }
            }
            
            //Se device for USB
            else if (strConnectionName[0].equalsIgnoreCase("USB")) {
                // The second field without its first character is the device number. false avoids
                // rewriting the device file while it is being read.
                int deviceNumber = Integer.parseInt(strConnectionName[1].substring(1));
                addUSBConnection(strDescription, false, deviceNumber);
            }
            
            //Se device for Ethernet
            else if(strConnectionName[0].equalsIgnoreCase("Ethernet")) {
                String strProtocol = strConnectionName[1];
                String strHostName = strConnectionName[2];
                // 502 is the standard Modbus TCP port, used when the host field has no colon;
                // "host:1502" instead gives port 1502 and host "host".
                int intPort = 502;
                int i = strHostName.indexOf(":");
                if(i!=-1){
                    intPort = Integer.parseInt(strHostName.substring(i+1));
                    strHostName = strHostName.substring(0,i);
                }
                //Se protocolo for Modbus-TCP
                if(strProtocol.equalsIgnoreCase("Modbus-TCP")){
                    // The unit ID is read from the fourth field after dropping its first
                    // character.
                    int intUnitID = Integer.parseInt(strConnectionName[3].substring(1));
                    addModbusTCPConnection(strDescription, strHostName, intPort, intUnitID, false);
                } 
            }
            else if(strConnectionName[0].equalsIgnoreCase("CAN")) {
                // The CAN name selects the port-file entry inside createCanPort. On a JVM that
                // does not report 64-bit, nothing is added.
                String canName = strConnectionName[1];
                //Creates a new CAN Controller using the port from config file
                //Then create a CAN connection using controller
                addCanConnection(strDescription, canName, false);
            }
            else if(strConnectionName[0].equalsIgnoreCase("Virtual")) {
                // The address is read from the second field after dropping its first character;
                // false keeps the device file from being rewritten.
                int intUnitID = Integer.parseInt(strConnectionName[1].substring(1));
                addVirtualConnection(strDescription, intUnitID, false);
            }
        });
    }
    
    /**
     * Builds one serial Modbus connection off the Swing event thread and registers it back on the
     * event thread in done. Static state is shared by all loaders and keyed by exact port name:
     * loadingPorts holds ports that have loaders, loadedPorts holds finished ports, and listeners
     * holds one-shot SerialLoaderListeners per port.
     */
    public static class SerialLoader extends SwingWorker<ModbusSerialRTUDeviceConnection, ModbusSerialRTUDeviceConnection> {
        final String strPort;
        final String strDescription;
        final int intAddress;
        
        /**
         * Membership uses ArrayList.contains, so port names compare case-sensitively here.
         */
        static ArrayList<String> loadingPorts = new ArrayList<>();
        static ArrayList<String> loadedPorts = new ArrayList<>();
        /**
         * Incremented when background work starts, on the worker threads, and decremented in done.
         */
        static final AtomicInteger loading_cnxn_count = new AtomicInteger();
        static HashMap<String, ArrayList<SerialLoaderListener>> listeners = new HashMap<>();
        
        public SerialLoader(String strPort, String strDescription, int intAddress) {
            this.strPort = strPort;
            this.strDescription = strDescription;
            this.intAddress = intAddress;
            // A port is listed only once, however many loaders share it.
            if(!isLoading(strPort)) loadingPorts.add(strPort);
        }
        
        @Override
        protected ModbusSerialRTUDeviceConnection doInBackground() throws Exception {
            // Runs on a worker thread. getSerialCommPort is synchronized, so concurrent loaders
            // for one port end up with the same port object.
            loading_cnxn_count.incrementAndGet();
            SerialCommPort commport = getSerialCommPort(strPort);
            
            if (commport != null) {
                // The connection is only built here; registration waits for done, so the manager
                // and listeners are touched on the event thread.
                ModbusSerialRTUDeviceConnection connection = new ModbusSerialRTUDeviceConnection(commport.getProtocol(), intAddress);
                connection.setDescription(strDescription);
                return connection;
            }
            return null;
        }
        
        @Override
        protected void done() {
            try {
                // get returns the doInBackground result or throws ExecutionException wrapping its
                // failure; on that path the log entry is written and the loader still finishes below.
                ModbusSerialRTUDeviceConnection connection = get();
                // A null result, meaning no port, registers nothing; false keeps start-up loading
                // from rewriting the device file.
                if(connection!=null)
                    addConnection(connection, false);
                
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                loading_cnxn_count.decrementAndGet();
                
                // Only the first loader to finish for a port that is still loading marks it,
                // clears its loading entry and fires its listeners; later loaders for the same
                // port skip this. (loadPorts may have marked the port loaded already.)
                if(isLoading(strPort)){
                    loadedPorts.add(strPort);
                    loadingPorts.remove(strPort);
                    fireSerialLoaded(strPort);
                }
            }
        }

        /**
         * Exact-name check against the loading list.
         */
        public static boolean isLoading(String strPort){
            return loadingPorts.contains(strPort);
        }

        /**
         * Exact-name check against the finished list.
         */
        public static boolean isPortLoaded(String strPort){
            return loadedPorts.contains(strPort);
        }
        
        /**
         * Marks a port loaded only when no loader is pending for it; when one is pending, done
         * does the marking instead.
         */
        private static void setLoaded(String strPort){
            if(!isLoading(strPort)) {
                loadedPorts.add(strPort);
            }
        }

        /**
         * Listeners are grouped by port name, with the per-port list created on first use, and
         * duplicates are ignored by equals.
         */
        public static void addListener(String strPort, SerialLoaderListener listener) {
            ArrayList<SerialLoaderListener> portListeners = listeners.get(strPort);
            if(portListeners==null) {
                portListeners = new ArrayList<>();
                listeners.put(strPort, portListeners);
            }
            if(!portListeners.contains(listener)) portListeners.add(listener);
        }
        
        /**
         * Each listener is removed through the iterator right after it is called, and the emptied
         * entry is dropped from the map, so a second load of the same port notifies nobody.
         */
        private static void fireSerialLoaded(String strPort) {
            ArrayList<SerialLoaderListener> portListeners = listeners.get(strPort);
            if(portListeners==null) return;
            Iterator<SerialLoaderListener> it = portListeners.iterator();
            while(it.hasNext()){
                SerialLoaderListener listener = it.next();
                listener.serialLoaded(strPort);
                it.remove();
            }
            if(portListeners.isEmpty()) listeners.remove(strPort);
        }
    }
    
    /**
     * Told the port name when the first serial loader for that port finishes.
     */
    public static interface SerialLoaderListener {
        public void serialLoaded(String strPort);
    }

    /**
     * Receives every connection passed through addConnection and removeConnection, on the caller's
     * thread.
     */
    public static interface ConnectionHandlerListener {
        public void connectionInserted(TargetConnection connection);
        public void connectionRemoved(TargetConnection connection);
    }

    /**
     * Ports arrive as Object because one interface serves serial, USB and Ethernet ports;
     * listeners must check the type themselves.
     */
    public static interface PortHandlerListener {
        public void portInserted(Object commport);
        public void portRemoved(Object commport);
    }
    
    /**
     * Atualiza o arquivo de configuração de dispositivos e o de portas
     */
    public static void store(){
        // Writes the device file under conf; only the path is passed, so ConfigurationFile decides
        // the content. The ports file goes with it, since a stored serial connection is restored
        // only when its port is in that file.
        ConfigurationFile.writeFile(new File("conf", DEVICE_CONFIG_FILE_NAME).getPath());
        PortConfigurationFile.store();
    }
    
    // LISTENERS
    
    private final static ArrayList<ConnectionHandlerListener> LISTENERS = new ArrayList<>();
    
    /**
     * A listener already present by equals is not added twice.
     */
    public static void addConnectionHandlerListener(ConnectionHandlerListener listener){
        if(!LISTENERS.contains(listener))
            LISTENERS.add(listener);
    }

    public static void removeConnectionHandlerListener(ConnectionHandlerListener listener){
        LISTENERS.remove(listener);
    }

    /**
     * Listeners run synchronously, in registration order; one that throws stops the rest and
     * propagates to the add or remove call.
     */
    private static void fireConnectionInserted(TargetConnection connection) {
        LISTENERS.forEach(listener -> {
            listener.connectionInserted(connection);
        });
    }

    private static void fireConnectionRemoved(TargetConnection connection) {
        LISTENERS.forEach(listener -> {
            listener.connectionRemoved(connection);
        });
    }

    // LISTENERS
    
    static ArrayList<PortHandlerListener> portHandlerListeners = new ArrayList<>();
    
    /**
     * A listener already present by equals is not added twice.
     */
    public static void addPortHandlerListener(PortHandlerListener listener){
        if(!portHandlerListeners.contains(listener))
            portHandlerListeners.add(listener);
    }

    public static void removePortHandlerListener(PortHandlerListener listener){
        portHandlerListeners.remove(listener);
    }

    /**
     * Called from the create and remove paths of serial, USB and Ethernet ports; for serial ports
     * this happens while the class lock is held.
     */
    private static void firePortInserted(Object commport) {
        portHandlerListeners.forEach(listener -> {
            listener.portInserted(commport);
        });
    }

    /**
     * Called after the port has been closed and removed from its registry, so listeners cannot
     * find it through get* without recreating it.
     */
    private static void firePortRemoved(Object commport) {
        portHandlerListeners.forEach(listener -> {
            listener.portRemoved(commport);
        });
    }

}
