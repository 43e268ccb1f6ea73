/*
 * Registry that JAXBContext.newInstance(ObjectFactory.class) scans to learn every bound type in
 * this package. It offers a plain creation method for each type and declares three global root
 * elements, PortsConfig, ConnectionConfigs and GatewayConfig, which store and loadFile depend on
 * to write and recognise the document root.
 */
package gateway.application.xml.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * All three root names use the empty namespace, so the XML files carry unqualified root tags.
     */
    private static final QName _PortsConfig_QNAME = new QName("", "PortsConfig");
    private static final QName _ConnectionConfigs_QNAME = new QName("", "ConnectionConfigs");
    private static final QName _GatewayConfig_QNAME = new QName("", "GatewayConfig");

    /**
     * JAXB needs a public no-argument constructor to create the registry itself.
     */
    public ObjectFactory() {
    }


    public PortConfigListType createPortConfigListType() {
        return new PortConfigListType();
    }

    public GatewayConfigType createGatewayConfigType() {
        return new GatewayConfigType();
    }


    public ComPortConfigType createComPortConfigType() {
        return new ComPortConfigType();
    }

    public ConnectionConfigsType createConnectionConfigsType() {
        return new ConnectionConfigsType();
    }

    public CanPortConfigType createCanPortConfigType() {
        return new CanPortConfigType();
    }

    public ConnectionType createConnectionType() {
        return new ConnectionType();
    }

    public ModbusTcpServerListType createModbusTcpServerListType() {
        return new ModbusTcpServerListType();
    }

    public ModbusRTUProtocolType createModbusRTUProtocolType() {
        return new ModbusRTUProtocolType();
    }

    public EthPortConfigType createEthPortConfigType() {
        return new EthPortConfigType();
    }

    public PortsConfigType createPortsConfigType() {
        return new PortsConfigType();
    }

    public ConnectionListType createConnectionListType() {
        return new ConnectionListType();
    }

    public UsbPortConfigType createUsbPortConfigType() {
        return new UsbPortConfigType();
    }

    /**
     * Wraps a PortsConfigType with the PortsConfig name and a null scope, which marks it as a
     * global element; store marshals exactly this wrapper.
     */
    @XmlElementDecl(namespace = "", name = "PortsConfig")
    public JAXBElement<PortsConfigType> createPortsConfig(PortsConfigType value) {
        return new JAXBElement<>(_PortsConfig_QNAME, PortsConfigType.class, null, value);
    }

    /**
     * Declares ConnectionConfigs as a second possible document root, bound to
     * ConnectionConfigsType.
     */
    @XmlElementDecl(namespace = "", name = "ConnectionConfigs")
    public JAXBElement<ConnectionConfigsType> createConnectionConfigs(ConnectionConfigsType value) {
        return new JAXBElement<>(_ConnectionConfigs_QNAME, ConnectionConfigsType.class, null, value);
    }

    /**
     * Declares GatewayConfig as a third possible document root, bound to GatewayConfigType.
     */
    @XmlElementDecl(namespace = "", name = "GatewayConfig")
    public JAXBElement<GatewayConfigType> createGatewayConfig(GatewayConfigType value) {
        return new JAXBElement<>(_GatewayConfig_QNAME, GatewayConfigType.class, null, value);
    }

}
