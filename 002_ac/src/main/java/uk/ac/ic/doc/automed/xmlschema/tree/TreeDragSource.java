/*
 * Starts a move drag from a JTree: when a gesture is recognized on a selected non-root node, that
 * node's user object is given its tree path and handed to the drag source as the transferred data.
 * After a successful move drop, the node remembered in oldNode is removed from the tree's model,
 * so dragDropEnd relies on state set by dragGestureRecognized.
 */
package uk.ac.ic.doc.automed.xmlschema.tree;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

public class TreeDragSource implements DragSourceListener, DragGestureListener {
	
	DragSource source;
	DragGestureRecognizer recognizer;
	XSDOMObject transferable;
	DefaultMutableTreeNode oldNode;
	JTree sourceTree;
	
	public TreeDragSource(JTree tree, int actions) {
		sourceTree = tree;
		
		source = new DragSource();
		// The recognizer reports gestures for the given actions back to this object's
		// dragGestureRecognized.
		recognizer = source.createDefaultDragGestureRecognizer(sourceTree, actions, this);
		
	}
	
	/*
 	* Drag Gesture Handler
 	*/
	public void dragGestureRecognized(DragGestureEvent dge) {
		TreePath path = sourceTree.getSelectionPath();
		// A path count of 1 means only the root is selected.
		if ((path == null) || (path.getPathCount() <= 1)) {
		   // We can't move the root node or an empty selection
	       return;
		}
		
		oldNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		transferable = (XSDOMObject) oldNode.getUserObject();
		transferable.setPath(path);
		// The user object itself is passed as the Transferable, so XSDOMObject must implement that
		// interface; DefaultMoveNoDrop is the starting cursor.
		source.startDrag(dge, DragSource.DefaultMoveNoDrop, transferable, this);
	}
	
	/*
	 * Drag Event Handlers
	 */
	public void dragEnter(DragSourceDragEvent event) {
		
	}

	public void dragExit(DragSourceEvent event) {
		
	}

	public void dragOver(DragSourceDragEvent event) {
		
	}

	public void dropActionChanged (DragSourceDragEvent event) {
		System.out.println("Action: " + event.getDropAction());
		System.out.println("Target Action: "+ event.getTargetActions());
		System.out.println("User Action: " + event.getUserAction());
	}

	/*
	 * Drag Source Listener Handlers
	 */
	public void dragDropEnd (DragSourceDropEvent dsde) {
		// Copies and failed drops leave the node in place; the cast requires the tree's model to
		// be a DefaultTreeModel.
		if (dsde.getDropSuccess() && dsde.getDropAction() == DnDConstants.ACTION_MOVE) {
	       ((DefaultTreeModel)sourceTree.getModel()).removeNodeFromParent(oldNode);
		}
	}
	
}
