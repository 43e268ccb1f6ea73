/*
 * Stand-in for the outside Modbus communication library: byte helpers and the parser of connection
 * strings, a connection name optionally followed by ','-separated parameters.
 */
package net.weg.wcomm.modbus.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    private static final Pattern SERIAL = Pattern.compile("Serial/(.+)/Modbus-RTU/@(\\d+)");
    private static final Pattern USB = Pattern.compile("USB/@(\\d+)");
    private static final Pattern ETHERNET = Pattern.compile("Ethernet/Modbus-TCP/(.+):(\\d+)/@(\\d+)");

    /**
     * Two bytes, big endian, as a word.
     */
    public static short toWord(byte[] twoBytes) {
        return (short) (((twoBytes[0] & 0xFF) << 8) | (twoBytes[1] & 0xFF));
    }

    /**
     * Parses a serial, USB or Ethernet connection string; null for anything else.
     */
    public static SubscribeMessage createCommMessage(String connectionString) {
        if (connectionString == null) {
            return null;
        }
        String[] parts = connectionString.split(",", -1);
        try {
            int[] parameters = new int[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                parameters[i - 1] = Integer.parseInt(parts[i].trim());
            }
            Matcher matcher = SERIAL.matcher(parts[0]);
            if (matcher.matches() && (parameters.length == 0 || parameters.length == 8)) {
                return new SerialMessage(matcher.group(1), Integer.parseInt(matcher.group(2)), parameters);
            }
            matcher = USB.matcher(parts[0]);
            if (matcher.matches() && (parameters.length == 0 || parameters.length == 4)) {
                return new UsbMessage(Integer.parseInt(matcher.group(1)), parameters);
            }
            matcher = ETHERNET.matcher(parts[0]);
            if (matcher.matches() && (parameters.length == 0 || parameters.length == 4)) {
                return new EthernetMessage(matcher.group(1), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)), parameters);
            }
        } catch (NumberFormatException ex) {
            // not a number where one is expected
        }
        return null;
    }

    /**
     * A parsed connection string; the last four parameters are timeout, transmission delay,
     * response delay and device telegram size.
     */
    public static abstract class SubscribeMessage {

        private final String physicalLayer;
        private final int unitId;
        private final boolean defaultValue;
        private int timeout = 1000;
        private int transmissionDelay = 0;
        private int responseDelay = 0;
        private short deviceTelegramSize = 40;

        SubscribeMessage(String physicalLayer, int unitId, int[] parameters) {
            this.physicalLayer = physicalLayer;
            this.unitId = unitId;
            defaultValue = parameters.length == 0;
            if (!defaultValue) {
                int count = parameters.length;
                timeout = parameters[count - 4];
                transmissionDelay = parameters[count - 3];
                responseDelay = parameters[count - 2];
                deviceTelegramSize = (short) parameters[count - 1];
            }
        }

        public String getPhysicalLayer() {
            return physicalLayer;
        }

        public int getUnitId() {
            return unitId;
        }

        public boolean isDefaultValue() {
            return defaultValue;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getTransmissionDelay() {
            return transmissionDelay;
        }

        public int getResponseDelay() {
            return responseDelay;
        }

        public short getDeviceTelegramSize() {
            return deviceTelegramSize;
        }
    }

    /**
     * Serial/<port>/Modbus-RTU/@<address>[,baudrate,databits,stopbits,parity,timeout,transmissionDelay,responseDelay,deviceTelegramSize]
     */
    public static class SerialMessage extends SubscribeMessage {

        private final String serialPort;
        private int baudrate = 19200;
        private int databits = 8;
        private int stopbits = 1;
        private int parity = 0;

        SerialMessage(String serialPort, int address, int[] parameters) {
            super("Serial", address, parameters);
            this.serialPort = serialPort;
            if (parameters.length != 0) {
                baudrate = parameters[0];
                databits = parameters[1];
                stopbits = parameters[2];
                parity = parameters[3];
            }
        }

        public String getSerialPort() {
            return serialPort;
        }

        public int getBaudrate() {
            return baudrate;
        }

        public int getDatabits() {
            return databits;
        }

        public int getStopbits() {
            return stopbits;
        }

        public int getParity() {
            return parity;
        }
    }

    /**
     * USB/@<device number>[,timeout,transmissionDelay,responseDelay,deviceTelegramSize]; the unit id
     * is the device number.
     */
    public static class UsbMessage extends SubscribeMessage {

        UsbMessage(int deviceNumber, int[] parameters) {
            super("USB", deviceNumber, parameters);
        }
    }

    /**
     * Ethernet/Modbus-TCP/<host>:<tcp port>/@<unit id>[,timeout,transmissionDelay,responseDelay,deviceTelegramSize]
     */
    public static class EthernetMessage extends SubscribeMessage {

        private final String host;
        private final int tcpPort;

        EthernetMessage(String host, int tcpPort, int unitId, int[] parameters) {
            super("Ethernet", unitId, parameters);
            this.host = host;
            this.tcpPort = tcpPort;
        }

        public String getHost() {
            return host;
        }

        public int getTcpPort() {
            return tcpPort;
        }
    }
}
