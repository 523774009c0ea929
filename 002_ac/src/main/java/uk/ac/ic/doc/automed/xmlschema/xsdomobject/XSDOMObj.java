/*
 * Declares the name, type, occurrence and key-reference accessors that XSDOMObject implements for
 * each schema entity.
 */
package uk.ac.ic.doc.automed.xmlschema.xsdomobject;

/**
 * Interface which defines the minimum XMLSchema entity
 */

public interface XSDOMObj{

	public void setName(String iname);
	public void setType(String itype);

	public String getName();
	public String getType();
	public int getMinOccurs();
	/**
	 * Max occurrence is a boolean flag, not a count.
	 */
	public boolean getMaxOccurs();
	public void setKeyRef(String kr);
	public void setMinOccurs(int i);
	public void setMaxOccurs(boolean i);
	public String getKeyRef();

}
