package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.ConstructScheme;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

/**
 * Rebuilds real Model objects, with their constructs, construct schemes and types, from the tree.
 */
public class ModelObjectBuilder extends ObjectBuilder
{
	public ModelObjectBuilder(Root tree){
		super(tree);
	}

	public List createAutoMedObjectsFromTree(boolean overwrite) throws AutoMedTreeException
	{
		List myModels = new ArrayList();

		// Go through the model collection and initialise each object
		//
		// This consists of
		//	1. Create/obtain the actual objects
		//  2. Initialise the Data of that object
		Class modelClass = Model.class;
		ObjectCollection modelC = tree.getCollectionForClass(modelClass);
		Model myModel = null;
		// With no Model collection the list still holds one null entry. With several model nodes
		// every one is created but only the last is returned. An empty collection also yields
		// null.
		if(modelC == null) {
			Logger.error("There is no collection for the main class: "+ modelClass);
		} else{
			List lModel = modelC.getChildren();
			// For all of the nodes in the model collection add them to the model 
			Logger.debug("initialise Model");
			for (int i=0;i<lModel.size();i++){
				AutoMedObject modelObj = (AutoMedObject)lModel.get(i);
				myModel = createModel(modelObj, overwrite);
			}
			// Only the last model is returned
		}
		myModels.add(myModel);
		return myModels;
	}

	public Model createModel(AutoMedObject modelObj, boolean overwrite) throws AutoMedTreeException
	{
		Logger.debug("Creating Model");
		// The name field is required. A missing one throws NullPointerException here, outside the
		// try, so nothing is retracted.
		String name = modelObj.getFieldValue("name").getId().toString();

		// Check if the model exists (and possibly discard it)
		Model myModel = null;
		try
		{
			// An existing model is returned untouched unless overwrite is set. NotFoundException
			// counts as no model.
			myModel = Model.getModel(name);
			// If the model exists then return it rather than creating it
			if(myModel != null && !overwrite) return myModel;
		}
		catch(NotFoundException e)
		{} // Do nothing

		// With overwrite set, myModel may still hold the model fetched above, so a failure inside
		// initModel retracts that one. Every failure is wrapped as AutoMedTreeException after the
		// retraction.
		try
		{
			// Derive the model from the values held by the given model object
			myModel = this.initModel(modelObj, overwrite);

			// Add the constructs to the model
			this.addObjectsToModel(((ValueList)modelObj.getFieldValue("constructs")).getChildren(), myModel);
			
			// Get the types and onto the model
			ValueList typeList = (ValueList)modelObj.getFieldValue("types");
			// Unlike constructs, which must be present, the types field may be missing.
			if(typeList != null)
			{
				this.addTypeObjectsToModel(typeList.getChildren(), myModel);
			}
		}
		catch(Exception e)
		{
			// Remove the model as it is corrupted
			if(myModel != null)
			{
				this.retractModel(myModel);
			}

			throw new AutoMedTreeException(e);
		}

		return myModel;
	}

	/** 
	 *  Creates a new model using the AutoMedTree node representing a model
	 */
	protected Model initModel(AutoMedObject modelObj, boolean overwrite) throws AutoMedException
	{
		// Check that this value has not already been created and use that one
		Model model = (Model)modelObj.getRealObject();
		// A tree node that already has a real object reuses it, skipping both creation and the
		// modelMap entry.
		if(model == null)
		{
			String name = modelObj.getFieldValue("name").getId().toString();

			// With overwrite, a model of the same name is retracted before the new one is created.
			if(overwrite)
			{
				System.out.println("Overwritting model " + name);
				// If there is a model with the same name then delete it
				if(Model.exists(name))
				{
					Model oldModel = Model.getModel(name);
					oldModel.retract();
				}

				model = Model.createModel(name);
			}
			else
			{
				System.out.println("Creating model " + name);
				model = Model.createModel(name);
			}
			// Link the new object with the old tree object
			modelObj.setRealObject(model);			
			// Link the name of this object with the tree object
			this.modelMap.put(name, model);

			Logger.debug("Created Model " + model);
			
		}

		return model;
	}
	
	/**
	 * Add the given constructs to the model
	 * @param constructs - A list of REFERENCES to AutoMedObjects
	 * @param model - The local model that we will be building
	 * @throws AutoMedTreeException 
	 */
	private void addObjectsToModel(List constructs, Model model) throws AutoMedTreeException
	{
		// The map is a map of schemeObject references (ValueLists) where the key = the construct the scheme object is related to
		Map schemeMap = new HashMap();
		
		// Unique key : value list
		Map tempConstructMap = new HashMap();
			
		// Go through all of the references and create each of the objects
		for(int i = 0; i < constructs.size(); i++)
		{
			// Get the reference object
			Reference r = (Reference)constructs.get(i);
			// From this reference get the AutoMedObject
			AutoMedObject constructObj = tree.getAutoMedObject(r);
			
			// Constructs are made in two passes. This first pass creates every construct and maps
			// its tree key id to it. The second pass can then resolve arg_ref_id to any construct
			// in the list, whatever its position.
			String name = (String)constructObj.getFieldValue("name").getId();
			String sclass = (String)constructObj.getFieldValue("class").getId();
			// These fields are read as strings. class must parse as an Integer, and is_root is
			// true only for "true" in any letter case; anything else gives false.
			String isRoot = (String)constructObj.getFieldValue("is_root").getId();
			
			if(STR.atDebugLevel(3)) {
				Logger.debug(this.getClass(), "addObjectsToModel()", "Creating constructs for model " + model.getMID() + ": " + model.getName());
				Logger.debug(this.getClass(), "addObjectsToModel()", "Construct " + i + " name=" + name + ", class=" + sclass + ", isRoot=" + isRoot);
			}
						
			// With these values we can create a construct and thus its scheme objects
			Construct construct = model.createConstruct(name, Integer.parseInt(sclass), Boolean.parseBoolean(isRoot));
			
			// Extract a list of the scheme objects, these are stored in a value list. This list of scheme objects
			// will be used together with the created construct to create a scheme_object
			// Store this against the construct object
			ValueList schemeObjs = (ValueList)constructObj.getFieldValue("schemeObjects");
			// schemeObjects is required. The map is a HashMap keyed by Construct, so the second
			// pass visits constructs in no fixed order; the two-pass split keeps that harmless for
			// argument links.
			schemeMap.put(construct, schemeObjs.getChildren());
			
			if(STR.atDebugLevel(3)) System.out.println("Storing construct object " + construct.getCID() + " using its real id " + constructObj.getKey().getKeyId());
			// Keyed by the key id string. Later lookups use arg_ref_id + "", so they hit only when
			// the key id is the plain decimal form, as with 12 and "12".
			tempConstructMap.put(constructObj.getKey().getKeyId(), construct);
		}
		
		
		// Now lets go through the construct scheme objects and create them and the relationship between
		// different objects
		for(Iterator iter = schemeMap.keySet().iterator();iter.hasNext();)
		{
			// Get the construct and then the relevant scheme objects
			Construct current = (Construct)iter.next();
			List constructSobjs = (List)schemeMap.get(current);
			
			// Go through all of the scheme objects associated with the construct and then create each
			// of them along with references to their children
			for(int i = 0; i < constructSobjs.size(); i++)
			{
				// Get the scheme object reference from this construct and listed as associated with this
				// construct, thus its construct name is the same
				Reference schemeR = (Reference)constructSobjs.get(i);
				// Obtain the actual scheme object from the tree
				AutoMedObject sobj = tree.getAutoMedObject(schemeR);
				
				// Get all of the required values (or those that can be derived from the schemobj)
				// arg_ref_id should be null if one isn't there
				int arg_ref_id = 0;
				// arg_ref_id is optional. Every other field read below is required, and a missing
				// one throws NullPointerException.
				Value argref = sobj.getFieldValue("arg_ref_id");
				if(argref != null)arg_ref_id = Integer.parseInt((String)argref.getId());
				
				// Numeric fields must parse as decimal ints. A parse failure escapes to
				// createModel, which retracts the model.
				int scheme_pos = Integer.parseInt((String)sobj.getFieldValue("scheme_pos").getId());
				int _type = Integer.parseInt((String)sobj.getFieldValue("type").getId());
				int _hdm_type = Integer.parseInt((String)sobj.getFieldValue("hdm_type").getId());
				boolean key = Boolean.parseBoolean((String)sobj.getFieldValue("is_key").getId());
				
				int lowerBound = Integer.parseInt((String)sobj.getFieldValue("lower_bound").getId());
				int upperBound = Integer.parseInt((String)sobj.getFieldValue("upper_bound").getId());
				// Create the construct scheme object
				try
				{
					ConstructScheme scheme = current.createConstructScheme(_type, current, key, _hdm_type, lowerBound, upperBound);
					if(STR.atDebugLevel(3)) Logger.debug(this.getClass(), "addObjectsToModel()", "Created scheme object: " + scheme.getCID()); 
					if(argref != null)
					{
						// Resolves the tree key to the construct made in the first pass. Only
						// constructs from this model's list are in the map.
						Construct argConstruct = (Construct)tempConstructMap.get(arg_ref_id + "");
						if(STR.atDebugLevel(3)) System.out.println("Setting arg_id for local scheme " + scheme.getCID() + " to its local construct " + argConstruct.getCID());
						scheme.setArgConstruct(argConstruct);
					}
					
				}
				catch(Exception e)
				{
					// Wrapped so that createModel's catch retracts the model.
					throw new AutoMedTreeException("Unable to create ConstructScheme object ", e);
				}
			}
		}
	}
	
	/** 
	 * Add types to this model in the order they were added to the tree
	 * @param types A list of references to the local model types objects
	 * @param model A model to which the types will be added to
	 * @throws NotFoundException 
	 */
	private void addTypeObjectsToModel(List types, Model model) throws AutoMedTreeException, NotFoundException, AutoMedException
	{
		// Key = type id, Value = TypeHierarchy
		// So that the links between the different childs are easier to establish
		Map typeMap = new HashMap();
		
		// Do every Type, make sure that the types are put into the correct table
		for(int i = 0; i < types.size(); i++)
		{
			// Get the type itself
			Reference typeRef = (Reference)types.get(i);
			// From this reference lets get the AutoMedObject
			AutoMedObject atype = tree.getAutoMedObject(typeRef);
			
			// Pull out all of the relavent field
			String modelName = (String)atype.getFieldValue("model_name").getId();
			String name = (String)atype.getFieldValue("name").getId();
			String hdm_equivName = (String)atype.getFieldValue("hdm_equiv_name").getId();
			String key = (String)atype.getFieldValue("type_id").getId();
			String hdmEquiv = (String)atype.getFieldValue("hdm_equiv").getId();
			String parentType = (String)atype.getFieldValue("parent_type").getId();
			
			// Set up a (existing) type
		    TypeHierarchy myType = null;
			// Here 0 means no HDM equivalent and no parent when passed to createType.
			int hdm = 0;
			int p_type = 0;			
			
			// For internal types we need to add the correct data
			// For existing types we just need to find them and load up the type object
			if(!model.getName().equals(modelName))
			{
				// This is a type that we cannot modify since it is already at its destination
				//   so we just load it as a type from another model
				myType = TypeHierarchy.getType(modelName,name);
				// A type owned by another model must already exist locally; it is loaded, never
				// created.
				if(myType==null) {
					throw new NotFoundException("Creating type hierarchy ended prematurely \n" +
							"because a required type: " +  name + " of model:  \n" + modelName + " does not exist in the local data source");
				}
			}
			else
			{
				if(STR.atDebugLevel(3)) {
					Logger.debug(this.getClass(), "addTypeObjectsToModel()", "Creating types for model " + modelName);
					Logger.debug(this.getClass(), "addTypeObjectsToModel()", "Type " + i + " name=" + name + ", modelName=" + modelName + ", _hdm_equiv=" 
									+ hdmEquiv + ", _parent_type=" + parentType);
				}
				// "0" in hdm_equiv means no HDM equivalent. Otherwise the name is resolved in the
				// "hdm" model.
				if (!(hdmEquiv.equals("0"))) {	// resolve HDM_equiv name if it exists
					TypeHierarchy hdmE = TypeHierarchy.getType("hdm",hdm_equivName);
					if(hdmE==null) {
						throw new NotFoundException("Creating type hierarchy ended prematurely \n because a required HDM type: " +  hdm_equivName + " could not be found in the local data source");
					}
					else hdm = hdmE.getTypeId();
				}			
				if (!(parentType.equals("0"))) {	// resolve parent type name if it exists
					// A parent type not yet seen in the map gives 0
					TypeHierarchy pType = (TypeHierarchy)typeMap.get(parentType);
					if(pType != null)
					{
						p_type = pType.getTypeId();
					}
					else p_type = 0;
				}
				// createType stores the type and returns its id. The local object is built with
				// the same values and that id so that later types can use it as a parent.
				int tid =TypeHierarchy.createType(model.getMID(), name, hdm, p_type);
				if(STR.atDebugLevel(3)) Logger.debug(this.getClass(), "addTypeObjectsToModel()", "Created local type object with tid = " + tid);
				
				// Create the new type object
				myType = new TypeHierarchy(model.getMID(), name, hdm, p_type);
				myType.setTypeId(tid);
			}
			
			// regardless of if a type is local here we need to set it
			typeMap.put(key, myType);
		}
	}
}
