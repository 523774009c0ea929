package uk.ac.ic.doc.automed.xmlschema.tree;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.editor.XMLSchemaEditor;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.xmlschema.transform.XMLSchemaTransform;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 * Handles drops on the tree. Each drop applies a nest or un-nest transformation to the editor's
 * source schema, updates the tree model, logs the steps to the text area and hands the new schema
 * back to the editor.
 */
public class TreeDropTarget implements DropTargetListener {

	public TreeDropTarget(JTree tree, JTextArea textArea, XMLSchemaEditor editor) {
		targetTree = tree;
		this.textArea = textArea;
		
		target = new DropTarget(targetTree, this);
		this.editor = editor;
		schema = editor.getSchema();

	}

	/*********************************
	 * Schema
	 **********************************/
	
	/** 
	 * Gets the current schema 
	 * @return automed.reps.Schema;
	 */
	public Schema getSchema() { return schema; }
	
	/**
	 * Sets the current schema 
	 * @param s schema
	 */
	public void setSchema(Schema s) { schema = s; }

	/***************************************
	 * Drag Event Handlers
	 ***************************************/
	private TreeNode getNodeForEvent(DropTargetDragEvent dtde) {
		Point p = dtde.getLocation();
	    
	    TreePath path = targetTree.getClosestPathForLocation(p.x, p.y);
	    return (TreeNode) path.getLastPathComponent();
	}
	
	public void dragEnter(DropTargetDragEvent dtde) {
		
	}

	public void dragOver(DropTargetDragEvent dtde) {
		
		
	}

	public void dragExit(DropTargetEvent dte) {
		/* Dont do anything on drag exit */
		
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {

		
	}

	public void drop(DropTargetDropEvent dtde) {
		Point loc = dtde.getLocation();
	    DropTargetContext dtc = dtde.getDropTargetContext();
	    JTree tree = (JTree)dtc.getComponent();
	    TreePath parentpath = tree.getClosestPathForLocation(loc.x, loc.y);
	    DefaultMutableTreeNode target = (DefaultMutableTreeNode)parentpath.getLastPathComponent();
	    DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
	    try {
	      Transferable tr = dtde.getTransferable();
	      DataFlavor[] flavors = tr.getTransferDataFlavors();
	      
	      // Only the first supported flavour is used. Its data is read as a TreePath, and the
	      // method returns after handling it.
	      for (int i=0; i<flavors.length; i++) {
	        if (tr.isDataFlavorSupported(flavors[i])) {
	          dtde.acceptDrop(dtde.getDropAction());
	          TreePath p = (TreePath)tr.getTransferData(flavors[i]);
	          DefaultMutableTreeNode draggedNode = (DefaultMutableTreeNode)p.getLastPathComponent();
	          DefaultMutableTreeNode targetParent = (DefaultMutableTreeNode)target.getParent();
	          // The label of the target's parent, or the root's label when the target is the root.
	          String deliveryDestination = root.toString();
	          if (targetParent != null)
	        	  deliveryDestination = targetParent.toString();	         
	          DefaultMutableTreeNode draggedNodeParent = (DefaultMutableTreeNode)draggedNode.getParent();
	          // The dragged node always has a parent, because the drag source never starts a drag
	          // from the root.
	          String handbackDestination = draggedNodeParent.toString();	          
	          String message = "";
	          
	          XSDOMObject source = (XSDOMObject) draggedNode.getUserObject();
	          XSDOMObject dest = (XSDOMObject) target.getUserObject();
	          
	          String sourceName = source.getName();
	          String destName = dest.getName();
	          
	          
	          String prefix = null;
	          
	          // Built from the editor's source schema, of the xmlschema objects of the file opened, which
	          // each branch below starts from.
	          schema = this.editor.getSourceSchema();
	          XMLSchemaTransform xst = new XMLSchemaTransform(schema);
	              
	          DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
	     
	          /* Nest only when the target differs from the origin and the new destination is not the root */
	          if (!destName.equals(handbackDestination) && !deliveryDestination.equals(root.toString())) {
	        	  try {
	        		  //TODO: Look at what happens when you drop a large tree inside a leaf
	        		  Schema newSchema = xst.addNestTransform(deliveryDestination, handbackDestination, dest, source);
	        		  // Records each transformation on the shortest pathway from the old schema to
	        		  // the new one, one per line.
	        		  Transformation[] transformations = Pathway.findShortestPathway(schema, newSchema).getTransformations();
	        		  for (int q = 0; q < transformations.length; q++) {
	        		  	message = message + transformations[q].toString()+"\n";
	        		  }
	        		  schema = newSchema;
	        		  // Find if the target type is a leaf or not
	        		  if (target.isLeaf()) {
	        		  	int at = targetParent.getIndex(target);
	        		  	model.removeNodeFromParent(target);
	        		  	model.insertNodeInto(draggedNode, targetParent, at);
	        		  }
	        		  else {
	        		  	model.insertNodeInto(draggedNode, target, 0);
	        		  }
	        	  } catch (AutoMedException e) {
	        		  e.printStackTrace();
	        		  // Nothing was nested, so the drag source keeps the dragged node
	        		  dtde.dropComplete(false);
	        		  return;
	        	  }
	          }
	          else if (deliveryDestination.equals(root.toString())) {
	        	  String baseName = null;
	        	  // Deal with primary keys (i.e. remove the appended ID values)
	        	  if (sourceName.indexOf('_')>0) baseName = sourceName.substring(0,sourceName.indexOf('_'));
	        	  else baseName = sourceName;
	        	  // Only text before the first '_' is kept, and only when that '_' is not the
	        	  // first character. For example, source "title_3" under "book_1" gives baseName "title",
	        	  // prefix "book" and handbackTarget "booktitle".
	        	  if (handbackDestination.indexOf('_')>0) prefix = handbackDestination.substring(0,handbackDestination.indexOf('_'));
	        	  else prefix = handbackDestination;
	        	  
	        	  
	        	  String handbackTarget = prefix + baseName; 
	        	
	        	  // The second insert moves dummyNode, so it ends up only as the first child of
	        	  // the dragged node's old parent.
	        	  XSDOMObject xsd = new XSDOMObject();
	        	  DefaultMutableTreeNode dummyNode = new DefaultMutableTreeNode(xsd);
	        	  
	        	  model.insertNodeInto(draggedNode, target, 0);
	        	  model.insertNodeInto(dummyNode, draggedNode, 0);
	        	  model.insertNodeInto(dummyNode, draggedNodeParent, 0);
	        	  
	        	  Schema newSchema = xst.removeNestTransform(handbackDestination, baseName, handbackTarget, deliveryDestination);
	        	  for (Transformation t : Pathway.findShortestPathway(schema, newSchema).getTransformations())
	        		  message = message + t + "\n";
	        	  schema = newSchema;
	        	  
	          }
	          textArea.append(message);
	          // If neither branch applies, the drop still completes and the schema is passed back
	          // unchanged.
	          dtde.dropComplete(true);
	          this.schema.listSchema();
	          editor.setSourceSchema(schema);
	          
	          return;
	        }
	      }
	      // Reached when no flavour is supported; an exception also rejects the drop.
	      dtde.rejectDrop();
	    } catch (Exception e) {
	      e.printStackTrace();
	      dtde.rejectDrop();
	    }
		
	}

	DropTarget target;
	JTree targetTree;
	JTextArea textArea;
	private Schema schema;
	private XMLSchemaEditor editor;

}
