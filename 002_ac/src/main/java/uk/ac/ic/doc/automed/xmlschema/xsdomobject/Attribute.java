package uk.ac.ic.doc.automed.xmlschema.xsdomobject;

/**
 * Class representing an XML Schema Attribute
 *
 * @see XSDOMObject
 */
public class Attribute extends XSDOMObject{

	public Attribute(String iname,String itype) {
		name	= iname;
		type	= itype;

        // Attributes start with the grey ball icon, which setKeyRef later replaces.
        icon = "/homes/xsdev/automed/XMLSchema/icons/ball_gray.gif";
	}

}
