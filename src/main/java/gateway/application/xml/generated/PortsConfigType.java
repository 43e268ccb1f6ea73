/*
 * JAXB binding for the PortsConfig root: one port list and an optional revision attribute.
 */
package gateway.application.xml.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortsConfigType", propOrder = {
        "portConfigList"
})
public class PortsConfigType {

    @XmlElement(name = "PortConfigList", required = true)
    protected PortConfigListType portConfigList;
    @XmlAttribute(name = "revision")
    protected Integer revision;

    public PortConfigListType getPortConfigList() {
        return portConfigList;
    }

    public void setPortConfigList(PortConfigListType value) {
        this.portConfigList = value;
    }

    // A file without the attribute is of the current revision, 2.
    public int getRevision() {
        if (revision == null) {
            return 2;
        }
        return revision;
    }

    public void setRevision(Integer value) {
        this.revision = value;
    }

}
