/*
 * JAXB binding for a serial port entry: its name and line settings as attributes, and its Modbus
 * RTU protocol block.
 */
package gateway.application.xml.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the CAN binding, it has setters, so entries can be built and changed in code as well as
 * read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComPortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class ComPortConfigType {

    // With no annotation, this field becomes a child element named after the field,
    // modbusRTUprotocol. propOrder lists only this field because attributes have no order.
    protected ModbusRTUProtocolType modbusRTUprotocol;
    // The attributes carry the serial line settings, each an int except the port name. They are
    // stored as given, with no check that a value suits a real port.
    @XmlAttribute(name = "port_name", required = true)
    protected String portName;
    @XmlAttribute(name = "baud_rate", required = true)
    protected int baudRate;
    @XmlAttribute(name = "data_bits", required = true)
    protected int dataBits;
    @XmlAttribute(name = "stop_bits", required = true)
    protected int stopBits;
    @XmlAttribute(name = "parity", required = true)
    protected int parity;
    // This timeout belongs to the port entry and is separate from the timeout inside the protocol
    // block.
    @XmlAttribute(name = "timeout", required = true)
    protected int timeout;

    public ModbusRTUProtocolType getModbusRTUprotocol() {
        return modbusRTUprotocol;
    }

    public void setModbusRTUprotocol(ModbusRTUProtocolType value) {
        this.modbusRTUprotocol = value;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String value) {
        this.portName = value;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int value) {
        this.baudRate = value;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int value) {
        this.dataBits = value;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int value) {
        this.stopBits = value;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int value) {
        this.parity = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

}
