/*
 * Stand-in for the outside Modbus communication library: a named connection to a target device.
 */
package net.weg.wcomm.modbus.management;

public interface TargetConnection {

    String getName();

    String getDescription();
}
