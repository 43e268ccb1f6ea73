/*
 * Stand-in for the outside Modbus communication library: the port of a Modbus TCP host with its
 * one Modbus TCP master.
 */
package net.weg.wcomm.modbus.tcp;

import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;

public class EthCommPort {

    private final ModbusTCPMaster protocol;

    public EthCommPort(String host, int port) {
        protocol = new ModbusTCPMaster(host, port);
    }

    public ModbusTCPMaster getProtocol() {
        return protocol;
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, short deviceTelegramSize) {
        protocol.setProtocolParams(timeout, transmissionDelay, responseDelay, deviceTelegramSize);
    }

    public void closePort() {
        protocol.disconnect();
    }
}
