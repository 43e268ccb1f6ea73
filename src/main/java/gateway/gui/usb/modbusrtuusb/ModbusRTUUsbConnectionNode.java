/*
 * Tree node for a Modbus RTU connection over USB that gives the application framework remove and
 * refresh actions. Refresh starts a background task that opens a USB RTU master for the device
 * number taken from the connection name and asks the device to identify itself. When the task
 * ends, on the event thread, an identification that differs from the stored description replaces
 * it, with a confirmation first if a description already existed. After that the main panel is
 * redrawn and the connections are stored. The refreshing flag is set when a refresh starts and is
 * cleared at the end in every case.
 */
package gateway.gui.usb.modbusrtuusb;

import gateway.DesktopApplicationGateway;
import gateway.DesktopApplicationGatewayView;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.tree.ConnectionNode;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

/**
 * Tree node representing a Modbus RTU Usb connection used in the connections tree.<br>
 *
 */
public class ModbusRTUUsbConnectionNode extends ConnectionNode
{
  public ModbusRTUUsbConnectionNode(String name, String description) 
  { super  (name, description)                  ;
  }
  
  // The device number is the part of the connection name after '@'.
  public int getDeviceNumber()
  { String connectionName = getConnection().getName() ;
    // Example: for the name "RTU@3", indexOf gives 3, so the substring starts at 4 and is "3", and
    // the result is 3. A name with no '@' is parsed whole, and non-numeric text throws
    // NumberFormatException.
    return Integer.valueOf(connectionName.substring(connectionName.indexOf('@') + 1)) ;
  }

  @Action
  public void removeConnection()
  { ConnectionHandler.removeConnection(getConnection()) ;
  }

  /**
   * The application-wide blocking scope holds user input for the whole application while the
   * returned task runs.
   */
  @Action(enabledProperty = "enableRefresh", block= Task.BlockingScope.APPLICATION)
  public Task refresh()
  { setRefreshing(true);
    return new RefreshTask();
  }

  private void refreshActions()
  { setEnableRefresh() ;
  }

  private boolean enableRefresh = true;

  public boolean isEnableRefresh()
  { return enableRefresh ;
  }

  public void setEnableRefresh(boolean enabled)
  { boolean old = isEnableRefresh() ;
    if (old != enabled)
    { enableRefresh = enabled ;
      // The event is fired only on a real change, under the name given as enabledProperty on the
      // refresh action.
      firePropertyChange("enableRefresh", old, isEnableRefresh()) ;
    }
  }

  public void setEnableRefresh()
  { setEnableRefresh(!isRefreshing()) ;
  }
  private boolean refreshing = false;

  public boolean isRefreshing() { return refreshing ; }

  /**
   * refreshActions runs only when the value actually changes.
   */
  public void setRefreshing(boolean busy)
  { if (refreshing != busy)
    { refreshing = busy ;
      refreshActions() ;
    }
  }

  class RefreshTask extends ModbusUsbRTUDeviceIdentification 
  { private RefreshTask()          { super(new ModbusUsbRTUMaster(
                                                getDeviceNumber(), 
                                                ConnectionHandler.getModbusRTUProtocolUsb().getTimeout(), 
                                                ConnectionHandler.getModbusRTUProtocolUsb().getTransmissionDelay(), 
                                                ConnectionHandler.getModbusRTUProtocolUsb().getResponseDelay(), 
                                                4
                                              )                                        ) ; }
    private String strIdentification = null;

    @Override
    protected void deviceIdentified(String strIdentification)
    { super.deviceIdentified(strIdentification) ;
      // The identification is kept for finished; if no device answers it stays null and the
      // description is left unchanged.
      this.strIdentification = strIdentification ;
    }
    @Override
    protected void finished()
    { super.finished() ;
      // The dialog and the panel refresh run on the Swing event thread.
      EventQueue.invokeLater(() ->
      { if (   strIdentification != null
             &&!strIdentification.equals(getConnection().getDescription()              )
           )
        { ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusRTUUsbConnectionNode.class) ;
          int answer ;
          // An empty or null description is replaced without asking; an existing one is shown next
          // to the new text in a yes/no dialog.
          if (   getConnection() .getDescription() != null
              && getConnection() .getDescription().length ()       != 0
             )
          { answer = JOptionPane.showConfirmDialog
                   ( DesktopApplicationGateway.getApplication().getMainFrame()
                   , resourceMap.getString("Change",getConnection().getDescription(),strIdentification)
                   , resourceMap.getParent().getString("Application.title")
                   , JOptionPane.YES_NO_OPTION
                   , JOptionPane.QUESTION_MESSAGE
                   ) ;
          }
          else answer = JOptionPane.YES_OPTION ;
          if (answer == JOptionPane.YES_OPTION)
          { getConnection().setDescription(strIdentification);
            ((DesktopApplicationGatewayView)DesktopApplicationGateway.getApplication().getMainView()).refreshMainPanel() ;
            // The connections are stored only after a change has been accepted.
            ConnectionHandler.store() ;
          }
        }
        // This runs whether or not the description changed, so refreshing always returns to false.
        setRefreshing(false) ;
      }) ;
    }
  }
}
