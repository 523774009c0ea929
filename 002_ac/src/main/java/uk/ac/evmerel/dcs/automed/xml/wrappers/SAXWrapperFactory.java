package uk.ac.evmerel.dcs.automed.xml.wrappers;

/**
 * The factory of the SAX wrappers of XML documents: their XMLDSS schema is built while a SAX
 * parser reads the document (XMLDSSSAX).
 */
public class SAXWrapperFactory extends XMLWrapperFactory {
}
