package uk.ac.ic.doc.automed.xmlschema.xsdomobject;

import java.util.ArrayList;

public class ComplexType extends XSDOMObject{

	// attributes
    private ArrayList children;			// list of child elements
    private ArrayList childAttributes;	// list of child attributes
    private XSDOMObject primaryKey = null;	// a primary key
    private String baseType;			// base type

	/**
	 * Constructs a new ComplexType
	 */
	public ComplexType(String itype) {
		children		= new ArrayList();
		childAttributes	= new ArrayList();
		type = itype;
		// The name starts out equal to the raw type. For example, ComplexType("book") reports the
		// name "book" and getType() "book_type".
		name = itype;
		primaryKey		= null;
		baseType = null;
	}

	/**
	 * Adds a child element
	 */
	public void addChild(Element e){
		children.add(e);
	}

	/**
	 * Adds a list of children elements
	 */
	public void addChild(ArrayList a){
	    children.addAll(a);
	}

	/**
	 * Adds a child attribute
	 */
	public void addChildAttribute(Attribute a){
		childAttributes.add(a);
	}

	/**
	 * Adds a list of child attributes
	 */
	public void addChildAttributes(ArrayList a){
		childAttributes.addAll(a);
	}

	public String getType(){
		// This adds a suffix to the stored type: "book" becomes "book_type". getCons does the same
		// with "_cons".
		return type+"_type";
	}

	public String getCons(){
		return type+"_cons";
	}

	public String getBaseType(){
		return baseType;
	}

	public ArrayList getChildren(){
		// This returns the list itself, so changes a caller makes alter this type's children.
		return children;
	}

	public ArrayList getChildAttributes(){
		return childAttributes;
	}

	public XSDOMObject getPrimaryKey(){
		return primaryKey;
	}

	public void setPrimaryKey(XSDOMObject k){
		primaryKey = k;
	}

	public void setBaseType(String t){
		baseType = t;
	}

}
