package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.p2p.util.Logger;

/**
 * Holds class names as Value children. The values list replaces the inherited child storage
 * through the placeChild and getChildren overrides.
 */
public class MainObjectClasses extends TreeNode
{
	public List values;
	
	public Set classes = new HashSet();
	
	public MainObjectClasses(){
		super("MainObjectClasses");
		values = new ArrayList();
	}
	
	/**
	 * We can only have values as children
	 */
	protected boolean isValidChild(TreeNode child) {
		return child instanceof Value;
	}
	
	/**
	 * Return a XML node that represents all of the XML
	 */
	protected Node getXMLNode(Document doc)
	{
		 Element parent = doc.createElement("MainObjectClasses");

		 List children = this.getChildren();
		 for(Iterator iter = children.iterator(); iter.hasNext();)
		 {
			 Value child = (Value)iter.next();
			 Node chNode = child.getXMLNode(doc);
			 parent.appendChild(chNode);
		 }
		
		 return parent;
	}
	
	/**
	 * Override the place class using the values because we know that they will only
	 * be put into this set if they have been added by user or are already in the db
	 */
	protected void placeChild(TreeNode child)
	{
		// Appends without checking for duplicates, and records the class name for addClass.
		values.add(child);
		classes.add(child.getId());
	}
	
	/**
	 * Add a class to the list of classes, it shouldn't be possible to re-add a class
	 * @param clazz - The class that is needed
	 */
	protected void addClass(Class clazz)
	{
		// The set keeps a class from being listed twice, so adding it again leaves a single Value.
		if(!classes.contains(clazz.getName()))
		{
			values.add(new Value(clazz.getName()));
			classes.add(clazz.getName());
		}
	}
	
	/**
	 * Get a list of the classes named by the values
	 * @return the classes that could be loaded
	 */
	protected List getClasses()
	{
		// This local list hides the classes field.
		List classes = new ArrayList();
		
		for(Iterator iter = values.iterator(); iter.hasNext();)
		{
			Value v = (Value)iter.next();
			String id = (String)v.getId();
			try
			{
				classes.add(Class.forName(id));
			}
			catch(ClassNotFoundException e)
			{
				// A name that cannot be loaded is logged and skipped, so the result can be shorter
				// than values.
				Logger.error(e);
			}
		}
		
		return classes;
	}
	/**
	 * Get the values
	 * @see uk.ac.ic.doc.automed.p2p.tree.TreeNode#getChildren()
	 */
	public List getChildren(){ return values; }
}
