package gateway.gui.usb.modbusrtuusb;

import gateway.DesktopApplicationGateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

import org.jdesktop.application.Task;

/**
 * Background task that asks a USB device for its identification with Report Server ID (17).
 * A device that does not answer makes the task fail.
 */
public class ModbusUsbRTUDeviceIdentification extends Task<String, Void> {

    private final ModbusUsbRTUMaster master;

    public ModbusUsbRTUDeviceIdentification(ModbusUsbRTUMaster master) {
        super(DesktopApplicationGateway.getApplication());
        this.master = master;
    }

    /**
     * The answer is [17, byte count, server id, run indicator, identification text...].
     *
     * @return the identification text, or null when the device answers with an exception
     */
    @Override
    protected String doInBackground() throws IOException {
        // The USB master reaches its one device, so any single device address does.
        byte[] answer = master.sendRequest(1, new ModbusPDU(new byte[]{17})).getBytes();
        if ((answer[0] & 0x80) != 0) {
            return null;
        }
        String text = new String(answer, 4, answer.length - 4, StandardCharsets.US_ASCII);
        deviceIdentified(text);
        return text;
    }

    /**
     * Called on the task's thread with the device's identification text.
     */
    protected void deviceIdentified(String text) {
    }
}
