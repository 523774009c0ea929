package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.reps.PersistentKey;
import uk.ac.ic.doc.automed.reps.PersistentObject;

/**
 * AutoMed Object is used to contain the values of an AutoMed persistent object (DERIVED FROM A PersistentObject without its children)
 * and as such contains refernces and other values 
 */
public class AutoMedObject extends TreeNode
{	
	/**
	 * The real version of this object
	 */
	PersistentObject realObject = null;
	
	/**
	 * Create the AutoMed tree object with a key
	 * @param key - A key of persistent key derived from a PersistentObject
	 */
	public AutoMedObject(PersistentKey key)
	{
		super(key);
	}
	
	/**
	 * This version of the constructor builds an AutoMed Object based on a persistent object
	 * The key will be copied over as will a reference to the real object (not a copy)
	 * @param realObject - The object that this tree version is based off
	 */
	public AutoMedObject(PersistentObject realObject)
	{
		// realObject must not be null, because its key is read before anything else.
		this(realObject.getKey());
		this.realObject = realObject;
	}
	
	/**
	 * Get all of the references that are part of this object.
	 * This is useful when trying to clean up the tree for example we may want all of the objects referenced by an object
	 * in order to check that those references exist (across all branches of the tree)
	 * @return A list of REFERENCES that this object holds
	 */
	public List getAllReferences()
	{
		// Only the direct value of each field is examined. A Reference is added once, a ValueList
		// contributes its own references, and any other value is skipped. The result follows field
		// order.
		List refs = new ArrayList();
		List fields = this.getChildren();
		
		// Casting each child to Field relies on the rule that isValidChild states for this node.
		for(int i = 0; i < fields.size(); i++)
		{
			// Check for direct references
			Value val = ((Field)fields.get(i)).getValue();
			if(val instanceof Reference)
			{
				refs.add(val);
			}
			// Check for reference sets
			if(val instanceof ValueList)
			{
				refs.addAll(((ValueList)val).getAllReferences());
			}
		}
		
		return refs;
	}
	
	/**
	 * Get the class of associated with the tree object, use key as it is the only reliable source
	 */
	public Class getObjectClass()
	{
		return this.getKey().getObjectClass();
	}
	
	/**
	 * Each AutoMedObject is a PersistentObject/TreeNode so we only need a id to differentiate
	 * @return the key
	 */
	public PersistentKey getKey(){ return (PersistentKey)this.getId(); }
	
	/**
	 * Get an XML Object that represents all of the data 
	 */
	protected Node getXMLNode(Document doc)
	{
		 Element parent = doc.createElement("object");
		 
		 // The element carries the key id, and the fields are appended in child order.
		 parent.setAttribute("id", this.getKey().getKeyId());
		 
		 List children = this.getChildren();
		 for(Iterator iter = children.iterator(); iter.hasNext();)
		 {
			 Field child = (Field)iter.next();
			 Node chNode = child.getXMLNode(doc);
			 parent.appendChild(chNode);
		 }
		
		 return parent;
	}
	
	/**
	 * Check that this child is a field (children of AutoMedObject should be fields)
	 * @see TreeNode#isValidChild(TreeNode)
	 */
	protected boolean isValidChild(TreeNode child)
	{
		return child instanceof Field;
	}
	
	/**
	 * Obtain the real version of this tree object
	 * @return The object represented, as it is in the database (NULL if no object exists)
	 */
	public PersistentObject getRealObject()
	{
		return this.realObject;
	}
	
	/**
	 * Set the real version of this object so that it will be use later on in reconstructing real objects from tree
	 * @param realObj - the object represented by this tree object 
	 */
	public void setRealObject(PersistentObject realObj)
	{
		// ModelObjectBuilder.initModel sets this after creating a model, so later calls on the
		// same node reuse that model instead of creating another.
		this.realObject = realObj;
	}
	
	/**
	 * Get the value of the particular field from the tree
	 * @param field - The field whose value will be returned
	 * @return The value or NULL if there is no field
	 */
	public Value getFieldValue(String field)
	{
		Field fieldObj = (Field)this.getChild(field);
		// Lookup is by field name. Callers that chain getId() on the result throw
		// NullPointerException when the field is absent.
		if(fieldObj != null) return fieldObj.getValue();
		
		return null;
	}
}
