/*
 * Stand-in for the FTP part of the outside communication library: an FTP server whose uploads and
 * downloads go to the selected target device; the user's home directory stands for the device's storage.
 */
package net.weg.wcomm.ftp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.util.List;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public abstract class ModbusFtpClientProvider {

    private static final List<String> TRANSFER_COMMANDS = List.of("STOR", "APPE", "STOU", "RETR");
    private final UserManager userManager;
    private FtpServer ftpServer;

    /** Reads the users of conf/ftp_users.properties, creating it empty when it is missing. */
    protected ModbusFtpClientProvider() {
        File usersFile = new File("conf/ftp_users.properties");
        try {
            usersFile.getAbsoluteFile().getParentFile().mkdirs();
            usersFile.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        userManagerFactory.setFile(usersFile);
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        userManager = userManagerFactory.createUserManager();
    }

    /** The target device of uploads and downloads; null or ConnectException when there is none. */
    protected abstract TargetDeviceConnection getTargetConnection() throws ConnectException;

    /** Selects the target device by its connection string (FTP command SITE CONNECTION). */
    public abstract void setFtpConnection(String connection);

    public UserManager getUserManager() {
        return userManager;
    }

    public void startFtpServer() throws IOException {
        if (isFtpServerOn()) {
            return;
        }
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(Integer.getInteger("ftp.port", 2121));
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listenerFactory.createListener());
        serverFactory.setUserManager(userManager);
        // A new user's home directory, the device's storage, is made at the first login.
        NativeFileSystemFactory fileSystemFactory = new NativeFileSystemFactory();
        fileSystemFactory.setCreateHome(true);
        serverFactory.setFileSystem(fileSystemFactory);
        serverFactory.getFtplets().put("connection", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                String argument = request.hasArgument() ? request.getArgument() : "";
                if (request.getCommand().equals("SITE") && argument.toUpperCase().startsWith("CONNECTION ")) {
                    String connection = argument.substring("CONNECTION ".length()).trim();
                    setFtpConnection(connection);
                    session.write(new DefaultFtpReply(200, "Connection " + connection));
                    return FtpletResult.SKIP;
                }
                if (TRANSFER_COMMANDS.contains(request.getCommand()) && !hasTargetConnection()) {
                    session.getDataConnection().closeDataConnection();
                    session.write(new DefaultFtpReply(550, "No target device connection"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        });
        FtpServer server = serverFactory.createServer();
        try {
            server.start();
        } catch (FtpException | FtpServerConfigurationException e) {
            throw new IOException(e);
        }
        ftpServer = server;
    }

    public void stopFtpServer() throws IOException {
        if (ftpServer != null) {
            ftpServer.stop();
        }
    }

    public boolean isFtpServerOn() {
        return ftpServer != null && !ftpServer.isStopped();
    }

    private boolean hasTargetConnection() {
        try {
            return getTargetConnection() != null;
        } catch (ConnectException e) {
            return false;
        }
    }
}
