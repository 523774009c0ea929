package uk.ac.ic.doc.automed.xmlschema.xsdomobject;

/**
 * Class representing an XML Schema Element: its name and its type, a simple type as xsstring or
 * the type of a ComplexType, as xsbook_t_type
 *
 * @see XSDOMObject
 */
public class Element extends XSDOMObject{

	public Element(String iname,String itype) {
		name	= iname;
		type	= itype;
		icon = "/homes/xsdev/automed/XMLSchema/icons/ball_red.gif";
	}

}
