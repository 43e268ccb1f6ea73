/*
 * Stand-in for the outside Modbus communication library: a serial port with its port parameters,
 * its open state and its one Modbus RTU master, which holds the protocol parameters.
 */
package net.weg.wcomm.serial;

import java.io.File;

import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

public class SerialCommPort {

    private final String portName;
    private final ModbusSerialRTUMaster protocol;
    private int baudRate = 19200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private int timeout = 1000;
    private boolean portOpen = false;

    public SerialCommPort(String portName) {
        this.portName = portName;
        protocol = new ModbusSerialRTUMaster(portName);
    }

    public String getPortName() {
        return portName;
    }

    public void setPortParams(int baudRate, int dataBits, int stopBits, int parity, int timeout) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.timeout = timeout;
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, short deviceTelegramSize) {
        protocol.setProtocolParams(timeout, transmissionDelay, responseDelay, deviceTelegramSize);
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getParity() {
        return parity;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getTransmissionDelay() {
        return protocol.getTransmissionDelay();
    }

    public int getResponseDelay() {
        return protocol.getResponseDelay();
    }

    public ModbusSerialRTUMaster getProtocol() {
        return protocol;
    }

    /**
     * In this stub opening only sets a flag: no serial device is opened or configured, so
     * isPortOpen can be true even when portExists is false, whereas a real serial port opens the
     * system's device and fails when it is missing.
     */
    public void openPort() {
        portOpen = true;
    }

    public void closePort() {
        portOpen = false;
    }

    public boolean isPortOpen() {
        return portOpen;
    }

    /**
     * True when the name, as given or under /dev, is an existing file.
     */
    public boolean portExists() {
        return new File(portName).exists() || new File("/dev", portName).exists();
    }
}
