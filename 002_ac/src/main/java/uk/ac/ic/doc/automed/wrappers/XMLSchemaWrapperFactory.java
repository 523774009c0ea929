/*
 * Defines the AutoMed xmlschema model and builds schemas over it from an XML Schema document, then
 * converts such a schema into one over the plain XML constructs of the same model. populateSchema
 * reads the document through an XMLSchemaWrapper and keeps it in doc. It then adds simple types, a
 * type object for each root complex type, elements, attributes, complexTypeNest links, keys, the
 * root element and keyrefs, in that order. createAutoMedSchema runs xmlSchemaToXML, which chains
 * XMLElements, XMLLinks, XMLAttributes and XMLConstraints and then deletes the XML Schema objects.
 * The conversion reads doc and the construct fields, and only populateSchema sets doc, so it must
 * run first.
 */
package uk.ac.ic.doc.automed.wrappers;

import java.awt.Color;
import java.util.ArrayList;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

public class XMLSchemaWrapperFactory extends AutoMedWrapperFactory {
	
	
	public static final String XML_SCHEMA_MODEL_ELEMENT = "element";
	public static final String XML_MODEL_ELEMENT = "xmlelement";
	public static final String XML_SCHEMA_MODEL_TYPE = "type";
	public static final String XML_SCHEMA_MODEL_SIMPLE_TYPE = "simpleType";
	public static final String XML_SCHEMA_MODEL_NAME = "xmlschema";
	public static final String XML_SCHEMA_MODEL_ATTRIBUTE = "attribute";
	public static final String XML_MODEL_ATTRIBUTE = "xmlatt";
	public static final String XML_SCHEMA_MODEL_KEYREF = "keyref";
	public static final String XML_SCHEMA_MODEL_PRIMARY_KEY = "key";
	public static final String XML_SCHEMA_MODEL_COMPLEX_TYPE_NEST = "complexTypeNest";
	public static final String XML_MODEL_NEST = "xmlnest";
	public static final String XML_MODEL_CONS = "xmlcons";
	public static final String XML_SCHEMA_MODEL_NEST = "nest";
	public static final String XML_SCHEMA_MODEL_LIST = "list";
	/**
	 * The two prefixes drive the renaming used throughout the conversion. The XML name is
	 * XML_MODEL_PREFIX plus the XML Schema name with its first XML_SCHEMA_MODEL_PREFIX.length()
	 * characters cut off, so "xsbook" becomes "xml" + "book" = "xmlbook".
	 */
	public static final String XML_SCHEMA_MODEL_PREFIX = "xs";
	public static final String XML_MODEL_PREFIX = "xml";
	public static final String XML_SCHEMA_MODEL_TYPE_SUFFIX = "_type";
	/**
	 * Appended to a key name to form the key part of the pkName computed in populateSchema.
	 */
	public static final String XML_SCHEMA_MODEL_CONS_SUFFIX = "_cons";
	/**
	 * Appended to a key attribute's name to name its key object, e.g. attribute "xsisbn" gives key
	 * "xsisbn_pk"; addIDConstraints rebuilds the same name to find that key.
	 */
	public static final String XML_SCHEMA_MODEL_PK_SUFFIX = "_pk";
	/**
	 * Appended to the name of an element or attribute that carries a keyref to name its keyref
	 * object.
	 */
	public static final String XML_SCHEMA_MODEL_FK_SUFFIX = "_fk";
	/**
	 * Key type named for a root type without a primary key, in the constraint names between
	 * root types.
	 */
	public static final String XML_SCHEMA_MODEL_DEFAULT_KEY = "xsinteger";

    /**
     * Second occurrence label given to elements whose max-occurs flag is set while the MAX_OCCURS
     * feature is in use; the first label is the min-occurs value.
     */
    public static final String XML_SCHEMA_UNBOUNDED = "unbounded";
    public static final String XML_SCHEMA_INTEGER = "xsd:integer";
    /**
     * Namespace stored as the type construct's optional label when the PI feature is in use; see
     * addAutoMedComplexType.
     */
    public static final String XML_SCHEMA_PI = "http://www.w3.org/2001/XMLSchema";
    
  //The directory where the icons are stored 
    
    public static final String XML_SCHEMA_ICON_DIRECTORY = "/homes/user1/automed/XMLSchema/icons/";
    public static final String XML_SCHEMA_ICON_ATTRIBUTE =
        XML_SCHEMA_ICON_DIRECTORY +"ball_gray.gif";
    public static final String XML_SCHEMA_ICON_ELEMENT =
        XML_SCHEMA_ICON_DIRECTORY +"ball_red.gif";
    public static final String XML_SCHEMA_ICON_KEYREF =
        XML_SCHEMA_ICON_DIRECTORY +"hand_right.gif";
    public static final String XML_SCHEMA_ICON_EXPANDED =
        XML_SCHEMA_ICON_DIRECTORY +"dir.gif";
    public static final String XML_SCHEMA_ICON_COLLAPSED =
        XML_SCHEMA_ICON_DIRECTORY +"dir_open.gif";
    public static final String XML_SCHEMA_ICON_PRIMARY_KEY =
        XML_SCHEMA_ICON_DIRECTORY +"edit.gif";
    public static final String XML_SCHEMA_ICON_DERIVED_TYPE =
        XML_SCHEMA_ICON_DIRECTORY + "copy_d.gif";
    
	/**
	 * Background colour set on the model when it is created and on every schema returned by
	 * xmlSchemaToXML.
	 */
	public static final Color XML_COLOUR = Color.PINK;
	/**
	 * Feature numbers tested through isFeatureInUse: MAX_OCCURS adds occurrence labels to
	 * elements, PI adds the namespace label to types. Changing either alters which label schemes
	 * createModel declares, so schemas built under different settings differ in shape.
	 */
	public static final int MAX_OCCURS = 1;
    public static final int PI = 2;
   
    
    // constructs
	private String modelName;
	/**
	 * The xmlschema model; set by createModel, getModel, xmlSchemaToXML and populateSchema.
	 */
	private Model xmlschema;
	/**
	 * Construct handles shared by the helper methods. getModel's existing-model branch and
	 * populateSchema set the XML Schema ones, and xmlSchemaToXML and XMLAttributes set the XML
	 * ones before using them.
	 */
	private Construct type, element, xmlelement, attribute, xmlatt, keyref, primaryKey, complexTypeNest,
	xmlnest, xmlcons, simpleType;
	
	/**
	 * Schema built up by populateSchema; each helper returns the schema it received, which is
	 * assigned back here.
	 */
	private Schema sourceSchema;
	/**
	 * Simple type objects created in populateSchema. addAutoMedElements and the attribute loop map
	 * child and attribute types onto them, so they must exist before any element or attribute is
	 * added.
	 */
	private SchemaObject anySimpleType, stringType, integerType, oidType, anyType;
	
    /**
     * XML Schema document read by populateSchema; every conversion step walks its root and root
     * types.
     */
    private Document doc = null;

    /**
     * @return the XML Schema document read by the last populated wrapper
     */
    public Document getDoc() {
        return doc;
    }

    public XMLSchemaWrapperFactory() {
        super();
        // Base name "xs", the same string as XML_SCHEMA_MODEL_PREFIX that the conversion strips
        // from names.
        setModelBaseName("xs");
    }

    private static final String[] featureNames = {"Max Occurs","PI"};

    public void setFeatures(int features)
        throws IntegrityException {
        super.setFeatures(features);
    }
    
    /**
     * Returns the shared array, in the order "Max Occurs" then "PI".
     */
    public String[] getFeatureNames() {
        return featureNames;
    }
    
    /**
     * 
     * @throws InconsistentException
     *             if not created for some reason.
     */
	public void createModel() throws InconsistentException {
		
	    // Any failure while building constructs or equivalences is wrapped in an
	    // InconsistentException that keeps the cause.
	    try {
	    
	        // Creates the model named "xmlschema"; getModel only calls this when Model.exists
	        // reports no such model, so constructs are declared once per model.
	        xmlschema = Model.createModel(XML_SCHEMA_MODEL_NAME);
			xmlschema.setBackgroundColor(XML_COLOUR);
			
			// Create xmlschema model constructs
			Construct simpleType = xmlschema.createConstruct(XML_SCHEMA_MODEL_SIMPLE_TYPE,
					4, true);
            // A simpleType carries its name as label and up to two optional references to other
            // simple types. populateSchema uses one of them to chain xsstring to anySimpleType and
            // xsinteger to xsstring, and gives anySimpleType and xsoid none.
            simpleType.addLabelScheme(true);
            { // these subbies are now optional
                simpleType.addReferenceScheme(simpleType, 0, 1, false);
                simpleType.addReferenceScheme(simpleType, 0, 1, false);
            }

			Construct type = xmlschema.createConstruct(
                XML_SCHEMA_MODEL_TYPE, 1, true);
            // A type object is named by one required node name; populateSchema gives it the root
            // complex type's type name.
            type.addNodeNameScheme(1,1,true);
            // The label scheme exists only with PI in use, matching addAutoMedComplexType, which
            // passes the namespace as a second value only then.
            if(isFeatureInUse(PI))
	            type.addLabelScheme(1,1,false);
			
			Construct element = xmlschema.createConstruct(
                XML_SCHEMA_MODEL_ELEMENT, 2, true);
			// Element values are laid out as name, simple type object, optional root type object,
			// optional min-occurs label and, with MAX_OCCURS, the optional max-occurs label.
			// addAutoMedElements passes two, three or five values accordingly.
			element.addNodeNameScheme();
			element.addReferenceScheme(simpleType, 1, 1,true);
			element.addReferenceScheme(type, 0, 1,false);
            element.addLabelScheme(0,1,false);
            if(isFeatureInUse(MAX_OCCURS))
            	element.addLabelScheme(0,1,false); 
            
            Construct attribute = xmlschema.createConstruct(
                    XML_SCHEMA_MODEL_ATTRIBUTE, 2, true);
            // Attribute values are parent type object, name and simple type object, in that order,
            // as addAutoMedElements supplies them.
            attribute.addReferenceScheme(type, 1,1);
            attribute.addNodeNameScheme();
            attribute.addReferenceScheme(simpleType, 1, 1,false);
            
 
			Construct complexTypeNest = xmlschema.createConstruct(
                XML_SCHEMA_MODEL_COMPLEX_TYPE_NEST, 
                3, false);
            // A complexTypeNest is a label (always "_" here) plus the parent type object and the
            // element object, linking each element to every type that contains it.
            complexTypeNest.addLabelScheme(true);
			complexTypeNest.addReferenceScheme(type, 1, 1);
			complexTypeNest.addReferenceScheme(element,1,1);
			
            
            Construct primaryKey = xmlschema.createConstruct(
                    XML_SCHEMA_MODEL_PRIMARY_KEY, 4, false);
			// A key is a constraint name (the attribute name plus "_pk") followed by the type
			// object and the key attribute object.
			primaryKey.addConstraintScheme(true);
            primaryKey.addReferenceScheme(type,1,1);
            primaryKey.addReferenceScheme(attribute,1,1);
            
            // XMLConstraints reads this definition back through getConstraintDefinition with the
            // name "key".
            primaryKey.setConstraintDefinition("key","R");
            
            Construct keyref = xmlschema.createConstruct(
                XML_SCHEMA_MODEL_KEYREF, 4, false);
			// A keyref is a constraint name (the element or attribute name plus "_fk"), the object
			// holding the foreign key, and the key object it points at.
			keyref.addConstraintScheme(true);
            keyref.addReferenceScheme(attribute,1,1);
            keyref.addReferenceScheme(primaryKey,1,1);
            
            //Now the constructs necessary for XML
            Construct xmlelementC = xmlschema.createConstruct(
                    XML_MODEL_ELEMENT, 1, true);
            // XML counterpart of an element, identified by its "xml"-prefixed name only.
            xmlelementC.addNodeNameScheme();
            
            Construct xmlnestc = xmlschema.createConstruct(
                    XML_MODEL_NEST, 
                    3, false);
            // An xmlnest is a label plus the parent and child xmlelement objects; XMLLinks always
            // uses "_" as label.
            xmlnestc.addLabelScheme(true);
            xmlnestc.addReferenceScheme(xmlelementC, 1, 1);
            xmlnestc.addReferenceScheme(xmlelementC,1,1);
            
            Construct xmlattc = xmlschema.createConstruct(
                    XML_MODEL_ATTRIBUTE, 2, true);
            // An xmlatt is its parent xmlelement plus the attribute's "xml"-prefixed name.
            xmlattc.addReferenceScheme(xmlelementC, 1, 1);
            xmlattc.addNodeNameScheme();
            
            Construct xmlconsc = xmlschema.createConstruct(
                    XML_MODEL_CONS, 4, false);
            // attOrEle references both xmlatt and xmlelement; xmlcons's second reference goes
            // through it, and XMLConstraints passes an xmlatt object for attribute keys and an
            // xmlelement object for element keys.
            Construct attOrEleC = xmlschema.createConstruct("attOrEle",5,false);
            attOrEleC.addReferenceScheme(xmlattc);
            attOrEleC.addReferenceScheme(xmlelementC);
            xmlconsc.addConstraintScheme(true);
            xmlconsc.addReferenceScheme(xmlelementC,1,1);
            xmlconsc.addReferenceScheme(attOrEleC,1,1);
            xmlconsc.setConstraintDefinition("key","R:1:2:1");
            



            int mid = xmlschema.getMID();
			// These equivalences mirror the simpleType objects built in populateSchema: xsstring
			// sits under anySimpleType, xsinteger under xsstring, and xsoid under anySimpleType,
			// each paired with an HDM type.
			TypeHierarchy.setupEquivalences(mid,
				"anySimpleType", "HDManyHdmType", null);
			TypeHierarchy.setupEquivalences(mid,
				"xsstring", "HDMstring", "anySimpleType");
			TypeHierarchy.setupEquivalences(mid,
				"xsinteger", "HDMinteger", "xsstring");
			TypeHierarchy.setupEquivalences(mid,
				"xsoid", "HDMoid", "anySimpleType");
	    } catch (Exception e) {
			throw new InconsistentException(
				"Failed to create new " + XML_SCHEMA_MODEL_NAME + " model ", e);
	    }
	}
	
    /** 
     * Return the AutoMed xmlschema model, creating it if necessary.
     * 
     * @return the xmlschema model. 
     */
	public Model getModel() throws InconsistentException { 

        try {
           
            // A newly created model is returned without this lookup; the else branch loads the
            // existing model and refreshes the XML Schema construct fields.
            if(!Model.exists(XML_SCHEMA_MODEL_NAME)){
                createModel();
            }else{
                
                xmlschema = Model.getModel(XML_SCHEMA_MODEL_NAME);
                type = xmlschema.getConstruct(XML_SCHEMA_MODEL_TYPE);
                element = xmlschema.getConstruct(XML_SCHEMA_MODEL_ELEMENT);
                attribute = xmlschema.getConstruct(XML_SCHEMA_MODEL_ATTRIBUTE);
                complexTypeNest = xmlschema.getConstruct(XML_SCHEMA_MODEL_COMPLEX_TYPE_NEST);
                primaryKey = xmlschema.getConstruct(XML_SCHEMA_MODEL_PRIMARY_KEY);
                keyref = xmlschema.getConstruct(XML_SCHEMA_MODEL_KEYREF);
                simpleType = xmlschema.getConstruct(XML_SCHEMA_MODEL_SIMPLE_TYPE);

            }

        } catch (Exception e) {
            // Only the cause's message is kept in the new exception.
            throw new InconsistentException(
			"Failed to create " + XML_SCHEMA_MODEL_NAME + " model\n"+e.getMessage());
		}
		return xmlschema;
	}
	
	public Model getAutoMedModel(){
		return getModel();
	}
	
	
	public Schema createAutoMedSchema(
        AutoMedWrapper amwrapper, String schemaName
    )
		throws IntegrityException, NotFoundException {
		
		// Converts the wrapper's schema, so the wrapper must already hold the schema produced by
		// populateSchema, and doc must still be its document.
		return xmlSchemaToXML(amwrapper.getSchema(), schemaName);
	}
    
  //-----------------------------------------------------------------------------------------
    
    
    /**
     * XML Schema to XML transformation
     * 
     * @param source
     *            the source schema
	 * @param targetName
	 *		      the name of the target schema
     *
     * @return the target schema
     * @throws IntegrityException
     *             if a transformation breaches integrity.
     * @throws NotFoundException
     */
    public Schema xmlSchemaToXML(
        Schema source
        ,
        String targetName
    )
        throws IntegrityException, NotFoundException {
        // Reloads the model by name and fetches the XML constructs, since getModel does not set
        // these fields.
        xmlschema = Model.getModel(XML_SCHEMA_MODEL_NAME);

        xmlnest = xmlschema
		.getConstruct(XML_MODEL_NEST);
		xmlelement = xmlschema.getConstruct(XML_MODEL_ELEMENT);
        element = xmlschema.getConstruct(XML_SCHEMA_MODEL_ELEMENT);
        xmlcons = xmlschema.getConstruct(XML_MODEL_CONS);
        
        // Transformations start from the source schema itself; nameString keeps its name for the
        // rename at the end.
        Schema target = source;
        String nameString = target.getName();

		// The order matters: XMLElements must add the xmlelement objects before XMLLinks and
		// XMLAttributes look them up as parents, and XMLConstraints needs both element and
		// attribute counterparts.
		Schema xmlschemaSchema = XMLConstraints(
			XMLAttributes(XMLLinks(XMLElements(target)))
		);
		
		
		
		
        /* Now delete all the constructs used for XML Schema*/
		try{
			// Deletion goes from dependents to what they depend on: key references first (they
			// reference keys and attributes or elements), then keys (they reference types and
			// attributes), then complexTypeNest links (type and element), then attributes, then
			// elements, and types last. Deleting a referenced object before its dependents would fail.
			SchemaObject[] source_objects = source.getSchemaObjects();
            for(int k=0;k<source_objects.length;k++){
                if(source_objects[k].getConstruct().getName().equals("keyref"))
                    xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(source_objects[k], null,null);
            }
            for(int k=0;k<source_objects.length;k++){
                if(source_objects[k].getConstruct().getName().equals("key"))
                    xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(source_objects[k], null,null);
            }
            for(int k=0;k<source_objects.length;k++){
                if(source_objects[k].getConstruct().getName().equals("complexTypeNest")){
                    // For nest links, attributes, elements and types the object's scheme names
                    // string is passed to the delete transformation; keyrefs and keys pass null.
                    String deleted = source_objects[k].getSchemeNamesString();
                    xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(source_objects[k], deleted,null);
                }
            }
            for(int k=0;k<source_objects.length;k++){
                if(source_objects[k].getConstruct().getName().equals("attribute")){
                    String deleted = source_objects[k].getSchemeNamesString();
                    xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(source_objects[k], deleted,null);
                }
            }
			for(int k=0;k<source_objects.length;k++){
                if(source_objects[k].getConstruct().getName().equals("element")){
                    String deleted = source_objects[k].getSchemeNamesString();
                    xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(source_objects[k], deleted,null);
                }
            }
            for(int k=0;k<source_objects.length;k++){
                if(source_objects[k].getConstruct().getName().equals("type")){
                    String deleted = source_objects[k].getSchemeNamesString();
                    xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(source_objects[k], deleted,null);
                }
            }
            
            // The simple types go last, once nothing references them, and children before parents:
            // xsinteger before xsstring, which goes before anySimpleType.
            xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(xmlschemaSchema.getSchemaObject("<<xsoid>>"), null,null);
            xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(xmlschemaSchema.getSchemaObject("<<xsinteger>>"), null,null);
            xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(xmlschemaSchema.getSchemaObject("<<xsstring>>"), null,null);
            xmlschemaSchema = xmlschemaSchema.applyDeleteTransformation(xmlschemaSchema.getSchemaObject("<<anySimpleType>>"), null,null);
            
		}catch(AutoMedException e){
			// An AutoMedException stops the remaining deletions; it is printed and the schema
			// reached so far is still renamed, coloured and returned.
			System.out.println("Delete type problem: "+e.getMessage());
		}
        
        
        
        
        if(targetName != nameString){
            xmlschemaSchema.setName(targetName);
            }
        // Returns the last schema produced by the transformations, not the source object.
        xmlschemaSchema.setBackgroundColor(XML_COLOUR);
        return xmlschemaSchema;
    }
    
    /**
     * Adds an XML element for the root element and for every child element
     * of the root types.
     * 
     * @param schema
     * @return the extended schema
     * @throws NotFoundException
     */
    
    private Schema XMLElements(Schema schema) throws
    	NotFoundException{
    	
    	
    	// doc is only set by populateSchema, so calling this earlier fails here.
    	Element mainElement = doc.getRoot();//Get the root element from the document
    	
    	// Names the root element object, which populateSchema creates with the xsoid simple type.
    	String query = "<<"+mainElement.getName()+","+"xsoid"+">>";
    	AutoMedString amType = new AutoMedString("xsoid");
    	try{
    		// Adds the root's xmlelement typed xsoid, whose extent is the root element's extent; a
    		// type mismatch or integrity failure is printed and the child elements are still
    		// processed.
    		schema = schema.applyAddTransformation(
    				xmlelement, amType, 
    				new Object[]{XML_MODEL_PREFIX+mainElement.getName().substring(XML_SCHEMA_MODEL_PREFIX.length())}
    				, query,null);

    		
    	}catch(TypeMismatchException e){
    		System.out.println("Type mismatch"+e.getMessage());
    	}catch(IntegrityException e){
    		System.out.println("Integrity problem :"+e.getMessage());
    	}
    	
    	// Each child element of each root type gets an xmlelement whose extent is taken from a
    	// schema object chosen by the rules below.
    	ArrayList Roots = doc.getRootTypes();
    	for(int rootTypeCounter=0; rootTypeCounter<Roots.size(); rootTypeCounter++){
    		ComplexType root = (ComplexType)Roots.get(rootTypeCounter);
    		ArrayList children = root.getChildren();
    		for(int Counter=0; Counter<children.size(); Counter++){
    			boolean pkExists = false;
    			String sourceString =null;
    			String targetString = null;
    			Element child =(Element)children.get(Counter);
    			ComplexType target = doc.getRootType(child.getType());
 		
    			// A child whose type is not a root type is queried through its own element object,
    			// named by element name and type, xsint being the integer type there.
    			if(target == null){
                    sourceString = "<<"+child.getName()+","+elementType(child.getType())+">>";
                    targetString = sourceString;
    			} else { //it's a root type, and the element depends on its primary key instead
    				XSDOMObject key = target.getPrimaryKey();
    				// Root type without a key: the element was typed xsoid, so its own object is
    				// the source.
    				if(key == null){
    					sourceString = "<<"+child.getName()+","+"xsoid"+">>";
    					targetString = sourceString;
    				} else {
    					pkExists = true;
    					// Attribute key: the source is the key attribute object <<childType,key>>,
    					// and the query keeps only y from each {x,y} pair, the key values, as the
    					// new extent.
    					if(key.getClass().getName().equals(
    						"uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute")){
    						sourceString = "<<"+child.getType()+","+key.getName()+">>";
    						targetString = "[{y}|{x,y}<-"+sourceString+"]";
    					} else {
    						// Element key: the key element's own object supplies both the type and
    						// the extent.
    						sourceString = "<<"+key.getName()+","+key.getType()+">>";
    						targetString = sourceString;
    					}
    				}
    			}
				
				SchemaObject sourceObject = schema.getSchemaObject(sourceString);
                
				String xmlName = XML_MODEL_PREFIX+child.getName().substring(
                    XML_SCHEMA_MODEL_PREFIX.length());
                // The new xmlelement takes the same type name as the object its extent comes from;
                // a null type name is reported and the add is still attempted.
                String typeName = sourceObject.getSchemaObjectTypeName();
                if(typeName==null)System.out.println(xmlName+" has a null amType");
                try{
                    amType = new AutoMedString(typeName);
                    schema = schema.applyAddTransformation(
                            xmlelement, amType
                            , new Object[]{xmlName}
                            , targetString,null);
                }catch(AutoMedException e){
                	// A failed add is printed and the loop goes on; the lookup that follows still
                	// needs an object of that name to exist.
                	System.out.println("There was an xmlelement adding problem");
                	System.out.println("Message is "+e.getMessage());
                }
                SchemaObject newObject = schema.getSchemaObject("<<"+xmlName+">>");
                // Elements that reference a keyed root type are coloured red.
                if(pkExists ) newObject.setBackgroundColor(Color.RED);
			}
			
    	}
		return schema;
    	
    }
    
    
    /**
     * Adds an xmlnest for each pair of a parent xmlelement and a child element of the same root
     * type. The parents are found through the element objects that reference the root type.
     */
    private Schema XMLLinks(Schema schema)throws IntegrityException, NotFoundException{
		
		
		XSDOMObject key = null;
    	ArrayList Roots = this.doc.getRootTypes();
    	String nameString = null;
		
    	for(int rootTypeCounter=0; rootTypeCounter<Roots.size(); rootTypeCounter++){
    		
    		ComplexType rootType = (ComplexType)Roots.get(rootTypeCounter);
    		String targetString = "<<"+rootType.getType()+">>";
    		SchemaObject currentParent = schema.getSchemaObject(targetString);
    		// Element objects whose type reference is this root type; each of them becomes a
    		// parent of all the type's children, so a type used by two elements has its children
    		// linked under both.
    		SchemaObject[] dependentElements = currentParent.getDependentSchemaObjects(this.element);
    		for(int depCounter=0;depCounter<dependentElements.length;depCounter++){
    			
                // The first scheme name of an element object is its name, e.g. "xsbook", giving
                // the XML name "<<xmlbook>>".
                nameString = (String)dependentElements[depCounter].getSchemeNames()[0];
    			String targetName = "<<"+XML_MODEL_PREFIX+nameString.substring(XML_SCHEMA_MODEL_PREFIX.length())+">>";
    			
                if(!schema.containsSchemaObject(targetName))continue;//skip elements without an XML counterpart
    			SchemaObject targetObject = schema.getSchemaObject(targetName);


    			ArrayList Children = rootType.getChildren();//the element children of this type
    			for(int Counter=0; Counter<Children.size(); Counter++){
    				Element child =(Element)Children.get(Counter);
                    String type = null;
    				// The type part is chosen to match the name of the child's element object: the
    				// simple type name, xsoid when the referenced root type has no key, otherwise
    				// the root type's name.
    				if(doc.getRootType(child.getType()) == null)type = elementType(child.getType());
                    else{
                        key = doc.getRootType(child.getType()).getPrimaryKey();
                        if(key == null) type = "xsoid";
                        // addAutoMedElements types the element after the key, so it is named by the
                        // root type that it references, whatever the key's type.
                        else type = child.getType();
                     }
                        Object sourceObject = schema.getSchemaObject("<<"+XML_MODEL_PREFIX+child.getName().substring(XML_SCHEMA_MODEL_PREFIX.length())+">>");
                        // The xmlnest's extent is the complexTypeNest object linking this root
                        // type to the child element, e.g. <<_,xsbookType,<<xstitle,xsstring>>>>.
                        targetString = "<<_,"+rootType.getType()+","+"<<"+child.getName()+","+type+">>"+">>";
                        
                        try{
                                                schema = schema.applyAddTransformation(
                                                        xmlnest
                                                        ,new Object[]{"_",targetObject,sourceObject}, targetString ,null);
                            }catch(AutoMedException e){
                        		// A failed add is printed with its stack trace, and the remaining
                        		// children are still linked.
                        		System.out.println("There was an xmlnest adding problem");
                        		System.out.println("Message is "+e.getMessage());
                        		e.printStackTrace();
                        	}
                           
                         
                        }
    			            			
    			
    		}
    		
    	}
		return schema;
		
	}
    
    /**
     * Adds an XML attribute for every attribute of the root types.
     * 
     * @param schema
     * @return the extended schema
     * @throws IntegrityException
     * @throws NotFoundException
     */
    private Schema XMLAttributes(Schema schema)throws IntegrityException, NotFoundException{
		
		// Fetched here, not in xmlSchemaToXML, because only this step adds xmlatt objects.
		xmlatt = xmlschema.getConstruct(XML_MODEL_ATTRIBUTE);
		
    	ArrayList Roots = this.doc.getRootTypes();
		for(int j=0;j<Roots.size(); j++){
    		ComplexType currentType = (ComplexType)Roots.get(j);
            // Only the first element typed by this root type is used as the XML parent of its
            // attributes, so if no element references the type this indexing fails.
            String currentName = ((String)schema.getSchemaObject("<<"+currentType.getType()+">>")
                .getDependentSchemaObjects(this.element)[0].getSchemeNames()[0]);
                
            SchemaObject xmlParent = schema.getSchemaObject("<<"+XML_MODEL_PREFIX+currentName.substring(XML_SCHEMA_MODEL_PREFIX.length())+">>");
			ArrayList attributes = currentType.getChildAttributes();
			for(int currentIterator = 0;currentIterator<attributes.size();currentIterator++){
				Attribute currentAttribute = (Attribute)attributes.get(currentIterator);
				// Attribute objects are named by their type and attribute name, as
				// addAutoMedElements creates them.
				String attributeObjectName = "<<"+ currentType.getType()+ "," + currentAttribute.getName() + ">>";
                

				String nameString = XML_MODEL_PREFIX+currentAttribute.getName().substring(XML_SCHEMA_MODEL_PREFIX.length());
				SchemaObject targetObject = null;
				try{
					SchemaObject source = schema.getSchemaObject(attributeObjectName);
					// The xmlatt takes the attribute object's type name and uses the attribute
					// object itself as its extent.
					AutoMedString aMType = new AutoMedString(source.getSchemaObjectTypeName()); //We need to get the type of the source object.
					schema = schema.applyAddTransformation(xmlatt, aMType,new Object[]{xmlParent,nameString},attributeObjectName,null);
                    if(currentAttribute.getKeyRef()!=null){
                        String refTypeName = currentAttribute.getKeyRef();
                        String keyRef = doc.getRootType(refTypeName).getPrimaryKey().getName();
                        
                    	}
                }catch(AutoMedException e){
                    // A failure for one attribute is printed and the rest are still added.
                    System.out.println("There was an attribute adding problem"+e.getMessage());
                }
			
			}
		}
		return schema;
	}
    
    /**
     * Adds a key constraint for every root type that has a primary key.
     * 
     * @param schema
     * @return the extended schema
     * @throws IntegrityException
     * @throws NotFoundException
     */
    private Schema XMLConstraints(Schema schema)throws IntegrityException, NotFoundException{
		
		
        String constraint = null;
    	ArrayList Roots = this.doc.getRootTypes();
		
		
		for(int j=0;j<Roots.size(); j++){
			ComplexType currentType = (ComplexType)Roots.get(j);
			XSDOMObject currentPk = currentType.getPrimaryKey();
			// Root types without a primary key get no constraint.
			if(currentPk==null)continue;
            constraint = primaryKey.getConstraintDefinition(XML_SCHEMA_MODEL_PRIMARY_KEY);
            
            
			// Drops the leading "xs" and the last two characters of the type name, e.g. "xsitemXY"
			// gives substring(2, 6) = "item" and so "xmlitem".
			String nameString = XML_MODEL_PREFIX+currentType.getName().substring(XML_SCHEMA_MODEL_PREFIX.length(),currentType.getName().length()-2);
			SchemaObject xmlElementObject = schema.getSchemaObject("<<"+nameString+">>");
            
            
            boolean isAttribute = 
            	currentPk.getClass().getName().equals("uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute");
            String pkName = XML_MODEL_PREFIX+currentPk.getName().substring(XML_SCHEMA_MODEL_PREFIX.length());
            
            // An attribute key is found as the xmlatt named by the XML element and the key's XML
            // name, e.g. <<xmlitem,xmlid>>; an element key as its own xmlelement, e.g. <<xmlid>>.
            if(isAttribute) pkName = 
            	"<<"+nameString+","+pkName+">>";
            else pkName = "<<"+pkName+">>";
            SchemaObject keyObject = schema.getSchemaObject(pkName);
			
            
			try{
                //Key constraint from the XML element to its primary key
					schema = schema.applyAddTransformation(xmlcons,
														   new Object[]{constraint,xmlElementObject,keyObject},null,null);
				}catch(AutoMedException e){
                    // A failure is printed and the next root type is still processed.
                    System.out.println("Couldn't add constraint to XML node "+currentType.getName()+"\n"+e.getMessage());
                }
            
		}//ends the loop over root types
		return schema;
	}
    
 


	protected void populateSchema(AutoMedWrapper amw) throws DataSourceException {

        try {
        	
            // getModel creates or loads the model; the construct fields are then fetched again,
            // since the helper methods below read them.
            xmlschema = getModel();
            type = xmlschema.getConstruct(XML_SCHEMA_MODEL_TYPE);
            element = xmlschema.getConstruct(XML_SCHEMA_MODEL_ELEMENT);
            attribute = xmlschema.getConstruct(XML_SCHEMA_MODEL_ATTRIBUTE);
            keyref = xmlschema.getConstruct(XML_SCHEMA_MODEL_KEYREF);
            primaryKey = xmlschema.getConstruct(XML_SCHEMA_MODEL_PRIMARY_KEY);
            complexTypeNest = xmlschema.getConstruct(XML_SCHEMA_MODEL_COMPLEX_TYPE_NEST);
            simpleType = xmlschema.getConstruct(XML_SCHEMA_MODEL_SIMPLE_TYPE);
        	
        	// The wrapper reads the XML Schema through the data source's access method and yields
        	// both the schema to extend and the parsed document kept in doc.
        	XMLSchemaWrapper xmlsw = new XMLSchemaWrapper(amw.getAccessMethod(), "");
            sourceSchema = xmlsw.getSchema();

            doc = xmlsw.getDoc();
            // The simple types are made first and under exactly these names, because elements,
            // attributes and the deletions in xmlSchemaToXML look them up by these names.
            anySimpleType = sourceSchema.createSchemaObject(simpleType, new  Object[]{
    			"anySimpleType"});
    		stringType = sourceSchema.createSchemaObject(simpleType, new  Object[]{
    			"xsstring", anySimpleType});
    		integerType = sourceSchema.createSchemaObject(simpleType, new  Object[]{
    			"xsinteger", stringType});
            oidType = sourceSchema.createSchemaObject(simpleType, new  Object[]{
                    "xsoid"});
            Element root = doc.getRoot();
            ArrayList types = doc.getRootTypes();
            
            int schemaSize = types.size();
            
            // All type objects are created before any element, because addAutoMedElements looks up
            // <<childType>> for children typed by other root types, which must already exist.
            for(int i =0;i<schemaSize; i++){ // This is where we add the complex types
                sourceSchema 
                    = addAutoMedComplexType(sourceSchema, (ComplexType)types.get(i));
            }
            
            
            for(int i =0;i<schemaSize; i++){
                ComplexType parentType = (ComplexType)types.get(i);
                XSDOMObject primaryKey = null;
                SchemaObject parentObject = null;
                
                // Both branches pick the same parent, the root type's own type object. The local
                // primaryKey here hides the construct field of the same name, which
                // addAutoMedElements still reads.
                if((primaryKey = parentType.getPrimaryKey()) != null){
                    parentObject = sourceSchema.getSchemaObject("<<"+parentType.getType()+">>");
                    }
                else{
                    
                    parentObject = sourceSchema.getSchemaObject("<<"+parentType.getType()+">>");
                    
                }
                sourceSchema = addAutoMedElements(sourceSchema, parentType,parentObject);
            }
            for(int i =0;i<schemaSize; i++){//Names for the constraints between root types
                ComplexType parentType = (ComplexType)types.get(i);
                ArrayList Children = parentType.getChildren();
                for(int j=0; j<Children.size(); j++){
                    Element child = (Element)Children.get(j);
                    String childName = child.getName();
                    String childType = child.getType();
                    if(doc.getRootType(childType)==null)continue;
                    String parentKeyName = null, childKeyName= null; //these two are for naming the constraint
                    if(parentType.getName().equals(doc.getRoot().getName())){
                    	parentKeyName = "root";
                    	childKeyName = "root";
                    }else{
						if(parentType.getPrimaryKey()==null || doc.getRootType(childType).getPrimaryKey()==null){
					    	parentKeyName = "nopk1";
					    	childKeyName = "nopk2";
						}else{
						    parentKeyName = (parentType.getPrimaryKey().getName())+XML_SCHEMA_MODEL_PK_SUFFIX;
						    childKeyName = doc.getRootType(childType).getPrimaryKey().getName()+XML_SCHEMA_MODEL_PK_SUFFIX;
                        }
                    
                    }
                    String pkName = null;
			    	if(doc.getRootType(childType).getPrimaryKey()==null){
			    		pkName = "<<"+childType+","+XML_SCHEMA_MODEL_DEFAULT_KEY+">>";
			    	}else pkName = "<<"+childType+","+doc.getRootType(childType).getPrimaryKey().getName()+XML_SCHEMA_MODEL_CONS_SUFFIX+">>";
			    	String targetName = "<<"+childName+">>";
                    String attName = parentType.getName()+"_type";
                    
                } }
           
           
            
            // The root element references the type object of its declared type and is typed xsoid.
            String sourceName = root.getType();
            
            SchemaObject elementLink = sourceSchema.getSchemaObject("<<"+sourceName+">>");
            sourceName = "xsoid";
            AutoMedString amType = new AutoMedString(sourceName);

            
            // With its max-occurs flag set and MAX_OCCURS in use, the root element also gets the
            // labels "1" and "unbounded"; otherwise it gets only the name and the two references.
            if(root.getMaxOccurs() && isFeatureInUse(MAX_OCCURS)) sourceSchema.createSchemaObject(element, amType,
    		new Object[]{root.getName(), oidType, elementLink,"1", XML_SCHEMA_UNBOUNDED});
            else sourceSchema.createSchemaObject(element, amType, 
    		new Object[]{root.getName(), oidType, elementLink});
            
            // Keyrefs come last, since they reference key objects and the element and attribute
            // objects created above.
            sourceSchema = addIDConstraints(doc, sourceSchema);
            

        } catch (AutoMedException e) {
            System.out.println(e.getMessage());
            // Both catch paths print the problem and rethrow it as a DataSourceException that
            // keeps the cause.
            throw new DataSourceException(e.getMessage(), e);
        } catch (Exception e){
        	System.out.println("There was a problem "+e.getMessage()+"\n");
            e.printStackTrace();
            throw new DataSourceException("There was a problem "+e.getMessage(), e);
        }
			
    }
    
    private Schema addAutoMedComplexType(
    	Schema sourceSchema, ComplexType type
    ) throws DataSourceException, IntegrityException,
    	TypeMismatchException, NotFoundException{
    
        
        XSDOMObject current = null;
        // Both branches are the same: the type object is created only if <<typeName>> is absent,
        // so a type listed twice is created once.
        if((current = type.getPrimaryKey())!= null){
            
            if(!sourceSchema.containsSchemaObject("<<"+type.getType()+">>"))
                sourceSchema.createSchemaObject(
						this.type, 
						isFeatureInUse(PI) ? new Object[]{type.getType(), XML_SCHEMA_PI} : new Object[]{type.getType()}
						);
        }
        else{
            if(!sourceSchema.containsSchemaObject("<<"+type.getType()+">>"))
                sourceSchema.createSchemaObject(
						this.type, 
						isFeatureInUse(PI) ? new Object[]{type.getType(), XML_SCHEMA_PI} : new Object[]{type.getType()}
						);

        }
        return sourceSchema;
    }
    
    /**
     * Creates an element object for each child of the root type and links it to parent with a
     * complexTypeNest. It then creates the type's attributes and, for the attribute that is its
     * primary key, a key object.
     */
    private Schema addAutoMedElements(
    	Schema sourceSchema, ComplexType type, SchemaObject parent
    ) throws DataSourceException, IntegrityException, TypeMismatchException, NotFoundException{
    	
    	
        AutoMedString amType = null;
        SchemaObject amTypeObject = null;
        SchemaObject childTypeObject = null;
        String childName = null;
        
        
        ArrayList children = type.getChildren();
        ArrayList attributes = type.getChildAttributes();
        
        for(int i =0;i<children.size(); i++){
            Element child = (Element)children.get(i);
            childTypeObject = null;
            //Get the name for the child
            amType = new AutoMedString(child.getType());
            childName = child.getName();
            // Built-in types map to the simple type objects made in populateSchema, xsint to the
            // integer one as for attributes. "xsanyType" maps to anySimpleType.
            if(elementType(child.getType()).equals("xsinteger"))amTypeObject = integerType;
            else if(child.getType().equals("xsanyType"))amTypeObject = anySimpleType;
            else if(child.getType().equals("xsstring"))amTypeObject = stringType;
            else {
                // Any other type is taken to be a root type; its type object becomes the element's
                // optional type reference.
                childTypeObject = sourceSchema.getSchemaObject("<<"+child.getType()+">>");
                ComplexType childtype = doc.getRootType(child.getType());
				// An element that refers to a root type is typed by that type's key: xsinteger or
				// xsstring when the key has that type, anySimpleType for another, xsoid when there
				// is no key.
				if(childtype.getPrimaryKey()!=null){
                    if(childtype.getPrimaryKey().getType().equals("xsinteger")) {
						amTypeObject = integerType;
						amType = new AutoMedString("xsinteger");
					}
					else if(childtype.getPrimaryKey().getType().equals("xsstring")) {
						amTypeObject = stringType;
						amType = new AutoMedString("xsstring");
					}
					// A key of another type is typed as an attribute of that type is.
					else {
						amTypeObject = anySimpleType;
						amType = new AutoMedString(childtype.getPrimaryKey().getType());
					}
                }
				else{
					amTypeObject = oidType;
					amType = new AutoMedString("xsoid");
				}
            }


            //Add an element in with this name
            SchemaObject elementObject = null;
            // Min-occurs as a string label, used only when the five-value form is created.
            String minOccurs = child.getMinOccurs()+"";
            
            // An element of the same name and type in another type is the element already made,
            // which the complexTypeNest below links to this type too.
            // Without a max-occurs flag, or with the feature off, the element gets no occurrence
            // labels. It references the root type object only when the child's type is one.
            if(sourceSchema.containsSchemaObject("<<"+childName+","+elementType(child.getType())+">>"))
                elementObject = sourceSchema.getSchemaObject("<<"+childName+","+elementType(child.getType())+">>");
            else if(!child.getMaxOccurs() || !isFeatureInUse(MAX_OCCURS)){
                if(childTypeObject == null)
                    elementObject = sourceSchema.createSchemaObject(
						this.element, amType, 
						new Object[] {childName,amTypeObject}
						);
                else {
						elementObject = sourceSchema.createSchemaObject(
							this.element, amType,
							new Object[] {childName,amTypeObject,childTypeObject});
					}
            }else{
                elementObject = sourceSchema.createSchemaObject(
					this.element, amType,
					new Object[] {childName,amTypeObject,childTypeObject,minOccurs,XML_SCHEMA_UNBOUNDED});
            }
            // The nest is added even when the element object was reused, so one element can hang
            // under several types.
            sourceSchema.createSchemaObject(complexTypeNest, 
            		new Object[]{"_",parent,elementObject});
            
        }
        
        
        
        
        //              And now the attributes
        
        if(attributes != null && !attributes.isEmpty()){
			for(int i = 0; i< attributes.size();i++){
				Attribute current = (Attribute)attributes.get(i);
				SchemaObject transformationTarget = null;
				String attributeObjectName ="<<"+type.getType()+","+current.getName()+">>";
				// An attribute already present under <<type,name>> is skipped along with its key.
				if(sourceSchema.containsSchemaObject(attributeObjectName))continue;
                SchemaObject attributeTypeObject = null;
                String attributeType = current.getType();
                // xsinteger and xsint map to the integer type, xsstring to the string type, and
                // any other type to anySimpleType, while the attribute keeps its own type name as
                // AutoMed type.
                if(attributeType.equals("xsinteger")||attributeType.equals("xsint"))attributeTypeObject = integerType;
                else if(attributeType.equals("xsstring"))attributeTypeObject = stringType;
                else attributeTypeObject = anySimpleType;
                //From the type of this attribute
                amType = new AutoMedString(current.getType());
                transformationTarget = sourceSchema.createSchemaObject(
					attribute,amType, new Object[] {parent,current.getName(), attributeTypeObject});
                
                // The key is named after the attribute, e.g. attribute "xsisbn" in type
                // "xsbookType" gives "xsisbn_pk". addIDConstraints later finds it as
                // <<xsisbn_pk,xsbookType,<<xsbookType,xsisbn>>>>.
                if(current.equals(type.getPrimaryKey())){//I.e. this object is the primary key for the parent complex object
                    sourceSchema.createSchemaObject(
						primaryKey, 
						new Object[] {current.getName()+XML_SCHEMA_MODEL_PK_SUFFIX,
										parent,transformationTarget});
                }
            }
        
        }
        
        
        return sourceSchema;
        
    }
    
    
    /**
     * Returns the name of the simple type of an element of the given type: an xsint element is
     * typed by the integer simple type, as an xsint attribute is.
     */
    private static String elementType(String type) {
        // Any other name, including xsinteger itself, passes through unchanged.
        return type.equals("xsint") ? "xsinteger" : type;
    }
    
    /**
     * Adds a keyref for each child element and each attribute of a root type that names a
     * referenced root type through getKeyRef. The referenced type must have a primary key, whose
     * key object addAutoMedElements created.
     */
    private Schema addIDConstraints(
    	Document doc, Schema schema
    )
        throws DataSourceException, IntegrityException, TypeMismatchException,
    	NotFoundException
    {
        ComplexType parentType;
        XSDOMObject primaryKey;
		ArrayList types = doc.getRootTypes();
        ComplexType referencedType;
        int typesize = types.size();
        ArrayList children, attributes;
        Element child;
        Attribute currentAtt;
        
        
        for(int i =0;i<typesize; i++){
            parentType = (ComplexType)types.get(i);
            primaryKey = parentType.getPrimaryKey();
            children = parentType.getChildren();
            SchemaObject keyObject = null, targetObject = null;
            
            for(int j=0; j<children.size(); j++){
                child = (Element)children.get(j);
                if(child.getKeyRef() != null){
                    
                    String childName = child.getName();
                    String refTypeName = child.getKeyRef();
                    referencedType = doc.getRootType(refTypeName);
                    String refName = referencedType.getPrimaryKey().getName();
                    String refRoot = referencedType.getType();
                    
                    // Rebuilds the key object's name from the referenced key and root type, e.g.
                    // <<xsid_pk,xsitemType,<<xsitemType,xsid>>>>.
                    String referencedObjectName
                        = "<<"+refName+XML_SCHEMA_MODEL_PK_SUFFIX+","+refRoot+
                    	",<<"+refRoot+","+refName+">>>>";
                    keyObject = schema.getSchemaObject(referencedObjectName);
                    String source_TopName
                        = "<<"+childName+">>";
                    // The referencing element is looked up by its name alone; the keyref is named
                    // after it, e.g. "xsowner" gives "xsowner_fk".
                    targetObject = schema.getSchemaObject(source_TopName);    
                    //Need the name of the constraint
                    String keyrefName = childName+XML_SCHEMA_MODEL_FK_SUFFIX;
                    schema.createSchemaObject(keyref, new Object[]{keyrefName,targetObject, keyObject});

                }
            
            }
            
            attributes = parentType.getChildAttributes();
            for(int j=0;j<attributes.size(); j++){
                currentAtt = (Attribute)attributes.get(j);
                
                if(currentAtt.getKeyRef()!=null){ //It is a foreign key
                    String keyrefName = null;
                    
                    String  attName = currentAtt.getName();
					String refTypeName = currentAtt.getKeyRef();
                    referencedType = doc.getRootType(refTypeName);
                    String refName = referencedType.getPrimaryKey().getName();//the name of the primary key
                    String refRoot = referencedType.getType();//the name of the object that it is primary key of.
                    
                    keyrefName = attName + XML_SCHEMA_MODEL_FK_SUFFIX;
                    
                    String referencedObjectName
                        = "<<"+refName+XML_SCHEMA_MODEL_PK_SUFFIX+","+refRoot+
                    		",<<"+refRoot+","+refName+">>>>";
                    // Same key name construction as for elements; the referencing object here is
                    // the attribute object <<parentType,attName>>.
                    keyObject = schema.getSchemaObject(referencedObjectName);
                    
                    String mainBodyType = parentType.getType();
                    String attType = currentAtt.getType();
                    String source_TopName
                        = "<<"+mainBodyType+","+attName+">>";
                    targetObject = schema.getSchemaObject(source_TopName);      
                    
                    schema.createSchemaObject(keyref, new Object[]{keyrefName,targetObject, keyObject});
                }
            }
        }
		
        return schema;
    }
    

		
	
	//---------------------------------------------------------------------------------------------------------
	
	

	protected AutoMedWrapper newAutoMedWrapper() {
		// Returns a new, empty XMLSchemaWrapper for the base class to use.
		return new XMLSchemaWrapper();
	}
}
