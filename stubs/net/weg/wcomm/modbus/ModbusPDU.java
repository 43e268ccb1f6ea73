/*
 * Stand-in for the outside Modbus communication library: a Modbus protocol data unit, the function
 * code followed by its data.
 */
package net.weg.wcomm.modbus;

public class ModbusPDU {

    private final byte[] bytes;

    public ModbusPDU(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte getFunctionCode() {
        return bytes[0];
    }

    public byte[] getBytes() {
        return bytes;
    }
}
