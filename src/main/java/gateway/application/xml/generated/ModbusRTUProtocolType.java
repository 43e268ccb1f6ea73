/*
 * JAXB binding for the Modbus protocol block of a port: timeout, delays and device telegram size.
 */
package gateway.application.xml.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The serial and Ethernet port bindings both use this type for their modbusRTUprotocol child; all
 * four values are attributes of that element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModbusRTUProtocolType")
public class ModbusRTUProtocolType {

    /**
     * The timeout and both delays are plain ints taken as written; no unit or range is checked
     * here.
     */
    @XmlAttribute(name = "timeout", required = true)
    protected int timeout;
    @XmlAttribute(name = "transmission_delay", required = true)
    protected int transmissionDelay;
    @XmlAttribute(name = "response_delay", required = true)
    protected int responseDelay;
    /**
     * It is held as a short, so callers cast when setting it, and only values from -32768 to 32767
     * fit.
     */
    @XmlAttribute(name = "device_telegram_size", required = true)
    protected short deviceTelegramSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

    public int getTransmissionDelay() {
        return transmissionDelay;
    }

    public void setTransmissionDelay(int value) {
        this.transmissionDelay = value;
    }

    public int getResponseDelay() {
        return responseDelay;
    }

    public void setResponseDelay(int value) {
        this.responseDelay = value;
    }

    public short getDeviceTelegramSize() {
        return deviceTelegramSize;
    }

    public void setDeviceTelegramSize(short value) {
        this.deviceTelegramSize = value;
    }

}
