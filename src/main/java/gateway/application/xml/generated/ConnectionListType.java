/*
 * JAXB binding for the list of stored connections, one Connection element each.
 */
package gateway.application.xml.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionListType", propOrder = {
        "connection"
})
public class ConnectionListType {

    // Each stored connection is its own Connection element placed directly inside the list, with
    // no wrapper element around them.
    @XmlElement(name = "Connection")
    protected List<ConnectionType> connection;

    // The list is made on first use, and the live list is returned, so callers add to it directly,
    // as ConfigurationFile.add does.
    public List<ConnectionType> getConnection() {
        if (connection == null) {
            connection = new ArrayList<>();
        }
        return this.connection;
    }

}
