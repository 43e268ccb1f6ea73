/*
 * Stand-in for the outside Modbus communication library: a Modbus TCP client. It opens its socket
 * on first use, sends each request in an MBAP frame with its own transaction id and the address as
 * unit id, waits for the answer up to the timeout and reconnects after an error.
 */
package net.weg.wcomm.modbus.tcp.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.client.ModbusMaster;

public class ModbusTCPMaster extends ModbusMaster {

    private final String hostAddress;
    private final int portNumber;
    private Socket socket;
    private int transactionId = 0;

    public ModbusTCPMaster(String hostAddress, int portNumber) {
        this.hostAddress = hostAddress;
        this.portNumber = portNumber;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    @Override
    public synchronized ModbusPDU sendRequest(int address, ModbusPDU request) throws IOException {
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(hostAddress, portNumber), getTimeout());
            }
            socket.setSoTimeout(getTimeout());
            byte[] pdu = request.getBytes();
            transactionId = (transactionId + 1) & 0xFFFF;
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(transactionId);
            out.writeShort(0);
            out.writeShort(pdu.length + 1);
            out.writeByte(address);
            out.write(pdu);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readInt(); // transaction and protocol id
            byte[] answer = new byte[in.readUnsignedShort() - 1];
            in.readUnsignedByte(); // unit id
            in.readFully(answer);
            return new ModbusPDU(answer);
        } catch (IOException ex) {
            disconnect();
            throw ex;
        }
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
            socket = null;
        }
    }
}
