package uk.ac.ic.doc.automed.xmlschema.xsdomobject;

import java.util.ArrayList;

public class Document{

	private Element root;			// root node
	private ArrayList rootTypes;		// array of root element types
	private String PI;

	public Document(Element iroot) {
		root = iroot;
		rootTypes = new ArrayList();
	}

	public Document(Element iroot,ArrayList irootTypes){
		root = iroot;
		// The given list is kept, not copied. Later changes to it show up in this document.
		rootTypes = irootTypes;
	}

	/**
	 * Get the root node
	 */
	public Element getRoot(){
		return root;
	}

	/**
	 * set the root node
	 */
	public void setRoot(Element r){
		root = r;
	}

	/**
	 * Return the list of root types
	 */
	public ArrayList getRootTypes(){
		return rootTypes;
	}

	/**
	 * Get a particular root type of the document using the element name
	 * @param name type name for retrieval
	 * @return the ComplexType of the root or null if it doesn't exist
	 */
	public ComplexType getRootType(String name){
		// search the list of root types for a type with a particular name
		ComplexType ct = null;
		for(int i=0;i<rootTypes.size();i++){
			// getType() here carries the "_type" suffix, so the caller must pass "book_type", not
			// "book". The first match wins.
			if(((ComplexType)rootTypes.get(i)).getType().equals(name)){
				ct = (ComplexType)rootTypes.get(i);
				break;
			}
		}
		return ct;
	}

	/**
	 * Add the pseudo-root PI for this document
	 */
	public void addPI(String ns){
		// The ns value becomes the xsd namespace URI of the opening schema tag. getPI returns null
		// until this runs.
		PI = "<xsd:schema xmlns:xsd=\""+ns+"\">\n";
	}

	/**
	 * Add a list of root types to the document
	 */
	public void addRootTypes(ArrayList rt){
		// This replaces the whole list rather than appending to it.
		rootTypes = rt;
	}

	/**
	 * Add a type to the list of document types
	 */
	public void addRootType(ComplexType t){
		rootTypes.add(t);
	}

	public String getPI(){
		return PI;
	}

	/**
	 * Checks if an input type is in the list of root types
	 */
	private boolean isRootType(ComplexType t){
		for(int i=0;i<rootTypes.size();i++){
			if(((ComplexType)rootTypes.get(i)).equals(t))return true;
		}
		return false;
	}

}
