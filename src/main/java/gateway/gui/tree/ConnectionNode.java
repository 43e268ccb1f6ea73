package gateway.gui.tree;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.tree.DefaultMutableTreeNode;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

/**
 * Tree node of a target connection, found by its name. It supports bound properties, which
 * appframework's enabledProperty of an action needs.
 */
public class ConnectionNode extends DefaultMutableTreeNode {

    private final String name;
    private final String description;
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public ConnectionNode(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the registered connection of this name, or null when it is gone
     */
    public TargetDeviceConnection getConnection() {
        return TargetDeviceConnectionManager.getTargetDeviceConnectionByName(name);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * The description followed by the name, or the name alone when there is no description.
     */
    @Override
    public String toString() {
        return description == null || description.isEmpty() ? name : description + " (" + name + ")";
    }
}
