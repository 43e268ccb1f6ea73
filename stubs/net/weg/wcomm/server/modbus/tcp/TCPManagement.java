/*
 * Stand-in for the outside Modbus communication library: a Modbus TCP server that forwards each
 * request to a target device connection or to the server connection. A subscribed client (function
 * 101) is bound to the target named by its connection string; other requests go to the target whose
 * address is the unit id, else to the server connection.
 */
package net.weg.wcomm.server.modbus.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.exception.ServerFailureException;
import net.weg.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.wrapper.SubscribeClientIndicationWrapper;

public class TCPManagement {

    private final ServerSocket serverSocket = new ServerSocket();
    private final List<InetAddress> authorizedAddresses = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean subscribe = false;

    public TCPManagement(int port) throws IOException {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        serverSocket.setSoTimeout(50);
    }

    /**
     * Once the list is not empty, clients from other addresses are closed at once.
     */
    public void addAuthorizedAddress(InetAddress address) {
        authorizedAddresses.add(address);
    }

    /**
     * Allows or refuses function 101 (subscribe client).
     */
    public void subscribeClients(boolean allowed) {
        subscribe = allowed;
    }

    /**
     * Accepts at most one waiting client and serves it on its own thread.
     */
    public synchronized void addTCPClientConnection() {
        if (serverSocket.isClosed()) {
            return;
        }
        try {
            Socket client = serverSocket.accept();
            if (!authorizedAddresses.isEmpty() && !authorizedAddresses.contains(client.getInetAddress())) {
                client.close();
                return;
            }
            clients.add(client);
            Thread thread = new Thread(() -> serve(client), "Modbus TCP client " + client.getRemoteSocketAddress());
            thread.setDaemon(true);
            thread.start();
        } catch (IOException ex) {
            // no client waiting, or the port was closed
        }
    }

    public synchronized void shutDownServer() {
        try {
            serverSocket.close();
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException ex) {
            // already closed
        }
    }

    /**
     * Reads MBAP frames until the client leaves; each answer keeps the request's transaction and
     * unit id.
     */
    private void serve(Socket client) {
        String boundTarget = null;
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int transactionId = in.readUnsignedShort();
                int protocolId = in.readUnsignedShort();
                byte[] pdu = new byte[in.readUnsignedShort() - 1];
                int unitId = in.readUnsignedByte();
                in.readFully(pdu);
                ModbusPDU request = new ModbusPDU(pdu);
                ModbusPDU response;
                if (request.getFunctionCode() == 101) {
                    response = subscribe ? processService(request) : exception(request, 1);
                    if ((response.getFunctionCode() & 0x80) == 0) {
                        boundTarget = new SubscribeClientIndicationWrapper(request).getDeviceID();
                    }
                } else if (boundTarget != null) {
                    response = send(TargetDeviceConnectionManager.getTargetDeviceConnectionByName(boundTarget), request);
                } else {
                    TargetDeviceConnection target = TargetDeviceConnectionManager.getTargetDeviceConnectionByAddress(unitId);
                    response = target != null ? send(target, request) : processService(request);
                }
                byte[] answer = response.getBytes();
                out.writeShort(transactionId);
                out.writeShort(protocolId);
                out.writeShort(answer.length + 1);
                out.writeByte(unitId);
                out.write(answer);
                out.flush();
            }
        } catch (IOException ex) {
            // the client left or the server was shut down
        } finally {
            clients.remove(client);
        }
    }

    /**
     * Exception 0A when the target is gone, 0B when it does not answer.
     */
    private static ModbusPDU send(TargetDeviceConnection target, ModbusPDU request) {
        if (target == null) {
            return exception(request, 0x0A);
        }
        try {
            return target.sendRequest(request);
        } catch (IOException ex) {
            return exception(request, 0x0B);
        }
    }

    /**
     * Exception 0A without a server connection, 04 when it fails.
     */
    private static ModbusPDU processService(ModbusPDU request) {
        ModbusTcpServerDeviceConnection server = TargetDeviceConnectionManager.getServerDeviceConnection();
        if (server == null) {
            return exception(request, 0x0A);
        }
        try {
            return server.processService(request);
        } catch (ServerFailureException | RuntimeException ex) {
            return exception(request, 0x04);
        }
    }

    private static ModbusPDU exception(ModbusPDU request, int code) {
        return new ModbusExceptionResponsePDU(request.getFunctionCode(), (byte) code);
    }
}
