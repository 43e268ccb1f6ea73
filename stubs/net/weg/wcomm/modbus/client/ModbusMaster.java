/*
 * Stand-in for the outside Modbus communication library: the base of every Modbus master. It keeps
 * the protocol parameters and sends a request to a device address.
 */
package net.weg.wcomm.modbus.client;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusPDU;

public abstract class ModbusMaster {

    private int timeout = 1000;
    private int transmissionDelay = 0;
    private int responseDelay = 0;
    private short deviceTelegramSize = 40;

    /**
     * Sends the request to the device at the address and returns its answer; IOException when the
     * device does not answer.
     */
    public abstract ModbusPDU sendRequest(int address, ModbusPDU request) throws IOException;

    public void disconnect() {
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, short deviceTelegramSize) {
        this.timeout = timeout;
        this.transmissionDelay = transmissionDelay;
        this.responseDelay = responseDelay;
        this.deviceTelegramSize = deviceTelegramSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTransmissionDelay() {
        return transmissionDelay;
    }

    public void setTransmissionDelay(int transmissionDelay) {
        this.transmissionDelay = transmissionDelay;
    }

    public int getResponseDelay() {
        return responseDelay;
    }

    public void setResponseDelay(int responseDelay) {
        this.responseDelay = responseDelay;
    }

    public short getDeviceTelegramSize() {
        return deviceTelegramSize;
    }

    public void setDeviceTelegramSize(short deviceTelegramSize) {
        this.deviceTelegramSize = deviceTelegramSize;
    }
}
