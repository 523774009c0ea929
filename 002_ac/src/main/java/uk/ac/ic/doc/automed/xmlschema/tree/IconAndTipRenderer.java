package uk.ac.ic.doc.automed.xmlschema.tree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 * Draws the nodes of the schema tree: an XML Schema object with the icon at its icon path, and
 * with its name, type and key reference as tool tip; other nodes with the given icons.
 */
public class IconAndTipRenderer extends DefaultTreeCellRenderer {

	public IconAndTipRenderer(ImageIcon open, ImageIcon closed, ImageIcon leaf) {
		setOpenIcon(open);
		setClosedIcon(closed);
		setLeafIcon(leaf);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object o = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (o instanceof XSDOMObject) {
			XSDOMObject x = (XSDOMObject) o;
			if (leaf && x.getIcon() != null)
				setIcon(new ImageIcon(x.getIcon()));
			setToolTipText(x.getName() + ": " + x.getType() + (x.getKeyRef() == null ? "" : " -> " + x.getKeyRef()));
		}
		return this;
	}
}
