/*
 * Stand-in for the outside Modbus communication library: reads a subscribe request
 * [101, n, n ASCII bytes of the connection string].
 */
package net.weg.wcomm.modbus.wrapper;

import java.nio.charset.StandardCharsets;

import net.weg.wcomm.modbus.ModbusPDU;

public class SubscribeClientIndicationWrapper {

    private final byte[] bytes;

    public SubscribeClientIndicationWrapper(ModbusPDU pdu) {
        bytes = pdu.getBytes();
    }

    public String getDeviceID() {
        return new String(bytes, 2, bytes[1] & 0xFF, StandardCharsets.US_ASCII);
    }
}
