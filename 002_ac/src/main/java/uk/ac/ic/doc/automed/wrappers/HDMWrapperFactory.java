package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

/**
 * The factory of the hypergraph data model (HDM): nodes, edges between nodes or edges, and
 * constraints, with the HDM data types.
 */
public class HDMWrapperFactory extends AutoMedWrapperFactory {

	public static final String HDM_MODEL_NAME = "hdm";

	/**
	 * Creates the hdm model, replacing an existing one
	 */
	public Model createModel() throws NotFoundException {
		if (Model.exists(HDM_MODEL_NAME))
			Model.getModel(HDM_MODEL_NAME).retract();
		Model hdm = Model.createModel(HDM_MODEL_NAME);
		Construct node = hdm.createConstruct("node", 1, true);
			node.addNodeNameScheme();
		Construct edge = hdm.createConstruct("edge", 3, true);
			// an edge has a name, "_" when anonymous, and joins two or more nodes
			edge.addEdgeNameScheme();
			edge.addReferenceScheme(node, 2, 0);
		Construct constraint = hdm.createConstruct("constraint", 4, true);
			constraint.addLabelScheme();
		// the data types of nodes, which XMLSchemaTransform looks up
		Construct simpleType = hdm.createConstruct("simpleType", 1, true);
			simpleType.addNodeNameScheme();
		int any = TypeHierarchy.createType(hdm.getMID(), "HDManyHdmType", 0, 0);
		TypeHierarchy.createType(hdm.getMID(), "HDMstring", 0, any);
		TypeHierarchy.createType(hdm.getMID(), "HDMinteger", 0, any);
		TypeHierarchy.createType(hdm.getMID(), "HDMoid", 0, any);
		return hdm;
	}

	public Model getAutoMedModel() {
		try {
			return Model.exists(HDM_MODEL_NAME) ? Model.getModel(HDM_MODEL_NAME) : createModel();
		} catch (NotFoundException e) {
			throw new InconsistentException("Cannot create the hdm model", e);
		}
	}
}
