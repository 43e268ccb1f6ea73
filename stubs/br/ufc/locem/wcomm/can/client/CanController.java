/*
 * Stand-in for the outside CAN communication library: a CAN controller with its settings and its
 * open state.
 */
package br.ufc.locem.wcomm.can.client;

public class CanController {

    private final String name;
    private final int wcommCanAddress;
    private final int deviceCanAddress;
    private final int priority;
    private final int deviceChannelMask;
    private final int baudRate;
    private boolean open = true;

    public CanController(String name, int wcommCanAddress, int deviceCanAddress, int priority, int deviceChannelMask, int baudRate) {
        this.name = name;
        this.wcommCanAddress = wcommCanAddress;
        this.deviceCanAddress = deviceCanAddress;
        this.priority = priority;
        this.deviceChannelMask = deviceChannelMask;
        this.baudRate = baudRate;
    }

    public String getName() {
        return name;
    }

    public void closeDevice() {
        open = false;
    }
}
