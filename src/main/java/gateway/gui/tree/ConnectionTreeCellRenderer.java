package gateway.gui.tree;

/**
 * Tooltip of a connection node in the connections tree.
 */
public class ConnectionTreeCellRenderer {

    /**
     * @return the connection's name and description
     */
    public static String getTooltip(ConnectionNode node) {
        return node.getName() + ": " + node.getDescription();
    }
}
