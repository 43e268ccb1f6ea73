/*
 * Supplies the FTP provider with its target device: the string passed to setFtpConnection first
 * goes to createConnection and then serves as the name looked up in the connection manager.
 */
package gateway;

import java.net.ConnectException;

import net.weg.wcomm.ftp.ModbusFtpClientProvider;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

public class ModbusFtpClientImpl extends ModbusFtpClientProvider {

  @Override
  protected final TargetDeviceConnection getTargetConnection() throws ConnectException {
    return TargetDeviceConnectionManager.getTargetDeviceConnectionByName(this.connection);
  }

  public String getFtpConnection() {
    return this.connection;
  }

  public void setFtpConnection(String connection) {
    GatewayConnection.createConnection(connection);
    this.connection = connection;
  }
  /**
   * Empty until setFtpConnection is called, so lookups use an empty name.
   */
  private String connection = "";
  
  
}
