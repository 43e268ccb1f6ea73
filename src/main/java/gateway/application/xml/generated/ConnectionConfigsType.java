/*
 * JAXB binding for the ConnectionConfigs root of the device file: one list of connections.
 */
package gateway.application.xml.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ConfigurationFile.writeFile sets this holder's one list and wraps it in the root element before
 * writing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionConfigsType", propOrder = {
        "connectionList"
})
public class ConnectionConfigsType {

    // The field stays null when a file lacks the ConnectionList element, which is why
    // ConfigurationFile.loadFile checks getConnectionList for null.
    @XmlElement(name = "ConnectionList", required = true)
    protected ConnectionListType connectionList;

    public ConnectionListType getConnectionList() {
        return connectionList;
    }

    public void setConnectionList(ConnectionListType value) {
        this.connectionList = value;
    }

}
