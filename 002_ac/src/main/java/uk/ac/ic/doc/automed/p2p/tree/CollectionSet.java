package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.reps.PersistentObject;

/**
 * The collection node is the main container for the collections
 */
public class CollectionSet extends TreeNode
{
	/**
	 * All references have this node as root and all of the collections will be of
	 * similar type (see ObjectCollection for more details)
	 */
	public CollectionSet()
	/**
	 * Setup the object set with a main node
	 */
	{
		// The id doubles as the XML element name used by getXMLNode.
		super("CollectionSet");
	}
	
	/**
	 * Only an object collection should be a child, we're about to try casting them so we
	 * should make sure that they are.
	 * @see uk.ac.ic.doc.automed.p2p.tree.TreeNode#isValidChild(uk.ac.ic.doc.automed.p2p.tree.TreeNode)
	 */
	protected boolean isValidChild(TreeNode child)
	{
		return child instanceof ObjectCollection;
	}
	
	/**
	 * Go through the collections and express them as node in an XML string
	 */
	protected Node getXMLNode(Document doc)
	{
		 Element parent = doc.createElement(this.getId().toString());
		 
		 List children = this.getChildren();
		 for(Iterator iter = children.iterator(); iter.hasNext();)
		 {
			 ObjectCollection child = (ObjectCollection)iter.next();
			 Node chNode = child.getXMLNode(doc);
			 parent.appendChild(chNode);
		 }
		
		 return parent;
	}
	
	/**
	 * From a reference try to build up the path to that object (so first a collection and then an object
	 * within that collection) and return an automed tree object based on this node (as long as there is a 
	 * path for the node)
	 * In simple terms get the node that refers to the object in the collection tree
	 * @param ref - The object (NOT a reference to the object) that we're trying to find in the collection
	 * @return A node based on the object moved over to the tree or NULL if the object is not there
	 */
	protected AutoMedObject getAutoMedObject(Reference ref)
	{
		// Two lookups are made: the collection by the reference's class, then the object by key. A
		// miss at either level gives null.
		ObjectCollection collection = (ObjectCollection)this.getChild(ref.getObjectClass());
		if(collection == null) return null;
		return (AutoMedObject)collection.getChild(ref.getKey());
	}
	
	/**
	 * Convenience function that simply loops through a list of references and gets AutoMedObjects for them where possible
	 * @param refs
	 * @return A list of AutoMed object that correspond to the reference (nodes should be in the same order as the refs list)
	 */
	protected List getAutoMedObjects(List refs)
	{
		List realNodes = new ArrayList();
		
		// A reference with no node adds null, so the result always has the same size and order as
		// refs.
		for(int i = 0; i < refs.size(); i++) realNodes.add(this.getAutoMedObject((Reference)refs.get(i)));
		
		return realNodes;
	}
	
	/**
	 * For all of the nodes we add the references each node has and if the collection that is needed
	 * for this reference does not exist then we need to add this in and then its related children
	 * @throws AutoMedTreeException - If the tree is insufficiently complete to complete itself this exception will be thrown
	 */
	public void completeTree() throws AutoMedTreeException
	{
		// Keep running until all of the nodes are complete
		boolean changed = true; 
		// Adding a missing object can bring in new references, so passes repeat until one adds
		// nothing. The loop ends only when every reference resolves or an exception is thrown.
		while(changed)
		{
			// The list is re-read each pass because addObject may have added collections.
			List collections = this.getChildren();
			changed = false;
			
			// Go through the collections and add in 
			for(int i = 0; i < collections.size(); i++)
			{
				ObjectCollection oc = (ObjectCollection)collections.get(i);
				// The || short-circuits: once a collection reports a change, the remaining
				// collections are skipped in this pass and checked in the next. With collections A
				// and B, an addition in A delays B by one pass.
				changed = changed || this.completeCollection(oc);
			}
		}
	}
	
	
	private boolean completeCollection(ObjectCollection oc) throws AutoMedTreeException
	{
		boolean changed = false;
		
		List children = oc.getChildren();
		// For each object (well those that are missing data) we're going to go through the references
		// of that child and check that the needed objects are in the tree
		for(int i = 0; i < children.size(); i++)
		{
			// Get a list of references held in the current node
			AutoMedObject node = (AutoMedObject)children.get(i);
			List refs = node.getAllReferences();
			
			// For each of the references check if the object is there
			// If not then the model is incomplete!!!
			for(int z = 0; z < refs.size(); z++)
			{
				Reference ref = (Reference)refs.get(z);
				
				AutoMedObject refNode = this.getAutoMedObject(ref);
				// Check if it moved from the 'null node' to an actual node
				if(refNode == null)
				{
					changed = true;
					// Then the object is not in here and is needed so we get it and move it into the tree
					PersistentObject real = ref.getRealObject();
					// A missing object with no real object to copy aborts the whole completion.
					// Objects added so far stay in the tree.
					if(real == null) throw new AutoMedTreeException("Unable to complete tree because object is not present");
					AutoMedObject newNode = TreeNode.createObjectNode(real);
					this.addObject(newNode);
				}
			}
		}
		return changed;
	}
	
	/**
	 * Add an object to the 'main' tree, creating the collection for its class if needed
	 */
	protected void addObject(AutoMedObject nNode)
	{
		// Get the class
		Class currentClass = nNode.getObjectClass();
		
		// From the object class try to locate the collection
		ObjectCollection collection = (ObjectCollection)this.getChild(currentClass);
		// The first object of a class creates its collection.
		if(collection == null) collection = new ObjectCollection(currentClass);
		
		// Put the node into the collection and then put the collection into the tree
		try
		{
			// The node goes in before the collection is attached. A failure is only printed, and
			// the caller carries on as if the object were added.
			collection.addChild(nNode);
			this.addChild(collection);
		}
		catch(AutoMedTreeException e)
		{
			e.printStackTrace();
		}
	}
}
