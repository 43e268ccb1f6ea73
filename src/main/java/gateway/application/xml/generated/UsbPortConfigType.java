/*
 * JAXB binding for the single USB port entry: one Modbus RTU protocol block and a required timeout
 * attribute.
 */
package gateway.application.xml.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsbPortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class UsbPortConfigType {
    // Without an annotation, field access maps this field to a child element named
    // modbusRTUprotocol.
    protected ModbusRTUProtocolType modbusRTUprotocol;
    // Being a primitive int, the required attribute is always written, as 0 when it was never set.
    @XmlAttribute(name = "timeout", required = true)
    protected int timeout;

    public ModbusRTUProtocolType getModbusRTUprotocol() {
        return modbusRTUprotocol;
    }

    public void setModbusRTUprotocol(ModbusRTUProtocolType value) {
        this.modbusRTUprotocol = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

}
