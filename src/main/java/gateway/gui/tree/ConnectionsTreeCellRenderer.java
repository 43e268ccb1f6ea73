/*
 * Draws each node of the connections tree by letting the default Swing renderer set colors and its
 * label first, then replacing the icon, tooltip and sometimes the label according to the node's
 * runtime type. Icons and some labels come from the application resource map of the node's own
 * class, so each node class supplies its own "icon" entry. Comm port nodes get their icon and
 * tooltip from CommPortTreeCellRenderer, and connection nodes get their tooltip from
 * ConnectionTreeCellRenderer. The same component is returned for every row.
 */
package gateway.gui.tree;

import gateway.DesktopApplicationGateway;
import gateway.gui.eth.EthPortNode;
import gateway.gui.eth.EthernetNode;
import gateway.gui.eth.ModbusTCPNode;
import gateway.gui.serial.CommPortNode;
import gateway.gui.serial.CommPortTreeCellRenderer;
import gateway.gui.serial.SerialNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialConnectionNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbConnectionNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.application.ResourceMap;

/**
 * This cell renderer is used by the connections tree view.<br>
 *
 */
public class ConnectionsTreeCellRenderer extends DefaultTreeCellRenderer
{
  /**
   * Returns the cell renderer component.<br><br>
   * 
   * <b>{@link ConnectionsTreeCellRenderer} specific</b><br>
   * {@inheritDoc}
   *
   * @see DefaultTreeCellRenderer#getTreeCellRendererComponent(JTree, Object, boolean, boolean, boolean, int, boolean)
   */
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                int row, boolean hasFocus)
  {
    // The super call must come first because it sets the selection colors and the default label,
    // which getText reads back on the next lines.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    Icon     icon       = null ;
    String   strTooltip = null ;
    String   strText    = getText() ;
    // The map is looked up by the node's concrete class, so the same "icon" key gives a different
    // image for each node type; value must not be null here.
    ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(value.getClass()) ;

    // The instanceof chain stops at the first match, so a subclass must be tested before its
    // superclass; ConnectionNode is tested last so that ModbusRTUUsbConnectionNode, which extends
    // it, reaches its own branch first.
    if      (value instanceof RootNode               )
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = null ;
    }

    else if (value instanceof SerialNode             )
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon")                          ;
      strTooltip = null                                                      ;
      strText    = resourceMap.getString("CommunicationPorts")               ;
    }

    else if (value instanceof CommPortNode           )
    /////////////////////////////////////////////////////
    { CommPortNode node = ((CommPortNode)value) ;
      icon       = CommPortTreeCellRenderer.getIcon   (node) ;
      // Only an open port gets a tooltip; a closed port keeps the null tooltip, which clears one
      // left over from the last row drawn.
      if (node.isPortOpen())
          strTooltip = CommPortTreeCellRenderer.getTooltip(node) ;
    }

    else if (value instanceof ModbusRTUSerialNode    )
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = null ;
    }

    else if (value instanceof ModbusRTUSerialConnectionNode)
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = ConnectionTreeCellRenderer.getTooltip((ModbusRTUSerialConnectionNode)value) ;
    }

    else if (value instanceof ModbusRTUUsbNode)
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = null ;
    }

    else if (value instanceof ModbusRTUUsbConnectionNode)
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = ConnectionTreeCellRenderer.getTooltip((ModbusRTUUsbConnectionNode)value) ;
    }

    else if (value instanceof EthernetNode            )
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = null    ;
      // These labels are fixed English text rather than resource strings.
      strText = "Ethernet" ;
    }

    else if (value instanceof ModbusTCPNode           )
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = null ;
      strText = "Modbus TCP" ;
    }

    else if (value instanceof EthPortNode             )
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = null ;
    }

    else if (value instanceof ConnectionNode)
    /////////////////////////////////////////////////////
    { icon       = resourceMap.getImageIcon("icon") ;
      strTooltip = ConnectionTreeCellRenderer.getTooltip((ConnectionNode)value) ;
    }

    // All three setters run for every row, so a node type matched by no branch is drawn with no
    // icon and no tooltip.
    setIcon       ( icon       ) ;
    setToolTipText( strTooltip ) ;
    setText       ( strText    ) ;

    return this ;
  }
}
