/*
 * JAXB binding for a CAN controller entry: its name, addresses, priority, channel mask and baud
 * rate, all as attributes.
 */
package gateway.application.xml.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access JAXB fills the fields directly, so the lack of setters does not stop a file
 * from being read. The values can only come from unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CanPortConfigType")
public class CanPortConfigType {

    /**
     * Every attribute is marked required, and the five numbers are plain ints kept as read, with
     * no range check here.
     */
    @XmlAttribute(name = "port_name", required = true)
    protected String portName;
    @XmlAttribute(name = "wcomm_can_address", required = true)
    protected int wcommCanAddress;
    @XmlAttribute(name = "device_can_address", required = true)
    protected int deviceCanAddress;
    @XmlAttribute(name = "priority", required = true)
    protected int priority;
    @XmlAttribute(name = "device_channel_mask", required = true)
    protected int deviceChannelMask;
    /**
     * The baud rate is stored as written in the file; no conversion happens here.
     */
    @XmlAttribute(name = "baud_rate", required = true)
    protected int baudRate;

    public String getPortName() {
        return portName;
    }

    public int getWcommCanAddress() {
        return wcommCanAddress;
    }

    public int getDeviceCanAddress() {
        return deviceCanAddress;
    }

    public int getPriority() {
        return priority;
    }

    public int getDeviceChannelMask() {
        return deviceChannelMask;
    }

    public int getBaudRate() {
        return baudRate;
    }

}
