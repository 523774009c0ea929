/*
 * Holds the string names shared by the xml model code: the model and construct names, the UID
 * attribute, the file extension, and the protocol and driver names.
 */
package uk.ac.evmerel.dcs.automed.xml;

/**
 * String constants used by the AutoMed xml model and its wrappers.
 */

public class XMLConstants {
	public static final String model = "xml";
	
	public static final String element = "xmlElement";
	public static final String attribute = "xmlAttribute";
	public static final String nestList = "xmlNestList";
	public static final String elementOrPCData = "xmlElementOrPCData";
	public static final String elementOrAttribute = "xmlElementOrAttribute";

	public static final String text = "text";
	public static final String pcdata = "PCData";
	public static final String cdata = "CData";
	
	/**
	 * DOMMaterialiser stores and looks up each instance element's UID under this attribute name.
	 */
	public static final String AutoMedID = "AutoMedID";
	
	/**
	 * DOMMaterialiser adds this to a file name that does not already end with it.
	 */
	public static final String xmlExtension =  ".xml";
	
	public static final String protocolDOM = "dom";
	public static final String protocolSAX = "sax";
	public static final String protocolXindice = "xindice";
	
	public static final String domDriver = "org.w3c.dom";
	public static final String saxDriver = "org.saxproject.driver";
	public static final String xindiceDriver = "org.apache.xindice.client.xmldb.DatabaseImpl";
}
