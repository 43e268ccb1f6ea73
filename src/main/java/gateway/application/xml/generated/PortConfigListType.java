/*
 * JAXB binding for the list of port configurations: zero or more com, Ethernet and CAN entries and
 * at most one USB entry, mapped through the fields.
 */
package gateway.application.xml.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of the child elements in written XML as com, usb, eth, can, whatever
 * the order in which the Java code fills them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortConfigListType", propOrder = {
        "comPortConfig",
        "usbPortConfig",
        "ethPortConfig",
        "canPortConfig"
})
public class PortConfigListType {

    @XmlElement(name = "ComPortConfig")
    protected List<ComPortConfigType> comPortConfig;

    // A single element rather than a list, so it stays null when the XML has no UsbPortConfig.
    @XmlElement(name = "UsbPortConfig")
    protected UsbPortConfigType usbPortConfig;

    @XmlElement(name = "EthPortConfig")
    protected List<EthPortConfigType> ethPortConfig;

    @XmlElement(name = "CanPortConfig")
    protected List<CanPortConfigType> canPortConfig;

    // The list getters create an empty list on first access and return it live, so they never
    // return null.
    public List<ComPortConfigType> getComPortConfig() {
        if (comPortConfig == null) {
            comPortConfig = new ArrayList<>();
        }
        return this.comPortConfig;
    }

    // May return null; callers such as store and checkRevision test for this before use.
    public UsbPortConfigType getUsbPortConfig() {
        return usbPortConfig;
    }

    public void setUsbPortConfig(UsbPortConfigType value) {
        this.usbPortConfig = value;
    }

    public List<EthPortConfigType> getEthPortConfig() {
        if (ethPortConfig == null) {
            ethPortConfig = new ArrayList<>();
        }
        return this.ethPortConfig;
    }

    public List<CanPortConfigType> getCanPortConfig() {
        if (canPortConfig == null) {
            canPortConfig = new ArrayList<>();
        }
        return this.canPortConfig;
    }

}
