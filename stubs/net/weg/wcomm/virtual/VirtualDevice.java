/*
 * Stand-in for the outside Modbus communication library: an in-memory Modbus device with 65536
 * holding registers (functions 3, 6 and 16) and Report Server ID (17) answering its identification.
 */
package net.weg.wcomm.virtual;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;

public class VirtualDevice {

    private final short[] registers = new short[65536];
    private final String identification;

    public VirtualDevice() {
        this("Virtual Device");
    }

    public VirtualDevice(String identification) {
        this.identification = identification;
    }

    /**
     * Answers the request: 01 for other functions, 02 for a bad address range, 03 for a bad
     * quantity or byte count.
     */
    public synchronized ModbusPDU process(ModbusPDU request) {
        byte function = request.getFunctionCode();
        ByteBuffer in = ByteBuffer.wrap(request.getBytes(), 1, request.getBytes().length - 1);
        try {
            switch (function) {
                case 3: {
                    int address = in.getShort() & 0xFFFF;
                    int quantity = in.getShort() & 0xFFFF;
                    if (quantity < 1 || quantity > 125) {
                        return new ModbusExceptionResponsePDU(function, (byte) 3);
                    }
                    if (address + quantity > registers.length) {
                        return new ModbusExceptionResponsePDU(function, (byte) 2);
                    }
                    ByteBuffer out = ByteBuffer.allocate(2 + 2 * quantity).put(function).put((byte) (2 * quantity));
                    for (int i = 0; i < quantity; i++) {
                        out.putShort(registers[address + i]);
                    }
                    return new ModbusPDU(out.array());
                }
                case 6:
                    registers[in.getShort() & 0xFFFF] = in.getShort();
                    return new ModbusPDU(request.getBytes());
                case 16: {
                    int address = in.getShort() & 0xFFFF;
                    int quantity = in.getShort() & 0xFFFF;
                    int byteCount = in.get() & 0xFF;
                    if (quantity < 1 || quantity > 123 || byteCount != 2 * quantity || in.remaining() != byteCount) {
                        return new ModbusExceptionResponsePDU(function, (byte) 3);
                    }
                    if (address + quantity > registers.length) {
                        return new ModbusExceptionResponsePDU(function, (byte) 2);
                    }
                    for (int i = 0; i < quantity; i++) {
                        registers[address + i] = in.getShort();
                    }
                    return new ModbusPDU(new byte[]{function, (byte) (address >> 8), (byte) address, (byte) (quantity >> 8), (byte) quantity});
                }
                case 17: {
                    byte[] text = identification.getBytes(StandardCharsets.US_ASCII);
                    return new ModbusPDU(ByteBuffer.allocate(4 + text.length).put(function).put((byte) (2 + text.length))
                            .put((byte) 0x00).put((byte) 0xFF).put(text).array());
                }
                default:
                    return new ModbusExceptionResponsePDU(function, (byte) 1);
            }
        } catch (BufferUnderflowException ex) {
            // a request shorter than its function needs
            return new ModbusExceptionResponsePDU(function, (byte) 3);
        }
    }
}
