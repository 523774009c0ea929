/*
 * Turns XML from a file, stream or string into a DOM Document, writes a Document back out as
 * indented text, and creates empty documents. Files and streams pass through parseInputStream,
 * which reads at most 1,000,000 bytes into a string and hands it to parseString, so every input
 * ends up in the same parser setup. Each public method logs its failures through Logger and
 * returns null instead of throwing, except serialize, which throws IOException.
 */
package uk.ac.ic.doc.automed.p2p.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import uk.ac.ic.doc.automed.STR;

public class XmlHandler
{
	public static Document parseFile(File xmlFile) 
	{
	    try (FileInputStream in = new FileInputStream(xmlFile))
	    {
		    // The try-with-resources closes the file once parsing finishes, whether it succeeds or
		    // fails.
		    return parseInputStream(in);
	    }
	    catch (IOException e)
	    {
	        Logger.error(e);
	        return null;
	    }
	}
	public static Document parseString(String xmlStr)
	{
		Document doc = null;
		try
		{
		    InputStream stream = new ByteArrayInputStream(xmlStr.getBytes());
		    
		    // The received text is logged only at the given debug section and level, because whole
		    // documents can be large.
		    if (STR.atSectionDebugLevel(3, 2))
		    {
		        Logger.debug(XmlHandler.class, "parseString()", "Xml document received: \n" +
		                "\n<<<<<\n" + xmlStr + ">>>>>\n\n");
		    }
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // external entities are not resolved in received documents
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    // On a parse or configuration error the exception is logged and doc stays null, so
		    // callers get null.
		    doc = factory.newDocumentBuilder().parse(stream);
		    // Normalizing merges adjacent text nodes, so later DOM walks see one text node per
		    // run.
		    doc.normalize();
		}
		
		catch (SAXException e)
		{
		    Logger.error(e);
		}
		catch (IOException e)
		{
		    Logger.error(e);
		}
		catch (ParserConfigurationException e)
		{
		    Logger.error(e);
		}
		return doc;
	}

	private static String readInString(InputStream from, int maxLen) throws IOException
	{
		byte buf[] = new byte[maxLen];
		int numBytesRead = 0;
		int len;
		// The loop ends at end of stream or once maxLen bytes are buffered. For example, a
		// 1,200,000-byte stream with maxLen 1,000,000 yields only the first 1,000,000 bytes.
		while ((len = from.read(buf, numBytesRead, maxLen - numBytesRead)) != -1 && (numBytesRead += len) < maxLen)
			;
		// Decodes the numBytesRead bytes read with the platform default charset.
		return new String(buf, 0, numBytesRead);
	}
	public static Document parseInputStream(InputStream from)
	{
	    try
	    {
            return parseString(readInString(from, 1000000));
	    }
	    catch (IOException e)
	    {
	        Logger.error(e);
	        return null;
	    }
	}
	
	public static void serialize(Document doc, OutputStream out) throws IOException
	{
		final OutputFormat outFmt = new OutputFormat(doc);

		outFmt.setIndent(4);
		// Output uses "\n" on every platform rather than the system line separator.
		outFmt.setLineSeparator("\n");
		new XMLSerializer(out, outFmt).serialize(doc);
	}
	public static String asString(Document doc)
	{
	    try
	    {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        serialize(doc, out);
	
	        // The serialized bytes are decoded with the platform default charset.
	        return out.toString();
	    }
	    catch (IOException e)
	    {
	        Logger.error(e);
	        return null;
	    }
	}
	
	public static Document newDocument()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.newDocument();
        }
        catch (ParserConfigurationException e)
        {
            Logger.error(e);
            return null;
        }
    }
}
