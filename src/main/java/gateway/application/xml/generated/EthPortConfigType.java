/*
 * JAXB binding for an Ethernet port entry: host name and TCP port as attributes, and the protocol
 * block of its Modbus TCP master.
 */
package gateway.application.xml.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EthPortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class EthPortConfigType {

    protected ModbusRTUProtocolType modbusRTUprotocol;
    @XmlAttribute(name = "host_name", required = true)
    protected String hostName;
    @XmlAttribute(name = "port", required = true)
    protected int port;

    public ModbusRTUProtocolType getModbusRTUprotocol() {
        return modbusRTUprotocol;
    }

    public void setModbusRTUprotocol(ModbusRTUProtocolType value) {
        this.modbusRTUprotocol = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

}
