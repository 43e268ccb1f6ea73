package gateway.gui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Root of the connections tree, labelled with the given text.
 */
public class RootNode extends DefaultMutableTreeNode {

    public RootNode(String text) {
        super(text);
    }
}
