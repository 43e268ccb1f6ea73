/*
 * Stand-in for the outside Modbus communication library: reads a Write Single Coil request
 * [5, addressHi, addressLo, valueHi, valueLo].
 */
package net.weg.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.weg.wcomm.modbus.ModbusPDU;

public class WriteSingleCoilIndicationWrapper {

    private final byte[] bytes;

    public WriteSingleCoilIndicationWrapper(ModbusPDU pdu) {
        bytes = pdu.getBytes();
    }

    public byte[] getOutputAddress() {
        return Arrays.copyOfRange(bytes, 1, 3);
    }

    public byte[] getOutputValue() {
        return Arrays.copyOfRange(bytes, 3, 5);
    }
}
