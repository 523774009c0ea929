/*
 * Fetches a schema that another peer has published and rebuilds it in the local repository. Both
 * getSchema variants ask the peer's MessageHandler for the schema's tree and for the "~~~"-joined
 * names of the models it uses. They use checkModelsExist and getModels to fetch only the models
 * not already held locally, and saveModels to rebuild them. Only then is the schema tree turned
 * into repository objects. The last schema built is kept in the schema field.
 */
package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.tree.ModelObjectBuilder;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.SchemaObjectBuilder;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.reps.IllegalOperationException;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;

public class SchemaGetter {
    AutoMedPeer peer;
    /**
     * Set just before each successful getSchema call returns.
     */
    Schema schema;

	public SchemaGetter(AutoMedPeer peer) {
		this.peer = peer;
	}
	
	/**
	 * Builds a brand new local schema from the tree published under schemaName.
	 */
	public Schema getSchema(String schemaName) 
		throws IllegalOperationException, IOException, UnsuccessfulReplyException, FailedOperationException 
	{
		
		// is there such a schema in the repository
		if (Schema.exists(schemaName)) {
			// Loading an existing schema only checks that it can be read; if it can, the network
			// fetch below still goes ahead.
			try {
				Schema.getSchema(schemaName);
			} catch (Exception e) {
				throw InconsistentException.newInconsistentException(
					"Can't find schema that should already exist", e);
			}
		}
		MessageHandler messageHandler = peer.getMessageHandler();
		// The reply map holds the schema tree as a Root under key "0" and the associated model
		// names as one String under key "1".
		Map results = messageHandler.getPublicSchema(schemaName);
		
		Root schemaRoot = (Root) results.get("0");
		String assocModels = (String)results.get("1");
		if (STR.atDebugLevel(3)) {
			Logger.debug(this.getClass(), "getSchema()", " associated models of " 
					+ schemaName + " are (" + assocModels +")");
		}
		
		// find out which of the models we already have
		String modelsToRetrieve = checkModelsExist(assocModels);
		if (STR.atDebugLevel(3)) {
			Logger.debug(this.getClass(), "getSchema()", " models to get are (" 
					+ modelsToRetrieve +")");
		}
		
		Map modelRoots = new HashMap();
		// The network is asked only when some model is missing; otherwise the empty HashMap makes
		// saveModels do nothing.
		if ((modelsToRetrieve != null) && (!modelsToRetrieve.equals("")) ) {
			modelRoots = this.getModels(modelsToRetrieve);
		}
		if (STR.atDebugLevel(3)) {
			Logger.debug(this.getClass(), "getSchema()", " received " + modelRoots.size() +" models");
		}
		saveModels(modelRoots);
		
		// pass the tree-structure of schema to SchemaObjectBuilder to
		// get AutoMedObjects, so effectively creating the schema locally
		try {
			SchemaObjectBuilder schemaObjectBuilder = new SchemaObjectBuilder(schemaRoot);
			// Passing null, where the other overload passes an existing schema, leaves the builder
			// to create the schema; the first object returned is taken as it.
			List schemaList = schemaObjectBuilder.createAutoMedObjectsFromTree(null);
			Schema schema = (Schema) schemaList.get(0);
			System.out.println("Created new local schema " + schema.getName());
			
			if (schema == null) { 
				throw new FailedOperationException("Unexpected Error. Schema created seems to be null!");
			}
			this.schema = schema;
			return schema;
			
		} catch (AutoMedTreeException e) {
			throw new FailedOperationException(
				"Unable to create the schema properly", e);
		} 
	}
	
	/**
	 * Fills an existing local schema rather than creating one: the schema's global name is the key
	 * asked of the network, and its local name is used only in log and console output.
	 */
	public Schema getSchema(Schema schema) 
		throws IllegalOperationException, IOException, UnsuccessfulReplyException, FailedOperationException 
	{
		MessageHandler messageHandler = peer.getMessageHandler();
		
		String globalName = schema.getGlobalName();
		String schemaName = schema.getName();
		if (STR.atDebugLevel(3)) {
			Logger.debug(this.getClass(), "getSchema()", " Schema " + schemaName 
					+ " has global name " + globalName);
		}
		Map results = messageHandler.getPublicSchema(globalName);
		Root schemaRoot = (Root) results.get("0");
		
		String assocModels = (String)results.get("1");
		if (STR.atDebugLevel(3)) {
			Logger.debug(this.getClass(), "getSchema()", " associated models of " 
				+ schemaName + " are (" + assocModels +")");
		}
		
		// find out which of the models we already have
		String modelsToRetrieve = checkModelsExist(assocModels);
		if (STR.atDebugLevel(3)) {
			Logger.debug(this.getClass(), "getSchema()", " models to get are (" 
				+ modelsToRetrieve +")");
		}
		
		Map modelRoots = new HashMap();
		if ((modelsToRetrieve != null) && (!modelsToRetrieve.equals("")) ) {
			modelRoots = this.getModels(modelsToRetrieve);
		}
		
		if (STR.atDebugLevel(3)) {
			Logger.debug(this.getClass(), "getSchema()", " received " + modelRoots.size() +" models");
		}
		saveModels(modelRoots);
				
		// pass the tree-structure of schema to SchemaObjectBuilder to
		// get AutoMedObjects, so effectively creating the schema locally
		try {
			SchemaObjectBuilder schemaObjectBuilder = new SchemaObjectBuilder(schemaRoot);
			// The builder adds the tree's objects to the given schema, so the caller's own object
			// is what gets returned.
			schemaObjectBuilder.createAutoMedObjectsFromTree(schema);
			System.out.println("Created objects for new schema " + schemaName);
			this.schema = schema;
			return schema;
		} catch (AutoMedTreeException e) {
			throw new FailedOperationException(
				"Unable to create the schema properly", e);
		}
	}
	
	/**
	 * Splits on "~~~", keeps the names Model.exists rejects, and rejoins them with the same
	 * separator. For example, "A~~~B~~~C" with only B present gives "A~~~C". assocModels must not
	 * be null, or split throws.
	 */
	public String checkModelsExist(String assocModels) {
		String modelSplit = "~~~";
		String[] modelList = assocModels.split(modelSplit);
		StringBuffer modelsNameNotInSchema = new StringBuffer("");
		for (int i=0; i<modelList.length; i++) {
			if (!Model.exists(modelList[i])) {
				modelsNameNotInSchema.append(modelList[i]).append(modelSplit);
			}
		}
		// Removes the one trailing separator the loop leaves; for "A~~~C~~~" (length 8) this
		// deletes from 5 to 8, leaving "A~~~C".
		if (modelsNameNotInSchema.length() >0) {
			modelsNameNotInSchema = modelsNameNotInSchema.delete(
					modelsNameNotInSchema.length()-modelSplit.length(), 
					modelsNameNotInSchema.length());
		}
		return modelsNameNotInSchema.toString();
	}
	
	/**
	 * Returns the MessageHandler's reply unchanged; saveModels reads it as model name keys mapped
	 * to Root trees.
	 */
	public Map getModels(String modelsList) 
		throws UnsuccessfulReplyException, IOException 
	{
		MessageHandler messageHandler = peer.getMessageHandler();
		return messageHandler.getModels(modelsList);
	}
	
	
	/**
	 * Any exception is printed and rethrown wrapped in a FailedOperationException. This includes
	 * the FailedOperationException thrown for a null model, which the final catch wraps again.
	 */
	private void saveModels(Map modelsRootMap) throws FailedOperationException {
		// (re)create models from the returned model trees
		try {
			Set modelNames = modelsRootMap.keySet();
			Iterator it = modelNames.iterator();
			while (it.hasNext()) {
				String modelName = (String) it.next();
				Root modelRoot =  (Root) modelsRootMap.get(modelName);
				ModelObjectBuilder builder = new ModelObjectBuilder(modelRoot);
			
				List objects = builder.createAutoMedObjectsFromTree(false);
				Model model = (Model) objects.get(0);
				if (model == null) { 
					throw new FailedOperationException("Unexpected Error. Model created seems to be null!");
				}
				// Gives each rebuilt model the name it was keyed under in the reply map.
				model.setName(modelName);
			}
		} catch (AutoMedException e) {
			e.printStackTrace();
			throw new FailedOperationException(
				"Unable to implement operation due to an AutoMed exception", e);
		} catch (AutoMedTreeException e) {
			e.printStackTrace();
			throw new FailedOperationException(
				"Unable to create the model properly", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new FailedOperationException(
				"Unable to create the model properly", e);
		}
	}

}
