/*
 * JAXB binding for one Modbus TCP server of the gateway: its port number and subscribe flag as
 * attributes and the client addresses it serves as AuthorizedAddress elements.
 */
package gateway.application.xml.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModbusTcpServerListType", propOrder = {
        "authorizedAddress"
})
public class ModbusTcpServerListType {

    // An empty list means every client is served.
    @XmlElement(name = "AuthorizedAddress")
    protected List<String> authorizedAddress;
    @XmlAttribute(name = "port_number", required = true)
    protected int portNumber;
    @XmlAttribute(name = "subscribe", required = true)
    protected boolean subscribe;

    public List<String> getAuthorizedAddress() {
        if (authorizedAddress == null) {
            authorizedAddress = new ArrayList<>();
        }
        return this.authorizedAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int value) {
        this.portNumber = value;
    }

    public boolean getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean value) {
        this.subscribe = value;
    }

}
