/*
 * JAXB binding for the GatewayConfigType schema type: a required list of ModbusTcpServerList child
 * elements plus optional revision, port_number and language attributes, all mapped directly
 * through the fields.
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
@XmlType(name = "GatewayConfigType", propOrder = {
        "modbusTcpServerList"
})
public class GatewayConfigType {
    @XmlElement(name = "ModbusTcpServerList", required = true)
    protected List<ModbusTcpServerListType> modbusTcpServerList;
    // The attributes use wrapper types, so an attribute missing from the XML stays null instead of
    // becoming 0.
    @XmlAttribute(name = "revision")
    protected Integer revision;
    @XmlAttribute(name = "port_number")
    protected Integer portNumber;
    @XmlAttribute(name = "language")
    protected String language;

    // Never returns null: the list is created on first access and returned live, and since there
    // is no setter, callers add entries straight to it.
    public List<ModbusTcpServerListType> getModbusTcpServerList() {
        if (modbusTcpServerList == null) {
            modbusTcpServerList = new ArrayList<>();
        }
        return this.modbusTcpServerList;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer value) {
        this.revision = value;
    }

    public Integer getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Integer value) {
        this.portNumber = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

}
