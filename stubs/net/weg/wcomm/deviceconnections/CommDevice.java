/*
 * Stand-in for the outside Modbus communication library: a device that is opened, closed and
 * answers Modbus requests while open.
 */
package net.weg.wcomm.deviceconnections;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusPDU;

public interface CommDevice {

    void openPort();

    void closePort();

    boolean isOpen();

    /**
     * Answers the request; IOException while closed.
     */
    ModbusPDU process(ModbusPDU request) throws IOException;
}
