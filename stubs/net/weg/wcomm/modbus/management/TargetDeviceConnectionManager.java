/*
 * Stand-in for the outside Modbus communication library: the registry of target connections and
 * server connections, shared by the whole process.
 */
package net.weg.wcomm.modbus.management;

import java.util.ArrayList;
import java.util.List;

public class TargetDeviceConnectionManager {

    private static final List<TargetDeviceConnection> TARGETS = new ArrayList<>();
    private static final List<ModbusTcpServerDeviceConnection> SERVERS = new ArrayList<>();

    public static synchronized void addTargetDeviceConnection(TargetDeviceConnection connection) {
        TARGETS.add(connection);
    }

    public static synchronized void removeTargetDeviceConnection(TargetDeviceConnection connection) {
        TARGETS.remove(connection);
    }

    /**
     * The connection whose name equals the string up to its first ','; null when none.
     */
    public static synchronized TargetDeviceConnection getTargetDeviceConnectionByName(String connectionString) {
        if (connectionString == null) {
            return null;
        }
        String name = connectionString.split(",", 2)[0];
        return TARGETS.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    public static synchronized TargetDeviceConnection getTargetDeviceConnectionByAddress(int address) {
        return TARGETS.stream().filter(c -> c.getAddress() == address).findFirst().orElse(null);
    }

    public static synchronized List<TargetDeviceConnection> getTargetDevices() {
        return new ArrayList<>(TARGETS);
    }

    /**
     * Replaces a server connection of the same name.
     */
    public static synchronized void addServerDeviceConnection(ModbusTcpServerDeviceConnection connection) {
        SERVERS.removeIf(s -> s.getName().equals(connection.getName()));
        SERVERS.add(connection);
    }

    public static synchronized ModbusTcpServerDeviceConnection getServerDeviceConnection() {
        return SERVERS.isEmpty() ? null : SERVERS.get(0);
    }
}
