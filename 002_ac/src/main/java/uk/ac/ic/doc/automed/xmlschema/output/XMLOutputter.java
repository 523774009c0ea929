package uk.ac.ic.doc.automed.xmlschema.output;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.FragmentProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.xmlschema.transform.XMLSchemaTransform;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 * Writes an XML instance of doc, filling element and attribute values from queries run through qr.
 */
public class XMLOutputter
{
	static final String preamble="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";
	static final String XMLSchemaNamespace="xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"; 
	static final String NoNamespace="xsi:noNamespaceSchemaLocation=";
		
	private String outputString=null;
	private QueryReformulator qr;
	private Document doc;
	private String schemaLocation;
	private HashMap results=new HashMap();
	
	public XMLOutputter(Document document, QueryReformulator qr, String schema) {
		this.qr=qr;
		this.doc=document;
		this.schemaLocation=schema;
	}
	
	/**
	 * Stores the text of the n-th {...} group under name+n, the first also under name, without
	 * quotes. "{}" gives "date". For example, name x with value "[{'ab'},{1,'cde'}]" gives
	 * x0 = "ab" and x1 = "1,cde". Writes into the shared results field, where the values of other
	 * names stay but those that an earlier query stored under this name are removed first.
	 */
	private HashMap extractResults(String name, String value)
	{
		for(int n=0;results.remove(name+n)!=null;n++);
		results.remove(name);
		int i=value.indexOf('}');
		int j=value.indexOf('{');
		
		int count=0;
		while(i!=-1)
		{
		String result=null;
		if(j+1>i-1)
			result="date";
		else
		   result=value.substring(j+1,i).replace("'","");
		String key=name+count;
		results.put(key,result);
		// The first value is also stored under the name alone, where the single values are read.
		if(count==0)results.put(name,result);
		j=value.indexOf('{',i);
		i=value.indexOf('}',i+1);
		count++;
		}
		
		return results;
	}
	
	
	/**
	 * Reformulates, processes and evaluates the query, then parses the printed result. The
	 * returned map is the shared results field, not a new one.
	 */
	private HashMap doQuery(String name, String query) throws NotFoundException, Exception
	{ 
		FragmentProcessor fp = new FragmentProcessor();
 		StandardFunctionTable sft = new StandardFunctionTable();
 		Evaluator ev = new Evaluator(sft);
		
		ASG asg=new ASG(query);
		qr.reformulate(asg);
		fp.process(asg);
		ev.evaluate(asg);
		String value=ASG.fromASG(asg);
  		
		return extractResults(name, value);
	}
	
	
	/**
	 * Starts from the preamble, so any earlier output is replaced.
	 */
	private void processRoot(Document doc) throws NotFoundException,Exception
	{
		outputString=preamble;
		
		Element root=doc.getRoot();
		
		 
		
		outputString+="<"+root.getName()+" "+XMLSchemaNamespace+
					  NoNamespace+"\""+schemaLocation+"\">\n";
		
		//find all xsd root types
		ArrayList types=doc.getRootTypes();
		for(int i=0;i<types.size();i++)
		{
			//get root type information
			ComplexType type=(ComplexType)types.get(i);
			
		 	processComplexType(root, type, 1);
			
			outputString+="</"+root.getName()+">\n";
		}
		
		outputString+="</"+root.getName()+">";
		
		
	}
	
 
  
	private void processComplexType(Element element, ComplexType type, int level) throws NotFoundException,Exception
	{
		
		ArrayList children=type.getChildren();
		ArrayList attributes=type.getChildAttributes();
		
		
		//process attributes
		if(attributes.size()!=0)
		{
		 
			processAttributes(element, type, attributes, level);
		}
		else
		{	
		 	outputString+="<"+element.getName()+">\n";
		}
		
		//process non attributes
		if(children!=null)
		{
			//first query each child
			for(int i=0;i<children.size();i++)
			{
				
				Element child=(Element)children.get(i);
				// Querying every child first fills results before anything is written. Nested
				// children append their own elements during this loop, ahead of the rows below.
				processComplexElement(child,type.getName(),level);
			 
			}
			
			//then write the results of each child, row by row, until no child has more
			boolean more=true;
			for(int j=0;more;j++)
			{
				more=false;
				for(int i=0;i<children.size();i++)
				{
					Element child=(Element)children.get(i);
					String key=child.getName()+j;		
					String value=(String)results.get(key);
					// A child with fewer results, or none with no instances, writes only those it has.
					// A nested child has written its own elements above.
					if(value!=null && XMLSchemaTransform.isBaseType(child.getType()))
					{
					more=true;
					outputString+="<"+child.getName()+">"+value+"</"+child.getName()+">\n";
					}
				}
			}
		}
		
	 	
	} 
	
	
	private void processNestedType(Element element,String parentName, ComplexType type,int level) throws NotFoundException,Exception
	{
	 	 //writes the element with its key attribute and the values of its children,
		 //found through the key
		 
		XSDOMObject key=type.getPrimaryKey();
		String parentTypeName=parentName+"_type";
		// The parent's type is looked up as parentName + "_type" and must exist, since its key is
		// read at once.
		XSDOMObject rootTypeKey=doc.getRootType(parentTypeName).getPrimaryKey();
		
		String elementKeyName=null;
		if(key==null)
			elementKeyName="<<"+element.getType()+","+"integer_cons"+">>";
		else 
			elementKeyName="<<"+element.getType()+","+key.getName()+"_cons"+">>";
		
		String parentTypeKeyName=null;
		 
		if(rootTypeKey==null)
			parentTypeKeyName="<<"+parentName+"_type"+","+"integer_cons"+">>";
		else 
			parentTypeKeyName="<<"+parentName+"_type"+","+rootTypeKey.getName()+"_cons"+">>";
 		
		// With those values the query is <<_,<<p_type,integer_cons>>,<<e,<<t,k_cons>>>>>>.
		String query="<<_,"+parentTypeKeyName+","+"<<"+element.getName()+","+elementKeyName+">>>>";
 		
		HashMap results=doQuery(element.getName(),query);
 		
		String keyValue=((String)results.get(element.getName()));//this is  keyvalue 
		// With no instance there is no key value, and the element is not written.
		if(keyValue==null)
			return;
		// Keeps the text after the first comma, or the whole string when there is none.
		keyValue=keyValue.substring(keyValue.indexOf(',')+1,keyValue.length());

		//write the start tag with the key attribute, if the type has a key
 		outputString+="<"+element.getName()+(key==null?"":" "+key.getName()+"=\""+keyValue+"\"")+">\n";
 		
 		
 		//write the nested elements
  		ArrayList children=type.getChildren();
		
		if(children!=null)
		{
			for(int i=0;i<children.size();i++)
			{
				Element child=(Element)children.get(i);
					
				String childScheme="<<"+child.getName()+",<<"+child.getType()	+","+child.getType()+"_cons"+">>>>";
				// Selects y from each {x,y} pair whose x equals the element's key value.
				String childQuery="[{y}|{x,y}<-<<_,"+elementKeyName+","+childScheme+">>;(=) x "+keyValue+"]";
				  
			 	results=doQuery(child.getName(),childQuery);
				String value=(String)results.get(child.getName());
				// With no value for this key the child is not written.
				if(value!=null)
				outputString+="<"+child.getName()+">"+value+"</"+child.getName()+">\n";
			}
			
			 
		}
		outputString+="</"+element.getName()+">\n";
		
	}
	
	
	private void processAttributes(Element element, ComplexType type, ArrayList attributes,int level) throws NotFoundException,Exception
	{
		outputString+="<"+element.getName()+" ";
		
	 	for(int i=0;i<attributes.size();i++)
		{
			Attribute attribute=(Attribute)attributes.get(i); 
 			HashMap results=null;
			String query=null;
 			// The keyless form here uses xsinteger_cons, whereas nested types use integer_cons.
 			if(type.getPrimaryKey()==null)
			  query="<<<<"+type.getType()+","+"xsinteger_cons"+">>,"+
								   attribute.getName()+","+
								   attribute.getType()+"_cons"+">>";
 			else 
   			 query="<<<<"+type.getType()+","+type.getPrimaryKey().getName()+"_cons"+">>,"+
					   attribute.getName()+","+
					   attribute.getType()+"_cons"+">>";
			
			
   			
			 
			 results=doQuery(attribute.getName(),query);
			 String value=(String)results.get(attribute.getName());//this is  keyvalue 
			 // With no instance there is no key value, and the attribute is not written.
			 if(value==null)
				 continue;
			 // Keeps the text after the first comma, or the whole string when there is none.
			 value=value.substring(value.indexOf(',')+1,value.length());
			 
			 outputString+=attribute.getName()+"=\""+value+"\" ";
			 		
		}
		 
		// Replaces the space after the last attribute with ">".
		outputString=outputString.substring(0,outputString.length()-1)+">\n";
	 
	}
	
	
	private void processComplexElement(Element element, String parentTypeName,int level) throws NotFoundException,Exception
	{
		if(XMLSchemaTransform.isBaseType(element.getType()))
		{
			String elementName=element.getName();
			// Only a "keyref" after the first character is cut, so orderkeyref queries order while
			// a name starting with keyref is unchanged.
			if(elementName.indexOf("keyref")>0)
			{
				elementName=elementName.substring(0,elementName.indexOf("keyref"));
			}
			 
			String query="<<"+elementName+","+element.getType()+">>";
			results=doQuery(elementName,query);
			
		}
		else
		{
			String typeName=element.getType();
 			ComplexType type=doc.getRootType(typeName);
			
			if(type!=null)
		    	processNestedType(element, parentTypeName, type, level);
			else
			outputString+="</"+element.getName()+">\n";
		}
		
 		
	}
	
	public String output() throws NotFoundException,Exception
	{
		processRoot(doc);
		
		System.out.println(outputString);
		// The document goes to standard output and is returned.
		return outputString;
	}
	
	public void output(String file) throws NotFoundException,Exception
	{
		  FileWriter fw=new FileWriter(new File(file));
		  outputString="";
		  processRoot(doc);
		  
		  fw.write(outputString);
		  fw.flush();
	}
 
}
