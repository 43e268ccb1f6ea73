/*
 * Stand-in for the outside Modbus communication library: the answer to a subscribe request, which
 * echoes the request.
 */
package net.weg.wcomm.modbus.wrapper;

import net.weg.wcomm.modbus.ModbusPDU;

public class SubscribeClientResponseWrapper extends ModbusPDU {

    public SubscribeClientResponseWrapper(ModbusPDU request) {
        super(request.getBytes());
    }
}
