/*
 * Stand-in for the outside Modbus communication library: a Modbus exception response, the function
 * code with its high bit set followed by the exception code.
 */
package net.weg.wcomm.modbus;

public class ModbusExceptionResponsePDU extends ModbusPDU {

    public ModbusExceptionResponsePDU(byte function, byte code) {
        super(new byte[]{(byte) (function | 0x80), code});
    }
}
